/*
 * A preferences screen lists import-related header rows, flips boolean settings when a row is
 * tapped, and drives an "import all" of device media followed by tracking its upload.
 * startImportTask puts a configured ImportMediaTask into the shared static slot
 * SyveRioAndroid.importMediaTask and starts it. The task reports back through importProgress and
 * done, which move a progress bar and text view supplied by the header adapter. Upload events from
 * the processor registered in onResume then advance a second counter until uploadSessionComplete
 * records the outcome. State that outlives the activity sits in the "syverio" SharedPreferences,
 * where this code writes importAllSharedPref values 0, 3, 4 and 5 along with
 * importAllFromGalleryDone and the stored file totals.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.IUploadEventCallbacks;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.domain.ImportAllDialogPauseUploads;
import com.syverio.android.mobi.domain.ImportMediaTask;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the upload-event listener and the media-import callback, so one activity instance
 * receives scan progress, upload results and session completion.
 */
@SuppressWarnings("deprecation")
public class SettingsImportsActivity extends PreferenceActivity implements IUploadEventCallbacks, SyveRioAndroidUtils.IImportMediaCallback
{
    private static final String TAG = "SettingsImportsActivity";
    /**
     * Checked before the pause dialog is shown, so no dialog is built for an activity that is gone
     * or finishing.
     */
    private WeakReference<SettingsImportsActivity> settingsImportsActivityWeakRef;
    /**
     * Static, so it is shared by every instance; it is created only when null and nulled on
     * unregister, so at most one processor is subscribed at a time.
     */
    protected static SyveRioUploadEventProcessor mUploadEventProcessor;
    private List<Header> mHeaders;
    /**
     * Index of the gallery-import header in mHeaders, or -1 until it is found; passed to the
     * adapter so it knows which row shows import progress.
     */
    private int mPosition = -1;
    private PrefsHeaderAdapter mPrefsHeaderAdapter;
    /**
     * Posted 300 ms after the list adapter is set when the launching intent carries the importAll
     * extra.
     */
    ImportAllCheckTask importAllCheckTask = new ImportAllCheckTask();
    Handler handler = new Handler();
    private int mTotalFilesImported = 0;
    /**
     * Written by importProgress and by done; mTotalFiles is the denominator for both the scan
     * percentage and the upload percentage.
     */
    public static int mFilesProcessed = 0;
    public static int mTotalFiles = 0;
    /**
     * Snapshot of the upload queue size; 0 means unknown, and the first successful upload
     * refreshes it and restarts mCurrentFileCount.
     */
    private static int mFilesInUpload = 0;
    /**
     * Count of successful priority-1 uploads, seeded in onResume from the stored total minus the
     * files still queued.
     */
    private static int mCurrentFileCount = 0;
    /**
     * Queue size captured when the import panel is set up with no import running; it is added to
     * the scan count so files queued earlier show in the progress.
     */
    private static int photoNumAdjustment;
    int numProcessingFiles;
    /**
     * The progress views are static, so they stay set across activity instances until
     * initImportTask or startImportTask replaces them.
     */
    private static ProgressBar mProgressBar = null;
    private static TextView mTvProgress = null;
    private static Button mBtnStartImport = null;
    Handler dismissHandler = new Handler();
    /**
     * Holds only the result of the latest priority-1 upload, and that result picks the branch
     * taken in uploadSessionComplete.
     */
    private static boolean uploadError = false;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_base_layout);
    	settingsImportsActivityWeakRef = new WeakReference<>(this);
        // Margins depend on the layout inflated just above, so this must follow setContentView.
        uiForTabletLandOnly();
	}

	@SuppressWarnings("deprecation")
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) 
    {
		// The China locale or an unregistered state gets the alternate header set; every other
		// case gets the cloud headers.
		if (!Locale.getDefault().equals(Locale.CHINA) && !SyveRioAndroid.unregistered)
    	{
	    	loadHeadersFromResource(R.xml.settings_imports_cloud, target);
    	}
    	else
    	{
    		loadHeadersFromResource(R.xml.settings_imports_unregistered, target);
    	}
        // The list is kept so later code can look up the gallery-import row and hand it to the
        // adapter.
        mHeaders = target;
        final int count = mHeaders.size();
        for (int i = 0; i < count; ++i) 
        {
        	Header header = mHeaders.get(i);
        	if (header.id == R.id.prefImportFromGallery)
        		mPosition = i;
        	
        }
	}

	@SuppressWarnings("deprecation")
	@Override
    public void setListAdapter(ListAdapter adapter) 
    {
        // When no headers are known yet, they are copied from the framework's adapter. In every
        // other case onBuildHeaders rebuilds them into a fresh list, which replaces mHeaders.
        if (mHeaders == null && adapter != null) 
        {
            mHeaders = new ArrayList<Header>();
            final int count = adapter.getCount();
            for (int i = 0; i < count; ++i) 
            {
                Header header = (Header) adapter.getItem(i);
                mHeaders.add(header);
            }
        }
        else
        	onBuildHeaders(new ArrayList<Header>());

        // The custom adapter replaces the one passed in; it is the adapter actually installed by
        // the super call at the end.
        mPrefsHeaderAdapter = new PrefsHeaderAdapter(this, mHeaders);
		Bundle extras = getIntent().getExtras();
		boolean isImportAll = false;
		if (extras != null)
		{
			isImportAll = extras.getBoolean("importAll");
			if (isImportAll)
			{
				// Removing first keeps only one check pending if this method runs more than once.
				handler.removeCallbacks(importAllCheckTask);
				handler.postDelayed(importAllCheckTask, 300);
			}
		}
		// A task still running from an earlier visit, or an importAll launch, both put the gallery
		// row into its active state, but only once its position is known.
		if (SyveRioAndroid.importMediaTask != null || isImportAll)
		{
			if (mPosition != -1)
			{
				mPrefsHeaderAdapter.importAll(true, mPosition);
			}
		}
        super.setListAdapter(mPrefsHeaderAdapter);

    }
    
    public void startImportAll()
    {
    	// Does nothing until setListAdapter has created the adapter.
    	if (mPrefsHeaderAdapter != null)
    		mPrefsHeaderAdapter.startImportAll();
    }
    
	@Override
    public void onStart()
    {
        super.onStart();
        Log.i(TAG, "Settings Activity");
        ActionBar abar = getActionBar();
		if (abar != null)
			abar.setDisplayHomeAsUpEnabled(true);
    }
    

	@SuppressWarnings("deprecation")
	@Override
    public void onResume() 
    {
        super.onResume();
        // Clearing both the divider and its height removes the lines between header rows.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        // Refreshes the rows so toggles changed elsewhere show their current values.
        if (getListAdapter() instanceof PrefsHeaderAdapter)
        {
        	((PrefsHeaderAdapter)getListAdapter()).notifyDataSetChanged();
        	((PrefsHeaderAdapter)getListAdapter()).resume();
        }
        // Rebuilds the upload counter from the database. For example, 120 stored as imported and
        // 30 still queued gives mCurrentFileCount 90; a negative result is clamped to 0.
        mFilesInUpload = numFilesInUploadQueue();
        String logString = "onResumeFileUpload mFilesInUpload : " + mFilesInUpload;
		SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
		int totalFilesImported = prefs.getInt("importAllTotalNumberOfFilesImported", 0);
		logString = "onResume totalFilesImported : " + totalFilesImported;
		if (mFilesInUpload > 0 && totalFilesImported > 0)
		{
			mCurrentFileCount = totalFilesImported - mFilesInUpload;
			if (mCurrentFileCount <= 0)
				mCurrentFileCount = 0;
			logString = "onResume mCurrentFileCount : " + mCurrentFileCount;
		}
        // Pairs with the unregister call in onPause, so events arrive only while the screen is in
        // the foreground.
        registerSyncEvents(this);
    }
    @SuppressWarnings("deprecation")
	@Override
    protected void onPause()
    {
        super.onPause();
        unregisterSyncEvents(this);
    }
    
    protected void registerSyncEvents(Context context)
	{
		SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
		boolean importAllFinished = prefs.getBoolean("importAllFromGalleryDone", false);
		int importAllState = prefs.getInt("importAllSharedPref", 0);
		// If the import already finished and state 1 is stored, a broadcast asks for the
		// import-all uploads to resume.
		if (importAllFinished && importAllState == 1)
		{
			Intent intent = new Intent("com.syverio.android.mobi.RESUME_UPLOADS_IMPORT_ALL");
			LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
		}
		if (mUploadEventProcessor == null) 
		{
			mUploadEventProcessor = new SyveRioUploadEventProcessor(this, "SettingsImportsActivity");
			mUploadEventProcessor.enableEvents(context);
		}
	}

	protected void unregisterSyncEvents(Context context)
	{
		if (mUploadEventProcessor != null) 
		{
			mUploadEventProcessor.disableEvents(context);
			mUploadEventProcessor = null;
		}
	}

	@Override
    public void onStop() 
    {
        super.onStop();
    }

    @Override
	public void onDestroy()
	{
    	super.onDestroy();
		
	}

    @SuppressWarnings("deprecation")
	@Override
    public void onHeaderClick(Header header, int position) 
	{
        super.onHeaderClick(header, position);
        SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
        Editor editor = prefs.edit();
        boolean prefCheck;
        boolean prefPauseAllCheck;
        JSONObject params;
        switch((int)header.id)
        {
	        case R.id.prefPauseUploads:
	        	// The header extras carry the current value under "prefCheck"; the stored value is
	        	// its inverse, and that key must be present because the value is unboxed.
	        	prefPauseAllCheck = (Boolean) header.extras.get("prefCheck");
	        	editor.putBoolean("com.syverio.android.mobi.ENABLE_PAUSE_ALL",!prefPauseAllCheck);	
	        	editor.commit();
	        	((PrefsHeaderAdapter)getListAdapter()).notifyDataSetChanged();
	        	params = new JSONObject();
	        	try
	        	{
	        		// Records the new state, which is the inverse of the old one.
	        		params.put("Enabled", prefPauseAllCheck ? false : true);
	        	} 
	        	catch (JSONException e) 
	        	{}
	        	SyveRioAndroid.mixPanel.track("Setting Pause Sync", params);
	        	break;
	        case R.id.prefAllowImports:
				prefCheck = (Boolean) header.extras.get("prefCheck");
				editor.putBoolean("com.syverio.android.mobi.ENABLE_PHONE_CAMERA_IMPORT", prefCheck ? false : true);
				editor.commit();
				((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
				break;
	        case R.id.prefAllowImportVideo:
				prefCheck = (Boolean) header.extras.get("prefCheck");
				editor.putBoolean("com.syverio.android.mobi.ENABLE_PHONE_CAMERA_IMPORT_VIDEO", prefCheck ? false : true);
				editor.commit();
				((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
				break;
	        case R.id.prefEnableRaw:
				prefCheck = (Boolean) header.extras.get("prefCheck");
				editor.putBoolean("com.syverio.android.mobi.ENABLE_Receive_Raw", prefCheck ? false : true);
				editor.commit();
				((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
				break;
        }
        // Runs after every click, including headers that match no case.
        SyveRioAndroid.updatePreferences(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	Log.i(TAG, "onOptionsItemSelected");
    	boolean result = false;
    	long id = item.getItemId();
    	// The action-bar home button behaves like back; other items return false so the framework
    	// handles them.
    	if (android.R.id.home == id)
	        {
    			onBackPressed();
	        	result = true;
	        }
    	return result;
    }

    
    private void uiForTabletLandOnly()
	{
		// Applies only to tablets. In landscape each side gets a 10% margin (a width of 1280 gives
		// 128); in portrait the margins are reset to zero.
		if (SyveRioAndroid.isTablet())
		{
			Display display = getWindowManager().getDefaultDisplay();
			LinearLayout ll_wrapper = (LinearLayout) findViewById(R.id.ll_wrapper);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			if (Configuration.ORIENTATION_LANDSCAPE == this.getResources().getConfiguration().orientation)
			{
				Point size = new Point();
				display.getSize(size);
				int width = size.x;
				int widthMargin = (int) (width * 0.1);
				String logString = "settings layout margin : " + widthMargin;
				// The guard skips margins when the display width is too small to give a positive
				// value.
				if (widthMargin > 0)
					layoutParams.setMargins(widthMargin, 0, widthMargin, 0);
			}
			else
				layoutParams.setMargins(0, 0, 0, 0);
			ll_wrapper.setLayoutParams(layoutParams);
		}
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Recomputes the margins when orientation changes while the activity stays alive.
		uiForTabletLandOnly();
		
	}

    
    public void startImportTask(ProgressBar progressBar, TextView tvProgress)
    {
    	int numberToImport = 0;
    	// Media type bit flags: 1 = photo, 2 = video, 4 = raw
    	int mediaTypes = 1;
    	int maxDays = 1825;
    	SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
		boolean rawEnable = prefs.getBoolean("com.syverio.android.mobi.ENABLE_Receive_Raw", false);
		boolean videoEnable = prefs.getBoolean("com.syverio.android.mobi.ENABLE_PHONE_CAMERA_IMPORT_VIDEO", true);
		// Video defaults to on and raw to off, so the default mask is 1|2 = 3; with raw enabled as
		// well it becomes 7.
		if (videoEnable)
			mediaTypes |= 2;
		if (rawEnable)
			mediaTypes |= 4;
    	mProgressBar = progressBar;
    	mTvProgress = tvProgress;
    	// The gallery row is looked up again because setListAdapter may have rebuilt the header
    	// list since onBuildHeaders ran.
    	int count = mHeaders.size();
        for (int i = 0; i < count; ++i) 
        {
        	Header header = mHeaders.get(i);
        	if (header.id == R.id.prefImportFromGallery)
        		mPosition = i;
        	
        }
        // The row enters its active state even when an import is already running.
        if (mPrefsHeaderAdapter != null)
    		mPrefsHeaderAdapter.importAll(true, mPosition);
        ((PrefsHeaderAdapter)getListAdapter()).notifyDataSetChanged();

		// The static slot allows only one import at a time; done() clears it.
		if (SyveRioAndroid.importMediaTask != null)
		{
			Toast.makeText(SyveRioAndroid.mContext, getResources().getString(R.string.importAlreadyRunning), Toast.LENGTH_LONG).show();
		}
		else
		{
			// Every setting is applied before start(); the Handler is created on the calling
			// thread, and this activity receives the task's callbacks.
			SyveRioAndroid.importMediaTask = new ImportMediaTask();
			SyveRioAndroid.importMediaTask.setHandler(new Handler());
			SyveRioAndroid.importMediaTask.setContext(SyveRioAndroid.mContext);
			SyveRioAndroid.importMediaTask.setNumberToImport(numberToImport);
			SyveRioAndroid.importMediaTask.setImportAllStatus(true);
			SyveRioAndroid.importMediaTask.setMaxDays(maxDays);
			SyveRioAndroid.importMediaTask.setMediaTypes(mediaTypes);
			SyveRioAndroid.importMediaTask.setMediaCallback(this);
			SyveRioAndroid.importMediaTask.setBaseDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
			SyveRioAndroid.importMediaTask.setMessage(getString(R.string.scanningPhotos), getString(R.string.importingMedia), getString(R.string.syncingPhotos));
			SyveRioAndroid.importMediaTask.setPriority(1);
			SyveRioAndroid.importMediaTask.setName("ImportTaskSettings");
			SyveRioAndroid.importMediaTask.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
			SyveRioAndroid.importMediaTask.start();
		}
		
    	
    }
    
    public void initImportTask(ProgressBar progressBar, TextView tvProgress, Button startImport)
    {
    	mProgressBar = progressBar;
    	mTvProgress = tvProgress;
    	mBtnStartImport = startImport;
		SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
		boolean fileImportState = prefs.getBoolean("importAllFromGalleryDone", false);

    	// Work happens only when a button is supplied, and only for a fresh run (no task and no
    	// finished import). In that case the state resets to 0 and the current queue size becomes
    	// photoNumAdjustment.
    	if (mBtnStartImport != null)
    	{
    		if (SyveRioAndroid.importMediaTask == null && !fileImportState)
    		{
    			mBtnStartImport.setText(getResources().getString(R.string.importAllStart));
    			Editor editor = prefs.edit();
    			editor.putInt("importAllSharedPref", 0);
    			editor.commit();
    			int currentFileCountInUploadQueue = numFilesInUploadQueue();
    			photoNumAdjustment = currentFileCountInUploadQueue;
    		}
    	}
    	((PrefsHeaderAdapter)getListAdapter()).notifyDataSetChanged();
    	
    }
    
    public void onPauseImportTask()
    {
    	// A running scan is paused directly. The stored flag is always written. When no task
    	// exists, the pause reaches the uploader by broadcast instead.
    	if (SyveRioAndroid.importMediaTask != null)
		{
			SyveRioAndroid.importMediaTask.doPauseImport();
		}
    	SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
    	Editor editor = prefs.edit();
    	editor.putBoolean("com.syverio.android.mobi.PAUSE_UPLOADS_IMPORT_ALL", true);
    	editor.commit();	
    	if (SyveRioAndroid.importMediaTask == null)
    	{
			Intent intent = new Intent("com.syverio.android.mobi.PAUSE_UPLOADS_IMPORT_ALL");
			LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
    	}
		((PrefsHeaderAdapter)getListAdapter()).notifyDataSetChanged();
    	
    }
    
    public void onResumeImportTask()
    {
    	// Mirrors onPauseImportTask: resumes a running scan, or broadcasts a resume to the
    	// uploader when no task exists.
    	if (SyveRioAndroid.importMediaTask != null)
		{
			SyveRioAndroid.importMediaTask.doResumeImport();
		}
    	SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
    	Editor editor = prefs.edit();
    	editor.putBoolean("com.syverio.android.mobi.PAUSE_UPLOADS_IMPORT_ALL", false);
    	editor.commit();
    	if (SyveRioAndroid.importMediaTask == null)
    	{
			Intent intent = new Intent("com.syverio.android.mobi.RESUME_UPLOADS_IMPORT_ALL");
			LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
    	}
		((PrefsHeaderAdapter)getListAdapter()).notifyDataSetChanged();
    	
    }
    
    /**
     * Defers adapter.importAllCheck until after the list adapter is installed.
     */
    class ImportAllCheckTask implements Runnable
	{
		public void run() 
		{
			if (mPrefsHeaderAdapter != null)
				mPrefsHeaderAdapter.importAllCheck();
		}
	}


	@Override
	public boolean shouldImport(File file) 
	{
		return false;
	}

	@Override
	public void numberOfFilesProcessed(int noofFiles)
	{
		// Records the processed count only once the header adapter exists.
		if (mPrefsHeaderAdapter != null)
    		mTotalFilesImported = noofFiles;
	}

	@Override
	public boolean importFile(File file, long timeOfFile)
	{
		return false;
	}

	@Override
	public boolean shouldTerminate()
	{
		// The task is never told to stop from here; pausing goes through onPauseImportTask.
		return false;
	}

	@Override
	public void done()
	{
		// Runs only while the static slot holds a task. Without a progress bar nothing is
		// persisted, but the slot is still cleared.
		if (SyveRioAndroid.importMediaTask != null)
		{
			if (mProgressBar != null)
			{
				// Posting to dismissHandler runs the UI and preference work on the thread that
				// created the activity.
				dismissHandler.post(new Runnable()
		            {
		                public void run()
		                {
		                	int totalFilesInUploadQueue = numFilesInUploadQueue();
		                	SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
		        			Editor editor = prefs.edit();
		                	// The China locale or an unregistered state stores the scan count and
		                	// state 5; any other case stores the queue size as the total for
		                	// upload progress.
		                	if (Locale.getDefault().equals(Locale.CHINA) || SyveRioAndroid.unregistered)
		        			{
		                		editor.putInt("importAllTotalNumberOfFilesImportedServerless", mFilesProcessed);
		        				editor.putInt("importAllSharedPref", 5);
		        			}
		                	else
		                		editor.putInt("importAllTotalNumberOfFilesImported", totalFilesInUploadQueue);
		        			editor.putBoolean("importAllFromGalleryDone", true);
		        			editor.commit();
		                	// The queue size becomes the denominator for upload progress in
		                	// onUploaderServiceFinishUpload.
		                	mTotalFiles = totalFilesInUploadQueue;
		                	String logString = "Total files in upload queue : " + mTotalFiles;
		            		if (mBtnStartImport != null)
		                		mBtnStartImport.setVisibility(View.GONE);	
		                	// The broadcast tells the uploader to start on the files just queued.
		                	Intent intent = new Intent("com.syverio.android.mobi.RESUME_UPLOADS_IMPORT_ALL");
		        			LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
		                }
		        });  
			}	
			// Cleared right away, before the posted runnable runs, so startImportTask can launch a
			// new task.
			SyveRioAndroid.importMediaTask = null;
		}
	}

	@Override
	public void importProgress(int noOfProcessingFiles, final int totalFiles)
	{
		// For example, 40 files queued beforehand and 10 processed out of 200 gives 50, which is
		// 25% on the bar.
		numProcessingFiles = noOfProcessingFiles + photoNumAdjustment;
		String logString = "noOfProcessingFiles : " + noOfProcessingFiles + " totalFiles : " + totalFiles;
		// Updates are dropped once done() has cleared the slot.
		if (SyveRioAndroid.importMediaTask != null)
		{
			handler.post(new Runnable() 
			{
		        public void run() 
		        {
		        	// The check on totalFiles avoids a division by zero.
		        	if (mProgressBar != null && totalFiles > 0)
					{
		        		mProgressBar.setProgress(numProcessingFiles * 100 / totalFiles);
					}	
					if (mTvProgress != null)
					{
						String currentImportingText = String.format(getResources().getString(R.string.importingText), numProcessingFiles, totalFiles);
						mTvProgress.setText(currentImportingText);
						// The shared counters are updated only when a text view is present.
						mFilesProcessed = numProcessingFiles;
						mTotalFiles = totalFiles;
					}
					// A total of zero means the scan found nothing, so the session completes at
					// once with 0 files.
					if (totalFiles == 0)
					{
						uploadSessionComplete(0);
					}
		        }
		    });  	
				
		}
	}
	
	@Override
	public ProgressDialog scanning()
	{
		return null;
	}


	@Override
	public ProgressDialog importing(final int maxImports)
	{
		return null;
	}

	
	@Override
	public ProgressDialog syncing()
	{
		return null;
	}

	@Override
	public void onUploaderServiceStart()
	{}

	@Override
	public void onUploaderServiceStop()
	{}

	@Override
	public void onUploaderServiceStartUpload(RxUploadInfo rxInfo)
	{}

	@Override
	public void onUploaderServiceProgressUpload(RxUploadInfo rxUploadInfo)
	{}

	@Override
	public void onUploaderServiceInterruptedUpload(RxUploadInfo rxUploadInfo)
	{}

	@Override
	public void onUploaderServiceFinishUpload(RxUploadInfo rxUploadInfo)
	{
		// Any finished upload shows the start button again if it was hidden.
		handler.post(new Runnable() 
		{
	        public void run() 
	        {
	        	if (mBtnStartImport != null)
		        {
	        		if (mBtnStartImport.getVisibility() == View.GONE)
	        			mBtnStartImport.setVisibility(View.VISIBLE);
		        }
	        }
	    });
		int errCode = rxUploadInfo.getStatusCode();
		String logString;
		// Only priority-1 uploads count toward import-all progress; all others are ignored apart
		// from the button above.
		if (rxUploadInfo.getPriority() == 1)
		{
			if (errCode == 0) // upload successful
			{
				uploadError = false;
				logString = "onUploaderServiceFinishUpload " + rxUploadInfo.getPriority();
				logString = "onUploaderServiceFinishUpload mFilesInUpload : " + mFilesInUpload;
				// On the first success with an unknown queue size, the queue is counted and the
				// counter restarts from 0.
				if (mFilesInUpload == 0)
				{
					mFilesInUpload = numFilesInUploadQueue();
					mCurrentFileCount = 0;
				}
				mCurrentFileCount += 1;
				handler.post(new Runnable() 
				{
			        public void run() 
			        {
			        	String logString = "onUploaderServiceFinishUpload : " + String.valueOf(mProgressBar);
			        	if (mProgressBar != null)
						{
			        		// An unknown total falls back to the stored count, and the bar stays
			        		// unchanged if that is also 0. For example, 45 of 150 gives 30%.
			        		if (mTotalFiles <= 0)
			        		{
			        			SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
			        			mTotalFiles = prefs.getInt("importAllTotalNumberOfFilesImported", 0);
			        			if (mTotalFiles != 0)
			        				mProgressBar.setProgress(mCurrentFileCount * 100 / mTotalFiles);
			        		}
			        		else
			        			mProgressBar.setProgress(mCurrentFileCount * 100 / mTotalFiles);
						}
						if (mTvProgress != null)
						{
							String importingText = String.format(getResources().getString(R.string.importedToCloudText), mCurrentFileCount, mTotalFiles);
							mTvProgress.setText(importingText);
						}
			        }
			    });
				logString = "onUploaderServiceFinishUpload mCurrentFileCount: " + mCurrentFileCount;
			}
			else
			{
				logString = "onUploaderServiceFinishUpload errCode: " + errCode;
				uploadError = true;
				SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
				// The pause dialog appears only when pause-all is enabled; otherwise the error is
				// just recorded.
				boolean pauseSync = prefs.getBoolean("com.syverio.android.mobi.ENABLE_PAUSE_ALL", false);
				if (pauseSync)
				{
					handler.post(new Runnable() 
					{
				        public void run() 
				        {
				        	boolean isActivityBackground = false;
				        	// The dialog is built only while the activity is alive and not
				        	// finishing.
				        	if (settingsImportsActivityWeakRef.get() != null  && !settingsImportsActivityWeakRef.get().isFinishing())
				        	{	        	
					        	ImportAllDialogPauseUploads importAllDialogPauseUploads = new ImportAllDialogPauseUploads(SettingsImportsActivity.this, isActivityBackground);
					        	importAllDialogPauseUploads.showDialog();
				        	}
				        }
				    });
				}
			}
			   
		}
	}
	
	public void uploadSessionComplete(int numphotos)
	{
		SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
		Editor editor = prefs.edit();	
		// While import-all uploads are paused, the session is not finalized and the rows are only
		// refreshed.
		if (!SyveRioAndroid.pauseUploadImportAll)
		{
			if (!uploadError)
			{
				// Success stops event delivery, stores state 4 and writes the total, or reads it
				// back when no total is known in memory.
				unregisterSyncEvents(getApplicationContext());
				editor.putInt("importAllSharedPref", 4);
				if (mTotalFiles > 0)
				{
					editor.putInt("importAllTotalNumberOfFilesImported", mTotalFiles);
				}
				else
					mTotalFiles = prefs.getInt("importAllTotalNumberOfFilesImported", 0);
				Calendar c = Calendar.getInstance(); 
				// The completion date uses the default locale's month names and is stored for
				// display later.
				SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
				String formattedDate = df.format(c.getTime());
				editor.putString("importAllDate", formattedDate);
				if (mTvProgress != null)
				{
					String importallCompletedText = String.format(getResources().getString(R.string.importedText), mTotalFiles, formattedDate);
					mTvProgress.setText(importallCompletedText);
				}
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.GONE);
				if (mBtnStartImport != null)
					mBtnStartImport.setVisibility(View.GONE);
				// The notification's tap target opens the home activity.
				PendingIntent contentIntent = PendingIntent.getActivity(SyveRioAndroid.mContext, 0, new Intent(SyveRioAndroid.mContext, EFHomeActivity.class), 0);
				String notifyText = SyveRioAndroid.mContext.getResources().getString(R.string.importAllPhotosCompleteUploaded);
				ImportMediaTask.notificationUpdater(SyveRioAndroid.mContext, notifyText, contentIntent);
			}
			else
			{
				// After an error, a non-paused uploader leads to state 3 and a "try again" button;
				// a paused one only posts a notification.
				if (!SyveRioAndroid.pauseAllUploads)
				{
					editor.putInt("importAllSharedPref", 3);
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.GONE);
					if (mTvProgress != null)
						mTvProgress.setText(getResources().getString(R.string.importingTextError));
					if (mBtnStartImport != null)
					{
						mBtnStartImport.setVisibility(View.VISIBLE);
						mBtnStartImport.setText(getResources().getString(R.string.importAllTryAgain));
					}
				}
				else
				{
					PendingIntent contentIntent = PendingIntent.getActivity(SyveRioAndroid.mContext, 0, new Intent(SyveRioAndroid.mContext, EFHomeActivity.class), 0);
					String notifyText = SyveRioAndroid.mContext.getResources().getString(R.string.importAllPhotosPauseUploads);
					ImportMediaTask.notificationUpdater(SyveRioAndroid.mContext, notifyText, contentIntent);
				}
			}
			// One commit covers whichever branch ran, and the row then leaves its active state.
			editor.commit();
			if (mPrefsHeaderAdapter != null)
				mPrefsHeaderAdapter.importAll(false, -1);
			((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
		}
		else
		{	
			((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onUploaderServiceUploadSessionComplete(final int numphotos)
	{
		// Finish the session on a later turn of the handler
		dismissHandler.postDelayed(new Runnable() 
		{
			public void run() 
			{
				uploadSessionComplete(numphotos);
			}
		}, 1);
		
	}

	@Override
	public void onUploaderServiceUploadSessionStart(int numphotos)
	{
		String logString = "onUploaderServiceUploadSessionStart : " + numphotos;
	}

	@Override
	public void onUploaderServiceError()
	{}

	@Override
	public void onReceiverServiceStart()
	{}

	@Override
	public void onReceiverServiceStop()
	{}

	@Override
	public void onReceiverServiceStartUpload(RxUploadInfo rxUploadInfo)
	{}

	@Override
	public void onReceiverServiceStartBody(RxUploadInfo rxUploadInfo)
	{}

	@Override
	public void onReceiverServiceProgressUpload(RxUploadInfo rxUploadInfo)
	{}

	@Override
	public void onReceiverServiceInterruptedUpload(RxUploadInfo rxUploadInfo)
	{}

	@Override
	public void onReceiverServiceFinishUpload(RxUploadInfo rxUploadInfo)
	{}

	@Override
	public void onReceiverServiceUploadSessionComplete()
	{}

	@Override
	public void onReceiverServiceAltImageComplete(RxUploadInfo rxUploadInfo)
	{}

	@Override
	public void onReceiverServiceError()
	{}


	@Override
	public void onCardAvailable(int noofAPs, String ssid)
	{}


	@Override
	public void onCardGone()
	{}


	@Override
	public void onMediaQueued()
	{}
	
	/**
	 * Opens a fresh DAO for each call, counts uploads for argument 1 and closes it. The work runs
	 * on the caller's thread.
	 */
	private int numFilesInUploadQueue()
	{
		int uploadCount = 0;
		IServerUploadDao serverUploadDao = new SqlServerUploadDao();
		serverUploadDao.initialize(SyveRioAndroid.mContext);
		uploadCount = serverUploadDao.getUploadCount(1);
		serverUploadDao.close();
		return uploadCount;
	}

}
