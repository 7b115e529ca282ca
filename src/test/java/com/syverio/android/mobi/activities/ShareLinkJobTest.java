/*
 * Runs a local cloud server with one account and a synced album, registers an extra activity that
 * accepts plain text, and taps share in the album screen. The test polls until the chooser popup
 * exists rather than idling once. Picking the registered app must send an ACTION_SEND text intent
 * whose link points at the local server's /s/ path. Fetching that link must return the album's
 * page. tearDown terminates the sync task before stopping the server.
 */
package com.syverio.android.mobi.activities;

import static com.syverio.android.mobi.LibraryScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.services.SyncTask;

import fi.bralanor.api.domain.Album;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Share a link: the album's share button publishes the synced album and hands its web link to another app as text. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkJobTest {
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
	public void otherAppGetsTheLinkOfTheAlbumPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("fa@example.com", "secret6", "Fa Gee");
		CloudTestServer.signIn("fa@example.com", "secret6");
		// syncedAlbum uses this SyncTask, built with NoOtherTasks, to create the album on the
		// server.
		sync = new SyncTask(new CloudTestServer.NoOtherTasks());
		Album made = CloudTestServer.syncedAlbum(sync, "Harbour");

		// a messaging app on the phone that takes text
		ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.SendActivity");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(chat);
		// ACTION_SEND with text/plain in the default category is what the share intent must match
		// to offer this app.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		packages.addIntentFilterForActivity(chat, filter);

		Intent open = new Intent(app, SingleGalleryActivity.class).putExtra("set_type", 2).putExtra("set_id", made.getId());
		SingleGalleryActivity album = Robolectric.buildActivity(SingleGalleryActivity.class, open).setup().get();
		idle();
		// Clicked as a menu item through the activity's shadow rather than through the action
		// view.
		shadowOf(album).clickMenuItem(R.id.action_share_provider);
		// Polls until a popup window exists, since a single idle is not relied on for the chooser
		// to open.
		CloudTestServer.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);

		PopupWindow chooser = shadowOf(app).getLatestPopupWindow();
		String label = app.getPackageManager().getActivityInfo(chat, 0).loadLabel(app.getPackageManager()).toString();
		View entry = findText(chooser.getContentView(), label);
		assertNotNull("the other app is offered", entry);
		((View) entry.getParent()).performClick();

		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(chat, sent.getComponent());
		String link = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, link.startsWith("http://127.0.0.1:" + cloud.getPort() + "/s/"));
		// whoever opens the link sees the album's page
		InputStream page = new URL(link).openStream();
		// The page is decoded as UTF-8 and must hold the album name in an h1, which ties it to
		// this album.
		assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Harbour</h1>"));
		page.close();
	}

	/**
	 * Depth-first search for the first TextView whose text equals text, returning null when none
	 * does.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
