/*
 * Defines the onlineTracker SQLite table as column-name constants plus one definition string, and
 * exposes them through the IDBTable methods. The definition string is a fragment that begins with
 * the table name. onCreate prefixes it with a create-if-not-exists clause. onUpgrade only calls
 * onCreate, so an existing table keeps its columns across version changes, and a missing table is
 * built from the current definition.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class OnlineTrackingDB implements IDBTable
{
	public static final int OT_SOURCE_VIEW = 1;
	public static final int OT_SOURCE_PICASA = 2;

	public static final String TAG = "OnlineTrackingDB";
	public static final String ONLINE_TRACKING_TABLE_NAME = "onlineTracker";

	/**
	 * _id and the other underscored names (_data, _display_name, _size) are the same column names
	 * Android's MediaStore uses, as are date_added, datetaken, mime_type, title and orientation.
	 */
	public static final String KEY_ID = "_id";

	// KEY_PATH is the mapped file path for the local files
	public static final String KEY_PATH = "_data";

	public static final String KEY_MEDIA_TYPE = "media_type";

	// Signature calculated for the file
	public static final String KEY_SIGNATURE = "signature";

	// ServerFileId for the file
	public static final String KEY_SERVER_ID = "server_file_id";

	public static final String KEY_DATE_MODIFIED = "date_modified";

	public static final String KEY_DATE_TAKEN = "datetaken";
	
	// source of online tracking entry
	public static final String KEY_SOURCE = "online_source";

	public static final String KEY_DISPLAY_NAME = "_display_name";

	public static final String KEY_FILESIZE = "_size";

	public static final String KEY_TITLE = "title";

	// MIME_TYPE ( image/jpeg video/avi etc)
	public static final String KEY_MIME_TYPE = "mime_type";

	// MAC address
	public static final String KEY_MAC = "mac";

	public static final String KEY_UPLOADDATE = "date_added";

	// Picasa urls for thumbnails
	public static final String KEY_THUMB_TINY = "thumb_url_tiny";
	public static final String KEY_THUMB_SMALL = "thumb_url_small";
	public static final String KEY_THUMB_MEDIUM = "thumb_url_medium";
	public static final String KEY_THUMB_LARGE = "thumb_url_large";
	public static final String KEY_THUMB_XLARGE = "thumb_url_xlarge";
	
	public static final String KEY_MINI_THUMB_MAGIC = "mini_thumb_magic";

	// All the GPS positionial fields
	public static final String KEY_LAT = "latitude";
	public static final String KEY_LNG = "longitude";
	public static final String KEY_ALT = "alt";
	public static final String KEY_CITY = "city";
	public static final String KEY_STATE = "state";
	public static final String KEY_COUNTRY = "country";

	public static final String KEY_ERRORS = "errors";

	public static final String KEY_FILENAME = "filename";

	// Image description field
	public static final String KEY_DESCRIPTION = "description";

	// Orientation of the image
	public static final String KEY_ORIENTATION = "orientation";

	/**
	 * Holds only the part after "create table": the table name, the parenthesised column list and
	 * a trailing semicolon, so anyone using getTableDefinition must add the create clause.
	 * server_file_id is unique and not null, so inserting a second row with the same server id
	 * fails with a constraint error. picasa_id and is_private appear only here and have no key
	 * constant. errors is declared with no type, so SQLite stores its values without converting
	 * them.
	 */
	public static final String ONLINE_TRACKING_TABLE_DEF = ONLINE_TRACKING_TABLE_NAME + " ( "
			+ KEY_ID + "              integer             primary key autoincrement, "
			+ KEY_DATE_MODIFIED + "    integer             not null, "
			+ KEY_DATE_TAKEN + "        integer             not null, "
			+ KEY_DISPLAY_NAME + "     integer             not null, "
			// MIME_TYPE ( image/jpeg video/avi etc)
			+ KEY_MIME_TYPE + "        varchar(50)         not null, "
			+ KEY_FILESIZE + "            integer             , "
			+ KEY_TITLE + "            integer             , "
			// Signature calculated for the file
			+ KEY_SIGNATURE + "        char(32)            not null,"
			// source of online tracking entry
			+ KEY_SOURCE + "    integer             not null, "
			// ServerFileId for the file
			+ KEY_SERVER_ID + "   integer             unique not null, "
			+ KEY_PATH + "            varchar(255)        , "
			+ KEY_MEDIA_TYPE + "       integer             not null, "
			+ KEY_UPLOADDATE + "      integer              not null, "
			+ "picasa_id" + "        integer             , "
			+ KEY_MINI_THUMB_MAGIC + " integer             , "

			// MAC address
			+ KEY_MAC + "              char(17)            , "
			+ KEY_ERRORS + "                               , "
			// Picasa urls for thumbnails
			+ KEY_THUMB_TINY + "   varchar(255)        , "
			+ KEY_THUMB_SMALL + "  varchar(255)        , "
			+ KEY_THUMB_MEDIUM + " varchar(255)        , "
			+ KEY_THUMB_LARGE + "  varchar(255)        , "
			+ KEY_THUMB_XLARGE + "  varchar(255)       , "

			// Location related fields
			+ KEY_LAT + "         integer             , "
			+ KEY_LNG + "        integer             , "
			+ KEY_ALT + "              integer             , "
			+ KEY_CITY + "             varchar(50)         , "
			+ KEY_STATE + "            varchar(50)         , "
			+ KEY_COUNTRY + "          varchar(50)         , "

			// Some more bits
			+ KEY_FILENAME + "         varchar(100)        , "
			+ KEY_DESCRIPTION + "      varchar(255)        , "
			+ KEY_ORIENTATION + "      integer             , "
			+ "is_private" + "       integer             "
			+ " );";
	
	/**
	 * Both sort constants equal the column names datetaken and date_added, so they work directly
	 * as an ORDER BY clause, and with no direction keyword SQLite sorts ascending.
	 */
	public static final String SORT_ORDER_DATE_TAKEN = "datetaken";

	public static final String SORT_ORDER_DATE_ADDED = "date_added";
	
	@Override
	public String getTableName()
	{
		return ONLINE_TRACKING_TABLE_NAME;
	}

	@Override
	public String getTableDefinition()
	{
		return ONLINE_TRACKING_TABLE_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The "if not exists" clause makes this a no-op when the table is already present, which
		// is what lets onUpgrade call it on every version change.
		db.execSQL("create table if not exists " + ONLINE_TRACKING_TABLE_DEF);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion)
	{
		// No migration happens here: a table created under an older definition keeps its old
		// columns, and only a missing table is created with the current one.
		onCreate(db);
	}
	
	

}
