/*
 * Shows a time setting as a preference row holding a SeekBar and three labels for the minimum,
 * maximum and current value. The constructor reads min, max, units, the title texts and a default
 * from the XML attributes. onSetInitialValue then picks the starting value from the "syverio"
 * preferences file or from the default, and onCreateView inflates the row and seeds the bar with
 * it. Each bar move goes through onProgressChanged, which informs change listeners, raises the
 * value to min once the label exists, and rewrites the label with setFormattedTime, which reads
 * every number as milliseconds.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syverio.android.mobi.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "SeekBarPreference";
    private static final String androidNamespace = "http://schemas.android.com/apk/res/android";
    private static final String appNamespace = "http://schemas.android.com/apk/res/com.syverio.android.mobi";
    private SeekBar seekBar;
    private TextView tvValue;
    private int defaultVal, currentValue;
    private String title;
    private String summary;
    private int max;
    private int min;
    private Context context;
    private SharedPreferences prefs;
    private int oldValue;

    private final static int UNITS_TIME = 1;

    private int units = UNITS_TIME;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarPreference(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Values are read from the private "syverio" preferences file, not from the default
        // preferences of the screen.
        prefs = this.context.getSharedPreferences("syverio", Context.MODE_PRIVATE);

        if (attrs != null) {
            // Missing attributes fall back to a max of 1800, a min of 1 and a default of 10; with
            // no AttributeSet at all these stay 0.
            max = attrs.getAttributeIntValue(appNamespace, "max", 30 * 60);
            min = attrs.getAttributeIntValue(appNamespace, "min", 1);

            String att = attrs.getAttributeValue(appNamespace, "units");
            if ("time".equals(att))
                units = UNITS_TIME;

            title = attrs.getAttributeValue(androidNamespace, "summary");
            summary = attrs.getAttributeValue(androidNamespace, "title");

            defaultVal = attrs.getAttributeIntValue(androidNamespace, "defaultValue", 10);
            currentValue = defaultVal;
        }
    }

    /**
     * Whole minutes, hours and days come from integer division, and once a full day is reached
     * only days are shown. For example, 2,700,000 ms gives 45 minutes and 0 hours, so "45
     * minutes". 7,200,000 ms gives 2 hours and 120 minutes, so "2 hours " with no minute text,
     * since that is added only below 60. 172,800,000 ms gives "2 days".
     */
    private void setFormattedTime(TextView tv, long time) {
        int minutes = (int) (time / (1000 * 60));
        int hours = minutes / 60;
        int days = hours / 24;
        StringBuilder txt = new StringBuilder(30);
        if (days == 0) {
            if (hours == 1) {
                txt.append(hours + " " + context.getString(R.string.hour) + " ");
            } else if (hours > 1) {
                txt.append(hours + " " + context.getString(R.string.hours) + " ");
            }
            if (minutes == 1) {
                txt.append(minutes + " " + context.getString(R.string.minute));
            } else if (minutes < 60) {
                txt.append(minutes + " " + context.getString(R.string.minutes));
            }
        } else {
            if (days == 1) {
                txt.append(days + " " + context.getString(R.string.day));
            } else {
                txt.append(days + " " + context.getString(R.string.days));
            }
        }
        tv.setText(txt.toString());
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) mInflater.inflate(R.layout.seekbar_preference, null);

        // tvValue is reused for the min and max labels, and only its last target, the value label,
        // is kept for onProgressChanged to update.
        tvValue = (TextView) layout.findViewById(R.id.min);
        setFormattedTime(tvValue, min);
        tvValue = (TextView) layout.findViewById(R.id.max);
        setFormattedTime(tvValue, max);
        tvValue = (TextView) layout.findViewById(R.id.value);
        setFormattedTime(tvValue, currentValue);

        seekBar = (SeekBar) layout.findViewById(R.id.seekBar1);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(max);
        seekBar.setProgress(currentValue);

        seekBar = (SeekBar) layout.findViewById(R.id.seekBar1);

        return layout;
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);

        // On restore the value comes from the "gpsFrequency" key of the "syverio" file, whatever
        // this preference's own key is, and is 60,000 when absent. Otherwise the given default, as
        // produced by onGetDefaultValue, is unboxed.
        if (restore && shouldPersist()) {
            // Check preference value at widget creation
            if (shouldPersist()) {
                currentValue = prefs.getInt("gpsFrequency", 60 * 1000);
            }
        } else {
            // set the state to defaultValue
            currentValue = (Integer) defaultValue;
        }
    }

    /**
     * setProgress calls back into onProgressChanged, so the label and currentValue follow. seekBar
     * is set only by onCreateView, so this must come after it.
     */
    public void setValue(int value) {
        seekBar.setProgress(value);
        notifyChanged();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
    	
    	int value = newValue;
        callChangeListener(value);
        if (tvValue != null){
        	// The value is raised to min only when the label exists, so before onCreateView a
        	// value under min is stored unchanged; with min 1000, a progress of 400 shows and
        	// stores 1000 once the row is built.
        	if (value < min)
        		value = min;
                
        	oldValue = value;
            setFormattedTime(tvValue, value);
        }
        
        currentValue = value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, defaultVal);
    }
}
