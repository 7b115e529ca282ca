/*
 * Describes and creates the mediaCache SQLite table, which holds only an autoincrementing _id
 * column, through the IDBTable create and upgrade callbacks.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class MediaCacheDB implements IDBTable {
    public static final String TAG                    = "MediaCacheDB";
    
    /* Calling upon the media cache */
    public static final String MEDIA_CACHE_TABLE_NAME = "mediaCache";
    /**
     * The definition leaves out the leading create keywords so that onCreate can prefix them, and
     * getTableDefinition returns this fragment unchanged.
     */
    public static final String MEDIA_CACHE_TABLE_DEF =
            MEDIA_CACHE_TABLE_NAME + " ( "
            +     "_id"             + "  integer    primary key autoincrement "
            + ");";
    
    @Override
    public String getTableDefinition() {
        return MEDIA_CACHE_TABLE_DEF;
    }

    @Override
    public String getTableName() {
        return MEDIA_CACHE_TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase pDatabase) {
        pDatabase.execSQL("create table if not exists "
                        + MEDIA_CACHE_TABLE_DEF);
    }

    // TODO check if this is ok to do
    @Override
    public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
        // Upgrade only makes sure the table exists; an existing table is left untouched.
        onCreate(pDatabase);
    }
}
