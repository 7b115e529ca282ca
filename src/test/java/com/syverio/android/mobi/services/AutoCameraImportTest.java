/*
 * Drives the automatic camera import end to end under Robolectric with no login stored. It mounts
 * and grants storage, takes one photo, then starts the media service from the intent the app
 * sends. Photos taken after the first scan records its starting point must reach the media
 * library, and the earlier photo must not. A video's container date must be kept as New York wall
 * time. Turning the Imports switch off in the settings screen must stop further imports. Every
 * wait is a polling loop that idles the main looper and sleeps, because the import works off the
 * test thread.
 */
package com.syverio.android.mobi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity.Header;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.syverio.android.mobi.PhoneCamera;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.SettingsImportsActivity;

import fi.bralanor.commons.domain.MediaFileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TimeZone;

/**
 * Automatic camera import for a signed-out user: the media service, started as the app starts it,
 * imports the photos the phone's camera takes until Settings → Imports turns the import off.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCameraImportTest {

	@Test
	public void newCameraPhotosAreImportedUntilTheImportsSwitchIsTurnedOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TimeZone zone = TimeZone.getDefault();
		SharedPreferences prefs = app.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		// The preference is committed synchronously so it is already stored when the service
		// starts and reads its settings.
		prefs.edit().putString(SyveRioAndroid.PREF_API_URL, "http://127.0.0.1:9/3").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// One million blocks total, free and available make the external storage look roomy, so a
		// free-space check does not block the import.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PhoneCamera camera = PhoneCamera.install();
		// Dated 3600 s before now and taken before the service starts, so the first scan counts it
		// as already on the phone.
		File earlier = camera.takePhoto("IMG_30.jpg", System.currentTimeMillis() / 1000L - 3600, 30);

		// no login is stored; the app starts its media service, whose startup starts its tasks
		SyveRioAndroid.startMediaService();
		// The service is built from the very intent the app sent, so it sees the same extras as on
		// a device.
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<SyveRioMediaService> service =
				Robolectric.buildService(SyveRioMediaService.class, started).create().startCommand(0, 1);
		try {
			// the first scan takes the photos already on the phone as the starting point
			for (int i = 0; i < 400 && prefs.getLong("mediastore_date_image", -1) < 0; i++) {
				Thread.sleep(50);
			}
			// Starting points and photo dates are whole seconds, so waiting past one second gives
			// the new photo a strictly later date than the starting point.
			Thread.sleep(1100);
			assertTrue("photo imported: IMG_31", imported(camera.takePhoto("IMG_31.jpg", System.currentTimeMillis() / 1000L, 31)));
			Thread.sleep(1100);
			assertTrue("photo imported: IMG_32", imported(camera.takePhoto("IMG_32.jpg", System.currentTimeMillis() / 1000L, 32)));
			assertNull("a photo from before is left alone", SyveRioAndroid.getMediaLibrary().getMediaItem(sig(earlier)));

			// a clip from a summer evening, dated 23:30 UTC by its container: the library keeps New York's 19:30
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			File clip = new File(earlier.getParentFile(), "VID_34.mp4");
			Files.write(clip.toPath(), new byte[32768]);
			clip.setLastModified(System.currentTimeMillis() - 60000L);
			// The shadow retriever hands this date back when the app reads the clip's date key for
			// the same file URI.
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(clip)),
					MediaMetadataRetriever.METADATA_KEY_DATE, "20250601T233000.000Z");
			ContentValues video = new ContentValues();
			video.put(MediaStore.MediaColumns.DATA, clip.getPath());
			video.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
			video.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
			video.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
			// Inserting the row into the MediaStore is what the import's scan sees, as it would
			// after a real recording.
			app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
			for (int i = 0; i < 80 && SyveRioAndroid.getMediaLibrary().getMediaItem(sig(clip)) == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				Thread.sleep(50);
			}
			// The expected value is the container's 23:30 UTC in epoch seconds less 4 × 3600 =
			// 14400 s for New York's summer offset.
			assertEquals(1748820600L - 4 * 3600, SyveRioAndroid.getMediaLibrary().getMediaItem(sig(clip)).getDateTimeTaken());

			// Settings → Imports: the user taps "Import new camera photos" off
			SettingsImportsActivity imports = Robolectric.buildActivity(SettingsImportsActivity.class).setup().get();
			ListView list = imports.getListView();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (((Header) list.getAdapter().getItem(i)).id == R.id.prefAllowImports) {
					View row = list.getAdapter().getView(i, null, list);
					assertTrue(((Switch) row.findViewById(R.id.checkPref)).isChecked());
					// Clicking the row, not the switch itself, is the path that turns the import
					// off.
					list.performItemClick(row, i, list.getAdapter().getItemId(i));
				}
			}
			Thread.sleep(1100);
			// Here imported runs all 80 rounds and returns false, so this check alone takes about
			// 20 s.
			assertFalse("photo imported with the switch off", imported(camera.takePhoto("IMG_33.jpg", System.currentTimeMillis() / 1000L, 33)));
		} finally {
			service.destroy();
			// Restored in finally so a failed assertion does not leave New York as the default
			// zone for later tests.
			TimeZone.setDefault(zone);
		}
	}

	/** Waits up to 20 s for the photo to land in the library on its own. */
	private static boolean imported(File photo) throws Exception {
		// Each round idles the main looper for 200 ms and sleeps 50 ms, so 80 rounds make up the
		// 20 s.
		for (int i = 0; i < 80; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
			if (SyveRioAndroid.getMediaLibrary().getMediaItem(sig(photo)) != null) {
				assertEquals(photo.getPath(), SyveRioAndroid.getMediaLibrary().getMediaItem(sig(photo)).getOriginalFile());
				// the library keeps the photo's size (PhoneCamera takes 320x240)
				assertEquals(320, SyveRioAndroid.getMediaLibrary().getMediaItem(sig(photo)).getWidth());
				return true;
			}
		}
		return false;
	}

	private static String sig(File photo) throws Exception {
		// 262144 bytes (256 KiB) is the signature length the library items here are looked up by;
		// another length would give a different key.
		return MediaFileInfo.computeFileSignature(photo.getPath(), 262144L);
	}
}
