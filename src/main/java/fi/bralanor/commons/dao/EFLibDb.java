/*
 * Owns the app's main SQLite database through SQLiteOpenHelper. The framework calls onCreate or
 * onUpgrade, and these fan out to each IDBTable in a fixed order. initialize must be given the
 * opened database before any other member touches _db. After that it can attach a second database
 * file under the alias syncdb, index that file's files, sets and files_mapping tables, detach it
 * again, and run transactions on the shared handle. copyOutDb copies the raw database file into
 * another directory.
 */
package fi.bralanor.commons.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Open helper for the local database. It creates and upgrades every table in syverioTables in array
 * order, and wraps transactions to pick a non-exclusive begin when WAL is on.
 */
public class EFLibDb extends SQLiteOpenHelper {

    public static final String TAG = "EFLibDb";

    public static final String DATABASE_NAME = "eflib_db";

    /**
     * Raising this makes the framework call onUpgrade with the old and new numbers; tables compare
     * them against thresholds such as 10 and 15 to run one-time migrations.
     */
    public static final int DATABASE_VERSION = 16;

    public static final String KEY_ID = "_id";

    /**
     * Null until initialize runs. attachDatabase, detachDatabase and the transaction wrappers use
     * it without a null check.
     */
    SQLiteDatabase _db;

    private boolean walMode = false;

    /**
     * Tables are created and upgraded in array order. DeleteTbl's create counts rows in TxnTbl's
     * table, so TxnTbl must stay ahead of it.
     */
    private IDBTable[] syverioTables = 
    	new IDBTable[] {
			new SetsTbl(), new FilesTbl(), new FilesMappingTbl(), new FilesBinTbl(), new AccountTbl(),
            new TxnTbl(), new SyncActionTbl(), new FileInfoTbl(), new DeleteTbl(), new DevicesTbl()
        };
        
    /**
     * Guards initialize so that only the first call takes effect.
     */
    private boolean initialized = false;

   public EFLibDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION );
        
        // WAL is enabled only from API 16 (Jelly Bean). walMode records this so beginTransaction
        // can choose the non-exclusive form.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            setWriteAheadLoggingEnabled( true );
            walMode = true;
        }
    }
   
   /**
    * Later calls, even with a different database, are ignored, so _db stays the first handle
    * passed in.
    */
   public void initialize( SQLiteDatabase db ) {
       if ( !initialized ) {
           _db = db;
           if ( walMode ) {
               try {
                   // Page size and statement-cache tuning are applied only in WAL mode. Any
                   // failure is swallowed, leaving the defaults in place.
                   _db.setPageSize( 4096 );
                   _db.setMaxSqlCacheSize( 100 );
               } catch ( Exception e) {
               }
           }
           initialized = true;
       }
   }
   
   // Copies the app's database file into the given directory
   public void copyOutDb( String destDir ) {
       
       try {
           File sd = new File( destDir );
           File data = Environment.getDataDirectory();
           
           if (sd.canWrite()) {
               // The source path is the data directory plus a fixed package path and
               // DATABASE_NAME. The copy keeps the same file name in destDir and overwrites any
               // existing file there. Nothing is copied when destDir is not writable or the source
               // is absent, and any error is only printed.
               String currentDBPath = "//data//com.syverio.android.mobi//databases//" + DATABASE_NAME;
               String backupDBPath = DATABASE_NAME;
               File currentDB = new File(data, currentDBPath);
               File backupDB = new File(sd, backupDBPath);

               if (currentDB.exists()) {
                   FileChannel src = new FileInputStream(currentDB).getChannel();
                   FileChannel dst = new FileOutputStream(backupDB).getChannel();
                   // Copies src.size() bytes starting at offset 0, which is the whole file as it
                   // is at that moment.
                   dst.transferFrom(src, 0, src.size());
                   src.close();
                   dst.close();
               }
           }
       } catch (Throwable t ) {
           t.printStackTrace();
       }
   }
   
    public void onCreate(SQLiteDatabase db) {
        
        for ( int i=0; i < syverioTables.length; i++ ) {
            syverioTables[i].onCreate(db);
        }
        
    }

    public  void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        for ( int i=0; i < syverioTables.length; i++ ) {
            syverioTables[i].onUpgrade(db, oldVersion, newVersion);
        }
        
    }

    /**
     * Throws IllegalArgumentException before touching SQLite if the file does not exist. Otherwise
     * it returns false when the attach or any index statement fails; in that case the file may
     * stay attached with only some of its indexes built.
     */
    public boolean attachDatabase( String dbpath ) 
                                          throws IllegalArgumentException
    {
    	File f = new File( dbpath );
    	if ( !f.exists() ) {
    		throw new IllegalArgumentException( "Database doesn't exist" );
    	}
    	
        boolean ok = true;
        try {
    	   // The path is bound as an argument, and the alias syncdb is fixed; detachDatabase must
    	   // be given that same alias.
    	   _db.execSQL("ATTACH DATABASE ? as syncdb ", new Object[] { dbpath });
    	   // The syncdb prefix creates these indexes inside the attached file on its files, sets
    	   // and files_mapping tables. "if not exists" makes attaching the same file again skip
    	   // indexes it already has.
    	   _db.execSQL("create index if not exists syncdb.files_table__idx1 on files (signature) ");
           _db.execSQL("create index if not exists syncdb.files_table__idx2 on files (type) ");
           _db.execSQL("create index if not exists syncdb.files_table__idx3 on files (date_time_taken asc) ");
     
           _db.execSQL("create index if not exists syncdb.sets_table__idx1 on sets (date,type) ");
           _db.execSQL("create index if not exists syncdb.sets_table__idx2 on sets (signature) ");
           _db.execSQL("create index if not exists syncdb.sets_table__idx3 on sets (type) ");
           
           _db.execSQL("create index if not exists syncdb.files_mapping_table__idx3 on files_mapping (set_id, file_id) ");
           _db.execSQL("create index if not exists syncdb.files_mapping_table__idx4 on files_mapping (file_id) ");           
        } catch ( SQLiteException sqe ) {
            sqe.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Checks getAttachedDbs first, so an alias that is not attached is a no-op returning true. If
     * listing or the first detach throws, it tries the detach once more, and a SQLiteException
     * from that retry makes it return false.
     */
    public boolean detachDatabase( String alias ) 
    {
        boolean ok = true;

        try {
            try {
                List<Pair<String, String>> dbs = _db.getAttachedDbs();
                for (Pair<String, String> pair : dbs) {
                    if (pair.first.equals(alias)) {
                        // the alias is attached so we can detach it
                        _db.execSQL("DETACH DATABASE " + alias);
                        break;
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failed at getting attached dbs: " + t.getMessage());
                _db.execSQL("DETACH DATABASE " + alias);
            }
             
        } catch ( SQLiteException sqe ) {
            sqe.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /*
     * For WAL compatibility
     */
    public void beginTransaction() {
        // A non-exclusive (IMMEDIATE) begin lets WAL readers keep reading while this writer holds
        // the transaction. Without WAL, the default exclusive begin is used.
        if ( walMode ) {
            _db.beginTransactionNonExclusive();
        } else {
            _db.beginTransaction();
        }
    }

    /**
     * Commits only if setTransactionSuccessful was called since the begin; otherwise it rolls
     * back.
     */
    public void endTransaction() {
        _db.endTransaction();
    };

    public boolean inTransaction() {
        return _db.inTransaction();
    };

    public void setTransactionSuccessful() {
        _db.setTransactionSuccessful();
    };
    
    /**
     * Returns the same array the create and upgrade loops use, so changing an element changes
     * those loops.
     */
    public IDBTable[] getTables() {
        return syverioTables;
    }
 
}
