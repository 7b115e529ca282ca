/*
 * Builds the geo-tagging settings screen and keeps the "syverio" preferences in step with it.
 * onCreate loads the preference XML and, only when SyveRioAndroid.allowGpsTagging is set, wires
 * two checkboxes that write their own keys on each click. updateGeoModeState runs once at creation
 * and again through mGeoModeListener, turning the chosen geo mode into a stored time range and
 * data retention. onResume registers that listener and onPause removes it, so mode changes are
 * handled only while the screen is visible.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.domain.GeoMode;

public class SettingsGeoTagFragment extends PreferenceFragment {

	private static final String TAG = "SettingsGeoTagFragment";

	/**
	 * Found by key in onCreate, only when GPS tagging is allowed; they stay null otherwise.
	 */
	CheckBoxPreference mGpsTagEnable;
	CheckBoxPreference mGeoBatterySave;
	
	/**
	 * Taken in onCreate; onResume reads it and skips its work when it is null.
	 */
	Activity activity = null;
	
	// Re-derives the geo mode state whenever the selected mode is stored.
	private final SharedPreferences.OnSharedPreferenceChangeListener mGeoModeListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The store reports every changed key, so only the geo mode key triggers a recompute.
			if ("geoMode".equals(key)) {
				updateGeoModeState(sharedPreferences, key);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_geo_tag);
		setHasOptionsMenu(true);
		activity = getActivity();
		// Without an activity the XML stays loaded but nothing is read from the store and no click
		// listener is set.
		if (activity == null) return;
		final SharedPreferences prefs = activity.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		
		if ( SyveRioAndroid.allowGpsTagging )
		{
			mGpsTagEnable = (CheckBoxPreference)findPreference("gpsTagEnable");	
			mGeoBatterySave = (CheckBoxPreference)findPreference("geoBatterySave");	
			
			boolean enableGpsTagging = prefs.getBoolean("gpsTagEnable", SyveRioAndroid.gpsTagEnable);
			boolean enableBatterySave = prefs.getBoolean("geoBatterySave", SyveRioAndroid.geoBatterySave);
			mGpsTagEnable.setChecked(enableGpsTagging);
			// Battery saving can only be changed while tagging is on, e.g. tagging off leaves the
			// battery box greyed out.
			mGeoBatterySave.setEnabled(enableGpsTagging);
			
			mGeoBatterySave.setChecked(enableBatterySave);
			// Writes the range and retention for the stored mode at once, before any change event
			// can arrive.
			updateGeoModeState(prefs, "geoMode");
			
			// Save both preferences directly whenever either checkbox is clicked
			mGpsTagEnable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The checkbox has already toggled when this listener runs, so isChecked() is
					// the new state.
					if ( mGpsTagEnable.isChecked() )
					{
						// Show geo tagging alert dialog
						showAlertDialogGeoEnable();
						// Turning tagging on also turns battery saving on, and turning it off
						// clears it, so both keys are written together below.
						findPreference("geoBatterySave").setEnabled(true);
						mGeoBatterySave.setChecked(true);
					} else {
						findPreference("geoBatterySave").setEnabled(false);
						mGeoBatterySave.setChecked(false);
					}
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean( "gpsTagEnable", mGpsTagEnable.isChecked());
					editor.putBoolean( "geoBatterySave", mGeoBatterySave.isChecked());
					editor.commit();
					// Returning false leaves the click unconsumed, so the preference's default
					// click handling still runs.
					return false;
				}
			});
			
			
			mGeoBatterySave.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean( "geoBatterySave", mGeoBatterySave.isChecked());
					editor.commit();
					return false;
				}
				
			});
				
		}
	}
	
	/**
	 * Derives the time range and data retention from the selected geo mode and writes them to the
	 * "syverio" preferences. sharedPreferences is only used to check whether the key exists.
	 */
	private void updateGeoModeState(SharedPreferences sharedPreferences, String key)
	{
		Activity activity = getActivity();
		final SharedPreferences prefs = activity.getSharedPreferences("syverio",Context.MODE_PRIVATE);
		// The ListPreference stored under the same key; if the XML has none, nothing is updated.
		ListPreference geoMode = (ListPreference)this.findPreference(key);
		if ( geoMode != null )
		{
			// The summary shows the selected entry's label, then the fixed summary text on a new
			// line.
			geoMode.setSummary( (String)geoMode.getEntry()+"\n"+
					getActivity().getString(R.string.prefGeoMode_summary) );	
			
			GeoMode gm = null;
			
			// The store passed in decides whether a mode was ever saved; if not, mode 1 is used.
			if ( sharedPreferences.contains(key))
			{
				gm = new GeoMode( Integer.parseInt(geoMode.getValue()) );
			} else {
				gm = new GeoMode( Integer.parseInt("1") );
			}
			
			// Only modes below 4 write new values; any other mode leaves the stored range and
			// retention as they were.
			if ( gm.mode() < 4 )
			{
				int geoTimeRange = gm.getTimeRange();
				int geoDataRetention = gm.getDataRetention();
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt( "geoDataRetention", geoDataRetention );
				editor.putInt("geoTimeRange",geoTimeRange);
				// commit() writes synchronously, so the values are stored before this method
				// returns.
				editor.commit();
			}
		}
	}
	
	protected void showAlertDialog(String title, String msg)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		
		alert.setMessage(msg);
		// The OK handler is empty; pressing it only closes the dialog.
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int id) {
					}
				});
		alert.setIcon(android.R.drawable.ic_dialog_info);
		alert.setTitle(title);
		alert.show();
	}
	
	/**
	 * Shown when tagging is switched on, using the dialog title and message resources.
	 */
	protected void showAlertDialogGeoEnable()
	{
		String title = getString( R.string.geoDialogTitle );
		String summary = getString( R.string.prefGpsTagEnable_dialog );
		showAlertDialog( title, summary );
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Log.i(TAG,"onOptionsItemSelected");
        boolean handled = false;
        long id = (long) item.getItemId();
        // Only the action bar's up arrow is handled, and it acts as a back press; other items
        // return false.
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

        // The listener is attached to the preference screen's own store, while the reads and
        // writes above use the "syverio" file.
        if (SyveRioAndroid.allowGpsTagging && activity != null) {
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(mGeoModeListener);
        }

        if (activity != null) {
            String title = activity.getResources().getString(R.string.geoPrefs);
            ActionBar actionbar = activity.getActionBar();
            if (actionbar != null) {
                activity.getActionBar().setTitle(title);
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume so mode changes made while paused call nothing.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(mGeoModeListener);
        super.onPause();
    }
}
