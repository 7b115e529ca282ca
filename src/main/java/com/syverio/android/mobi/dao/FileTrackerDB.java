/*
 * Defines the upload tracking table, whose rows pair a file id with a profile id and record upload
 * state, upload date, status, last attempt time, media type, flags, and the last signature and
 * MAC. onUpgrade adds last_signature and last_mac when crossing version 61, then runs the
 * create-if-absent statement.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class FileTrackerDB implements IDBTable 
{
	public final static String TAG = "FileTrackerDB";
	public final static String UPLOAD_TRACKING_TABLE_NAME = "uploadTracking";
    public static final String KEY_PROFILEID = "profileid";
    public static final String KEY_FILEID = "fileid";
    public static final String KEY_UPLOADDATE = "upload_date";
    public static final String KEY_ID = "_id";
    public static final String KEY_UPLOADED = "uploaded";
    public static final String KEY_SELECTED = "selected";
    public static final String KEY_LAST_ATTEMPT = "last_attempt";
    public static final String KEY_STATUS = "status";
    public static final String KEY_FLAGS = "flags";
    public static final String KEY_MEDIA_TYPE = "media_type";
    public static final String KEY_LAST_SIGNATURE = "last_signature";
    public static final String KEY_LAST_MAC = "last_mac";

    
    /**
     * Column names are written out here rather than taken from the KEY constants, so renaming a
     * constant does not change the schema. SQLite does not enforce the varchar lengths.
     */
    public static final String UPLOAD_TRACKING_TABLE_DEF = UPLOAD_TRACKING_TABLE_NAME + " ( " +
    		"_id              integer             primary key autoincrement, " +
    		"fileid           integer             not null, " +
    		"profileid        integer             not null, " +
    		"uploaded         integer             not null, " +
    		"upload_date      integer             not null, " +
    		"status           integer             not null, " +
    		"last_attempt     datetime            not null, " +
    		"media_type       integer             not null, " +
    		"flags            integer default '0' not null," +
    		"last_signature   varchar(32)         null," +	
    		"last_mac         varchar(17)         null" +			
    		");";

	@Override
	public String getTableName() 
	{
		return UPLOAD_TRACKING_TABLE_NAME;
	}

	@Override
	public String getTableDefinition()
	{
		return UPLOAD_TRACKING_TABLE_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("create table if not exists " + UPLOAD_TRACKING_TABLE_DEF );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Both columns added here are nullable with no default, so existing rows get NULL in each.
		if(oldVersion < 61 && newVersion >= 61)
		{
			db.execSQL("ALTER TABLE " + UPLOAD_TRACKING_TABLE_NAME + " ADD last_signature varchar(32)");
			db.execSQL("ALTER TABLE " + UPLOAD_TRACKING_TABLE_NAME + " ADD last_mac varchar(17)");
		}
		
		// Does nothing when the table exists, and creates it with every column when it doesn't.
		onCreate(db);
	}

}
