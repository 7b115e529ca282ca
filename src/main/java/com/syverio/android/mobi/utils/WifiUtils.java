/*
 * Holds a static IPv4 configuration in memory and writes it to, reads it from, or toggles it in
 * the system settings table under wifi_static_* keys. Call configStaticInfo before
 * enableStaticConfig; otherwise only the use-static flag gets set.
 */
package com.syverio.android.mobi.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class WifiUtils {
    Context context;
	String ip;
	String gateway;
	String netmask;
	String dns1;
	String dns2;
	
	private static final String TAG = "WifiUtils";
	
	public WifiUtils(Context context) {
		this.context = context;
	}
	
	/**
	 * Only stores the values in memory; nothing reaches the settings table until
	 * enableStaticConfig runs.
	 */
	public void configStaticInfo(String ip, String netmask, String gateway, String dns1, String dns2) {
		this.ip = ip;
		this.gateway = gateway;
		this.netmask = netmask;
		this.dns1 = dns1;
		this.dns2 = dns2;
	}
	
	public void dumpStaticConfig() {
		ContentResolver conRes = context.getContentResolver();
		// Settings.System.getString returns null for an absent key, which is logged as "null".
		String ip = Settings.System.getString(conRes, "wifi_static_ip");
		String gateway = Settings.System.getString(conRes, "wifi_static_gateway");
		String netmask = Settings.System.getString(conRes, "wifi_static_netmask");
		String dns1 = Settings.System.getString(conRes, "wifi_static_dns1");
		String dns2 = Settings.System.getString(conRes, "wifi_static_dns2");
		
		Log.i(TAG, String.format("ip= %s, netmask=%s, gateway=%s, dns1=%s, dns2=%s", ip, netmask, gateway, dns1, dns2));
	}
	
	public void enableStaticConfig()
	{
		ContentResolver conRes = context.getContentResolver();
		
		
		// Null fields are skipped, so their keys keep whatever value was stored before rather than
		// being cleared.
		if (ip!=null) {Settings.System.putString(conRes, "wifi_static_ip", ip);}
		if (netmask!=null) {Settings.System.putString(conRes, "wifi_static_netmask", netmask);}
		if (gateway!=null) {Settings.System.putString(conRes, "wifi_static_gateway", gateway);}
		
		if (dns1!=null) {Settings.System.putString(conRes, "wifi_static_dns1", dns1);}
		if (dns2!=null) {Settings.System.putString(conRes, "wifi_static_dns2", dns2);}
		
		// The flag is written after the address values, so it is turned on only once they are in
		// place.
		Settings.System.putInt(conRes, "wifi_use_static_ip", 1);
	}
	
	public void disableStaticConfig() {
		ContentResolver conRes = context.getContentResolver();
		
		// Only the flag is cleared; the stored addresses remain, so a later enable without new
		// values reuses them.
		Settings.System.putInt(conRes, "wifi_use_static_ip", 0);
	}
}
