package com.velralio.view360.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// Stand-in for the 360 viewer library's OpenGL photo sphere view: a renderer that these machines lack,
// so it is a plain view that shows nothing and loads nothing.
public class PhotoSphereView extends View {
    public PhotoSphereView(Context context) {
        super(context);
    }

    public PhotoSphereView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String path, int width, int height) {
    }

    public void initializeRemoteFile(String url, int width, int height, InitializeCompleteListener listener) {
    }

    public void setDefaultCameraRotate(float yaw, float pitch, float roll) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void stopContent() {
    }

    public void close() {
    }

    public void startAutoRotationByRadian(float radian) {
    }

    public void stopAutoRotation() {
    }

    public void setEnableTouch(boolean enable) {
    }

    public void resetCamera() {
    }
}
