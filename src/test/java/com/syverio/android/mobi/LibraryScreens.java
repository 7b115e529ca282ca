package com.syverio.android.mobi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;

import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaLibrary;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Test helper: a phone with photos in the library, and a finger on the gallery screens' photo tiles. */
public final class LibraryScreens {
	// the library outlives a test in this JVM, so each test's photos are new ones, and the latest
	private static int shots;
	private static PhoneCamera camera;

	private LibraryScreens() {
	}

	/**
	 * A set-up local user (storage granted, first run done) whose phone camera took count photos,
	 * one minute apart, added to the library as the importers add them. Returns the files by id.
	 */
	public static Map<Long, File> phoneWithPhotos(int count) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// what the end of the first-run flow writes (OOBEActivity.oobeGotoHomeActivity)
		app.getSharedPreferences("syverio", Context.MODE_PRIVATE).edit().putBoolean("showOobeFlow", false).commit();
		SyveRioAndroidConstants.SHOW_OOBE_FLOW = false;
		camera = PhoneCamera.install();
		MediaLibrary library = SyveRioAndroid.getMediaLibrary();
		Map<Long, File> photos = new LinkedHashMap<Long, File>();
		for (int i = 0; i < count; i++) {
			long taken = 1748772000L + ++shots * 60;
			File photo = camera.takePhoto("IMG_" + shots + ".jpg", taken, 1000 + shots);
			String sig = MediaFileInfo.computeFileSignature(photo.getPath(), 262144L);
			library.addMediaItem(photo.getPath(), taken, sig, null, null, null, 320, 240, false, photo.getName());
			photos.put(library.getMediaItem(sig).getId(), photo);
		}
		return photos;
	}

	/** After phoneWithPhotos: a photo whose EXIF names another camera, added as the importers add it. Returns its id. */
	public static long cameraPhoto(String make, String model) throws Exception {
		long taken = 1748772000L + ++shots * 60;
		File photo = camera.takePhoto("DSC_" + shots + ".jpg", taken, 1000 + shots);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, make);
		exif.setAttribute(ExifInterface.TAG_MODEL, model);
		exif.saveAttributes();
		return addToLibrary(photo, taken);
	}

	/** After phoneWithPhotos: a video clip in DCIM/Camera, added as the importers add it. Returns its id. */
	public static long phoneVideo() throws Exception {
		long taken = 1748772000L + ++shots * 60;
		File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/VID_" + shots + ".mp4");
		byte[] clip = new byte[4096];
		new Random(shots).nextBytes(clip);
		Files.write(video.toPath(), clip);
		return addToLibrary(video, taken);
	}

	private static long addToLibrary(File file, long taken) throws Exception {
		MediaLibrary library = SyveRioAndroid.getMediaLibrary();
		String sig = MediaFileInfo.computeFileSignature(file.getPath(), 262144L);
		library.addMediaItem(file.getPath(), taken, sig, null, null, null, 320, 240, false, file.getName());
		return library.getMediaItem(sig).getId();
	}

	/** Waits (up to 5 s) for the gallery's background load to show the tiles of these photos. */
	public static List<OverlayImageView> waitForTiles(Activity activity, Collection<Long> photoIds) throws InterruptedException {
		List<OverlayImageView> tiles = new ArrayList<OverlayImageView>();
		for (int i = 0; i < 400 && tiles.size() < photoIds.size(); i++) {
			idle();
			Thread.sleep(50);
			tiles.clear();
			collectTiles(activity.getWindow().getDecorView(), photoIds, tiles);
		}
		return tiles;
	}

	/** Touch down on the tile (FlowLayoutContainer remembers it), then the list's item click. */
	public static long tap(OverlayImageView tile) {
		long now = SystemClock.uptimeMillis();
		tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		View row = tile;
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
		return ((ImageTrack) tile.getTag()).imageid;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void collectTiles(View view, Collection<Long> photoIds, List<OverlayImageView> out) {
		if (view instanceof OverlayImageView && view.getTag() instanceof ImageTrack && view.getVisibility() == View.VISIBLE
				&& photoIds.contains(((ImageTrack) view.getTag()).imageid)) {
			out.add((OverlayImageView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTiles(((ViewGroup) view).getChildAt(i), photoIds, out);
			}
		}
	}
}
