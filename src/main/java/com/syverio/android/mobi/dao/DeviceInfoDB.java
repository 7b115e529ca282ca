/*
 * Defines the devicelist table: one row per device, holding its MAC, name, mode, timestamp, upload
 * settings and keys, brand, type, feature flags and three default integer settings that start at
 * 0. Unlike camera_profiles, nothing here makes the MAC unique. onCreate only runs a
 * create-if-not-exists statement. onUpgrade first adds the three default columns when the version
 * range matches, then calls onCreate, so a missing table is still created with the full
 * definition.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class DeviceInfoDB implements IDBTable {
	public static final String TAG = "DeviceInfoDB";
	public static final String DEVICE_INFO_TABLE_NAME = "devicelist";
	public static final String KEY_DEVICE_MAC = "mac";
	public static final String KEY_DEVICE_NAME = "device_name";
	public static final String KEY_DEVICE_MODE = "mode";
	public static final String KEY_DEVICE_TIMESTAMP = "timestamp";
	public static final String KEY_DEVICE_UPLOAD_POLICY = "upload_policy";
	public static final String KEY_DEVICE_DESKTOP_ID = "desktop_id";
	public static final String KEY_DEVICE_UPLOAD_ASSIST = "upload_assist";
	public static final String KEY_DEVICE_BRAND = "brand";
	public static final String KEY_DEVICE_TYPE = "type";
	public static final String KEY_DEVICE_UPLOAD_KEY = "upload_key";
	public static final String KEY_DEVICE_DOWNSYNC_KEY = "downsync_key";
	public static final String KEY_DEVICE_ENDLESS_MEM = "endless_mem";
	public static final String KEY_DEVICE_FEATURE_GEOTAG = "feature_geotag";
    public static final String KEY_DEVICE_DEFAULT_OLS_IMAGE = "def_ols_image";
	public static final String KEY_DEVICE_DEFAULT_OLS_RAW = "def_ols_raw";
	public static final String KEY_DEVICE_DEFAULT_OLS_VIDEO = "def_ols_video";
	
	public static final String DEVICE_INFO_TABLE_DEF = 
			DEVICE_INFO_TABLE_NAME	+" ( "
			+"_id"	+"  integer    primary key autoincrement, "
			+KEY_DEVICE_MAC 		+"             varchar(255)      not null, "
			+KEY_DEVICE_NAME 	+"     varchar(255)   not null, "
			+KEY_DEVICE_MODE 	+"            integer  not null, "
			+KEY_DEVICE_TIMESTAMP 	+"       integer  not null, "
			+KEY_DEVICE_UPLOAD_POLICY +"   integer  not null, "
			+KEY_DEVICE_DESKTOP_ID 	+"      varchar(255)  not null, "
			+KEY_DEVICE_UPLOAD_ASSIST +"   varchar(255)  not null, "
			+KEY_DEVICE_BRAND +"           varchar(255)        not null, "
			+KEY_DEVICE_TYPE 	+"            integer  not null, "
			+KEY_DEVICE_UPLOAD_KEY 	+"      varchar(255)   not null, "
			+KEY_DEVICE_DOWNSYNC_KEY 	+"    varchar(255)        not null, "
			+KEY_DEVICE_ENDLESS_MEM 	+"     integer        not null, "
			+KEY_DEVICE_FEATURE_GEOTAG 	+"  integer        not null, "
			+KEY_DEVICE_DEFAULT_OLS_IMAGE + "   integer        not null default 0,"
			+KEY_DEVICE_DEFAULT_OLS_RAW 	+"     integer        not null default 0,"
			+KEY_DEVICE_DEFAULT_OLS_VIDEO 	+"   integer        not null default 0"
			+");"
			;
			

	@Override
	public String getTableDefinition() {
		return DEVICE_INFO_TABLE_DEF;
	}

	@Override
	public String getTableName() {
		return DEVICE_INFO_TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists "+ DEVICE_INFO_TABLE_DEF);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both bounds must hold. Example: 60 to 70 adds the columns, 68 to 70 fails the first
		// test, and 67 to 68 fails the second.
		if (oldVersion < 68 && newVersion >= 69) {
			// SQLite requires a default when adding a NOT NULL column, so existing rows get 0; the
			// definition uses the same defaults, so new and upgraded tables match.
			db.execSQL("ALTER TABLE " +DEVICE_INFO_TABLE_NAME + " ADD "+KEY_DEVICE_DEFAULT_OLS_IMAGE+" integer not null default 0");
			db.execSQL("ALTER TABLE " +DEVICE_INFO_TABLE_NAME + " ADD "+KEY_DEVICE_DEFAULT_OLS_RAW+" integer not null default 0");
			db.execSQL("ALTER TABLE " +DEVICE_INFO_TABLE_NAME + " ADD "+KEY_DEVICE_DEFAULT_OLS_VIDEO+" integer not null default 0");
		}

		onCreate(db);
	}

}
