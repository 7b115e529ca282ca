/*
 * A single-button screen that opens a camera-type picker offering every CameraType value, with no
 * entries filtered out. Choosing a type starts CameraConfigureActivity with that type as an extra.
 * The host activity must implement IMobiProCallbacks, which is checked when the fragment attaches.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.CameraConfigureActivity;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.components.SyveRioButton;
import com.syverio.android.mobi.components.GetCameraDialog;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.services.CardHelper;

import java.util.Arrays;

public class AddWifiCamerasFragment extends PreferenceFragment implements View.OnClickListener {

    public static final String TAG = "AddWifiCameras";
    
    private CardHelper mCardHelper;
    Activity activity = null;
    View view;    
    private SyveRioButton mBtnActivate;
    private IMobiProCallbacks mMobiProCallbacks;
    private Device mSelectedDevice;
    
    static final String TAG_CAMERA_DIALOG = "tag_camera_dialog";


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.wifi_cameras, container, false);
        activity = getActivity();

        init();
        setHasOptionsMenu( true );

        if (activity != null) {
            String title = activity.getResources().getString(R.string.settings_show_wifi_cameras);
            ActionBar actionbar = activity.getActionBar();
            if (actionbar != null) {
                activity.getActionBar().setTitle(title);
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        SyveRioAndroid.mixPanel.track("WifiCamera Activate Start", null);

        mBtnActivate.setEnabled(true);

        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (activity == null) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mMobiProCallbacks = (IMobiProCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onViewSelected");
        }
    }


    @Override
    public void onClick(final View v) {
        int id = v.getId();
        switch( id ) {

            case R.id.btnActivateMobi:

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Any picker already shown under the same tag is removed in this transaction, so
                // only one is open; addToBackStack lets Back close it.
                Fragment prev = fm.findFragmentByTag(TAG_CAMERA_DIALOG);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                GetCameraDialog
                    .newInstance(
                            new SetCameraListener(),
                            getString(R.string.selectCamera),
                            Arrays.asList(CameraType.values()),
                            getString(R.string.ok),
                            getString(R.string.cancel)
                    )
                    .show(ft, TAG_CAMERA_DIALOG);
                break;

            default:
                break;
        }
    }
    
    public class SetCameraListener implements GetCameraDialog.CameraListener {
        @Override public void onPositiveClick () {}
        @Override public void onNegativeClick () {}
        @Override public void onClose () {}

        @Override
        public void onCameraSelected (CameraType camera) {
            Intent intent = new Intent(getActivity(), CameraConfigureActivity.class);
            // The receiving activity must read the "CameraType" extra under exactly this key.
            intent.putExtra("CameraType", camera.cameraType());
            startActivity(intent);        	
        }
    }

    private void init() {

        mBtnActivate = (SyveRioButton) view.findViewById(R.id.btnActivateMobi);
        mBtnActivate.setEnabled(false);
        
        mBtnActivate.setOnClickListener(this);
    }
    

    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem) {
        Log.i(TAG, "onOptionsItemSelected");
        boolean success = false;
        long id = menuItem.getItemId();
        // Up acts like Back and returns true only when an activity was there to handle it.
        if ( android.R.id.home == id ) {
            if (getActivity() != null) {
                success = true;
                getActivity().onBackPressed();
            }
        }
        return success;
    }    
}
