/*
 * Shows the media storage settings screen. onCreate loads the XML; on API 21 and above it gives
 * the "MediaDest" chooser the activity, and below that it only calls
 * MountChooserPreference.getMountPoints(null). onResume sets the action bar title and up arrow,
 * and the up arrow acts as a back press.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.MediaDestinationChooserPreference;
import com.syverio.android.mobi.components.MountChooserPreference;

public class SettingsMediaStorageFragment extends PreferenceFragment {

	Activity activity = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_media_storage);
        activity = getActivity();
        setHasOptionsMenu(true);
        
        
        // Media Destinations Section
        
        // Media Destination list
        if ( Build.VERSION.SDK_INT >= 21 ) {
        	// The cast expects the XML to declare "MediaDest" as a
        	// MediaDestinationChooserPreference; the chooser gets the activity here.
        	MediaDestinationChooserPreference chooser = (MediaDestinationChooserPreference)findPreference("MediaDest");
	        chooser.setActivity(getActivity());
        } else {
        	// Below API 21 the chooser is not touched; only the static mount-point call runs.
        	MountChooserPreference.getMountPoints(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        long id = (long) item.getItemId();
        // Any item other than the up arrow returns false so other handlers can take it.
        if (android.R.id.home == id) {
            handled = true;
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
        return handled;
    }
 
    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            String title = activity.getResources().getString(R.string.prefMediaDestinations);
            ActionBar actionbar = activity.getActionBar();
            if (actionbar != null) {
                activity.getActionBar().setTitle(title);
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }
}
