package com.syverio.android.mobi.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syverio.android.mobi.SyveRioAndroid;

public class ThumbDatabase extends SQLiteOpenHelper {

	/**
	 * The path is built once, at class load, from SyveRioAndroid.mContext, so that context must be
	 * set before this class is first touched. The file sits in the app's files directory, not the
	 * default databases folder.
	 */
	private static String dbname = SyveRioAndroid.mContext.getFilesDir().getAbsolutePath() + "/"
			+ ThumbDatabase.DATABASE_NAME;
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new versions on the next
	 * open.
	 */
	public static final int DATABASE_VERSION = 1;
	public static final String TAG = "ThumbDatabase";
	
	private IDBTable[] thumbTables = new IDBTable[] { 
			new ThumbTable() 
	};

	public static final String DATABASE_NAME = "ThumbDatabase";

	public ThumbDatabase(Context context) {
		super(context, dbname, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are created in array order.
		for (int index = 0; index < thumbTables.length; index++) {
			thumbTables[index].onCreate(db);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String message = "Upgrading from " + oldVersion + " to " + newVersion;
		for (int index = 0; index < thumbTables.length; index++) {
			thumbTables[index].onUpgrade(db, oldVersion, newVersion);
		}

	}

}
