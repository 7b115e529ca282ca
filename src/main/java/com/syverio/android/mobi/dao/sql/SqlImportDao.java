/*
 * Records imported files in importTbl under two keys, a file id and a signature. insert adds a
 * row. The query overloads fetch the first row matching either key through a bound parameter and
 * map it with generateFullImport. The delete overloads remove rows by either key. Every method
 * opens and closes its own cursor and reports failure through its return value (false or null)
 * rather than by throwing.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.syverio.android.mobi.dao.IImportDao;

public class SqlImportDao extends SqlBaseDao implements IImportDao
{

	/**
	 * As an inner class, each ImportInfo needs an enclosing SqlImportDao instance, which the
	 * generate methods supply.
	 */
	public class ImportInfo
	{
		public long fileId;
		public String signature;
		public String path;
	}

	@SuppressWarnings("unused")
	private static final String TAG = "SqlImportDao";

	public SqlImportDao()
	{

	}

	@Override
	protected String getTableName()
	{
		return "importTbl";
	}

	/**
	 * Columns are looked up by name, so this works whatever the column order of the cursor.
	 */
	public ImportInfo generateImport(Cursor cur)
	{
		ImportInfo importInfo = new ImportInfo();
		importInfo.fileId = cur.getLong(cur.getColumnIndex("file_id"));
		importInfo.signature = cur.getString(cur.getColumnIndex("signature"));
		importInfo.path = cur.getString(cur.getColumnIndex("path"));
		return importInfo;
	}

	//Relies on the column order of the import table: file_id, signature, path
	public ImportInfo generateFullImport(Cursor cur)
	{
		ImportInfo importInfo = new ImportInfo();
		importInfo.fileId = cur.getLong(0);
		importInfo.signature = cur.getString(1);
		importInfo.path = cur.getString(2);
		return importInfo;
	}

	@Override
	public boolean insert(long fileId, String signature, String path)
	{

		ContentValues values = new ContentValues();
		values.put("file_id", fileId);
		values.put("signature", signature);
		values.put("path", path);

		long rowInserted = -1;
		try
		{
			// Any SQLiteException is logged as a duplicate file and leaves rowInserted at -1, so
			// the method returns false.
			rowInserted = getMyDB().insert("importTbl", null, values);
		}
		catch (SQLiteException ste)
		{
			Log.i(TAG, "File already in import table: " + fileId);
		}

		return (rowInserted != -1) ? true : false;
	}

	@Override
	public ImportInfo query(long fileId)
	{
		ImportInfo importInfo = null;
		Cursor cur = null;

		try
		{
			String SQL = "SELECT * FROM importTbl WHERE file_id=?";
			// Bound arguments are strings, so the id is passed as its decimal text.
			cur = getMyDB().rawQuery(SQL, new String[]{String.valueOf(fileId)});
			if (null == cur) return importInfo;

			// Only the first matching row is read; any further matches are ignored.
			if (cur.moveToNext()) importInfo = generateFullImport(cur);

		}
		catch (SQLiteException ste)
		{
			ste.printStackTrace();
		}
		finally
		{
			if (null != cur) cur.close();
		}

		return importInfo;
	}

	@Override
	public ImportInfo query(String sig)
	{
		ImportInfo importInfo = null;
		Cursor cur = null;

		try
		{
			String SQL = "SELECT * FROM importTbl WHERE signature=?";
			cur = getMyDB().rawQuery(SQL, new String[]{sig});
			if (null == cur) return importInfo;

			if (cur.moveToNext()) importInfo = generateFullImport(cur);

		}
		catch (SQLiteException ste)
		{
			ste.printStackTrace();
		}
		finally
		{
			if (null != cur) cur.close();
		}

		return importInfo;
	}

	@Override
	public boolean delete(long fileId)
	{
		boolean success = true;

		try
		{
			int rc = getMyDB().delete("importTbl", "file_id=?", new String[]{String.valueOf(fileId)});
			// rc is the number of rows deleted, so deleting nothing still returns true; only an
			// exception makes the result false.
			if (rc == -1) success = false;
		}
		catch (SQLiteException ste)
		{
			ste.printStackTrace();
			success = false;
		}

		return success;
	}

	@Override
	public boolean delete(String signature)
	{
		boolean success = true;

		try
		{
			int rc = getMyDB().delete("importTbl", "signature=?", new String[]{signature});
			if (rc == -1) success = false;
		}
		catch (SQLiteException ste)
		{
			ste.printStackTrace();
			success = false;
		}

		return success;
	}
}
