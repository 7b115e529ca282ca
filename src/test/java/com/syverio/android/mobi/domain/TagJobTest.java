/*
 * Two flows on a library seeded through LibraryScreens. The first picks two of three tiles in
 * selection mode, labels them "Sunset", and compares the picked ids with the items of the
 * EFLibrary set fetched by type 3 and name, and with the action ids of matching queued sync
 * actions. The second labels a photo directly, signs in, and goes from the home spinner to
 * TagListActivity and on to TagGalleryActivity. It renames the tag from the gallery header, hands
 * the gallery's result back to the Tags screen and restarts that screen to check the new name.
 * waitFor and find poll and search the view tree for a text or an event header.
 */
package com.syverio.android.mobi.domain;

import static com.syverio.android.mobi.LibraryScreens.idle;
import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.tap;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.activities.TagGalleryActivity;
import com.syverio.android.mobi.activities.TagListActivity;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.tileviewer.FlowLayoutContainer;

import fi.bralanor.api.domain.User;
import fi.bralanor.commons.domain.ActionInfo;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tag photos: picked on the home timeline, labelled in TagDialogView, the tag gallery holds them and the cloud is told.
 * Rename a tag: in its gallery a long press on the tag's header (EventLabelDialog); the Tags screen shows the new name.
 */
@RunWith(RobolectricTestRunner.class)
public class TagJobTest {

	@Test
	public void taggedPhotosAreInTheTagAndQueuedForTheCloud() throws Exception {
		Set<Long> photos = phoneWithPhotos(3).keySet();
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		// All three seeded photos must have tiles before selection starts.
		assertEquals(3, waitForTiles(home, photos).size());
		shadowOf(home).clickMenuItem(R.id.action_select);
		List<OverlayImageView> tiles = waitForTiles(home, photos);
		Set<Long> picked = new HashSet<Long>();
		// The results of tapping the first two tiles are the ids expected in the tag; the third
		// photo stays unpicked.
		for (OverlayImageView tile : tiles.subList(0, 2)) {
			picked.add(tap(tile));
		}
		shadowOf(home).clickMenuItem(R.id.action_menu_label);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("the tag dialog opens", dialog);
		((TextView) dialog.findViewById(R.id.autocomplete_tag)).setText("Sunset");
		dialog.findViewById(R.id.primaryBtn).performClick();

		EFLibrary library = (EFLibrary) SyveRioAndroid.getMediaLibrary();
		// Fetched by type 3 and name; a null result fails the next line.
		MediaSet tag = library.getMediaSet(3, "Sunset");
		assertNotNull("tag in the library", tag);
		Set<Long> tagged = new HashSet<Long>();
		// The tag's item ids must equal the picked ids exactly, so the untapped third photo in the
		// tag would break the equality.
		for (MediaItem item : tag.getItems(0)) {
			tagged.add(item.getId());
		}
		assertEquals(picked, tagged);
		// one label action per photo (table 4) for the cloud
		Set<Long> queued = new HashSet<Long>();
		// Keeps the action id of each action with table 4, type 1 and name Sunset. An action for
		// the untapped photo would add an extra id and fail the compare.
		for (ActionInfo action : library.getSyncActionDao().getActions()) {
			if (action.getTable() == 4 && action.getType() == 1 && "Sunset".equals(action.getParams().optString("name"))) {
				queued.add(action.getActionId());
			}
		}
		assertEquals(picked, queued);
	}

	@Test
	public void longPressedTagHeaderRenamesTheTag() throws Exception {
		long photo = phoneWithPhotos(1).keySet().iterator().next();
		EFLibrary library = (EFLibrary) SyveRioAndroid.getMediaLibrary();
		library.getMediaItem(photo).addLabel("Harbour"); // what the tag dialog does
		// the new tag's notice (NotifyActions, 300 ms on) is out before the screens open, as for a user of
		// the tag dialog (a home told of a new tag while the Tags screen is open sorts its days by name)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Polls up to 100 times at 50 ms until NotifyActions' private notifyNewSetList, read by
		// reflection, is empty.
		for (int i = 0; i < 100 && !((List<?>) ReflectionHelpers.getField(SyveRioAndroid.notifyActions, "notifyNewSetList")).isEmpty(); i++) {
			Thread.sleep(50);
		}
		long tag = library.getMediaSet(3, "Harbour").getId();
		// a signed-in user (as ImportAllTest), the cloud API at a closed local port
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("syverio", Context.MODE_PRIVATE).edit().putString(SyveRioAndroid.PREF_API_URL, "http://127.0.0.1:9/3").commit();
		SyveRioAccount account = new SyveRioAccount();
		account.user = new User();
		account.user.setEmail("user@example.com");
		((SyveRioAndroid) app).setCurrentAccount(account, "secret1");

		// spinner "Tags" on the home timeline, then the tag's cover
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		List<String> nav = Arrays.asList(home.getResources().getStringArray(R.array.default_action_list));
		// Selects the Tags position in default_action_list; the intent this starts is used to
		// build TagListActivity.
		home.onNavigationItemSelected(nav.indexOf(home.getString(R.string.Tags)), 0);
		// The controller is kept so the Tags screen's lifecycle can be driven again later.
		ActivityController<TagListActivity> tagsScreen = Robolectric.buildActivity(TagListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		TagListActivity tags = tagsScreen.get();
		View cover = waitFor(tags, "Harbour");
		assertNotNull("the tag shows", cover);
		// Walks up from the matched TextView to the enclosing coverImageFrameBlock, which is the
		// view that gets clicked.
		while (cover.getId() != R.id.coverImageFrameBlock) {
			cover = (View) cover.getParent();
		}
		cover.performClick();
		Intent open = shadowOf(tags).getNextStartedActivity();
		// Pausing and stopping the Tags screen mirrors it going to the background while the
		// gallery is in front.
		tagsScreen.pause().stop();
		TagGalleryActivity gallery = Robolectric.buildActivity(TagGalleryActivity.class, open).setup().get();
		View header = null;
		for (int i = 0; i < 400 && header == null; i++) {
			idle();
			Thread.sleep(50);
			// With name null, find matches the FlowLayoutContainer whose eventId equals the tag's
			// id.
			header = find(gallery.getWindow().getDecorView(), tag, null);
		}
		assertNotNull("the tag is the header", header);

		header.performLongClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edit)).setText("Old harbour");
		dialog.findViewById(R.id.primaryBtn).performClick();
		// Re-reads the set by id each round until its name is the new one, or 400 rounds pass.
		for (int i = 0; i < 400 && !"Old harbour".equals(library.getMediaSet(tag).getName()); i++) {
			Thread.sleep(50);
			idle();
		}
		gallery.onBackPressed();
		// onBackPressed sets the gallery's result; receiveResult delivers that code and intent to
		// the Tags screen as the answer to the open intent.
		shadowOf(tags).receiveResult(open, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		// Restarting, starting and resuming completes the return to the Tags screen before the new
		// name is searched for.
		tagsScreen.restart().start().resume();
		assertNotNull("the Tags screen shows the new name", waitFor(tags, "Old harbour"));
		boolean queued = false;
		// As for events: one action for the tag's id whose setName is the new name is enough.
		for (ActionInfo action : library.getSyncActionDao().getActions(Long.valueOf(tag))) {
			queued |= "Old harbour".equals(action.getParams().optString("setName"));
		}
		assertTrue("rename queued for the cloud", queued);
	}

	/**
	 * Up to 400 rounds of idle plus a 50 ms sleep; returns the first TextView showing name, or
	 * null. The eventId of 0 goes unused because name is set.
	 */
	private static View waitFor(TagListActivity tags, String name) throws InterruptedException {
		View found = null;
		for (int i = 0; i < 400 && found == null; i++) {
			idle();
			Thread.sleep(50);
			found = find(tags.getWindow().getDecorView(), 0, name);
		}
		return found;
	}

	/** The header of the event eventId, or (name set) the TextView showing name. */
	private static View find(View view, long eventId, String name) {
		// contentEquals compares the characters, so a styled (Spanned) text still matches.
		if (name != null && view instanceof TextView && name.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// The header branch applies only when no name is given.
		if (name == null && view instanceof FlowLayoutContainer && (Long) ReflectionHelpers.getField(view, "eventId") == eventId) {
			return view.findViewById(R.id.titleBlock);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), eventId, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
