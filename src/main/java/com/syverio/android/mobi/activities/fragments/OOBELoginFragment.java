/*
 * Collects an email and password, validates them locally, and passes them to the host
 * BaseActivity's executeAuth with this fragment as the IAuthResponseListener. Results then arrive
 * through onAuthResponse or onAuthSuccess. The last typed email is written to shared preferences
 * when the password field gains focus, and it is prefilled on the next creation. On tablets the
 * orientation is locked while a request runs and unlocked when onAuthResponse arrives.
 * onSaveInstanceState stores the error text, both field values and an open no-network dialog, and
 * onCreateView restores them.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseActivity;
import com.syverio.android.mobi.components.SyveRioButton;
import com.syverio.android.mobi.domain.ForgotPasswordDialog;
import com.syverio.android.mobi.domain.NetworkStatusDialog;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.IAuthResponseListener;
import com.syverio.android.mobi.utils.IOOBECallbacks;

import fi.bralanor.api.SyveRioApiError;

import org.json.JSONException;
import org.json.JSONObject;

public class OOBELoginFragment extends BaseFragment implements IAuthResponseListener {

	private static final String TAG = "OOBELoginFragment";

	private NetworkStatusDialog mNetworkStatus;
	private static String NETWORK_DIALOG_SHOWN = "networkDialogShown";
	/**
	 * Bundle keys for state written in onSaveInstanceState and read back in onCreateView.
	 */
	private static String ERROR_MESSAGE = "errorMessage";
	private static String SAVED_INSTANCE_EMAIL = "savedInstanceEmail";
	private static String SAVED_INSTANCE_PASS = "saveInstancePass";

	private TextView loginError;

	private EditText email;
	private EditText password;
	private RelativeLayout rl_oobe_login;
	
	private SyveRioButton btnForgotPassword;
	private SyveRioButton btnLogin;

	private String mLoginDef;

	/**
	 * Field values captured at save time, empty until state is restored. When the restored text
	 * equals these, the watchers skip updateEmailGuide and therefore resetView, which keeps the
	 * restored error message on screen.
	 */
	private String loginSavedInstance = "";
	private String passSavedInstance = "";
	Activity activity;
	View view;

	IOOBECallbacks mOOBECallbacks;

	private IAuthResponseListener authResponseListener;

	public OOBELoginFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.oobe_login_frag, container, false);
		loginError = (TextView) view.findViewById(R.id.tv_error);
		if (savedInstanceState != null) {
			boolean networkDialog = savedInstanceState
					.getBoolean(NETWORK_DIALOG_SHOWN);
			if (networkDialog){
				showNoNetworkDialog();
			}
			// Re-shows the error text saved before recreation; an empty string leaves the label as
			// inflated.
			String errorMessage = savedInstanceState.getString(ERROR_MESSAGE);
			String str = "errorMessage : " + errorMessage;
			if (errorMessage != null && errorMessage.length() > 0) {
				loginError.setText(errorMessage);
			}
			loginSavedInstance = savedInstanceState
					.getString(SAVED_INSTANCE_EMAIL);
			passSavedInstance = savedInstanceState
					.getString(SAVED_INSTANCE_PASS);
		}
		activity = getActivity();
		// The last email typed is kept under "saved_login" in the "syverio" preferences. The empty
		// default means nothing is prefilled.
		mLoginDef = activity.getSharedPreferences("syverio", Context.MODE_PRIVATE).getString(
				"saved_login", "");

		password = (EditText) view.findViewById(R.id.passwordField);
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());

		rl_oobe_login = (RelativeLayout) view.findViewById(R.id.rl_oobe_login);

		email = (EditText) view.findViewById(R.id.loginField);
		// The field is prefilled only when a saved email exists; the empty default leaves it as
		// inflated.
		if (email != null && mLoginDef.length() > 0) {
			email.setText(mLoginDef);
		}

		if (password != null) {
			password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Saves the trimmed email each time focus moves to the password field, so it
					// is stored even if login is never submitted. commit writes synchronously.
					if (hasFocus == true) {

						SharedPreferences prefs = activity
								.getSharedPreferences("syverio", Context.MODE_PRIVATE);

						EditText login = (EditText) view
								.findViewById(R.id.loginField);

						SharedPreferences.Editor editor = prefs.edit();

						mLoginDef = login.getText().toString().trim();
						editor.putString("saved_login", mLoginDef);
						editor.commit();
					}
				}

			});
		}

		email.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String str = "onTextChanged : " + count;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				String str = "beforeTextChanged : " + count;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any real edit refreshes the guide and clears error marks. The guard skips this
				// when the text matches the value saved before recreation.
				if (!loginSavedInstance.contentEquals(s.toString())) {
					updateEmailGuide(s.toString(), password.getText()
							.toString());
				}

			}
		});

		// update the login guide as user types
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!passSavedInstance.contentEquals(s.toString())) {
					updateEmailGuide(email.getText().toString(), s.toString());
				}
			}
		});

		// ime done action
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@ Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Submits on key-down, or when no key event is attached, for Enter, done, next or
				// go. Returning true consumes every editor action, so next does not move focus.
				if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
						&& (actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_GO))
					checkAllInputs(email, password);
				return true;
			}
		});

		btnLogin = (SyveRioButton) view.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkAllInputs(email, password);
			}
		});

		// forgot password
		btnForgotPassword = (SyveRioButton) view.findViewById(R.id.btn_forgotpassword);

		btnForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					// resetView clears error text and field highlights so the forgot-password
					// dialog opens over a clean form with an empty password.
					password.setText("");
					resetView();
					ForgotPasswordDialog mForgotPasswordDialog = new ForgotPasswordDialog(
							getActivity(), 0);
					mForgotPasswordDialog.show();
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// An empty or invalid email takes focus and the keyboard; otherwise the password field
		// does, so a prefilled valid email goes straight to password entry.
		int loginText = email.getText().toString().length();

		// Force the keyboard to pop up
		if (loginText == 0
				|| SyveRioAndroidUtils.isEmailValid(email.getText().toString()) == false) {
			email.requestFocus();
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		} else {
			password.requestFocus();
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Unlike the landing screen, a host without IOOBECallbacks is only logged here, and
			// mOOBECallbacks stays null.
			mOOBECallbacks = (IOOBECallbacks) activity;
		} catch (ClassCastException e) {
			Log.e(TAG, "No oobe callbacks!");
		}
	}

	protected boolean inRegistration() {
		return true;
	}

	@Override
	public void onAuthResponse(SyveRioApiError err) {
		// Releases the tablet orientation lock taken in checkAllInputs before the result is
		// handled.
		unlockScreenOrientation();
		// this method is called when there is an error with Login
		// it is inherited from the IAuthResponseListener Interface
		activity = getActivity();
		// Only positive error codes with an attached activity are tracked and shown; a null error,
		// or a code of zero or below, does nothing beyond unlocking.
		if (err != null && err.getErrorCode() > 0 && activity != null) {
			Log.i(TAG, err.getErrorMessage() + "----" + err.getErrorCode());
			JSONObject params = new JSONObject();
			// If put fails, params stays empty and the event is still tracked.
			try {
				params.put("Error", err.getErrorMessage());
			} catch (JSONException e) {
			}
			SyveRioAndroid.mixPanel.track("OOBE Login Error", params);

			// 404 maps to the user-not-found text and 500 to the no-network dialog; any other
			// code, e.g. 401, falls to the generic could-not-authenticate text.
			switch (err.getErrorCode()) {
			case 404: // user not found
				loginError.setText(activity.getResources().getString(
						R.string.userNotFoundError));
				break;
			case 500: // Internal Server Error
				showNoNetworkDialog();
				break;
			default:
				loginError.setText(activity.getResources().getString(
						R.string.could_not_auth));
				break;
			}

		}
	}

	@Override
	public void onAuthSuccess() {

		// Only records the analytics event; this fragment changes nothing else on success.
		SyveRioAndroid.mixPanel.track("OOBE Login Complete", null);

	}

	public void checkAllInputs(EditText login, EditText password) {
		// validate email and password, mark the field that has an error
		Activity activity = getActivity();
		if (activity != null) {
			// The keyboard is dismissed for both fields before validation, whatever the outcome.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

			String loginStr, pwStr;
			loginStr = login.getText().toString().trim();
			pwStr = password.getText().toString().trim();

			// Email is checked first, so when both fields are wrong only the email is marked and
			// reported.
			if (!SyveRioAndroidUtils.isEmailValid(loginStr)) {
				loginError.setText(getResources().getString(
						R.string.MobileInvalidEmailAddress));
				loginError.setVisibility(View.VISIBLE);
				email.setBackgroundResource(R.drawable.edittext_oobe_error);
			}

			else if (pwStr.length() < 6) {
				// Reached when the trimmed password is shorter than 6 characters, e.g. " abc12 "
				// trims to 5 and fails, while "abc123" passes.
				loginError.setText(this
						.getString(R.string.MobileInvalidPasswordErrorMessage));
				loginError.setVisibility(View.VISIBLE);
				password.setBackgroundResource(R.drawable.edittext_oobe_error);
			} else {

				// Locks orientation on tablets for the duration of the request; onAuthResponse
				// unlocks it.
				lockScreenOrientation();
				Intent returnIntent = null;
				// An optional return intent in the host activity's extras is forwarded to
				// executeAuth with CLEAR_TOP added; without one, null is passed.
				if (getActivity().getIntent().hasExtra(
						"com.syverio.android.mobi.RETURN_INTENT")) {
					Parcelable parcel = getActivity().getIntent().getExtras()
							.getParcelable("com.syverio.android.mobi.RETURN_INTENT");
					if (parcel != null) {
						returnIntent = (Intent) parcel;
					}
				}

				// clear the activities above the returned one
				if (returnIntent != null) {
					returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				((BaseActivity) getActivity()).executeAuth(loginStr, pwStr,
						getActivity().getString(R.string.attemptLogin),
						returnIntent, this);

			}

		}

	}

	/**
	 * Clears error marks, then shows rl_oobe_login whenever the email has any text and hides it
	 * when the email is empty.
	 */
	private void updateEmailGuide(String email, String password) {
		resetView();
		boolean validPass = isValidPassword(password);

		boolean showGuide = false;

		if (email.length() > 0) {
			showGuide = true;
		}

		if (showGuide) {
			this.rl_oobe_login.setVisibility(View.VISIBLE);
		} else
			this.rl_oobe_login.setVisibility(View.GONE);
	}

	/**
	 * True for any non-null, non-empty password; the minimum length is enforced separately in
	 * checkAllInputs.
	 */
	private boolean isValidPassword(String password) {
		boolean valid = false;
		if (password != null) {

			if (password.length() > 0) {
				valid = true;
			}
		}
		return valid;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Keeps the new helper in mNetworkStatus so onSaveInstanceState can close and flag an open
	 * dialog.
	 */
	private void showNoNetworkDialog() {
		mNetworkStatus = new NetworkStatusDialog(getActivity());
		mNetworkStatus
				.handleNoNetworkDialog(1);
	}
	
	private void resetView() {
		loginError.setText("");
		email.setBackgroundResource(R.drawable.edittext_rounded_corners);
		password.setBackgroundResource(R.drawable.edittext_rounded_corners);
	}
	
	/**
	 * On tablets, pins the current orientation family (the sensor landscape or sensor portrait
	 * variant). Phones are left unchanged.
	 */
	private void lockScreenOrientation() {
		Activity activity = getActivity();
		if (activity != null) {
			if (SyveRioAndroid.isTablet()) {
				if (activity != null) {
					if (SyveRioAndroid.isTablet()) {
						if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						} else {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						}
					}
				}
			}
		}
	}

	private void unlockScreenOrientation() {
		Activity activity = getActivity();
		if (activity != null) {
			if (SyveRioAndroid.isTablet()) {
				// Hands orientation back to the sensor; non-tablets were never locked, so nothing
				// is done for them.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (mNetworkStatus != null) {
			if (mNetworkStatus.isNetworkDialogShowing()) {
				mNetworkStatus.closeNetworkDialog();
				savedInstanceState.putBoolean(NETWORK_DIALOG_SHOWN, true);
			}
		}
		// Saved on every call, even when empty, so onCreateView can restore the error text and the
		// watchers can compare against the field values.
		savedInstanceState.putString(ERROR_MESSAGE, loginError.getText()
				.toString());
		savedInstanceState
				.putString(SAVED_INSTANCE_EMAIL, email.getText().toString());
		savedInstanceState.putString(SAVED_INSTANCE_PASS, password.getText()
				.toString());
		super.onSaveInstanceState(savedInstanceState);
	}
}
