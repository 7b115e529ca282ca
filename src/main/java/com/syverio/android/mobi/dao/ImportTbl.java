/*
 * Describes and creates the importTbl SQLite table, with one row per file identifier holding a
 * required signature and path. An upgrade that crosses schema version 83 drops the table before
 * recreating it, which discards its rows.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class ImportTbl implements IDBTable {
    public static final String TAG                    = "ImportTbl";

    public static final String KEY_IMPORT_FILE_ID = "file_id";
    public static final String KEY_IMPORT_SIGNATURE = "signature";
    public static final String KEY_IMPORT_PATH = "path";

    /* Calling upon the import table */
    public static final String IMPORT_TABLE_NAME = "importTbl";
    /**
     * Because file_id is the primary key, there is at most one import row per file, and a second
     * insert with the same id conflicts.
     */
    public static final String IMPORT_DEF =
            IMPORT_TABLE_NAME + " ( "
          +     KEY_IMPORT_FILE_ID + " integer not null primary key, "
          +     KEY_IMPORT_SIGNATURE + " text not null, "
          +     KEY_IMPORT_PATH + " text not null );";
    
    @Override
    public String getTableName() {
        return IMPORT_TABLE_NAME;
    }

    @Override
    public String getTableDefinition() {
        return IMPORT_DEF;
    }

    @Override
    public void onCreate(SQLiteDatabase pDatabase) {
        pDatabase.execSQL("create table if not exists "
                + IMPORT_DEF);
    }

    @Override
    public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
        if (pOldVersion < 83 && pNewVersion >= 83) {
            pDatabase.execSQL("drop table if exists importTbl");
        }
        // Runs on every upgrade; "if not exists" leaves an existing table intact when no drop
        // happened.
        onCreate(pDatabase);
    }
}
