/*
 * Starts the cloud server, signs in and runs SyncTask until the library is attached and idle. It
 * then adds one phone photo and uploads and syncs it. Next it drives the caption path: a timeline
 * tap, the full-screen viewer, the caption menu item, then typed text and Done. Last it checks
 * both the caption view and the file's description on the server. tearDown stops sync, then the
 * cloud, using the fields the test filled.
 */
package com.syverio.android.mobi.activities;

import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.tap;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.services.SyncTask;

import fi.bralanor.commons.media.MediaLibrary;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.util.Collections;

/** Caption a photo: the full-screen view's caption menu, typed text and Done send it to the cloud and show it. */
@RunWith(RobolectricTestRunner.class)
public class CaptionJobTest {
	/**
	 * Each run gets a fresh folder for the server's data, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer cloud;
	private SyncTask sync;

	@After
	public void tearDown() {
		// The null checks cover a test that failed before creating sync or cloud.
		if (sync != null) {
			sync.terminate();
		}
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void captionIsStoredInTheCloudAndShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("ca@example.com", "secret8", "Ca Pt");
		CloudTestServer.signIn("ca@example.com", "secret8");
		MediaLibrary library = SyveRioAndroid.getMediaLibrary();
		sync = new SyncTask(new CloudTestServer.NoOtherTasks());
		sync.initialize(app);
		sync.start();
		// waitFor polls until the library is attached and no sync is running; only then is the
		// photo added.
		CloudTestServer.waitFor(() -> library.isAttached() && !SyncTask.isBusySync());
		File photo = phoneWithPhotos(1).values().iterator().next();
		// The returned id is used below both to find the photo's tile and to read the file back
		// from the server.
		long synced = CloudTestServer.uploadAndSync(sync, photo, 1);

		// the photo's tile on the timeline opens it full screen
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		// The home screen starts the viewer for a result, so its intent is read from the
		// for-result record.
		tap(waitForTiles(home, Collections.singleton(synced)).get(0));
		ViewImageActivity view = Robolectric.buildActivity(ViewImageActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
		// The options menu is read only after the viewer has loaded the full item for its current
		// page.
		CloudTestServer.waitFor(() -> view._mediaMgr.getFullMediaItem(view._currentPage) != null);
		Menu menu = new RoboMenu(view);
		// Building the menu directly on a RoboMenu lets the test read each item's visibility.
		view.onCreateOptionsMenu(menu);
		assertTrue("offered to a signed-in user", menu.findItem(R.id.action_menu_caption).isVisible());

		shadowOf(view).clickMenuItem(R.id.action_menu_caption);
		EditText editCap = (EditText) view.findViewById(R.id.editCap);
		editCap.setText("Sunset at the pier");
		// onEditorAction with IME_ACTION_DONE acts as the keyboard's Done key.
		editCap.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TextView caption = (TextView) view.findViewById(R.id.caption);
		// Success means the caption view shows the text and the viewer has not closed.
		CloudTestServer.waitFor(() -> "Sunset at the pier".equals(caption.getText().toString()) && !view.isFinishing());
		// The description is read from the server through the app's API service, not from the
		// screen.
		assertEquals("Sunset at the pier",
				SyveRioAndroid.getInstance().getApiService().getFilesService().getFile(synced).getDescription());
	}
}
