/*
 * Debug helpers for UPnP discovery over SSDP, plus parsers for JSON listings whose entries carry
 * an isBrowsable flag. run replaces any earlier control point and multicast lock, acquires a fresh
 * lock, registers a listener and sends one search for Basic:1 devices. The static cp and lock
 * fields carry this state between calls, and the listener callbacks only build strings. Each
 * parser walks its array and stops at the first JSONException, keeping whatever was added before
 * it.
 */
package com.syverio.android.mobi.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obnevik.upnp.ControlPoint;
import org.obnevik.upnp.ControlPointListener;
import org.obnevik.upnp.Device;

public class SSDPTest {

    public static final String TAG = "SSDPTest";
    static ControlPoint cp;
    static WifiManager.MulticastLock lock;
    static List<DateInfo> dateList = new ArrayList<SSDPTest.DateInfo>();
    Set<String> mSupportedApiSet = new HashSet<String>();

    /**
     * Only entries whose isBrowsable string is "false" are used, and for each of them the fileName
     * of the first original content entry is read.
     */
    private static void parseImages(JSONArray imageArrayJson) {
        new ArrayList<String>();
        try {
            for (int idx = 0; idx < imageArrayJson.length(); ++idx) {
                JSONObject imageJson = imageArrayJson.getJSONObject(idx);

                if ("false".equals(imageJson.getString("isBrowsable"))) {
                    String path = imageJson.getJSONObject("content").getJSONArray("original").getJSONObject(0).getString("fileName");
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "updatePhotoAdapter: JSON format error." + e.getMessage());
        }
    }


    /**
     * Each results element is itself an array whose first string is an API name, and the Set drops
     * duplicates. Example: [["getEvent"],["setShootMode"],["getEvent"]] adds two names.
     */
    private static void loadSupportedApiList(JSONObject capJson, Set<String> apiList) {
        try {
            JSONArray supportedArrayJson = capJson.getJSONArray("results");
            for (int idx = 0; idx < supportedArrayJson.length(); ++idx) {
                apiList.add(supportedArrayJson.getJSONArray(idx).getString(0));
            }
        } catch (JSONException e) {
            Log.w(TAG, "loadSupportedApiList: JSON format error.");
        }
    }

    private static void storeDateItems(JSONArray jsonArray) {
        List<DateInfo> dateList = new ArrayList<DateInfo>();
        try {
            for (int idx = 0; idx < jsonArray.length(); ++idx) {
                JSONObject jsonObj = jsonArray.getJSONObject(idx);
                // Only browsable entries become DateInfo items, each using its title as the date
                // along with its uri.
                if ("true".equals(jsonObj.getString("isBrowsable"))) {
                    String dbgMsg = "date item: " + jsonObj.toString();
                    dateList.add(new DateInfo(jsonObj.getString("title"), jsonObj.getString("uri")));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "updateDateAdapter: JSON format error:" + e.getMessage());
        }
    }


    public static void run() {
        // The earlier control point is closed and the earlier lock released first, so repeated
        // runs never hold more than one of each.
        if (cp != null) cp.close();
        if (lock != null) lock.release();
        WifiManager wm = (WifiManager) SyveRioAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
        lock = wm.createMulticastLock("mydebuginfo");
        // The lock is needed because without a multicast lock Wi-Fi filters out the multicast
        // replies that SSDP search relies on.
        lock.acquire();
        try {
            ControlPointListener cl = new ControlPointListener() {
                public void onDeviceDiscover(String deviceURL) {
                    String dbgMsg = "deviceDiscover: " + deviceURL;
                }

                public void onDeviceAdd(Device dev) {
                    String dbgMsg = "deviceAdd: " + dev.toString();
                }
                public void onDeviceRemove(Device dev) {
                    String dbgMsg = "deviceRemove: " + dev.toString();
                }
            };


            // Keep the control point so a later run can close it
            cp = new ControlPoint();
            cp.registerListener(cl);
            cp.search("ST: urn:schemas-upnp-org:device:Basic:1");

        } catch (IOException ex) {
            // The lock is released and nulled so the next run does not try to release it a second
            // time.
            ex.printStackTrace();
            lock.release();
            lock = null;
        }
    }


    /**
     * Pairs a date title with its uri.
     */
    private static class DateInfo {
        private String mDate;
        private String mUri;

        public DateInfo(String date, String uri) {
            mDate = date;
            mUri = uri;
        }

        private String getDate() {
            return mDate;
        }

        private String getUri() {
            return mUri;
        }
    }
}
