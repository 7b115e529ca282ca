package fi.bralanor.commons.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.components.AlbumCreateAndAddPhotosHelper;
import com.syverio.android.mobi.domain.SyncUpdateTask;
import com.syverio.android.mobi.services.SyncTask;

import fi.bralanor.api.domain.Album;
import fi.bralanor.api.services.json.JsonAlbumService;
import fi.bralanor.commons.eflib.EFLibrary;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** A new album made in the app is queued in the library and sent to the cloud API stand-in by ApiExec. */
@RunWith(RobolectricTestRunner.class)
public class AlbumPushJobTest {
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
	public void newAlbumIsCreatedOnTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("ed@example.com", "secret5", "Ed Fors");
		CloudTestServer.signIn("ed@example.com", "secret5");
		EFLibrary library = (EFLibrary) SyveRioAndroid.getMediaLibrary();
		// a signed-in library is attached to its synced copy
		sync = new SyncTask(new CloudTestServer.NoOtherTasks());
		sync.initialize(app);
		sync.start();
		CloudTestServer.waitFor(() -> library.isAttached() && !SyncTask.isBusySync());

		new AlbumCreateAndAddPhotosHelper(app, 2, "pull into test").createAlbum("Beach");
		List<ActionInfo> queued = library.getSyncActionDao().getActions();
		assertEquals(1, queued.size());

		// the app's push (SyveRioAndroid.doPushPullUpdates): the account is unpaid, so nothing is sent
		assertTrue(SyveRioAndroid.isExpired());
		SyncUpdateTask push = new SyncUpdateTask();
		push.initialize(SyveRioAndroid.getInstance().getApiService(), library);
		push.run();
		assertTrue(library.updatesPending());
		assertTrue(cloud.getAlbums("ed@example.com").isEmpty());

		// what pushUpdates hands ApiExec for each queued action of a paid account
		ApiExec exec = new ApiExec();
		exec.initialize(SyveRioAndroid.getInstance().getApiService(), library);
		assertTrue(exec.sendUpdate(queued.get(0)));
		assertEquals(Collections.singletonMap("Beach", Collections.<String>emptyList()), cloud.getAlbums("ed@example.com"));
	}

	@Test
	public void shareQueuedWithAnExpiredTokenReachesTheAlbum() throws Exception {
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("al@example.com", "secret9", "Al Berg");
		CloudTestServer.signIn("al@example.com", "secret9");
		sync = new SyncTask(new CloudTestServer.NoOtherTasks());
		// the account's third set (after trash and videos): its id ends in 3
		Album made = CloudTestServer.syncedAlbum(sync, "Lake");
		EFLibrary library = (EFLibrary) SyveRioAndroid.getMediaLibrary();
		// what the share e-mail screen queues
		library.shareEmail(Collections.singletonList(new EmailInfo("bo@example.com", "Lake", "Look", false)), made.getId());
		List<ActionInfo> queued = library.getSyncActionDao().getActions();
		CloudTestServer.waitFor(() -> !SyncTask.isBusySync());

		// the access token has run out: the request is sent again after the reauth
		SyveRioAndroid.getInstance().getApiService().getCurrentCredential().setAuthToken("expired");
		ApiExec exec = new ApiExec();
		exec.initialize(SyveRioAndroid.getInstance().getApiService(), library);
		assertTrue(exec.sendUpdate(queued.get(queued.size() - 1)));
		assertNotNull(((JsonAlbumService) SyveRioAndroid.getInstance().getApiService().getAlbumService()).getAlbum(made.getId()).getShareUrl());
	}
}
