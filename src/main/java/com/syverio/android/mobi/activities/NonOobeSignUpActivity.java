/*
 * Hosts the sign-up and login screens opened outside the first-run flow, swapping fragments in the
 * single R.id.fragment_content container. onCreate picks the first screen from intent extras, and
 * the fragments then call back through ILoginCallbacks to move to login, account creation or
 * password recovery. Screens opened from onCreate are committed without a back-stack entry, so
 * Back on the first screen leaves the activity, while onLoginSelected, onCreateAccount and
 * onForgotPassword push an entry that Back pops. The source field, settled in onCreate, goes to
 * analytics and to the create-account screen.
 */
package com.syverio.android.mobi.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.CreateAccountFragment;
import com.syverio.android.mobi.activities.fragments.ForgotPasswordFragment;
import com.syverio.android.mobi.activities.fragments.ILoginCallbacks;
import com.syverio.android.mobi.activities.fragments.InterstitialFragment;
import com.syverio.android.mobi.activities.fragments.NonOobeLoginFragment;
import com.syverio.android.mobi.domain.NetworkStatusDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class NonOobeSignUpActivity extends BaseActivity implements ILoginCallbacks {
	public static final String TAG = "NonOobeSignUpActivity";
    public static final String ARG_SHOW_LOGIN_PAGE = "show_login_page";
    public static final String ARG_SHOW_CREATE_ACCOUNT_PAGE = "show_create_account_page";
	
	NonOobeLoginFragment mSettingsLoginFragment;
	private ForgotPasswordFragment forgotPasswordFragment;
	private CreateAccountFragment createAccountFragment;
	private InterstitialFragment mInterstitialFragment;

	/**
	 * Analytics origin for this screen. It changes only in the interstitial branch of onCreate, so
	 * a launch straight to login or to create account reports "settings".
	 */
	private String source = "settings";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_transparent);

        // Runs only on first creation; after a configuration change the framework restores the
        // fragment already in the container, and building another here would duplicate it.
        if (savedInstanceState == null) {
            // The login extra is checked first, so if both extras are true the login screen wins.
            boolean showLoginPage = getIntent().getBooleanExtra(ARG_SHOW_LOGIN_PAGE, false);
            if (showLoginPage) {
                nonOobeLogin();
            } else {
                boolean showLoginOnly = getIntent().getBooleanExtra(ARG_SHOW_CREATE_ACCOUNT_PAGE, false);
                if (showLoginOnly) {
                    onCreateAccountNoBackStack();
                } else {
                    if (getIntent().hasExtra("source_screen")) {
                        source = getIntent().getStringExtra("source_screen");
                    }

                    // getStringExtra yields null when the extra holds no string, so the default is
                    // put back.
                    if (source == null) source = "settings";
                    FragmentManager fm = getFragmentManager();
                    Fragment fragment = fm.findFragmentById(R.id.fragment_content);
                    // Guards against replacing a fragment that is already in the container.
                    if (fragment == null) {
                        FragmentTransaction ft = fm.beginTransaction();
                        mInterstitialFragment = new InterstitialFragment();
                        mInterstitialFragment.setFrom(source);
                        ft.replace(R.id.fragment_content, mInterstitialFragment);
                        ft.commit();
                    }
                }
            }
        }
	}
	
	
    @Override
	protected void onStart() {
		super.onStart();
	}
	
    @Override
	protected void onResume() {
		super.onResume();
        // Phones are locked to portrait on every resume; tablets keep whatever orientation they
        // have.
        if (!SyveRioAndroid.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
	}
    @Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onLoginSelected() {
		Log.i(TAG, "Settings onLoginSelected");
		JSONObject params = new JSONObject();
		// The origin is the fixed "Settings" here, unlike nonOobeLogin, which reports source.
		try {
			params.put("From", "Settings");
		} catch (JSONException e) {
		}
		SyveRioAndroid.mixPanel.track("Service Login Start", params);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		mSettingsLoginFragment = new NonOobeLoginFragment();
		ft.replace(R.id.fragment_content, mSettingsLoginFragment);
		// Back-stack entry lets Back return to the interstitial screen this replaced.
		ft.addToBackStack(null);
		ft.commit();

	}
	
	@Override
	public void onCreateAccount() {
		Log.i(TAG, "onCreateAccount");
		// Both create-account paths record the signup start with the current source before the
		// fragment is shown.
		SyveRioAndroid.mixPanel.trackServiceSignupStart(source,  null, null);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		createAccountFragment = new CreateAccountFragment();
		createAccountFragment.setSource(source);
		ft.replace(R.id.fragment_content, createAccountFragment);
		ft.addToBackStack(null);
		ft.commit();		
	}
	
	@Override
	public void onBackPressed() {
		FragmentManager fm = getFragmentManager();
		// Pops one fragment step at a time and closes the activity only when nothing is left on
		// the back stack.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onForgotPassword() {
		Log.i(TAG, "forgot password");
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		forgotPasswordFragment = new ForgotPasswordFragment();
		// Added rather than replaced, so the screen beneath stays in the container and reappears
		// when this entry is popped.
		ft.add(R.id.fragment_content, forgotPasswordFragment);
		ft.addToBackStack(null);
		ft.commit();
	}

    @Override
    public void onMobiSelected() {
    }

    @Override
	public void onCreateAccountNoBackStack() {
		Log.i(TAG, "onCreateAccount");
		SyveRioAndroid.mixPanel.trackServiceSignupStart(source, null, null);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		createAccountFragment = new CreateAccountFragment();
		createAccountFragment.setSource(source);
		ft.replace(R.id.fragment_content, createAccountFragment);
		// No back-stack entry, so Back from this screen goes straight to onBackPressed's finish
		// path.
		ft.commit();		
	}

    @Override
	public void nonOobeLogin() {
		Log.i(TAG, "Settings onLoginSelected");
		JSONObject params = new JSONObject();
		try {
			params.put("From", source);
		} catch (JSONException e) {
		}
		SyveRioAndroid.mixPanel.track("Service Login Start", params);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		mSettingsLoginFragment = new NonOobeLoginFragment();
		ft.replace(R.id.fragment_content, mSettingsLoginFragment);
		ft.commit();
	}

    @Override
    public void newOOBEFlow() {
    }

    @Override
    public void onFailedAuthDueToNetworkConnectivity() {

        super.onFailedAuthDueToNetworkConnectivity();
        NetworkStatusDialog mNetworkStatus = new NetworkStatusDialog(
                this);
        boolean isConnected = mNetworkStatus.isNetworkConnected();
        String text;
        // The toast appears only when the device does have a connection, pointing the failure at
        // the server; with no connection nothing is shown here beyond the parent's handling.
        if(isConnected) {
            text = getResources().getString(R.string.serverOffline);
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }
}
