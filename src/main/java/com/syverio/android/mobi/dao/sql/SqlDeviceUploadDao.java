/*
 * Records uploads in the deviceUploads table, with rows matched by their signature. addUpload
 * inserts a row and writes the new row id back into the upload. The updateUpload overloads and
 * deleteUpload find rows by signature. Reads go through doGetUploads, which turns each row into a
 * SyveRioCardUpload keyed by signature. The first updateUpload checks uploadInDatabase before
 * writing, so it never creates rows.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.syverio.android.mobi.dao.IDeviceUploadDao;

import fi.bralanor.card.SyveRioCardUpload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SqlDeviceUploadDao extends SqlBaseDao implements IDeviceUploadDao {

	private final String TAG = "SqlDeviceUploadDao";

	public static final String UPLOAD_SEL = "SELECT signature from deviceUploads"
				+ " where signature= '";
	
	@Override
	protected String getTableName() {
		return "deviceUploads";
	}

	@Override
	public boolean addUpload(SyveRioCardUpload deviceUpload) {
		boolean success = true;
		long deviceUploadId;

		ContentValues values = new ContentValues();
		values.put("signature", deviceUpload.getSignature());
		values.put("mac", deviceUpload.getMac());
		values.put("size", deviceUpload.getFileSize());
		String filename = deviceUpload.getFileName();
		if (filename == null) {
			filename = "";
		}
		values.put("filename", filename);
		values.put("sync_status", deviceUpload.getSyncStatus());
		values.put("transfer_start_time", deviceUpload.getTransferStartTime());
		values.put("flags", deviceUpload.getFlags());
		values.put("completed", (deviceUpload.isComplete() ? 1 : 0));

		deviceUploadId = getMyDB().insert("deviceUploads", null, values);
		deviceUpload.setFileId((int)deviceUploadId);
		success = (deviceUploadId == -1 ? false : true);

		return success;
	}

	@Override
	public SyveRioCardUpload getUpload(String signature) {
		// a null signature is looked up as the text "null"
		Map<String, SyveRioCardUpload> map = doGetUploads("where signature = ?",
					new String[] { String.valueOf(signature) });
		return map.get(signature);
	}

	/**
	 * Returns true when the query returns at least one row for the signature; only the cursor
	 * count is checked, not the row contents.
	 */
	public boolean uploadInDatabase(String signature) {
		boolean success = false;
		int unionItemCount = 0;
		Cursor c = null;

		// a null signature is looked up as the text "null"
		c = getMyDB().rawQuery("SELECT signature from deviceUploads where signature=?",
					new String[] { String.valueOf(signature) });
		if (c == null) {
			success = false;
		} else {
			unionItemCount = c.getCount();
			success = (unionItemCount > 0) ? true : false;
			c.close();
		}

		return success;
	}

	@Override
	public Map<String, SyveRioCardUpload> getUploads() {
		return doGetUploads("", null);
	}

	@Override
	public boolean updateUpload(SyveRioCardUpload deviceUpload) {
		boolean success = false;
		if (uploadInDatabase(deviceUpload.getSignature())) {
			ContentValues values = new ContentValues();

			values.put("size", deviceUpload.getFileSize());
			String filename = deviceUpload.getFileName();
			if (filename == null) {
				filename = "";
			}
			values.put("filename", filename);
			values.put("sync_status", deviceUpload.getSyncStatus());
			values.put("flags", deviceUpload.getFlags());
			values.put("transfer_start_time",
						deviceUpload.getTransferStartTime());
			values.put("completed", (deviceUpload.isComplete() ? 1 : 0));
			success = (getMyDB().update("deviceUploads", values,
						"signature=?", new String[] { deviceUpload.getSignature() }) == -1 ? false
						: true);
		}

		return success;
	}

	@Override
	public boolean updateUpload(SyveRioCardUpload deviceUpload,
				Map<String, Object> updatedValues) {
		boolean success = false;
		ContentValues values = new ContentValues();
		Set<Entry<String, Object>> set = updatedValues.entrySet();
		Iterator<Entry<String, Object>> itr = set.iterator();
		Entry<String, Object> entry = null;
		Object val = null;
		while (itr.hasNext()) {
			entry = itr.next();
			val = entry.getValue();
			if (val instanceof String) {
				values.put(entry.getKey(), val.toString());
			} else if (val instanceof Integer) {
				values.put(entry.getKey(),
							Integer.parseInt(val.toString()));
			} else if (val instanceof Boolean) {
				values.put(entry.getKey(),
							Boolean.parseBoolean(val.toString()));
			}
		}
		success = (getMyDB()
					.update("deviceUploads",
								values,
								"signature = ?",
								new String[] { deviceUpload
														.getSignature() }) != -1 ? true : false);
		return success;
	}

	@Override
	public boolean deleteUpload(String signature) {
		boolean success = false;
		try {
			int returnVal = getMyDB().delete("deviceUploads",
						"signature=?", new String[] { signature });
			success = (returnVal != -1 ? true : false);
		} catch (SQLiteException se) {
			se.printStackTrace();
		}
		return success;
	}

	/**
	 * whereClause is appended after the table name, so it must either begin with where or be empty
	 * to read all rows; selectionArgs bind its ? placeholders. Rows are visited by position and
	 * stored by signature, so with duplicate signatures the last row read wins. A SQLiteException
	 * returns the rows gathered so far.
	 */
	private Map<String, SyveRioCardUpload> doGetUploads(String whereClause, String[] selectionArgs) {
		Map<String, SyveRioCardUpload> map = new HashMap<String, SyveRioCardUpload>();
		Cursor c = null;
		try {
			c = getMyDB()
						.rawQuery(
									"SELECT _id, filename, signature, mac, size, sync_status, flags, completed, transfer_start_time from deviceUploads "
												+ whereClause, selectionArgs);
			if (c == null) {
				return map;
			}

			int count = c.getCount();
			for (int i = 0; i < count; i++) {
				if (c.moveToPosition(i) == true) {
					SyveRioCardUpload deviceUpload = new SyveRioCardUpload();
					deviceUpload
								.setFileId(c.getInt(c
											.getColumnIndex("_id")));
					deviceUpload.setSignature(c.getString(c
								.getColumnIndex("signature")));
					deviceUpload.setMac(c.getString(c
								.getColumnIndex("mac")));
					deviceUpload.setFileName(c.getString(c
								.getColumnIndex("filename")));
					deviceUpload.setFileSize(c.getInt(c
								.getColumnIndex("size")));
					deviceUpload
								.setSyncStatus(c.getInt(c
											.getColumnIndex("sync_status")));
					deviceUpload.setFlags(c.getInt(c
								.getColumnIndex("flags")));
					deviceUpload
								.setTransferStartTime(c.getLong(c
											.getColumnIndex("transfer_start_time")));

					// completed is true only for the stored value 1, which matches the 1 or 0
					// written by addUpload and updateUpload.
					deviceUpload
								.setComplete((c.getInt(c
											.getColumnIndex("completed"))) == 1);
					map.put(deviceUpload.getSignature(), deviceUpload);
				}
			}
			c.close();
		} catch (SQLiteException se) {
			se.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return map;
	}
}
