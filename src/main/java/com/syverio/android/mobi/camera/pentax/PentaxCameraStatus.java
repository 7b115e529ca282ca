/*
 * Requests the camera status endpoint and parses the raw body returned by the base command into a
 * PentaxCameraStatusResponse, which exposes state and shot counts.
 */
package com.syverio.android.mobi.camera.pentax;

public class PentaxCameraStatus extends PentaxCommand {
    public static final String TAG = PentaxCameraStatus.class.getSimpleName();

    public PentaxCameraStatus() {
        super(PentaxApi.GET_STATUS_CAMERA);
    }

    public PentaxResponse exec() {
        PentaxCameraStatusResponse camStatusResp;

        camStatusResp = new PentaxCameraStatusResponse(super.exec().response);

        String s = "response: " + camStatusResp.toString();

        return camStatusResp;
    }
}
