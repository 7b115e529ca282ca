/*
 * Sends ShareLinkActivity an ACTION_SEND_MULTIPLE intent built the way a gallery app would, then
 * checks the library and the upload queue. PhoneCamera writes each photo, and its MediaStore row
 * is looked up by file path to form a content URI. The intent is resolved through the package
 * manager, so the test also proves the manifest routes it to this activity. Expected results are
 * keyed by the file signature used for both the library and the upload table.
 */
package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.syverio.android.mobi.PhoneCamera;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.domain.SyveRioAccount;

import fi.bralanor.api.domain.User;
import fi.bralanor.commons.domain.MediaFileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Photos shared from another app: ShareLinkActivity names them, takes them into the library and queues their upload. */
@RunWith(RobolectricTestRunner.class)
public class ShareInJobTest {

	@Test
	public void photosSharedFromAnotherAppAreTakenAndQueued() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Storage permissions are granted up front, so the activity can read the shared content
		// without a prompt.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// a signed-in user (as ImportAllTest), the cloud API at a closed local port
		app.getSharedPreferences("syverio", Context.MODE_PRIVATE).edit().putString(SyveRioAndroid.PREF_API_URL, "http://127.0.0.1:9/3").commit();
		SyveRioAccount account = new SyveRioAccount();
		account.user = new User();
		account.user.setEmail("user@example.com");
		((SyveRioAndroid) app).setCurrentAccount(account, "secret1");

		// a gallery app shares two of the phone's photos by their MediaStore URIs
		PhoneCamera camera = PhoneCamera.install();
		// Epoch seconds; photo i is taken i minutes earlier, so i=0 is at now and i=1 at now minus
		// 60 s.
		long now = System.currentTimeMillis() / 1000L;
		List<File> photos = new ArrayList<File>();
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int i = 0; i < 2; i++) {
			// Names the files IMG_50.jpg and IMG_51.jpg.
			File photo = camera.takePhoto("IMG_5" + i + ".jpg", now - i * 60, 50 + i);
			// Finds the row the camera added for this file by its _data path, to get the _id the
			// URI needs.
			Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=?",
					new String[] { photo.getPath() }, null);
			// The row must exist; an empty cursor would make getLong fail.
			row.moveToFirst();
			uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)));
			row.close();
			photos.add(photo);
		}
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Resolving the intent instead of naming the class proves the manifest's filter matches a
		// multi-image share; the next line checks that it chose ShareLinkActivity.
		share.setComponent(share.resolveActivity(app.getPackageManager()));
		assertEquals(ShareLinkActivity.class.getName(), share.getComponent().getClassName());
		ShareLinkActivity screen = Robolectric.buildActivity(ShareLinkActivity.class, share).setup().get();

		// The summary counts both shared URIs.
		assertEquals("Sharing 2 photos", ((TextView) screen.findViewById(R.id.shareSummary)).getText().toString());
		// A separate DAO opened on the app reads the upload queue; it is closed in finally even
		// when an assertion fails.
		IServerUploadDao uploads = new SqlServerUploadDao();
		uploads.initialize(app);
		try {
			for (File photo : photos) {
				// The same signature, over 262144 bytes, keys both the library item and the upload
				// row.
				String sig = MediaFileInfo.computeFileSignature(photo.getPath(), 262144L);
				assertNotNull(photo.getName() + " is in the library", SyveRioAndroid.getMediaLibrary().getMediaItem(sig));
				assertTrue(photo.getName() + " is queued for upload", uploads.checkInserted(sig));
			}
		} finally {
			uploads.close();
		}
	}
}
