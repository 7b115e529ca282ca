/*
 * Drives the first-run flow end to end under Robolectric. It taps through each onboarding
 * fragment, grants storage access, then checks the stored flag, the hand-over to EFHomeActivity,
 * the import of a freshly taken photo, and that a relaunch goes straight home. The tap, click and
 * idle helpers advance the main looper after each action, so posted work runs before the next
 * lookup. content resolves whichever fragment is in fragment_content, so each tap targets the
 * screen now showing. The test changes the JVM's default time zone, and restoreZone puts back the
 * value captured when the instance was built.
 */
package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syverio.android.mobi.PhoneCamera;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;

import fi.bralanor.commons.domain.MediaFileInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.TimeZone;

/** A new user takes "get started" through the first-run screens, lands home, and is not shown them again. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void getStartedEndsOnTheHomeScreenAndTheNextLaunchSkipsOnboarding() throws Exception {
		SyveRioAndroid app = (SyveRioAndroid) RuntimeEnvironment.getApplication();
		// a phone in New York with a photo taken just now
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		File photo = PhoneCamera.install().takePhoto("IMG_30.jpg", System.currentTimeMillis() / 1000L, 30);
		OOBEActivity oobe = Robolectric.buildActivity(OOBEActivity.class).setup().get();

		// Each tap idles first, so the fragment swapped in by the previous tap is attached before
		// its button is looked up.
		tap(oobe, R.id.btn_get_started);
		tap(oobe, R.id.btn_enable_access);
		// the user allows storage access in the system prompt
		String[] asked = shadowOf(oobe).getLastRequestedPermission().requestedPermissions;
		shadowOf(app).grantPermissions(asked);
		// The test delivers the result callback itself; the grant array holds two entries, so it
		// lines up with a request for two permissions.
		oobe.onRequestPermissionsResult(OOBEActivity.REQUEST_PERMISSION, asked,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		// Lets the activity's response to the grant run before the next screen is searched.
		idle();
		// The smart-tags button is found by its OK label rather than by an id, searched
		// depth-first through the fragment's views.
		click(buttonWithText(content(oobe), app.getString(R.string.ok)));             // smart tags
		tap(oobe, R.id.btn_next);                                                    // sync
		tap(oobe, R.id.btn_noaccount);                                               // no account for now

		// The default of true makes the check fail if the key was never written, not only if it
		// still holds true.
		assertFalse(app.getSharedPreferences("syverio", Context.MODE_PRIVATE).getBoolean("showOobeFlow", true));
		assertTrue(oobe.isFinishing());
		Intent next = shadowOf(oobe).getNextStartedActivity();
		assertEquals(EFHomeActivity.class.getName(), next.getComponent().getClassName());
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class, next).setup().get();
		assertFalse(home.isFinishing());
		// Robolectric keeps started activities in a queue shared across the app, so clearing it
		// here keeps anything home started out of the relaunch check below.
		shadowOf(home).clearNextStartedActivities();
		// home imports the phone's recent photos for a user without an account
		String sig = MediaFileInfo.computeFileSignature(photo.getPath(), 262144L);
		// Polls up to 400 rounds, each advancing the looper 100 ms and sleeping 50 ms of real time
		// (about 20 s of wall clock). It stops early once the item exists and importMediaTask has
		// cleared.
		for (int i = 0; i < 400 && (SyveRioAndroid.getMediaLibrary().getMediaItem(sig) == null || SyveRioAndroid.importMediaTask != null); i++) {
			idle();
			Thread.sleep(50);
		}
		assertNotNull("the photo just taken is imported", SyveRioAndroid.getMediaLibrary().getMediaItem(sig));

		// next launch: a new process loads its flags from the stored preferences
		SyveRioAndroidConstants.SHOW_OOBE_FLOW = true;
		app.onCreate();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		EFHomeActivity again = Robolectric.buildActivity(EFHomeActivity.class, launch).setup().get();
		// No started activity means home did not redirect to onboarding.
		assertNull(shadowOf(again).getNextStartedActivity());
		assertFalse(again.isFinishing());
	}

	/**
	 * Returns the view of the fragment now in fragment_content; if no fragment is attached there,
	 * the call chain throws NullPointerException.
	 */
	private static View content(OOBEActivity oobe) {
		return oobe.getFragmentManager().findFragmentById(R.id.fragment_content).getView();
	}

	private static void tap(OOBEActivity oobe, int id) {
		idle();
		click(content(oobe).findViewById(id));
	}

	private static void click(View button) {
		button.performClick();
		idle();
	}

	/**
	 * Depth-first search returning the first Button whose text equals text, or null; contentEquals
	 * compares against the CharSequence without converting it.
	 */
	private static Button buttonWithText(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = buttonWithText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Advances the looper clock by 100 ms, so delayed posts due within that window also run, not
	 * only those due now.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // runs what the screens post (OOBEActivity posts its hand-over)
	}
}
