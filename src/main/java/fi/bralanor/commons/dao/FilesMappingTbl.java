/*
 * Defines a set-to-file mapping table with a sequence and created and updated stamps, its three
 * indexes, and helpers that turn a cursor row into a FileMappingInfo. generateMapInfo looks
 * columns up by name, while generateFullMapInfo reads fixed positions and so needs the select list
 * in FILES_MAPPING_DEF order. Both read updated only when the cursor has more than four columns;
 * otherwise updated stays 0.
 */
package fi.bralanor.commons.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FilesMappingTbl implements IDBTable {

    public static final String TAG = "FilesMappingTbl";
    
    public static final String FILES_MAPPING_TABLE_NAME = "local_files_mapping";
    
    public static final String KEY_FM_FILE_ID = "file_id";
    public static final String KEY_FM_SET_ID = "set_id";
    public static final String KEY_FM_SEQUENCE = "sequence";
    public static final String KEY_FM_CREATED = "__created_on";
    public static final String KEY_FM_UPDATED = "updated";
        
    /**
     * There is no primary key or unique constraint, so the same set and file pair can be stored
     * more than once.
     */
    public static final String FILES_MAPPING_DEF = 
        FILES_MAPPING_TABLE_NAME + " ( " +
        KEY_FM_FILE_ID + " integer not null, " +
        KEY_FM_SET_ID + " integer not null, " +  
        KEY_FM_SEQUENCE + " integer, " +
        KEY_FM_CREATED + " integer, " +  
        KEY_FM_UPDATED + " integer not null " + 
        " );";
    
    public FilesMappingTbl() {
    }
    
    public String getTableName() {
        return FILES_MAPPING_TABLE_NAME;
    }

    public String getTableDefinition() {
        return FILES_MAPPING_DEF;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + FILES_MAPPING_DEF );
        createIndex( db );
    }
    
    public static void createIndex(SQLiteDatabase db) {
        // Index names share one namespace across the whole database, so these short names must not
        // be reused for another table's indexes. __idx1 on set_id duplicates the leading column of
        // __idx2.
        db.execSQL("create index if not exists __idx1 on " + FILES_MAPPING_TABLE_NAME + " (" + KEY_FM_SET_ID + ") ");
        db.execSQL("create index if not exists __idx2 on " + FILES_MAPPING_TABLE_NAME + " (" + KEY_FM_SET_ID + ", " + KEY_FM_FILE_ID + ") ");
        db.execSQL("create index if not exists __idx3 on " + FILES_MAPPING_TABLE_NAME + " (" + KEY_FM_FILE_ID + ") ");                        
    }

    /**
     * Drops only __idx1 and __idx2 and leaves __idx3. If the first drop throws, the second is
     * skipped, and the error is only logged.
     */
    public static void dropIndex( SQLiteDatabase db ) {
        try {
            db.execSQL("drop index if exists __idx1 ");
            db.execSQL("drop index if exists __idx2 ");
        } catch ( Throwable t ) {
            Log.e( TAG, "Drop index failed for __idx1/__idx2" );
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
        // For upgrades crossing 15, such as 14 to 16, the two indexes onCreate just ensured are
        // dropped and rebuilt. __idx3 is unaffected by the drop.
        if ( oldVersion < 15 && newVersion >= 15 ) {
            dropIndex( db );
            createIndex( db );
        }
    }

    public static FileMappingInfo generateMapInfo(Cursor c) {
        FileMappingInfo mapInfo = new FileMappingInfo();
        // getColumnIndex returns -1 for a name the cursor lacks, so the select must include
        // file_id, set_id, sequence and __created_on.
        mapInfo.fileId = c.getLong( c.getColumnIndex(KEY_FM_FILE_ID ));
        mapInfo.setId = c.getLong( c.getColumnIndex( KEY_FM_SET_ID ));
        mapInfo.sequence = c.getInt( c.getColumnIndex( KEY_FM_SEQUENCE ));
        mapInfo._created = c.getLong( c.getColumnIndex( KEY_FM_CREATED ));
        // This tests the column count, not the name. A cursor with five or more columns must
        // therefore include updated, while a four-column select of the required columns leaves
        // updated at 0.
        if ( c.getColumnCount() > 4 ) {
            mapInfo.updated = c.getLong( c.getColumnIndex( KEY_FM_UPDATED ));
        }
        
        return mapInfo;
    }

    // Reads columns by position: file_id, set_id, sequence, __created_on, updated
    public static FileMappingInfo generateFullMapInfo(Cursor c) {
        FileMappingInfo mapInfo = new FileMappingInfo();
        // Reads by position: with a select of every column in table order, 0 to 4 are file_id,
        // set_id, sequence, __created_on and updated. Any other order fills the wrong fields
        // without an error.
        mapInfo.fileId = c.getLong( 0 );
        mapInfo.setId = c.getLong( 1 );
        mapInfo.sequence = c.getInt( 2);
        mapInfo._created = c.getLong( 3 );
        if ( c.getColumnCount() > 4 ) {
            mapInfo.updated = c.getLong( 4 );
        }
        
        return mapInfo;
    }
    
    /**
     * A plain holder with public mutable fields. Any field not set by a helper keeps Java's
     * default of 0.
     */
    public static class FileMappingInfo {
        public long fileId;
        public long setId;
        public int sequence;
        public long _created;
        public long updated;
        public FileMappingInfo() {
            
        }
        
        @Override
        public String toString() {
            StringBuffer buff = new StringBuffer();
            // sequence is left out of this text.
            buff.append( "FileMappingInfo  fileId:").append(fileId).append(" setId:").append(setId).append(" created:").append(_created).append( " updated:").append(updated);
            return buff.toString();
        }
        
    }

}
