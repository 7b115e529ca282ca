/*
 * Drives the home screen's camera filter under Robolectric. Each test seeds the library with phone
 * and camera photos through LibraryScreens, opens EFHomeActivity and waits until every seeded tile
 * shows. It then clicks the action_filter menu item, finds the dialog by its fragment tag and
 * clicks the row named "Canon EOS 5D". Afterwards the tiles are polled until only the Canon ids
 * are expected to remain. The first test also starts a CloudTestServer, signs in and runs a
 * SyncTask, and keeps them in fields so tearDown can stop them.
 */
package com.syverio.android.mobi.components;

import static com.syverio.android.mobi.LibraryScreens.cameraPhoto;
import static com.syverio.android.mobi.LibraryScreens.idle;
import static com.syverio.android.mobi.LibraryScreens.phoneVideo;
import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.services.SyncTask;

import fi.bralanor.commons.media.MediaLibrary;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Filter by camera: the home menu's filter lists the library's cameras, and picking one leaves only its photos. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilterJobTest {
	/**
	 * Gives the cloud server a fresh directory for each test, deleted after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Both fields are assigned only by the first test and stay null in the second, which tearDown
	 * allows for.
	 */
	private CloudServer cloud;
	private SyncTask sync;

	@After
	public void tearDown() {
		// The null checks cover the second test, and any test that throws before assigning these
		// fields.
		if (sync != null) {
			sync.terminate();
		}
		if (cloud != null) {
			cloud.stop();
		}
	}

	/** Signed in, photos not yet uploaded still show under their camera. */
	@Test
	public void pickedCameraShowsItsPhotosNotYetUploaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("cf@example.com", "secret8", "Ca Mera");
		CloudTestServer.signIn("cf@example.com", "secret8");
		MediaLibrary library = SyveRioAndroid.getMediaLibrary();
		// The task is given the application with initialize before start is called.
		sync = new SyncTask(new CloudTestServer.NoOtherTasks());
		sync.initialize(app);
		sync.start();
		// Blocks until the media library is attached and no sync is busy, so the photos are seeded
		// only after that point.
		CloudTestServer.waitFor(() -> library.isAttached() && !SyncTask.isBusySync());
		// others holds the phone photo plus the Nikon photo, canon holds only the Canon photo, and
		// all is their union: three ids if all are distinct.
		Set<Long> others = new HashSet<Long>(phoneWithPhotos(1).keySet());
		others.add(cameraPhoto("NIKON CORPORATION", "NIKON D750"));
		Set<Long> canon = new HashSet<Long>();
		canon.add(cameraPhoto("Canon", "Canon EOS 5D"));
		Set<Long> all = new HashSet<Long>(others);
		all.addAll(canon);
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		// The tile count must equal the seeded id count before any filter applies.
		assertEquals(all.size(), waitForTiles(home, all).size());

		shadowOf(home).clickMenuItem(R.id.action_filter);
		// Runs the queued main-thread work so the dialog fragment is added before it is looked up
		// by "tag_frag_dialog".
		idle();
		DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("tag_frag_dialog");
		ListView cameras = (ListView) dialog.getView().findViewById(R.id.cameraList);
		// Only rows that are currently laid out are scanned; performItemClick gets the row's
		// adapter position and item id, derived from the row itself.
		for (int i = 0; i < cameras.getChildCount(); i++) {
			View row = cameras.getChildAt(i);
			if (((TextView) row.findViewById(R.id.item_row_name)).getText().toString().equals("Canon EOS 5D")) {
				int position = cameras.getPositionForView(row);
				cameras.performItemClick(row, position, cameras.getItemIdAtPosition(position));
			}
		}

		// the other photos leave the timeline once the filter applies
		for (int i = 0; i < 400 && !waitForTiles(home, others).isEmpty(); i++) {
		}
		Set<Long> shown = new HashSet<Long>();
		// Each tile's ImageTrack tag gives its image id; the set must equal canon exactly, so the
		// Canon tile must still show after filtering.
		for (OverlayImageView tile : waitForTiles(home, canon)) {
			shown.add(((ImageTrack) tile.getTag()).imageid);
		}
		assertEquals(canon, shown);
	}

	@Test
	public void pickedCameraLeavesOnlyItsPhotos() throws Exception {
		// No cloud or sync here; the library gets one phone photo, the Canon photo twice, a Nikon
		// photo and a phone video.
		Set<Long> all = new HashSet<Long>(phoneWithPhotos(1).keySet());
		// as such cameras write it: the make repeated in the model
		Set<Long> canon = new HashSet<Long>(Arrays.asList(cameraPhoto("Canon", "Canon EOS 5D"), cameraPhoto("Canon", "Canon EOS 5D")));
		// Both Canon calls go into a Set, so an id returned twice counts once; all ends up holding
		// every seeded id for the size check below.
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
		// Compared as sets, so row order and repeated rows don't count. Nikon is expected as
		// "Nikon D750" although it was written with make "NIKON CORPORATION" and model "NIKON
		// D750". Any further row name, for example one for the phone photo or video, breaks the
		// equality.
		assertEquals(new HashSet<String>(Arrays.asList("Canon EOS 5D", "Nikon D750")), new HashSet<String>(names));
		int position = cameras.getPositionForView(canonRow);
		cameras.performItemClick(canonRow, position, cameras.getItemIdAtPosition(position));

		Set<Long> shown = new HashSet<Long>();
		// Each pass clears shown and refills it from the tiles returned for all ids, so tiles from
		// earlier passes never count. The loop stops once exactly the Canon ids remain, or after
		// 400 passes.
		for (int i = 0; i < 400 && !shown.equals(canon); i++) {
			shown.clear();
			for (OverlayImageView tile : waitForTiles(home, all)) {
				shown.add(((ImageTrack) tile.getTag()).imageid);
			}
		}
		assertEquals(canon, shown);
	}
}
