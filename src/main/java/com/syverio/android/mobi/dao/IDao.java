package com.syverio.android.mobi.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * Base DAO contract. Per the docs below, a refresh unmarks all records, marks those found again,
 * then removeNonUpdated deletes what stayed unmarked.
 */
public interface IDao {
	/**
	 * SortOrder ascending
	 */
	public final static int SORTING_ASC = 0;
	/**
	 * SortOrder descending
	 */
	public final static int SORTING_DESC = 1;
	
	/**
	 * Initializes the DAO
	 * @param context
	 */
	public void initialize(Context context);
	
	/**
	 * Closes the Database access
	 * @return boolean true on success, false otherwise
	 */
	public boolean close();
	
	/**
	 * unmarks all records in the underlying table
	 */
	public boolean unmarkAll();
	
	/**
	 * clears the table.
	 */
	public boolean clearTable();
	public boolean clearAll();
	/**
	 * returns all unmarked records.
	 * @return cursor to query results
	 */
	public Cursor getUnmarked();
	
	/**
	 * Removes all records that have not been updated/found in the underlying data source
	 */
	public boolean removeNonUpdated();
	
	/**
	 * Begins database transaction
	 */
	public void beginTransaction();
	
	/**
	 * Ends database transaction
	 */
	public void endTransaction();
	
	/**
	 * sets database transaction to successful state
	 */
	public void setTransactionSuccessful();

	/**
	 * Checks if we're in a database transaction
	 */
	public boolean inTransaction();
	
	public SQLiteStatement compileStatement(String sql);
	
}
