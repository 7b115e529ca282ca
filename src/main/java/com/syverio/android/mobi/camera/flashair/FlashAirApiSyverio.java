/*
 * Reuses the FlashAir V3 card behaviour unchanged; supportedCameras returns the same single type,
 * FLASHAIR_V03, that the parent returns.
 */
package com.syverio.android.mobi.camera.flashair;

import com.syverio.android.mobi.camera.CameraType;

import java.util.Arrays;
import java.util.List;

public class FlashAirApiSyverio extends FlashAirApiV3 {
    public static final String TAG = "FlashAirApiSyverio";

    @Override
    public List<CameraType> supportedCameras() {
        return Arrays.asList(new CameraType[]{CameraType.FLASHAIR_V03});
    }
}
