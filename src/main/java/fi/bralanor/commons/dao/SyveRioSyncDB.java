/*
 * Wraps a SQLiteDatabase opened from a file path given at construction, forwarding queries,
 * inserts, updates, replaces and transaction calls to that one handle. openDatabase must succeed
 * before any forwarding method, because they all go through getMyDb. getMyDb returns null until
 * then and again after closeDatabase. Opening always requests write-ahead logging, which also
 * switches transactions to the non-exclusive begin. TrackingCursorFactory can be passed to the
 * factory-taking query methods so that results come back as TrackingCursor objects.
 */
package fi.bralanor.commons.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQuery;
import android.os.Build;

import fi.bralanor.commons.domain.TrackingCursor;

import java.util.Locale;

public class SyveRioSyncDB {

    public static final String TAG = "SyveRioSyncDB";

    /**
     * False until openDatabase sets it. It stays true after closeDatabase, so the next transaction
     * after a reopen still begins non-exclusively.
     */
    private boolean walMode = false;

    /**
     * Fixed for the life of the object; every reopen uses this same path.
     */
    private String _dbPath;
    /**
     * Null before the first open, and reset to null by closeDatabase even when close throws.
     */
    private SQLiteDatabase _db;
    
    public SyveRioSyncDB( String dbPath ) {
        _dbPath = dbPath;
    }

    /**
     * Does nothing and returns true; the database is opened only by openDatabase.
     */
    public boolean initialize() {
        return true;
    }
    
    /*
     * For WAL compatibility
     */
    public void beginTransaction()
    {
        // Same choice as EFLibDb: IMMEDIATE under WAL, so readers are not blocked, and exclusive
        // otherwise.
        if ( walMode ) {
            _db.beginTransactionNonExclusive();
        } else {
            _db.beginTransaction();
        }
    }

    public void endTransaction()
    {
        _db.endTransaction();
    }

    public boolean inTransaction()
    {
        return _db.inTransaction();
    }
    
    public void setTransactionSuccessful()
    {
        _db.setTransactionSuccessful();
    }
    
    public boolean openDatabase() 
    {
        boolean ok = true;
        try {
            // Reopens only when there is no handle or it is closed. Calling this on an open
            // instance is a no-op that returns true.
            if ( _db == null || 
                !_db.isOpen() ) 
            {
                // CREATE_IF_NECESSARY makes an empty database file at the path if none exists. A
                // SQLiteException here returns false and leaves _db as it was, either null or
                // closed.
                _db = SQLiteDatabase.openDatabase( _dbPath, null, 
                        SQLiteDatabase.CREATE_IF_NECESSARY | 
                        SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING );

                try {
                    // walMode is set before the tuning calls, so transactions use the
                    // non-exclusive begin even if setPageSize or setMaxSqlCacheSize throws. Those
                    // failures are ignored.
                    walMode = true;
                    _db.setPageSize( 4096 );
                    _db.setMaxSqlCacheSize( 300 );
                } catch ( Exception e ) { }
            }
        } catch ( SQLiteException sqe ) {
            sqe.printStackTrace();
            ok = false;
        }
    
        return ok;
    }
    
    /** Close the database table */
    public boolean closeDatabase() {
        // Returns true when there was nothing to close. A failed close returns false, but the
        // finally block still drops the reference, so the next openDatabase opens a new handle.
        if ( _db != null && _db.isOpen() ) {
            try {
                _db.close();
            } catch ( SQLiteException sqe ) {
                sqe.printStackTrace();
                return false;
            }
            finally {
                _db = null;
            }
        }
        
        return true;
    }    

    /**
     * No null check: every forwarding method below throws NullPointerException if the database is
     * not open.
     */
    protected SQLiteDatabase getMyDb() {
        return _db;
    }

    public void execSQL( String sql ) throws SQLException
    {
        getMyDb().execSQL( sql );
    }

    public void execSQL( String sql, Object[] bindArgs ) throws SQLException 
    {
        getMyDb().execSQL( sql, bindArgs );
    }
    
    public String getPath()
    {
        return _dbPath;
    }
    
    public int getVersion()
    {
        // A constant that is not read from the database file.
        return 1;
    }

    public long insert( String table,
                        String nullColumnHack,
                        ContentValues values )
    {
        // The framework insert returns the new row id, or -1 on a constraint or other SQL error,
        // instead of throwing as insertOrThrow does.
        return getMyDb().insert( table, nullColumnHack, values);
    }

    public long insertOrThrow( String table,
                                          String nullColumnHack,
                                          ContentValues values )
                                          throws SQLException 
    {
        return getMyDb().insertOrThrow( table, nullColumnHack, values);
        
    }
    
    public boolean isDatabaseIntegrityOk()
    {
        // The integrity check runs only above API 10 (Gingerbread MR1). On older devices this
        // returns true without checking anything.
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ) {
            return getMyDb().isDatabaseIntegrityOk();            
        } 
        
        return true;
    }
    
    public boolean isDbLockedByOtherThreads()
    {
        return getMyDb().isDbLockedByOtherThreads();
    }
    
    public boolean isDbLockedByCurrentThread()
    {
        return getMyDb().isDbLockedByCurrentThread();
    }
        
    public boolean isOpen()
    {
        // Unlike closeDatabase, this throws rather than returning false when no handle exists.
        return getMyDb().isOpen();
    }
    
    public boolean isReadOnly()
    {
        return getMyDb().isReadOnly();
    }
        
    public SQLiteDatabase getDatabase() 
    {
        // Exposes the raw handle that the wrappers use; it is null when the database is not open.
        return getMyDb();
    }
 
    public Cursor query( String table,
                                   String[] columns,
                                   String selection,
                                   String[] selectionArgs,
                                   String groupBy,
                                   String having,
                                   String orderBy)
    {
        return getMyDb().query( table, columns, selection, selectionArgs,groupBy, having, orderBy);
    }

    public Cursor query( String table,
                                   String[] columns,
                                   String selection,
                                   String[] selectionArgs,
                                   String groupBy,
                                   String having,
                                   String orderBy,
                                   String limit)
    {
        return getMyDb().query( table, columns, selection, selectionArgs, groupBy, having, orderBy, limit );

    }

    public Cursor query( boolean distinct,
                                   String table,
                                   String[] columns,
                                   String selection,
                                   String[] selectionArgs,
                                   String groupBy,
                                   String having,
                                   String orderBy,
                                   String limit)
    {
           
        // distinct adds SELECT DISTINCT; limit is passed as a string clause, for example "10" or
        // "20,10".
        return getMyDb().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit );
        
    }

    public Cursor queryWithFactory(SQLiteDatabase.CursorFactory cursorFactory,
                                             boolean distinct,
                                             String table,
                                             String[] columns,
                                             String selection,
                                             String[] selectionArgs,
                                             String groupBy,
                                             String having,
                                             String orderBy,
                                             String limit) 
    {

        // The factory chooses the cursor class for the result, for example TrackingCursorFactory
        // below.
        return getMyDb().queryWithFactory( cursorFactory,  distinct, table, columns, 
                                       selection, selectionArgs, groupBy, 
                                       having, orderBy, limit );

    }

    public Cursor rawQuery( String sql, String[] selectionArgs )
    {
        // selectionArgs replace the ? placeholders in sql in order and are bound as strings.
        return getMyDb().rawQuery( sql, selectionArgs );

    }

    public Cursor rawQueryWithFactory( SQLiteDatabase.CursorFactory factory,
                                                 String sql, String[] selectionArgs,
                                                 String editTable )
    {
        return getMyDb().rawQueryWithFactory( factory, sql, selectionArgs, editTable );

    }

    public long replace( String table, String nullColumnHack, ContentValues initialValues )
    {
        // Replace deletes any row that conflicts on a unique key, then inserts the new one. It
        // returns the row id, or -1 on error, while replaceOrThrow throws instead.
        return getMyDb().replace( table, nullColumnHack, initialValues);
    }

    public long replaceOrThrow( String table,
                                           String nullColumnHack,
                                           ContentValues initialValues)
                                           throws SQLException 
    {
        return getMyDb().replaceOrThrow( table, nullColumnHack, initialValues);

    }

    public void setLocale( Locale locale ){
        getMyDb().setLocale( locale );
    }

    public int update( String table,
                                  ContentValues values,
                                  String whereClause,
                                  String[] whereArgs)
    {

        // Returns the number of rows changed. A null whereClause updates every row.
        return getMyDb().update( table, values, whereClause, whereArgs);
    }

    public int updateWithOnConflict(String table,
                                               ContentValues values,
                                               String whereClause,
                                               String[] whereArgs,
                                               int conflictAlgorithm) 
    {

        // conflictAlgorithm takes one of SQLiteDatabase's CONFLICT_* constants, for example
        // CONFLICT_IGNORE to skip rows that would violate a constraint.
        return getMyDb().updateWithOnConflict( table, values, whereClause, whereArgs, conflictAlgorithm );
    }

    /**
     * When passed to queryWithFactory or rawQueryWithFactory, each result is built here as a
     * TrackingCursor over the same database, driver, edit table and query.
     */
    public static class TrackingCursorFactory implements SQLiteDatabase.CursorFactory 
    {
        public  Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver drv, String editTable, SQLiteQuery qry) 
        {
            return new TrackingCursor(db,drv,editTable,qry);
        }
    }
    
}
