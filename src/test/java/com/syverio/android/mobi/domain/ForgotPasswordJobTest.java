/*
 * Starts the cloud test server with one account, opens NonOobeSignUpActivity on its login page and
 * taps "forgot password". The same ForgotPasswordDialog instance is used twice. An unknown address
 * must leave it showing with userNotFoundError in its error view, and the known address must close
 * it. Each outcome is awaited with CloudTestServer.waitFor rather than checked right after the
 * click.
 */
package com.syverio.android.mobi.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.NonOobeSignUpActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** "Forgot password" on the sign-in screen asks the cloud API stand-in for a reset mail (BaseActivity.requestPassword). */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordJobTest {
	/**
	 * Fresh server data directory for each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer cloud;

	/**
	 * cloud stays null if starting the server threw.
	 */
	@After
	public void tearDown() {
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void resetIsRequestedForAKnownAccountOnly() throws Exception {
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("eva@example.com", "secret5", "Eva Ny");
		// The extra asks the activity for its login page instead of sign-up.
		NonOobeSignUpActivity login = Robolectric.buildActivity(NonOobeSignUpActivity.class,
				new Intent().putExtra(NonOobeSignUpActivity.ARG_SHOW_LOGIN_PAGE, true)).setup().get();
		login.findViewById(R.id.tv_forgot_password).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ForgotPasswordDialog);
		EditText email = (EditText) dialog.findViewById(R.id.etName);
		TextView error = (TextView) dialog.findViewById(R.id.error);

		// the server knows no such account: the dialog says so and stays open
		email.setText("nobody@example.com");
		dialog.findViewById(R.id.primaryBtn).performClick();
		String notFound = login.getString(R.string.userNotFoundError);
		// waitFor keeps re-reading the error view until its text equals the not-found message.
		CloudTestServer.waitFor(() -> notFound.equals(error.getText().toString()));
		assertTrue(dialog.isShowing());

		// the account's address: the server takes the request and the dialog closes
		email.setText("eva@example.com");
		dialog.findViewById(R.id.primaryBtn).performClick();
		CloudTestServer.waitFor(() -> !dialog.isShowing());
		// The error view still holds the earlier message, so a successful request does not clear
		// it.
		assertEquals(notFound, error.getText().toString());
		assertFalse(dialog.isShowing());
	}
}
