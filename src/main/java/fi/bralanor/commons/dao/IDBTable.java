/*
 * Contract for table classes such as FilesTbl: create, upgrade between schema versions, and report
 * name and definition, with shared column names.
 */
package fi.bralanor.commons.dao;

import android.database.sqlite.SQLiteDatabase;

public interface IDBTable {
	static final String _ID = "_id";
	static final String _GEN_ID = "generation_id";
	static final String _CREATED_ON = "__created_on";

	void onCreate(SQLiteDatabase db);
	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	String getTableName();
	String getTableDefinition();
}
