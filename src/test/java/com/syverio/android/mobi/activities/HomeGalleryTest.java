/*
 * Before the test, sets up a local user with storage granted and the first-run flow off. It
 * installs PhoneCamera and adds three photos to the library, dated DAY1, DAY1 plus two hours, and
 * DAY3. The test opens EFHomeActivity and waits for tiles. It checks that the DAY3 photo leads,
 * that the two DAY1 photos share a row, and that tapping the first tile opens ViewImageActivity on
 * that same photo. waitForTiles alternates main-looper idling with real sleeps, collectTiles
 * gathers visible tiles recursively, and row climbs from a tile to its direct child of the list.
 */
package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syverio.android.mobi.PhoneCamera;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;

import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A local-only user's library of phone photos, browsed on the home timeline and opened full screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeGalleryTest {
	// days after now: newest in the timeline, ahead of anything left in this process's library
	private static final long DAY1 = (System.currentTimeMillis() / 86400000L + 2) * 86400L + 36000L;
	/**
	 * DAY1 is 10:00 UTC on the day two days after today's UTC date. For example, day 20000 gives
	 * 20002 × 86400 + 36000 s. DAY3 adds 172800 s, two days later.
	 */
	private static final long DAY3 = DAY1 + 2 * 24 * 3600;

	/**
	 * Signatures are kept in the order taken, so index 2 is the DAY3 photo.
	 */
	private final List<String> photos = new ArrayList<String>(); // their signatures

	@Before
	public void libraryWithPhotos() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// what the end of the first-run flow writes (OOBEActivity.oobeGotoHomeActivity)
		app.getSharedPreferences("syverio", Context.MODE_PRIVATE).edit().putBoolean("showOobeFlow", false).commit();
		// Both the stored flag and the in-memory constant are cleared, so the home screen opens
		// without the first-run flow.
		SyveRioAndroidConstants.SHOW_OOBE_FLOW = false;
		PhoneCamera camera = PhoneCamera.install();
		// The first two photos are two hours apart on one day; the third is two days later.
		long[] taken = { DAY1, DAY1 + 7200, DAY3 };
		MediaLibrary library = SyveRioAndroid.getMediaLibrary();
		for (int i = 0; i < taken.length; i++) {
			// added as the importers add a photo (ImportMediaTask.addImport, ScanMediaThread.scheduleUpload)
			File photo = camera.takePhoto("IMG_1" + i + ".jpg", taken[i], 10 + i);
			String sig = MediaFileInfo.computeFileSignature(photo.getPath(), 262144L);
			// The signature is the key the test later uses to compare what the screens show.
			library.addMediaItem(photo.getPath(), taken[i], sig, null, null, null, 320, 240, false, photo.getName());
			photos.add(sig);
		}
	}

	// one test method: the library is a process-wide singleton, so a second method would find the first one's
	@Test
	public void timelineShowsThePhotosByDayAndATapOpensOneFullScreen() throws Exception {
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		// If time runs out, fewer tiles may come back, and the subList call below then throws.
		List<OverlayImageView> tiles = waitForTiles(home, photos.size());
		// the newest event first: the third photo's day, then the day of the first two
		List<String> shown = new ArrayList<String>();
		List<View> rows = new ArrayList<View>();
		// Only the first three tiles are checked. DAY1 lies ahead of anything else in the library,
		// so these are the newest.
		for (OverlayImageView tile : tiles.subList(0, photos.size())) {
			shown.add(SyveRioAndroid.getMediaLibrary().getMediaItem(((ImageTrack) tile.getTag()).imageid).getSignature());
			rows.add(row(home.galleryFrag.getListView(), tile));
		}
		assertEquals(photos.get(2), shown.get(0));
		assertTrue(shown.containsAll(photos));
		// Rows are compared by identity: the first tile has a row of its own, and the next two
		// share one.
		assertTrue("one event a day", rows.get(0) != rows.get(1) && rows.get(1) == rows.get(2));

		// a tap on the first tile opens that photo full screen
		OverlayImageView tile = tiles.get(0);
		long now = SystemClock.uptimeMillis();
		// The touch down comes first, as with a finger, before the list's item click on the tile's
		// row.
		tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ListView list = home.galleryFrag.getListView();
		View row = row(list, tile);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// The home screen starts the viewer for a result, so the intent comes from that record.
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(ViewImageActivity.class.getName(), open.getComponent().getClassName());

		ViewImageActivity view = Robolectric.buildActivity(ViewImageActivity.class, open).setup().get();
		// idle(1) advances the main looper 1.1 s so the viewer can load its page.
		idle(1);
		assertTrue(!view.isFinishing());
		assertEquals(shown.get(0), view._mediaMgr.getFullMediaItem(view._currentPage).getSignature());
	}

	private static View row(ListView list, View tile) {
		View row = tile;
		// The climb stops at the list's direct child; a view outside the list would climb to the
		// root and fail.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static List<OverlayImageView> waitForTiles(EFHomeActivity home, int count) throws InterruptedException {
		List<OverlayImageView> tiles = new ArrayList<OverlayImageView>();
		// There are up to 400 rounds of 50 ms of real sleep, about 20 s, so background loading
		// threads can run between main-looper turns.
		for (int i = 0; i < 400 && tiles.size() < count; i++) {
			idle(0);
			Thread.sleep(50);
			// The tiles are rescanned from scratch each round, because rows can be rebuilt as data
			// arrives.
			tiles.clear();
			// The gallery fragment or its view may not exist yet in early rounds.
			if (home.galleryFrag != null && home.galleryFrag.getView() != null) {
				collectTiles(home.galleryFrag.getListView(), tiles);
			}
		}
		return tiles;
	}

	private static void collectTiles(View view, List<OverlayImageView> out) {
		if (view instanceof OverlayImageView && view.getTag() instanceof ImageTrack && view.getVisibility() == View.VISIBLE) {
			out.add((OverlayImageView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTiles(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static void idle(int seconds) {
		// idleFor runs main-looper tasks due within the span: idle(0) covers 100 ms and idle(1)
		// covers 1100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100 + seconds * 1000L));
	}
}
