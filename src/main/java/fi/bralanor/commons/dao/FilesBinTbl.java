/*
 * Defines a bin table holding a file id, signature, generation id and update stamp. All four
 * columns are non-null and there is no primary key. A signature index is built together with the
 * table in create and upgrade.
 */
package fi.bralanor.commons.dao;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FilesBinTbl implements IDBTable {

    public static final String TAG = "FilesBinTbl";
    
    public static final String FILES_BIN_TABLE_NAME = "local_files_bin";
    
    public static final String KEY_FB_FILE_ID = "file_id";
    public static final String KEY_FB_SIGNATURE = "signature";
    public static final String KEY_FB_GEN_ID = "generation_id";
    public static final String KEY_FB_UPDATED = "updated";
    
    public static final String FILES_BIN_DEF =
        FILES_BIN_TABLE_NAME + " ( " +
        KEY_FB_FILE_ID + " integer not null, " +  
        KEY_FB_SIGNATURE + " text not null, " +  
        KEY_FB_GEN_ID + " integer not null, " + 
        KEY_FB_UPDATED + " integer not null" + 
        " );";
    
    public FilesBinTbl() {
    }

    public String getTableName() {
        return FILES_BIN_TABLE_NAME;
    }
    
    public String getTableDefinition() {
        return FILES_BIN_DEF;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + FILES_BIN_DEF);
        createIndex( db );
    }

    public static void createIndex(SQLiteDatabase db) {
        // "if not exists" makes this idempotent, so onCreate and onUpgrade can both call it during
        // a single upgrade.
        db.execSQL("create index if not exists local_files_bin_table__idx1 on " + FILES_BIN_TABLE_NAME + " (" + KEY_FB_SIGNATURE + ") ");
    }
    
    /**
     * Failures are logged and swallowed, so callers continue even if the index is still there.
     */
    public static void dropIndex(SQLiteDatabase db) {
        try {
            db.execSQL("drop index if exists local_files_bin_table__idx1 ");
        } catch ( Throwable t ) {
            Log.e( TAG, "Drop index failed" );
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
        // onCreate has already run createIndex. For upgrades crossing 15, such as 14 to 16, this
        // second call finds the index present and adds nothing.
        if ( oldVersion < 15 && newVersion >= 15 ) {
            createIndex( db );
        }
    }
 
}
