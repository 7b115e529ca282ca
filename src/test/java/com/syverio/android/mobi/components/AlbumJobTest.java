/*
 * Two album scenarios on the local library. The first needs no server: it names an album on the
 * create screen and picks two of three phone photos on the choose screen. It then checks the
 * album's contents in the library and the sync actions queued for the album. The second signs in
 * to a cloud server, runs a sync task until one photo is uploaded, adds that photo to a new album
 * and removes it again. It expects sending the removal to fail while the album has no server id.
 * tearDown stops the sync task before the server, and each only if its test created it.
 */
package com.syverio.android.mobi.components;

import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.tap;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.ChoosePhotosActivity;
import com.syverio.android.mobi.activities.CreateAlbumActivity;
import com.syverio.android.mobi.services.SyncTask;

import fi.bralanor.commons.domain.ActionInfo;
import fi.bralanor.commons.domain.ApiExec;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;

import gnu.trove.list.array.TLongArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Create album, then add photos: named on CreateAlbumActivity, picked on ChoosePhotosActivity, queued for the cloud. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobTest {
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
	public void newAlbumHoldsThePickedPhotosAndIsQueuedForTheCloud() throws Exception {
		Set<Long> photos = phoneWithPhotos(3).keySet();

		// turned while open, the screen keeps one form
		CreateAlbumActivity create = Robolectric.buildActivity(CreateAlbumActivity.class).setup().recreate().get();
		assertEquals(1, ((ViewGroup) create.findViewById(R.id.fragment_content)).getChildCount());
		((TextView) create.findViewById(R.id.albumName)).setText("Beach");
		View addPhotos = create.findViewById(R.id.tv_add_photos);
		assertTrue(addPhotos.isEnabled());
		addPhotos.performClick();
		Intent next = shadowOf(create).getNextStartedActivity();
		assertEquals(ChoosePhotosActivity.class.getName(), next.getComponent().getClassName());

		ChoosePhotosActivity choose = Robolectric.buildActivity(ChoosePhotosActivity.class, next).setup().get();
		// All three phone photos must appear as tiles.
		List<OverlayImageView> tiles = waitForTiles(choose, photos);
		assertEquals(3, tiles.size());
		Set<Long> picked = new HashSet<Long>();
		for (OverlayImageView tile : tiles.subList(0, 2)) {
			// tap returns the id of the photo it selects; these ids are later compared with the
			// album's contents and with the queued adds.
			picked.add(tap(tile));
		}
		View done = choose.getActionBar().getCustomView().findViewById(R.id.doneBtn);
		assertTrue(done.isEnabled());
		done.performClick();

		EFLibrary library = (EFLibrary) SyveRioAndroid.getMediaLibrary();
		// Looked up by set type 2 and the typed name; the second test's helper is also built with
		// 2 for its album.
		MediaSet album = library.getMediaSet(2, "Beach");
		assertNotNull("album in the library", album);
		Set<Long> inAlbum = new HashSet<Long>();
		for (MediaItem item : album.getItems(0)) {
			inAlbum.add(item.getId());
		}
		assertEquals(picked, inAlbum);

		// queued for the cloud: the album insert (table 5) and one add per photo (table 6)
		boolean albumQueued = false;
		Set<Long> addsQueued = new HashSet<Long>();
		for (ActionInfo action : library.getSyncActionDao().getActions()) {
			JSONObject params = action.getParams();
			// The album's own action is matched by table 5 and the album id. Photo adds are table
			// 6, type 1, with the album id in setId, and their action id is the photo id.
			if (action.getTable() == 5 && action.getActionId() == album.getId()) {
				albumQueued = "Beach".equals(params.getString("name"));
			} else if (action.getTable() == 6 && action.getType() == 1 && params.getLong("setId") == album.getId()) {
				addsQueued.add(action.getActionId());
			}
		}
		assertTrue("album creation queued", albumQueued);
		assertEquals(picked, addsQueued);
	}

	@Test
	public void photoTakenOutOfAnAlbumNotYetOnTheServerStaysQueued() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("al@example.com", "secret6", "Al Bum");
		CloudTestServer.signIn("al@example.com", "secret6");
		EFLibrary library = (EFLibrary) SyveRioAndroid.getMediaLibrary();
		sync = new SyncTask(new CloudTestServer.NoOtherTasks());
		sync.initialize(app);
		sync.start();
		// The library must be attached and no sync busy, so the upload starts from an idle sync
		// task.
		CloudTestServer.waitFor(() -> library.isAttached() && !SyncTask.isBusySync());
		long synced = CloudTestServer.uploadAndSync(sync, phoneWithPhotos(1).values().iterator().next(), 1);

		// a new album with the synced photo, which is then taken out of it (ViewImageActivity.deleteMediaItem)
		new AlbumCreateAndAddPhotosHelper(app, 2, "pull into test").completeAddToAlbum("Pier", new TLongArrayList(new long[] { synced }), null);
		MediaSet album = library.getMediaSet(2, "Pier");
		// The removal queues a table 6 action of type 3; the loop below keeps the last one found.
		album.removeItem(library.getMediaItem(synced));
		ActionInfo removal = null;
		for (ActionInfo action : library.getSyncActionDao().getActions()) {
			if (action.getTable() == 6 && action.getType() == 3) {
				removal = action;
			}
		}

		// pushUpdates sends album removals before album creations: the removal waits for the album's server id
		ApiExec exec = new ApiExec();
		exec.initialize(SyveRioAndroid.getInstance().getApiService(), library);
		// sendUpdate returns false for the removal, so it stays in the queue.
		assertFalse(exec.sendUpdate(removal));
	}
}
