/*
 * Opens the app's SQLite database under a fixed name and schema version. The framework calls
 * onCreate for a newly created database file and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. Both walk the table list in order and hand each table the same database
 * handle. In debug mode the constructor also copies the existing database file to external
 * storage.
 */
package com.syverio.android.mobi.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.syverio.android.mobi.SyveRioAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Open helper for the app database. It passes create and upgrade to every table listed in
 * syverioTables.
 */
public class SyveRioDatabase extends SQLiteOpenHelper{
	
	/**
	 * Creation and upgrades run in this order, and a table that is not listed here is never
	 * created.
	 */
	private IDBTable[] syverioTables = {
			new ServerUploadsDB(),
			new FileTrackerDB(),
			new DeviceUploadsDB(),
			new DeviceInfoDB(),
			new WifiDB(),
			new ProfilesDB(),
			new GpsDB(),
			new DevicesTbl(),
			new ImportTbl(),
			new FirmwareInfoDB(),
			new CameraProfileDB()
			};

	/**
	 * Raising this makes the framework call onUpgrade with the old stored number, and each table
	 * then applies only the steps it gates between the two versions.
	 */
	public final static int DATABASE_VERSION = 100;
	public static final String DATABASE_NAME = "SyveRioDatabase";
	public static final String TAG = "SyveRioDatabase";

	public static final String KEY_ID = "_id";

	
	public SyveRioDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		if(SyveRioAndroid.debugMode){
			FileChannel src = null;
			FileChannel dst = null;
			FileInputStream fis = null;
			FileOutputStream fos = null;
            try {
                File sd = Environment.getExternalStorageDirectory();
                File data = Environment.getDataDirectory();

                if (sd.canWrite()) {
                    String currentDBPath = "//data//com.syverio.android.mobi/"
                            + "/databases//"+DATABASE_NAME;
                    String backupDBPath = "intdb";
                    File currentDB = new File(data, currentDBPath);
                    File backupDB = new File(sd, backupDBPath);

                    // The helper opens the database lazily, so at construction time the file holds
                    // what an earlier session wrote. The copy overwrites the backup file from
                    // offset 0 for the full source size.
                    if (currentDB.exists()) {
                        fis = new FileInputStream(currentDB);
                        fos = new FileOutputStream(backupDB);
                        src = fis.getChannel();
                        dst = fos.getChannel();
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }finally{
            	if(fis!= null){
            		try{
            			fis.close();
            		}catch(Exception e){
            			//ignore
            		}
            	}
            	if(fos != null){
            		try{
            			fos.close();
            		}catch(Exception e){
            			//ignore
            		}
            	}
            }
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for(IDBTable syverioTable : syverioTables){
			syverioTable.onCreate(db);
		}
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String message = "Upgrading from "+oldVersion+" to "+newVersion;
		for(IDBTable syverioTable : syverioTables){
			syverioTable.onUpgrade(db, oldVersion, newVersion);
		}
	}
}
