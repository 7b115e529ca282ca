/*
 * Defines a per-file info table keyed by _id. It holds width and height, both defaulting to 0, and
 * an optional face_pt integer. Its createIndex and dropIndex hooks currently issue no statements.
 */
package fi.bralanor.commons.dao;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class FileInfoTbl implements IDBTable {
     
    public static final String TAG = "FilesTbl";

    public static final String FILEINFO_TABLE_NAME = "file_info";
    
    public static final String KEY_FILEINFO_WIDTH = "width";
    public static final String KEY_FILEINFO_HEIGHT = "height";
    public static final String KEY_FILEINFO_FACE_PT = "face_pt";
        
    /**
     * The default is written as the text '0'; integer affinity stores it as the integer 0.
     */
    public static final String FILEINFO_TABLE_DEF = 
        FILEINFO_TABLE_NAME + " ( " +
        "_id integer not null primary key, " +
        KEY_FILEINFO_WIDTH + " integer default '0' not null, " +
        KEY_FILEINFO_HEIGHT + " integer default '0' not null, " +
        KEY_FILEINFO_FACE_PT + " integer" +
        " );";

    public FileInfoTbl() {
    }

    public String getTableName() {
        return FILEINFO_TABLE_NAME;
    }
    
    public String getTableDefinition() {
        return FILEINFO_TABLE_DEF;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + FILEINFO_TABLE_DEF);
        createIndex( db );
    }
    
    public static void createIndex(SQLiteDatabase db) {
        // Empty for now
    }
    
    public static void dropIndex( SQLiteDatabase db ) {
        // Empty for now
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // existed is read before onCreate runs. A table created just now, which already has width
        // and height, is therefore not altered again.
        boolean existed = DatabaseUtils.longForQuery(db,
                "select count(*) from sqlite_master where type='table' and name=?",
                new String[] { FILEINFO_TABLE_NAME }) > 0;
        onCreate(db);
        // Runs only on an upgrade crossing version 10 of a table that already existed; later upgrades skip the ALTER statements.
        if ( existed && oldVersion < 10 && newVersion >= 10 ) {
            // For example, upgrading from 9 to 16 on an existing table adds both columns. Here
            // they are nullable with no default, unlike in FILEINFO_TABLE_DEF.
            db.execSQL("ALTER TABLE file_info ADD width integer ");
            db.execSQL("ALTER TABLE file_info ADD height integer ");
        }
    }
      
}
