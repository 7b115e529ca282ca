/*
 * Defines the ThumbTable SQLite table, which stores a small thumbnail as a not-null blob together
 * with a file name, a 32-character signature and a date_taken value, and creates it with "create
 * table if not exists".
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class ThumbTable implements IDBTable {
	public static final String TAG = "ThumbTable";
	public static final String KEY_ID = "_id";
	public static final String KEY_SMALL_THUMB = "thm_small";
	public static final String KEY_FILE_NAME = "file_name";
	public static final String KEY_FILE_ID = "fileid";
	public static final String KEY_FILE_SIGNATURE = "signature";

	
	public static final String THUMB_TABLE_NAME = "ThumbTable";

	/**
	 * _id is an integer primary key without autoincrement, so SQLite uses it as the rowid, and the
	 * id of a deleted highest row may be handed out again. date_taken has no key constant and
	 * defaults to 0.
	 */
	public static final String THUMB_TABLE_DEF = THUMB_TABLE_NAME + " ( "
	+ KEY_ID + "              integer             primary key ,"
	+ KEY_FILE_SIGNATURE + "        char(32), "
	+ KEY_FILE_NAME + "        text                not null, "

    // Bitmap in blob
	+ KEY_SMALL_THUMB
	+ "        blob                not null, "
	+ "date_taken       integer default '0' not null "
	+ " );";

	@Override
	public String getTableName() {
		return THUMB_TABLE_NAME;
	}

	@Override
	public String getTableDefinition() {
		return THUMB_TABLE_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + THUMB_TABLE_DEF);
	}

	/**
	 * Like onCreate, this only creates the table when it is missing; an existing table's columns
	 * are not changed.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		// Always do it last
		onCreate(db);
	}

}
