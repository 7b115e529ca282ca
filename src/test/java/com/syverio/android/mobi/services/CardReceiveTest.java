package com.syverio.android.mobi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.syverio.android.mobi.MasterServerThread;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.MobiSlideshowActivity;
import com.syverio.android.mobi.camera.CameraTransferTest;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.card.SyveRioCardUpload;
import fi.bralanor.card.sender.SyveRioCardSimulator;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Wi-Fi card job: the card simulator sends a folder's photos to the receiver that the media service starts at boot;
 * the card notification follows the transfer and the transfer notification opens its slideshow.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReceiveTest {

	private ServiceController<SyveRioMediaService> service;

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		MasterServerThread master = SyveRioAndroid.getMasterThread();
		if (master != null) {
			master.terminate();
			SyveRioAndroid.setMasterThread(null);
		}
	}

	@Test
	public void simulatedCardPhotosLandInTheLibrary() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the card's row, as activating a card stores it (SyveRioAndroidUtils.addMobiAccount)
		Device card = new Device();
		card.setMac("00-18-56-00-00-01");
		card.setType(Long.valueOf(5));
		card.setBrand("MOBI");
		card.setName("Mobi");
		card.setUploadKey("00000000000000000000000000000000");
		assertTrue(SyveRioAndroidUtils.insertDevice(card));

		// the receiver's status broadcasts, and the card notification as the earlier ones left it
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		List<String> cardNotes = new CopyOnWriteArrayList<>();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getIntExtra("com.syverio.android.mobi.STATUS_CODE_ID", -1));
				Notification note = shadowOf(nm).getNotification(200);
				cardNotes.add(note == null ? "" : UploadJobTest.text(note, R.id.headline));
			}
		}, new IntentFilter("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS"));

		// the phone boots with its storage mounted, free and granted to the app, and no screen
		// opens: the boot receiver starts the media service, whose startup starts the card
		// receiver (CardTask)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		new SyveRioBootLauncher().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SyveRioMediaService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(SyveRioMediaService.class, started).create().startCommand(0, 1);
		awaitListening();

		// a GET for a path other than the firmware's is passed over; its connection ends like any other (6)
		try (Socket get = new Socket("127.0.0.1", 59278)) {
			get.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("ISO-8859-1"));
		}
		for (long end = System.currentTimeMillis() + 15000; !statuses.contains(6) && System.currentTimeMillis() < end; Thread.sleep(200)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("GET connection ended: " + statuses, statuses.contains(6));
		statuses.clear();

		File folder = Files.createTempDirectory("card").toFile();
		Random random = new Random(7);
		File[] photos = { new File(folder, "DSC_0001.JPG"), new File(folder, "DSC_0002.JPG") };
		List<String> sigs = new ArrayList<>();
		for (File p : photos) {
			CameraTransferTest.writePhoto(p, random);
			sigs.add(MediaFileInfo.computeFileSignature(p.getAbsolutePath(), 256 * 1024));
			SyveRioCardUpload up = SyveRioCardSimulator.upload(p.getPath(), "001856000001",
					"00000000000000000000000000000000", "http://127.0.0.1:59278", 2);
			assertTrue("sent: " + p.getName(), up.isComplete());
		}

		// each upload is finished (5) when its connection closes, 5 s after the reply; when no
		// connection is left the receiver reports that transfers have ended (6)
		long end = System.currentTimeMillis() + 30000;
		while (!(Collections.frequency(statuses, 5) == 2 && statuses.contains(6)) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		assertTrue("status broadcasts: " + statuses, statuses.contains(2) && Collections.frequency(statuses, 5) == 2
				&& statuses.lastIndexOf(6) > statuses.lastIndexOf(5));

		// the media jobs put each photo in the library and in the transfer's set
		for (String sig : sigs) {
			MediaItem item = SyveRioAndroid.getMediaLibrary().getMediaItem(sig);
			assertNotNull("in library: " + sig, item);
			List<Long> inTransfer = new ArrayList<>();
			for (MediaItem i : SyveRioAndroid.getTransferManager().getVirtualSet().getItems(0)) {
				inTransfer.add(i.getId());
			}
			assertTrue("in the transfer set: " + sig, inTransfer.contains(item.getId()));
		}

		// the card notification showed the transfer, then its end
		assertTrue("card notification: " + cardNotes, cardNotes.contains("Receiving DSC_0001.JPG"));
		Notification cardNote = shadowOf(nm).getNotification(200);
		assertEquals("Received DSC_0002.JPG", UploadJobTest.text(cardNote, R.id.headline));
		assertEquals("2 files received", UploadJobTest.text(cardNote, R.id.xofy_text));
		// tapping the transfer notification opens the slideshow of the transfer's set
		shadowOf(nm).getNotification(401).contentIntent.send();
		Intent slideshow = shadowOf(app).getNextStartedActivity();
		assertEquals(MobiSlideshowActivity.class.getName(), slideshow.getComponent().getClassName());
		assertEquals(SyveRioAndroid.getTransferManager().getVirtualSet().getId(), slideshow.getLongExtra("imageSetID", -1));
	}

	/** Waits until the receiver takes connections on the card port. */
	private static void awaitListening() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			try (Socket s = new Socket("127.0.0.1", 59278)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("receiver not listening on 59278");
	}
}
