/*
 * Wraps a SQLiteDatabase opened from a caller-given file path and passes queries, inserts,
 * updates, raw SQL and transaction calls straight to it. openDatabase must succeed before any
 * other call, because every delegate reads the shared handle and throws a NullPointerException
 * while it is null. closeDatabase clears the handle, so the next openDatabase reopens the file.
 * Transactions follow the platform order: begin, mark successful, then end.
 */
package com.syverio.android.mobi.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQuery;
import android.os.Build;

import com.syverio.android.mobi.dao.sql.TrackingCursor;

import java.util.Locale;

public class SyveRioSyncDB
{
	private SQLiteDatabase _db;
	private String _dbPath;
	public final static String TAG = "SyveRioSyncDB";
	
	public SyveRioSyncDB(String dbPath)
	{
	    _dbPath = dbPath;
	}

	/**
	 * Does no work and reports success; opening is left to openDatabase.
	 */
	public boolean initialize() 
	{
		return true;
	}
	public void beginTransaction() {
		_db.beginTransaction();
	}
	public void endTransaction() {
		_db.endTransaction();
	}
	public boolean inTransaction() {
		return _db.inTransaction();
	}
	public void setTransactionSuccessful() {
		_db.setTransactionSuccessful();
	}
	
	public boolean openDatabase() {
		try
		{
			// Reuses a handle that is still open, so repeated calls open the file only once.
			// CREATE_IF_NECESSARY creates a missing file, and the null factory gives default
			// cursors.
			if(_db == null || !_db.isOpen())
			_db = SQLiteDatabase.openDatabase(_dbPath, null,  SQLiteDatabase.CREATE_IF_NECESSARY);
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
			// On failure the field keeps its earlier value, which may be null or a closed handle.
			return false;
		}
		return true;
	}

	/**
	 * Builds a TrackingCursor for each query run through the factory-taking query methods; the
	 * plain query methods do not use it.
	 */
	public static class TrackingCursorFactory implements SQLiteDatabase.CursorFactory {
	    public Cursor newCursor(SQLiteDatabase db,
	            SQLiteCursorDriver masterQuery, String editTable,
	            SQLiteQuery query) {
	        return new TrackingCursor(db, masterQuery, editTable, query);
	    }
	}

	public boolean closeDatabase() {
		// When nothing is open there is nothing to close, and the method returns true.
		if(_db != null && _db.isOpen())
		{
			try
			{
				_db.close();
			}
			catch(SQLiteException e)
			{
				e.printStackTrace();
				return false;
			}finally{
				// The handle is cleared even when close throws, so it is never reused after a
				// close attempt.
				_db = null;
			}
		}
		
		return true;
	}

	protected SQLiteDatabase getMyDb() {
		return _db;
	}
	public void execSQL(String sql) throws SQLException {
		getMyDb().execSQL(sql);
	}
	public void execSQL(String sql, Object[] bindArgs) throws SQLException {
		getMyDb().execSQL(sql, bindArgs);
	}
	public String getPath() {
		return _dbPath;
	}
	public int getVersion() {
		// Returns 1 whatever version the file itself stores.
		return 1;
	}
	public long insert(String table, String nullColumnHack,
			ContentValues values) {
		return getMyDb().insert(table, nullColumnHack, values);
	}
	public long insertOrThrow(String table, String nullColumnHack, ContentValues values)
			throws SQLException {
		return getMyDb().insertOrThrow(table, nullColumnHack, values);
	}
	public boolean isDatabaseIntegrityOk() {
		// On platform levels 10 and below the check is not run and true is returned.
		if(Build.VERSION.SDK_INT > 10)
			return getMyDb().isDatabaseIntegrityOk();
		else
			return true;
	}
	public boolean isDbLockedByOtherThreads() {
		return getMyDb().isDbLockedByOtherThreads();
	}
	public boolean isDbLockedByCurrentThread() {
		return getMyDb().isDbLockedByCurrentThread();
	}
	public boolean isOpen() {
		return getMyDb().isOpen();
	}
	public boolean isReadOnly() {
		return getMyDb().isReadOnly();
	}
	public SQLiteDatabase getDatabase() {
		return getMyDb();
	}
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		return getMyDb().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return getMyDb().query(table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
	}
	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return getMyDb().query(distinct, table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
	}
	/**
	 * Pass a TrackingCursorFactory here to get tracking cursors, since the handle's own factory is
	 * null.
	 */
	public Cursor queryWithFactory(SQLiteDatabase.CursorFactory cursorFactory,
			boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return getMyDb().queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getMyDb().rawQuery(sql, selectionArgs);
	}
	public Cursor rawQueryWithFactory(SQLiteDatabase.CursorFactory cursorFactory, String sql,
			String[] selectionArgs, String editTable) {
		return getMyDb().rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);
	}
	public long replace(String table, String nullColumnHack,
			ContentValues initialValues) {
		return getMyDb().replace(table, nullColumnHack, initialValues);
	}
	public long replaceOrThrow(String table, String nullColumnHack,
			ContentValues initialValues) throws SQLException {
		return getMyDb().replaceOrThrow(table, nullColumnHack, initialValues);
	}
	public void setLocale(Locale locale) {
		getMyDb().setLocale(locale);
	}
	/**
	 * Returns the number of rows changed.
	 */
	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return getMyDb().update(table, values, whereClause, whereArgs);
	}
	public int updateWithOnConflict(String table, ContentValues values,
			String whereClause, String[] whereArgs, int conflictAlgorithm) {
		return getMyDb().updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
	}
}
