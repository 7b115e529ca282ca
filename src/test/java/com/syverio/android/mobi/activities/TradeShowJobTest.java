/*
 * Turns on the slide-view setting through the settings screen, then starts the media service the
 * way a boot starts it, so that a card receiver listens on a local port. Photos are then sent from
 * the card simulator. With the first received photo open in ViewImageActivity, a second photo is
 * sent, and the test polls until the viewer's current page is that photo. send and awaitListening
 * poll with real sleeps, because the receiver works on its own thread. tearDown destroys the
 * service and terminates the master thread so no later test finds them still running.
 */
package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity.Header;
import android.widget.ListView;

import com.syverio.android.mobi.MasterServerThread;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.camera.CameraTransferTest;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.services.SyveRioBootLauncher;
import com.syverio.android.mobi.services.SyveRioMediaService;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.card.sender.SyveRioCardSimulator;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

/** Trade-show mode: with a card photo open full screen, the next photo the card sends is shown. */
@RunWith(RobolectricTestRunner.class)
public class TradeShowJobTest {

	/**
	 * Kept so that tearDown can destroy the started service; it stays null if the test fails
	 * before starting it.
	 */
	private ServiceController<SyveRioMediaService> service;

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		MasterServerThread master = SyveRioAndroid.getMasterThread();
		if (master != null) {
			// Terminated and cleared so that a later test does not find this thread still
			// registered.
			master.terminate();
			SyveRioAndroid.setMasterThread(null);
		}
	}

	@Test
	public void theNextCardPhotoIsShownFullScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the card's row, as activating a card stores it (SyveRioAndroidUtils.addMobiAccount)
		Device card = new Device();
		card.setMac("00-18-56-00-00-01");
		card.setType(Long.valueOf(5));
		card.setBrand("MOBI");
		card.setName("Mobi");
		card.setUploadKey("00000000000000000000000000000000");
		// The card must be stored before it uploads; send passes the same MAC, without dashes, and
		// the same upload key to the simulator.
		assertTrue(SyveRioAndroidUtils.insertDevice(card));
		// Settings → Slide view on; the app takes it up when the settings screen is left
		ActivityController<SettingsPrefActivity> settings = Robolectric.buildActivity(SettingsPrefActivity.class).setup();
		ListView headers = settings.get().getListView();
		for (int i = 0; i < headers.getAdapter().getCount(); i++) {
			// Finds the slide-view header by its id rather than its position, so a change in
			// header order does not break the test.
			if (((Header) headers.getAdapter().getItem(i)).id == R.id.prefSlideView) {
				headers.performItemClick(headers.getAdapter().getView(i, null, headers), i, i);
			}
		}
		settings.pause().stop();
		assertTrue(SyveRioAndroid.fullScreenMode);

		// boot → media service → card receiver, as CardReceiveTest
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers free space for the external storage root so the service sees room to save
		// incoming photos.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		new SyveRioBootLauncher().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		// The boot receiver only asks for the service to start; Robolectric records that intent,
		// and the test builds and starts the service from it.
		service = Robolectric.buildService(SyveRioMediaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Blocks until the receiver accepts a connection, since any upload sent before then would
		// fail.
		awaitListening();

		File folder = Files.createTempDirectory("card").toFile();
		// A fixed seed keeps the generated photo bytes, and therefore their signatures, the same
		// on every run.
		Random random = new Random(17);
		MediaLibrary lib = SyveRioAndroid.getMediaLibrary();
		MediaItem first = send(new File(folder, "DSC_0001.JPG"), random, "10:20:30");
		// the photo opened full screen from its event, as the gallery opens it
		long eventId = lib.getMediaSets(first.getId(), 1, 0).get(0).getId();
		ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, new Intent(app, ViewImageActivity.class)
				.putExtra("imageSetID", eventId).putExtra("inSetPosition", 0).putExtra("eventPosition", 0L)).setup().get();
		// Checks that the page the viewer opened on is the first photo, so the later change of
		// page can only come from the new arrival.
		assertEquals(first.getId(), viewer._mediaMgr.getFullMediaItem(viewer._viewPager.getCurrentItem()).getId());

		MediaItem second = send(new File(folder, "DSC_0002.JPG"), random, "10:21:30");
		long shown = -1;
		// Polls up to 100 times at 100 ms, about 10 s, draining the main looper each time so the
		// viewer can react to the second photo.
		for (int i = 0; i < 100 && shown != second.getId(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			shown = viewer._mediaMgr.getFullMediaItem(viewer._viewPager.getCurrentItem()).getId();
		}
		assertEquals(second.getId(), shown);
	}

	/** The card simulator sends a photo taken at the given time; returns it once it is in the library and its event. */
	private static MediaItem send(File photo, Random random, String time) throws Exception {
		CameraTransferTest.writePhoto(photo, random);
		ExifInterface exif = new ExifInterface(photo.getPath());
		// Sets the capture time that is written into the file; the two photos share a date and
		// differ only in the time passed in.
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2016:05:01 " + time);
		exif.saveAttributes();
		// The signature over the first 256 KiB is the key used below to look up the received item
		// in the library.
		String sig = MediaFileInfo.computeFileSignature(photo.getPath(), 256 * 1024);
		assertTrue(SyveRioCardSimulator.upload(photo.getPath(), "001856000001", "00000000000000000000000000000000",
				"http://127.0.0.1:59278", 2).isComplete());
		MediaLibrary lib = SyveRioAndroid.getMediaLibrary();
		for (int i = 0; i < 300; i++) {
			MediaItem item = lib.getMediaItem(sig);
			// Returns only once the item also belongs to at least one media set, because the
			// caller needs its event id.
			if (item != null && !lib.getMediaSets(item.getId(), 1, 0).isEmpty()) return item;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		throw new AssertionError("not in the library: " + photo.getName());
	}

	private static void awaitListening() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			// A successful connect shows the receiver is listening; try-with-resources closes the
			// probe socket at once.
			try (Socket s = new Socket("127.0.0.1", 59278)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		// Reached after 300 attempts at 100 ms, about 30 s, without a connection.
		throw new AssertionError("receiver not listening on 59278");
	}
}
