/*
 * Camera bar controller that hands every constructor argument straight to CameraBarController and
 * ignores profile selection, so all of its behaviour comes from the base class.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.view.ViewGroup;

import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraType;

public class ThetaCameraController extends CameraBarController {

    public ThetaCameraController(Activity activity,
            ViewGroup cameraBar, CameraApi cameraApi,
            String deviceId, CameraType type) {
        super(activity, cameraBar, cameraApi, deviceId, type);
    }

    @Override
    public void onProfileSelected() {
        // Empty implementation
    }

}
