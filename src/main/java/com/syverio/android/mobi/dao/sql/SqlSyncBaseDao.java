/*
 * Shares a single process-wide SQLite handle for the sync database across all subclasses, keeping
 * it in static fields guarded by the class lock. initialize opens the database through
 * initializeDB on first use, and later calls reuse the same handle. updateDatabase holds
 * TrackingCursor's write lock while it drops the handle, moves a new database file over the old
 * one and reopens it. Subclasses supply only a table name and reach the handle through getMyDB;
 * clearAll empties that table.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.syverio.android.mobi.dao.SyveRioSyncDB;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import java.io.File;
import java.util.Locale;

public abstract class SqlSyncBaseDao {

	private static final String TAG = "SqlSyncBaseDao";

	private static SQLiteDatabase myDB = null;
	private static SyveRioSyncDB syncDB = null;
	private static int ref = 0;
	
	/**
	 * The path is static, so each constructor call overwrites it and initialize opens whichever
	 * path was set last.
	 */
	public static String syncDbPath = null;

	protected Context mContext;

	public SqlSyncBaseDao(String dbPath)
	{
		syncDbPath = dbPath;
	}
	
	public static synchronized SQLiteDatabase initializeDB(Context context, String dbPath)
	{
		// Once both references are set, later calls return the open handle and ignore dbPath.
		if (syncDB == null || myDB == null)
		{
			syncDB = new SyveRioSyncDB(dbPath);
			syncDB.initialize();
			syncDB.openDatabase();
			myDB = syncDB.getDatabase();
			myDB.setLocale(Locale.getDefault());
			myDB.setLockingEnabled(true);
		}
		return myDB;
	}

	public static synchronized boolean closeDB()
	{
		// The shared database is left open; closing always reports success
		return true;
	}

	public static void updateDatabase(Context context, String tempDbPath, String originalDbPath) throws IllegalStateException
	{

		// The write lock is taken before the class lock and released in finally, even when the
		// method returns early or throws.
		TrackingCursor.acquireWriteLock();

		try
		{
			synchronized (SqlSyncBaseDao.class)
			{

				if (syncDB != null)
				{
					syncDB.closeDatabase();
					syncDB = null;
				}

				// Until the database is reopened, getMyDB returns null and clearAll returns false.
				myDB = null;

				File f = new File(tempDbPath);

				// If the temporary file is missing, the method returns with the database closed
				// and myDB still null.
				if (f.exists() == false) return;

				if (SyveRioAndroidUtils.moveFile(tempDbPath, originalDbPath) == null)
				{
					Log.e(TAG, "Unable to rename file");
					throw new IllegalStateException("Unable to move database: " + tempDbPath);
				}

				initializeDB(context, originalDbPath);
			}
		}
		finally
		{
			TrackingCursor.releaseWriteLock();
		}

	}

	public void initialize(Context context)
	{
		mContext = context;
		initializeDB(context, syncDbPath);
	}

	public boolean close()
	{
		return closeDB();
	}

	public synchronized boolean clearAll()
	{
		boolean completedMove = false;
		try
		{
			synchronized (SqlSyncBaseDao.class)
			{
				if (myDB == null) return false;
				// The table name comes from the subclass, so each DAO clears only its own table.
				myDB.execSQL("delete from " + getTableName());
			}
			completedMove = true;
		}
		catch (SQLiteException se)
		{
			se.printStackTrace();
		}

		return completedMove;
	}

	protected final synchronized SQLiteDatabase getMyDB()
	{
		return myDB;
	}

	protected abstract String getTableName();
}
