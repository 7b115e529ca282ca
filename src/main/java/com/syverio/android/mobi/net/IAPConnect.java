/*
 * Contract for finding and joining the app's soft-AP networks, saving and restoring the device's
 * Wi-Fi state around an attempt, and holding CPU and Wi-Fi locks while it runs.
 */
package com.syverio.android.mobi.net;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import java.util.List;

public interface IAPConnect
{
	public void initialize(Context context);
	public void close();
	public void scan();
	
	public void setActive(boolean active);
	public boolean isActive();
	
	public boolean connectAP(WifiConfiguration wcfg);
	public List<WifiConfiguration> findSoftAPs();
	public WifiConfiguration findSoftAP(String ssid);
	/**
	 * True once a configuration was added or reused and a connection started; scan asks for a
	 * fresh scan when nothing matched.
	 */
	public boolean findAndConnectAP(boolean scan);
	public void removeAttemptedAP();
	public void reenableNetworks();

	public int getErrorCode();
	
	public boolean pingSyveRioAP();
	
	public void saveCurrentWifiState();
	public boolean enableWifi();
	public boolean restoreWifiState(boolean cycleWiFi);
	public boolean grabWifiLock();
	public boolean releaseWifiLock();
	public boolean isConnected();
}
