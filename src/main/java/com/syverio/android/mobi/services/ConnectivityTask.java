/*
 * Watches the device's network connections and tells the rest of the app whether a server can be
 * reached and over which kind of network. processEvent sorts incoming broadcasts into three paths:
 * connectivity changes, Wi-Fi state changes and explicit check requests. Each path calls
 * processConnectedState or updateNetworkStatus, and these schedule a delayed ping through
 * pingServer. The ping runs in a PingThread that probes the echo URL with growing waits, records
 * lastNetworkType and lastConnectedStatus, and passes the result to sendNetworkEvent.
 * sendNetworkEvent drops repeats, posts a local broadcast and binds the process to Wi-Fi when a
 * card or camera Wi-Fi is in use. SyveRioAndroid.mContext must be set before construction, and
 * initialize must run before start so that mContext and localBroadcast exist.
 */
package com.syverio.android.mobi.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.HTTPHelper;

import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.services.ITestService;

/**
 * Implements the ISyveRioTask lifecycle, but most of its work is done in response to events rather
 * than through the work-item methods, which report nothing to do.
 */
public class ConnectivityTask implements ISyveRioTask {

    public final static String TAG = "ConnectivityTask";

    private final static int  SYVERIO_SERVER_CHECK_INTERVAL = 5000;

    /**
     * Managers shared by every instance and by the static helpers. The helpers create them lazily
     * if they are still null, and each constructor replaces them.
     */
    static ConnectivityManager mConnMgr;
    static WifiManager mWifiMgr;

    public final static int INVALID_NETWORK_TYPE = -1;
    public final static int SYVERIO_CONNECTED_UNKNOWN = 0;
    public final static int SYVERIO_CARD_CONNECTED = 1;
    public final static int SYVERIO_CARD_NETWORK_TYPE = 1337;

    /**
     * Written only by a finished PingThread, so connectedNetworkType returns the type used by the
     * last completed ping, not the current network.
     */
    private static int lastNetworkType = INVALID_NETWORK_TYPE;
    /**
     * Starts true, so isServerAccessible reports the server as reachable until the first ping
     * finishes and says otherwise.
     */
    private static boolean lastConnectedStatus = true;
    /**
     * Last status posted for Wi-Fi. sendNetworkEvent uses it together with lastConnectedStatus to
     * skip repeats.
     */
    private static boolean lastWifiConnectedStatus = false;
    /**
     * Last status posted for mobile, WiMAX and Ethernet, which share this single flag when repeats
     * are checked.
     */
    private static boolean lastCellConnectedStatus = false;
    /**
     * Static so that isCardTransferInProgress can be read without an instance. Changed only
     * through setCardTransferInProgress.
     */
    private static boolean cardTransferInProgress = false;
    private Context mContext;

    /**
     * Refreshed on every processConnectedState call and otherwise used only in the dumpState log
     * line.
     */
    private boolean bkgrdDataSetting;

    private LocalBroadcastManager localBroadcast;

    /**
     * Server link states. _pingServer moves the state to CONNECTING, a successful PingThread moves
     * it to CONNECTED, and terminate or a no-connectivity broadcast sets DISCONNECTED.
     */
    private final static int SYVERIO_STATE_DISCONNECTED = 1;
    private final static int SYVERIO_STATE_CONNECTING = 2;
    private final static int SYVERIO_STATE_CONNECTED = 3;

    private ITaskCallbacks taskCallbacks;
    /**
     * Set true when a ping starts and cleared by pingThreadCompleted or by a terminated PingThread
     * when it wakes. It is read only by dumpState.
     */
    private volatile boolean pinging = false;
    /**
     * Instance flag set by start, stop and terminate. PingThread checks its own field of the same
     * name, not this one.
     */
    private volatile boolean terminate = false;
    private volatile int syverioConnectState = SYVERIO_STATE_DISCONNECTED;

    /**
     * A negative value means the next periodic event recomputes the poll interval. Otherwise each
     * periodic event counts it down by 30000.
     */
    private long nextPollTime = -1;

    @Override
    public int getStatus() {
        return 0;
    }

    private int _localNetType;

    private boolean started = false;

    /**
     * Adds jitter of about ±2.5 s to the base interval. Math.random() - .5 lies in [-0.5, 0.5), so
     * the offset truncates to between -2500 and 2499 ms. For example, 30 gives a value from 27500
     * to 32499.
     */
    private long calcPollTime(int baseTimeInSecs) {
        long time;
        time = (baseTimeInSecs* 1000) + ((int)((Math.random() - .5) * 5000));
        return time;
    }

    /**
     * Logs the link state, the ping flag and the last recorded statuses in one line for
     * diagnostics.
     */
    private void dumpState() {
        String sss = "";
        switch (syverioConnectState) {
        case SYVERIO_STATE_DISCONNECTED:
            sss = "Disconnected";
            break;
        case SYVERIO_STATE_CONNECTING:
            sss = "Connecting";
            break;
        case SYVERIO_STATE_CONNECTED:
            sss = "Connected";
            break;
        default:
            sss = "Unknown";
            break;
        }

        Log.i(TAG, "State = " + sss + " pinging=" + pinging + " bkgrnd =" + bkgrdDataSetting + " lastNetType ="
                + lastNetworkType + " lastNetStatus =" + lastConnectedStatus + " wifi status ="
                + lastWifiConnectedStatus + " cell status =" + lastCellConnectedStatus);
    }

    /**
     * On API 23 and above, binds the process to the first available and connected Wi-Fi network it
     * finds, so sockets created afterwards go through that network. If no such network is found,
     * the current binding is left unchanged.
     */
    public static void bindToWifiNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ConnectivityManager connMgr = (ConnectivityManager) SyveRioAndroid.mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = mConnMgr.getAllNetworks();

            if (networks != null) {
                for (Network network : networks) {
                    NetworkInfo netInfo = mConnMgr.getNetworkInfo(network);
                    if (netInfo != null) {
                        String netDbg = "Network: " + netInfo;

                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (netInfo.isAvailable() && netInfo.isConnected()) {
                                Log.i(TAG, "Bind to wifi network");
                                connMgr.bindProcessToNetwork(network);
                                return;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Passing null to bindProcessToNetwork removes any binding, so traffic follows the system
     * default network again. Before API 23 nothing is done.
     */
    public static void unbindFromWifiNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "Unbind from wifi network");

            ConnectivityManager connMgr = (ConnectivityManager) SyveRioAndroid.mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            connMgr.bindProcessToNetwork(null);
            return;
        }
    }

    /**
     * A device with the telephony feature is reported as having mobile data at once. Without that
     * feature, the result is true only if ConnectivityManager returns info for TYPE_MOBILE.
     */
    public static boolean hasMobileData() {

        PackageManager pm = SyveRioAndroid.mContext.getPackageManager();

        if (pm == null)
            return false;

        if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            ConnectivityManager cm = (ConnectivityManager) SyveRioAndroid.mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when the BSSID prefix matches in syverioCardConnected. A known camera Wi-Fi does
     * not count here, unlike in isWifiTransferDeviceConnected.
     */
    public static boolean isSyverioCardConnected(Context context) {
        return (syverioCardConnected(context) == SYVERIO_CARD_CONNECTED);
    }

    /**
     * Returns SYVERIO_CARD_CONNECTED for a card or a known camera SSID/BSSID. Otherwise it passes on
     * syverioCardConnected's result, which may be 0 or 2.
     */
    protected static int wifiTransferDeviceConnected(Context context) {
        int ret = syverioCardConnected(context);

        // check for an eye-fi card, otherwise for a camera wifi

        if (ret == SYVERIO_CARD_CONNECTED) {
            ret = SYVERIO_CARD_CONNECTED;
        } else {
            WifiInfo wifiInfo = getWifiInfo();
            if (wifiInfo != null && wifiInfo.getSSID() != null) {
                // A non-null camera type means the SSID and BSSID belong to a recognised camera.
                // Unlike isWifiTransferDeviceConnected, this check does not reject an all-zero
                // BSSID first.
                if (CameraTransfer.determineCameraType(wifiInfo.getSSID(), wifiInfo.getBSSID()) != null) {
                    ret = SYVERIO_CARD_CONNECTED;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the current WifiInfo only when it has an SSID and a BSSID that is not all zeros
     * after canonicalMac, and null otherwise. The context argument is not used.
     */
    public static WifiInfo getConnectedWifiDevice(Context contex) {
        WifiInfo wifiInfo = getWifiInfo();
        if (wifiInfo != null && wifiInfo.getSSID() != null) {
            String bssid = wifiInfo.getBSSID();
            if (bssid != null && !canonicalMac(bssid).equals("00-00-00-00-00-00")) {
                return wifiInfo;
            }
        }
        return null;
    }

    // checks to see if the extended wifi info points to an eye-fi wifi card or a camera

    public static boolean isWifiTransferDeviceConnected(Context context) {

        // Starts true so that a BSSID prefix match returns true without another WifiInfo lookup.
        // Every other path sets the result from the camera check or sets it to false.
        boolean ret = true;

        if (syverioCardConnected(context) != SYVERIO_CARD_CONNECTED) {
            WifiInfo wifiInfo = getWifiInfo();
            if (wifiInfo != null && wifiInfo.getSSID() != null) {
                String bssid = wifiInfo.getBSSID();
                if (bssid != null && !canonicalMac(bssid).equals("00-00-00-00-00-00")) {
                    // check for a known camera wifi
                    boolean camConnected = CameraTransfer.determineCameraType(wifiInfo.getSSID(), bssid) != null;

                    String msg = "isWifiTransferDeviceConnected: camera connected=" + camConnected;
                    ret = camConnected;
                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Lower-cases the address and swaps colons for dashes. For example, "00:18:56:AB:CD:EF"
     * becomes "00-18-56-ab-cd-ef", the form the prefix and all-zero comparisons expect. A null
     * argument throws, so callers check for null first.
     */
    public static String canonicalMac(String mac) {
        return mac.toLowerCase().replaceAll(":", "-");
    }

    /**
     * Creates the WifiManager lazily and returns false when Wi-Fi is off, when reading the
     * connection info throws, or when it is null. Otherwise it uses the WifiInfo overload.
     */
    public static final boolean isWifiAuthenticated() {
        boolean isCfgWifiAup = false;

        if (mWifiMgr == null) {
            mWifiMgr = (WifiManager) SyveRioAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
        }
        if (mWifiMgr != null && mWifiMgr.isWifiEnabled()) {
            WifiInfo wifiInfo;
            try {
                wifiInfo = mWifiMgr.getConnectionInfo();
            } catch (Throwable t) {
                Log.e(TAG, "Unable to get connection info: " + t.getMessage());
                return (false);
            }
            if (wifiInfo == null) {
                return (false);
            }

            isCfgWifiAup = isWifiAuthenticated(wifiInfo);

        }

        return (isCfgWifiAup);
    }

    public static final boolean isWifiAuthenticated(WifiInfo wifiInfo) {
        boolean isCfgWifiAup = false;
        try {
            String wifiInfoStr = "wifi info: " + wifiInfo.toString();
            // A network id of -1 means no configured network is associated. Only a SupplicantState
            // of COMPLETED counts as authenticated, and any throwable, such as one from a null
            // argument, leaves the result false.
            if (wifiInfo.getNetworkId() != -1) {
                SupplicantState suppState = wifiInfo.getSupplicantState();
                String supState = "   suppstate: " + suppState;
                isCfgWifiAup = (suppState == SupplicantState.COMPLETED);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Unable to get connection info: " + t.getMessage());
        }
        return isCfgWifiAup;
    }

    /**
     * Returns SYVERIO_CARD_CONNECTED (1) when the BSSID starts with the fixed prefix. It returns
     * SYVERIO_STATE_CONNECTING (2) when the BSSID is missing or shorter than the prefix, and
     * SYVERIO_CONNECTED_UNKNOWN (0) in every other case, including Wi-Fi off, no association and
     * incomplete authentication.
     */
    public static int syverioCardConnected(Context context) {
        int ret = SYVERIO_CONNECTED_UNKNOWN;

        if (mWifiMgr == null) {
            mWifiMgr = (WifiManager) SyveRioAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
        }

        // The manager is dereferenced directly here, so SyveRioAndroid.mContext must provide a
        // WifiManager.
        if (!mWifiMgr.isWifiEnabled()) {
            return (ret);
        }

        WifiInfo wifiInfo;
        try {
            wifiInfo = mWifiMgr.getConnectionInfo();
            if (wifiInfo == null) {
                return ret;
            }

            String wifiInfoStr = "wifi info: " + wifiInfo.toString();
            if (wifiInfo.getNetworkId() == -1) {
                return ret;
            }
            SupplicantState suppState = wifiInfo.getSupplicantState();
            String supState = "   suppstate: " + suppState;
            if (suppState != SupplicantState.COMPLETED) {
                return ret;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Unable to get connection info: " + t.getMessage());
            return ret;
        }

        String bssid = null;
        if (wifiInfo.getBSSID() != null) {
            bssid = wifiInfo.getBSSID();
        }
        // Compares the first 8 characters of the canonical BSSID with the prefix. For example,
        // "00-18-56-ab-cd-ef" starts with "00-18-56" and returns 1.
        final String EYE_FI_MAC = "00-18-56";
        int len = EYE_FI_MAC.length();
        if (bssid == null) {
            // A null or too-short BSSID returns SYVERIO_STATE_CONNECTING (2), not one of the
            // SYVERIO_CARD_* values. Callers comparing against SYVERIO_CONNECTED_UNKNOWN or
            // SYVERIO_CARD_CONNECTED treat it as neither.
            return SYVERIO_STATE_CONNECTING;
        }

        bssid = canonicalMac(bssid);
        if (bssid.length() < len) {
            return SYVERIO_STATE_CONNECTING;
        }

        if (bssid.substring(0, len).equals(EYE_FI_MAC)) {
            String msg = "Connected to Eye-Fi Card " + bssid;
            return SYVERIO_CARD_CONNECTED;
        }

        if (bssid.equals("00-00-00-00-00-00"))
            return ret;

        return ret;
    }

    // return network information for active wifi network

    public static NetworkInfo getWifiNetworkInfo(Context context) {
        NetworkInfo netInfo = null;

        if (mConnMgr == null) {
            mConnMgr = (ConnectivityManager) SyveRioAndroid.mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (mWifiMgr == null) {
            mWifiMgr = (WifiManager) SyveRioAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
        }

        NetworkInfo wifiNetInfo = null;

        // Before Lollipop this returns the active network of any type. checkWifiStatus therefore
        // checks that the type is TYPE_WIFI itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // this is used for any api pre lollipop
            netInfo = mConnMgr.getActiveNetworkInfo();
            return netInfo;

        } else {
            // lollipop and above api has multiple networks, so need to iterate
            // and look for a connected wifi network.

            Network[] networks = mConnMgr.getAllNetworks();

            try {
                if (networks != null && networks.length != 0) {
                    for (Network network : networks) {
                        netInfo = mConnMgr.getNetworkInfo(network);
                        if (netInfo != null) {
                            String netDbg = "Network: " + netInfo;

                            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                // a connected wifi network is returned at once,
                                // otherwise the last wifi network found is kept

                                if (netInfo.isAvailable() && netInfo.isConnected()) {
                                    return (netInfo);
                                } else {
                                    wifiNetInfo = netInfo;
                                }
                            }
                        }
                    }
                }
            } catch (NullPointerException npe) {
                // An NPE during the scan is logged and the scan stops. The method then returns the
                // last non-connected Wi-Fi entry found before it, or null.
                Crashlytics.logException(npe);
            }

            return (wifiNetInfo);
        }

    }

    /**
     * Checks first for a connected Wi-Fi network and then for the current BSSID. The BSSID is
     * compared with checkMac exactly as getBSSID returns it, without canonicalMac, so the caller
     * must pass the same form.
     */
    public static boolean isWifiConnected(Context context, String checkMac) {
        boolean isWifiConnected = false;

        if (mConnMgr == null) {
            mConnMgr = (ConnectivityManager) SyveRioAndroid.mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (mWifiMgr == null) {
            mWifiMgr = (WifiManager) SyveRioAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
        }

        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();
                if (netInfo == null)
                    return false;
                if (netInfo.getType() != ConnectivityManager.TYPE_WIFI)
                    return false;
                isWifiConnected = true;
            } else {
                Network[] networks = mConnMgr.getAllNetworks();
                if (networks == null)
                    return false;

                for (Network network : networks) {
                    NetworkInfo netInfo = mConnMgr.getNetworkInfo(network);
                    if (netInfo != null) {
                        String netDbg = "Network: " + netInfo;

                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (netInfo.isAvailable() && netInfo.isConnected()) {
                                isWifiConnected = true;
                                break;
                            }
                        }
                    }
                }
            }

            Log.i (TAG, "Wifi connected: " + isWifiConnected);

            if (isWifiConnected) {
                // A null connection info throws here. The catch then reports the Wi-Fi as not
                // connected.
                WifiInfo currentInfo = mWifiMgr.getConnectionInfo();
                String currBssid = currentInfo.getBSSID();
                if (currBssid == null) {
                    Log.i (TAG, "Unknown mac - change to unconnected");
                    isWifiConnected = false;
                } else if (currBssid.equals(checkMac)){
                    Log.i (TAG, "Connected to " + checkMac);
                    isWifiConnected = true;
                } else {
                    isWifiConnected = false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isWifiConnected() failed: " + e.getMessage());
            isWifiConnected = false;
        }
        return isWifiConnected;
    }

    public static String getWifiGatewayAddress(Context context) {
        try {
            if (isWifiConnected(context)) {
                // returns gateway address
                DhcpInfo dhcpInfo = mWifiMgr.getDhcpInfo();
                if (dhcpInfo != null) {
                    return Formatter.formatIpAddress(dhcpInfo.gateway);
                }
            } else {
                DhcpInfo dhcpInfo = mWifiMgr.getDhcpInfo();
                if (dhcpInfo != null) {
                    return Formatter.formatIpAddress(dhcpInfo.gateway);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error retrieving wifi info: " + t.getMessage());
        }
        return null;
    }

    /**
     * Uses the given context, not SyveRioAndroid.mContext, when creating the managers.
     */
    public static boolean isWifiConnected(Context context) {

        boolean isWifi = false;

        if (mWifiMgr == null) {
            mWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        if (mConnMgr == null) {
            mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        try {

            // Before Lollipop only the single active network is considered. From Lollipop on,
            // every network is scanned, so a connected Wi-Fi counts even when it is not the
            // default network.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();
                if (netInfo == null)
                    return false;
                if (netInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    isWifi = false;
                } else {
                    isWifi = true;
                }
            } else {

                // lollipop and above api has multiple networks, so need to
                // iterate through all networks looking for a connected wifi
                // network
                Network[] networks = mConnMgr.getAllNetworks();

                if (networks == null) {
                    return false;
                }

                for (Network network : networks) {
                    NetworkInfo netInfo = mConnMgr.getNetworkInfo (network);
                    if (netInfo != null) {
                        String netDbg = "Network: " + netInfo;

                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (netInfo.isAvailable() && netInfo.isConnected()) {
                                isWifi = true;
                                break;
                            }
                        }
                    }
                }

                Log.i (TAG, "Wifi connected: " + isWifi);
            }
        } catch (Exception e) {
            Log.e(TAG, "isWifiConnected check failure: " + e.getMessage());
            isWifi = false;
        }

        return (isWifi);
    }

    /**
     * Creates the shared manager lazily from the application context. It is synchronized on the
     * instance only, and the static helpers do not take this lock.
     */
    public synchronized ConnectivityManager getConnectivityManager() {

        if (mConnMgr == null) {
            mConnMgr = (ConnectivityManager) SyveRioAndroid.mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return (mConnMgr);
    }

    /**
     * Before Lollipop this returns null unless the active network is Wi-Fi. From Lollipop on it
     * returns the WifiManager's connection info unconditionally, so callers check the SSID and
     * BSSID themselves.
     */
    public static WifiInfo getWifiInfo() {
        WifiInfo wifiInfo = null;

        if (mWifiMgr == null) {
            mWifiMgr = (WifiManager) SyveRioAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mConnMgr == null) {
                mConnMgr = (ConnectivityManager) SyveRioAndroid.mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();
            if (netInfo == null)
                return null;
            if (netInfo.getType() != ConnectivityManager.TYPE_WIFI)
                return null;
        }

        wifiInfo = mWifiMgr.getConnectionInfo();
        return wifiInfo;
    }

    /**
     * Reports the result of the last completed ping, not a live probe. It stays true until a ping
     * fails.
     */
    public static boolean isServerAccessible() {
        return (lastConnectedStatus);
    }

    public static int connectedNetworkType() {
        return (lastNetworkType);
    }

    /**
     * Clones the API service, strips its auth tokens and returns the clone's test service. It
     * returns null if the clone could not be made.
     */
    private ITestService initEchoService(Context context) {
        SyveRioAndroid app = (SyveRioAndroid) context.getApplicationContext();

        ISyveRioService clonedSvc = app.getApiService().cloneNewApiService(true);
        ITestService mTestService = null;

        if (clonedSvc != null) {
            clonedSvc.removeAllAuthTokens();
            mTestService = clonedSvc.getTestService();
        }

        return mTestService;
    }

    /**
     * Broadcasts only inside the app through LocalBroadcastManager, so localBroadcast must be set
     * by initialize first. The card flag is read again at send time rather than taken from the
     * arguments.
     */
    public void postNetworkStatus(Context context, int type, boolean connected) {

        Intent statusIntent = new Intent("com.syverio.android.mobi.events.MobiServerStatus");
        statusIntent.putExtra("com.syverio.android.mobi.SYVERIO_CONNECTED", connected);
        statusIntent.putExtra("com.syverio.android.mobi.CIRC_CONNECT_TYPE", type);
        statusIntent.putExtra("com.syverio.android.mobi.circDirectMode", isSyverioCardConnected(context));

        localBroadcast.sendBroadcast(statusIntent);
    }

    /**
     * Acts only on API 23 and above and only for TYPE_WIFI events. It binds the process to Wi-Fi
     * while connected to a card or camera Wi-Fi, and removes the binding in every other case.
     */
    public void updateAndroidStupidWifi (Context context, int type, boolean connected) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (type == ConnectivityManager.TYPE_WIFI) {
            String netDbg = "updateAndroidStupidWifi: have wifi network status=" + connected + ", netType: " + type;

            if (connected && isWifiTransferDeviceConnected(SyveRioAndroid.mContext)) {
                bindToWifiNetwork();
            } else {
                unbindFromWifiNetwork();
            }
        }
    }

    /**
     * Synchronized because both the main thread and PingThread call it. It updates the per-type
     * status, posts the broadcast, adjusts the Wi-Fi binding and, when connected, clears
     * ImageLoader.blacklist.
     */
    public synchronized void sendNetworkEvent(Context context, int type, boolean connected) {

        long currTime = System.currentTimeMillis();
        boolean needsNotification = false;

        // a connected status gets re-reported even when unchanged
        if (reReportTime < (currTime + 990)) {
            // Trace: reReportTime is 0 and currTime is 10000, so 0 < 10990. needsNotification
            // takes the connected value and reReportTime becomes 10000. A later call a few seconds
            // on passes the same test again.
            needsNotification = connected;
            reReportTime = currTime;
        }

        // don't keep posting unless state has changed
        switch (type) {
        case ConnectivityManager.TYPE_WIFI:
            // A disconnected event with unchanged statuses stops here. A connected one goes on,
            // because needsNotification is true.
            if (!needsNotification && lastWifiConnectedStatus == connected && lastConnectedStatus == connected) {
                return;
            }
            lastWifiConnectedStatus = connected;
            break;
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_WIMAX:
        case ConnectivityManager.TYPE_ETHERNET:
            if (!needsNotification && lastCellConnectedStatus == connected && lastConnectedStatus == connected) {
                return;
            }
            lastCellConnectedStatus = connected;
            break;
        // Any other type, including INVALID_NETWORK_TYPE and SYVERIO_CARD_NETWORK_TYPE, returns here
        // with nothing posted. reReportTime has already been updated by then.
        default:
            return;
        }

        String netDbg = "SendingNetworkEvent: netType=" + type + ", status: " + connected;
        postNetworkStatus(context, type, connected);
        updateAndroidStupidWifi(context, type, connected);

        // if we are connected, flush blacklist used by imageloader to try again
        if (connected) {
            ImageLoader.blacklist.clear();
        }

    }

    /**
     * Created with no Looper argument, so it runs tasks on the thread that constructs the task,
     * and that thread must have a Looper.
     */
    private Handler handler = new Handler();

    /**
     * Reads mContext and _localNetType when it runs, so the last pingServer call decides the
     * network type.
     */
    Runnable pingerTask = new Runnable() {
        @Override
        public void run() {
            _pingServer(mContext, _localNetType);
        }
    };

    /**
     * Debounces pings. Each call cancels the pending run and posts a new one 10 s later, so a
     * burst of network events leads to a single ping 10 s after the last event.
     */
    public synchronized void pingServer(Context context, int netType) {
        handler.removeCallbacks(pingerTask);
        _localNetType = netType;

        handler.postDelayed(pingerTask, 10 * 1000);
    }

    /**
     * The current ping worker. It is volatile because the completion runnable compares against it
     * and clears it on the handler thread.
     */
    volatile PingThread pingThread = null;

    /**
     * Stops any earlier worker before starting a new one, so at most one ping result is recorded
     * per run. The earlier worker is interrupted out of its wait and returns without posting.
     */
    private synchronized void _pingServer(Context context, int netType) {

        dumpState();

        if (pingThread != null) {
            pingThread.terminate();
            pingThread.interrupt();
        }

        pinging = true;
        terminate = false;
        syverioConnectState = SYVERIO_STATE_CONNECTING;

        Log.i(TAG, "ping server");

        pingThread = new PingThread();
        pingThread.setNetType(netType);
        pingThread.setContext(context);
        pingThread.setPriority(Thread.MAX_PRIORITY - 1);
        pingThread.setName("PingThread");
        pingThread.start();
    }

    /**
     * Background worker that probes the echo URL and reports the outcome once. Its net type and
     * context must be set before start.
     */
    private class PingThread extends Thread {
        int netType;
        Context context;
        /**
         * Set by terminate(). It is checked before each attempt, after each wait and before
         * reporting.
         */
        boolean terminate = false;

        PingThread() {
            this.netType = INVALID_NETWORK_TYPE;
        }

        public final void setNetType(int netType) {
            this.netType = netType;
        }

        public final void setContext(Context context) {
            this.context = context;
        }

        public final void terminate() {
            this.terminate = true;
        }

        public void run() {
            int retries = 0;
            boolean connected = false;

            Log.i(TAG, "pinging");

            // retries is checked and then incremented, so it runs from 1 to 5 inside the loop,
            // giving at most 5 rounds of 2 probes each.
            while (!terminate && (retries++ < 5)) {
                try {
                    connected = HTTPHelper.circPing(SyveRioAndroidConstants.MH_ECHO_URL);
                    if (!connected) {
                        // we tried twice
                        connected = HTTPHelper.circPing(SyveRioAndroidConstants.MH_ECHO_URL);
                    }
                    if (connected) {
                        break;
                    }

                    synchronized (this) {
                        // Waits retries × 5 s on the thread's own monitor: 5, 10, 15, 20 and then
                        // 25 s, or 75 s in total when all rounds fail. interrupt() is what ends
                        // the wait early, since terminate() does not notify.
                        wait(retries * 5 * 1000);
                    }

                    if (terminate) {
                        pinging = false;
                        return;
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }

            // send the event

            if (!terminate) {
                // A failed ping leaves the state at SYVERIO_STATE_CONNECTING, as set in _pingServer.
                syverioConnectState = (connected ? SYVERIO_STATE_CONNECTED : syverioConnectState);
                final String s = "syverioConnectState: " + syverioConnectState;

                // These statics are written only here. This is what isServerAccessible and
                // connectedNetworkType later return.
                ConnectivityTask.lastNetworkType = netType;
                ConnectivityTask.lastConnectedStatus = connected;

                sendNetworkEvent(context, netType, connected);

                // Cleanup runs on pingThreadHandler's thread. The identity check keeps a finished
                // older worker from clearing a newer pingThread started in the meantime.
                pingThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pingThread == PingThread.this) {
                            pingThreadCompleted.run();
                        }
                    }
                }, 1);
                if (connected) {
                    SyveRioAndroid.mixPanel.flush();
                }
            }
        }
    }

    private Handler pingThreadHandler = new Handler();
    /**
     * Time of the last re-report in sendNetworkEvent, in milliseconds since the epoch.
     */
    long reReportTime = 0;

    /**
     * Marks the ping as finished and drops the reference to the worker. It is posted by PingThread
     * only when the worker is still the current one.
     */
    private Runnable pingThreadCompleted = new Runnable() {

        @Override
        public void run() {
            Log.i(TAG, "ping task completed: " + lastConnectedStatus + " type=" + lastNetworkType);
            pinging = false;
            pingThread = null;
        }
    };

    /**
     * Each ternary tests a distinct enum value, so at most one matches. Any state not listed falls
     * through to "UNKNOWN(state)".
     */
    public String getDetailedState(NetworkInfo netInfo) {
        DetailedState dstate = netInfo.getDetailedState();
        String ret = "";
        ret = (dstate == DetailedState.AUTHENTICATING ? "AUTHENTICATING" : ret);
        ret = (dstate == DetailedState.BLOCKED ? "BLOCKED" : ret);
        ret = (dstate == DetailedState.CONNECTED ? "CONNECTED" : ret);
        ret = (dstate == DetailedState.CONNECTING ? "CONNECTING" : ret);
        ret = (dstate == DetailedState.DISCONNECTED ? "DISCONNECTED" : ret);
        ret = (dstate == DetailedState.DISCONNECTING ? "DISCONNECTING" : ret);
        ret = (dstate == DetailedState.FAILED ? "FAILED" : ret);
        ret = (dstate == DetailedState.IDLE ? "IDLE" : ret);
        ret = (dstate == DetailedState.OBTAINING_IPADDR ? "OBTAINING_IPADDR" : ret);
        ret = (dstate == DetailedState.SCANNING ? "SCANNING" : ret);
        ret = (dstate == DetailedState.SUSPENDED ? "SUSPENDED" : ret);
        if (ret.equals("")) {
            ret = "UNKNOWN(" + dstate + ")";
        }
        return (ret);
    }

    /**
     * Keeps mobile, Wi-Fi and Ethernet unchanged. WiMAX maps to mobile when
     * SyveRioAndroid.wimaxIsMobile is set, and every other type maps to mobile. For example,
     * TYPE_BLUETOOTH becomes TYPE_MOBILE.
     */
    private static int canonicalNetType(int type) {
        switch (type) {
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_WIFI:
        case ConnectivityManager.TYPE_ETHERNET:
            break;
        case ConnectivityManager.TYPE_WIMAX:
            if (SyveRioAndroid.wimaxIsMobile) {
                type = ConnectivityManager.TYPE_MOBILE;
            }
            break;
        default:
            String err = "Unknown network type: " + type + ", default to mobile";
            type = ConnectivityManager.TYPE_MOBILE; // assume default is mobile
            break;
        }
        return (type);
    }

    /**
     * True for mobile, for any unrecognised type, and for WiMAX when it is treated as mobile.
     */
    public static boolean isMobileNetwork(int netType) {
        boolean res = (canonicalNetType(netType) == ConnectivityManager.TYPE_MOBILE);
        return (res);
    }

    /**
     * Returns INVALID_NETWORK_TYPE for null or not connected, and SYVERIO_CARD_NETWORK_TYPE for
     * Wi-Fi to a card or camera. Otherwise it returns the canonical type, so plain Wi-Fi stays
     * TYPE_WIFI.
     */
    private static int getNetworkType(NetworkInfo netInfo) {
        int type = INVALID_NETWORK_TYPE;

        if (netInfo != null) {
            if (!netInfo.isConnected()) {
                String s = "Network not connected: " + netInfo.getDetailedState();
                type = INVALID_NETWORK_TYPE;
            } else {
                type = netInfo.getType();
                // need more information on the connection to determine if
                // wifi is connected to eye-fi card
                if (type == ConnectivityManager.TYPE_WIFI
                        && ConnectivityTask.isWifiTransferDeviceConnected(SyveRioAndroid.mContext)) {
                    type = SYVERIO_CARD_NETWORK_TYPE;
                } else {
                    type = canonicalNetType(type);
                }
            }
        }
        return (type);
    }

    /**
     * Uses mConnMgr without creating it, so a constructor or another helper must have set it
     * first.
     */
    public static int getNetworkType() {
        NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();
        return (getNetworkType(netInfo));
    }

    /**
     * A Wi-Fi link to a card or camera gives SYVERIO_CARD_NETWORK_TYPE and so is not counted as
     * mobile. Unknown types are counted as mobile because they canonicalise to it.
     */
    public static boolean isConnectedMobileNetwork() {
        boolean connectedMobile = false;
        try {
            if (mConnMgr == null) {
                mConnMgr = (ConnectivityManager) SyveRioAndroid.mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            int type = getNetworkType(mConnMgr.getActiveNetworkInfo());
            connectedMobile = (type == ConnectivityManager.TYPE_MOBILE);
        } catch (Throwable t) {
            Log.e(TAG, "Unable to get mobile network info: " + t.getMessage());
        }
        return (connectedMobile);
    }

    /**
     * Any connected network counts, including a card or camera Wi-Fi. Only a missing or
     * disconnected active network gives false.
     */
    public static boolean isNetworkConnected() {
        boolean connected = false;
        if (mConnMgr == null) {
            mConnMgr = (ConnectivityManager) SyveRioAndroid.mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        try {
            int type = getNetworkType(mConnMgr.getActiveNetworkInfo());
            connected = (type != INVALID_NETWORK_TYPE);
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "Unable to get mobile network info: ");
        }
        return (connected);
    }

    /**
     * Logs the network, then acts by type if it is connected. Wi-Fi is classed as plain, card or
     * camera. WiMAX and Ethernet only ping, and other types report the last mobile status and ping
     * as mobile. A disconnect is reported unless it is Wi-Fi while a transfer device is still
     * connected.
     */
    public final void processConnectedState(Context context, NetworkInfo netInfo) {
        if (netInfo == null)
            return;

        int netType = netInfo.getType();
        // mConnMgr is dereferenced here without a null check.
        bkgrdDataSetting = mConnMgr.getBackgroundDataSetting();

        DetailedState dstate = netInfo.getDetailedState();
        String dstateStr = getDetailedState(netInfo);

        Log.i(TAG,
                "Network state: " + dstateStr + ", type= " + netInfo.getTypeName() + "(" + netType + ")"
                        + ", subtype=" + netInfo.getSubtypeName());
        if (netInfo.getReason() != null) {
            Log.i(TAG, "  Reason: " + netInfo.getReason());
        }
        if (netInfo.isConnected()) {

            switch (netType) {
            case ConnectivityManager.TYPE_WIFI:
                if (dstate == DetailedState.CONNECTED) {
                    int ecType = wifiTransferDeviceConnected(context);
                    // syverioCardConnected can also return 2 here, which matches neither branch, so
                    // nothing is sent or pinged.
                    if (ecType == SYVERIO_CONNECTED_UNKNOWN) {
                        // Schedules the delayed ping and meanwhile reports the last known Wi-Fi
                        // status, not a new result.
                        pingServer(context, netType);
                        sendNetworkEvent(context, netType, lastWifiConnectedStatus);
                    } else if (ecType == SYVERIO_CARD_CONNECTED) {
                        // we are connected to eye-fi card
                        Log.i(TAG, "Eye-Fi Card Connected..");
                        sendNetworkEvent(context, netType, true);
                    }
                }
                break;
            // The ping records the mapped type, so a mobile-like WiMAX is later reported as
            // TYPE_MOBILE.
            case ConnectivityManager.TYPE_WIMAX:
                if (SyveRioAndroid.wimaxIsMobile) {
                    pingServer(context, ConnectivityManager.TYPE_MOBILE);
                } else {
                    pingServer(context, ConnectivityManager.TYPE_WIMAX);
                }
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                pingServer(context, netType);
                break;
            default:
                // Reports the previously recorded mobile status under the raw type, then schedules
                // a ping recorded as TYPE_MOBILE.
                sendNetworkEvent(context, netType, lastCellConnectedStatus);
                pingServer(context, ConnectivityManager.TYPE_MOBILE);
                break;
            }
        } else {
            Log.i(TAG, "This network unavailable");
            // we have to support eye-fi wifi transfer, so if we are not
            // connected to eye-fi wifi, then we are truley disconnected

            // if we dont have regular wifi and we have eye-fi transfer wifi, we
            // are ok
            if (!(netType == ConnectivityManager.TYPE_WIFI && isWifiTransferDeviceConnected(context))) {

                sendNetworkEvent(context, netType, false);
            }
        }
    }

    /**
     * EXTRA_NO_CONNECTIVITY set to true means there is no network at all. Otherwise the
     * NetworkInfo carried by the broadcast, if any, goes through processConnectedState.
     */
    public void checkSyveRioServiceStatus(Context context, Intent intent) {
        if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY) && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            Log.i(TAG, "No networks");
            syverioConnectState = SYVERIO_STATE_DISCONNECTED;
            // With INVALID_NETWORK_TYPE, sendNetworkEvent posts nothing; only syverioConnectState
            // changes here.
            sendNetworkEvent(context, INVALID_NETWORK_TYPE, false);
        } else if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
            NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            processConnectedState(context, netInfo);
        }
    }

    /**
     * Ignores the intent's contents and reads the Wi-Fi network itself. Any Wi-Fi NetworkInfo,
     * connected or not, is passed to processConnectedState.
     */
    public void checkWifiStatus(Context context, Intent intent) {

        NetworkInfo wifiNet = getWifiNetworkInfo(context);
        if (wifiNet == null || wifiNet.getType() != ConnectivityManager.TYPE_WIFI) {
            return;
        }

        boolean connected = false;

        if (wifiNet != null) {
            connected = wifiNet.isConnected();
        }

        if (!connected) {
            if (wifiNet == null) {
                Log.i(TAG, "Wifi disconnected - no active network");
                sendNetworkEvent(context, INVALID_NETWORK_TYPE, false);
            } else {
                Log.i(TAG, "Wifi disconnected - process connected state");
                processConnectedState(context, wifiNet);
            }
        } else {
            // we will go through the connected state... which will determine
            // what type of network we are running on
            Log.i(TAG, "Wifi connected - process connected state");
            processConnectedState(context, wifiNet);
        }
    }

    /**
     * Schedules a ping only for a real connected network. A card network or no network is passed
     * to sendNetworkEvent as INVALID_NETWORK_TYPE.
     */
    public void updateNetworkStatus(Context context) {
        int netType = INVALID_NETWORK_TYPE;
        netType = getNetworkType();

        if (netType != INVALID_NETWORK_TYPE && netType != ConnectivityTask.SYVERIO_CARD_NETWORK_TYPE) {
            pingServer(context, netType);
        } else {
            sendNetworkEvent(context, INVALID_NETWORK_TYPE, false);
        }
    }

    // allows global access to determine is an active download is in progress

    public static boolean isCardTransferInProgress() {
        return (cardTransferInProgress);
    }

    /**
     * Logs each change. transferProgressDone resets the flag after status updates stop.
     */
    protected void setCardTransferInProgress(boolean mode) {
        Log.i(TAG, "Card transfer: " + (mode ? "running" : "stopped"));
        cardTransferInProgress = mode;
    }

    /**
     * Routes each registered broadcast to its handler. Both the connectivity-check request and the
     * background-data setting change trigger the same status refresh.
     */
    @Override
    public void processEvent(Context context, Intent intent) {

        final String action = intent.getAction();

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            checkSyveRioServiceStatus(context, intent);
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            checkWifiStatus(context, intent);
        } else if ("com.syverio.android.mobi.events.MobiMediaConnectivityCheck".equals(action)) {
            updateNetworkStatus(context);
        } else if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)) {
            updateNetworkStatus(context);
        } else if ("com.syverio.android.mobi.events.MobiMediaPeriodicEvent".equals(intent.getAction())) {

            // poll more often while there is work for us
            if (nextPollTime < 0) {
                // Uses the 30 s base when the callbacks report pending work for this task, and the
                // 150 s base otherwise.
                if (taskCallbacks.workAvailable(this)) {
                    // retry intervals every 30 seconds
                    nextPollTime = calcPollTime(30);
                } else {
                    // idle polling is every 2.5 minutes
                    nextPollTime = calcPollTime(150);
                }
                // Re-checks connectivity only when the last ping failed. A reachable server is not
                // probed on these events.
                if (!isServerAccessible()) {
                    updateNetworkStatus(context);
                }

            } else {
                // count down monitoring timer
                nextPollTime -= 30000;
            }
        } else if (action.equals("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int status = bundle.getInt("com.syverio.android.mobi.STATUS_CODE_ID");
                // Status 0 is ignored. Status 2 marks a transfer as started and falls through to
                // the 3/4 case. Statuses 3 and 4 cancel every pending reset. Any other status
                // schedules a reset 20 s later.
                switch (status) {
                case 0:
                    return;
                case 2:
                    // card transfer starting
                    setCardTransferInProgress(true);
                case 3:
                case 4:
                    transferProgressHandler.removeCallbacks(transferProgressDone);
                    break;
                default:
                    // removeCallbacks in the 2/3/4 case removes every pending reset, so a later 2,
                    // 3 or 4 keeps the flag set.
                    transferProgressHandler.postDelayed(transferProgressDone, 20 * 1000);
                    return;
                }
            }
        }
    }

    /**
     * Runs the delayed reset of cardTransferInProgress on the constructing thread's Looper.
     */
    private Handler transferProgressHandler = new Handler();

    private Runnable transferProgressDone = new Runnable() {

        @Override
        public void run() {
            setCardTransferInProgress(false);

        }
    };

    /**
     * Sent through LocalBroadcastManager, so only receivers inside the app, such as this task once
     * started, see it. Nothing is sent while a card or camera Wi-Fi is connected.
     */
    public static void requestConnectivityCheck(Context context) {
        // ask for a connectivity check unless a wifi transfer device is connected

        if (!ConnectivityTask.isWifiTransferDeviceConnected(context)) {
            Intent event = new Intent("com.syverio.android.mobi.events.MobiMediaConnectivityCheck");
            LocalBroadcastManager.getInstance(context).sendBroadcast(event);
        }
    }

    /**
     * This task does not queue work. doOneWorkItem, doWork and isWorking likewise report nothing
     * to do.
     */
    @Override
    public boolean haveWork() {
        return (false);
    }

    @Override
    public boolean doOneWorkItem() {
        return (false);
    }

    @Override
    public String getTaskName() {
        return (TAG);
    }

    @Override
    public void setPriority(int nextPriority) {
    }

    /**
     * SyveRioAndroid.mContext must be set before construction. Each new task replaces the shared
     * static managers.
     */
    public ConnectivityTask(ITaskCallbacks taskCallbacks) {
        this.taskCallbacks = taskCallbacks;
        mConnMgr = (ConnectivityManager) SyveRioAndroid.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        mWifiMgr = (WifiManager) SyveRioAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Must run before start, because start and postNetworkStatus use mContext and localBroadcast.
     */
    @Override
    public boolean initialize(Context context) {
        mContext = context;
        localBroadcast = LocalBroadcastManager.getInstance(mContext);
        initEchoService(context);
        return (true);
    }

    /**
     * Registers the six actions handled in processEvent and runs an initial status check. A
     * repeated call while started does nothing.
     */
    @Override
    public void start() {
        if (!started) {
            started = true;
            terminate = false;
            // our requirements are to just watch for any network events and
            // send network events off to the rest of the world
            taskCallbacks.addEvent(this, WifiManager.NETWORK_STATE_CHANGED_ACTION, false);
            taskCallbacks.addEvent(this, ConnectivityManager.CONNECTIVITY_ACTION, false);
            taskCallbacks.addEvent(this, ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED, false);
            taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiMediaConnectivityCheck", true);
            taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiMediaPeriodicEvent", true);
            taskCallbacks.addEvent(this, "com.syverio.android.mobi.RECEIVER_SERVICE_STATUS", true);

            updateNetworkStatus(mContext);
        }
    }

    @Override
    public void stop() {
        // Removes the event registrations and any pending pingerTask, but a running PingThread
        // carries on.
        taskCallbacks.removeEvents(this);
        handler.removeCallbacks(pingerTask);
        terminate = true;
        started = false;
    }

    /**
     * Unlike stop, this also ends a running PingThread. The interrupt breaks its wait, so it
     * returns without recording or posting. The event registrations stay in place.
     */
    @Override
    public void terminate() {
        terminate = true;
        handler.removeCallbacks(pingerTask);
        if (pingThread != null) {
            pingThread.terminate();
            pingThread.interrupt();
        }
        syverioConnectState = SYVERIO_STATE_DISCONNECTED;
        started = false;
    }

    @Override
    public boolean doWork() {
        return false;
    }

    /**
     * Reports the started flag, which stop and terminate both clear.
     */
    @Override
    public boolean isStopped() {
        return (!started);
    }

    @Override
    public boolean isWorking() {
        return false;
    }
}
