/*
 * Shows a developer settings list whose headers come from the developer_preference resource, drawn
 * through a PrefsHeaderDeveloperAdapter. Header clicks either start a background test in a
 * GphotoTestTask, open another screen or the app rating dialog, or flip a boolean in the "syverio"
 * preferences and redraw the list. The gphotoTestTask field lets only one test run at a time.
 * onResume and onPause pass lifecycle calls on to the adapter, and onPause also pushes preferences
 * to the application through SyveRioAndroid.updatePreferences.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.AddAndViewMobiCardsFragment;
import com.syverio.android.mobi.activities.fragments.AddAndViewWifiCamerasFragment;
import com.syverio.android.mobi.activities.fragments.AddMobiCardsFragment;
import com.syverio.android.mobi.activities.fragments.AddWifiCamerasFragment;
import com.syverio.android.mobi.activities.fragments.SettingsGeoTagFragment;
import com.syverio.android.mobi.activities.fragments.SettingsMediaStorageFragment;
import com.syverio.android.mobi.domain.AppRater;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.utils.SSDPTest;
import com.syverio.android.mobi.utils.ServiceDiscovery;
import com.syverio.android.mobi.utils.javatest;

import java.util.ArrayList;
import java.util.List;

/**
 * Developer settings screen built from the developer_preference headers. It holds test runners,
 * toggles stored in the "syverio" preferences, and links to other screens.
 */
public class DeveloperPrefActivity extends PreferenceActivity {
    private static final String TAG = "DeveloperPrefActivity";
    private List<Header> mHeaders;
    private String loginName = null;
    private String password = null;
    public static volatile boolean waitForSync = false;
    private int developerCount = 10;
    protected SyveRioUploadEventProcessor mUploadEventProcessor;

    /**
     * Non-null while a test runs. onHeaderClick checks it to refuse a second test, and the task
     * clears it when its test returns.
     */
    GphotoTestTask gphotoTestTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_base_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "Settings Activity");
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        developerCount = 10;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these six fragment classes may be opened from a header. PreferenceActivity refuses
        // any other fragment name.
        return AddAndViewMobiCardsFragment.class.getName().equals(fragmentName)
                || AddAndViewWifiCamerasFragment.class.getName().equals(fragmentName)
                || AddWifiCamerasFragment.class.getName().equals(fragmentName)
                || AddMobiCardsFragment.class.getName().equals(fragmentName)
                || SettingsMediaStorageFragment.class.getName().equals(fragmentName)
                || SettingsGeoTagFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lifecycle is passed on only when the installed adapter is this screen's own header
        // adapter.
        if (getListAdapter() instanceof PrefsHeaderDeveloperAdapter) {
            ((PrefsHeaderDeveloperAdapter) getListAdapter()).resume();
        }

        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getListAdapter() instanceof PrefsHeaderDeveloperAdapter) {
            ((PrefsHeaderDeveloperAdapter) getListAdapter()).pause();
        }
        // Runs after every pause, so changes made on this screen reach the application's
        // preference state when the user leaves.
        SyveRioAndroid.updatePreferences(getApplicationContext());
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Login and password are read from the "syverio" preferences before the headers load. An
        // absent key yields an empty string.
        init();
        // mHeaders keeps a reference to the same list the framework fills, so setListAdapter can
        // wrap it.
        loadHeadersFromResource(R.xml.developer_preference, target);
        mHeaders = target;
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        try {
            // Headers are copied from the first non-null adapter. Later calls, or a null adapter
            // (the screen opened with EXTRA_NO_HEADERS), rebuild them, and onBuildHeaders keeps
            // the new list in mHeaders.
            if (mHeaders == null && adapter != null) {
                SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
                mHeaders = new ArrayList<Header>();
                int count = adapter.getCount();
                for (int n = 0; n < count; n++) {
                    mHeaders.add((Header) adapter.getItem(n));
                }
            } else {
                onBuildHeaders(new ArrayList<Header>());
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, "NPE: " + npe.getMessage());
            npe.printStackTrace();
        }

        // The header list is always wrapped in PrefsHeaderDeveloperAdapter, which the casts in
        // onResume, onPause and onHeaderClick rely on.
        super.setListAdapter(new PrefsHeaderDeveloperAdapter(this, mHeaders));
    }

    public void init() {
        SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
        loginName = prefs.getString("login", "");
        password = prefs.getString("password", "");
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // The framework handles the header first (fragment or intent), then the switch adds the
        // actions tied to specific header ids.
        super.onHeaderClick(header, position);
        SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        switch ((int) header.id) {
            case R.id.testPtp:
                // The three test headers share one task slot. The number passed to the task picks
                // the test in doInBackground: 1, 2 or 3. THREAD_POOL_EXECUTOR runs it alongside
                // other AsyncTasks rather than queuing it behind them on the serial executor.
                if (gphotoTestTask == null) {
                    gphotoTestTask = new GphotoTestTask();
                    gphotoTestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
                }
                else {
                    Toast.makeText(this, "Gphoto test task already running", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.testCamera:
                if (gphotoTestTask == null) {
                    gphotoTestTask = new GphotoTestTask();
                    gphotoTestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
                }
                else {
                    Toast.makeText(this, "Gphoto test task already running", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.testMDiscovery:
                if (gphotoTestTask == null) {
                    gphotoTestTask = new GphotoTestTask();
                    gphotoTestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
                }
                else {
                    Toast.makeText(this, "Gphoto test task already running", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.appRater:
                // The rating dialog appears only when ConnectivityTask reports the server as
                // reachable. If "dontshowagain" is true, a toast is shown instead.
                if(ConnectivityTask.isServerAccessible() == true) {
                    if (prefs.getBoolean("dontshowagain", false)) {
                        Toast.makeText(this, "already visited the page,  donot show again", Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }
                    AppRater appRater= new AppRater(this,0);
                    appRater.show();
                }
                break;
            case R.id.viewDevicesWithFirmwareNum:
                Intent intent=new Intent(getBaseContext(), ViewMobiCardsFirmwareActivity.class);
                startActivity(intent);
                break;
            case R.id.header_id_prefXmpSidecar:
                // The header's "prefCheck" extra holds the current state, which must be a Boolean,
                // and the inverse is stored, so true becomes false. commit writes it at once, so
                // the redraw triggered by notifyDataSetChanged shows the new state. The next two
                // cases follow the same pattern for their own keys.
                editor.putBoolean("com.syverio.android.mobi.events.ENABLE_XMP_SIDECAR", !((Boolean) header.extras.get("prefCheck")));
                editor.commit();
                ((PrefsHeaderDeveloperAdapter) getListAdapter()).notifyDataSetChanged();
                break;
            case R.id.header_id_useApiStaging:
                editor.putBoolean("com.syverio.android.mobi.USE_API_STAGING", !((Boolean) header.extras.get("prefCheck")));
                editor.commit();
                ((PrefsHeaderDeveloperAdapter) getListAdapter()).notifyDataSetChanged();
                break;
            case R.id.header_id_hockeyapp_updates:
                editor.putBoolean("com.syverio.android.mobi.HOCKEY_APP_UPDATES", !((Boolean) header.extras.get("prefCheck")));
                editor.commit();
                ((PrefsHeaderDeveloperAdapter) getListAdapter()).notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected");
        boolean foundIt = false;
        long id = item.getItemId();
        // The action bar's home/up button acts as Back and reports the item as handled. Any other
        // item returns false and is left to other handlers.
        if (android.R.id.home == id) {
            foundIt = true;
            onBackPressed();
        }
        return foundIt;
    }

    private enum CloudEdit {
        NAME, EMAIL, PASSWORD
    };

    /**
     * Runs the chosen connectivity or discovery test off the main thread. The single Integer
     * argument selects it, and any other value runs nothing.
     */
    class GphotoTestTask extends AsyncTask<Object, Void, Void> {
        @Override
        public Void doInBackground(Object... args) {
            int testType = (Integer)args[0];

            switch (testType) {
                case 1:
                    javatest.testme();
                    break;
                case 2:
                    SSDPTest.run();
                    break;
                case 3:
                    ServiceDiscovery.run();
                    break;
                default:
                    break;
            }
            // The slot is cleared on the background thread once the test returns. If a test
            // throws, this line is skipped and later taps only show the toast.
            gphotoTestTask = null;
            return null;
        }
    }
}
