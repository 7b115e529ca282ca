/*
 * A content provider that answers MediaStore URIs from an in-memory SQLite database, so app code
 * querying the media store finds rows the tests add. install() registers it under
 * MediaStore.AUTHORITY, which runs onCreate and builds a files table plus images and video views
 * filtered by media_type. takePhoto writes a random JPEG to DCIM/Camera and inserts its row
 * through the content resolver, so the row arrives through insert like any other client's. Queries
 * pick the view from the URI path, while insert, update and delete always act on files.
 */
package com.syverio.android.mobi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Test helper standing in for the phone's camera and its system MediaStore (Robolectric has no
 * media provider): takePhoto writes a real JPEG into DCIM/Camera and adds its MediaStore row.
 */
public class PhoneCamera extends ContentProvider {
	/**
	 * Created in onCreate and null before it; the data lives only in memory for the life of this
	 * provider object.
	 */
	private SQLiteDatabase db;

	public static PhoneCamera install() {
		// Any content-resolver call to a MediaStore URI in the test then reaches this instance.
		return Robolectric.setupContentProvider(PhoneCamera.class, MediaStore.AUTHORITY);
	}

	/** A photo of random colours (so each has its own signature), added to the MediaStore at dateAdded (s). */
	public File takePhoto(String name, long dateAdded, int seed) throws IOException {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		File photo = new File(dir, name);
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		// The seed makes the pixels repeatable. Photos with different seeds differ, so their file
		// signatures differ.
		Random random = new Random(seed);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// nextInt(0xffffff) yields 0 to 0xfffffe; TYPE_INT_RGB has no alpha channel.
				image.setRGB(x, y, random.nextInt(0xffffff));
			}
		}
		ImageIO.write(image, "jpg", photo);
		photo.setLastModified((dateAdded - 60) * 1000L); // written a minute before the media scanner adds it
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		row.put(MediaStore.MediaColumns.TITLE, name);
		row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		// DATE_ADDED is in seconds but DATE_TAKEN is in milliseconds, so dateAdded 1000 gives
		// datetaken 1000000.
		row.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
		row.put(MediaStore.Images.Media.DATE_TAKEN, dateAdded * 1000L);
		// A media_type of MEDIA_TYPE_IMAGE is what places the row in the images view.
		row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
		getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return photo;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// Column names match the MediaStore columns; any column a caller leaves out stays NULL.
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT,"
				+ " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, media_type INTEGER, bucket_id TEXT,"
				+ " bucket_display_name TEXT, duration INTEGER, latitude REAL, longitude REAL, mini_thumb_magic INTEGER,"
				+ " category TEXT, resolution TEXT, tags TEXT)");
		// MEDIA_TYPE_IMAGE is 1 and MEDIA_TYPE_VIDEO is 3, so these views split the single files
		// table by kind.
		db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1");
		db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = 3");
		return true;
	}

	private static String table(Uri uri) {
		String path = uri.getPath();
		return path.startsWith("/external/images") ? "images" : path.startsWith("/external/video") ? "video" : "files";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(table(uri), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every insert lands in files whatever the URI; the views then expose the row by its
		// media_type. If the insert fails, id is -1 and the returned URI ends in -1.
		long id = db.insert("files", null, values);
		// Observers registered on the URI are told of the new row.
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Updates go to the files table, so a selection can reach image and video rows alike.
		return db.update("files", values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("files", selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
