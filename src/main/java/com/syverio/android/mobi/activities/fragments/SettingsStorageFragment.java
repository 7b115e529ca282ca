/*
 * onCreate reads disk figures and saved values, picks a starting cache size, maps it onto a 0 to
 * 100 seek bar and attaches a StorageSeekBarListener set up with the same minimum and upper bound.
 * The listener turns bar positions back into gigabytes and saves the size when a drag ends, so
 * both directions use the same linear range. The three checkboxes each commit their own boolean on
 * every click. onResume only sets the action bar title and up arrow.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.CacheSeekBarPreference;
import com.syverio.android.mobi.components.MediaDestinationChooserPreference;
import com.syverio.android.mobi.components.MountChooserPreference;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;

/**
 * Storage settings: three delete checkboxes, the cache size seek bar and the media destination
 * chooser, saved to the "syverio" preferences.
 */
public class SettingsStorageFragment extends PreferenceFragment {


	public static final String TAG = "SettingsStorageFragment";
	
	CheckBoxPreference mDeleteOriginals;
	CheckBoxPreference mDeleteRawFiles;
	CheckBoxPreference mDeleteVideoFiles;
	/**
	 * Shared with the listener, which pushes the recomputed size back into it as the bar moves.
	 */
	CacheSeekBarPreference mCacheSize;
	
	StorageSeekBarListener storageSeekBarListener;
	
	Activity activity = null;
	/**
	 * Holds the starting progress; the listener keeps its own field of the same name, which
	 * shadows this one.
	 */
	int currentProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_storage);
        activity = getActivity();
        setHasOptionsMenu(true);
        
        
        // Set-up Storage Settings
        //  Cache-size values
        SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
        st.dumpDiskStats();
        // Rounded to a tenth of a gigabyte, e.g. 7.46 becomes round(74.6) = 75, then 7.5.
        double freeGBs = Math.round(10.0*st.availableGBs())/10.0;
        // The long division runs first and drops the fraction, e.g. 2.7 GiB of bytes gives 2, then
        // 2.0; the value is used only for the disable check.
        double usedGBs = Math.round(st.getMediaTotals() / 1073741824L * 10.0)/10.0;
        
        final SharedPreferences prefs = activity.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		
        // Delete settings
        boolean deleteOriginals = prefs.getBoolean("deleteOriginals", SyveRioAndroidConstants.DELETE_ORIGINALS_DEFAULT);
        boolean deleteRawFiles = prefs.getBoolean("deleteRawFiles", SyveRioAndroidConstants.DELETE_RAW_FILES_DEFAULT);
        boolean deleteVideoFiles = prefs.getBoolean("deleteVideoFiles", SyveRioAndroidConstants.DELETE_VIDEO_FILES_DEFAULT);
        
        double currentCacheSize = 3.0;
        // A saved size wins and is rounded to a tenth, e.g. 2.345f gives round(23.45) = 23, then
        // 2.3.
        if ( prefs.contains("storageCacheSize"))
        {
        	currentCacheSize = prefs.getFloat("storageCacheSize", 3.0f);
        	currentCacheSize = Math.round(currentCacheSize*10)/10.0;
        } else {
        	// With no saved size, half the free space is used, capped at 3.0 and at least 0.5,
        	// e.g. 4.0 free gives 2.0 and 0.6 free gives 0.3, raised to 0.5.
        	double halfAvailable = Math.round(10.0*(freeGBs/2.0))/10.0;
        	
        	if ( halfAvailable > 3.0 ) {
        		currentCacheSize = 3.0;
        	} else {
        		// use half of available subject to min .5 gig
        		currentCacheSize = Math.round(10.0*Math.max(halfAvailable, .5))/10.0;
        		String m = "Use 1/2 available subject to min: "+halfAvailable;
        	}
        }
        
        // Assume that the current cache size can be used to store more data for
        // the range calculation
        double availableGBs = Math.round(10.0 * (freeGBs + currentCacheSize))/10.0;
        
        // Minimum cache size
        double minCacheSize = .5;
        // Debug mode lowers the bottom of the bar's range, which shifts every progress-to-size
        // mapping.
        if ( SyveRioAndroid.debugMode )
        {
        	minCacheSize = 0.1;
        }
        
        // Delete Originals
        mDeleteOriginals = (CheckBoxPreference)findPreference("storageDeleteOriginals");
        // The preference keys differ from the stored keys: "storageDeleteOriginals" on screen,
        // "deleteOriginals" in the store.
        mDeleteOriginals.setChecked( deleteOriginals );
        mDeleteOriginals.setSummary(activity.getString(R.string.prefDeleteOrig_summary));
        mDeleteOriginals.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Each click commits the checkbox's current state at once.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean( "deleteOriginals", mDeleteOriginals.isChecked());
						editor.commit();
						mDeleteOriginals.setChecked( mDeleteOriginals.isChecked() );
						return false;
					}
        
				});	// end anonymous OnPreferenceClickListener
        
        
        // Delete Raw files
        mDeleteRawFiles = (CheckBoxPreference)findPreference("storageDeleteRawFiles");
        mDeleteRawFiles.setChecked( deleteRawFiles );
        mDeleteRawFiles.setSummary(activity.getString(R.string.prefDeleteRawFilesSummary));
        mDeleteRawFiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean( "deleteRawFiles", mDeleteRawFiles.isChecked());
						editor.commit();
						mDeleteRawFiles.setChecked( mDeleteRawFiles.isChecked() );
						return false;
					}
        
				});	// end anonymous OnPreferenceClickListener
        
        
        // Delete Video files
        mDeleteVideoFiles = (CheckBoxPreference)findPreference("storageDeleteVideoFiles");
        mDeleteVideoFiles.setChecked( deleteVideoFiles );
        mDeleteVideoFiles.setSummary(activity.getString(R.string.prefDeleteVideoFilesSummary));
        mDeleteVideoFiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean( "deleteVideoFiles", mDeleteVideoFiles.isChecked());
						editor.commit();
						mDeleteVideoFiles.setChecked( mDeleteVideoFiles.isChecked() );
						return false;
					}
        
				});	// end anonymous OnPreferenceClickListener
        
        
        // Cache Size   
        mCacheSize = (CacheSeekBarPreference) findPreference("storageCacheSize");
        // Progress runs from 0 to 100, spread linearly from minCacheSize to availableGBs.
        mCacheSize.setMax(100);
        // The upper bound counts the current cache as reusable, e.g. 7.5 free plus a 3.0 cache
        // gives 10.5.
        mCacheSize.setMaxValue(availableGBs);
        
        String m = "currentCache: "+currentCacheSize+" "+availableGBs;
        
        // Disable seek bar if there is too little space
        if ( (freeGBs + usedGBs) < .5 )
        {
        	// Under half a gigabyte of free plus used space the bar is disabled, and the listener
        	// then ignores progress changes.
        	mCacheSize.setEnabled(false);
        } else {
        	mCacheSize.setEnabled(true);
        }
        
        // Initial progress, e.g. cache 3.0, min 0.5 and available 10.5 give round(100*2.5/10.0) =
        // 25.
        int prog = (int)Math.round(100.0*(currentCacheSize-minCacheSize)/(availableGBs-minCacheSize));
        mCacheSize.setProgress(prog);
        // Stored on the fragment; the listener starts with its own progress at -1 until the bar
        // reports a change.
        currentProgress = prog;
        
        mCacheSize.setCacheSize(currentCacheSize);
        // The listener's fields default to 0, so the three setters must run before it is attached
        // below.
        storageSeekBarListener = new StorageSeekBarListener();
        storageSeekBarListener.setCacheSize( currentCacheSize );
        storageSeekBarListener.setMinCache( minCacheSize );
        storageSeekBarListener.setAvailableGBs( availableGBs );
        
        mCacheSize.setOnSeekBarChangeListener( storageSeekBarListener );
        mCacheSize.setSummary(activity.getString(R.string.prefCacheSize_summary));
        
        // Media Destination list
        MountChooserPreference.getMountPoints(null);
        
        // The chooser's activity is set only on API 21 and above; the mount-point call before it
        // runs on every version.
        if ( Build.VERSION.SDK_INT >= 21 ) {
	        MediaDestinationChooserPreference chooser = (MediaDestinationChooserPreference)findPreference("MediaDest");
	        chooser.setActivity(getActivity());
        }
		
	}  // end onCreate
	
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        long id = (long) item.getItemId();
        // The up arrow behaves like a back press; other items return false.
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
            String title = activity.getResources().getString(R.string.prefStorage);
            ActionBar actionbar = activity.getActionBar();
            if (actionbar != null) {
                activity.getActionBar().setTitle(title);
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }
	
    /**
     * Converts bar positions to cache sizes with the same linear range onCreate used to place the
     * bar.
     */
    public class StorageSeekBarListener implements SeekBar.OnSeekBarChangeListener {

		int currentProgress = -1;

		double currentCacheSize = 0.0;
		double availableGBs = 0;
		double minCacheSize = 0;
		
		/**
		 * Each setter returns this so calls can be chained.
		 */
		public StorageSeekBarListener setCacheSize( double cacheSize ){ 
			currentCacheSize = cacheSize; return this;
		}
		
		public StorageSeekBarListener setAvailableGBs(double gbs){
			availableGBs = gbs; return this;
		}
		
		public StorageSeekBarListener setMinCache(double min){
			minCacheSize = min; return this;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
			String s = "progress: "+progress+" fromUser: "+fromUser;
			// While the bar is disabled, progress is neither recorded nor converted.
			if ( mCacheSize.isEnabled() == true )
			{
				currentProgress = progress;
				// Progress set from code is recorded without recomputing the size; only user drags
				// update the displayed value.
				if ( fromUser == true )
				{
					// E.g. min 0.5, upper 10.5 and progress 40 give 0.5 + 10.0 × 0.4 = 4.5 GB,
					// rounded to a tenth.
					double val = Math.round(10.0*(minCacheSize+(availableGBs - minCacheSize)*progress/100.0))/10.0;
					mCacheSize.setCacheSize(val);
					currentCacheSize = val;
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Save new value
			final SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio",Context.MODE_PRIVATE);
			// Uses the last progress recorded by onProgressChanged rather than reading the
			// SeekBar.
			int progress = currentProgress;
			double value = 0.0;
			{
				// Same formula as the drag update, so the saved value matches the one last shown.
				value = Math.round(10.0*(minCacheSize+(availableGBs - minCacheSize)*progress/100.0))/10.0;
				currentCacheSize = value;
				mCacheSize.setCacheSize(currentCacheSize);
				mCacheSize.setProgress(progress);
			}
			String s = "Save cache size: " + value;
			SharedPreferences.Editor editor = prefs.edit();
			// Saved as a float; onCreate reads it back with getFloat and rounds it to a tenth.
			editor.putFloat("storageCacheSize", (float) value);
			editor.commit();
		}

	}  // end StorageSeekBarListener
	
    
}  // end class
