/*
 * Signs in through the login screen under Robolectric against a cloud server started for each
 * test, with one account added to it. The first test checks the places where a sign-in shows up:
 * the app's logged-in and unregistered flags, the stored login, token and user id, and the start
 * of the home screen. It also runs ValidateAccount afterwards and expects the stored access token
 * to be renewed. The second test checks that pressing and releasing Enter on the password field
 * leads to exactly one home-screen start.
 */
package com.syverio.android.mobi.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.activities.LoginActivity;
import com.syverio.android.mobi.domain.ValidateAccount;

import fi.bralanor.api.responses.ISyveRioApiResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;


/** Sign in on the email sign-in screen (BaseActivity.executeAuth) against the cloud API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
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
	public void signingInStoresTheAccountAndOpensHome() throws Exception {
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("ann@example.com", "secret1", "Ann Lee");
		// Before sign-in the app counts as unregistered; the test asserts that this flag is
		// cleared afterwards.
		assertTrue(SyveRioAndroid.unregistered);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra(LoginActivity.ARG_SHOW_LOGIN_ONLY, true)).setup().get();
		((EditText) login.findViewById(R.id.loginField)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.passwordField)).setText("secret1");
		assertTrue(login.findViewById(R.id.bt_log_in).isEnabled());
		login.findViewById(R.id.bt_log_in).performClick();

		CloudTestServer.waitFor(() -> login.isFinishing());
		assertTrue(SyveRioAndroid.isLoggedIn());
		assertFalse(SyveRioAndroid.unregistered);
		SharedPreferences prefs = login.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		assertEquals("ann@example.com", prefs.getString("login", null));
		String token = prefs.getString("access_token", null);
		assertNotNull(token);
		// the stored account is the server's: its tokens read it back
		assertEquals(Long.valueOf(prefs.getLong("user_id", 0)), SyveRioAndroid.getInstance().getApiService().getAccountService().get().getId());
		assertEquals(EFHomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// the next start checks the stored account: its refresh token is good and is renewed
		ISyveRioApiResponse[] result = new ISyveRioApiResponse[1];
		new ValidateAccount(new ValidateAccount.ResponseCallback() {
			public void onResponse(ISyveRioApiResponse response) {
				result[0] = response;
			}

			public void onDeauthenticated() {
			}
		});
		CloudTestServer.waitFor(() -> result[0] != null);
		assertFalse(result[0].hasError());
		// A different token after validation shows that the refresh ran and its new token was
		// stored.
		assertNotEquals(token, prefs.getString("access_token", null));
	}

	@Test
	public void enterOnThePasswordSignsInOnce() throws Exception {
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("ann@example.com", "secret1", "Ann Lee");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra(LoginActivity.ARG_SHOW_LOGIN_ONLY, true)).setup().get();
		((EditText) login.findViewById(R.id.loginField)).setText("ann@example.com");
		EditText password = (EditText) login.findViewById(R.id.passwordField);
		password.setText("secret1");
		// the Enter key of a hardware keyboard: pressed, then released
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

		// sign-ins run one after another (AsyncTask's serial executor): wait until all have run
		CountDownLatch ran = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
		CloudTestServer.waitFor(() -> ran.getCount() == 0 && login.isFinishing());
		// Idling the main looper runs posted work, so a second sign-in result would already have
		// started a second activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EFHomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A null second start means the two key events caused one sign-in, not two.
		assertNull("home opened once", shadowOf(login).getNextStartedActivity());
	}
}
