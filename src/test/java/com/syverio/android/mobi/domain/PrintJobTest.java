package com.syverio.android.mobi.domain;

import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.tap;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.components.OverlayImageView;

import fi.bralanor.commons.providers.SyveRioMediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import print.io.ActivityPhotoList;

/** Print photos: the photos picked on the home timeline are handed to the print shop's screen. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

	@Test
	public void printShopListsThePickedPhotos() throws Exception {
		Set<Long> photos = phoneWithPhotos(3).keySet();

		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		assertEquals(3, waitForTiles(home, photos).size());
		shadowOf(home).clickMenuItem(R.id.action_select);
		List<OverlayImageView> tiles = waitForTiles(home, photos);
		Set<String> picked = new HashSet<String>();
		for (OverlayImageView tile : tiles.subList(0, 2)) {
			picked.add(SyveRioMediaProvider.CONTENT_URI + "/" + tap(tile) + ".jpg");
		}
		shadowOf(home).clickMenuItem(R.id.action_print);

		Intent shop = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityPhotoList.class.getName(), shop.getComponent().getClassName());
		ActivityPhotoList screen = Robolectric.buildActivity(ActivityPhotoList.class, shop).setup().get();
		ListView list = findList(screen.getWindow().getDecorView());
		Set<String> listed = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			listed.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		assertEquals(picked, listed);
	}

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
