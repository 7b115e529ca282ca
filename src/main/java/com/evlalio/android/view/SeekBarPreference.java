/*
 * Preference whose layout contains a SeekBar. The layout may nest the bar at any depth. Max and
 * progress live in fields, so values set before the view exists are applied when the view is
 * created. Once bound, setters update the bar directly, and the bar's listener feeds user changes
 * back into the progress field.
 */
package com.evlalio.android.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

/**
 * Preference whose layout (android:layout) holds a SeekBar; the bar's range and position survive until
 * the view is created, and its changes go to this preference's OnSeekBarChangeListener methods.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Null until onCreateView finds a SeekBar; every setter checks for null, so calling them
     * before the view exists only stores the value.
     */
    private SeekBar seekBar;
    /**
     * Used as the bar's max when the view is created; 100 until setMax is called.
     */
    private int max = 100;
    /**
     * The bar's position as this preference knows it, updated both by setProgress and by user
     * drags.
     */
    private int progress;

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // If the layout has no SeekBar, seekBar stays null and the preference behaves as a plain
        // Preference.
        seekBar = findSeekBar(view);
        if (seekBar != null) {
            // Max is applied before progress, so a stored progress above the old default range is
            // not limited by it.
            seekBar.setMax(max);
            seekBar.setProgress(progress);
            // Copies the preference's current enabled state, which setEnabled may have changed
            // before the view existed.
            seekBar.setEnabled(isEnabled());
            // Makes this object the bar's listener, so user changes reach onProgressChanged.
            seekBar.setOnSeekBarChangeListener(this);
        }
        return view;
    }

    /**
     * Depth-first search that returns the first SeekBar in child order, checking the view itself
     * before its children.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SeekBar found = findSeekBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setMax(int max) {
        this.max = max;
        if (seekBar != null) {
            seekBar.setMax(max);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Records every change, from the user or from setProgress, so a recreated view restores
        // the last position.
        this.progress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
