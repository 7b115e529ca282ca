/*
 * Shared base for the app's activities. Sign-in and account creation run in an AsyncTask against a
 * freshly allocated API service. On the main thread they then store the login, set the account on
 * the application object, start the media service and open the next screen. One non-cancelable
 * wait dialog covers the sign-in, while a separate progress dialog and the Wi-Fi, location,
 * orientation and crash/update helpers are left for subclasses to call. Deauthorization, from the
 * logout callback or from a caller, clears the account and restarts at the login screen.
 */
package com.syverio.android.mobi.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.components.CenteredProgressDialog;
import com.syverio.android.mobi.components.EnableLocationServices;
import com.syverio.android.mobi.components.LogoutDialog;
import com.syverio.android.mobi.domain.SyveRioAccount;
import com.syverio.android.mobi.utils.IAuthResponseListener;
import com.syverio.android.mobi.utils.PermissionCallback;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.SyveRioUserCredential;
import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.api.responses.ISyveRioApiResponse;

/**
 * Base of the app's activities: sign-in and account creation through the app's API service,
 * sign-out, storage permissions, Wi-Fi and location prompts, and the crash/update reporting.
 */
public class BaseActivity extends FragmentActivity {
	private static final String TAG = "BaseActivity";
	/** Error code the API service reports when the server can't be reached. */
	private static final int NO_CONNECTION = 500;

	/**
	 * True between onResume and onPause, so subclasses can tell whether the activity is in the
	 * foreground.
	 */
	protected boolean mIsRunning = false;
	/**
	 * Sign-in wait dialog; non-null only while one is showing, so showWait and dismissWait never
	 * create or close two.
	 */
	protected ProgressDialog waitDialog;
	/**
	 * Kept apart from waitDialog and managed only by showProgressDialog and dismissProgressDialog.
	 */
	protected ProgressDialog progDialog;
	protected CenteredProgressDialog centeredWaitDialog;
	/**
	 * Set once the user accepts the Wi-Fi prompt in askEnableWiFi; nothing in this class resets
	 * it.
	 */
	protected boolean wifiTurnedOnByUser = false;

	/** Signs out once the account is deauthorized (logout dialog, or an auth error). */
	protected LogoutDialog.ResultCallback _logoutCallback = new LogoutDialog.ResultCallback() {
		// Both success forms clear the stored account and go to the login screen; the transfer
		// count is not used.
		@Override
		public void onSuccess(int xferDelQty) {
			onDeauthorized(true);
		}

		@Override
		public void onSuccess() {
			onDeauthorized(true);
		}

		@Override
		public void onFailure(ISyveRioApiResponse err) {
			// On failure the account is kept and the user stays on this screen.
			Toast.makeText(BaseActivity.this, getString(R.string.notifyNoConnection), Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		mIsRunning = true;
	}

	@Override
	protected void onPause() {
		// Cleared before calling through, so code running during the framework's pause already
		// sees the activity as not running.
		mIsRunning = false;
		super.onPause();
	}

	// ------------------------------------------------------------------ sign-in

	/** Signs in with the account and, on success, stores it and opens returnIntent (or home). */
	public void executeAuth(String login, String password, String progressMsg, Intent returnIntent,
			IAuthResponseListener listener) {
		// The dialog is shown after the task starts. onPostExecute is posted to this main thread
		// and cannot run before this method returns, so dismissWait finds the dialog.
		new AuthTask(login, password, null, null, returnIntent, listener).execute();
		showWait(progressMsg);
	}

	/** Creates the account, then signs in as executeAuth does and applies the activation code. */
	public void executeCreateAccount(String login, String password, String name, String progressMsg,
			Intent returnIntent, String activationCode, IAuthResponseListener listener, String source) {
		Log.i(TAG, "Create account from " + source);
		// A non-null name is what makes AuthTask create the account before signing in.
		new AuthTask(login, password, name, activationCode, returnIntent, listener).execute();
		showWait(progressMsg);
	}

	/** Asks the server to send a password reset mail. */
	public void requestPassword(final String email, final IAuthResponseListener listener) {
		// Runs on a fresh API service off the main thread. A null response is reported as
		// NO_CONNECTION; otherwise the response's own error, null on success, goes to the listener
		// on the main thread.
		new AsyncTask<Void, Void, ISyveRioApiResponse>() {
			@Override
			protected ISyveRioApiResponse doInBackground(Void... params) {
				JsonSyveRioService svc = SyveRioAndroid.allocateApiService();
				// Registers the email as the service's credential before the reset request.
				svc.addCredential(new SyveRioUserCredential(email, ""), true);
				return svc.getAccountService().requestPasswordReset(email);
			}

			@Override
			protected void onPostExecute(ISyveRioApiResponse result) {
				// the listeners close on a response with no error (ForgotPasswordDialog.onAuthResponse)
				listener.onAuthResponse(result != null ? result.getError() : new SyveRioApiError(NO_CONNECTION));
			}
		}.execute();
	}

	private void showWait(String msg) {
		if (waitDialog == null) {
			// Indeterminate and not cancelable, so the user waits for the result; a call while one
			// is already shown keeps the first message.
			waitDialog = ProgressDialog.show(this, null, msg, true, false);
		}
	}

	private void dismissWait() {
		if (waitDialog != null) {
			try {
				waitDialog.dismiss();
			} catch (Exception e) {
				// the window is already gone
			}
			// Cleared even if dismiss threw, so the next showWait makes a new dialog.
			waitDialog = null;
		}
	}

	/**
	 * Network work runs in doInBackground and result handling in onPostExecute; the returned error
	 * is null on success, and account is filled in the background and read afterwards.
	 */
	private class AuthTask extends AsyncTask<Void, Void, SyveRioApiError> {
		final String login, password, name, activationCode;
		final Intent returnIntent;
		final IAuthResponseListener listener;
		final SyveRioAccount account = new SyveRioAccount();

		AuthTask(String login, String password, String name, String activationCode, Intent returnIntent,
				IAuthResponseListener listener) {
			this.login = login;
			this.password = password;
			this.name = name;
			this.activationCode = activationCode;
			this.returnIntent = returnIntent;
			this.listener = listener;
		}

		@Override
		protected SyveRioApiError doInBackground(Void... params) {
			JsonSyveRioService svc = SyveRioAndroid.allocateApiService();
			// The device's MAC address is set on the service and sent with the login call below.
			svc.setDeviceMACAddress(SyveRioAndroidUtils.getMacAddressOfAndroidDevice(SyveRioAndroid.mContext));
			SyveRioUserCredential cred = new SyveRioUserCredential(login, password);
			svc.addCredential(cred, true);
			// The account is created only when a name was given. A null reply counts as no
			// connection, and an error reply stops before sign-in.
			if (name != null) {
				fi.bralanor.api.domain.User created = svc.getAccountService().add(login, password, name);
				if (created == null) {
					return new SyveRioApiError(NO_CONNECTION);
				}
				if (created.hasError()) {
					return created.getError();
				}
			}
			// Signs in with the device address and type; a null token result also counts as no
			// connection.
			account.accessToken = svc.getAuthService().login(login, password, svc.getDeviceMACAddress(),
					Long.valueOf(svc.getDeviceType()));
			if (account.accessToken == null) {
				return new SyveRioApiError(NO_CONNECTION);
			}
			if (account.accessToken.hasError()) {
				return account.accessToken.getError();
			}
			// The tokens go on the credential registered above, so the account lookup that follows
			// is made with them.
			cred.setAuthToken(account.accessToken.getAccessToken());
			cred.setRefreshToken(account.accessToken.getRefreshToken());
			account.user = svc.getAccountService().get();
			// Any error on the account after the lookup fails the sign-in; null means success.
			return account.hasError() ? account.getError() : null;
		}

		@Override
		protected void onPostExecute(SyveRioApiError error) {
			// The wait dialog closes before either outcome is handled.
			dismissWait();
			if (error != null) {
				Log.i(TAG, "Sign-in failed: " + error.getErrorCode());
				// Only NO_CONNECTION gets the connectivity notice, but every error still goes to
				// the listener.
				if (error.getErrorCode() == NO_CONNECTION) {
					onFailedAuthDueToNetworkConnectivity();
				}
				listener.onAuthResponse(error);
				return;
			}
			// The login name is written with commit before the next screen starts.
			SharedPreferences.Editor edit = getSharedPreferences("syverio", MODE_PRIVATE).edit();
			edit.putString("login", login);
			edit.commit();
			SyveRioAndroid app = (SyveRioAndroid) getApplicationContext();
			// The password is handed to the application object together with the account.
			app.setCurrentAccount(account, password);
			SyveRioAndroid.firstTimeLogin = true;
			// Applied only when non-empty; executeAuth passes null, so only account creation can
			// reach this.
			if (activationCode != null && activationCode.length() > 0) {
				SyveRioAndroidUtils.processActivationKey(BaseActivity.this, activationCode);
			}
			// Order: media service, then listener, then the next screen. This activity finishes so
			// Back does not return to the sign-in form.
			startUploadService();
			listener.onAuthSuccess();
			// With no returnIntent the home screen opens.
			Intent next = returnIntent != null ? returnIntent : new Intent(BaseActivity.this, EFHomeActivity.class);
			startActivity(next);
			finish();
		}
	}

	/** The sign-in could not reach the server. */
	protected void onFailedAuthDueToNetworkConnectivity() {
		// Subclasses may override this; the listener is still called after it.
		Toast.makeText(this, getString(R.string.notifyNoConnection), Toast.LENGTH_LONG).show();
	}

	/** Forgets the stored account and its tokens. */
	public static void removeAuthParameters(Context context) {
		((SyveRioAndroid) context.getApplicationContext()).setCurrentAccount(null, null);
	}

	/** The account is no longer authorized: optionally forget it, then open next. */
	public void onDeauthorized(boolean clearAuth, Intent next) {
		// With clearAuth false the account stays and only the screen changes.
		if (clearAuth) {
			removeAuthParameters(this);
		}
		// CLEAR_TOP removes the activities above an existing instance of next; this activity
		// finishes as well.
		next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(next);
		finish();
	}

	public void onDeauthorized(boolean clearAuth) {
		// The default target is the login screen.
		onDeauthorized(clearAuth, new Intent(this, LoginActivity.class));
	}

	// ------------------------------------------------------------------ services and device

	/** Starts the media service and its upload tasks. */
	public void startUploadService() {
		SyveRioAndroid.startMediaService();
		// Local broadcast for receivers in this process that start the upload tasks.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.syverio.android.mobi.events.MobiMediaStartServices"));
	}

	/** True when the storage permissions are not yet granted. */
	public boolean needPermissions() {
		// Below Android 6.0 permissions are granted at install, so this is false there; from 6.0
		// it is true when either the write or the read permission is missing.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
	}

	public void enableMyWiFi(boolean enable) {
		// A null WifiManager makes this a no-op.
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			wm.setWifiEnabled(enable);
		}
	}

	public boolean isMyWifiEnabled() {
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// False when no WifiManager is available.
		return wm != null && wm.isWifiEnabled();
	}

	/** Offers to switch Wi-Fi on; refresh is told when it was switched on. */
	public void askEnableWiFi(final Handler refresh) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(getString(R.string.wifiEnableAsk));
		dialog.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// setWifiEnabled only requests the change, so Wi-Fi may still be starting when
				// refresh receives its message (what 0).
				enableMyWiFi(true);
				wifiTurnedOnByUser = true;
				Toast.makeText(BaseActivity.this, R.string.enablingWiFi, Toast.LENGTH_SHORT).show();
				if (refresh != null) {
					refresh.sendEmptyMessage(0);
				}
			}
		});
		// Cancel only closes the dialog; refresh is not told.
		dialog.setNegativeButton(getString(R.string.cancel), null);
		dialog.show();
	}

	/** Asks the user to switch location services on; the outcome goes to cb. */
	public EnableLocationServices askEnableLoc(PermissionCallback cb) {
		EnableLocationServices dlg = EnableLocationServices.newInstance(0);
		dlg.setCallback(cb);
		// Shown through the framework fragment manager; the dialog is returned so the caller can
		// keep or dismiss it.
		dlg.show(getFragmentManager(), "EnableLocationServices");
		return dlg;
	}

	public void showProgressDialog(String msg, boolean cancelable) {
		// Only one progDialog at a time: a previous one is closed first.
		dismissProgressDialog();
		progDialog = ProgressDialog.show(this, null, msg, true, cancelable);
	}

	public void dismissProgressDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
			progDialog = null;
		}
	}

	public void lockOrientation() {
		// Locks to the current orientation: landscape stays landscape, and anything else becomes
		// portrait.
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void unlockOrientation() {
		// Hands the orientation back to the system.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	// ------------------------------------------------------------------ HockeyApp

	/** Sends crash reports left by an earlier run (app id from the manifest). */
	public void checkForCrashes() {
		CrashManager.register(this);
	}

	/** Looks for app updates when the developer setting asks for it. */
	public void checkForUpdates() {
		// Update checks are off unless this preference is true.
		if (getSharedPreferences("syverio", MODE_PRIVATE).getBoolean("com.syverio.android.mobi.HOCKEY_APP_UPDATES", false)) {
			UpdateManager.register(this);
		}
	}

	public void unregisterUpdates() {
		UpdateManager.unregister();
	}
}
