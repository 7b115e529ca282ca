/*
 * Puts two photos and two videos in the library and waits until the home timeline shows all four.
 * It then turns on the video filter from the menu and polls the shown tiles until they match the
 * two video ids.
 */
package com.syverio.android.mobi.activities;

import static com.syverio.android.mobi.LibraryScreens.phoneVideo;
import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.media.ImageTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Videos only: the home menu's video filter leaves the videos of the timeline and no photos. */
@RunWith(RobolectricTestRunner.class)
public class VideosJobTest {

	@Test
	public void videoFilterLeavesOnlyTheVideos() throws Exception {
		Set<Long> all = new HashSet<Long>(phoneWithPhotos(2).keySet());
		// The video ids are kept as their own set so the filtered result can be compared to them
		// directly.
		Set<Long> videos = new HashSet<Long>(Arrays.asList(phoneVideo(), phoneVideo()));
		all.addAll(videos);
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		assertEquals(all.size(), waitForTiles(home, all).size());

		shadowOf(home).clickMenuItem(R.id.action_video_filter);
		Set<Long> shown = new HashSet<Long>();
		// Retries up to 400 times because the filtered list reloads after the click; each pass
		// clears shown and refills it from the current tiles.
		for (int i = 0; i < 400 && !shown.equals(videos); i++) {
			shown.clear();
			for (OverlayImageView tile : waitForTiles(home, all)) {
				shown.add(((ImageTrack) tile.getTag()).imageid);
			}
		}
		// Set equality fails if any photo is still shown or if either video is missing.
		assertEquals(videos, shown);
	}
}
