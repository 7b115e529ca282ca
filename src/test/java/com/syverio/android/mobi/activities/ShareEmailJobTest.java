/*
 * Builds a synced album on a local cloud server for a signed-in account whose membership has
 * expired, opens the album in SingleGalleryActivity and taps the share action view in the toolbar.
 * The outcome is checked three ways: the dialog that is shown, no activity started, and nothing
 * pending locally or recorded on the server's album. The server and the sync task are created per
 * test; tearDown terminates the sync task before stopping the server.
 */
package com.syverio.android.mobi.activities;

import static com.syverio.android.mobi.LibraryScreens.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toolbar;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.SyveRioCloudExpiredDialog;
import com.syverio.android.mobi.services.SyncTask;

import fi.bralanor.api.domain.Album;
import fi.bralanor.api.services.json.JsonAlbumService;
import fi.bralanor.commons.eflib.EFLibrary;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Share by e-mail is for cloud members: an unpaid user's tap on a synced album's share button gets the
 * expired-membership dialog, and neither the e-mail screen nor a share request to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareEmailJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer cloud;
	private SyncTask sync;

	@After
	public void tearDown() {
		// Either field is still null if the test failed before creating it.
		if (sync != null) {
			sync.terminate();
		}
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void unpaidUserIsOfferedMembershipInsteadOfTheShare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("go@example.com", "secret7", "Go Hill");
		CloudTestServer.signIn("go@example.com", "secret7");
		sync = new SyncTask(new CloudTestServer.NoOtherTasks());
		Album made = CloudTestServer.syncedAlbum(sync, "Garden");
		// Guards the premise: this account counts as expired, so the membership gate must trigger.
		assertTrue(SyveRioAndroid.isExpired());

		// The album is opened through the set_type and set_id extras, with set_id taken from the
		// synced album.
		Intent open = new Intent(app, SingleGalleryActivity.class).putExtra("set_type", 2).putExtra("set_id", made.getId());
		SingleGalleryActivity album = Robolectric.buildActivity(SingleGalleryActivity.class, open).setup().get();
		idle();
		// The action bar is looked up by its framework id in the android package.
		Toolbar actionBar = album.findViewById(album.getResources().getIdentifier("action_bar", "id", "android"));
		// Clicks the menu item's action view itself, which is what a tap on the toolbar button
		// reaches.
		actionBar.getMenu().findItem(R.id.action_share_provider).getActionView().performClick();
		idle();

		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof SyveRioCloudExpiredDialog);
		assertTrue(shown.isShowing());
		assertNull("no e-mail screen", shadowOf(app).getNextStartedActivity());
		// No local change is waiting to be synced, so no share request would go out later either.
		assertFalse(((EFLibrary) SyveRioAndroid.getMediaLibrary()).updatesPending());
		// Reads the album back through the app's API service; a share URL that is still null means
		// the server never published it.
		assertNull(((JsonAlbumService) SyveRioAndroid.getInstance().getApiService().getAlbumService()).getAlbum(made.getId()).getShareUrl());
	}
}
