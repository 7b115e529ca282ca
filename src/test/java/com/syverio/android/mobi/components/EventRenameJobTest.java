/*
 * Checks renaming an event from the home timeline. A phone photo is seeded and its day set is
 * looked up in the EFLibrary. The test polls the home window for that set's header, long-presses
 * it, and types a label into EventLabelDialog. It then polls the library for the new name and
 * searches the set's sync actions for a setName parameter holding it. findHeader does the
 * view-tree search.
 */
package com.syverio.android.mobi.components;

import static com.syverio.android.mobi.LibraryScreens.idle;
import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.activities.ScreensOpenTest;
import com.syverio.android.mobi.tileviewer.FlowLayoutContainer;

import fi.bralanor.commons.domain.ActionInfo;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Rename an event: on the home timeline a long press on its header opens EventLabelDialog; the saved name is the event's, queued for the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensOpenTest.ShadowPackageMonitor.class)
public class EventRenameJobTest {

	@Test
	public void longPressedEventHeaderTakesTheNewName() throws Exception {
		long photo = phoneWithPhotos(1).keySet().iterator().next();
		EFLibrary library = (EFLibrary) SyveRioAndroid.getMediaLibrary();
		long day = 0;
		// Of the photo's media sets, the last one with type 1 is kept; day stays 0 if none has
		// that type.
		for (MediaSet set : library.getMediaSets(photo, 0)) {
			if (set.getType() == 1) {
				day = set.getId();
			}
		}
		Activity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		View header = null;
		// Up to 400 rounds of running main-thread work and sleeping 50 ms (about 20 s plus the
		// work) until the header for day is in the view tree.
		for (int i = 0; i < 400 && header == null; i++) {
			idle();
			Thread.sleep(50);
			header = findHeader(home.getWindow().getDecorView(), day);
		}
		assertNotNull("the day's event header shows", header);

		header.performLongClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof EventLabelDialog);
		((EditText) dialog.findViewById(R.id.edit)).setText("Beach day");
		// The rename may land after the click returns, hence the poll that follows.
		dialog.findViewById(R.id.primaryBtn).performClick();

		MediaSet event = library.getMediaSet(day);
		// Fetches the set again each round instead of relying on the object read before the click.
		for (int i = 0; i < 400 && !"Beach day".equals(event.getName()); i++) {
			Thread.sleep(50);
			idle();
			event = library.getMediaSet(day);
		}
		assertEquals("Beach day", event.getName());
		boolean queued = false;
		// One action for the set with setName equal to the new name is enough; OR-ing keeps a
		// match once it is found.
		for (ActionInfo action : library.getSyncActionDao().getActions(Long.valueOf(day))) {
			queued |= "Beach day".equals(action.getParams().optString("setName"));
		}
		assertTrue("rename queued for the cloud", queued);
	}

	/**
	 * Depth-first search: returns the titleBlock inside the first FlowLayoutContainer whose
	 * private eventId field equals eventId, else null. The field is read by reflection and unboxed
	 * for ==, so it is compared as a number, not by reference.
	 */
	private static View findHeader(View view, long eventId) {
		if (view instanceof FlowLayoutContainer && (Long) ReflectionHelpers.getField(view, "eventId") == eventId) {
			return view.findViewById(R.id.titleBlock);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findHeader(((ViewGroup) view).getChildAt(i), eventId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
