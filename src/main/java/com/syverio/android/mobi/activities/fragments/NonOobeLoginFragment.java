/*
 * Shows an email and password sign-in form. The email field is prefilled from the "saved_login"
 * entry in the "syverio" preferences, and that entry is rewritten whenever the password field
 * gains focus. Text watchers enable the login button only when both fields are non-empty. The
 * button or a keyboard action runs checkAllInputs, which checks the email format and a trimmed
 * password of at least six characters, then passes the login to BaseActivity.executeAuth with this
 * fragment as the listener. The outcome returns through onAuthResponse or onAuthSuccess.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseActivity;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.domain.ForgotPasswordDialog;
import com.syverio.android.mobi.domain.NetworkStatusDialog;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.IAuthResponseListener;

import fi.bralanor.api.SyveRioApiError;

import org.json.JSONException;
import org.json.JSONObject;

public class NonOobeLoginFragment extends BaseFragment implements IAuthResponseListener {
	private static final String TAG = "SettingsLoginFragment";
	private SyveRioTextView tvForgotPassword;
	private IAuthResponseListener authResponseListener;
	private TextView loginError;
	private EditText email;
	private EditText password;
	private Button btLogIn;

	private RelativeLayout loginButton;
	private String mLoginDef;
	Activity mActivity;
	private RelativeLayout rl_mobi;
	private ILoginCallbacks listenerLogin;

	
	// UI
	View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {

		view = inflater
				.inflate(R.layout.settings_login_frag, container, false);
		loginError = (TextView) view.findViewById(R.id.tv_error);
		// mActivity is set here from getActivity, not in onAttach, so it is only available once
		// the view has been created.
		mActivity = getActivity();

		// Prefills from the "syverio" preferences. The default is "", which fails the length check
		// below, so the email field stays blank.
		mLoginDef = mActivity.getSharedPreferences("syverio", Context.MODE_PRIVATE).getString("saved_login", "");
		



		password = (EditText)view.findViewById(R.id.passwordField);
        btLogIn = (Button) view.findViewById(R.id.bt_log_in);

		password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
		
		tvForgotPassword = (SyveRioTextView) view.findViewById(R.id.tv_forgot_password);
		
		// Required so that onOptionsItemSelected receives the home/up tap enabled on the action
		// bar below.
		setHasOptionsMenu(true);
		if (mActivity != null)
		{
			String title = mActivity.getResources().getString(R.string.login);
			ActionBar actionbar = mActivity.getActionBar();
			if(actionbar != null)
			{
				mActivity.getActionBar().setTitle(title);
				mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
			}

		}



		email = (EditText)view.findViewById(R.id.loginField);
		
		// An empty saved value leaves the field blank. This setText runs before the text watcher
		// is attached, so a prefilled email alone does not enable the login button.
		if ((email != null) && (mLoginDef.length() > 0))
			email.setText(mLoginDef);
 
		
		if (password != null) {

			password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Saving when the password gains focus stores whatever trimmed email is
					// present, even an invalid one, and onResume uses it next time to choose which
					// field gets focus. commit writes the preference synchronously.
					if (hasFocus) {
						SharedPreferences prefs = mActivity.getSharedPreferences("syverio", Context.MODE_PRIVATE );
						EditText login = (EditText)view.findViewById(R.id.loginField);
						SharedPreferences.Editor edit = prefs.edit(); 
						mLoginDef = login.getText().toString().trim();

						edit.putString("saved_login", mLoginDef);
						edit.commit();
					}

				}
			});
		}



		email.addTextChangedListener(new TextWatcher() {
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
				// Each watcher passes the other field's current text, so the button state always
				// reflects both fields together.
				updateEmailGuide(s.toString(), password.getText().toString());
			}
		});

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
				updateEmailGuide(email.getText().toString(), s.toString());
			}
		});
		
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Soft-keyboard actions arrive with a null event. For hardware key events only
				// ACTION_DOWN counts, so one Enter press does not submit twice. Returning true
				// consumes every action, including ones that do not submit.
				if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) &&
						(actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_NEXT ||
						actionId == EditorInfo.IME_ACTION_GO))
				{
					NonOobeLoginFragment.this.checkAllInputs(email, password);
				}
				return true;
			}
		});
		// The button starts disabled and is enabled only by updateEmailGuide after an edit.
		btLogIn.setEnabled(false);
		btLogIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NonOobeLoginFragment.this.checkAllInputs(email, password);

			}
		});

		tvForgotPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mActivity != null)
				{
					ForgotPasswordDialog mForgotPasswordDialog = new ForgotPasswordDialog(mActivity, 0);
					mForgotPasswordDialog.show();
				}
				
			}
		});





		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		int loginText = email.getText().toString().length();
		if ((loginText == 0 || !SyveRioAndroidUtils.isEmailValid(email.getText().toString())))
		{
			email.requestFocus();	
		}
		else
		{
			password.requestFocus();
		}
		if ((loginText == 0 || !SyveRioAndroidUtils.isEmailValid(email.getText().toString()))) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);
				}
			});

		} else {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT);
				}
			});

		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that container activity implement the callback interface
		try {
			// A host that is not an ILoginCallbacks fails at attach time, and the exception is
			// rethrown with the host's name in the message.
			listenerLogin = (ILoginCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement OnForgotPasswordListener");
		}
	}

	protected boolean inRegistration() {
		// Always true in this fragment.
		return true;
	}

	@Override
	public void onAuthResponse(SyveRioApiError error) {
		// Only errors with a positive code while the fragment is attached are handled. A
		// JSONException is ignored, so the analytics event is still sent, possibly without the
		// "Error" field.
		if ((error != null) && (error.getErrorCode() > 0) && (getActivity() != null)) {
			Log.i(TAG, error.getErrorMessage() + " error code : " + error.getErrorCode());
			JSONObject params = new JSONObject();

			try
			{
				params.put("Error", error.getErrorMessage());
			}
			catch (JSONException ex)
			{

			}
			// Analytics track & String error code return from Server
			SyveRioAndroid.mixPanel.track("Service Login Error", params);
			// Code 500 opens the no-network dialog. Every other code shows the generic
			// could-not-authenticate text.
			switch (error.getErrorCode()) {
			case 500:
				showNoNetworkDialog();
				break;
			default:
				loginError.setText(getResources().getString(R.string.could_not_auth));
				break;
			}

		}
	}

	@Override
	public void onAuthSuccess() {
		// Success only records an analytics event here.
		SyveRioAndroid.mixPanel
			.track("Service Login Complete", null);
	}



	/**
	 * Does nothing when detached. Both fields' keyboards are hidden first. The email is checked
	 * before the password, so at most one error message shows. For example, a valid email with the
	 * five-character password "abc12" shows the password message.
	 */
	public void checkAllInputs(EditText login, EditText password) {
		final Activity myActivity = getActivity();
		if (myActivity != null)
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
				

			String loginStr = login.getText().toString().trim();
			String pwStr = password.getText().toString().trim();

			if (!SyveRioAndroidUtils.isEmailValid(loginStr)) {
				loginError.setText(getResources().getString(R.string.MobileInvalidEmailAddress));
				loginError.setVisibility(View.VISIBLE);

			} else if (pwStr.length() < 6) {
			loginError.setText(getString(R.string.MobileInvalidPasswordErrorMessage));
			loginError.setVisibility(View.VISIBLE);
			} else {
				final Bundle bundle = getActivity().getIntent().getExtras();
				Intent returnIntent = null;

				// If the host's intent carries a return Intent, it is passed to executeAuth;
				// otherwise null is passed. bundle cannot be null here because hasExtra already
				// found the key.
				if (getActivity().getIntent().hasExtra(
						"com.syverio.android.mobi.RETURN_INTENT") == true) {
					Parcelable returnTemp = bundle
							.getParcelable("com.syverio.android.mobi.RETURN_INTENT");
					if (returnTemp != null)
						returnIntent = (Intent) returnTemp;
				}

				((BaseActivity) getActivity()).executeAuth(loginStr, pwStr,
						getActivity().getString(R.string.attemptLogin),
						returnIntent,
						NonOobeLoginFragment.this);
			}

		}
		
	}
	
	private void updateEmailGuide(String email, String password) {
		// Clears any earlier error on every keystroke. The checks here only require non-empty
		// fields, and the format and length rules are left to checkAllInputs.
		loginError.setText(""); 
		
		boolean check1 = isValidPassword(password); 
		boolean check2 = email.length() > 0;
		if (check1 && check2) {
			btLogIn.setEnabled(true);
		}
		else {
			btLogIn.setEnabled(false);
		}
	}

	private boolean isValidPassword(String password)
	{
		return (password != null && password.length() > 0);
	}
	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean Handled = false;
		Log.i(TAG, "onOptionsItemSelected");
		long id = item.getItemId();
		// The home/up item triggers back navigation and hides the keyboard, and returns true.
		// Every other item returns false so other handlers can process it.
		if (android.R.id.home == id)
		{
			if (mActivity != null)
				mActivity.onBackPressed();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
			Handled = true;
		}
		return Handled;
	}

	private void showNoNetworkDialog()
	{
		NetworkStatusDialog dialog = new NetworkStatusDialog(getActivity());
		dialog.handleNoNetworkDialog(1);
	}
}
