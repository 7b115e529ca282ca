package com.syverio.android.mobi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cloudstub.CloudServer;

import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.domain.SyveRioAccount;
import com.syverio.android.mobi.services.ISyveRioTask;
import com.syverio.android.mobi.services.ITaskCallbacks;
import com.syverio.android.mobi.services.SyncTask;
import com.syverio.android.mobi.services.UploadThread;
import com.syverio.android.mobi.services.UploaderTask;

import fi.bralanor.api.SyveRioUserCredential;
import fi.bralanor.api.domain.Album;
import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

/** Test helper: starts the cloud API stand-in on 127.0.0.1 and points the app's API setting at it. */
public class CloudTestServer {

	public static CloudServer start(File dataDir) throws IOException {
		CloudServer cloud = new CloudServer(dataDir);
		cloud.start(0);
		SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE).edit()
				.putString(SyveRioAndroid.PREF_API_URL, cloud.getBaseUrl()).commit();
		return cloud;
	}

	/** An account on the server, made through the app's API client. */
	public static void addAccount(String email, String password, String name) {
		JsonSyveRioService svc = SyveRioAndroid.allocateApiService();
		svc.addCredential(new SyveRioUserCredential(email, password), true);
		assertFalse(svc.getAccountService().add(email, password, name).hasError());
	}

	/** Signs in with the app's API client and stores the account as BaseActivity's sign-in does (on a booted app, as LoginActivity leaves it). */
	public static void signIn(String email, String password) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SyveRioAndroid.getInstance().finishBoot();
		JsonSyveRioService svc = SyveRioAndroid.allocateApiService();
		SyveRioUserCredential cred = new SyveRioUserCredential(email, password);
		svc.addCredential(cred, true);
		SyveRioAccount account = new SyveRioAccount();
		account.accessToken = svc.getAuthService().login(email, password);
		assertFalse(account.accessToken.hasError());
		cred.setAuthToken(account.accessToken.getAccessToken());
		cred.setRefreshToken(account.accessToken.getRefreshToken());
		account.user = svc.getAccountService().get();
		assertFalse(account.user.hasError());
		SyveRioAndroid.getInstance().setCurrentAccount(account, password);
	}

	/** An album made on the server through the app's API client, brought into the library by the sync task's full sync. */
	public static Album syncedAlbum(SyncTask sync, String name) throws Exception {
		Album made = SyveRioAndroid.getInstance().getApiService().getAlbumService().createAlbum(name, null);
		assertFalse(made.hasError());
		sync.initialize(RuntimeEnvironment.getApplication());
		sync.start();
		waitFor(() -> SyveRioAndroid.getMediaLibrary().getMediaSet(made.getId()) != null && !SyncTask.isBusySync());
		return made;
	}

	/**
	 * A file of the library, queued as ScanMediaThread.scheduleUpload queues it (with the stored MAC), pushed by UploadThread and brought
	 * back by the sync task's incremental sync (after a full sync). Returns the synced item's id.
	 */
	public static long uploadAndSync(SyncTask sync, File file, int mediaType) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MediaLibrary library = SyveRioAndroid.getMediaLibrary();
		String sig = MediaFileInfo.computeFileSignature(file.getPath(), 262144L);
		MediaItem item = library.getMediaItem(sig);
		SqlServerUploadDao queue = new SqlServerUploadDao();
		queue.initialize(app);
		assertTrue(queue.addUpload(item.getId(), Collections.singletonList(Integer.valueOf(-4)), mediaType, "", 0, 1,
				app.getSharedPreferences("syverio", Context.MODE_PRIVATE).getString("storedMac", ""), file.getPath(), null, null, null, 0, 0, item.getDateTimeTaken(), sig));
		queue.close();
		UploaderTask uploader = new UploaderTask(new NoOtherTasks());
		uploader.initialize(app);
		UploadThread thread = new UploadThread();
		thread.setUploaderListener(uploader);
		thread.start();
		thread.join(60000);
		// the media service hands the sync task the event a finished push broadcasts
		sync.processEvent(app, new Intent("com.syverio.android.mobi.events.MobiServiceEvent"));
		waitFor(() -> library.getMediaItem(sig).getId() > 2000000000L && !SyncTask.isBusySync());
		return library.getMediaItem(sig).getId();
	}

	/** Runs the main looper until the app's background work has come back. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}

	/** The media service's task callbacks, with no other task running. */
	public static class NoOtherTasks implements ITaskCallbacks {
		public boolean canWork(ISyveRioTask task) {
			return true;
		}

		public boolean workAvailable(ISyveRioTask task) {
			return false;
		}

		public void addEvent(ISyveRioTask task, String action, boolean exclusiveEvent) {
		}

		public void removeEvents(ISyveRioTask task) {
		}

		public void removeEvent(ISyveRioTask task, String action) {
		}

		public boolean isScreenOn() {
			return true;
		}
	}
}
