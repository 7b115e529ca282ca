/*
 * Builds the create-account form with name, email and password fields. The sign-up button stays
 * enabled only while all three fields are non-empty, and a tap runs stricter checks before asking
 * the host BaseActivity to create the account. onAttach must run before onCreateView, because the
 * caution icon and the action-bar title use mActivity. The fragment passes itself as the
 * IAuthResponseListener, so the result comes back through onAuthResponse, which maps HTTP status
 * codes to messages, or onAuthSuccess, which records the finished sign-up. A cellular switch
 * stores the inverse of its state as a Wi-Fi-only preference.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseActivity;
import com.syverio.android.mobi.domain.NetworkStatusDialog;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.IAuthResponseListener;
import com.syverio.android.mobi.utils.UrlUnderlineRemover;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import org.apache.http.HttpStatus;

import fi.bralanor.api.SyveRioApiError;

public class CreateAccountFragment extends BaseFragment implements IAuthResponseListener {

	private static final String TAG = "CreateAccountFragment";

	private Activity mActivity;
	private EditText email;
	private EditText passwordField;
	private EditText nameField;
	private TextView loginError;
	private View view;
	/**
	 * Passed unchanged as the activation code on every account-creation request.
	 */
	private static final String finalCode = "0000000000";
	private RelativeLayout mobiGuideLayout;
	private TextView termsTV;

	private ImageView imvValidityMsg;
	private Button btSignUp;
	private CheckBox cbShowPass;
	/**
	 * Set in onAttach by casting the host activity.
	 */
	private ILoginCallbacks listenerLogin;
	private String termsLinkURL;
	private Switch mSwitch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.create_account_frag, container, false);
		email = (EditText) view.findViewById(R.id.emailField);
		passwordField = (EditText) view.findViewById(R.id.passwordField);
		nameField = (EditText) view.findViewById(R.id.nameField);
		loginError = (TextView) view.findViewById(R.id.tv_error);
		mobiGuideLayout = (RelativeLayout) view.findViewById(R.id.tv_mobi_guide_layout);
		imvValidityMsg = (ImageView) view.findViewById(R.id.imv_validity_msg);
		termsTV = (TextView) view.findViewById(R.id.tv_terms_text);
		// mActivity was already set by onAttach, which the framework calls before onCreateView.
		IconDrawable drawable = new IconDrawable(mActivity, Iconify.IconValue.cautionIcon).colorRes(mActivity, R.color.mh_orange).actionBarSize();
		imvValidityMsg.setImageDrawable(drawable);
		btSignUp = (Button) view.findViewById(R.id.bt_sign_up);
		cbShowPass = (CheckBox) view.findViewById(R.id.cb_show_pass);
		// The terms string resource is a format string whose placeholder receives this anchor.
		// Html.fromHtml turns it into a link span, and LinkMovementMethod makes that span respond
		// to taps.
		termsLinkURL = "<a href='http://www.photoapp.example/terms'>" + getResources().getString(R.string.signup_scrn_terms_link) + "</a>";
		String termsTextnUrl = String.format(getResources().getString(R.string.signup_scrn_terms_text), termsLinkURL);
		termsTV.setText(Html.fromHtml(termsTextnUrl));
		termsTV.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		LinearLayout llCellularSwitch = (LinearLayout) view.findViewById(R.id.ll_cellular_switch_layout);
		
		// INVISIBLE rather than GONE, so the switch row keeps its space in the layout on devices
		// without mobile data.
		if (!ConnectivityTask.hasMobileData()) {
			llCellularSwitch.setVisibility(View.INVISIBLE);
		}
		
		
		mSwitch = (Switch) view.findViewById(R.id.switchCellular);
		UrlUnderlineRemover mUrlUnderlineRemover = new UrlUnderlineRemover();
		mUrlUnderlineRemover.stripUnderlines(termsTV);

		@SuppressWarnings("unused")
		SharedPreferences settings = getActivity().getSharedPreferences("syverio", Context.MODE_PRIVATE);
		// Needed so onOptionsItemSelected receives the Up action enabled on the action bar below.
		setHasOptionsMenu(true);

		if (mActivity != null) {
			String title = (mActivity.getResources().getString(R.string.createAccount));
			ActionBar actionbar = mActivity.getActionBar();
			if (actionbar != null) {
				mActivity.getActionBar().setTitle(title);
				mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		// All three watchers recompute the button state from every field. Each passes its own
		// fresh Editable and reads the other two fields directly.
		email.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updateEmailGuide(s.toString(), passwordField.getText().toString(), nameField.getText().toString());
			}
		});

		passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updateEmailGuide(email.getText().toString(), s.toString(), nameField.getText().toString());
			}
		});

		nameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updateEmailGuide(email.getText().toString(), passwordField.getText().toString(), s.toString());
			}
		});

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// IME_NULL also covers the hardware Enter key. This only hides the keyboard and
				// does not submit; returning true consumes every editor action, including ones not
				// listed.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
				}

				return true;
			}
		});

		// Create switch checker
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (getActivity() != null) {
					SharedPreferences prefs = getActivity().getSharedPreferences("syverio", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					// Stored inverted: turning the switch on allows cellular, so the Wi-Fi-only
					// flag becomes false. commit writes synchronously, and the toast appears only
					// when cellular is turned on.
					editor.putBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", !isChecked);
					editor.commit();

					if (isChecked) {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.settingCellularOn), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		// Starts disabled; updateEmailGuide enables it once name, email and password are all
		// non-empty.
		btSignUp.setEnabled(false);
		btSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAllInputs(email, passwordField, nameField);
			}
		});

		cbShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Dropping the password variation shows the typed text. Each branch replaces
					// the whole input type rather than adding flags.
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				} else {
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mActivity = activity;
			// mActivity is assigned before the cast, so it holds the activity even when the host
			// does not implement ILoginCallbacks and the exception is thrown.
			listenerLogin = (ILoginCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnForgotPasswordListener");
		}
	}

	protected boolean inRegistration() {
		return true;
	}

	/**
	 * Runs on every keystroke: it clears any earlier error, hides the guide panel and gates the
	 * button only on non-emptiness. Values are not trimmed here, so a name of "A", an email of "x"
	 * and a password of "1" enable the button, although checkAllInputs later rejects that email.
	 */
	private void updateEmailGuide(final String email, final String password, final String nameField) {

		loginError.setText("");
		mobiGuideLayout.setVisibility(View.GONE);
		boolean isValidName = false;
		boolean isValidEmail = false;
		boolean isValidPw = false;
		 isValidName = isValidName(nameField);
		 isValidPw = isValidPassword(password);
		if (email.length() > 0) {
			isValidEmail = true;
		}

		if (isValidName && isValidEmail && isValidPw) {
			btSignUp.setEnabled(true);
		} else {
			btSignUp.setEnabled(false);
		}
	}

	private boolean isValidPassword(String password) {
		boolean isValid = false;

		if (password != null && password.length() > 0) {
			isValid = true;
		}

		return isValid;
	}

	private boolean isValidName(String name) {
		boolean isValid = false;

		if (name != null && name.length() > 0) {
			isValid = true;
		}

		return isValid;
	}

	private boolean doPasswordsMatch(String password, String reTypePassword) {
		return password.equals(reTypePassword);
	}

	public void checkAllInputs(EditText login, EditText passw, EditText name) {
		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(passw.getWindowToken(), 0);
			// The guide panel is shown on each submit attempt and hidden again by the next edit
			// through updateEmailGuide.
			mobiGuideLayout.setVisibility(View.VISIBLE);
			String loginStr = login.getText().toString().trim();
			String pwStr = passw.getText().toString().trim();
			String nameStr = name.getText().toString().trim();

			if (!isValidName(nameStr)) {
				loginError.setText(getResources().getString(R.string.signup_scrn_invalid_name));
				loginError.setVisibility(View.VISIBLE);
			} else if (!SyveRioAndroidUtils.isEmailValid(loginStr)) {
				loginError.setText(getResources().getString(R.string.MobileInvalidEmailAddress));
				loginError.setVisibility(View.VISIBLE);
			} else if (pwStr.length() < 6) {
				loginError.setText(getString(R.string.PasswordNotLongEnoughErrorMessage));
				loginError.setVisibility(View.VISIBLE);
			} else {

				Parcelable retIntent = null;
				if (getActivity().getIntent().hasExtra("com.syverio.android.mobi.RETURN_INTENT"))
					retIntent = (Parcelable) getActivity().getIntent().getExtras().getParcelable("com.syverio.android.mobi.RETURN_INTENT");

				execCreateAccount(loginStr, pwStr, finalCode, nameStr);
			}
		}
	}

	/**
	 * The login is saved under "saved_login" before the request is made, so it is stored whether
	 * or not creation succeeds.
	 */
	private void execCreateAccount(String login, String pw, String activationCode, String name) {

		SharedPreferences prefs = getActivity().getSharedPreferences("syverio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("saved_login", login);
		editor.commit();

		Intent intent = null;

		// A return intent from the launching intent is forwarded to the host; without one, null is
		// passed.
		if (getActivity().getIntent().hasExtra("com.syverio.android.mobi.RETURN_INTENT")) {
			Parcelable retIntent = (Parcelable) getActivity().getIntent().getExtras().getParcelable("com.syverio.android.mobi.RETURN_INTENT");

			if (retIntent != null)
				intent = (Intent) retIntent;
		}

		((BaseActivity) getActivity()).executeCreateAccount(login, pw, name, getActivity().getString(R.string.creatingAccount), intent, activationCode, this, source != null ? source : "notset");
	}

	@Override
	public void onAuthSuccess() {
		// Called by the host on success; records the completed sign-up with this fragment's
		// source.
		SyveRioAndroid.mixPanel.trackServiceSignupComplete(source, null, null);

	}

	@Override
	public void onAuthResponse(SyveRioApiError error) {
		// A null error or a code of zero or below is ignored, and so is any result after detach,
		// since getString needs a context. 400 shows the invalid email-or-password text, 409 shows
		// user-exists, 500 opens the no-network dialog instead of setting text, and any other code
		// shows the generic error.
		if (error != null && error.getErrorCode() > 0) {
			if (getActivity() != null) {
				switch (error.getErrorCode()) {
				case HttpStatus.SC_BAD_REQUEST:
					loginError.setText(getString(R.string.createInvalidEmailorPass));
					break;
				case HttpStatus.SC_CONFLICT:
					loginError.setText(getString(R.string.createUserExists));
					break;

				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					showNoNetworkDialog();
					break;

				default:
					loginError.setText(getString(R.string.createError));
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() == null) {
		}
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
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = false;
		Log.i("CreateAccountFragment", "onOptionsItemSelected");

		long id = item.getItemId();

		// Up goes back first and then hides the keyboard for all three fields. Only the home item
		// returns true; other items return false, so other handlers can take them.
		if (android.R.id.home == id) {
			if (mActivity != null) {
				mActivity.onBackPressed();
			}
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
			returnValue = true;
		}

		return returnValue;

	}

	private void showNoNetworkDialog() {
		// Builds a fresh dialog on each call and keeps no reference to it.
		NetworkStatusDialog dlg = new NetworkStatusDialog(getActivity());
		dlg.handleNoNetworkDialog(1);
	}
}
