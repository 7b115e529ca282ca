/*
 * Debug helper that starts multicast DNS discovery of _http._tcp services, keeping one JmDNS in a
 * static field. run acquires a Wi-Fi multicast lock, creates JmDNS, reads the current service list
 * and registers a SampleListener, whose callbacks only build strings.
 */
package com.syverio.android.mobi.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.syverio.android.mobi.SyveRioAndroid;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ServiceDiscovery {

    public static final String TAG = "MDNS Service Discovery";
    static JmDNS jmdns;

    static class SampleListener implements ServiceListener {
        public SampleListener() {
        }
        
        @Override
        public void serviceAdded(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            String msg = "ADD: " + event.getType() + " " + event.getName() + " " + info;
        }
  
        @Override
        public void serviceRemoved(ServiceEvent event) {
            String msg = "REMOVE: " + event.getName();
        }
  
        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            String msg = "RESOLVED: " + info;
        }
    }

    public static void run() {
        // Once discovery is running, the null check turns later calls into no-ops. If create
        // fails, the lock is released and jmdns stays null, so the next call tries again.
        if (jmdns == null) {
            WifiManager wm = (WifiManager) SyveRioAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
            WifiManager.MulticastLock lock = wm.createMulticastLock("mydebuginfo");
            lock.acquire();
            try {
                jmdns = JmDNS.create();
            } catch (IOException e) {
                e.printStackTrace();
                lock.release();
                return;
            }
            ServiceInfo[] si = jmdns.list("_http._tcp.local.");
            // The list may be null or empty, so element 0 is read only when it exists.
            if (si != null && si.length > 0) {
                String msg = "Service 0: " + si[0].getServer() + "--" +  si[0].getPort();
            }
            jmdns.addServiceListener("_http._tcp.local.", new SampleListener());
        }
    }
}
