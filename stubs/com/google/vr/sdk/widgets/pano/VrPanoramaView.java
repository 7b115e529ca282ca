// Stand-in for the Google VR SDK pano widget (a native VR renderer): it shows nothing and reports each load as an error.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VrPanoramaView extends FrameLayout {
    private VrPanoramaEventListener eventListener;

    public VrPanoramaView(Context context) {
        super(context);
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(VrPanoramaEventListener listener) {
        eventListener = listener;
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    // Callers load from a background thread; the listener hears back on the UI thread.
    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        post(new Runnable() {
            public void run() {
                if (eventListener != null) {
                    eventListener.onLoadError("no VR renderer");
                }
            }
        });
    }

    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    public void shutdown() {
    }

    public static class Options {
        public static final int TYPE_MONO = 1;
        public int inputType = TYPE_MONO;
    }
}
