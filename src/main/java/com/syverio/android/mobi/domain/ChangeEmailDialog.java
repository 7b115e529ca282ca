/*
 * Lets the user change the account email: the constructor reads the current name and email from
 * the media library and the stored password from the "syverio" preferences, builds the form and
 * wires its listeners, and validateFileds checks the input before changeEmail shows a progress
 * dialog and starts ChangeEmailTask. The task sends the update with the unchanged name, waits for
 * a sync flag, then logs in again with the new email and fetches the user through a freshly
 * credentialed account service. Back on the UI thread it stores the account and new login,
 * dismisses the progress dialog, and either closes this dialog or, on a 409 response, shows an
 * error and stays open.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.SettingsPrefActivity;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.components.CenteredProgressDialog;
import com.syverio.android.mobi.components.SyveRioEditText;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.SyveRioUserCredential;
import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.api.services.IAccountService;
import fi.bralanor.api.services.IAuthService;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.ModelException;

public class ChangeEmailDialog extends BaseCircDialog {

	/**
	 * Runs the update off the UI thread; its fields carry results from doInBackground to
	 * onPostExecute, so _context, passwordText and changedEmail are only set once doInBackground
	 * has run.
	 */
	private class ChangeEmailTask extends AsyncTask<Object, Void, Integer> {
		SyveRioAccount acctInfo = new SyveRioAccount();;
		Context _context;
		String passwordText;
		String changedEmail;
		boolean response = false;
		SyveRioApiError apiError = null;

		@Override
		protected Integer doInBackground(Object... params) {
			int responseCode = 0;
			// The parameter order must match the execute call in changeEmail: service, new email,
			// password, context, auth service.
			ISyveRioService apiService = (ISyveRioService) params[0];
			changedEmail = (String) params[1];
			passwordText = (String) params[2];
			_context = (Context) params[3];
			IAuthService authService = (IAuthService) params[4];
			String updateMessage = "Update Email to: " + changedEmail + " "
					+ passwordText;
			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
			try {
				// Sends currentName alongside the new email so the name stays as it was; if
				// ModelException is thrown, responseCode stays 0 and everything below is skipped.
				responseCode = mediaLib.updateUserInfo(apiService,
						currentName, changedEmail);
			} catch (ModelException e1) {
				e1.printStackTrace();
			}

			if (responseCode == 200) {

				// Clears the shared static flag before requesting the sync, so the loop below only
				// reacts to a true value set after this point.
				SettingsPrefActivity.waitForSync = false;
				SyveRioAndroid.doPushPull(1);

				int i = 0;
				try {
					// Polls every 500 ms, at most 20 times (i reaches 10000 after about 10
					// seconds), then goes on to the login whether or not the flag was set; an
					// interrupt ends the wait early.
					while (i < 10000) {
						if (SettingsPrefActivity.waitForSync == true)
							break;
						else {
							Thread.sleep(500);
							i += 500;
						}
					}
				} catch (InterruptedException e) {
				}
				// Logs in with the new email and the entered password, which validateFileds has
				// already matched against the stored one.
				acctInfo.accessToken = authService.login(changedEmail,
						passwordText);
				if (!acctInfo.hasError()) {
					// Uses a separate service holding the new credentials, so the user record is
					// fetched under the new login.
					IAccountService accountService = getNewUserService(
							changedEmail, passwordText);
					acctInfo.user = accountService.get();

				}
			}
			return responseCode;
		}

		@Override
		protected void onPostExecute(Integer response) {
			// Example: 200 closes the dialog quietly, 409 keeps it open for another try, and
			// anything else, including 0 after a ModelException, shows the no-connection toast and
			// closes it.
			boolean doCloseDialog = true;
			switch (response) {
			case 200:
				break;
			case 409:
				doCloseDialog = false;
				break;
			default:
				Toast toast = Toast.makeText(
						_context,
						_context.getResources().getString(
								R.string.notifyNoConnection),
						Toast.LENGTH_LONG);
				toast.show();
				break;
			}

			// The app account and the saved "login" preference change only on 200 with no account
			// error; for any other code acctInfo was never filled by a login.
			if (!acctInfo.hasError()
					&& response == 200) {
				SyveRioAndroid app = (SyveRioAndroid) _context
						.getApplicationContext();
				app.setCurrentAccount(acctInfo, passwordText);
				SharedPreferences prefs = _context.getSharedPreferences(
						"syverio", android.content.Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("login", changedEmail);
				editor.commit();
			}

			// Dismissed whatever the response was, since changeEmail always shows it before
			// starting the task.
			if (pdialog != null) {
				pdialog.dismiss();
				pdialog = null;
			}

			if (doCloseDialog) {
				dismiss();
			} 
			// On 409 the createUserExists message stays visible until the text watchers clear it
			// on the next edit.
			if(!doCloseDialog){
				tvError.setText(_context.getResources().getString(
						R.string.createUserExists));
			}
			

		}

	}

	public static final String TAG = "ChangeNameDialog";
	/**
	 * Read from the "syverio" preferences key "password" in the constructor; validateFileds
	 * compares the typed password against it.
	 */
	String storedPassword = "";
	/**
	 * Prefills the email field and lets validateFileds reject an unchanged address.
	 */
	String currentLogin="";
	String currentName="";
	/**
	 * Both are overwritten with trimmed field text on every validateFileds call; changeEmail and
	 * the task read them afterwards.
	 */
	private String userEnteredLogin, userEnteredPassword;
	CenteredProgressDialog pdialog = null;

	SyveRioEditText etChangeEmail;
	SyveRioEditText etPassword;
	SyveRioTextView tvError;
	Context _context;

	public ChangeEmailDialog(final Context context, int theme) {
		super(context, 0);
		_context = context;
		setContentView(R.layout.circ_dialog_gen);
		// get current name and login and password.
		MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
		fi.bralanor.api.domain.User user = mediaLib.getUser();
		String currentUserName = "";
		// A missing user or missing field leaves the name and login as empty strings.
		if (user != null) {
            if (user.getName() != null) {
                currentUserName = user.getName();
            }
            if (user.getEmail() != null) {
                currentLogin = user.getEmail();
            }
		}
        currentName = currentUserName;
		SharedPreferences prefs = _context.getSharedPreferences("syverio",
				android.content.Context.MODE_PRIVATE);
		storedPassword = prefs.getString("password", "");
		String logMsg="password stored:"+storedPassword;
		// set the content of change email from change_email.xml
		LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Puts the change_email form into the generic dialog's content container; the form's own
		// header text is hidden because the title bar already shows the heading.
		View content = inflater.inflate(R.layout.change_email, null);
		ViewGroup contentView = (ViewGroup) findViewById(R.id.content);
		contentView.addView(content);

		TextView tv = (TextView) findViewById(R.id.navtitle);
		tv.setText(_context.getResources().getString(
				R.string.changeEmailHeading));
		tv = (TextView) content.findViewById(R.id.emailHeaderText);
		tv.setVisibility(View.GONE);

		etChangeEmail = (SyveRioEditText) content.findViewById(R.id.changedEmail);
		etPassword = (SyveRioEditText) content.findViewById(R.id.password);
		tvError = (SyveRioTextView) content.findViewById(R.id.tv_error);

		etChangeEmail.setText( currentLogin);
		etChangeEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {//shows virtual keyboard upon focus
				if (hasFocus) {
					Window w = getWindow();
					if (w != null)
						w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		etChangeEmail.addTextChangedListener(new TextWatcher() {
			// event handler to remove error text
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit to either field clears a shown error message.
				if (tvError.getText().length() > 0)
					tvError.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		etPassword.addTextChangedListener(new TextWatcher() {
			// event handler to remove error text
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (tvError.getText().length() > 0)
					tvError.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// A null event (typical of soft keyboard actions) or a key-down counts as a
				// trigger for Enter, Done, Go or Next; true is returned in every case, consuming
				// the action.
				if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
						&& ((actionId == EditorInfo.IME_NULL) // Enter pressed
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_GO)
						|| (actionId == EditorInfo.IME_ACTION_NEXT))) {
					// validateFileds returns true for invalid input, so the change runs only on
					// false.
					if (!validateFileds())
						changeEmail(userEnteredLogin);
				}
				return true;
			}
		});

		// Set up the buttons
		Button primaryButton = (Button) findViewById(R.id.primaryBtn);
		primaryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!validateFileds()) {
					changeEmail(userEnteredLogin);
				}
			}

		});

		Button secondaryButton = (Button) findViewById(R.id.secondaryBtn);
		secondaryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Returns true when the input is invalid, after writing the first failing reason into tvError;
	 * checks run in order: unchanged email, email format, password shorter than 6 characters, then
	 * password differing from the stored one. Example: an unchanged address reports
	 * changeEmailEnterNew whatever password was typed.
	 */
	private boolean validateFileds() {
		boolean invalid = true;
		userEnteredLogin = etChangeEmail.getText().toString().trim();
		userEnteredPassword = etPassword.getText().toString().trim();

		// Compares the untrimmed field text, while the later checks use the trimmed copies.
		if (etChangeEmail.getText().toString().contentEquals(currentLogin)) {
						
			tvError.setText(_context.getResources().getString(
					R.string.changeEmailEnterNew));
		} else if (!SyveRioAndroidUtils.isEmailValid(userEnteredLogin)) {
			tvError.setText(_context.getResources().getString(
					R.string.MobileInvalidEmailAddress));
			
		} else if (userEnteredPassword.length() < 6) {
			tvError.setText(_context.getResources().getString(
					R.string.signin_scrn_email_invalid_password));
		} else if (!userEnteredPassword.contentEquals(storedPassword)) {
			tvError.setText(_context.getResources().getString(
					R.string.changeEmailIncorrectPassword));
			
		} else if (storedPassword.length() == 0) {
			// no stored password: fields stay invalid
		} else
			invalid = false;
		return invalid;
	}

	/**
	 * Passes values in the order doInBackground reads them; the progress dialog shown here is
	 * dismissed in onPostExecute.
	 */
	private void changeEmail(String changedEmail) {
		SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;
		ISyveRioService apiService = app.getApiService();
		pdialog = CenteredProgressDialog.show(_context, null, null, true, false);
		new ChangeEmailTask().execute(apiService, changedEmail,
				userEnteredPassword, SyveRioAndroid.mContext,
				apiService.getAuthService());
	}

	/**
	 * Registers the new email and password on the service returned by allocateApiService rather
	 * than on the app's main service, and returns that service's account service.
	 */
	private IAccountService getNewUserService(String userName, String pw) {

		JsonSyveRioService apiService = SyveRioAndroid.allocateApiService();
		SyveRioUserCredential credential;
		credential = new SyveRioUserCredential(userName, pw);
		apiService.addCredential(credential, true);
		return apiService.getAccountService();
	}


}
