/*
 * Defines the deviceUploads table, one row per file transfer: file name, a 32-character signature,
 * a 17-character MAC, size, sync status, flags, a start time that defaults to the insert time and
 * a completed flag that defaults to 0. The table is created only if absent. onUpgrade adds the
 * completed column to older tables, then calls onCreate for databases that lack the table.
 */
package com.syverio.android.mobi.dao;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class DeviceUploadsDB implements IDBTable 
{
	public static final String TAG = "DeviceUploadsDB";
	
	public static final String DEVICE_UPLOADS_TABLE_NAME = "deviceUploads";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_FILENAME = "filename";
	public static final String KEY_SIGNATURE = "signature";
	public static final String KEY_MAC_ADDRESS = "mac";
	public static final String KEY_SIZE = "size";
	public static final String KEY_SYNC_STATUS = "sync_status";
	public static final String KEY_FLAGS = "flags";
	public static final String KEY_TRANSFER_START_TIME = "transfer_start_time";
	public static final String KEY_COMPLETED = "completed";
	
	public static final String DEVICE_UPLOADS_TABLE_DEF = DEVICE_UPLOADS_TABLE_NAME 	+ " ( " 
			+ KEY_ID 						+ "                  integer         primary key autoincrement,"
			+ KEY_FILENAME 					+ "             varchar(255)    not null, "
			+ KEY_SIGNATURE 				+ "            char(32)        not null,"
			+ KEY_MAC_ADDRESS 				+ "                  char(17)        not null,"
			+ KEY_SIZE 				 		+ "                 integer,"
			+ KEY_SYNC_STATUS 				+ "          integer,"
			+ KEY_FLAGS 					+ "                integer,"
			+ KEY_TRANSFER_START_TIME 		+ "  timestamp       not null default CURRENT_TIMESTAMP, "
			+ KEY_COMPLETED 				+ "            integer default '0' not null"
			+ " );" ;
	
	@Override
	public String getTableDefinition() 
	{
		return DEVICE_UPLOADS_TABLE_DEF;
	}

	@Override
	public String getTableName() 
	{
		return DEVICE_UPLOADS_TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("create table if not exists "+ DEVICE_UPLOADS_TABLE_DEF);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Added only when an upgrade crosses version 71 and the table already exists. The NOT NULL column needs its default for
		// ALTER TABLE to succeed. The statement fails if the column already exists.
		if( oldVersion < 71 && newVersion >= 71
				&& DatabaseUtils.longForQuery(db, "select count(*) from sqlite_master where type='table' and name=?", new String[]{ DEVICE_UPLOADS_TABLE_NAME }) > 0)
		{
			db.execSQL("ALTER TABLE " + DEVICE_UPLOADS_TABLE_NAME + " ADD " + KEY_COMPLETED + " integer default '0' not null");
		}
		
		// With no table present, this creates it with the completed column already included.
		onCreate(db);
	}

}
