// Stand-in for mjpeg-view's MjpegSurfaceView (MJPEG stream player): an empty surface, no stream is decoded.
package com.github.niqdev.mjpeg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class MjpegSurfaceView extends SurfaceView {
    public MjpegSurfaceView(Context context) {
        super(context);
    }

    public MjpegSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void stopPlayback() {
    }
}
