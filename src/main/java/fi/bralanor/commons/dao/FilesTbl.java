/*
 * Defines the local_files SQLite table for media records, creates and migrates it, and turns
 * cursor rows into MediaFileInfo objects. onCreate runs the create statement built from
 * FILES_TABLE_DEF and then createIndex. onUpgrade starts by calling onCreate and then applies the
 * per-version column and index steps. The three reader methods depend on the column order of
 * FILES_TABLE_DEF: two take positions 0 to 22 straight from it, while generateMediaFileInfo looks
 * most columns up by name. Width, height and face point are not columns of this table, and they
 * are read only when the cursor carries them.
 */
package fi.bralanor.commons.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fi.bralanor.commons.domain.MediaFileInfo;

public class FilesTbl implements IDBTable {
	public static final String TAG = "FilesTbl";
	
	public static final String FILES_TABLE_NAME = "local_files";

	/**
	 * These redeclare the IDBTable constants of the same names with the same values; _GEN_ID also
	 * equals KEY_FILE_GEN_ID, and _CREATED_ON equals KEY_FILE_CREATED.
	 */
	public static final String _GEN_ID = "generation_id";
	public static final String _CREATED_ON = "__created_on";

	public final static String KEY_FILE_SIGNATURE = "signature";
	public final static String KEY_FILE_NAME = "name";
	public final static String KEY_FILE_TYPE = "type";
	public final static String KEY_FILE_FLAGS = "flags";
	public final static String KEY_FILE_DURATION = "duration";
	public final static String KEY_FILE_LAT = "lat";
	public final static String KEY_FILE_LNG = "lng";
	public final static String KEY_FILE_CITY = "city";
	public final static String KEY_FILE_STATE = "state";
	public final static String KEY_FILE_COUNTRY = "country";
	public final static String KEY_FILE_PT_INTEREST = "point_of_interest";
	public final static String KEY_FILE_ATTR = "attr";
	public final static String KEY_FILE_GEN_ID = "generation_id";
	public final static String KEY_FILE_DATE_TAKEN = "date_time_taken";
	public final static String KEY_FILE_FAVORITE = "favorite";
	public final static String KEY_FILE_UPDATED = "updated";
	public final static String KEY_FILE_IMAGES_RETRIEVED = "images_retrieved";
	public final static String KEY_FILE_MEDIASTORE_ID = "mediastore_id";
	public final static String KEY_FILE_ORIG_PATH = "orig_path";
	public final static String KEY_FILE_MEDIA_URL = "media_url";
	public final static String KEY_FILE_ASPECT_RATIO = "aspect_ratio";
	/**
	 * This has two leading underscores, while IPhotoDao.KEY_FILE_CREATED has one, so only this
	 * constant names the table's column.
	 */
	public final static String KEY_FILE_CREATED = "__created_on";

	/**
	 * Holds the table name and column list without the create keywords, which onCreate prepends.
	 * The column order fixes the positions used by the positional readers: _id is 0, signature 1,
	 * date taken 6, lat 7, favorite 16 and aspect ratio 22. Only lat, lng, the place and attr
	 * texts, created, mediastore id, original path and media url may be null.
	 */
	public static final String FILES_TABLE_DEF = FILES_TABLE_NAME
			+ " ( "
			+ _ID
			+ " integer not null primary key autoincrement, "
			+ KEY_FILE_SIGNATURE + " text not null, "
			+ KEY_FILE_NAME + " text not null, "
			+ KEY_FILE_TYPE + " integer not null, "
			+ KEY_FILE_FLAGS + " integer not null, "
			+ KEY_FILE_DURATION + " real not null, "
			+ KEY_FILE_DATE_TAKEN + " integer not null, "
			+ KEY_FILE_LAT + " real , "
			+ KEY_FILE_LNG + " real , "
			+ KEY_FILE_CITY + " text, " + KEY_FILE_STATE + " text, "
			+ KEY_FILE_COUNTRY + " text, " + KEY_FILE_PT_INTEREST
			+ " text, " + KEY_FILE_ATTR + " text, " + KEY_FILE_GEN_ID
			+ " integer not null, " + KEY_FILE_CREATED
			+ " integer, " + KEY_FILE_FAVORITE + " integer not null, "
			+ KEY_FILE_UPDATED + " integer not null, "
			+ KEY_FILE_IMAGES_RETRIEVED + " integer not null, "
			+ KEY_FILE_MEDIASTORE_ID + " integer, "
			+ KEY_FILE_ORIG_PATH + " varchar(255), "
			+ KEY_FILE_MEDIA_URL + " text, "
			// 0-portrait, 1-landscape, 2-pano
			+ KEY_FILE_ASPECT_RATIO + " integer default '0' not null"
			+ " );";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The if-not-exists clause makes this a no-op on an existing table, which lets onUpgrade
		// call it on every upgrade.
		db.execSQL("create table if not exists " + FILES_TABLE_DEF);
		createIndex(db);
	}

	/**
	 * Creates indexes on signature, on type, and on date taken in both directions. Each statement
	 * is idempotent, so calling it again after dropIndex or on an existing schema changes nothing.
	 */
	public static void createIndex(SQLiteDatabase db) {
		db.execSQL("create index if not exists local_files_table__idx1 on "
				+ FILES_TABLE_NAME
				+ " (" + KEY_FILE_SIGNATURE + ") ");
		db.execSQL("create index if not exists local_files_table__idx2 on "
				+ FILES_TABLE_NAME + " (" + KEY_FILE_TYPE + ") ");
		db.execSQL("create index if not exists local_files_table__idx3 on "
				+ FILES_TABLE_NAME + " (" + KEY_FILE_DATE_TAKEN + " asc) ");
		db.execSQL("create index if not exists local_files_table__idx4 on "
				+ FILES_TABLE_NAME + " (" + KEY_FILE_DATE_TAKEN + " desc) ");
	}

	/**
	 * Drops the four indexes created by createIndex, using the same names. An exception ends the
	 * remaining drops and is only logged, so the caller carries on.
	 */
	public static void dropIndex(SQLiteDatabase db) {
		try {
			db.execSQL("drop index if exists local_files_table__idx1 ");
			db.execSQL("drop index if exists local_files_table__idx2 ");
			db.execSQL("drop index if exists local_files_table__idx3 ");
			db.execSQL("drop index if exists local_files_table__idx4 ");
		} catch (Throwable t) {
			Log.e(TAG, "Drop index failed");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs first, so a database lacking the table gets it with the full current definition
		// before the version steps run.
		onCreate(db);

		/**
		 * Update to version 3
		 */
		if (oldVersion < 3 && newVersion >= 3) {
			// A step runs when oldVersion is below its number and newVersion reaches it, and the
			// steps run in ascending order. For example, an upgrade from 2 to 5 runs the steps for
			// 3, 4 and 5 but not 15.
			db.execSQL("ALTER TABLE " + FILES_TABLE_NAME + " ADD "
					+ KEY_FILE_MEDIASTORE_ID + " integer ");
			db.execSQL("ALTER TABLE " + FILES_TABLE_NAME + " ADD "
					+ KEY_FILE_ORIG_PATH + " varchar(255) ");
		}

		/**
		 * Update to version 4
		 */
		if (oldVersion < 4 && newVersion >= 4) {
			// Adds the nullable media url column.
			db.execSQL("ALTER TABLE " + FILES_TABLE_NAME + " ADD "
					+ KEY_FILE_MEDIA_URL + " text ");
		}

		/**
		 * Update to version 5
		 */
		if (oldVersion < 5 && newVersion >= 5) {
			// Adds the aspect ratio column with no default, so rows that existed before this step
			// hold null there.
			db.execSQL("ALTER TABLE " + FILES_TABLE_NAME + " ADD "
					+ KEY_FILE_ASPECT_RATIO + " text ");
		}

		/**
		 * Update to version 15
		 */
		if (oldVersion < 15 && newVersion >= 15) {
			// Rebuilds all four indexes by dropping them and recreating them from createIndex.
			dropIndex(db);
			createIndex(db);
		}
	}

	@Override
	public String getTableName() {
		return FILES_TABLE_NAME;
	}

	@Override
	public String getTableDefinition() {
		return FILES_TABLE_DEF;
	}

	/**
	 * Fills the passed object by column position, in table order. Columns 16 to 18 fall back to
	 * false or 0 when the cursor is narrower. For example, a 17-column cursor yields a favorite
	 * value but updated = 0. Column 22 falls back to 0 in the same way. Columns 23 to 25 are read
	 * only when the cursor has more than 23 columns.
	 */
	public static MediaFileInfo generateFullMediaFileInfo(final Cursor cursor, final MediaFileInfo info) {
		info.id = cursor.getLong(0);
		info.signature = cursor.getString(1);
		info.name = cursor.getString(2);
		info.type = cursor.getLong(3);
		info.flags = cursor.getLong(4);
		info.duration = cursor.getFloat(5);
		info.dateTaken = cursor.getLong(6);
		info.lat = cursor.getDouble(7);
		info.lng = cursor.getDouble(8);
		info.city = cursor.getString(9);
		info.state = cursor.getString(10);
		info.country = cursor.getString(11);
		info.ptInterest = cursor.getString(12);
		info.attr = cursor.getString(13);
		info.genId = cursor.getLong(14);
		info.created = cursor.getLong(15);
		info.favorite = (cursor.getColumnCount()>16 && cursor.getInt(16) > 0);
		info.updated = (cursor.getColumnCount() > 17) ? cursor.getLong(17) : 0L;
		info.imagesRetrieved = (cursor.getColumnCount() > 18) ? cursor.getInt(18) : 0;
		// Columns 19 to 21 have no width check, so the cursor needs at least 22 columns even
		// though 16 to 18 have fallbacks.
		info.mediastoreId = cursor.getLong(19);
		info.originalPath = cursor.getString(20);
		info.mediaUrl = cursor.getString(21);
		info.aspectRatio = (cursor.getColumnCount() > 22) ? cursor.getInt(22) : 0;
		if (cursor.getColumnCount()>23) {
			// Once the cursor is wider than 23 columns, positions 24 and 25 are read as well, so
			// it must then have at least 26.
			Integer width = cursor.getInt(23);
			info.width = (width != null) ? width : 0;
			Integer height = cursor.getInt(24);
			info.height = (height != null) ? height : 0;
			info.facePt = cursor.getLong(25);
		}
		return info;
	}

	/**
	 * Creates a new object and reads positions 0 to 22 with no width checks, so the cursor needs
	 * all 23 table columns in definition order.
	 */
	public static MediaFileInfo generateFullMediaFileInfo(final Cursor cursor) {
		MediaFileInfo info = new MediaFileInfo();
		info.id = cursor.getLong(0);
		info.signature = cursor.getString(1);
		info.name = cursor.getString(2);
		info.type = cursor.getLong(3);
		info.flags = cursor.getLong(4);
		info.duration = cursor.getFloat(5);
		info.dateTaken = cursor.getLong(6);
		info.lat = cursor.getDouble(7);
		info.lng = cursor.getDouble(8);
		info.city = cursor.getString(9);
		info.state = cursor.getString(10);
		info.country = cursor.getString(11);
		info.ptInterest = cursor.getString(12);
		info.attr = cursor.getString(13);
		info.genId = cursor.getLong(14);
		info.created = cursor.getLong(15);
		info.favorite = (cursor.getInt(16) > 0);
		info.updated = cursor.getLong(17);
		info.imagesRetrieved = cursor.getInt(18);
		info.mediastoreId = cursor.getLong(19);
		info.originalPath = cursor.getString(20);
		info.mediaUrl = cursor.getString(21);
		info.aspectRatio = cursor.getInt(22);
		// All three lookups share one try block: a failure on width skips height and face point
		// too, leaves them unset, and only prints the trace.
		try {
			info.width = cursor.getInt(cursor.getColumnIndex("width"));
			info.height = cursor.getInt(cursor.getColumnIndex("height"));
			info.facePt = cursor.getLong(cursor.getColumnIndex("face_pt"));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return info;
	}


	/**
	 * Reads id at position 0 and type at position 3, and matches every other column by its
	 * FilesTbl key name, so a projection may reorder the other columns but must keep those two in
	 * place.
	 */
	public static MediaFileInfo generateMediaFileInfo(final Cursor cursor) {
		MediaFileInfo info = new MediaFileInfo();
		info.id = cursor.getLong(0);
		info.signature = cursor.getString(cursor.getColumnIndex(KEY_FILE_SIGNATURE));
		info.name = cursor.getString(cursor.getColumnIndex(KEY_FILE_NAME));
		info.type = cursor.getLong(3);
		info.flags = cursor.getLong(cursor.getColumnIndex(KEY_FILE_FLAGS));
		info.duration = cursor.getFloat(cursor.getColumnIndex(KEY_FILE_DURATION));
		info.dateTaken = cursor.getLong(cursor.getColumnIndex(KEY_FILE_DATE_TAKEN));
		info.lat = cursor.getDouble(cursor.getColumnIndex(KEY_FILE_LAT));
		info.lng = cursor.getDouble(cursor.getColumnIndex(KEY_FILE_LNG));
		info.city = cursor.getString(cursor.getColumnIndex(KEY_FILE_CITY));
		info.state = cursor.getString(cursor.getColumnIndex(KEY_FILE_STATE));
		info.country = cursor.getString(cursor.getColumnIndex(KEY_FILE_COUNTRY));
		info.ptInterest = cursor.getString(cursor.getColumnIndex(KEY_FILE_PT_INTEREST));
		info.attr = cursor.getString(cursor.getColumnIndex(KEY_FILE_ATTR));
		info.genId = cursor.getLong(cursor.getColumnIndex(KEY_FILE_GEN_ID));
		info.created = cursor.getLong(cursor.getColumnIndex(KEY_FILE_CREATED));
		info.favorite = (cursor.getInt(cursor.getColumnIndex(KEY_FILE_FAVORITE)) > 0);
		info.updated = cursor.getLong(cursor.getColumnIndex(KEY_FILE_UPDATED));
		info.imagesRetrieved = cursor.getInt(cursor.getColumnIndex(KEY_FILE_IMAGES_RETRIEVED));
		info.mediastoreId = cursor.getLong(cursor.getColumnIndex(KEY_FILE_MEDIASTORE_ID));
		info.originalPath = cursor.getString(cursor.getColumnIndex(KEY_FILE_ORIG_PATH));
		info.mediaUrl = cursor.getString(cursor.getColumnIndex(KEY_FILE_MEDIA_URL));
		info.aspectRatio = cursor.getInt(cursor.getColumnIndex(KEY_FILE_ASPECT_RATIO));
		// As in the positional reader, one failure here skips the later of width, height and face
		// point.
		try {
			info.width = cursor.getInt(cursor.getColumnIndex("width"));
			info.height = cursor.getInt(cursor.getColumnIndex("height"));
			info.facePt = cursor.getLong(cursor.getColumnIndex("face_pt"));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return info;
	}

}
