/*
 * Hosts the sign-in and account screens as fragments in one content container, choosing the first
 * screen from intent extras when first created. Fragments report the user's choice through the
 * ILoginCallbacks methods, which swap in the matching fragment. Most of them push it onto the back
 * stack so Back returns to the previous screen. The background image switches to a blurred version
 * when a form is shown and back to the plain one on every Back press. Slide animations are used
 * only when the system animation scales allow them.
 */
package com.syverio.android.mobi.activities;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.CreateAccountFragment;
import com.syverio.android.mobi.activities.fragments.EmailSigninFragment;
import com.syverio.android.mobi.activities.fragments.SyveRioLandingFragment;
import com.syverio.android.mobi.activities.fragments.ForgotPasswordFragment;
import com.syverio.android.mobi.activities.fragments.ILoginCallbacks;
import com.syverio.android.mobi.activities.fragments.MobiSigninFragment;
import com.syverio.android.mobi.domain.AppInstalled;
import com.syverio.android.mobi.domain.NetworkStatusDialog;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoginActivity that displays the OOBE screens (Landing, EmailSignIn, CreateAccount)
 */
public class LoginActivity extends BaseActivity implements ILoginCallbacks
{
    public static final String TAG               = "LoginActivity";
    public static final String ARG_SHOW_LOGIN_ONLY  = "show_login_only";
    public static final String ARG_SHOW_CREATE_ACCOUNT_ONLY  = "show_create_account_only";
    public static final String ARG_SHOW_LOGIN_PAGE  = "show_login_page";

    private ImageView ivBgImage;
    EmailSigninFragment emailSigninFrag;
    MobiSigninFragment  mobiSigninFrag;
    private boolean orientation = false;
    private ForgotPasswordFragment forgotPasswordFragment;
    private CreateAccountFragment createAccountFragment;
    SyveRioLandingFragment mSyveRioLandingFragment;
    private AppInstalled mAppInstalled;

    /*
     * (non-Javadoc)
     * @see com.syverio.android.mobi.activities.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base);

        SyveRioAndroidConstants.OLD_OOBE_FLOW = true;
        mAppInstalled = new AppInstalled(this);
        ivBgImage = (ImageView) this.findViewById(R.id.iv_bg);

        // After a configuration change or process restore, the fragment manager brings back the
        // fragments that were shown. Adding the start screen again here would stack a second copy.
        if (savedInstanceState != null)
        {
            return;
        }

        // Extras are checked in a fixed order: login page, then login only, then create account
        // only, then the landing screen. The first extra that is set wins.
        boolean loginPage = getIntent().getBooleanExtra(ARG_SHOW_LOGIN_PAGE,false);
        if(loginPage && !orientation) {
            onLoginSelected();
            return;
        }

        boolean loginOnly = getIntent().getBooleanExtra(ARG_SHOW_LOGIN_ONLY, false);

        // Unlike the login-page path, this shows sign-in without a back stack entry and passes the
        // flag on to the fragment in its arguments.
        if (loginOnly && !orientation)
        {
            Bundle args = new Bundle();
            args.putBoolean(ARG_SHOW_LOGIN_ONLY, loginOnly);
            onLoginNoBackStack(args);
            return;
        }

        boolean createAccountOnly = getIntent().getBooleanExtra(ARG_SHOW_CREATE_ACCOUNT_ONLY,false);
        if(createAccountOnly) {
            onCreateAccountNoBackStack();
            return;
        }

        FragmentManager fm = getFragmentManager();
        Fragment firstFragment = fm.findFragmentById(R.id.fragment_content);

        mobiSigninFrag = new MobiSigninFragment();
        mSyveRioLandingFragment = new SyveRioLandingFragment();

        // Add the fragment to the activity only if not already in use
        if (firstFragment == null)
        {
            SyveRioAndroid.mixPanel.track("OOBE Start", null);

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_content, mSyveRioLandingFragment);
            ft.commit();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        super.onStart();

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        mAppInstalled.handleAppInstalled();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop()
    {
        super.onStop();

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syverio.android.mobi.activities.fragments.ILoginCallbacks#onLoginSelected()
     */
    @Override
    public void onLoginSelected()
    {
        Log.i(TAG, "OOBE onLoginSelected");
        SyveRioAndroid app = (SyveRioAndroid) getApplicationContext();
        app.finishBoot();

        // Analytics properties marking that login started from the first-run flow; a JSONException
        // from put is ignored, and tracking still runs.
        JSONObject props = new JSONObject();
        try
        {
            props.put("From", "OOBE");
        }
        catch (JSONException e1)
        {
        }
        SyveRioAndroid.mixPanel.track("Service Login Start", props);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        emailSigninFrag = new EmailSigninFragment();

        // Custom animations are set only when doAllowAnimation returns true; otherwise the
        // transaction uses no custom animation.
        if(doAllowAnimation()) {
            ft.setCustomAnimations(R.animator.fragment_animation_slide_in_from_right, 0,
                    R.animator.fragment_animation_slide_in_from_left, 0);
        }
        ft.replace(R.id.fragment_content, emailSigninFrag);
        // The back stack entry lets Back pop the sign-in form and show the landing screen again.
        ft.addToBackStack(null);
        ft.commit();
        ivBgImage.setImageDrawable(getResources().getDrawable(R.drawable.oobe_bg_blur1));
    }

    /**
     * Shows sign-in as the only screen. With no back stack entry, Back finds an empty stack and
     * closes the activity.
     */
    public void onLoginNoBackStack(Bundle args) {
        SyveRioAndroid app = (SyveRioAndroid) getApplicationContext();
        app.finishBoot();

        Log.i(TAG, "onLoginOnlySelected");

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        emailSigninFrag = new EmailSigninFragment();
        emailSigninFrag.setArguments(args);

        ft.replace(R.id.fragment_content, emailSigninFrag);
        ft.commit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syverio.android.mobi.activities.fragments.ILoginCallbacks#onMobiSelected()
     */
    @Override
    public void onMobiSelected()
    {
        Log.i(TAG, "OOBE onMobiSelected");

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        mobiSigninFrag = new MobiSigninFragment();
        if(doAllowAnimation()) {
            ft.setCustomAnimations(R.animator.fragment_animation_slide_in_from_right, 0,
                R.animator.fragment_animation_slide_in_from_left, 0);
        }
        ft.replace(R.id.fragment_content,  mobiSigninFrag);
        ft.addToBackStack(null);
        ft.commit();
        ivBgImage.setImageDrawable(getResources().getDrawable(R.drawable.oobe_bg_blur1));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syverio.android.mobi.activities.fragments.ILoginCallbacks#onCreateAccount()
     */
    @Override
    public void onCreateAccount()
    {
        Log.i(TAG, "onCreateAccount");
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        createAccountFragment = new CreateAccountFragment();
        createAccountFragment.setSource("oobe");
        ft.replace(R.id.fragment_content, createAccountFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onCreateAccountNoBackStack() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        //pop back the fragment stack. If there is nothing in the fragment stack,
        //pop back the activity stack
        FragmentManager fm = getFragmentManager();
        // if it is not the last fragment, call the back stack
        if (fm.getBackStackEntryCount() > 0)
        {
            fm.popBackStack();
        }// if it is the top fragment, just pop the activity stack
        else
        {
            super.onBackPressed();
        }
        // Runs after either branch, so the plain background returns even when the popped screen
        // led back to another form that had set the blurred one.
        ivBgImage.setImageDrawable(getResources().getDrawable(R.drawable.oobe_bg));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syverio.android.mobi.activities.fragments.ILoginCallbacks#onForgotPassword()
     */
    @Override
    public void onForgotPassword()
    {
        Log.i(TAG, "forgot password");
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        forgotPasswordFragment = new ForgotPasswordFragment();
        // Added on top of the current fragment instead of replacing it, so the screen beneath
        // stays attached; popping the back stack removes only this fragment.
        ft.add(R.id.fragment_content, forgotPasswordFragment);
        ft.addToBackStack(null);
        ft.commit();
        ivBgImage.setImageDrawable(getResources().getDrawable(R.drawable.oobe_bg_blur1));

    }

    @Override
    public void nonOobeLogin()
    {
        Log.i(TAG, "Sign up landing screen");
    }

    @SuppressLint("NewApi")
    private boolean doAllowAnimation() {
        Float animDurationScale = 0.f;
        Float animScale = 0.f;
        Float transScale = 0.f;

        // Check for SDK versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                 animDurationScale = Settings.Global.getFloat(getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE);
                 animScale = Settings.Global.getFloat(getContentResolver(),
                        Settings.Global.WINDOW_ANIMATION_SCALE);
                 transScale = Settings.Global.getFloat(getContentResolver(),
                        Settings.Global.TRANSITION_ANIMATION_SCALE);

            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, "Animation settings not found");
            }
        } else {
            try {
                animDurationScale = Settings.System.getFloat(getContentResolver(),
                        Settings.System.ANIMATOR_DURATION_SCALE);
                animScale = Settings.System.getFloat(getContentResolver(),
                        Settings.System.WINDOW_ANIMATION_SCALE);
                transScale = Settings.System.getFloat(getContentResolver(),
                        Settings.System.TRANSITION_ANIMATION_SCALE);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, "Animation settings not found");
            }
        }

        String debugString = "animDurationScale : " + animDurationScale + " animScale : " + animScale + " transScale: " + transScale;

        if (animDurationScale != 0 && animScale != 0 && transScale != 0)
            return true;
        else
            return false;
    }

    @Override
    public void onFailedAuthDueToNetworkConnectivity()
    {
        super.onFailedAuthDueToNetworkConnectivity();
        NetworkStatusDialog mNetworkStatus = new NetworkStatusDialog(this);
        boolean isNetworkAvailable = mNetworkStatus.isNetworkConnected();

        // The server-offline message is shown only when the device does have a connection; with no
        // network, no toast is shown here.
        if (isNetworkAvailable == true)
        {
            Toast
                    .makeText(this, getResources().getString(R.string.serverOffline),
                            Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void newOOBEFlow() {
        // Starts the other first-run activity without finishing this one, so it stays on the
        // task's stack.
        Intent i = new Intent(this, OOBEActivity.class);
        startActivity(i);
    }
}
