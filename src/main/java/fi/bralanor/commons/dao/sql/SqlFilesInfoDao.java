/*
 * Keeps per-file image data (width, height and face_pt) in file_info, keyed by _id. insert acts as
 * an upsert: it calls exists, which counts the rows for the id, and then either updates that row
 * or inserts a new one, writing only the non-null arguments. getFileInfo reads one row back
 * through generateFileInfo and returns null when the id is absent or a SQLiteException occurs.
 */
package fi.bralanor.commons.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import fi.bralanor.commons.dao.IFilesInfoDao;

public class SqlFilesInfoDao extends SqlBaseDao implements IFilesInfoDao {
	private static final String TAG = "SqlFilesInfoDao";
	public static final String whereFileId = "_id = ?";
	public static final String queryFileInfo = "select * from file_info where _id=?";
	public static final String countFiles = "select count(*) from file_info where _id=?";

	@Override
	protected String getTableName() {
		return "file_info";
	}
	
	/**
	 * A non-static inner class, so each FileInfo is tied to an enclosing SqlFilesInfoDao instance,
	 * which is how generateFileInfo creates it.
	 */
	public class FileInfo { 	
		public long fileId;
		public int width;
		public int height;
		public long facePt;
	}
	
	public FileInfo generateFileInfo(Cursor cursor){
		FileInfo finfo = new FileInfo();
		finfo.fileId = cursor.getLong(cursor.getColumnIndex("_id"));
		finfo.width = cursor.getInt(cursor.getColumnIndex("width"));
		finfo.height = cursor.getInt(cursor.getColumnIndex("height"));
		finfo.facePt = cursor.getLong(cursor.getColumnIndex("face_pt"));
		
		return finfo;
	}
	
	@Override
	public boolean insert(long fileId, Integer width, Integer height, Long facePt){
		ContentValues args = new ContentValues();
		args.put("_id", fileId);
		// Omitted values keep their stored value on update and get the column default or NULL on
		// insert; for example insert(5, 640, null, null) on an existing row 5 changes only width.
		if (width!=null)
			args.put("width", width);
		if (height!=null)
			args.put("height", height);
		if (facePt!=null)
			args.put("face_pt", facePt);
		long res = -1;
		// exists returns false both for a missing row and after a caught SQLiteException, and
		// either case leads to the insert branch.
		boolean exists = exists(fileId);
		try {
			SQLiteDatabase db = getMyDB();
			if (exists)
				res = db.update("file_info", args,
						"_id="+fileId, null);
			else
				res = db.insert("file_info", null, args);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return res == -1 ? false : true;
	}
	
	public boolean exists(long fileId) {
		boolean exists = false;
		Cursor cFileInfoCount = null;
		try {
			SQLiteDatabase db = this.getMyDB();
			cFileInfoCount = db.rawQuery(SqlFilesInfoDao.countFiles, new String[]{String.valueOf(fileId)});
			String msg;
			if (cFileInfoCount!=null && cFileInfoCount.moveToNext()) {
				int count = cFileInfoCount.getInt(0);
				msg = String.valueOf(count);
				if (count > 0)
					exists = true;
				else
					exists = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cFileInfoCount!=null)
				cFileInfoCount.close();
		}
		return exists;
	}
	
	@Override
	public FileInfo getFileInfo( long fileId){
		Cursor cFiles = null;
		try {
			SQLiteDatabase db = getMyDB();
			cFiles = db.rawQuery(SqlFilesInfoDao.queryFileInfo, new String[]{String.valueOf(fileId)});
		if (cFiles!=null && cFiles.moveToNext()) {
			// Returning inside try still runs finally, which closes the cursor after
			// generateFileInfo has copied the values out.
			return generateFileInfo(cFiles);
		}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cFiles!=null)
				cFiles.close();
		}
		return null;		
	}

	@Override
	public boolean delete( long fileId ) {
		boolean result = true;	
		try {
			SQLiteDatabase db = getMyDB();
			if( db.delete(getTableName(), "_id = ?", new String[] {String.valueOf(fileId)})==-1 ) {
				result = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}    
}
