/*
 * Reports which Device was picked as a Wi-Fi camera, card or wireless card, or a request to add a
 * card or Wi-Fi camera.
 */
package com.syverio.android.mobi.activities.fragments;

import com.syverio.android.mobi.domain.Device;

public interface IMobiProCallbacks {
    
    public void onWifiCameraSelected(Device f);
    public void onCardSelected(Device f);
    public void onWirelessCardSelected(Device f);
    public void onAddCard();
    public void onAddWifiCamera();

}
