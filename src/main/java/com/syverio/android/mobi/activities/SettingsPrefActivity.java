/*
 * Builds the settings screen as a list of preference headers and acts on taps on them.
 * onBuildHeaders picks a header XML by locale and registration state, drops rows that don't apply,
 * and may append a developer row; setListAdapter then wraps that same mHeaders list in a
 * PrefsHeaderAdapter. onHeaderClick dispatches by header id to other activities, dialogs, boolean
 * preference toggles, a location-permission request or a background update check. While resumed,
 * the activity registers for sync events so that an account update refreshes the list, and on
 * tablets it adds side margins in landscape.
 */
package com.syverio.android.mobi.activities;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.ISyncEventCallbacks;
import com.syverio.android.mobi.IUploadEventCallbacks;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.activities.fragments.AddAndViewMobiCardsFragment;
import com.syverio.android.mobi.activities.fragments.AddAndViewWifiCamerasFragment;
import com.syverio.android.mobi.activities.fragments.AddMobiCardsFragment;
import com.syverio.android.mobi.activities.fragments.AddWifiCamerasFragment;
import com.syverio.android.mobi.activities.fragments.ISettingsCallbacks;
import com.syverio.android.mobi.activities.fragments.SettingsGeoTagFragment;
import com.syverio.android.mobi.activities.fragments.SettingsMediaStorageFragment;
import com.syverio.android.mobi.activities.fragments.SettingsStorageFragment;
import com.syverio.android.mobi.components.CenteredProgressDialog;
import com.syverio.android.mobi.domain.ChangeEmailDialog;
import com.syverio.android.mobi.domain.ChangeNameDialog;
import com.syverio.android.mobi.domain.ChangePasswordDialog;
import com.syverio.android.mobi.domain.FileSet;
import com.syverio.android.mobi.domain.GootenPrinting;
import com.syverio.android.mobi.domain.InterstitialTabletDialog;
import com.syverio.android.mobi.domain.ManualUpdateDialog;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.utils.HTTPHelper;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import fi.bralanor.commons.media.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPrefActivity extends PreferenceActivity implements ISyncEventCallbacks, IUploadEventCallbacks, ISettingsCallbacks
{
	/**
	 * Request code passed to requestPermissions in permissionReq and matched again in
	 * onRequestPermissionsResult.
	 */
	public final static int PERMISSION_REQUEST_LOC = 3434;
    private static final String TAG = "SettingsPrefActivity";
	private String loginName = null;
    private String password = null;
    /**
     * Header list behind the adapter: onBuildHeaders or setListAdapter fills it, and
     * addDeveloperOptions appends to it and then notifies the adapter.
     */
    private List<Header> mHeaders;
    /**
     * Counts taps on the in-app guidance row for this activity instance only; past 12 it turns on
     * developer mode.
     */
    private int appGuidanceClicks;
    /**
     * Set to true by onSyncNotifyAcctUpdate, which can run off the UI thread, and set to false
     * before the name dialog opens; volatile so both threads see the latest value.
     */
    public volatile static boolean waitForSync = false;
    /**
     * Both are set from the stored "developer" flag in onCreate (count 0, flag true) and are not
     * otherwise changed in this class.
     */
    public static int developerCount = 9;
    public static boolean developer = false;
    /**
     * Non-null only between registerSyncEvents in onResume and unregisterSyncEvents in onPause.
     */
    protected SyveRioUploadEventProcessor mUploadEventProcessor;
    /**
     * Progress dialog and task of the current update check; onPostExecute and onDestroy clear
     * them.
     */
    CenteredProgressDialog ckUpdateDialog;
    private CheckForUpgrade ckUpTask;
    Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before uiForTabletLandOnly, which looks up ll_wrapper in it.
        setContentView(R.layout.settings_base_layout);
        // The developer flag lives in the "syverio" prefs. Nothing in this class clears it, so once
        // set it applies at every launch.
        SharedPreferences prefs = this.getSharedPreferences("syverio", MODE_PRIVATE);
        if(prefs.getBoolean("developer", false)){
		    developerCount = 0;
		    developer = true;
        }
        uiForTabletLandOnly();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.i(TAG, "Settings Activity");
        // The up arrow is handled in onOptionsItemSelected as a back press.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // Whitelist of fragment classes this PreferenceActivity will instantiate from a header or
        // intent; any other name returns false and the platform refuses it, so a new settings
        // fragment must be added here.
        return AddAndViewMobiCardsFragment.class.getName().equals(fragmentName) || AddAndViewWifiCamerasFragment.class.getName().equals(fragmentName)
                || AddWifiCamerasFragment.class.getName().equals(fragmentName) || AddMobiCardsFragment.class.getName().equals(fragmentName)
                || SettingsMediaStorageFragment.class.getName().equals(fragmentName) || SettingsStorageFragment.class.getName().equals(fragmentName)
                || SettingsGeoTagFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setTitle(getResources().getString(R.string.menu_settings));
        // The instanceof test also covers a null adapter; pause and resume exist only on the
        // PrefsHeaderAdapter that setListAdapter installs.
        if (getListAdapter() instanceof PrefsHeaderAdapter)
        {
            ((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
            ((PrefsHeaderAdapter) getListAdapter()).resume();
        }

        // 8 is the bit registerSyncEvents tests to attach the sync callback. Pairing this with
        // unregister in onPause limits callbacks to while the screen is in front.
        registerSyncEvents(this, 8);

        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (getListAdapter() instanceof PrefsHeaderAdapter)
        {
            ((PrefsHeaderAdapter) getListAdapter()).pause();
        }
        // Reloads app-wide preferences so that toggles made on this screen take effect on leaving
        // it.
        SyveRioAndroid.updatePreferences(getApplicationContext());
        unregisterSyncEvents(this);
    }

    @Override
    protected void onDestroy()
    {
        // terminate() makes onPostExecute return early, and cancel(false) asks AsyncTask to skip
        // onPostExecute without interrupting the running download. Either way no toast or dialog
        // is shown for a destroyed activity.
        if (ckUpTask != null)
        {
            ckUpTask.terminate();
            ckUpTask.cancel(false);
            ckUpTask = null;
        }
        // Dismissing here keeps the progress dialog window from outliving the activity.
        if (ckUpdateDialog != null)
        {
            ckUpdateDialog.dismiss();
            ckUpdateDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBuildHeaders(List<Header> target)
    {
        // Locale.CHINA matches only the exact zh_CN locale; every other locale chooses between the
        // plain and the cloud header set by registration state.
        if (Locale.getDefault().equals(Locale.CHINA))
        {
            loadHeadersFromResource(R.xml.settings_preference_china, target);
        }
        else
        {
            if (SyveRioAndroid.unregistered)
            {
                loadHeadersFromResource(R.xml.settings_preference, target);
            }
            else
            {
                loadHeadersFromResource(R.xml.settings_cloud_preference, target);
            }
        }
        mHeaders = target;
        SyveRioAndroid.mContext.getPackageManager();
        // Without mobile data the update-check row is removed. The match is found first and
        // removed after the loop, because removing while iterating would throw
        // ConcurrentModificationException.
        if (ConnectivityTask.hasMobileData() == false)
        {
            Header headerToDel = null;
            for (Header hdr : mHeaders)
            {
                if (hdr.id == R.id.checkForUpdate)
                {
                    headerToDel = hdr;
                    break;
                }
            }
            if (headerToDel != null) mHeaders.remove(headerToDel);
        }
        // Any locale whose language is not English loses the slide-view row, the same way.
        if (!(Locale.getDefault().getLanguage().equals("en")))
        {
            Header headerToDel = null;
            for (Header hdr : mHeaders)
            {
                if (hdr.id == R.id.prefSlideView)
                {
                    headerToDel = hdr;
                    break;
                }
            }
            if (headerToDel != null) mHeaders.remove(headerToDel);
        }
        // The developer row is appended last, after the pruning above.
        SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
        if (prefs.getBoolean("developer", false) == true)
        { //show developer drop down
            Log.i(TAG, "Adding developer options");
            addDeveloperOptions();
        }
    }

    @Override
    public boolean hasHeaders()
    {
        return super.hasHeaders();
    }

    @Override
    public void setListAdapter(ListAdapter adapter)
    {
        try
        {
            if (mHeaders == null && adapter != null)
            {
                mHeaders = new ArrayList<Header>();
                int count = adapter.getCount();

                SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
                for (int i = 0; i < count; i++)
                {
                    mHeaders.add((Header) adapter.getItem(i));
                }
            }
            else
            {
                onBuildHeaders(new ArrayList<Header>());
            }
        }
        catch (NullPointerException npe)
        {
            Log.e(TAG, "NPE: " + npe.getMessage());
            npe.printStackTrace();
        }
        super.setListAdapter(new PrefsHeaderAdapter(this, mHeaders));
    }

    /**
     * Caches the stored login and password; each is an empty string when not saved.
     */
    public void init()
    {
        SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
        loginName = prefs.getString("login", "");
        password = prefs.getString("password", "");
    }

	/**
	 * Below Android M there are no runtime grants, so this returns false. From M onward it returns
	 * true if either coarse or fine location is not granted. It is static and uses the application
	 * context, so it needs no activity.
	 */
	public static boolean needPermissions() {
		boolean needed = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permCk = -1;
			permCk = ContextCompat.checkSelfPermission(SyveRioAndroid.mContext,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			permCk = ContextCompat.checkSelfPermission(SyveRioAndroid.mContext,
					Manifest.permission.ACCESS_FINE_LOCATION);

			if ((ContextCompat.checkSelfPermission(SyveRioAndroid.mContext,
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
					(ContextCompat.checkSelfPermission(SyveRioAndroid.mContext,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
			{
				needed = true;
			}
		}

		return needed;
	}
  
	/**
	 * Asks for both location permissions at once; the answer arrives in onRequestPermissionsResult
	 * with PERMISSION_REQUEST_LOC.
	 */
	private void permissionReq() {
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.ACCESS_COARSE_LOCATION , Manifest.permission.ACCESS_FINE_LOCATION},
				PERMISSION_REQUEST_LOC);
	}
  
	/**
	 * Only the first result (coarse location) is checked. A cancelled request gives empty arrays
	 * and goes to the else branch, as do a denial or any other request code, and that branch
	 * finishes this whole settings activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (requestCode == PERMISSION_REQUEST_LOC && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// permission was granted
			Intent settingsActivityFragmentGeo = new Intent(this, SettingsActivityFragments.class);
			settingsActivityFragmentGeo.putExtra("show_create_geo", true);
			startActivity(settingsActivityFragmentGeo);

		} else {
			// permission denied
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			finish();
		}
	}

    @Override
    public void onHeaderClick(Header header, int position)
    {
        // The super call runs first so the platform still handles headers that carry a fragment;
        // the switch then handles ids by hand.
        super.onHeaderClick(header, position);
        SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // Header ids are long, but the cases are int resource ids, hence the cast.
        switch ((int) header.id)
        {
            case R.id.prefAppDeveloper:
            {
                Intent intent = new Intent(this, DeveloperPrefActivity.class);
                // EXTRA_NO_HEADERS makes the target PreferenceActivity show its preferences
                // directly instead of a header list.
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
                break;
            }
            case R.id.manageDevices:
            {
                Intent settingsActivityFragmentCards = new Intent(this, SettingsActivityFragments.class);
                settingsActivityFragmentCards.putExtra("show_devices", true);
                startActivity(settingsActivityFragmentCards);
                break;
            }
            case R.id.prefPrinting:
            {
                GootenPrinting gprint = new GootenPrinting(this);
                gprint.printStatus(true);
                break;
            }
            case R.id.prefGeo:
            {
            	// The geo screen needs a location grant. When one is missing it is requested, and
            	// the screen is opened from onRequestPermissionsResult once the first permission
            	// is granted.
            	if(needPermissions())
            	{
            		permissionReq();
            		break;
            	}
            	else{
            		Intent settingsActivityFragmentGeo = new Intent(this, SettingsActivityFragments.class);
            		settingsActivityFragmentGeo.putExtra("show_create_geo", true);
            		startActivity(settingsActivityFragmentGeo);
            		break;
            	}
            }
            case R.id.prefStorage:
            {
                Intent settingsActivityFragmentStorage = new Intent(this, SettingsActivityFragments.class);
                settingsActivityFragmentStorage.putExtra("show_storage", true);
                startActivity(settingsActivityFragmentStorage);
                break;
            }
            case R.id.prefImports:
            {
                Intent intentShowImportSettings = new Intent(this, SettingsImportsActivity.class);
                intentShowImportSettings.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intentShowImportSettings);
                break;
            }
            case R.id.prefWifi:
            {
                // enable/disable use of mobile data
                boolean wifiCheck = (Boolean) header.extras.get("prefCheck");
                // The row's "prefCheck" extra is stored as is here, whereas the slide-view and
                // guidance cases store its negation. notifyDataSetChanged then redraws the row
                // from the new value.
                editor.putBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", wifiCheck);
                editor.commit();

                if(!wifiCheck)
                {
                    Toast.makeText(this, getResources().getString(R.string.settingCellularOn), Toast.LENGTH_LONG).show();
                }

                ((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
                break;
            }

            case R.id.prefSlideView:
            {
                // Stores the opposite of the row's current checked state, so each tap flips
                // trade-show mode.
                editor.putBoolean("enable_trade_show_mode", !((Boolean) header.extras.get("prefCheck")));
                editor.commit();
                ((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
                break;
            }

            case R.id.prefNameEdit:
            {
                editCloudSettings(CloudEdit.NAME);
                break;
            }
            case R.id.prefEmailChange:
            {
                editCloudSettings(CloudEdit.EMAIL);
                break;
            }
            case R.id.prefChangePasswordChange:
            {
                editCloudSettings(CloudEdit.PASSWORD);
                break;
            }
            case R.id.prefMembership:
            {
                editCloudSettings(CloudEdit.MEMBERSHIP);
                break;
            }
            case R.id.prefTOS:
            {
                Intent tosIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.photoapp.example/terms"));
                startActivity(tosIntent);
                break;
            }
            case R.id.prefHelp:
            {
                Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.photoapp.example/hc/"));
                startActivity(helpIntent);
                break;
            }
            case R.id.prefAppGuidance:
            {
                // enable/disable in-app guidance notices
                editor.putBoolean("com.syverio.android.mobi.ENABLE_In_App_Guidance", !((Boolean) header.extras.get("prefCheck")));
                editor.commit();
                ((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
                // The 13th tap within one activity instance passes the > 12 test. The stored flag
                // stops a repeat, and recreating the activity resets the count to 0.
                appGuidanceClicks++;
                if(appGuidanceClicks > 12 && !prefs.getBoolean("developer", false))
                {
                    Toast.makeText(this, "you are a developer now", Toast.LENGTH_SHORT).show();
                    editor.putBoolean("developer", true);
                    editor.commit();
                    // Appends the developer row at once instead of waiting for the headers to be
                    // rebuilt.
                    addDeveloperOptions();
                }
                break;
            }
            case R.id.prefAppVersion:
            {
                // Opens the About Libraries screen that lists the bundled libraries.
                new LibsBuilder().withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR).start(this);
                break;
            }
            case R.id.prefMediaStorage:
            {
                Intent settingsActivityFragmentMedia = new Intent(this, SettingsActivityFragments.class);
                settingsActivityFragmentMedia.putExtra("show_media_storage", true);
                startActivity(settingsActivityFragmentMedia);
                break;
            }
            case R.id.prefConnect:
            {
                // connect screen
                if(!SyveRioAndroid.isTablet())
                {
                    Intent intentInterstitial = new Intent(this, NonOobeSignUpActivity.class);
                    intentInterstitial.putExtra("source_screen", "settings");
                    startActivity(intentInterstitial);
                }
                else
                {
                    FragmentManager fm = getFragmentManager();
                    InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
                    interstitialTabletDialog.setSource("from settings");
                    interstitialTabletDialog.show(fm, "interstitial tablet dialog");
                }
                break;
            }
            case R.id.checkForUpdate:
                checkForUpgrade();
            break;
        }
    }

    /**
     * Appends the developer header at the end of mHeaders. The adapter can still be null when this
     * runs from onBuildHeaders, so the notify is guarded.
     */
    private void addDeveloperOptions()
    {
        Header newHeader = new Header(); //add developer drop down
        newHeader.id = R.id.prefAppDeveloper;
        newHeader.title = getResources().getString(R.string.prefDeveloperOptions);
        mHeaders.add(mHeaders.size(), newHeader); //add at end
        if(getListAdapter() != null){
            ((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void mobiCardAdded()
    {
        Log.i(TAG, " Mobi card added");
    }

    /**
     * Selects which account setting editCloudSettings opens.
     */
    private enum CloudEdit
    {
        NAME, EMAIL, PASSWORD, MEMBERSHIP
    }

    private void editCloudSettings(CloudEdit cloudEditValue)
    {
        switch (cloudEditValue)
        {
            case NAME:
            {
                // Cleared before the name dialog opens; onSyncNotifyAcctUpdate sets it back to
                // true when an account-update event arrives.
                waitForSync = false;
                ChangeNameDialog mChangeNameDialog = new ChangeNameDialog(this, 0);
                mChangeNameDialog.show();
                break;
            }
            case EMAIL:
            {
                ChangeEmailDialog mChangeEmailDialog = new ChangeEmailDialog(this, 0);
                mChangeEmailDialog.show();
                break;
            }
            case PASSWORD:
            {
                ChangePasswordDialog mChangePasswordDialog = new ChangePasswordDialog(this, 0);
                mChangePasswordDialog.show();
                break;
            }
            case MEMBERSHIP:
            {
                // Opens the membership store page only when the store check in SyveRioAndroid
                // returns false; otherwise the tap does nothing.
                if(!SyveRioAndroid.isAmazon())
                {
                    Intent membershipPage = SyveRioAndroid.membershipStoreIntent(this);
                    startActivity(membershipPage);
                }
                break;
            }
        }
    }

    /**
     * Fetches a JSON document in the background and reports whether its versionCode is newer than
     * the installed one. Example: installed 120 and remote 125 gives true. An installed code of 0
     * always gives false.
     */
    private class CheckForUpgrade extends AsyncTask<Object, Void, Boolean>
    {
        List<Long> fileIds;
        List<MediaItem> trueIds;
        long start;
        boolean terminate = false;
        String downloadUrl = null;

        public void terminate()
        {
            // Called from onDestroy on the UI thread and read in onPostExecute on the same thread.
            terminate = true;
        }

        @Override
        protected Boolean doInBackground(Object ...params)
        {
            String response = HTTPHelper.getFileAsString((String)params[0]);
            // A failed fetch returns false, which onPostExecute reports as "no update available".
            if(response == null)
            {
                Log.e(TAG, "CheckForUpgrade failed");
                return false;
            }
            String version=null;
            int versionCode=-1;
            String url=null;
            try
            {
                // A JSON error before versionCode is read leaves it at -1, so the comparison below
                // gives false.
                JSONObject json = new JSONObject(response);
                version = json.getString("versionName");
                versionCode = json.getInt("versionCode");
                url = json.getString("url");
                // The JSON url has no scheme, so https is added for the download dialog.
                downloadUrl = "https://" + url;
            }
            catch(JSONException je)
            {
                Log.e(TAG, "CheckForUpgrade error: " + je.getMessage());
            }
            if(version != null)
            {
                String message = "CheckForUpgrade: version " + version;
            }
            if(url != null)
            {
                String message = "CheckForUpgrade: url " + url;
            }
            String message = "CheckForUpgrade: curVersion: " + SyveRioAndroid.versionCode + ", newVersion: " + versionCode;
            return SyveRioAndroid.versionCode != 0 && SyveRioAndroid.versionCode < versionCode;
        }

        @Override
        protected void onPostExecute(Boolean upgradeAvail)
        {
            // After onDestroy has called terminate(), nothing is shown.
            if(terminate) return;

            Log.i(TAG, "Upgrade available: " + upgradeAvail);

            if(!upgradeAvail)
            {
                // The toast uses the application context, so it does not depend on this activity's
                // window.
                Toast.makeText(SyveRioAndroid.mContext, SyveRioAndroid.mContext.getString(R.string.noUpdateAvailable), Toast.LENGTH_LONG).show();
            }
            else
            {
                ManualUpdateDialog mud = new ManualUpdateDialog(SettingsPrefActivity.this, 0);
                mud.setDownloadUrl(downloadUrl);
                mud.show();
            }
            // The progress dialog is dismissed in both outcomes.
            if(ckUpdateDialog != null)
            {
                ckUpdateDialog.dismiss();
                ckUpdateDialog = null;
            }
        }
    }

    /**
     * Keeps the task so onDestroy can stop it, and shows the progress dialog before starting.
     * THREAD_POOL_EXECUTOR runs the task in parallel rather than queuing it behind other
     * AsyncTasks on the default serial executor. The request URL is the host from
     * SyveRioAndroidUtils.apiHost plus the apkinfo JSON path.
     */
    private void checkForUpgrade()
    {
        CheckForUpgrade ckUp = new CheckForUpgrade();
        ckUpTask = ckUp;
        ckUpdateDialog = CenteredProgressDialog.show(this, SyveRioAndroid.mContext.getString(R.string.checkingForUpdate), "", true);
        ckUp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SyveRioAndroidUtils.apiHost("https://download.cardmaker.example") + "/android/apkinfo.json");
    }

    /**
     * The sync callbacks from here on are empty; among sync events only onSyncNotifyAcctUpdate
     * acts on this screen.
     */
    @Override
    public void onSyncStart()
    {

    }

    @Override
    public void onSyncStop()
    {

    }

    @Override
    public void onSyncNotifyNewFile(long fileId, String sig)
    {

    }

    @Override
    public void onSyncNotifyNewFiles(List<FileSet> files)
    {

    }

    @Override
    public void onSyncNotifyFileUpdated(long fileId, String sig)
    {

    }

    @Override
    public void onSyncNotifyFileUpdated(List<FileSet> files)
    {

    }

    @Override
    public void onSyncNotifyFileDeleted(long fileId, String sig)
    {

    }

    @Override
    public void onSyncNotifyNewSet(long setId, String sig)
    {

    }

    @Override
    public void onSyncNotifySetUpdated(long setId, String sig)
    {

    }

    @Override
    public void onSyncNotifySetDeleted(long setId, String sig)
    {

    }

    @Override
    public void onSyncNotifyAcctUpdate()
    {
        // The flag is set on the calling thread. The list refresh is posted to the UI thread
        // because adapters may only be touched there, and runOnUiThread runs it at once if already
        // on that thread.
        waitForSync = true;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if((PrefsHeaderAdapter) getListAdapter() != null)
                {
                    ((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The uploader, receiver and card callbacks below are empty; the activity implements them only
     * to satisfy the interfaces.
     */
    @Override
    public void onUploaderServiceStart()
    {

    }

    @Override
    public void onUploaderServiceStop()
    {

    }

    @Override
    public void onUploaderServiceStartUpload(RxUploadInfo rxInfo)
    {

    }

    @Override
    public void onUploaderServiceProgressUpload(RxUploadInfo rxUploadInfo)
    {

    }

    @Override
    public void onUploaderServiceInterruptedUpload(RxUploadInfo rxUploadInfo)
    {

    }

    @Override
    public void onUploaderServiceFinishUpload(RxUploadInfo rxUploadInfo)
    {

    }

    @Override
    public void onUploaderServiceUploadSessionComplete(int totalUploads)
    {

    }

    @Override
    public void onUploaderServiceUploadSessionStart(int totalUploads)
    {

    }

    @Override
    public void onUploaderServiceError()
    {

    }

    @Override
    public void onReceiverServiceStart()
    {

    }

    @Override
    public void onReceiverServiceStop()
    {

    }

    @Override
    public void onReceiverServiceStartUpload(RxUploadInfo rxUploadInfo)
    {

    }

    @Override
    public void onReceiverServiceStartBody(RxUploadInfo rxUploadInfo)
    {

    }

    @Override
    public void onReceiverServiceProgressUpload(RxUploadInfo rxUploadInfo)
    {

    }

    @Override
    public void onReceiverServiceInterruptedUpload(RxUploadInfo rxUploadInfo)
    {

    }

    @Override
    public void onReceiverServiceFinishUpload(RxUploadInfo rxUploadInfo)
    {

    }

    @Override
    public void onReceiverServiceUploadSessionComplete()
    {

    }

    @Override
    public void onReceiverServiceAltImageComplete(RxUploadInfo rxUploadInfo)
    {

    }

    @Override
    public void onReceiverServiceError()
    {

    }

    @Override
    public void onCardAvailable(int noofAPs, String ssid)
    {

    }

    @Override
    public void onCardGone()
    {

    }

    @Override
    public void onMediaQueued()
    {

    }

    /**
     * Creates the processor only when none exists, so repeated calls are harmless. Bit 8 in types
     * attaches the sync callback: with types 8, 8 & 8 = 8 > 0 sets it, while types 4 gives 0 and
     * skips it.
     */
    protected void registerSyncEvents(Context context, int types)
    {
        if(mUploadEventProcessor == null)
        {
            mUploadEventProcessor = new SyveRioUploadEventProcessor(this, "SettingsPrefActivity");
            if((types & 8) > 0) mUploadEventProcessor.setSyncEventCallback(this);
            mUploadEventProcessor.enableEvents(context, true);
        }
    }

    /**
     * Disables events, detaches the callback and drops the processor, so the next onResume builds
     * a fresh one.
     */
    protected void unregisterSyncEvents(Context context)
    {
        if(mUploadEventProcessor != null)
        {
            mUploadEventProcessor.disableEvents(context);
            mUploadEventProcessor.setSyncEventCallback(null);
            mUploadEventProcessor = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.i(TAG, "onOptionsItemSelected");
        boolean retval = false;

        long id = item.getItemId();
        // Only the home (up) item is handled, as a back press; other items return false and go to
        // default handling.
        if (android.R.id.home == id)
        {
            onBackPressed();
            retval = true;
        }

        return retval;
    }
    
    /**
     * Runs only on tablets. In landscape it gives ll_wrapper side margins of 10% of the display
     * width each, for example 192 px per side on a 1920 px wide display. In portrait the margins
     * are zero.
     */
    private void uiForTabletLandOnly()
    {
        if(SyveRioAndroid.isTablet())
        {
            final Display display = getWindowManager().getDefaultDisplay();
            LinearLayout ll_wrapper = (LinearLayout) findViewById(R.id.ll_wrapper);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int margin = (int) (width * 0.10);
                String message = "settings layout margin : " + margin;
                if(margin > 0) layoutParams.setMargins(margin, 0, margin, 0);
            }
            else
            {
                layoutParams.setMargins(0, 0, 0, 0);
            }
            ll_wrapper.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reapplies the tablet margins when a configuration change reaches the activity without it
     * being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        uiForTabletLandOnly();
    }
}
