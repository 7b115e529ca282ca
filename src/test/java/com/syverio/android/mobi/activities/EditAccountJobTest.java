/*
 * Signs a user in on the cloud server and runs SyncTask until the library is attached, has a user
 * and is idle. It then opens SettingsPrefActivity. The e-mail change dialog runs first, and the
 * password change dialog runs second, for the account under its new e-mail. Each step is checked
 * in the stored preferences and the library user. Finally, fresh API services probe which sign-ins
 * the server accepts. clickHeader finds a settings header by id, clicks it and returns the latest
 * dialog.
 */
package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity.Header;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.ChangeEmailDialog;
import com.syverio.android.mobi.domain.ChangePasswordDialog;
import com.syverio.android.mobi.services.SyncTask;

import fi.bralanor.api.SyveRioUserCredential;
import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.commons.media.MediaLibrary;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings: change the account's e-mail, then its password, on the cloud API stand-in; the app keeps the new sign-in. */
@RunWith(RobolectricTestRunner.class)
public class EditAccountJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer cloud;
	private SyncTask sync;

	@After
	public void tearDown() {
		if (sync != null) {
			sync.terminate();
		}
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void newEmailAndPasswordSignInOnTheServerAndAreStored() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("fay@example.com", "secret6", "Fay Oh");
		CloudTestServer.signIn("fay@example.com", "secret6");
		MediaLibrary library = SyveRioAndroid.getMediaLibrary();
		sync = new SyncTask(new CloudTestServer.NoOtherTasks());
		sync.initialize(app);
		sync.start();
		// A non-null library user is needed because the e-mail check below reads it.
		CloudTestServer.waitFor(() -> library.isAttached() && library.getUser() != null && !SyncTask.isBusySync());
		SharedPreferences prefs = app.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		SettingsPrefActivity settings = Robolectric.buildActivity(SettingsPrefActivity.class).setup().get();

		// e-mail: needs the account's password
		Dialog emailDialog = clickHeader(settings, R.id.prefEmailChange);
		assertTrue(emailDialog instanceof ChangeEmailDialog);
		((EditText) emailDialog.findViewById(R.id.changedEmail)).setText("fay.oh@example.com");
		((EditText) emailDialog.findViewById(R.id.password)).setText("secret6");
		emailDialog.findViewById(R.id.primaryBtn).performClick();
		// The stored "login" preference changing is the sign that the server accepted the new
		// e-mail.
		CloudTestServer.waitFor(() -> "fay.oh@example.com".equals(prefs.getString("login", null)));
		assertFalse(emailDialog.isShowing());
		// The library's user record carries the new e-mail too, not just the preferences.
		assertEquals("fay.oh@example.com", library.getUser().getEmail());

		// password: the old one must match the stored one
		Dialog passwordDialog = clickHeader(settings, R.id.prefChangePasswordChange);
		assertTrue(passwordDialog instanceof ChangePasswordDialog);
		((EditText) passwordDialog.findViewById(R.id.etOldPassword)).setText("secret6");
		((EditText) passwordDialog.findViewById(R.id.etNewPassword)).setText("secret7");
		((EditText) passwordDialog.findViewById(R.id.etConfirmPassword)).setText("secret7");
		passwordDialog.findViewById(R.id.primaryBtn).performClick();
		// The test waits for the dialog to close before reading the stored password.
		CloudTestServer.waitFor(() -> !passwordDialog.isShowing());
		assertEquals("secret7", prefs.getString("password", null));
		assertTrue(SyveRioAndroid.isLoggedIn());

		// the server has the new sign-in, and the old ones fail
		assertFalse(refused("fay.oh@example.com", "secret7"));
		assertTrue(refused("fay.oh@example.com", "secret6"));
		assertTrue(refused("fay@example.com", "secret7"));
		// the app's stored tokens are good on the server
		assertEquals(Long.valueOf(prefs.getLong("user_id", 0)),
				SyveRioAndroid.getInstance().getApiService().getAccountService().get().getId());
	}

	/** True when the server refuses the sign-in. */
	private static boolean refused(String email, String password) {
		// Each probe builds a service from allocateApiService, adds the given credential and tries
		// a login; hasError() counts as refused.
		JsonSyveRioService svc = SyveRioAndroid.allocateApiService();
		svc.addCredential(new SyveRioUserCredential(email, password), true);
		return svc.getAuthService().login(email, password).hasError();
	}

	private static Dialog clickHeader(SettingsPrefActivity settings, int id) {
		ListView list = settings.getListView();
		ListAdapter headers = list.getAdapter();
		int position = 0;
		// The loop walks headers until the id; with no match it runs past the end and fails.
		while (((Header) headers.getItem(position)).id != id) {
			position++;
		}
		list.performItemClick(headers.getView(position, null, list), position, headers.getItemId(position));
		// This is whatever dialog is latest: if the click opened none, an earlier one is returned,
		// which the instanceof checks in the test catch.
		return ShadowDialog.getLatestDialog();
	}
}
