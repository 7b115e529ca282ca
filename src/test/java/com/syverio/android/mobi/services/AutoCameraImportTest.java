package com.syverio.android.mobi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.syverio.android.mobi.PhoneCamera;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.domain.SyveRioAccount;

import fi.bralanor.api.domain.User;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** The media service's camera watch imports a photo the phone's camera takes while it runs. */
@RunWith(RobolectricTestRunner.class)
public class AutoCameraImportTest {

	@Test
	public void aNewCameraPhotoIsImportedAndQueuedForUpload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.getSharedPreferences("syverio", Context.MODE_PRIVATE).edit()
				.putString(SyveRioAndroid.PREF_API_URL, "http://127.0.0.1:9/3").commit();
		SyveRioAccount account = new SyveRioAccount();
		account.user = new User();
		account.user.setEmail("user@example.com");
		((SyveRioAndroid) app).setCurrentAccount(account, "secret1");
		SyveRioAndroid.finishedBoot = false; // this process boots, as on the first screen once storage is granted
		((SyveRioAndroid) app).finishBoot();
		PhoneCamera camera = PhoneCamera.install();
		long start = System.currentTimeMillis() / 1000L;
		File earlier = camera.takePhoto("IMG_30.jpg", start - 3600, 30);

		// as the media service runs its tasks: initialize, then start
		SyveRioMediaService service = Robolectric.buildService(SyveRioMediaService.class).create().get();
		AutoCameraSyncTask task = new AutoCameraSyncTask(service);
		task.initialize(service);
		task.start();
		// the first scan takes the photos already on the phone as the starting point
		for (int i = 0; i < 400 && app.getSharedPreferences("syverio", Context.MODE_PRIVATE).getLong("mediastore_date_image", -1) < 0; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(1100);

		File taken = camera.takePhoto("IMG_31.jpg", System.currentTimeMillis() / 1000L, 31);
		String sig = MediaFileInfo.computeFileSignature(taken.getPath(), 262144L);
		IServerUploadDao uploads = new SqlServerUploadDao();
		uploads.initialize(app);
		try {
			boolean queued = false;
			for (int i = 0; i < 400 && !queued; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				Thread.sleep(50);
				queued = uploads.checkInserted(sig);
			}
			task.stop();
			assertTrue("the new photo is queued for upload", queued);
		} finally {
			uploads.close();
		}
		MediaItem item = SyveRioAndroid.getMediaLibrary().getMediaItem(sig);
		assertNotNull("the new photo is in the library", item);
		assertEquals(taken.getPath(), item.getOriginalFile());
		assertNull("a photo from before is left alone",
				SyveRioAndroid.getMediaLibrary().getMediaItem(MediaFileInfo.computeFileSignature(earlier.getPath(), 262144L)));
	}
}
