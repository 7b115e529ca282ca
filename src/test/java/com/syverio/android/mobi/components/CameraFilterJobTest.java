package com.syverio.android.mobi.components;

import static com.syverio.android.mobi.LibraryScreens.cameraPhoto;
import static com.syverio.android.mobi.LibraryScreens.idle;
import static com.syverio.android.mobi.LibraryScreens.phoneVideo;
import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.media.ImageTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Filter by camera: the home menu's filter lists the library's cameras, and picking one leaves only its photos. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilterJobTest {

	@Test
	public void pickedCameraLeavesOnlyItsPhotos() throws Exception {
		Set<Long> all = new HashSet<Long>(phoneWithPhotos(1).keySet());
		// as such cameras write it: the make repeated in the model
		Set<Long> canon = new HashSet<Long>(Arrays.asList(cameraPhoto("Canon", "Canon EOS 5D"), cameraPhoto("Canon", "Canon EOS 5D")));
		all.addAll(canon);
		all.add(cameraPhoto("NIKON CORPORATION", "NIKON D750"));
		all.add(phoneVideo());
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		assertEquals(all.size(), waitForTiles(home, all).size());

		shadowOf(home).clickMenuItem(R.id.action_filter);
		idle();
		DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("tag_frag_dialog");
		assertEquals("the dialog offers its OK button", View.VISIBLE, dialog.getView().findViewById(R.id.primaryBtn).getVisibility());
		ListView cameras = (ListView) dialog.getView().findViewById(R.id.cameraList);
		List<String> names = new ArrayList<String>();
		View canonRow = null;
		for (int i = 0; i < cameras.getChildCount(); i++) {
			View row = cameras.getChildAt(i);
			String name = ((TextView) row.findViewById(R.id.item_row_name)).getText().toString();
			names.add(name);
			if (name.equals("Canon EOS 5D")) {
				canonRow = row;
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("Canon EOS 5D", "Nikon D750")), new HashSet<String>(names));
		int position = cameras.getPositionForView(canonRow);
		cameras.performItemClick(canonRow, position, cameras.getItemIdAtPosition(position));

		Set<Long> shown = new HashSet<Long>();
		for (int i = 0; i < 400 && !shown.equals(canon); i++) {
			shown.clear();
			for (OverlayImageView tile : waitForTiles(home, all)) {
				shown.add(((ImageTrack) tile.getTag()).imageid);
			}
		}
		assertEquals(canon, shown);
	}
}
