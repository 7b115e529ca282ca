package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.SyveRioAccount;

import fi.bralanor.api.domain.AccessToken;
import fi.bralanor.api.domain.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A signed-in user signs out from the sign-out screen: the account and its tokens are gone and login opens. */
@RunWith(RobolectricTestRunner.class)
public class SignOutJobTest {

	@Test
	public void confirmingSignOutForgetsTheAccountAndOpensLogin() throws Exception {
		SyveRioAndroid app = (SyveRioAndroid) RuntimeEnvironment.getApplication();
		// stored as a successful sign-in stores it (BaseActivity.AuthTask.onPostExecute)
		SyveRioAccount account = new SyveRioAccount();
		account.accessToken = new AccessToken();
		account.accessToken.setAccessToken("access-1");
		account.accessToken.setRefreshToken("refresh-1");
		account.user = new User();
		account.user.setId(7L);
		account.user.setEmail("ann@example.com");
		app.setCurrentAccount(account, "secret1");
		assertTrue(SyveRioAndroid.isLoggedIn());

		ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
		findButton(reset.findViewById(android.R.id.content)).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.primaryBtn).performClick();
		for (int i = 0; i < 400 && !reset.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		assertTrue(reset.isFinishing());
		Intent next = shadowOf(reset).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences prefs = app.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		for (String key : new String[] { "login", "password", "access_token", "refresh_token" }) {
			assertFalse(key, prefs.contains(key));
		}
		assertFalse(SyveRioAndroid.isLoggedIn());
		assertTrue(SyveRioAndroid.unregistered);
	}

	private static Button findButton(View view) {
		if (view instanceof Button) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
