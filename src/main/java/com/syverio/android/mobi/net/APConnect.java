/*
 * Finds the app's stored soft-AP networks among the device's latest Wi-Fi scan results and joins
 * one through Android's WifiManager. findAndConnectAP drives the flow: findSoftAPs reads the
 * SQL-backed store, refreshes the shared scan list and matches by BSSID or SSID;
 * disableAllNetworks quiets other configured networks, connectAP removes stale copies and adds or
 * reuses a configuration, and reenableNetworks undoes the disabling on failure.
 * saveCurrentWifiState should run before an attempt so reenableNetworks and restoreWifiState know
 * which networks were already disabled and whether Wi-Fi was on. The WifiManager and the scan list
 * are static and so shared by every instance.
 */
package com.syverio.android.mobi.net;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.IWifiDao;
import com.syverio.android.mobi.dao.sql.SqlWifiDao;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.utils.ComponentLock;
import com.syverio.android.mobi.utils.LockManager;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The manager for wifi hotspots
 */
public class APConnect implements IAPConnect
{
	public static final String TAG = "APConnect";
    /**
     * Intervals in milliseconds (60000, 300000, 6000); within this class only SCAN_INTERVAL_MIN is
     * read, to throttle issueScan.
     */
    public static final int SCAN_INTERVAL_DEFAULT = (60 * 1000);
    public static final int SCAN_INTERVAL_LONG    = (5 * 60 * 1000);
    public static final int SCAN_INTERVAL_MIN     = (6 * 1000);
	/**
	 * Latest scan list, written by findSoftAPs and read by the two matchers and getSavedScans;
	 * static, so every instance sees the same list.
	 */
	private static List<ScanResult> scanResults;
    /**
     * Epoch time in milliseconds before which issueScan starts no new scan; 0 lets the first call
     * scan.
     */
    private static long scanTmo = 0;

    /**
     * Created lazily by getMgr and reused afterwards.
     */
    private static WifiManager wifiMgr = null;
	private WifiInfo winfo;
	/**
	 * SSID, in the form given to addNetwork, of the network last added by connectAP; non-null
	 * makes isConnecting true, and removeAttemptedAP or disableAttemptedAP clears it.
	 */
	private String connectedAP;

	private int lastErrorCode;

	private List<WifiConfiguration> cfgNetworks;
	private LockManager lockMgr;
	private ComponentLock mylock;
	private boolean active = false;

    private IWifiDao wifiConfigDB;
	private boolean previousWifiEnabled = true;
	private WifiManager.WifiLock wifiLock = null;
	private Context mContext;
    /**
     * Networks already disabled when saveCurrentWifiState ran, keyed by network id, so
     * reenableNetworks leaves them disabled.
     */
    private Map<Integer, WifiConfiguration> disabledNetworks = new HashMap<Integer, WifiConfiguration>();


    public APConnect(Context ctx)
    {
        this.mContext = ctx;

        // The manager is built from SyveRioAndroid.mContext, not from ctx.
        getMgr();
        // Owned by this instance and closed by close.
        wifiConfigDB = new SqlWifiDao();
        wifiConfigDB.initialize(mContext);
        this.active = false;
    }

    public void initialize(Context context)
    {
    	lockMgr = LockManager.getInstance();
    	mylock = lockMgr.allocateLock(TAG);
    }

    public final void close()
    {
    	// Nulling the DAO makes a second close do nothing.
    	if (wifiConfigDB != null) {
    		wifiConfigDB.close();
    		wifiConfigDB = null;
    	}
    }

    public static synchronized List<ScanResult> getSavedScans() {
        return scanResults;
    }

    public void scan()
    {
    	issueScan();
    }

    /**
     * Example: a scan at t=10000 sets scanTmo to 16000; calls at 15000 or exactly 16000 are
     * skipped because the test is strict, and a call at 16001 scans again.
     */
    public static void issueScan() {
        long now = System.currentTimeMillis();
        if (scanTmo < now) {
            getMgr().startScan();
            scanTmo = now + SCAN_INTERVAL_MIN;
        }
    }

    /**
     * Writes only to the app's SQL store, not to Android's configured networks, using a DAO opened
     * on the application context and closed before returning.
     */
    public static void addNetwork(String ssid, String bssid, String passphrase, boolean rsnNetwork)
    {
        String msg = String.format("Adding network %s:(%s) as %s", ssid, bssid, (rsnNetwork ? "true" : "false"));
        IWifiDao wifiConfigDB = new SqlWifiDao();
        wifiConfigDB.initialize(SyveRioAndroid.mContext);

        WifiConfiguration wcfg = new WifiConfiguration();
        wcfg.SSID = ssid;
        wcfg.BSSID = bssid;
        // The passphrase is kept only for RSN entries; open entries store an empty key, which
        // connectAP later treats as an open network.
        if (rsnNetwork) {
            wcfg.allowedGroupCiphers = new BitSet(3);
            wcfg.allowedKeyManagement = new BitSet(0);
            wcfg.allowedPairwiseCiphers = new BitSet(2);
            wcfg.allowedProtocols = new BitSet(1);
            wcfg.preSharedKey = passphrase;
        } else {
            wcfg.allowedGroupCiphers = new BitSet();
            wcfg.allowedAuthAlgorithms = new BitSet(0);
            wcfg.allowedKeyManagement = new BitSet(0);
            wcfg.allowedPairwiseCiphers = new BitSet(0);
            wcfg.allowedProtocols = new BitSet();
            wcfg.preSharedKey = "";
        }
        wifiConfigDB.addNetwork(wcfg);
        wifiConfigDB.close();
    }

    public final void setActive(boolean active)
    {
    	this.active = active;
    }
    public boolean isActive()
    {
    	return active;
    }

    public static WifiManager getMgr()  {
        if (wifiMgr == null) {
            wifiMgr = (WifiManager)SyveRioAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
        }
        return wifiMgr;
    }



    public final boolean isEnabled()
    {
        return getMgr().isWifiEnabled();
    }

    /**
     * Returns the first scan result whose SSID equals ssid, either as given or wrapped in quotes;
     * null when Wi-Fi is off or nothing matches.
     */
    private synchronized ScanResult matchScanResultSSID(String ssid)
    {
    	ScanResult sr = null;
        if (isEnabled()) {
        	for (ScanResult iSR : scanResults) {
        		if (matchSSID(iSR.SSID, ssid)) {
        		    sr = iSR;
        			break;
        		}
        	}
        }
    	return sr;
    }
    private synchronized ScanResult matchScanResultBSSID(String bssid) {
    	ScanResult sr = null;
    	if (isEnabled()) {
	        // Lowercases the input and turns dashes into colons; matchBSSID then strips all
	        // separators, so "AA-BB-CC" matches "aa:bb:cc".
	        String in_bssid = bssid.toLowerCase().replaceAll("-", ":");
    		for (ScanResult iSR : scanResults) {
		        String bssid_lc = iSR.BSSID.toLowerCase();
		        if (matchBSSID(bssid_lc, in_bssid)) {
			        String msg = "MATCHED " + in_bssid;
    			    sr = iSR;
			        break;
		        }
    		}
    	}
        return sr;
    }

    /**
     * Returns the id of the first configured network whose SSID matches; null when the list is
     * unavailable or no entry matches.
     */
    private static Integer findAPNetworkId(String ssid)
    {
        Integer id = null;
        List<WifiConfiguration> cfgnetworks;

        cfgnetworks = getMgr().getConfiguredNetworks();
        if (cfgnetworks != null) {
            for (WifiConfiguration wcfg : cfgnetworks) {
                if (wcfg.SSID == null) {
                    continue;
                }
                if (matchSSID(wcfg.SSID, ssid)) {
                    id = wcfg.networkId;
                    break;
                }
            }
        }
        return id;
    }

    private void updateDisabledNetworks() {
        List<WifiConfiguration> cfgnetworks = getMgr().getConfiguredNetworks();
        // When getConfiguredNetworks returns null the previous snapshot is kept rather than
        // cleared.
        if (cfgnetworks != null) {
            disabledNetworks.clear();
            for (WifiConfiguration wcfg : cfgnetworks) {
                if (wcfg.status == WifiConfiguration.Status.DISABLED) {
                    disabledNetworks.put(wcfg.networkId, wcfg);
                }
            }
        }
    }

    /**
     * Example: "AA-BB.CC" and "aa:bb:cc" both reduce to "aabbcc", so the result is true.
     */
    public static boolean matchBSSID(String ssid1, String ssid2) {
        String lower_bssid1 = ssid1.toLowerCase().replaceAll("[\\.\\-:]", "");
        String lower_bssid2 = ssid2.toLowerCase().replaceAll("[\\.\\-:]", "");
        return lower_bssid1.equals(lower_bssid2);
    }

    /**
     * Asymmetric: only the first argument may be the quoted form, so matchSSID("\"cam\"", "cam")
     * is true but matchSSID("cam", "\"cam\"") is false; callers pass the configured or scanned
     * SSID first.
     */
    public static boolean matchSSID(String ssid1, String ssid2) {
        return (ssid1.equals(ssid2) || ssid1.equals("\"" + ssid2 + "\""));
    }

    /**
     * True when the device network's SSID matches any network in the app's store.
     */
    private boolean isOneOfOurNewtworks(List<WifiConfiguration> historicList, WifiConfiguration active) {
        boolean isOurs = false;
        for (WifiConfiguration historic : historicList) {
            if (active.SSID != null && matchSSID(active.SSID, historic.SSID)) {
                isOurs = true;
                break;
            }
        }
        return isOurs;
    }

    /**
     * Acts only below Android M; networks present in the app's store stay enabled so the target
     * can still be picked.
     */
    public final void disableAllNetworks()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            List<WifiConfiguration> historicAPs = wifiConfigDB.getNetworks();
            List<WifiConfiguration> cfgnetworks = getMgr().getConfiguredNetworks();
            for (WifiConfiguration wcfg : cfgnetworks) {
                if (isOneOfOurNewtworks(historicAPs, wcfg)) {
                    String msg = "Avoid disabling our direct mode networks: " + wcfg.SSID;
                } else {
                    getMgr().disableNetwork(wcfg.networkId);
                }
            }
        }
    }

    /**
     * Below Android M, enables every configured network without disabling the others.
     */
    private void enableAllNetworks()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            List<WifiConfiguration> cfgnetworks = getMgr().getConfiguredNetworks();
            for (WifiConfiguration wcfg : cfgnetworks) {
                getMgr().enableNetwork(wcfg.networkId, false);
            }
        }
    }

    /**
     * Enables every configured network except those recorded in disabledNetworks, so networks the
     * user had disabled stay disabled; does nothing from Android M on.
     */
    public final void reenableNetworks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager wifi = getMgr();
            List<WifiConfiguration> cfgnetworks = wifi.getConfiguredNetworks();
            if (cfgnetworks != null) {
                for (WifiConfiguration wcfg : cfgnetworks)
                {
                    if (!disabledNetworks.containsKey(wcfg.networkId)) {
                        wifi.enableNetwork(wcfg.networkId, /* disableOthers */false);
                    }
                }
            }
        }
    }

    /**
     * Drains the list read from the store and disables the Android configuration whose SSID
     * matches each entry; only below Android M.
     */
    public final void disableSoftAPNetworks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            List<WifiConfiguration> aps = wifiConfigDB.getNetworks();
            while (aps != null && aps.size() > 0)  {
                WifiConfiguration softAP = aps.remove(0);
                if (softAP.SSID != null) {
                    disableAP(softAP.SSID);
                }
            }
        }
    }

    /**
     * Runs on every API level, unlike disableSoftAPNetworks, removing Android's configuration for
     * each stored SSID.
     */
    public final void removeAllSoftAPNetworks()
    {
        List<WifiConfiguration> aps = wifiConfigDB.getNetworks();
        while (aps != null && aps.size() > 0)  {
            WifiConfiguration softAP = aps.remove(0);
            if (softAP.SSID != null) {
                removeAPConfigurationBySSID(softAP.SSID);
            }
        }
    }

	// Returns the id of a configured network with this SSID that could not be removed, or null
	private Integer removeOldNetworks(WifiConfiguration wcfg)
	{
		// Each pass finds the first configured network with this SSID and removes it, so up to
		// five duplicates go; with two removable copies, passes one and two remove them and passes
		// three to five find none, giving null.
		int retryCount = 5;
		Integer ssid_id = null;

		do {
            ssid_id = findAPNetworkId(wcfg.SSID);
			if (ssid_id != null && !getMgr().removeNetwork(ssid_id)) {
				return ssid_id;
			}

			retryCount--;
		} while (retryCount > 0);
		return null;
	}

	public boolean connectAP(WifiConfiguration wcfg)
	{
		boolean ret = true;
		// A copy that could not be removed is reused: enabled with disableOthers set and
		// reconnected, instead of adding a new network.
		Integer ssid_id = removeOldNetworks(wcfg);
		if (ssid_id != null) {
			Log.i(TAG, "Unable to remove network - attempting to re-use network: " + ssid_id);
            getMgr().disconnect();
			getMgr().enableNetwork(ssid_id, true);
			getMgr().reconnect();
		} else {
			int netid;

			// The SSID is wrapped in quotes from Android O on and below Lollipop, and kept as
			// given in between.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				wcfg.SSID = '"' + wcfg.SSID + "\"";
				String msg = "Android O: '" + wcfg.SSID + "'";
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				wcfg.SSID = wcfg.SSID;
				String msg = "Android L+: '" + wcfg.SSID + "'";
			} else {
				wcfg.SSID = '"' + wcfg.SSID + "\""; // NO_I18N
				String msg = "Android < L: '" + wcfg.SSID + "'";
			}
			// BSSID cleared so the configuration matches by SSID, priority 5000 to rank it high,
			// and networkId -1 to mark it as new.
			wcfg.BSSID = null;
            wcfg.priority = 5000;
            wcfg.networkId = -1;
            // A non-empty key is quoted as a WPA passphrase; a null or empty key replaces wcfg
            // with a fresh open configuration (key management NONE) that keeps only the SSID and
            // priority.
            if (wcfg.preSharedKey != null && wcfg.preSharedKey.length() > 0) {
                wcfg.preSharedKey = '"' + wcfg.preSharedKey + '"';
            } else {
                // assume open and admin enabled...
                WifiConfiguration tmpWCfg = new WifiConfiguration();

                tmpWCfg.SSID = wcfg.SSID;
                tmpWCfg.priority = wcfg.priority;
                tmpWCfg.BSSID = wcfg.BSSID;
                tmpWCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                tmpWCfg.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                tmpWCfg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                tmpWCfg.allowedAuthAlgorithms.clear();
                tmpWCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                tmpWCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                tmpWCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                tmpWCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                tmpWCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                tmpWCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                wcfg = tmpWCfg;
            }

			String msg = "Add new network: " + wcfg.SSID;
			netid = getMgr().addNetwork(wcfg);
			// addNetwork returns -1 on failure; then the result is false and connectedAP is left
			// unchanged.
			if (netid == -1) {
				Log.e(TAG, "addNetwork failed");
				ret = false;
			} else {

				Log.i(TAG, "Attempt to connect to " + wcfg.SSID + ", id=" + netid);
                getMgr().disconnect();
				getMgr().enableNetwork(netid, true);
				getMgr().reconnect();
				// Recorded so removeAttemptedAP or disableAttemptedAP can undo this attempt.
				connectedAP = wcfg.SSID;
			}
		}
		return ret;
	}

    /**
     * Drops the candidate when a listed entry has a matching BSSID; candidates without a BSSID are
     * always added, even with a repeated SSID.
     */
    private void addUnique(List<WifiConfiguration> matchedAPs, WifiConfiguration candidate) {
        String candiBSSID = candidate.BSSID;
        for (WifiConfiguration chkAP : matchedAPs) {
            if (candiBSSID != null && chkAP.BSSID != null && matchBSSID(candiBSSID, chkAP.BSSID)) {
                return;
            }
        }
        matchedAPs.add(candidate);
    }

    /**
     * Returns null, not an empty list, when there are no scan results or no match; the card
     * networks are used instead of all stored networks when SyveRioAndroid.isExpired() is true.
     */
    public synchronized List<WifiConfiguration> findSoftAPs()
    {
        List<WifiConfiguration> matchedAPs = null;
		List<WifiConfiguration> aps;

		if (SyveRioAndroid.isExpired()) {
            aps = wifiConfigDB.getCardNetworks();
        } else {
            aps = wifiConfigDB.getNetworks();
        }

		// The shared list is refreshed before matching; because this method and both matchers are
		// synchronized on this instance, they read the same list within one call.
		scanResults = getMgr().getScanResults();
		if (scanResults != null && scanResults.size() > 0) {
			String msg = "Try matching SoftAP - found " + scanResults.size() + " APs";
			for (WifiConfiguration softAP : aps) {
                ScanResult ap = null;
                // A stored BSSID is preferred; a null or empty BSSID falls back to matching by
                // SSID.
                if  (softAP.BSSID != null && softAP.BSSID.length() != 0) {
                    ap = matchScanResultBSSID(softAP.BSSID);
                } else {
                    ap = matchScanResultSSID(softAP.SSID);
                }

				if (ap != null) {
					msg = "Found match: ssid:" + ap.SSID + ", bssid:" + softAP.BSSID;
					if (matchedAPs == null) {
						matchedAPs = new ArrayList<WifiConfiguration>();
					}
                    addUnique(matchedAPs, softAP);
				}
			}
		}
		return matchedAPs;
    }

    /**
     * Compares the argument against each stored entry's BSSID with matchBSSID and returns the
     * first hit; entries without a BSSID never match.
     */
    public WifiConfiguration findSoftAP(String bssid)
    {
        List<WifiConfiguration> aps = wifiConfigDB.getNetworks();
        for (WifiConfiguration softAP : aps)  {
        	String msg = "Matching " + softAP.BSSID + " to " + bssid;
            if (softAP.BSSID != null && matchBSSID(softAP.BSSID, bssid)) {
                return softAP;
            }
        }
		String msg = "AP " + bssid + " not found";
        return null;
    }

    /**
     * Only the first match is tried; with scan set, an empty result starts a throttled scan so a
     * later call can see fresh results.
     */
    public boolean findAndConnectAP(boolean scan)
	{
		boolean connected = false;

		String msg = "findAndConnectAP() scan:" + scan; // NO_I18N

		List<WifiConfiguration> aps = findSoftAPs();
		if (aps != null && aps.size() > 0) {
			msg = "Found " + aps.size() + " SoftAPs";
			disableAllNetworks();
			connected = connectAP(aps.remove(0));
			if (!connected) {
				// Undoes disableAllNetworks when the attempt could not start.
				reenableNetworks();
			}
		} else {
			Log.i(TAG, "No APs found");
			if (scan) {
				issueScan();
			}
		}
		return connected;
	}

	/**
	 * Records whether Wi-Fi is on, the connection info when it is, and the set of disabled
	 * networks.
	 */
	public void saveCurrentWifiState()
	{
        previousWifiEnabled = isEnabled();
        if (previousWifiEnabled) {
            winfo = getMgr().getConnectionInfo();
        }
        updateDisabledNetworks();
	}
	public boolean enableWifi()
	{
		return true;
	}
    /**
     * Returns false when setWifiEnabled declines or throws.
     */
    public boolean turnOnWifi(boolean enable) {
        boolean success = false;
        try {
            success = getMgr().setWifiEnabled(enable);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to disable wifi: " + e.getMessage());
        }
        return success;
    }

    /**
     * Removes the network with the given SSID from Android's configured networks.
     */
	public static void removeAPConfigurationBySSID(String ssid)
	{
		Integer ap = findAPNetworkId(ssid);
		if (ap != null) {
			getMgr().removeNetwork(ap);
            String msg = "Removed android configured network: " + ssid;
		}
	}
	public void removeAttemptedAP()
	{
	    if (connectedAP != null) {
    		Integer ap = findAPNetworkId(connectedAP);
    		if (ap != null) {
    			getMgr().removeNetwork(ap);
    		}
    		connectedAP = null;
	    }
	}
	public void disableAttemptedAP()
	{
        if (connectedAP != null) {
            Integer ap = findAPNetworkId(connectedAP);
            if (ap != null) {
                getMgr().disableNetwork(ap);
            }
            connectedAP = null;
        }
	}
    public void disableAP(String ssid) {
        Integer ap = findAPNetworkId(ssid);
        if (ap != null) {
            getMgr().disableNetwork(ap);
        }
    }

    /**
     * Re-enables networks, reads the current state, optionally turns Wi-Fi off, waits 10 ms, then
     * turns it on only if it was on both at save time and just now; e.g. saved off and cycling
     * leaves it off. Returns false if switching off or on throws.
     */
    public boolean restoreWifiState(boolean cycleWiFi)
	{
		boolean success = false;
        reenableNetworks();
        boolean enabled = isEnabled();
        if (cycleWiFi) {
            try {
                getMgr().setWifiEnabled(false);
            } catch (Throwable e) {
                Log.e(TAG, "Unable to disable wifi: " + e.getMessage());
                return success;
            }
        }
		synchronized (this) {
			try {
                // wait needs this object's monitor, hence the synchronized block; an interrupt
                // just ends the pause.
                this.wait(10);
            } catch (InterruptedException e) {
            }
		}
		try {
			if (previousWifiEnabled && enabled)
    			getMgr().setWifiEnabled(true);
            success = true;
		} catch (Throwable e) {
			Log.e(TAG, "Unable to change wifi: " + e.getMessage());
		}
		return success;
	}

	public boolean isConnecting()
	{
		return connectedAP != null;
	}

	public boolean pingSyveRioAP()
	{
		return false;
	}

	public int getErrorCode()
	{
		return lastErrorCode;
	}

	/**
	 * Both lock methods always return true and rely on initialize having set lockMgr and mylock.
	 */
	public boolean grabWifiLock()
	{
		// Locks are taken CPU then Wi-Fi, and released in reverse order.
		lockMgr.acquireLock(LockManager.LOCK_TYPE_CPU, mylock);
		lockMgr.acquireLock(LockManager.LOCK_TYPE_WIFI, mylock);
		return true;
	}
	public boolean releaseWifiLock()
	{
		lockMgr.releaseLock(LockManager.LOCK_TYPE_WIFI, mylock);
		lockMgr.releaseLock(LockManager.LOCK_TYPE_CPU, mylock);
		return true;
	}

	/**
	 * Delegates the check to ConnectivityTask using the constructor's context.
	 */
	public boolean isConnected() {
		return ConnectivityTask.isWifiTransferDeviceConnected(mContext);
	}
}
