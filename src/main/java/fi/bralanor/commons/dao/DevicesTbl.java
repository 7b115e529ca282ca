/*
 * Declares the column names and column list for a devices table keyed by MAC address text. Each
 * row has a required integer type and an optional name, upload key, and soft access-point SSID and
 * passphrase.
 */
package fi.bralanor.commons.dao;

import android.database.sqlite.SQLiteDatabase;

public class DevicesTbl implements IDBTable {

	public static final String TAG = "Devices";
	
	public static final String DEVICES_TABLE_NAME = "devices";
	
	public static final String KEY_DEVICE_MAC = "mac_address";
	public static final String KEY_DEVICE_TYPE = "type";
	public static final String KEY_DEVICE_NAME = "name";
	public static final String KEY_DEVICE_UPLOAD_KEY = "upload_key";
	public static final String KEY_DEVICE_SOFT_AP_SSID = "soft_ap_ssid";
	public static final String KEY_DEVICE_SOFT_AP_PASSPHRASE = "soft_ap_passphrase";
	
	/**
	 * Every column after type may be null. Because mac_address is the text primary key, a second
	 * row for the same address is rejected.
	 */
	public static final String DEVICES_TABLE_DEF =  
        DEVICES_TABLE_NAME + " (  " +
        KEY_DEVICE_MAC + " text not null primary key,  " +
        KEY_DEVICE_TYPE + " integer not null,  " +  
       	KEY_DEVICE_NAME + " text,  " +
       	KEY_DEVICE_UPLOAD_KEY + " text,  " +  
       	KEY_DEVICE_SOFT_AP_SSID + " text,  " +  
       	KEY_DEVICE_SOFT_AP_PASSPHRASE + " text" +  
        " );";
	
	public DevicesTbl() {
	}
	
	public String getTableName() {
		return DEVICES_TABLE_NAME;
	}

	public String getTableDefinition() {
		return DEVICES_TABLE_DEF;
	}

	/**
	 * Runs no SQL, so neither this hook nor onUpgrade, which delegates here, issues a create
	 * statement for DEVICES_TABLE_DEF.
	 */
	public void onCreate(SQLiteDatabase db) {
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
	}	

}
