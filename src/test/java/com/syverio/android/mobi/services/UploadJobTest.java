package com.syverio.android.mobi.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.PhoneCamera;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** Upload a phone photo to the cloud API stand-in through UploadThread, with UploaderTask as its listener. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer cloud;

	@After
	public void tearDown() {
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void queuedPhotoEndsUpOnTheServer() throws Exception {
		File data = tmp.newFolder();
		cloud = CloudTestServer.start(data);
		CloudTestServer.addAccount("cy@example.com", "secret3", "Cy Dahl");
		CloudTestServer.signIn("cy@example.com", "secret3");
		File photo = takeQueuedPhoto(RuntimeEnvironment.getApplication());

		UploaderTask uploader = new UploaderTask(new CloudTestServer.NoOtherTasks());
		uploader.initialize(RuntimeEnvironment.getApplication());
		// the account is unpaid: the uploader's own gate starts no upload
		assertTrue(SyveRioAndroid.isExpired());
		uploader.doWork();
		assertNull(uploader.getCurrentlyExecutingTask());

		runUploadThread(uploader);

		File[] stored = new File(data, "files").listFiles();
		assertEquals(1, stored.length);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored[0].toPath()));
		SqlServerUploadDao queue = new SqlServerUploadDao();
		queue.initialize(RuntimeEnvironment.getApplication());
		assertNull("the upload leaves the queue", queue.getNextUpload(new ArrayList<Integer>()));
		queue.close();
	}

	/** One run of the upload thread, as UploaderTask starts it. */
	static void runUploadThread(UploaderTask uploader) throws InterruptedException {
		UploadThread thread = new UploadThread();
		thread.setUploaderListener(uploader);
		thread.start();
		thread.join(60000);
		assertFalse(thread.isAlive());
	}

	/** A photo taken on the phone, in the library and queued as ScanMediaThread.scheduleUpload queues it. */
	static File takeQueuedPhoto(Application app) throws Exception {
		long taken = 1714557600L;
		File photo = PhoneCamera.install().takePhoto("IMG_0001.jpg", taken, 7);
		String sig = MediaFileInfo.computeFileSignature(photo.getPath(), 262144L);
		MediaLibrary library = SyveRioAndroid.getMediaLibrary();
		library.addMediaItem(photo.getPath(), taken, sig, null, null, null, 320, 240, false, photo.getName());
		MediaItem item = library.getMediaItem(sig);
		assertNotNull(item);
		SqlServerUploadDao queue = new SqlServerUploadDao();
		queue.initialize(app);
		assertTrue(queue.addUpload(item.getId(), Collections.singletonList(Integer.valueOf(-4)), 1, "", 0, 1,
				SyveRioAndroidUtils.getMacAddressOfAndroidDevice(app), photo.getPath(), null, null, null, 0, 0, taken, sig));
		queue.close();
		return photo;
	}
}
