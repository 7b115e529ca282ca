/*
 * Lets the signed-in user change their password. Three text fields enable the save button once
 * each holds at least six characters. Saving first checks the old password against the one stored
 * in the "syverio" shared preferences, and checks that the new and confirm entries match, before a
 * background task runs. The task asks the account service to change the password, logs in again
 * with the new one, and fetches the user through a fresh service carrying the new credential. On
 * full success it updates the app's current account and the stored password and closes the dialog;
 * otherwise it shows a toast, and in both cases it removes the progress dialog.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.components.CenteredProgressDialog;
import com.syverio.android.mobi.components.SyveRioTextView;

import fi.bralanor.api.SyveRioUserCredential;
import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IAccountService;
import fi.bralanor.api.services.IAuthService;

public class ChangePasswordDialog extends BaseCircDialog {
	public static final String TAG = "ChangePasswordDialog";
	/**
	 * Progress indicator shown by changePassword just before the task starts and cleared in
	 * ChangePasswordTask.onPostExecute; it is null when no request is running.
	 */
	CenteredProgressDialog pdialog = null;
	Context _context;
	private String userCurrentPassword;

	private Button saveButton;
	private SyveRioTextView passwordError;

	public ChangePasswordDialog(Context context, int theme) {
		// The theme argument is not passed on; the base dialog always receives 0.
		super(context, 0);
		_context = context;
		// The generic dialog frame must be set first so that R.id.content exists; the
		// change_password layout is then inflated without a parent and added into it.
		this.setContentView(R.layout.circ_dialog_gen);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.change_password, null);
		ViewGroup contentView = (ViewGroup) findViewById(R.id.content);
		contentView.addView(content);
		TextView tv = (TextView) findViewById(R.id.navtitle);
		tv.setText(_context.getResources().getString(R.string.changePasswordHeading));
		((TextView) content.findViewById(R.id.subHeading)).setVisibility(View.GONE);
		final EditText etOldPassword = (EditText) content.findViewById(R.id.etOldPassword);
		final EditText etNewPassword = (EditText) content.findViewById(R.id.etNewPassword);
		final EditText etConfirmPassword = (EditText) content.findViewById(R.id.etConfirmPassword);
		passwordError = (SyveRioTextView) content.findViewById(R.id.error);
		etOldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the old-password field gains focus, the soft keyboard is forced visible for
				// this dialog's window; getWindow can return null, so it is checked first.
				if (hasFocus) {
					final Window w = ChangePasswordDialog.this.getWindow();
					if (w != null) {
						w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			}
		});

		// Each of the three watchers re-evaluates the save button using all three fields, passing
		// its own fresh text and reading the other two, so the button always reflects the latest
		// content of every field.
		etOldPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				ChangePasswordDialog.this.updateEmailGuide(s.toString(), etNewPassword.getText().toString(), etConfirmPassword.getText().toString());
			}
		});

		etNewPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				ChangePasswordDialog.this.updateEmailGuide(etOldPassword.getText().toString(), s.toString(), etConfirmPassword.getText().toString());
			}
		});

		etConfirmPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				ChangePasswordDialog.this.updateEmailGuide(etOldPassword.getText().toString(), etNewPassword.getText().toString(), s.toString());
			}
		});

		etConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A keyboard enter, done, next or go action submits only while the save button is
				// enabled. A null event covers soft-keyboard actions, and the ACTION_DOWN test
				// lets only the key-down of a hardware Enter submit.
				if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && saveButton.isEnabled() && (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)) {
					changePassword(etOldPassword.getText().toString(), etNewPassword.getText().toString(), etConfirmPassword.getText().toString());
				}

				// Returning true marks every editor action as handled, including those that do not
				// submit, so the default handling of the action is skipped.
				return true;
			}
		});

		saveButton = (Button) this.findViewById(R.id.primaryBtn);
		saveButton.setText(_context.getResources().getString(R.string.save));
		// Starts disabled because the fields begin empty and updateEmailGuide only runs after
		// later edits.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword(etOldPassword.getText().toString(), etNewPassword.getText().toString(), etConfirmPassword.getText().toString());
			}
		});

		Button button = (Button) this.findViewById(R.id.secondaryBtn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangePasswordDialog.this.dismiss();
			}
		});
	}

	/**
	 * The checks run in order: the old password against the stored one, then the new password
	 * against the confirm entry. The first failure only sets the error text and stops before any
	 * network call. The comparisons are exact and case-sensitive.
	 */
	private void changePassword(String oldPassword, String newPassword, String confirmPassword) {
		SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;
		ISyveRioService apiService = app.getApiService();
		SharedPreferences prefs = _context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		String savedPassword = prefs.getString("password", "");
		String userLogin = prefs.getString("login", "");
		if (!oldPassword.contentEquals(savedPassword)) {
			passwordError.setText(_context.getResources().getString(R.string.doesntMatchWithSavePassword));
		} else if (!newPassword.contentEquals(confirmPassword)) {
			passwordError.setText(_context.getResources().getString(R.string.passwordsDoesntMatch));
		} else {
			pdialog = CenteredProgressDialog.show(_context, null, null, true, false);
			// Arguments are positional and are cast back by index in doInBackground (1 login, 2
			// old password, 3 new password, 4 context, 5 account service, 6 auth service), so
			// reordering them breaks those casts.
			new ChangePasswordTask().execute(apiService, userLogin, oldPassword, newPassword, SyveRioAndroid.mContext, apiService.getAccountService(), apiService.getAuthService());
		}
	}

	private class ChangePasswordTask extends AsyncTask<Object, Void, ISyveRioApiResponse> {

		/**
		 * acctInfo and newPassword are written on the background thread and read in onPostExecute,
		 * which AsyncTask runs only after doInBackground has returned.
		 */
		SyveRioAccount acctInfo = new SyveRioAccount();
		String newPassword;
		Context _context;

		@Override
		protected ISyveRioApiResponse doInBackground(Object... params) {
			String userLogin = (String) params[1];
			String oldPassword = (String) params[2];
			newPassword = (String) params[3];
			_context = (Context) params[4];
			IAccountService acctService = (IAccountService) params[5];
			IAuthService authService = (IAuthService) params[6];
			String debugMsg = "Update password to :" + newPassword;
			ISyveRioApiResponse response = acctService.changePassword(oldPassword, newPassword);
			// Login with the new password happens only after the server accepted the change. If
			// the change fails, acctInfo keeps its initial state and onPostExecute takes the
			// failure branch based on the response.
			if (response != null && !response.hasError()) {
				acctInfo.accessToken = authService.login(userLogin, newPassword);
				if (!acctInfo.hasError()) {
					// The user record is fetched through a newly allocated service holding the new
					// credential, not through the shared apiService.
					IAccountService acctService_credentials = getNewUserService(userLogin, newPassword);
					acctInfo.user = acctService_credentials.get();
				}
			}
			// The change response is returned even when the re-login or the fetch failed;
			// onPostExecute checks acctInfo separately for that.
			return response;
		}

		@Override
		protected void onPostExecute(ISyveRioApiResponse result) {
			// There are two failure paths with the same toast: the change itself failed, or it
			// succeeded but the re-login reported an error.
			if (result != null && !result.hasError()) {
				SyveRioAndroid app = (SyveRioAndroid) _context.getApplicationContext();
				if (acctInfo != null && !acctInfo.hasError() && newPassword != null) {
					// The account and the stored password are replaced only when both steps
					// succeeded. The preference then holds the new password for the next
					// changePassword comparison.
					app.setCurrentAccount(acctInfo, newPassword);
					SharedPreferences prefs = _context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("password", newPassword);
					// commit writes the preference synchronously on the UI thread before the
					// dialog closes.
					editor.commit();
					ChangePasswordDialog.this.dismiss();
				} else {
					Log.e(TAG, "Something went wrong ");
					Toast.makeText(_context, _context.getResources().getString(R.string.OfflineStatusNotification), Toast.LENGTH_LONG).show();
				}
			} else {
				Log.e(TAG, "Failed to update password ");
				Toast.makeText(_context, _context.getResources().getString(R.string.OfflineStatusNotification), Toast.LENGTH_LONG).show();
			}

			// Runs for every outcome, so the spinner is always removed once the task finishes.
			if (ChangePasswordDialog.this.pdialog != null) {
				ChangePasswordDialog.this.pdialog.dismiss();
				ChangePasswordDialog.this.pdialog = null;
			}
		}
	}

	/**
	 * Enables save only when all three fields pass isValidPassword. For example, "abc12" in any
	 * field keeps it disabled, while "abc123" in all three enables it.
	 */
	private void updateEmailGuide(String oldPassword, String newPassword, String confirmPassword) {
		final boolean validoldPassword = isValidPassword(oldPassword);
		final boolean validnewPassword = isValidPassword(newPassword);
		final boolean validconfirmPassword = isValidPassword(confirmPassword);
		if (validoldPassword && validnewPassword && validconfirmPassword) {
			saveButton.setEnabled(true);
		} else {
			saveButton.setEnabled(false);
		}
	}
	private boolean isValidPassword(String password) {
		// A null string counts as invalid; length > 5 means at least six characters.
		return (password != null && password.length() > 5);
	}

	/**
	 * Allocates a separate service, registers the credential on it with the flag set to true, and
	 * returns that service's account service.
	 */
	private IAccountService getNewUserService(String userName, String pw) {
		JsonSyveRioService apiService = SyveRioAndroid.allocateApiService();
		SyveRioUserCredential credential = new SyveRioUserCredential(userName, pw);
		apiService.addCredential(credential, true);
		return apiService.getAccountService();
	}
}
