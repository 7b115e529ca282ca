/*
 * Defines the GPS log table, with one autoincrement row per entry holding a timestamp, latitude,
 * longitude, altitude, provider and accuracy. It has no version steps, so onUpgrade only creates
 * the table when it is absent.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class GpsDB implements IDBTable 
{
	public static final String TAG = "GpsDB";
	public static final String GPS_LOG_TABLE_NAME = "gpsLog";
    public static final String KEY_TIME = "timestamp";
    public static final String KEY_LAT = "gps_lat";
    public static final String KEY_LNG = "gps_lng";
    public static final String KEY_ALT = "gps_alt";
    public static final String KEY_PROVIDER = "gps_provider";
    public static final String KEY_ACCURACY = "gps_accuracy";

    
    /**
     * Every data column is declared integer and not null, so an insert that leaves any of them out
     * fails.
     */
    public static final String GPS_LOG_TABLE_DEF = GPS_LOG_TABLE_NAME + " ( " +
    		"_id  integer    primary key autoincrement, " +
    		"timestamp    integer not null, "  +       		
    		"gps_lat     integer not null, " +
    		"gps_lng     integer not null, " +
    		"gps_alt     integer not null, " +
    		"gps_provider integer not null, " +
    		"gps_accuracy integer not null " +
    		");";

	@Override
	public String getTableName() 
	{
		return GPS_LOG_TABLE_NAME;
	}

	@Override
	public String getTableDefinition()
	{
		return GPS_LOG_TABLE_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("create table if not exists " + GPS_LOG_TABLE_DEF );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		onCreate(db);
	}

}
