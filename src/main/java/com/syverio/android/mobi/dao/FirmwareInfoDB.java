/*
 * Defines the firmware list table, which maps a device MAC to a firmware file path and version
 * string. There is no unique constraint on mac, so one device can have several rows, and all three
 * columns are required.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class FirmwareInfoDB implements IDBTable 
{
	public final static String TAG = "FirmawareInfo";
	public final static String FIRMWARE_INFO_TABLE_NAME = "firmwarelist";
    public static final String KEY_DEVICE_MAC = "mac";
    public static final String KEY_FIRMWARE_PATH = "firmware_path";
    public static final String KEY_FIRMWARE_VERSION = "firmware_version";

    public static final String FIRMWARE_INFO_TABLE_DEF = FIRMWARE_INFO_TABLE_NAME + " ( " +
    		"_id  integer    primary key autoincrement, " +
    		"mac             varchar(255)      not null, "  +       		
    		"firmware_path     varchar(255)   not null, " +
    		"firmware_version     varchar(255)   not null " +
    		");";

	@Override
	public String getTableName() 
	{
		return FIRMWARE_INFO_TABLE_NAME;
	}

	@Override
	public String getTableDefinition()
	{
		return FIRMWARE_INFO_TABLE_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("create table if not exists " + FIRMWARE_INFO_TABLE_DEF );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// There are no version steps, so an existing table keeps its columns and only a missing
		// table is created.
		onCreate(db);
	}

}
