/*
 * Signs accounts out by two routes against a local cloud server. One is the Settings sign-out
 * header, leading to ResetActivity and its confirm dialog. The other is an authFailed local
 * broadcast received while EFHomeActivity is open. Each route ends in assertSignedOut, which
 * checks that the screen finishes, LoginActivity starts next, four credential keys are gone from
 * preferences and the app reports not logged in. Both loops reuse the one server, which tearDown
 * stops.
 */
package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity.Header;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-out, against the cloud API stand-in: from Settings for one account after another, and forced by a server refusal
 * while the home screen is open. Each time the account and its tokens are gone and the sign-in screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer cloud;

	@After
	public void tearDown() {
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void signingOutFromSettingsOrByARefusalForgetsTheAccountAndOpensLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		cloud = CloudTestServer.start(tmp.newFolder());

		// Settings → Sign out → confirm, for two accounts one after the other
		for (String email : new String[] { "ann@example.com", "bo@example.com" }) {
			CloudTestServer.addAccount(email, "secret1", "Someone");
			CloudTestServer.signIn(email, "secret1");
			SettingsPrefActivity settings = Robolectric.buildActivity(SettingsPrefActivity.class).setup().get();
			ListView list = settings.getListView();
			ListAdapter headers = list.getAdapter();
			int position = 0;
			// Scans the headers for the sign-out row, which must exist or the index runs past the
			// end.
			while (((Header) headers.getItem(position)).id != R.id.prefSignOut) {
				position++;
			}
			// Builds the row and clicks it as a tap would; Settings must then start ResetActivity.
			list.performItemClick(headers.getView(position, null, list), position, headers.getItemId(position));
			Intent opened = shadowOf(settings).getNextStartedActivity();
			assertEquals(ResetActivity.class.getName(), opened.getComponent().getClassName());
			ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, opened).setup().get();
			// the screen's one button, "Sign out"
			((ViewGroup) ((ViewGroup) reset.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
			// primaryBtn confirms the dialog that the reset screen's button opened.
			ShadowDialog.getLatestDialog().findViewById(R.id.primaryBtn).performClick();
			// Sign-out completes asynchronously, so the test polls until the screen is finishing.
			CloudTestServer.waitFor(() -> reset.isFinishing());
			assertSignedOut(app, reset);
		}

		// a refusal broadcast (SyveRioAccount.kick) while the home screen is open
		for (int code : new int[] { 8, 401 }) {
			// Each of the codes 8 and 401 is sent once, and the account is signed in again first
			// because the previous round signed it out.
			CloudTestServer.signIn("ann@example.com", "secret1");
			// Home is created and stays open, so it is active when the broadcast arrives.
			assertFalse(Robolectric.buildActivity(EFHomeActivity.class).setup().get().isFinishing());
			// sendBroadcastSync runs the receivers before returning, so the started activity can
			// be read at once.
			LocalBroadcastManager.getInstance(app).sendBroadcastSync(
					new Intent("com.syverio.android.mobi.authFailed").putExtra("authError", code));
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals("code " + code, AuthErrorHandlingActivity.class.getName(), started.getComponent().getClassName());
			// The auth-error screen, once built, must itself sign the account out and hand over to
			// login.
			assertSignedOut(app, Robolectric.buildActivity(AuthErrorHandlingActivity.class, started).setup().get());
		}
	}

	/**
	 * Checks the route's final screen: it must be finishing and its next started activity must be
	 * LoginActivity, and then the app-wide credentials are checked.
	 */
	private static void assertSignedOut(Application app, Activity screen) {
		assertTrue(screen.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = app.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		// Uses contains rather than a value check, so a key left present but emptied also fails.
		for (String key : new String[] { "login", "password", "access_token", "refresh_token" }) {
			assertFalse(key, prefs.contains(key));
		}
		assertFalse(SyveRioAndroid.isLoggedIn());
	}
}
