/*
 * Builds the rows of a preference-header list from PreferenceActivity headers. getView asks
 * getHeaderType whether a header is a category (id -1) or a normal entry and inflates a matching
 * layout. Normal rows show icon and title, and for three specific header ids they also show a
 * summary and a switch set from a boolean in the "syverio" preferences file. Each time a normal
 * row is built, the switch state is saved into the header's extras.
 */
package com.syverio.android.mobi.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity.Header;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.syverio.android.mobi.R;

import fi.bralanor.api.domain.User;

import java.util.List;

public class PrefsHeaderDeveloperAdapter extends ArrayAdapter<Header> {

    private static final String TAG = "PrefsHeaderDeveloperAdapter";
    
    /**
     * Type codes returned by getHeaderType and switched on in getView.
     */
    final static int HEADER_TYPE_CATEGORY = 0;
    final static int HEADER_TYPE_NORMAL = 1;
    
    Context mContext;
    private LayoutInflater mInflater;
    User user;
    Bundle bundle = null;

    public PrefsHeaderDeveloperAdapter(Context context, List<Header> objects) {
        super(context, 0, objects);

        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Header header = getItem(position);
        int headerType = getHeaderType(header);
        View view = null;
        
        switch (headerType) {
            case HEADER_TYPE_CATEGORY:
                view = mInflater.inflate(R.layout.preference_category_header, parent,
                        false);
                TextView title = (TextView)view.findViewById(android.R.id.title);
                
                title.setText(header.getTitle(getContext().getResources()));
                
                break;

            case HEADER_TYPE_NORMAL:
                // Normal rows set the icon from header.iconRes before filling title, summary and
                // switch.
                view = mInflater.inflate(R.layout.preference_header_item, parent,
                        false);
                ((ImageView)view.findViewById(android.R.id.icon)).setImageResource(
                        header.iconRes);
               
                title = (TextView)view.findViewById(android.R.id.title);
                title.setText(header.getTitle(getContext().getResources()));
                
                TextView userNameTextView;
                Switch checkPref = (Switch) view.findViewById(R.id.checkPref);
                // The switch stays hidden except for the three header ids below. Each of those
                // reads a boolean from the "syverio" preferences file, defaulting to false.
                checkPref.setVisibility(View.GONE);
                userNameTextView = (TextView) view.findViewById(android.R.id.summary);
                Bundle bundle = new Bundle();
                // Each matching id sets its own summary text and reads its own key; the three
                // branches differ only in those two values.
                if(header.id == R.id.header_id_prefXmpSidecar) {
                	userNameTextView.setText(mContext.getResources().getString(R.string.prefXmpSidecar_summary));
                	userNameTextView.setVisibility(View.VISIBLE);
                	final SharedPreferences sharedPrefs = mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                	checkPref.setVisibility(View.VISIBLE);
                	checkPref.setChecked(sharedPrefs.getBoolean("com.syverio.android.mobi.events.ENABLE_XMP_SIDECAR", false));
                } else if(header.id == R.id.header_id_useApiStaging) {
                	userNameTextView.setText("Force quit after changing this setting");
                	userNameTextView.setVisibility(View.VISIBLE);
                	final SharedPreferences sharedPrefs = mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                	checkPref.setVisibility(View.VISIBLE);
                	checkPref.setChecked(sharedPrefs.getBoolean("com.syverio.android.mobi.USE_API_STAGING", false));
                } else if(header.id == R.id.header_id_hockeyapp_updates) {
                	userNameTextView.setText("Hockey app updates");
                	userNameTextView.setVisibility(View.VISIBLE);
                	final SharedPreferences sharedPrefs = mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                	checkPref.setVisibility(View.VISIBLE);
                	checkPref.setChecked(sharedPrefs.getBoolean("com.syverio.android.mobi.HOCKEY_APP_UPDATES", false));
                } 
                // A new Bundle holding the switch state under "prefCheck" replaces the header's
                // extras on every build, so they match the stored preference at draw time; for any
                // other id the value is the switch's state as inflated.
                bundle.putBoolean("prefCheck", checkPref.isChecked());
                header.extras = bundle;
                break;
        }
        return view;
    }
    
    public void resume() {

    }
    
    public void pause() {

    }
    
    /**
     * Example: a header with id -1 gives HEADER_TYPE_CATEGORY (0); any other id, including 0,
     * gives HEADER_TYPE_NORMAL (1).
     */
    public static int getHeaderType(Header header) {
        if (header.id == -1) {
            return HEADER_TYPE_CATEGORY;
        } else {
            return HEADER_TYPE_NORMAL;
        }
    }
}
