/*
 * Defines the profiles SQLite table as column-name constants and a definition fragment that starts
 * with the table name, and creates it with "create table if not exists". Every column except
 * user_name is not null, so an insert must supply profile_type, profile_name, service_type and
 * service_details, while _id comes from autoincrement.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class ProfilesDB implements IDBTable {
	public static final String KEY_PROFILE_ID = "_id";
	public static final String KEY_PROFILE_TYPE = "profile_type";
	public static final String KEY_PROFILE_SERVICE_TYPE = "service_type";
	public static final String KEY_PROFILE_NAME = "profile_name";
	public static final String KEY_PROFILE_SERVICE_DETAILS = "service_details";
	public static final String KEY_PROFILE_USER_NAME = "user_name";


	public static final String TAG = "ProfilesDB";

	public static final String PROFILES_TABLE_NAME = "profiles";

	public static final String PROFILES_TABLE_DEF = PROFILES_TABLE_NAME + " ( "
	+ KEY_PROFILE_ID + "  integer         primary key autoincrement, "
	+ KEY_PROFILE_TYPE + "         integer        not null, "
	+ KEY_PROFILE_NAME + "         varchar(255)   not null, "
	+ KEY_PROFILE_USER_NAME + "            varchar(255)   ,"
	+ KEY_PROFILE_SERVICE_TYPE + "         integer        not null, "
	+ KEY_PROFILE_SERVICE_DETAILS + "      text     not null"
	+ " );";

	@Override
	public String getTableName() {
		return PROFILES_TABLE_NAME;
	}

	@Override
	public String getTableDefinition() {
		return PROFILES_TABLE_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + PROFILES_TABLE_DEF);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		// An upgrade only creates the table when it is absent; an existing profiles table is left
		// unchanged whatever the two versions are.
		onCreate(db);

	}

}
