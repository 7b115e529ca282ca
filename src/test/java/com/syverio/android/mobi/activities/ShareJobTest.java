/*
 * Puts two photos on the phone and registers an extra activity through the shadow package manager
 * that accepts multiple images. It then selects both tiles on the home timeline, opens the share
 * chooser and picks that app. The intent that reaches the app must carry both content URIs with
 * read permission granted. Each URI must stream back the exact bytes of its file. findText locates
 * the chooser entry by the app's label.
 */
package com.syverio.android.mobi.activities;

import static com.syverio.android.mobi.LibraryScreens.idle;
import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static com.syverio.android.mobi.LibraryScreens.tap;
import static com.syverio.android.mobi.LibraryScreens.waitForTiles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toolbar;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.OverlayImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Share files to another app: two photos picked on the home timeline go out through the app's media provider. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

	@Test
	public void sharedPhotosReachTheOtherAppAsTheirOwnBytes() throws Exception {
		// The map keys are photo ids; the same keys identify the tiles and, below, the file behind
		// each shared URI.
		Map<Long, File> files = phoneWithPhotos(2);
		Application app = RuntimeEnvironment.getApplication();
		// another app on the phone that takes photos
		ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.SendActivity");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		// Registering the activity alone is not enough; the filter below declares that it takes
		// multiple images in the default category.
		packages.addActivityIfNotPresent(chat);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
		// Implicit intents match only filters that include CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		packages.addIntentFilterForActivity(chat, filter);

		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).setup().get();
		// Both tiles must appear before selection mode is entered, which confirms the library has
		// loaded.
		assertEquals(2, waitForTiles(home, files.keySet()).size());
		shadowOf(home).clickMenuItem(R.id.action_select);
		// Tiles are fetched again after entering select mode, so the taps go to the views now
		// shown.
		List<OverlayImageView> tiles = waitForTiles(home, files.keySet());
		for (OverlayImageView tile : tiles) {
			tap(tile);
		}
		Toolbar actionBar = home.findViewById(home.getResources().getIdentifier("action_bar", "id", "android"));
		actionBar.getMenu().findItem(R.id.action_share_provider).getActionView().performClick();
		idle();

		// The chooser appears as a popup window, the latest one shown.
		PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("the app chooser opens", chooser);
		// The label is loaded the way the chooser displays it, so the search matches the entry's
		// text.
		String label = app.getPackageManager().getActivityInfo(chat, 0).loadLabel(app.getPackageManager()).toString();
		View entry = findText(chooser.getContentView(), label);
		assertNotNull("the other app is offered", entry);
		((View) entry.getParent()).performClick();

		// The click went to the label's parent row; the intent it started is read here.
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals(chat, sent.getComponent());
		// Without the read grant the other app could not open the content URIs.
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		for (Uri uri : streams) {
			// The URI's last segment is the photo id plus an extension, so 12.jpg gives 12, which
			// is the map key.
			File photo = files.get(Long.parseLong(uri.getLastPathSegment().split("\\.")[0]));
			// left open: closing a ParcelFileDescriptor stream on Java 17 needs --add-opens java.base/java.io
			InputStream in = app.getContentResolver().openInputStream(uri);
			// A byte-for-byte comparison proves the provider serves the original file.
			assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
		}
	}

	/**
	 * Depth-first search for the first TextView whose text equals text, returning null when none
	 * does.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
