package com.syverio.android.mobi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.PhoneCamera;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;

import fi.bralanor.commons.domain.MediaFileInfo;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Photos the phone's camera takes reach the cloud API stand-in: the automatic import queues them,
 * UploadThread sends them with UploaderTask as its listener, and the upload notification shows it.
 */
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
	public void cameraPhotosEndUpOnTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File data = tmp.newFolder();
		cloud = CloudTestServer.start(data);
		CloudTestServer.addAccount("cy@example.com", "secret3", "Cy Dahl");
		CloudTestServer.signIn("cy@example.com", "secret3");
		List<File> photos = takeQueuedPhotos(app, "IMG_0001.jpg", "IMG_0002.jpg");

		UploaderTask uploader = new UploaderTask(new CloudTestServer.NoOtherTasks());
		uploader.initialize(app);
		// the account is unpaid: the uploader's own gate starts no upload
		assertTrue(SyveRioAndroid.isExpired());
		uploader.doWork();
		assertNull(uploader.getCurrentlyExecutingTask());

		// the upload notification as each of the uploader's status broadcasts leaves it
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> headlines = new CopyOnWriteArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Notification n = shadowOf(nm).getNotification(500);
				headlines.add(n == null ? "" : text(n, R.id.headline));
			}
		}, new IntentFilter("com.syverio.android.mobi.UPLOADER_SERVICE_STATUS"));
		runUploadThread(uploader);

		List<String> sent = new ArrayList<>();
		for (File f : new File(data, "files").listFiles()) {
			sent.add(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"));
		}
		assertEquals(2, sent.size());
		for (File photo : photos) {
			assertTrue(photo.getName(), sent.contains(new String(Files.readAllBytes(photo.toPath()), "ISO-8859-1")));
		}
		SqlServerUploadDao queue = new SqlServerUploadDao();
		queue.initialize(app);
		assertNull("the uploads leave the queue", queue.getNextUpload(new ArrayList<Integer>()));
		queue.close();

		assertTrue("progress: " + headlines, headlines.stream().anyMatch(h -> h.matches("Syncing \\d+%")));
		assertEquals("2 of 2 uploaded", text(shadowOf(nm).getNotification(500), R.id.status_text));
	}

	/** A text of a notification's own layout, as the status bar shows it. */
	static String text(Notification n, int id) {
		Application app = RuntimeEnvironment.getApplication();
		return ((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
	}

	/** One run of the upload thread, as UploaderTask.onCheckForPendingUploads starts it. */
	public static void runUploadThread(UploaderTask uploader) throws InterruptedException {
		UploadThread thread = new UploadThread();
		thread.setUploaderListener(uploader);
		thread.start();
		thread.join(60000);
		assertFalse(thread.isAlive());
	}

	/** A photo the phone's camera takes while the app runs, queued by the app's automatic import. */
	public static File takeQueuedPhoto(Application app) throws Exception {
		return takeQueuedPhotos(app, "IMG_0001.jpg").get(0);
	}

	/** Photos the phone's camera takes, imported and queued by the automatic import as the media service starts it. */
	static List<File> takeQueuedPhotos(Application app, String... names) throws Exception {
		PhoneCamera camera = PhoneCamera.install();
		AutoCameraSyncTask task = new AutoCameraSyncTask(new CloudTestServer.NoOtherTasks());
		task.initialize(app);
		task.start();
		// the first scan takes the photos already on the phone as its starting point (in seconds):
		// the new ones come a second later
		CloudTestServer.waitFor(() -> app.getSharedPreferences("syverio", Context.MODE_PRIVATE).getLong("mediastore_date_image", -1) >= 0);
		Thread.sleep(1100);
		List<File> photos = new ArrayList<>();
		List<String> sigs = new ArrayList<>();
		for (String name : names) {
			photos.add(camera.takePhoto(name, System.currentTimeMillis() / 1000L, photos.size() + 7));
			sigs.add(MediaFileInfo.computeFileSignature(photos.get(photos.size() - 1).getPath(), 262144L));
		}
		SqlServerUploadDao queue = new SqlServerUploadDao();
		queue.initialize(app);
		try {
			CloudTestServer.waitFor(() -> sigs.stream().allMatch(queue::checkInserted));
		} finally {
			queue.close();
			task.stop();
		}
		return photos;
	}
}
