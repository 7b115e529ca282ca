/*
 * Loads two phone photos on the home timeline, enters selection mode, taps one tile and confirms
 * the delete dialog. It then checks the library directly. The photo must be in the trash set, no
 * set still holding it may have type 1, and the sync action queue must hold an entry for that item
 * that carries its signature.
 */
package com.syverio.android.mobi.activities;

import static com.syverio.android.mobi.LibraryScreens.idle;
import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.tap;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;

import fi.bralanor.commons.domain.ActionInfo;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Delete to trash: a photo picked on the home timeline and confirmed leaves its day for the trash, and the cloud is told.
 * (Restoring runs on TrashAndVideosViewActivity, whose menu's framework ShareActionProvider Robolectric 4.18.1 can't
 * build on sdk 35: IPackageManager.registerPackageMonitorCallback is unsupported.)
 */
@RunWith(RobolectricTestRunner.class)
public class TrashJobTest {

	@Test
	public void deletedPhotoMovesToTheTrashAndIsQueuedForTheCloud() throws Exception {
		Set<Long> photos = phoneWithPhotos(2).keySet();
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		assertEquals(2, waitForTiles(home, photos).size());
		shadowOf(home).clickMenuItem(R.id.action_select);
		// tap returns the id of the tile it selected, so the checks below follow whichever photo
		// came first.
		long deleted = tap(waitForTiles(home, photos).get(0));
		shadowOf(home).clickMenuItem(R.id.action_delete_multiple);
		idle();
		DialogFragment confirm = (DialogFragment) home.getFragmentManager().findFragmentByTag("tag_frag_dialog");
		// The delete runs only after the confirmation's primary button is clicked; idle then lets
		// the move finish.
		confirm.getDialog().findViewById(R.id.primaryBtn).performClick();
		idle();

		EFLibrary library = (EFLibrary) SyveRioAndroid.getMediaLibrary();
		assertTrue("in the trash", itemIds(library.getTrashSet()).contains(deleted));
		// Every set that still holds the photo must have a type other than 1, which is the type
		// the restore test looks for to confirm the photo is back in its day.
		for (MediaSet set : library.getMediaSets(deleted, 0)) {
			assertTrue("left its day", set.getType() != 1);
		}
		boolean queued = false;
		for (ActionInfo action : library.getSyncActionDao().getActions()) {
			// One matching action is enough: type 3 on table 2 for this item id, with params
			// carrying the item's signature. The signature is read from the library, so the
			// trashed item must still exist there.
			queued |= action.getType() == 3 && action.getTable() == 2 && action.getActionId() == deleted
					&& library.getMediaItem(deleted).getSignature().equals(action.getParams().optString("signature"));
		}
		assertTrue("trash queued for the cloud", queued);
	}

	/**
	 * Gathers a set's item ids into a HashSet so the membership checks do not depend on item
	 * order.
	 */
	private static Set<Long> itemIds(MediaSet set) throws Exception {
		Set<Long> ids = new HashSet<Long>();
		for (MediaItem item : set.getItems(0)) {
			ids.add(item.getId());
		}
		return ids;
	}
}
