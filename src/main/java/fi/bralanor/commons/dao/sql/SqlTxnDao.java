/*
 * Keeps the last transaction id in the single-row txn table of the main database and reads its
 * counterpart from the attached syncdb database. getTxn and getSyncTxn return 0 when no row is
 * found, and getTxn also rebuilds an empty table with one row holding 0. setTxn writes the value
 * into the row whose rowid is 1.
 */
package fi.bralanor.commons.dao.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import fi.bralanor.commons.dao.ITxnDao;

public class SqlTxnDao extends SqlBaseDao implements ITxnDao
{
	public static final String TAG = "SqlTxnDao";
	@Override
	protected String getTableName() {
		return "txn";
	}
	
	@Override
	public long getTxn(){
		long txn = 0;
		Cursor cTxn=null;
		try {
			SQLiteDatabase db = getMyDB();
			cTxn = db.rawQuery("select last_txn_id from txn",null);
			if (cTxn == null)
				return 0;
			if (cTxn.moveToNext())
				txn = cTxn.getLong(0);
			else {
				// Reached only when moveToNext finds no row; the table is cleared through
				// clearAll, reseeded with a single row holding 0, and 0 is returned.
				if (cTxn.getCount()==0 || cTxn.getCount()>1) {
					Log.e("SqlTxnDao", "Txn tbl invalid, repair db");
					clearAll();
					db.execSQL("insert into txn values(0)");
					return 0;
				}
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			if (cTxn!=null)
				cTxn.close();
		}
		return txn;
	}
	
	@Override
	public long getSyncTxn(){
		long txn = 0;
		Cursor cTxn=null;
		try {
			SQLiteDatabase db = getMyDB();
			cTxn = db.rawQuery("select last_txn_id from syncdb.txn",null);
			if (cTxn == null)
				return 0;
			if (cTxn.moveToNext())
				txn = cTxn.getLong(0);
			else {
				if (cTxn.getCount()==0) {
					Log.e("SqlTxnDao", "Txn tbl invalid, repair db");
					return 0;
				}
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			if (cTxn!=null)
				cTxn.close();
		}
		return txn;
	}

	@Override
	public void setTxn(long txn) {
		try {
			SQLiteDatabase db = this.getMyDB();
			// The id is concatenated into the SQL, and only the row with rowid 1 is changed, so
			// any other row keeps its value.
			String query = "update "+getTableName()+" set last_txn_id="+txn+" where rowid=1";
			db.execSQL(query);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
	}
}
