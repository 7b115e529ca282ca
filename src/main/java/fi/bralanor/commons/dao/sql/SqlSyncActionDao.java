/*
 * Persists a queue of sync actions in sync_action_tbl, each with a type, an action_id, a tbl code,
 * a params string and a creation time. insert appends rows and returns the new row id or -1,
 * update changes them with caller-built ContentValues, and delete removes them, with both update
 * and delete keyed by _id. getNextAction returns the oldest row by ascending _id, so callers work
 * through actions in insertion order and must delete a handled row before the next one comes up.
 * The list readers use the same ordering and return either all rows or those filtered by action_id
 * or by tbl, with an empty list on error.
 */
package fi.bralanor.commons.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import fi.bralanor.commons.dao.ISyncActionDao;
import fi.bralanor.commons.domain.ActionInfo;

import java.util.ArrayList;
import java.util.List;

public class SqlSyncActionDao extends SqlBaseDao implements ISyncActionDao {
	private static final String TAG = "SqlSyncActionDao";
	@Override
	protected String getTableName() {
		return "sync_action_tbl";
	}

	@Override
	public long insert( int type, long aid, int table, String params  ) {
		long result = -1;	
		ContentValues args = new ContentValues();
		args.put("type", type);
		args.put("action_id", aid); // action id
		args.put("tbl", table); // table id
		args.put("params", params); // params
		// Wall-clock milliseconds at insertion; the queue order itself comes from _id, not from
		// this value.
		args.put("_created", System.currentTimeMillis());
		try {
			SQLiteDatabase db = getMyDB();
			result = db.insert("sync_action_tbl", null, args);
			String msg = "Inserted set, row=" + result;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean update( long rowId, ContentValues args ) {
		boolean result = true;	
		try {

			SQLiteDatabase db = getMyDB();
			// db.update returns the count of changed rows, so an unknown rowId still gives true;
			// false comes only from a caught SQLiteException.
			if( db.update("sync_action_tbl", args, "_id=?", new String[] {String.valueOf(rowId)})==-1 ) {
				result = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public boolean delete( long rowId ) {
		boolean result = true;	
		try {

			SQLiteDatabase db = getMyDB();
			if( db.delete("sync_action_tbl", "_id=?", new String[] {String.valueOf(rowId)})==-1 ) {
				result = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public ActionInfo getNextAction() {
		final String query = "SELECT * from sync_action_tbl" +
		" order by _id ASC " +
		" limit 1 ";
		Cursor cursor = null; 
		try {
			SQLiteDatabase db = this.getMyReadDB();
			cursor = db.rawQuery(query, null);
			if( cursor!=null && cursor.moveToNext()) {
				// Columns are read by position, assuming the table order _id, type, action_id,
				// tbl, params, status, attempts, _created; reordering the schema would silently
				// shift these fields.
				long rowId = cursor.getInt(0);
				int type = cursor.getInt(1);
				long aid = cursor.getLong(2);
				int table = cursor.getInt(3);
				String params = cursor.getString(4);
				int status = cursor.getInt(5);
				int attempts = cursor.getInt(6);
				long created = cursor.getLong(7);
				return new ActionInfo( rowId, type, aid, table, params, created );
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if( cursor!=null )
				cursor.close();
		}
		return null;
	}
	
	@Override
	public List<ActionInfo> getActions() {
		return getActions(null);
	}

	@Override
	public List<ActionInfo> getActions(Long aid) {
		// When aid is null, both the WHERE clause and its bound argument are left out and every
		// action is returned; otherwise only rows whose action_id equals aid are returned, and for
		// example getActions(42L) binds "42".
		final String query = "SELECT * from sync_action_tbl" +
		((aid != null ? " WHERE action_id=? ": "")) +
		" order by _id ASC  ";
		Cursor cursor = null; 
		List<ActionInfo> actions = new ArrayList<ActionInfo>();
		try {
			SQLiteDatabase db = this.getMyReadDB();
			cursor = db.rawQuery(query, aid != null ? new String[]{aid.toString()} : null);
			String msg = "Found " + cursor.getCount() + " actions for id " + aid;
			while( cursor!=null && cursor.moveToNext()) {
				long rowId = cursor.getInt(0);
				int type = cursor.getInt(1);
				long sid = cursor.getLong(2);
				int table = cursor.getInt(3);
				String params = cursor.getString(4);
				int status = cursor.getInt(5);
				int attempts = cursor.getInt(6);
				long created = cursor.getLong(7);
				ActionInfo action = new ActionInfo( rowId, type, sid, table, params, created );
				actions.add( action );
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if( cursor!=null )
				cursor.close();
		}
		return actions;
	}

	@Override
	public List<ActionInfo> getActionsByTable(int tbl) {
		Cursor cursor = null; 
		List<ActionInfo> actions = new ArrayList<ActionInfo>();
		try {
			// Filters by the tbl code that was passed to insert, bound as a string, using the same
			// ascending _id order.
			final String querySets = "SELECT * from sync_action_tbl WHERE tbl=? " + 
			" order by _id ASC  " ;
			SQLiteDatabase db = this.getMyReadDB();
			cursor = db.rawQuery(querySets, new String[]{String.valueOf(tbl)});
			String msg = "Found " + cursor.getCount() + " actions for tbl " + tbl;
			while( cursor!=null && cursor.moveToNext()) {
				long rowId = cursor.getInt(0);
				int type = cursor.getInt(1);
				long aid = cursor.getLong(2);
				int table = cursor.getInt(3);
				String params = cursor.getString(4);
				int status = cursor.getInt(5);
				int attempts = cursor.getInt(6);
				long created = cursor.getLong(7);
				ActionInfo action = new ActionInfo( rowId, type, aid, table, params, created );
				actions.add( action );
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if( cursor!=null )
				cursor.close();
		}
		return actions;
	}
	
}
