/*
 * The contract each table class meets so the open helper can create it and run its upgrade steps
 * against one shared database.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public interface IDBTable 
{
    static final String _ID = "_id";
    static final String _GEN_ID = "generation_id";
    static final String _CREATED_ON = "__created_on";
	
    String getTableName();
	String getTableDefinition();
	
	void onCreate(SQLiteDatabase db);
	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
