/*
 * Defines the devices table, with one row per MAC address holding a device's type, name,
 * access-point credentials, firmware version and transfer and power settings stored as integer
 * flags. The open helper calls onCreate on a new database and onUpgrade when the stored version
 * rises, and onUpgrade ends by calling the same create-if-absent statement that onCreate runs. The
 * upgrade steps add columns one version at a time so that an existing table reaches the layout a
 * fresh install gets. Every not-null column added there carries a default, so existing rows are
 * filled in.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class DevicesTbl implements IDBTable 
{
	public final static String TAG = "Devices";

    public static final String DEVICES_TABLE_NAME = "devices";
    public static final String KEY_DEVICE_MAC = "mac_address";
    public static final String KEY_DEVICE_TYPE = "type";
    public static final String KEY_DEVICE_NAME = "name";
    public static final String KEY_DEVICE_UPLOAD_KEY = "upload_key";
    public static final String KEY_DEVICE_SOFT_AP_SSID = "soft_ap_ssid";
    public static final String KEY_DEVICE_SOFT_AP_PASSPHRASE = "soft_ap_passphrase";
    public static final String REPORT_STATUS = "report_status";
    public static final String CURRENT_FW_VERSION = "firmware_version";
    public static final String EM_ENABLE = "em_enable";
    public static final String EM_THRESHOLD = "em_threshold";
    public static final String KEY_ALLOW_OTA_UPDATE = "allow_ota_update";
    public static final String KEY_SELECTIVE_TRANSFER = "selective_transfer";
    public static final String KEY_INFRASTRUCTURE = "infrastructure";
    public static final String KEY_CAMERA_TYPE = "camera_type";
    public static final String KEY_TURN_OFF_CAMERA = "turn_off_camera";
    public static final String KEY_TURN_OFF_WIFI = "turn_off_wifi";
    public static final String KEY_TRANSFER_HIRES = "transfer_hires";
    public static final String KEY_DELETE_ON_TRANSFER = "delete_on_transfer";

    
    /**
     * Holds only the table name and column list, without the CREATE verb, so callers prepend it. A
     * new column must go both here, for fresh installs, and into an ALTER step in onUpgrade, for
     * existing installs, so that both paths end at the same layout.
     */
    public static final String DEVICES_TABLE_DEF = DEVICES_TABLE_NAME + " (" +
    		"  " + KEY_DEVICE_MAC + " text not null primary key, " + 
    		" " + KEY_DEVICE_TYPE + " integer not null, " + 
    		" " + KEY_DEVICE_NAME + " text, " + 
    		" " + KEY_DEVICE_UPLOAD_KEY + " text, " + 
    		" " + KEY_DEVICE_SOFT_AP_SSID + " text, " + 
    		" " + KEY_DEVICE_SOFT_AP_PASSPHRASE + " text, " + 
    		" " + REPORT_STATUS + "   integer      not null default 0, " + 
    		" " + CURRENT_FW_VERSION +"   varchar(15), " +
    		" " + EM_ENABLE +" integer not null default 0, " + 
    		" " + EM_THRESHOLD +" integer not null default 20, " + 
    		" " + KEY_ALLOW_OTA_UPDATE +" integer not null default 1, " + 
    		" " + KEY_SELECTIVE_TRANSFER +" integer not null default 0," + 
    		" " + KEY_INFRASTRUCTURE +" integer not null default 0, " + 
    		" " + KEY_CAMERA_TYPE + " integer not null default 0, " +
    		" " + KEY_TURN_OFF_CAMERA + " integer not null default 0, " +
    		" " + KEY_TURN_OFF_WIFI + " integer not null default 0, " +
    		" " + KEY_TRANSFER_HIRES + " integer not null default 0, " +
    		" " + KEY_DELETE_ON_TRANSFER + " integer not null default 0 " +
    		");";

	@Override
	public String getTableName() 
	{
		return DEVICES_TABLE_NAME;
	}

	@Override
	public String getTableDefinition()
	{
		return DEVICES_TABLE_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("create table if not exists " + DEVICES_TABLE_DEF );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Each block runs only when the upgrade crosses its version, so every step applies once
		// and in ascending order. Example: with old 96 and new 100, the 89, 95 and 96 blocks are
		// skipped, and camera_type, the three 98 columns and delete_on_transfer are added.
		if (oldVersion < 89 && newVersion >= 89)
		{
			// SQLite accepts ADD of a NOT NULL column only when it has a non-null default, and
			// existing rows receive that default.
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + REPORT_STATUS 
					+ " integer not null default 0");
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + CURRENT_FW_VERSION + " varchar(15) ");	
		}
		
		if (oldVersion < 95 && newVersion >= 95)
		{
			// Each ALTER here has its own try, so one that throws, for example because the column
			// is already present, still lets the other two run; the error is only printed.
			try{
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + EM_ENABLE + " integer not null default 0");	
			}catch(SQLiteException ise){
				ise.printStackTrace();
			}
			try{
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + EM_THRESHOLD + " integer not null default 20");	
			}catch(SQLiteException ise){
				ise.printStackTrace();
			}
			try{
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + KEY_ALLOW_OTA_UPDATE + " integer not null default 1");
			}catch(SQLiteException ise){
				ise.printStackTrace();
			}
		}
		
		if (oldVersion < 96 && newVersion >= 96)
		{
			// One try covers both statements, so if the first throws, the second is not attempted.
			try{
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + KEY_SELECTIVE_TRANSFER + " integer not null default 0");
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + KEY_INFRASTRUCTURE + " integer not null default 0");
			}catch(SQLiteException ise){
				ise.printStackTrace();
			}
		}
		
		if (oldVersion < 97 && newVersion >= 97)
		{
			try{
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + KEY_CAMERA_TYPE + " integer not null default 0");
			}catch(SQLiteException ise){
				ise.printStackTrace();
			}
		}
		
		if (oldVersion < 98 && newVersion >= 98)
		{
			// A throw on any statement here skips the statements after it in this block.
			try{
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + KEY_TURN_OFF_CAMERA + " integer not null default 0");
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + KEY_TURN_OFF_WIFI + " integer not null default 0");
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + KEY_TRANSFER_HIRES + " integer not null default 0");
			}catch(SQLiteException ise){
				ise.printStackTrace();
			}
		}
		if (oldVersion < 99 && newVersion >= 99)
		{
			try{
			db.execSQL("ALTER TABLE " + DEVICES_TABLE_NAME + " ADD " + KEY_DELETE_ON_TRANSFER + " integer not null default 0");
			}catch(SQLiteException ise){
				ise.printStackTrace();
			}
		}
		
		// Does nothing when the table already exists, and creates it with the full current layout
		// when it is absent.
		onCreate(db);
	}

}
