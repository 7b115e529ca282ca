/*
 * Defines and creates the camera_profiles table, keyed by an autoincrement _id and holding a
 * profile's name, MAC, make, model, settings text and a default-profile flag that starts at 0. The
 * unique (mac, name) pair lets one MAC hold profiles with different names, but an insert repeating
 * both values fails. The device_info_id column has no key constant.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class CameraProfileDB implements IDBTable {
	public static final String TAG = "CameraProfileDB";
	public static final String CAMPROFILE_TABLE_NAME = "camera_profiles";
	public static final String KEY_CAMPROFILE_ID = "_id";
	public static final String KEY_CAMPROFILE_NAME = "name";
	public static final String KEY_CAMPROFILE_MAC = "mac";
	public static final String KEY_CAMPROFILE_MAKE = "make";
	public static final String KEY_CAMPROFILE_MODEL = "model";
	public static final String KEY_CAMPROFILE_SETTINGS = "settings";
	public static final String KEY_CAMPROFILE_DEFAULTPROF = "default_profile";
	
	public static final String CAMPROFILE_TABLE_DEF = 
			CAMPROFILE_TABLE_NAME 	+ " ( "
			+KEY_CAMPROFILE_ID 		+ "  integer primary key autoincrement, "
			+KEY_CAMPROFILE_NAME   	+ "    varchar(255) not null, "
			+KEY_CAMPROFILE_MAC     +"     varchar(64) not null, "
			+KEY_CAMPROFILE_MAKE	+"     varchar(255) not null, "
			+KEY_CAMPROFILE_MODEL 	+"    varchar(255) not null, "
			+KEY_CAMPROFILE_SETTINGS + "  text  not null, "
			+KEY_CAMPROFILE_DEFAULTPROF+ " integer not null default 0, "
			+"device_info_id integer, "
			+"unique (" 
			+KEY_CAMPROFILE_MAC + ", "
			+  KEY_CAMPROFILE_NAME +") );" ;

	@Override
	public String getTableDefinition() {
		return CAMPROFILE_TABLE_DEF;
	}

	@Override
	public String getTableName() {
		return CAMPROFILE_TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists "+ CAMPROFILE_TABLE_DEF);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Upgrades only create the table if it is absent; an existing table keeps its columns and
		// rows.
		onCreate(db);
		
	}

}
