/*
 * Seeds three phone photos, turns on selection on the home timeline, taps two tiles and clicks
 * print. The intent home starts is turned into an ActivityPhotoList, and the URIs it lists are
 * compared with the picked ones. A SettingsPrefActivity is then opened and its Printing header
 * clicked; the screen it starts must list nothing. listed and findList turn a started intent into
 * the set of strings shown by the first ListView of that screen.
 */
package com.syverio.android.mobi.domain;

import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.tap;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity.Header;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.activities.SettingsPrefActivity;
import com.syverio.android.mobi.components.OverlayImageView;

import fi.bralanor.commons.providers.SyveRioMediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import print.io.ActivityPhotoList;

/** Print photos: the photos picked on the home timeline are handed to the print shop's screen, and only to that print. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

	@Test
	public void printShopListsThePickedPhotosAndPrintStatusOpensWithoutThem() throws Exception {
		Set<Long> photos = phoneWithPhotos(3).keySet();

		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		assertEquals(3, waitForTiles(home, photos).size());
		shadowOf(home).clickMenuItem(R.id.action_select);
		List<OverlayImageView> tiles = waitForTiles(home, photos);
		Set<String> picked = new HashSet<String>();
		for (OverlayImageView tile : tiles.subList(0, 2)) {
			// The expected entry is CONTENT_URI + "/" + tap's result + ".jpg"; for example, a
			// result of 42 gives CONTENT_URI/42.jpg.
			picked.add(SyveRioMediaProvider.CONTENT_URI + "/" + tap(tile) + ".jpg");
		}
		shadowOf(home).clickMenuItem(R.id.action_print);

		// The next activity started by home is the one opened by action_print.
		assertEquals(picked, listed(shadowOf(home).getNextStartedActivity()));

		// then Settings -> Printing opens the print status without that print's photos
		SettingsPrefActivity settings = Robolectric.buildActivity(SettingsPrefActivity.class).setup().get();
		ListView headers = settings.getListView();
		// Clicks the header whose id is prefPrinting, passing a fresh row view from the adapter so
		// the click does not depend on which rows are laid out.
		for (int i = 0; i < headers.getAdapter().getCount(); i++) {
			if (((Header) headers.getAdapter().getItem(i)).id == R.id.prefPrinting) {
				headers.performItemClick(headers.getAdapter().getView(i, null, headers), i, i);
			}
		}
		// The print status must open with an empty list, so the photos picked earlier do not carry
		// over.
		assertEquals(Collections.emptySet(), listed(shadowOf(settings).getNextStartedActivity()));
	}

	/** Opens the print shop's screen as started and returns the photos it lists. */
	private static Set<String> listed(Intent shop) {
		// Fails early if the intent targets any other screen.
		assertEquals(ActivityPhotoList.class.getName(), shop.getComponent().getClassName());
		ActivityPhotoList screen = Robolectric.buildActivity(ActivityPhotoList.class, shop).setup().get();
		ListView list = findList(screen.getWindow().getDecorView());
		Set<String> listed = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is rendered with String.valueOf, so a null item becomes "null".
			listed.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return listed;
	}

	/**
	 * Depth-first; the first ListView found wins, and null is returned when there is none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
