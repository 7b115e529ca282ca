/*
 * Starts a local cloud server with one signed-in account and runs a SyncTask until the library is
 * attached and sync is idle. It then writes a 64 KiB video into the camera folder, adds it to the
 * library, and uploads and syncs it back. The Videos screen, opened with the extra the navigation
 * spinner sets, must then show a tile for the synced id. tearDown terminates the sync task before
 * stopping the server.
 */
package com.syverio.android.mobi.activities;

import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.services.SyncTask;

import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaLibrary;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

/** The Videos screen of a signed-in user lists the cloud's videos set: an uploaded clip, synced back, shows there. */
@RunWith(RobolectricTestRunner.class)
public class VideosScreenJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer cloud;
	/**
	 * Both fields are set in the test and checked for null in tearDown, so a failure part-way
	 * through still cleans up whatever was started.
	 */
	private SyncTask sync;

	@After
	public void tearDown() {
		if (sync != null) {
			sync.terminate();
		}
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void uploadedVideoShowsOnTheVideosScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("vi@example.com", "secret7", "Vi Da");
		CloudTestServer.signIn("vi@example.com", "secret7");
		MediaLibrary library = SyveRioAndroid.getMediaLibrary();
		sync = new SyncTask(new CloudTestServer.NoOtherTasks());
		sync.initialize(app);
		sync.start();
		// Waits until the sync task has attached the library and its sync is not busy before any
		// media is added.
		CloudTestServer.waitFor(() -> library.isAttached() && !SyncTask.isBusySync());

		phoneWithPhotos(1);
		// a clip above UploadThread's 16 KiB minimum, added to the library as the importers add it
		File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/VID_0001.mp4");
		// 65536 bytes, four times the 16 KiB minimum; the fixed seed gives the same content, and
		// so the same signature, on every run.
		byte[] data = new byte[65536];
		new Random(7).nextBytes(data);
		Files.write(video.toPath(), data);
		library.addMediaItem(video.getPath(), 1748775600L, MediaFileInfo.computeFileSignature(video.getPath(), 262144L), null, null,
				null, 320, 240, false, video.getName());
		// Returns the id that the Videos screen's tile is expected to carry after the round trip.
		long synced = CloudTestServer.uploadAndSync(sync, video, 2);

		// the "Videos" entry of the navigation spinner (BaseMediaViewActivity.onVideosSelected)
		Intent videos = new Intent(app, VideoViewActivity.class).putExtra("app_screen_selection", 3);
		// Extra value 3 selects the Videos entry, the same value the navigation spinner sets.
		VideoViewActivity screen = Robolectric.buildActivity(VideoViewActivity.class, videos).setup().get();
		assertEquals(1, waitForTiles(screen, Collections.singleton(synced)).size());
	}
}
