/*
 * Drives the sign-up screen under Robolectric against a local cloud server started for the test in
 * a temporary folder. It then checks the result three ways: the stored preferences, a fresh login
 * through the API service, and a second sign-up with the same e-mail. The cloud field is shared
 * with tearDown, which stops the server only if the test got as far as starting it. signUp builds
 * a new activity on each call, so the second attempt runs on its own screen while the first
 * account still exists on the server.
 */
package com.syverio.android.mobi.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.NonOobeSignUpActivity;

import fi.bralanor.api.SyveRioUserCredential;
import fi.bralanor.api.domain.AccessToken;
import fi.bralanor.api.json.JsonSyveRioService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Create an account on the sign-up screen (BaseActivity.executeCreateAccount) against the cloud API stand-in; a taken e-mail is refused. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountJobTest {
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
	public void newAccountIsMadeOnTheServerAndSignedIn() throws Exception {
		// The server's files live under the rule's folder, which JUnit deletes after the test.
		cloud = CloudTestServer.start(tmp.newFolder());
		NonOobeSignUpActivity signUp = signUp();
		CloudTestServer.waitFor(() -> signUp.isFinishing());
		assertTrue(SyveRioAndroid.isLoggedIn());
		SharedPreferences prefs = signUp.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		assertEquals("bo@example.com", prefs.getString("login", null));
		assertNotNull(prefs.getString("access_token", null));

		// the account is on the server: its password signs in there
		JsonSyveRioService svc = SyveRioAndroid.allocateApiService();
		svc.addCredential(new SyveRioUserCredential("bo@example.com", "secret2"), true);
		AccessToken token = svc.getAuthService().login("bo@example.com", "secret2");
		assertFalse(token.hasError());
		assertNotNull(token.getAccessToken());

		// a second sign-up with the same e-mail is told why it fails
		NonOobeSignUpActivity again = signUp();
		TextView error = (TextView) again.findViewById(R.id.tv_error);
		CloudTestServer.waitFor(() -> error.getText().length() > 0);
		assertEquals(again.getString(R.string.createUserExists), error.getText().toString());
		// The refused attempt leaves its screen open, unlike the first sign-up, which ends with
		// the activity finishing.
		assertFalse(again.isFinishing());
	}

	/** Fills in the sign-up screen as the user does and taps "Sign up". */
	private static NonOobeSignUpActivity signUp() {
		NonOobeSignUpActivity signUp = Robolectric.buildActivity(NonOobeSignUpActivity.class,
				new Intent().putExtra(NonOobeSignUpActivity.ARG_SHOW_CREATE_ACCOUNT_PAGE, true)).setup().get();
		((EditText) signUp.findViewById(R.id.nameField)).setText("Bo Berg");
		((EditText) signUp.findViewById(R.id.emailField)).setText("bo@example.com");
		((EditText) signUp.findViewById(R.id.passwordField)).setText("secret2");
		// The button must be enabled before the click, so a form that left it disabled fails here
		// with a clear assertion rather than in the caller's wait.
		assertTrue(signUp.findViewById(R.id.bt_sign_up).isEnabled());
		signUp.findViewById(R.id.bt_sign_up).performClick();
		return signUp;
	}
}
