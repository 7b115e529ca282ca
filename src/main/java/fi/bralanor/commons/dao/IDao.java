package fi.bralanor.commons.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Base contract for every DAO. unmarkAll, mark and removeNonUpdated form a mark-and-sweep: reset
 * all records, mark those still present, then delete the rest. SORTING_ASC and SORTING_DESC are
 * sort codes used by sorting parameters.
 */
public interface IDao {
	static final int SORTING_ASC			= 0;
	static final int SORTING_DESC			= 1;

	/**
	 * Flags DB queries to 'transaction mode'
	 */
	public void beginTransaction();
	
	/**
	 * End transaction flag
	 */
	public void endTransaction();
	
	/**
	 * Mark DB state successful
	 */
	public void setTransactionSuccessful();
	
	/**
	 * Is current connection in 'transaction mode'
	 */
	public boolean inTransaction();
	
	/**
	 * Initialize with the given database
	 * @param db
	 */
	public void initialize(SQLiteDatabase db);
	
	/**
	 * Compiles an SQL sentence into a statement and returns it 
	 * @param sql
	 * @return
	 */
	public SQLiteStatement compileStatement(String sql);
	
	/**
	 * Clear table data from all records
	 * @return
	 */
	public boolean clearTable();
	
	/**
	 * Mark all records to 'reset' state
	 * @return
	 */
	public boolean unmarkAll();
	
	/**
	 * Delete all records marked as 'reset' state
	 * @return
	 */
	public boolean removeNonUpdated();
	
	/**
	 * Close DB connection
	 * @return
	 */
	public boolean close();
	
	/**
	 * Resets table and DB cache for this DAO layer
	 * @return
	 */
	public boolean clearAll();
	
	/**
	 * Get reset state records
	 * @return
	 */
	public Cursor getUnmarked();
	
}
