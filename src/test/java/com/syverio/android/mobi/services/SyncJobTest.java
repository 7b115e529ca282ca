package com.syverio.android.mobi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.SyveRioAndroid;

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

/** SyncTask brings the cloud library down (full sync), then an uploaded photo back into it (incremental sync). */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer cloud;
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
	public void uploadedPhotoComesBackAsTheSyncedLibraryItem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("di@example.com", "secret4", "Di Ek");
		CloudTestServer.signIn("di@example.com", "secret4");
		MediaLibrary library = SyveRioAndroid.getMediaLibrary();

		sync = new SyncTask(new CloudTestServer.NoOtherTasks());
		sync.initialize(app);
		sync.start();
		// The transaction number once attached and idle marks the end of the full sync; the last
		// assertion compares against it.
		CloudTestServer.waitFor(() -> library.isAttached() && !SyncTask.isBusySync());
		long fullTxn = library.getTxn();

		File photo = UploadJobTest.takeQueuedPhoto(app);
		String sig = MediaFileInfo.computeFileSignature(photo.getPath(), 262144L);
		assertTrue(library.getMediaItem(sig).getId() < 2000000000L); // only the local item so far
		UploaderTask uploader = new UploaderTask(new CloudTestServer.NoOtherTasks());
		uploader.initialize(app);
		UploadJobTest.runUploadThread(uploader);

		// the media service hands the sync task the event a finished push broadcasts
		sync.processEvent(app, new Intent("com.syverio.android.mobi.events.MobiServiceEvent"));
		// The same signature now maps to an id above 2000000000, the cloud item taking the local
		// one's place; waiting also for the sync to go idle lets the item's fields settle before
		// they are read.
		CloudTestServer.waitFor(() -> library.getMediaItem(sig).getId() > 2000000000L && !SyncTask.isBusySync());
		MediaItem synced = library.getMediaItem(sig);
		assertEquals("IMG_0001.jpg", synced.getName());
		assertTrue(library.getTxn() > fullTxn);
	}
}
