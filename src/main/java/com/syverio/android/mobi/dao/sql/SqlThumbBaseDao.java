package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.ThumbDatabase;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of the DAOs that use the thumbnail SQL database to persist the data.
 * 
 */
public abstract class SqlThumbBaseDao
{
    protected Context mContext;
    private static final String TAG = "SqlThumbBaseDao";
    
    private static ThumbDatabase helperDB       = null;
    private static ThumbDatabase rdhelperDB	    = null;

    private static SQLiteDatabase myDB          = null;;
    private static SQLiteDatabase myReadDB      = null;;

    // Reference count of the users of the shared database.
    private static int ref = 0;
    
    /**
     * Sync this call, concurrent modification may happen if not.
     * @param context
     * @param message
     * @return The SQLiteDatabase instance managed by this DAO.
     */
    public static synchronized SQLiteDatabase initializeDB(Context context, String message) {
        // The first call opens the shared connection and sets the count to 1. Later calls only
        // increment the count. The message is used only for logging.
        if (helperDB == null)
        {
            Log.i(TAG, "Open DB " + message + " " +  ref);
            helperDB = new ThumbDatabase(context);
            
            myDB = helperDB.getWritableDatabase();
            myDB.setLocale(Locale.getDefault());
            // Enables SQLiteDatabase's own locking, because every DAO instance on every thread
            // shares this one connection.
            myDB.setLockingEnabled(true);
            // Reads and writes go through the same connection, so getMyReadDB and getMyDB return
            // the same object.
            myReadDB = myDB;
            ref = 1;
        }
        else
        {
            ref++;
        }

        // Every caller receives the same writable database, whether this call opened it or not.
        return myDB;
    }
    
    /**
     * Sync this call, concurrent modification may happen if not. 
     * @param message
     * @return true if the database was closed without error.
     */
    public static synchronized boolean closeDatabase(String message)
    {
        Log.i(TAG, "Closing DB: " + message);
        boolean rc = false;
        try
        {
            // Closes the connection whatever the reference count is. Calling it again once closed
            // does nothing and still returns true.
            if (helperDB != null)
            {
                helperDB.close();
                helperDB = null;                
                myDB = null;
                myReadDB = null;
            }
            
            // Only reached when close did not throw. Any Throwable leaves rc false.
            rc = true;
        }
        catch(Throwable t)
        {
            JSONObject props = new JSONObject();
            // A Throwable with no message is reported as "unknown". A JSONException here is
            // swallowed so that the tracking call still runs.
            try{props.put("error", message + " " + ((t.getMessage() != null) ? t.getMessage() : "unknown"));}catch(JSONException ie){}
            // The failure is reported as an event through SyveRioAndroid.mixPanel instead of being
            // rethrown.
            SyveRioAndroid.mixPanel.track("Close DB exception", props);            
        }
        
        return rc;
    }
    
    /**
     * Only decrements the reference count and never closes the connection, which is left to
     * closeDatabase. It returns true when the count is now zero or was already zero. For example,
     * with ref 3 it returns false and leaves 2.
     */
    public static synchronized boolean closeDB(String message)
    {
        boolean rc = true;
        if (ref == 0)
        {
            Log.e(TAG, "Database is already closed: " + message);
        }
        else
        {
            if (ref == 1)
            {
                ref = 0; // will release
            }
            else
            {
                ref--; // will not release
            }

            if (ref != 0)
                rc = false;
        }
        return rc;
    }    

    /**
     * This method should be called once before the subclass is used.
     * 
     * @param context The android application context.
     */
    public void initialize(Context context) {
        this.mContext = context;
        // The table name is passed only as the log message. Each call adds one reference, so every
        // initialize needs a matching close.
        initializeDB(this.mContext, getTableName());
    }
    
    public boolean close()
    {
        return closeDB(getTableName());
    }
    
    protected abstract String getTableName();

    /**
     * Unlike clearTable, a SQLiteException is caught here and reported as false.
     */
    public synchronized boolean clearAll()
    {
        String SQL = "delete from " + getTableName();
        
        boolean rc = false;
        try
        {
            synchronized (SqlThumbBaseDao.class)
            {
                if (myDB != null)
                {
                    myDB.execSQL(SQL);
                    rc = true;
                }
            }
        }
        catch (SQLiteException e){e.printStackTrace();}
        
        return rc;
    }

    protected final synchronized ThumbDatabase getHelperDB() 
    {
        return helperDB;
    }
    
    protected synchronized void setHelperDB(ThumbDatabase helperDB) 
    {
        SqlThumbBaseDao.helperDB = helperDB;
    }
    
    protected final synchronized SQLiteDatabase getMyDB()
    {
        return myDB;
    }

    protected final synchronized SQLiteDatabase getMyReadDB()
    {
        return myReadDB;
    }

    public boolean clearTable()
    {
        Log.i(TAG, "delete all entries from " + getTableName());
        // An exception from delete reaches the caller. Deleting zero rows still counts as success.
        return getMyDB().delete(getTableName(), null, null) != -1;
    }

    /**
     * Transactions run on the shared connection, so they cover writes made by every DAO between
     * begin and end.
     */
    public void beginTransaction()
    {
        myDB.beginTransaction();
    }

    public boolean inTransaction()
    {
        return myDB.inTransaction();
    }

    /**
     * The changes are committed only if setTransactionSuccessful was called after
     * beginTransaction. Otherwise they are rolled back.
     */
    public void endTransaction()
    {
        myDB.endTransaction();
    }

    public SQLiteStatement compileStatement(String stmt)
    {
        return myDB.compileStatement(stmt);
    }

    public void setTransactionSuccessful()
    {
        myDB.setTransactionSuccessful();
    }

    public boolean removeNonUpdated()
    {
        // If rc is not -1 then we successfully deleted one or more
        // entries.  As we might need to delete 0 entries make sure a
        // return code of 0 is successful.
        boolean rc = false;
        try
        {
            int num = getMyDB().delete(getTableName(), "updated=0", null);
            String msg = "removeNonUpdated: " + num;
            rc = (-1 != num);
        } catch (SQLiteException e)
        {
            Log.e(TAG, "SQLiteException! : " + e.getMessage());
            e.printStackTrace();
        }

        return rc;
    }

    /**
     * Together with removeNonUpdated, this deletes every row whose updated flag is not set again
     * in between.
     */
    public boolean unmarkAll()
    {
        boolean rc = false;
        ContentValues cv = new ContentValues();
        cv.put("updated", 0);
        long num = -1;
        try
        {
            // Clear the updated flag on every row.
            num = getMyDB().update(getTableName(), cv, null, null);
        } catch (SQLiteException e)
        {
            Log.e(TAG, "SQLiteException! : " + e.getMessage());
            e.printStackTrace();
        }

        rc = (-1 != num);
        return rc;
    }

    /**
     * Returns null on a SQLiteException. Otherwise the caller owns the cursor and must close it.
     */
    public Cursor getUnmarked()
    {
        Cursor cursor = null;

        try
        {
            String sql = "select _id, updated from " + getTableName() + " where updated=0";

            cursor = getMyDB().rawQuery(sql, null);

        } catch (SQLiteException e)
        {
            Log.e(TAG, "SQLiteException! : " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }
}
