/*
 * Keeps one connected flag per kind of network in static fields, so every receiver instance reads
 * and writes the same state. Each broadcast carries a connected flag and a network type, and these
 * update one of the flags. onReceive compares the combined result of isAnyNetworkConnected before
 * and after that update. It notifies the listeners of this instance only when the combined result
 * flips. The listener list belongs to each instance, while the accessor is static, so callers can
 * query the state without a receiver.
 */
package com.syverio.android.mobi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;

public class ConnectivityStatusReceiver extends BroadcastReceiver {

  private final static String TAG = "ConnectivityStatusReceiver";
  private static boolean mUndefinedNetConnected = false;
  private static boolean mMobileConnected = false;
  private static boolean mMobileExtConnected = false;
  private static boolean mWiFiConnected = false;
  private static boolean mWiMaxConnected = false;

  // ============================== members
  private ArrayList<IConnectivityChangeListener> mConnListeners = new ArrayList<IConnectivityChangeListener>();

  // ==================================================
  @Override
  public void onReceive(Context c, Intent intent) {
    String action = intent.getAction();
    boolean isConnected = intent.getBooleanExtra("com.syverio.android.mobi.SYVERIO_CONNECTED", false);
    // A missing type extra gives -1, which the switch treats as the undefined network.
    int circConnType = intent.getIntExtra("com.syverio.android.mobi.CIRC_CONNECT_TYPE", -1);
    boolean directmode = intent.getBooleanExtra("com.syverio.android.mobi.circDirectMode", false);

    String logMsg = "onReceive() call onCircConnectivityChanged() conncted?=" + isConnected + "  netType:"
        + circConnType;
    Log.i(TAG, logMsg);

    // Taken before any flag changes, so only a real change in the combined state is reported.
    boolean before = isAnyNetworkConnected();
    String which = null;

    switch (circConnType) {
    case ConnectivityManager.TYPE_MOBILE:
      which = "MOBILE";
      mMobileConnected = isConnected;
      break;
    case ConnectivityManager.TYPE_MOBILE_SUPL:
    case ConnectivityManager.TYPE_MOBILE_DUN:
    case ConnectivityManager.TYPE_MOBILE_HIPRI:
      which = "MOBILE-ext";
      mMobileExtConnected = isConnected;
      break;
    case ConnectivityManager.TYPE_WIFI:
      which = "WIFI";
      mWiFiConnected = isConnected;
      break;
    case ConnectivityManager.TYPE_WIMAX:
      which = "WIMAX";
      mWiMaxConnected = isConnected;
      break;
    // An undefined-type disconnect clears every flag. An undefined-type connect changes nothing,
    // so it cannot flip the combined state.
    case -1:
      // undefined network type
      which = "UNDFINED";
      if(!isConnected){
        mWiFiConnected    = false;
        mWiMaxConnected   = false;
        mMobileConnected  = false;
        mMobileExtConnected   = false;
        mUndefinedNetConnected = false;
      }
      break;
    }
    boolean after = isAnyNetworkConnected();

    // which stays null for types the switch does not list, so those broadcasts never notify.
    // Example: all flags are false and a WIFI connect arrives, so after becomes true and each
    // listener gets (true, TYPE_WIFI). A second WIFI connect leaves before equal to after, so no
    // one is notified.
    if (which != null && before != after) {
      String logstr = "Notify onCircConnectivityChanged() total :" + mConnListeners.size();
      Log.i(TAG, logstr);

      // notify all registered listeners some change has occurred.
      for (IConnectivityChangeListener frag : mConnListeners) {
        // let the fragments knows.
        frag.onCircConnectivityChanged(after, circConnType);
      }
    }
  }

  /*******************************************************
   Accessor to static data
   *******************************************************/

  public static boolean isAnyNetworkConnected() {
    // True when any one of the five flags is set; the nesting does not change that.
    boolean connected = false;

    if (mWiFiConnected || mWiMaxConnected) {
      connected = true;
    } else {
      if (mMobileConnected || mMobileExtConnected) {
        connected = true;
      } else {
        if (mUndefinedNetConnected == true)
          connected = true;
      }
    }

    Log.i(TAG, "isAnyNetworkConnected : " + connected);
    return connected;
  }

  // ============================================
  // =================== public
  public void addConnChangeListener(IConnectivityChangeListener listen) {
    mConnListeners.add(listen);
  }

  /**
   * Removes one occurrence; a listener that is not in the list is ignored.
   */
  public void removeConnChangeListener(IConnectivityChangeListener listen) {
    mConnListeners.remove(listen);
  }

}
