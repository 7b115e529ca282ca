/*
 * Defines the uploadFileList SQLite table, whose rows pair a file id with a profile id along with
 * upload state, retry count and per-upload metadata, and keeps its schema in step with the
 * database version. A new install gets every column from the full definition through onCreate.
 * onUpgrade adds the columns introduced after the old version with ALTER TABLE and then calls
 * onCreate.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class ServerUploadsDB implements IDBTable {
	// All the columns of this table.

	public static final String KEY_ID = "_id";
	public static final String KEY_FILEID = "fileid";
	public static final String KEY_PROFILEID = "profileid";
	public static final String KEY_UPLOADED = "uploaded";
	public static final String KEY_EVENT_LOG_PATH = "event_log_path";
	public static final String KEY_RETRY_COUNT = "retry_count";
	public static final String KEY_SIGNATURE = "signature";
	public static final String KEY_MAC = "mac";
	public static final String KEY_TAR_SIZE = "tar_size";
	public static final String KEY_PRIORITY = "priority";
	public static final String KEY_TYPE = "type";
	public static final String KEY_PAYLOAD = "payload";
	public static final String KEY_FLAGS = "flags";

	// Column added in version 70
	public static final String KEY_PATH = "path";

	// Column added in version 73
	public static final String KEY_LAST_ERROR = "last_error";

	// Columns added in version 75
	public static final String KEY_DESC = "description";
	public static final String KEY_SET = "set_name";
	public static final String KEY_TAGS = "tags";
	public static final String KEY_PRIVACY = "privacy";
	public static final String KEY_PHOTO_SIZE = "photo_size";

	// Column added in version 82
	public static final String KEY_DATE_TAKEN = "date_taken";
	
	public static final String TAG = "ServerUploadsDB";

	public static final String UPLOAD_FILE_LIST_TABLE_NAME = "uploadFileList";
	
	/**
	 * Every column that onUpgrade adds appears here with the same type and default, but the column
	 * order can differ. For example, last_error comes after photo_size in a fresh table, but
	 * before description in a table upgraded from version 72. Defaults are written as quoted text
	 * such as '0' and '-1', and with integer affinity SQLite stores them as the integers 0 and -1.
	 */
	public static final String UPLOAD_TRACKING_FILE_LIST_DEF = UPLOAD_FILE_LIST_TABLE_NAME + " ( "
	+ KEY_ID + "              integer             primary key autoincrement,"
	+ KEY_FILEID + "           integer             not null, "
	+ KEY_PROFILEID + "        integer             not null, "
	+ KEY_UPLOADED + "         integer             not null, "
	+ KEY_EVENT_LOG_PATH + "   varchar(255),"
	+ KEY_RETRY_COUNT + "      integer default '0' not null, "
	+ KEY_SIGNATURE + "        char(32), "
	+ KEY_MAC + "              char(17), "
	+ KEY_TAR_SIZE + "         integer, "
	+ KEY_PRIORITY + "         integer default '-1' null, "
	+ KEY_TYPE + "             integer default '-1' null, "
	+ KEY_PAYLOAD + "          varchar(255), "
	+ KEY_FLAGS + "            integer default '0' not null,"
	+ KEY_PATH + "             varchar(255), "
	+ KEY_DESC + "      varchar(255), "
	+ KEY_SET + "         varchar(255), "
	+ KEY_TAGS + "             varchar(255), "
	+ KEY_PRIVACY + "          integer default '0' not null, "
	+ KEY_PHOTO_SIZE + "       integer default '0' not null, "
	+ KEY_LAST_ERROR + "       integer default '0' not null, "
	+ KEY_DATE_TAKEN + "       integer default '0' not null "
	+ " );";
	
	@Override
	public String getTableName() {
		return UPLOAD_FILE_LIST_TABLE_NAME;
	}

	@Override
	public String getTableDefinition() {
		return UPLOAD_TRACKING_FILE_LIST_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + UPLOAD_TRACKING_FILE_LIST_DEF);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		// Each block runs when the step from oldversion to newversion crosses its version number,
		// so the blocks apply in ascending order and several can run in one call. From 72 to 80
		// only the 73 and 75 blocks run; from 63 to 82 all five run.
		if ((oldversion < 64) && (newversion >= 64)) {
			// SQLite allows adding a NOT NULL column only when it has a non-null default. That is
			// why the flags, last_error, privacy, photo_size and date_taken additions all carry
			// default '0', and existing rows take that value.
			db.execSQL("ALTER TABLE " + UPLOAD_FILE_LIST_TABLE_NAME + " ADD " + KEY_FLAGS
					+ " integer default '0' not null");

		}
		
		if ((oldversion < 70) && (newversion >= 70)) {
			db.execSQL("ALTER TABLE " + UPLOAD_FILE_LIST_TABLE_NAME + " ADD " + KEY_PATH
					+ " varchar(255)");

		}
		
		if ((oldversion < 73) && (newversion >= 73)) {
			db.execSQL("ALTER TABLE " + UPLOAD_FILE_LIST_TABLE_NAME + " ADD " + KEY_LAST_ERROR
					+ " integer default '0' not null");

		}
		
		if ((oldversion < 75) && (newversion >= 75)) {
			db.execSQL("ALTER TABLE " + UPLOAD_FILE_LIST_TABLE_NAME + " ADD " + KEY_DESC
					+ " varchar(255)");
			db.execSQL("ALTER TABLE " + UPLOAD_FILE_LIST_TABLE_NAME + " ADD " + KEY_SET
					+ " varchar(255)");
			db.execSQL("ALTER TABLE " + UPLOAD_FILE_LIST_TABLE_NAME + " ADD " + KEY_TAGS
					+ " varchar(255)");
			db.execSQL("ALTER TABLE " + UPLOAD_FILE_LIST_TABLE_NAME + " ADD " + KEY_PRIVACY
					+ " integer default '0' not null");
			db.execSQL("ALTER TABLE " + UPLOAD_FILE_LIST_TABLE_NAME + " ADD " + KEY_PHOTO_SIZE
					+ " integer default '0' not null");		
			
		}

		if ((oldversion < 82) && (newversion >= 82)) {
			db.execSQL("ALTER TABLE " + UPLOAD_FILE_LIST_TABLE_NAME + " ADD " + KEY_DATE_TAKEN
					+ " integer default '0' not null");
		}

		// Always do it last
		onCreate(db);
	}

}
