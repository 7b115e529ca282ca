package com.syverio.android.mobi.dao;

import android.net.wifi.WifiConfiguration;

import java.util.List;

/**
 * Interface for the Wifi Information.
 *
 */
public interface IWifiDao extends IDao {

    /**
     * Returns a list of all the SSIDs saved in the database.
     *
     * @return a list of wifi configurations, where the key is the SSID of the list; otherwise
     *         <code>null</code> if no information is available
     */
    public List<WifiConfiguration> getNetworks();

    /**
     * Returns a list of all the SyveRio card SSIDs saved in the database.
     *
     * @return a list of wifi configurations representing the SyveRio card SSIDs
     */
    public List<WifiConfiguration> getCardNetworks();

    /**
     * Returns the stored configuration for the given ssid and bssid.
     */
    public WifiConfiguration getNetwork(String ssid, String bssid);

    /**
     * Adds or updates a WifiConfiguration with the given ssid.
     *
     * @param config the wifi configuration to modify
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean addNetwork(WifiConfiguration config);

    /**
     * Deletes stored networks by SSID. delNetworkByBSSID deletes by access point BSSID instead.
     */
    public boolean delNetworkBySSID(String ssid);
    public boolean delNetworkByBSSID(String bssid);

}

//EOF
