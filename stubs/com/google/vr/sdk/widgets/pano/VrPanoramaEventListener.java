// Stand-in for the Google VR SDK pano widget's event listener (callbacks of VrPanoramaView).
package com.google.vr.sdk.widgets.pano;

public class VrPanoramaEventListener {
    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }
}
