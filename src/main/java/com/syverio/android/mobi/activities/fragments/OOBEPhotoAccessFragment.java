/*
 * Shows a button that, when tapped, makes sure external storage read and write are granted, then
 * finishes application boot and moves OOBE forward. The host activity must implement
 * IOOBECallbacks, which onAttach checks. Permission prompts go through its requestPermission with
 * a PermissionCallback. Success runs finishBoot, tracks the result and calls
 * onPermissionsComplete, while denial tracks and calls oobeExit. Below API 23, or when both
 * permissions are already held, the success steps run at once.
 */
package com.syverio.android.mobi.activities.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.utils.IOOBECallbacks;
import com.syverio.android.mobi.utils.PermissionCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OOBE Photo Access Fragment
 */
public class OOBEPhotoAccessFragment extends BaseFragment {
    public static final String TAG = "OOBEPhotoAccessFragment";

    private Button mbtnEnableAccess;
    /**
     * Set in onAttach and used by the click handler for every outcome.
     */
    private IOOBECallbacks mOOBECallbacks;
    View view;
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.oobe_photo_access, container, false);
        activity = getActivity();
        initView();
        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not an IOOBECallbacks makes attachment fail with a ClassCastException
        // carrying the host's description.
        try {
            mOOBECallbacks = (IOOBECallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnLoginSelectedListener or OnCreateAccountListener");
        }
    }

    /**
     * Check to see if we need permissions for storage
     *
     * @param currentActivity
     * @return true if we need to prompt, false otherwise
     */
    private boolean needPermissions(Activity currentActivity){
        // True if either permission is missing, so one missing grant is enough to prompt.
        return ((ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED
                || (ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED));
    }

    public void initView(){
        mbtnEnableAccess = (Button)view.findViewById(R.id.btn_enable_access);

        // The click listener is only installed if an activity is attached when initView runs.
        if (getActivity() != null) {
            mbtnEnableAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Activity currentActivity = getActivity();
                    // The callbacks object kept from onAttach is still used to leave OOBE when the
                    // fragment is no longer attached at click time.
                    if (currentActivity == null){
                        mOOBECallbacks.oobeExit();
                        Log.e(TAG, "No attached activity!");
                    }
                    else if (Build.VERSION.SDK_INT >= 23) { // Checks and prompts for permissions if needed
                        if (needPermissions(currentActivity)) {
                            // Both permissions are requested together even if one is already
                            // granted.
                            String[] permissions = {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                            };

                            mOOBECallbacks.requestPermission(permissions, new PermissionCallback() {
                                @Override
                                public void onSuccess() {
                                    // We have storage access, finish the boot process
                                    SyveRioAndroid app = (SyveRioAndroid) currentActivity.getApplicationContext();
                                    // The application must be an SyveRioAndroid for this cast to
                                    // succeed. Boot finishes before onPermissionsComplete is
                                    // called, so later OOBE steps see a booted app.
                                    app.finishBoot();

                                    // Boot is finished before tracking and before the next OOBE
                                    // step is signalled.
                                    trackPermission("permission acquired");
                                    mOOBECallbacks.onPermissionsComplete();
                                }

                                @Override
                                public void onFailed(String permission, int requestCode) {
                                    // No storage access, exit out of OOBE
                                    trackPermission("permission denied");
                                    // onFailed's permission and requestCode are not inspected; any
                                    // failure exits OOBE.
                                    mOOBECallbacks.oobeExit();
                                }
                            });
                        } else {
                            // We have storage access, finish the boot process
                            SyveRioAndroid app = (SyveRioAndroid) currentActivity.getApplicationContext();
                            // Same success sequence as the callback: finishBoot, track, then
                            // onPermissionsComplete.
                            app.finishBoot();

                            trackPermission("permission acquired");
                            mOOBECallbacks.onPermissionsComplete();
                        }
                    } else {
                        // We have storage access, finish the boot process
                        SyveRioAndroid app = (SyveRioAndroid) currentActivity.getApplicationContext();
                        // Pre-23 path repeats the success sequence in the same order.
                        app.finishBoot();

                        trackPermission("permission acquired");
                        mOOBECallbacks.onPermissionsComplete();
                    }
                }
            });
        }
    }

    /**
     * Every outcome is sent as the "oobe start" event with the result in "type"; a JSONException
     * is ignored and the event is still sent.
     */
    private void trackPermission(String walkthru) {
        JSONObject j = new JSONObject();
        try {
            j.put("type", walkthru);
        } catch (JSONException e) {
        }
        SyveRioAndroid.mixPanel.track("oobe start", j);
    }
}
