package com.velralio.view360.lib;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;

// Stand-in for the 360 viewer library's OpenGL video sphere view: a renderer and decoder that these
// machines lack, so it is a plain view that plays nothing and never reports a prepared video.
public class VideoSphereView extends View {
    public VideoSphereView(Context context) {
        super(context);
    }

    public VideoSphereView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String uri, int width, int height) {
    }

    public void setDefaultCameraRotate(float yaw, float pitch, float roll) {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
    }

    public int getDuration() {
        return 0;
    }

    public int getCurrentPosition() {
        return 0;
    }

    public void seekTo(int position) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void onPause() {
    }

    public void startAutoRotationByRadian(float radian) {
    }

    public void stopAutoRotation() {
    }

    public void setEnableTouch(boolean enable) {
    }

    public void resetCamera() {
    }

    @Override
    public void finalize() {
    }
}
