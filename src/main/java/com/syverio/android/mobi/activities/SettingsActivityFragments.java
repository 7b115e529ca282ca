/*
 * Settings screen that shows one settings fragment at a time in a single content container and
 * opens per-device settings activities when a hosted fragment reports a selected device through
 * the callback interface. On first creation, boolean intent extras decide which fragment is shown.
 * Each switch replaces the container's contents and pushes a back-stack entry. Showing the device
 * list first asks for location permissions through a stored callback that the permission-result
 * handler later fires. On tablets in landscape the wrapper layout gets side margins derived from
 * the screen width, recomputed after each configuration change, and a directory picked from a
 * document tree comes back through the activity result and is saved as the media path.
 */
package com.syverio.android.mobi.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.AddAndViewDevicesFragment;
import com.syverio.android.mobi.activities.fragments.AddAndViewMobiCardsFragment;
import com.syverio.android.mobi.activities.fragments.AddAndViewWifiCamerasFragment;
import com.syverio.android.mobi.activities.fragments.AddMobiCardsFragment;
import com.syverio.android.mobi.activities.fragments.AddWifiCamerasFragment;
import com.syverio.android.mobi.activities.fragments.IMobiProCallbacks;
import com.syverio.android.mobi.activities.fragments.SettingsGeoTagFragment;
import com.syverio.android.mobi.activities.fragments.SettingsMediaStorageFragment;
import com.syverio.android.mobi.activities.fragments.SettingsStorageFragment;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.utils.PermissionCallback;

public class SettingsActivityFragments extends BaseActivity  implements
        IMobiProCallbacks  {

    public static final String TAG = "SettingsActivityFrag";

    /**
     * Keys of boolean intent extras. onCreate checks them in a fixed order: devices, add camera,
     * add card, media storage, storage, geo. The first one set to true wins, and if none is true
     * no fragment is added.
     */
    public static final String
            ARG_ADD_CARD = "add_card",
            ARG_ADD_CAMERA = "add_camera",
            ARG_SHOW_DEVICES = "show_devices",
            ARG_SHOW_STORAGE =  "show_storage",
            ARG_SHOW_MEDIA_STORAGE =  "show_media_storage",
            ARG_SHOW_GEO =  "show_create_geo"
            ;



    /**
     * Each fragment field holds the instance created by the latest call of its show method and is
     * reassigned on every call.
     */
    private AddAndViewDevicesFragment mAddAndViewDevicesFragment;
    private AddMobiCardsFragment mAddMobiCardsFragment;
    private AddWifiCamerasFragment mAddWifiCamerasFragment;

    private AddAndViewWifiCamerasFragment mAddAndViewWifiCamerasFragment;
    private AddAndViewMobiCardsFragment mAddAndViewMobiCardsFragment;

    private SettingsProCardActivity mSettingsProCardFragment;

    private SettingsStorageFragment mSettingsStorageFragment;
    private SettingsMediaStorageFragment mSettingsMediaStorageFragment;
    private SettingsGeoTagFragment mSettingsGeoTagFragment;

    /**
     * Screen width in pixels, refreshed before each call of uiForTabletLandOnly. A value of 0
     * stops the landscape margins from being applied.
     */
    int tabWidth = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The width must be measured before uiForTabletLandOnly reads it, and the layout must be
        // set before that method looks up the wrapper view.
        tabWidth = screenWidth();
        setContentView(R.layout.settings_base_fragment);
        uiForTabletLandOnly();
        // On recreation the fragment manager restores the existing fragments, so adding one again
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            // Pick the initial fragment from the intent extras
            boolean onShowDevices = getIntent().getBooleanExtra(ARG_SHOW_DEVICES, false);
            // With both show_devices and add_card true, only the device list is shown, because
            // later extras are read only in the else branches.
            if( onShowDevices ) {
                onShowDevices();
            }
            else {
                boolean onShowAddWifiCamera = getIntent().getBooleanExtra(ARG_ADD_CAMERA, false);
                if (onShowAddWifiCamera) {
                    onAddWifiCamera();
                } else {
                    boolean onShowAddCard = getIntent().getBooleanExtra(ARG_ADD_CARD, false);
                    if (onShowAddCard) {
                        onAddCard();
                    } else {
                        boolean onShowStorage = getIntent().getBooleanExtra(ARG_SHOW_MEDIA_STORAGE, false);
                        if (onShowStorage) {
                            onShowMediaStorage();
                        } else {
                            boolean onShowDeviceStorage = getIntent().getBooleanExtra(ARG_SHOW_STORAGE, false);
                            if (onShowDeviceStorage) {
                                onShowStorage();
                            } else {
                                boolean onShowGeo = getIntent().getBooleanExtra(ARG_SHOW_GEO, false);
                                if (onShowGeo) {
                                    onShowGeo();
                                } // if onShowGeo
                            } //else
                        } //else
                    } //else
                } //else
            } //else
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**************************************************************
     *  Frame transactions for each list (fragment)
     *************************************************************/
    public void onShowDevices() {
        Log.i(TAG, " onShowDevices");
        // Both coarse and fine location are requested together, and needPermissions reports true
        // if either one is still missing.
        String[]perms = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Below API 23 permissions are granted at install time, so the fragment is shown at once.
        if (Build.VERSION.SDK_INT >= 23 && needPermissions(perms) ) {
            // The callback is kept in permissionCB until onRequestPermissionsResult fires it.
            // Success shows the list, and any failure closes the whole activity.
            requestPermission(perms, new PermissionCallback() {
                @Override
                public void onSuccess() {
                    showDevicesFragment();
                }

                @Override
                public void onFailed(String perm, int result) {
                    finish();
                }
            });
            // Returning here keeps the fragment from appearing before the user has answered the
            // permission dialog.
            return;
        }
        showDevicesFragment();
    }

    /**
     * Reached either directly or from the permission callback. A new fragment replaces whatever is
     * in the container.
     */
    private void showDevicesFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mAddAndViewDevicesFragment = new AddAndViewDevicesFragment();
        ft.replace(R.id.fragment_content, mAddAndViewDevicesFragment);
        // The back-stack entry has no name. onBackPressed calls finish after popping, so Back
        // still leaves the activity and does not return to the previous fragment.
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * Same replace-and-push pattern as the device list, without any permission check.
     */
    @Override
    public void onAddCard() {
        Log.i(TAG, " onAddCard");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mAddMobiCardsFragment = new AddMobiCardsFragment();
        ft.replace(R.id.fragment_content, mAddMobiCardsFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onAddWifiCamera() {
        Log.i(TAG, " onAddWifiCameras");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mAddWifiCamerasFragment = new AddWifiCamerasFragment();
        ft.replace(R.id.fragment_content, mAddWifiCamerasFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the media storage fragment, selected by the show_media_storage extra rather than
     * show_storage.
     */
    public void onShowMediaStorage() {
        Log.i(TAG, " onShowMediaStorage");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mSettingsMediaStorageFragment = new SettingsMediaStorageFragment();
        ft.replace(R.id.fragment_content, mSettingsMediaStorageFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the storage fragment, selected by the show_storage extra.
     */
    public void onShowStorage() {
        Log.i(TAG, " onShowStorage");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mSettingsStorageFragment = new SettingsStorageFragment();
        ft.replace(R.id.fragment_content, mSettingsStorageFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void onShowGeo() {
        Log.i(TAG, " onShowGeo");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mSettingsGeoTagFragment = new SettingsGeoTagFragment();
        ft.replace(R.id.fragment_content, mSettingsGeoTagFragment);
        ft.addToBackStack(null);
        ft.commit();
    }


/**************************************************************
 *  Frame transactions END
 *************************************************************/

    private void uiForTabletLandOnly() {
        // Only tablets are adjusted, so phones keep the layout from XML. Fresh MATCH_PARENT params
        // replace the existing ones, which also clears old margins.
        if ( SyveRioAndroid.isTablet() ) {
            LinearLayout ll_wrapper = (LinearLayout) findViewById(R.id.ll_wrapper);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // Returning early skips setLayoutParams, so the wrapper keeps whatever params it
                // had before.
                if( tabWidth == 0 ) return;
                // Each side gets a tenth of the width. For example, a 1920 px wide screen gives
                // 192 px of margin on the left and on the right, and the int cast truncates any
                // fraction.
                int margin = (int) (tabWidth*0.1);
                String sMargin = "settings layout margin : " + margin;
                if( margin > 0 )
                layoutParams.setMargins(margin, 0, margin, 0);
            } else {
                layoutParams.setMargins(0, 0, 0, 0);
            }
            ll_wrapper.setLayoutParams(layoutParams);
        }
    }

    /**
     * Display.getSize fills the Point with the display size in pixels, and x is the width. A
     * negative value is clamped to 0, which uiForTabletLandOnly treats as unknown.
     */
    private int screenWidth() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        if( width < 0 ) width = 0;
        return width;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Re-measuring here lets the margins follow a rotation when the activity handles the
        // change itself instead of being recreated.
        super.onConfigurationChanged(newConfig);
        tabWidth = screenWidth();
        uiForTabletLandOnly();
    }

    @Override
    public void onCardSelected(final Device device) {
        // device is dereferenced for logging, so a null device throws before the intent is built.
        Log.i(TAG, " Pro card for additional settings" + device.getAllowOTAUpdate());
        Intent intent = new Intent(this, SettingsProCardActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        // The card and Wi-Fi camera handlers pass false and the wireless card handler passes true.
        // That flag is the only extra that differs between the two handlers that open
        // SettingsWifiCameraActivity.
        intent.putExtra("flashairCard", false);
        Bundle b = new Bundle();
        // The device travels as a Serializable under "deviceObject", and the target activity must
        // read it with that key.
        b.putSerializable("deviceObject", device);
        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    public void onWifiCameraSelected(final Device device) {
        Log.i(TAG, " Wifi camera settings");
        Intent intent = new Intent(this, SettingsWifiCameraActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        intent.putExtra("flashairCard", false);
        Bundle b = new Bundle();
        b.putSerializable("deviceObject", device);
        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    public void onWirelessCardSelected(final Device device) {
        Log.i(TAG, " Wireless card settings");
        // Same target activity as the Wi-Fi camera handler. Only the flashairCard flag
        // distinguishes the two cases.
        Intent intent = new Intent(this, SettingsWifiCameraActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        intent.putExtra("flashairCard", true);
        Bundle b = new Bundle();
        b.putSerializable("deviceObject", device);
        intent.putExtras(b);
        startActivity(intent);

    }

    @TargetApi(19)
    private void handleDocumentTreeProcessing( int resultCode, Intent data) {
        // The selected directory tree comes back as a URI in the result intent,
        // read it with data.getData().
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Tree URIs and persistable grants require Lollipop, so older devices drop the result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                Log.e(TAG, "Wrong api version to receive this result, skip!");
                return;
            }
            Uri dirUri = data.getData();
            if (dirUri != null) {
                String s = "handleDocumentTree " + dirUri.toString();
                // A persistable read and write grant keeps access to the chosen tree across
                // process restarts, so the stored media path stays usable.
                getContentResolver().takePersistableUriPermission(dirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                DocumentFile df = DocumentFile.fromTreeUri(getApplicationContext(), dirUri);
                SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
                // If the storage singleton rejects the URI, the user sees a long toast and nothing
                // else changes.
                if (!st.setOriginalMediaPath(dirUri)) {
                    String err = getString(R.string.unableToCreateDir);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                } else {
                    String inf = "Directory name: " + df.getName() + ", canWrite: " + df.canWrite();
                    DocumentFile[] list = df.listFiles();
                    for (int i = 0; i < list.length; i++) {
                        String fi = "isDir:" + list[i].isDirectory() + "  name=" + list[i].getName() + ", canWrite: " + list[i].canWrite();
                    }
                }
            }
        }
    }

    /**
     * Request code that a directory-picker launch must use so that its result is routed to
     * handleDocumentTreeProcessing.
     */
    public static final int REQUEST_CHANGE_DIRECTORY = 1010;

    @Override
    @TargetApi(19)
    protected void onActivityResult( int requestCode, int resultCode, Intent resultData) {
        // Results with any other request code are ignored, and super is not called.
        switch (requestCode) {
            case REQUEST_CHANGE_DIRECTORY: {
                handleDocumentTreeProcessing( resultCode, resultData);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super pops the fragment back stack or finishes the activity. The extra finish closes the
        // activity in both cases.
        super.onBackPressed();
        finish();
    }

    /**
     * Callback from the latest permission request. Each request overwrites it, it is not cleared
     * after use, and while it is null the permission results are ignored.
     */
    PermissionCallback permissionCB = null;
    /**
     * Request code tagging the location request, so onRequestPermissionsResult handles only its
     * own result.
     */
    private static final int LOC_REQUEST = 122;

    private void requestPermission(String[] permissions, PermissionCallback cb) {
        permissionCB = cb;
        ActivityCompat.requestPermissions(this, permissions, LOC_REQUEST);
    }

    /**
     * Returns true as soon as one permission is not granted on API 23 or later. Below that level,
     * or for an empty array, it returns false.
     */
    private boolean needPermissions(String[] permissions) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    return true;
            }
        }
        return false;
    }

    /**
     * Callback for the result of requesting permissions.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed to the permission request.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if(permissionCB == null ) return;
        if (requestCode == LOC_REQUEST) {
            Log.i(TAG, "onRequestPermissionResult");
            boolean granted = false;
            // Empty result arrays mean the dialog was interrupted. granted then stays false and
            // the callback gets onFailed("Unknown", -1).
            if (grantResults.length != 0) {
                granted = true;
                // The loop stops at the first denial and reports that permission with its result
                // code. For example, coarse granted and fine denied gives
                // onFailed(ACCESS_FINE_LOCATION, PERMISSION_DENIED).
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    int r = grantResults[i];
                    String perm = permissions[i];
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        permissionCB.onFailed(perm, r);
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        return;
                    }
                }
            }

            // Only reached with granted true when every paired result was PERMISSION_GRANTED. For
            // the device list, onSuccess shows the fragment.
            if (granted) {
                permissionCB.onSuccess();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                permissionCB.onFailed("Unknown", -1);

            }
        }
    } //onRequestPermissionsResult
}
