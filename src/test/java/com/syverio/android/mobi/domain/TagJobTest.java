package com.syverio.android.mobi.domain;

import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.tap;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.components.OverlayImageView;

import fi.bralanor.commons.domain.ActionInfo;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Tag photos: picked on the home timeline, labelled in TagDialogView, the tag gallery holds them and the cloud is told. */
@RunWith(RobolectricTestRunner.class)
public class TagJobTest {

	@Test
	public void taggedPhotosAreInTheTagAndQueuedForTheCloud() throws Exception {
		Set<Long> photos = phoneWithPhotos(3).keySet();
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		assertEquals(3, waitForTiles(home, photos).size());
		shadowOf(home).clickMenuItem(R.id.action_select);
		List<OverlayImageView> tiles = waitForTiles(home, photos);
		Set<Long> picked = new HashSet<Long>();
		for (OverlayImageView tile : tiles.subList(0, 2)) {
			picked.add(tap(tile));
		}
		shadowOf(home).clickMenuItem(R.id.action_menu_label);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("the tag dialog opens", dialog);
		((TextView) dialog.findViewById(R.id.autocomplete_tag)).setText("Sunset");
		dialog.findViewById(R.id.primaryBtn).performClick();

		EFLibrary library = (EFLibrary) SyveRioAndroid.getMediaLibrary();
		MediaSet tag = library.getMediaSet(3, "Sunset");
		assertNotNull("tag in the library", tag);
		Set<Long> tagged = new HashSet<Long>();
		for (MediaItem item : tag.getItems(0)) {
			tagged.add(item.getId());
		}
		assertEquals(picked, tagged);
		// one label action per photo (table 4) for the cloud
		Set<Long> queued = new HashSet<Long>();
		for (ActionInfo action : library.getSyncActionDao().getActions()) {
			if (action.getTable() == 4 && action.getType() == 1 && "Sunset".equals(action.getParams().optString("name"))) {
				queued.add(action.getActionId());
			}
		}
		assertEquals(picked, queued);
	}
}
