/*
 * Moves two phone photos to the trash directly through the library. The Trash screen is then
 * opened from the home timeline's navigation spinner, one selected photo is restored and the trash
 * is emptied. The restored photo must leave the trash and be back in a set of type 1. The other
 * photo must be gone from the library after the purge, which has not finished when the click
 * returns, so the test polls for it.
 */
package com.syverio.android.mobi.activities;

import static com.syverio.android.mobi.LibraryScreens.idle;
import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.tap;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;

import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Restore and empty trash: in the Trash screen one picked photo goes back to its day, then the rest is purged. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensOpenTest.ShadowPackageMonitor.class)
public class TrashRestoreJobTest {

	@Test
	public void restoredPhotoReturnsAndEmptyTrashPurgesTheRest() throws Exception {
		Map<Long, File> photos = phoneWithPhotos(2);
		EFLibrary library = (EFLibrary) SyveRioAndroid.getMediaLibrary();
		List<MediaItem> trashed = new ArrayList<MediaItem>();
		for (long id : photos.keySet()) {
			trashed.add(library.getMediaItem(id));
		}
		library.moveToTrash(trashed); // what TrashJobTest's delete does

		// spinner "Trash" on the home timeline
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		List<String> nav = Arrays.asList(home.getResources().getStringArray(R.array.default_action_list));
		// Looks up the index of the Trash label in the same string array the spinner uses, so the
		// test does not depend on the entry's position.
		home.onNavigationItemSelected(nav.indexOf(home.getString(R.string.Trash)), 0);
		// The selection starts another activity, and the test builds it from the recorded intent.
		Intent open = shadowOf(home).getNextStartedActivity();
		TrashAndVideosViewActivity trash = Robolectric.buildActivity(TrashAndVideosViewActivity.class, open).setup().get();
		assertEquals(2, waitForTiles(trash, photos.keySet()).size());

		shadowOf(trash).clickMenuItem(R.id.action_select);
		// tap returns the selected tile's id, which the restore checks below then follow.
		long restored = tap(waitForTiles(trash, photos.keySet()).get(0));
		shadowOf(trash).clickMenuItem(R.id.action_menu_restore);
		idle();
		assertFalse("out of the trash", itemIds(library.getTrashSet()).contains(restored));
		boolean inDay = false;
		for (MediaSet set : library.getMediaSets(restored, 0)) {
			// Any one set of type 1 holding the photo is enough to count as restored to its day.
			inDay |= set.getType() == 1;
		}
		assertTrue("back in its day", inDay);

		shadowOf(trash).clickMenuItem(R.id.action_menu_empty_trash);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Set<Long> left = itemIds(library.getTrashSet());
		// Polls up to 400 times at 50 ms, about 20 s, reading the trash set again on each pass
		// until it is empty.
		for (int i = 0; i < 400 && !left.isEmpty(); i++) {
			Thread.sleep(50);
			idle();
			left = itemIds(library.getTrashSet());
		}
		assertTrue("trash emptied", left.isEmpty());
		for (long id : photos.keySet()) {
			// Only the photo that stayed in the trash is expected to be purged from the library.
			if (id != restored) {
				assertNull("purged from the library", library.getMediaItem(id));
			}
		}
		// Checks the restored photo's file on disk, not only its library row, after the trash is
		// emptied.
		assertTrue("the restored photo stays", photos.get(restored).exists());
	}

	/**
	 * Gathers a set's item ids into a HashSet for order-free membership checks.
	 */
	private static Set<Long> itemIds(MediaSet set) throws Exception {
		Set<Long> ids = new HashSet<Long>();
		for (MediaItem item : set.getItems(0)) {
			ids.add(item.getId());
		}
		return ids;
	}
}
