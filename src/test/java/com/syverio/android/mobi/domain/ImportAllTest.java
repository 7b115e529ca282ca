/*
 * Sets up a signed-in user without a server. Storage permissions are granted, the first-run flow
 * is switched off both in preferences and in the static constant, the API URL points at a local
 * address, and the account has only an email. PhoneCamera writes three photos, the import_all menu
 * item is clicked and its confirmation accepted, and the test waits for
 * SyveRioAndroid.importMediaTask to return to null. Each photo is then looked up by file signature
 * in the media library and in the server-upload table.
 */
package com.syverio.android.mobi.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.syverio.android.mobi.PhoneCamera;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;

import fi.bralanor.api.domain.User;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A signed-in user imports all the phone's photos from the home screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ImportAllTest {

	@Test
	public void importAllAddsThePhonesPhotosAndQueuesTheirUpload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.getSharedPreferences("syverio", Context.MODE_PRIVATE).edit().putBoolean("showOobeFlow", false)
				.putString(SyveRioAndroid.PREF_API_URL, "http://127.0.0.1:9/3").commit();
		SyveRioAndroidConstants.SHOW_OOBE_FLOW = false;
		SyveRioAccount account = new SyveRioAccount();
		account.user = new User();
		account.user.setEmail("user@example.com");
		((SyveRioAndroid) app).setCurrentAccount(account, "secret1");

		PhoneCamera camera = PhoneCamera.install();
		// Seconds since the epoch, the unit the date offsets below use.
		long now = System.currentTimeMillis() / 1000L;
		List<File> photos = new ArrayList<File>();
		for (int i = 0; i < 3; i++) {
			// Photo i is named IMG_2i.jpg and dated i+1 days back: i=0 gives IMG_20.jpg at
			// now-86400, and i=2 gives IMG_22.jpg at now-259200.
			photos.add(camera.takePhoto("IMG_2" + i + ".jpg", now - (i + 1) * 24 * 3600, 20 + i));
		}

		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		// clickMenuItem's result must be true, meaning the click was handled.
		assertTrue(shadowOf(home).clickMenuItem(R.id.action_import_all));
		// Runs main-thread work so the confirmation dialog shows before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.primaryBtn).performClick();
		assertNotNull("an import runs", SyveRioAndroid.importMediaTask);
		// At most 800 rounds of advancing the main looper by 100 ms and sleeping 20 ms, ending
		// once the static task field is null; the checks below run either way.
		for (int i = 0; i < 800 && SyveRioAndroid.importMediaTask != null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}

		// A separate DAO reads the upload queue; the finally block closes it even when an
		// assertion fails.
		IServerUploadDao uploads = new SqlServerUploadDao();
		uploads.initialize(app);
		try {
			for (File photo : photos) {
				// The library item is fetched by the signature computed from the photo file
				// itself.
				String sig = MediaFileInfo.computeFileSignature(photo.getPath(), 262144L);
				MediaItem item = SyveRioAndroid.getMediaLibrary().getMediaItem(sig);
				assertNotNull(photo.getName() + " is in the library", item);
				assertEquals(photo.getPath(), item.getOriginalFile());
				// Every imported photo is expected to be 320 wide.
				assertEquals(photo.getName() + " keeps its width", 320, item.getWidth());
				assertTrue(photo.getName() + " is queued for upload", uploads.checkInserted(sig));
			}
		} finally {
			uploads.close();
		}
	}
}
