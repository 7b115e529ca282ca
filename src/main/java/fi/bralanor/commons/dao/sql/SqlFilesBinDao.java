/*
 * Stores one row per file in local_files_bin, linking a file_id to a signature and a
 * generation_id, and answers whether a signature is already known. insert writes a new row with
 * updated set to 1, and update changes signature and generation_id for the rows matching file_id.
 * get reads by file_id, match checks by signature, and the two delete methods remove rows by
 * either key. Each write returns false when SQLite reports -1 or throws a SQLiteException, after
 * printing its trace.
 */
package fi.bralanor.commons.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import fi.bralanor.commons.dao.IFilesBinDao;

public class SqlFilesBinDao extends SqlBaseDao implements IFilesBinDao {
	private static final String TAG = "SqlFilesBinDao";
	public static final String whereFileId = "file_id = ?";
	public static final String whereSignature = "signature = ?";

	@Override
	protected String getTableName() {
		return "local_files_bin";
	}

	/**
	 * Maps the current cursor row by column name; the caller must already have moved the cursor
	 * onto a row.
	 */
	public FilesBin generateFilesBin(Cursor cFiles){
		FilesBin fb = new FilesBin();
		//"file_id, signature, generation_id, updated"
		fb.fileId = cFiles.getLong(cFiles.getColumnIndex("file_id"));
		fb.signature = cFiles.getString(cFiles.getColumnIndex("signature"));
		fb.generation_id = cFiles.getLong(cFiles.getColumnIndex("generation_id")); 
		fb.updated = cFiles.getLong(cFiles.getColumnIndex("updated"));                	
		return fb;
	}

	@Override
	public boolean insert(long fileId, String signature, long generationId){
		ContentValues args = new ContentValues();
		args.put("file_id", fileId);
		args.put("signature", signature);
		args.put("generation_id", generationId);
		// New rows always start with updated=1, and update() never changes this column.
		args.put("updated", 1);
		long res = -1;
		try {
			SQLiteDatabase db = getMyDB();
			res = db.insert(getTableName(), null, args);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return res == -1 ? false : true;
	}

	@Override
	public boolean update(FilesBin b ) {
		ContentValues args = new ContentValues();
		// A null signature leaves the stored one unchanged, while generation_id is always written;
		// for example FilesBin{fileId=7, signature=null, generation_id=3} only sets generation_id
		// to 3 for file 7.
		if (b.signature != null)
			args.put("signature", b.signature);
		args.put("generation_id", b.generation_id);
		long res=-1;
		try {
			SQLiteDatabase db = this.getMyDB();
			res = db.update(getTableName(), args, "file_id = ?",
					new String[] {String.valueOf(b.fileId)});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		// db.update returns a row count, so updating a file_id that has no row still returns true.
		return res == -1 ? false : true;    	
	}

	@Override
	public FilesBin get(long fileId) {
		FilesBin fb = null;
		Cursor cFiles = null;
		final String querySignatures = "SELECT * from local_files_bin where file_id=? ";
		try {
			cFiles = this.getMyReadDB().rawQuery(querySignatures, new String[]{String.valueOf(fileId)});
			// Only the first row for the file_id is returned, and no row yields null.
			if (cFiles!=null && cFiles.moveToNext()) {
				fb = generateFilesBin(cFiles);
 			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cFiles!=null)
				cFiles.close();
		}
		return fb;
	}

	@Override
	public boolean match(String sig) {
		boolean found = false;
		Cursor cFiles = null;
		// COUNT(*) always returns exactly one row, so found depends only on whether the count is
		// above zero.
		final String querySignatures = "SELECT COUNT(*) from local_files_bin where signature=? ";
		try {
			cFiles = this.getMyReadDB().rawQuery(querySignatures, new String[]{sig});
			String msg = null;
			if (cFiles!=null && cFiles.moveToNext()) {
				long count = cFiles.getLong(0);
				msg = String.valueOf(count);
				if (count > 0)
					found = true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cFiles!=null)
				cFiles.close();
		}
		return found;
	}

	@Override
	public boolean delete( long fileId ) {
		boolean result = true;	
		try {
			SQLiteDatabase db = this.getMyDB();
			// db.delete returns the number of rows removed, so deleting an absent file_id still
			// reports true.
			if( db.delete(getTableName(), "file_id = ?", new String[] {String.valueOf(fileId)})==-1 ) {
				result = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public boolean delete( String signature ) {
		boolean result = true;	
		try {

			SQLiteDatabase db = this.getMyDB();
			if( db.delete(getTableName(), "signature = ?", new String[] {signature})==-1 ) {
				result = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public static class FilesBin { 
		public long fileId;
		public String signature;
		public long generation_id;
		public long updated;
	}
}
