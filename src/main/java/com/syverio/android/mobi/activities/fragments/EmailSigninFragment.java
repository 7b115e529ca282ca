/*
 * Drives email and password sign-in. The last typed email is saved in shared preferences and used
 * to fill the email field the next time this screen opens. The log-in button is enabled only while
 * both fields are non-empty. Pressing it, or a keyboard action on the password field, runs
 * checkAllInputs. checkAllInputs checks the email format and a minimum password length, picks the
 * activity to return to, and passes everything to BaseActivity.executeAuth with this fragment as
 * the listener. onAuthResponse then shows an error or a network dialog and reveals the
 * forgot-password button. The host activity must implement ILoginCallbacks, which onAttach
 * enforces.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseActivity;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.domain.NetworkStatusDialog;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.IAuthResponseListener;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import fi.bralanor.api.SyveRioApiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IAuthResponseListener so that executeAuth can report its results back through
 * onAuthResponse.
 */
public class EmailSigninFragment extends BaseFragment implements IAuthResponseListener {
    private static final String TAG = "EmailSigninFragment";
    private EditText email, password;
    private Button btLogIn;
    private TextView loginError;
    private ImageButton ibForgotPassword;
    private RelativeLayout rl_mobi, loginButton;
    View view;
    Activity activity;
    private ILoginCallbacks listenerLogin;
    private IAuthResponseListener authResponseListener;
    private String mLoginDef;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.email_signin_frag, container, false);
        loginError = (TextView) view.findViewById(R.id.tv_error);

        btLogIn = (Button) view.findViewById(R.id.bt_log_in);
        // Starts disabled, and updateEmailGuide enables it once both fields have text.
        btLogIn.setEnabled(false);
        activity = getActivity();
        
        // The last email typed is kept in the "syverio" preferences under "saved_login". The empty
        // default keeps the length check below from failing.
        SharedPreferences prefs = activity.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        mLoginDef = prefs.getString("saved_login", "");
        
        password = (EditText) view.findViewById(R.id.passwordField);
        // Sets the default typeface, and the next line keeps the characters masked.
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
        ibForgotPassword = (ImageButton) view.findViewById(R.id.ib_forgot_password);
        IconDrawable qmark = new IconDrawable(activity, Iconify.IconValue.questionIcon)
                .colorRes(activity, R.color.mh_orange).actionBarSize();
        ibForgotPassword.setImageDrawable(qmark);

        email = (EditText) view.findViewById(R.id.loginField);
        if (email != null) {
        	// The field is filled only when a saved email exists, so an empty preference leaves
        	// the layout's default text in place.
        	if (mLoginDef.length() > 0)
        		email.setText(mLoginDef);
        }
        if (password != null) {
        	 // When the password field gains focus, the trimmed email is written to preferences.
        	 // commit writes synchronously, so the email is kept even if sign-in later fails.
        	 password.setOnFocusChangeListener(new View.OnFocusChangeListener(){

        			@Override
        			public void onFocusChange(View v, boolean hasFocus) {
        				if (hasFocus) {
        	                	SharedPreferences prefs = activity.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        	                	EditText view_email = (EditText) view.findViewById(R.id.loginField);
	        			        SharedPreferences.Editor editor = prefs.edit();
	        			        mLoginDef = view_email.getText().toString().trim();
	        			    	editor.putString("saved_login", mLoginDef);
	        			        editor.commit();
        				}
        			}
        	 });
        }
        email.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            	updateEmailGuide(s.toString(), password.getText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Any edit hides the forgot-password button that onAuthResponse shows after a
                // failed attempt.
                ibForgotPassword.setVisibility(View.GONE);
            }
        });

        password.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            	updateEmailGuide(email.getText().toString(), s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                ibForgotPassword.setVisibility(View.GONE);
            }
        });

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Soft-keyboard actions arrive with a null event. A hardware Enter is accepted
                // only on ACTION_DOWN, so the key-up does not submit a second time.
                if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                        && (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO)) {
                    checkAllInputs(email, password);
                }
                // Returns true for every action, including ones that did not submit.
                return true;
            }
        });

        btLogIn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The button is enabled only when both fields have text, but checkAllInputs
                // applies stricter checks.
                checkAllInputs(email, password);
            }
        });

        ibForgotPassword.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listenerLogin.onForgotPassword();
            }
        });

        // The create-account button is made visible and wired only in debug mode.
        if (SyveRioAndroid.debugMode) {
            Button btn_create_account = (Button) view.findViewById(R.id.btn_create_account);
            btn_create_account.setVisibility(View.VISIBLE);
            btn_create_account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listenerLogin.onCreateAccount();
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Chooses which field gets focus and the keyboard. For example, a saved valid email
        // focuses the password field, while an empty or malformed email focuses the email field.
        int loginText = email.getText().toString().length();
        if (loginText != 0
                && SyveRioAndroidUtils.isEmailValid(email.getText().toString())) {
            password.requestFocus();
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(password,
                            InputMethodManager.SHOW_IMPLICIT);
                }
            });
        } else {
            email.requestFocus();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Hosts that do not implement ILoginCallbacks fail at attach time instead of at the
            // first button press.
            listenerLogin = (ILoginCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnForgotPasswordListener");
        }
    }

    protected boolean inRegistration() {
        // Returns true unconditionally.
        return true;
    }

    @Override
    public void onAuthResponse(SyveRioApiError error) {

        // Only positive error codes are handled; a null error or a code of zero or less changes
        // nothing here.
        if ((error != null) && (error.getErrorCode() > 0)) {
        	Log.i("EmailSigninFragment", error.getErrorMessage() + "----" + error.getErrorCode());
        	JSONObject params = new JSONObject();
        	try {
        		// A JSONException is swallowed, so the tracking event is still sent with whatever
        		// params holds.
        		params.put("Error", error.getErrorMessage());
        	} catch (JSONException e) {
        	}
        	
			SyveRioAndroid.mixPanel.track("Service Login Error", params);

            // UI updates are skipped when the fragment has no activity, since getString and
            // getResources need one.
            if (getActivity() != null) {
                switch (error.getErrorCode()) {
                    case 404:
                        loginError.setText(getString(R.string.userNotFoundError));
                        break;
                    // A 500 shows the network dialog and leaves the error text unchanged.
                    case 500:
                        showNoNetworkDialog();

                        break;
                    default:
                        loginError.setText(getResources().getString(
                                R.string.could_not_auth));
                        break;
                }
                // The forgot-password button is revealed after any handled error, whichever case
                // ran above.
                ibForgotPassword.setVisibility(View.VISIBLE);
            }

        }
    	
    }
    
    public void onAuthSuccess() {
    	// Records a completed login with no extra properties.
    	SyveRioAndroid.mixPanel.track("Service Login Complete", null);
    }
    
    public void checkAllInputs(EditText login, EditText password) {
        Activity activity = getActivity();

        if (activity != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
            // Both inputs are trimmed before checking, so a password of "  abc12 " counts as five
            // characters and fails the six-character minimum.
            String loginStr = login.getText().toString().trim();
            String pwStr = password.getText().toString().trim();
            Intent returnIntent;
            if (!SyveRioAndroidUtils.isEmailValid(loginStr)) {
                loginError
                        .setText(getResources()
                                .getString(R.string.MobileInvalidEmailAddress));
                loginError.setVisibility(View.VISIBLE);
            } else if (pwStr.length() < 6) {
                loginError.setText(getString(R.string.MobileInvalidPasswordErrorMessage));
                loginError.setVisibility(View.VISIBLE);
            } else {
                // The caller's activity can name where to go after sign-in through a parcelable
                // extra. A missing or null value falls back to EFHomeActivity.
                if (getActivity().getIntent().hasExtra(
                        "com.syverio.android.mobi.RETURN_INTENT")) {

                    returnIntent = getActivity().getIntent().getExtras()
                            .getParcelable("com.syverio.android.mobi.RETURN_INTENT");
                	
                    if (returnIntent == null) {
                        returnIntent = new Intent(getActivity(),
                                EFHomeActivity.class);
                    }

                } else {

                    // intent to go into the app ui
                    returnIntent = new Intent(getActivity(),
                            EFHomeActivity.class);
                }
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // rather than stacking a new one.
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                ((BaseActivity) getActivity()).executeAuth(loginStr, pwStr,
                        getActivity().getString(R.string.attemptLogin),
                        returnIntent, this);

            }

        }
    }

    private void updateEmailGuide(String email, String password) {
        // Each keystroke clears the previous error text.
        loginError.setText("");
        boolean validPassword = isValidPassword(password);
        boolean emailEntered = false;
        // The email length is taken untrimmed, so a lone space counts as entered and enables the
        // button, and checkAllInputs later rejects it.
        if (email.length() > 0) {
        	emailEntered = true;
        }
        if (emailEntered && validPassword) {
            btLogIn.setEnabled(true);
        } else  {
            btLogIn.setEnabled(false);
        }
    }

    private boolean isValidPassword(String password) {
        // Null or empty gives false; any other string, even whitespace, gives true.
        return ((password == null) || (password.length() <= 0)) ? false : true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    
    private void showNoNetworkDialog() {
        // Opens the network status dialog for the current activity.
        new NetworkStatusDialog(getActivity())
                .handleNoNetworkDialog(1);
    }
}
