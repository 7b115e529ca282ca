/*
 * Builds a library of three phone photos and creates one media set named Beach that holds only the
 * second photo. It then opens the smart-view menu on the home screen and checks that picking that
 * entry starts SmartViewActivity with the set's name. The recorded intent is launched by hand,
 * because Robolectric only records started activities. The tiles it shows are then gathered to
 * confirm that only the Beach photo appears.
 */
package com.syverio.android.mobi.activities;

import static com.syverio.android.mobi.LibraryScreens.idle;
import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.media.ImageTrack;

import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Smart views: the home menu lists the library's smart views, and picking one opens a gallery of its photos alone. */
@RunWith(RobolectricTestRunner.class)
public class SmartViewJobTest {

	@Test
	public void pickedSmartViewShowsOnlyItsPhotos() throws Exception {
		// Copied into a list so that photos.get(1) names one fixed photo, and the same list feeds
		// subList(1, 2) below, so both refer to that one photo.
		List<Long> photos = new ArrayList<Long>(phoneWithPhotos(3).keySet());
		MediaLibrary library = SyveRioAndroid.getMediaLibrary();
		// Divided by 1000 to give seconds; the same value is passed as both of the set's times and
		// as the item's time.
		long now = System.currentTimeMillis() / 1000;
		MediaSet beach = library.createMediaSet(16, now, now, "Beach");
		beach.addItem(photos.get(1), now);
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		// Waiting for all three tiles first means the home screen has loaded the library before
		// the menu is opened.
		assertEquals(3, waitForTiles(home, photos).size());

		shadowOf(home).clickMenuItem(R.id.action_smartview);
		idle();
		DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("tag_frag_dialog");
		ListView views = (ListView) dialog.getView().findViewById(R.id.smartviewList);
		// Exactly one row is expected, so the Beach set must be the only smart view the dialog
		// lists.
		assertEquals(1, views.getChildCount());
		View row = views.getChildAt(0);
		views.performItemClick(row, 0, views.getItemIdAtPosition(0));
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(SmartViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Beach", open.getStringExtra("smartview_name"));

		SmartViewActivity screen = Robolectric.buildActivity(SmartViewActivity.class, open).setup().get();
		// Waits for the Beach photo's tile alone first, so the gallery has loaded before the tiles
		// for all three ids are gathered below.
		waitForTiles(screen, photos.subList(1, 2));
		Set<Long> shown = new HashSet<Long>();
		for (OverlayImageView tile : waitForTiles(screen, photos)) {
			shown.add(((ImageTrack) tile.getTag()).imageid);
		}
		assertEquals(Collections.singleton(photos.get(1)), shown);
	}
}
