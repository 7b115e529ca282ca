/*
 * Shares one writable SQLite database among all DAO subclasses through static fields, and counts
 * how many callers have opened it. initializeDB creates the helper on first use and only
 * increments the count afterwards; closeDB only decrements that count, while closeDatabase closes
 * the helper and clears the shared handles. Subclasses supply their table through getTableName,
 * which the generic delete, update and query helpers use. Instance methods dereference myDB
 * directly, so initialize or initializeDB must run first, and not after closeDatabase has cleared
 * it.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.SyveRioDatabase;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SqlBaseDao {

    private static final String TAG = "SqlBaseDao";

    /**
     * Static, so every subclass instance sees the same helper; null means the shared database is
     * not open.
     */
    private static SyveRioDatabase helperDB = null; // database helper
    private static SyveRioDatabase[] rdhelperDB = new SyveRioDatabase[1]; // read database helper
    // database object
    private static SQLiteDatabase myDB = null;
    private static SQLiteDatabase[] myReadDB = new SQLiteDatabase[1];
    // internal reference counters
    private static int ref = 0;
    private static int refRead = 0;
    protected Context mContext;
    private int rdIndex = 0;

    /**
     * Initialize the shared database - could happen in several Daos.
     * @param context calling services/activities
     * @param requestingTable name used for logging
     */
    public static synchronized SQLiteDatabase initializeDB(Context context, String requestingTable) {
        // Only the first caller creates the helper and writable database, so context and
        // requestingTable matter only then; later calls just add a reference.
        if (helperDB == null) {
            Log.i("SqlBaseDao", "Open DB "+requestingTable+" "+ref);
            helperDB = new SyveRioDatabase(context);
            myDB = helperDB.getWritableDatabase();
            myDB.setLocale(Locale.getDefault());
            // Caps the compiled-statement cache of this connection at 31 entries.
            myDB.setMaxSqlCacheSize(31);
            // Set to 1 rather than incremented, because the helper was just created and this
            // caller is its only user.
            ref=1;
        } else {
            ref++;
        }

        return myDB;
    }

    /**
     * Closes the shared database helper.
     * @return True if the database was successfully closed.
     */
    public static synchronized boolean closeDatabase(String code) {
        boolean success = false;
        Log.i("SqlBaseDao", "Closing DB: " + code);
        try {
            // Does not read or reset ref, so a later initializeDB reopens the database with the
            // count starting again at 1.
            if (helperDB != null) {
                helperDB.close();
                helperDB = null;
                myDB = null;
            }
            success = true;
        } catch (Throwable t) {
            JSONObject jso = new JSONObject();
            try {
                jso.put("error", code+" "+(t.getMessage() != null ? t.getMessage() : "unknown"));
            } catch (JSONException e) {
            }
            SyveRioAndroid.mixPanel.track("Close DB exception", jso);
        }
        return success;
    }

    /**
     * Only adjusts the counter and never closes the helper. After three initialize calls, three
     * closeDB calls return false, false, true, and a fourth logs an error and returns true.
     */
    public static synchronized boolean closeDB(String code) {
        if (ref == 0) {
            Log.e("SqlBaseDao", "Database is already closed: " + code);
            return true;
        }

        if (ref == 1) {
            ref = 0;
        } else {
            ref--;
        }

        return (ref == 0);
    }

    public void initialize(Context context) {
        mContext = context;
        initializeDB(context, getTableName());
    }

    public boolean close() {
        return closeDB(getTableName());
    }

    /**
     * Table name is concatenated into raw SQL; a SQLiteException yields false instead of
     * propagating.
     */
    public synchronized boolean clearAll() {
        boolean success = false;

        try {
            myDB.execSQL("delete from " + getTableName());
            success = true;
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return success;
    }

    protected final synchronized SyveRioDatabase getHelperDB() {
        return helperDB;
    }

    protected synchronized void setHelperDB(SyveRioDatabase helperDB) {
        SqlBaseDao.helperDB = helperDB;
    }

    protected final synchronized SQLiteDatabase getMyDB() {
        return myDB;
    }

    protected final synchronized SQLiteDatabase getMyReadDB() {
        return myDB;
    }

    abstract protected String getTableName();

    public boolean clearTable() {
        Log.i(TAG, "delete all entries from " + getTableName());
        // delete with a null where clause removes every row and returns the count, so an empty
        // table still gives true; exceptions reach the caller, unlike clearAll.
        return getMyDB().delete(getTableName(), null, null) != -1;
    }

    /**
     * These wrappers act on the shared myDB, so a transaction begun through one DAO also covers
     * writes made through any other DAO on that thread; call setTransactionSuccessful before
     * endTransaction or the work is rolled back.
     */
    public void beginTransaction() {
        myDB.beginTransaction();
    }

    public boolean inTransaction() {
        return myDB.inTransaction();
    }

    public void endTransaction() {
        myDB.endTransaction();
    }

    public SQLiteStatement compileStatement(String sql) {
        return myDB.compileStatement(sql);
    }

    public void setTransactionSuccessful() {
        myDB.setTransactionSuccessful();
    }

    /****
     * Remove all the stale rows where sync was not updated.
     */

    public boolean removeNonUpdated() {
        // Deletes rows whose updated flag is still 0, meant to follow unmarkAll once fresh rows
        // have been flagged again.
        boolean success = false;
        try {
            long rowsAffected = getMyDB().delete(getTableName(), "updated=0", null);
            String message = "removeNonUpdated: " + rowsAffected;
            success = (rowsAffected != -1);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException! : " + e.getMessage());
            e.printStackTrace();
        }
        return success;
    }

    public boolean unmarkAll() {
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put("updated", 0);
        // Starts at -1 so that a caught SQLiteException makes the method return false.
        long rowsAffected = -1;
        try {
            rowsAffected = getMyDB().update(getTableName(), values, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException! : " + e.getMessage());
            e.printStackTrace();
        }
        success = (rowsAffected != -1);
        return success;
    }

    /**
     * The caller owns the returned cursor and must close it; null comes back if the query throws.
     */
    public Cursor getUnmarked() {
        Cursor c = null;
        try {
            c = getMyDB().rawQuery("select _id, updated from " + getTableName() +" where updated=0", null);
            return c;
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException! : " + e.getMessage());
            e.printStackTrace();
        }
        return c;
    }

}
