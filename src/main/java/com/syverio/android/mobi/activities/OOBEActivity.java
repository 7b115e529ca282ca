/*
 * Runs the first-run flow as a sequence of fragments in one container, R.id.fragment_content, with
 * each step fragment calling back through IOOBECallbacks to open the next screen. Most steps push
 * a back-stack entry so Back retraces them, and onBackPressed pops those before closing the
 * activity. Permission requests go through requestPermission, which keeps the caller's callback
 * until onRequestPermissionsResult reports the outcome. startingAction records which step to
 * resume once the photo-permission screen finishes, and oobeGotoHomeActivity ends the flow by
 * persisting that it is done and handing over to EFHomeActivity.
 */
package com.syverio.android.mobi.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.BaseFragment;
import com.syverio.android.mobi.activities.fragments.OOBECellDataFragment;
import com.syverio.android.mobi.activities.fragments.OOBECreateAccountFragment;
import com.syverio.android.mobi.activities.fragments.OOBELandingFragment;
import com.syverio.android.mobi.activities.fragments.OOBELoginFragment;
import com.syverio.android.mobi.activities.fragments.OOBEMobiActivationFragment;
import com.syverio.android.mobi.activities.fragments.OOBEPhotoAccessFragment;
import com.syverio.android.mobi.activities.fragments.OOBESmartTagsFragment;
import com.syverio.android.mobi.activities.fragments.OOBESyncFragment;
import com.syverio.android.mobi.domain.AppInstalled;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.IOOBECallbacks;
import com.syverio.android.mobi.utils.PermissionCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class OOBEActivity extends BaseActivity implements IOOBECallbacks {
  public static final int REQUEST_PERMISSION = 2030;
  
  /**
   * Steps that onPermissionsComplete resumes after the photo-permission screen.
   */
  public enum StartAction {
    GET_STARTED,
    LOGIN,
    ACTIVATE_CARD
  }
  
  /**
   * Set by oobePhotoPermissions and read by onPermissionsComplete; while it is null,
   * onPermissionsComplete does nothing.
   */
  public StartAction startingAction = null;
  public static final String TAG = "OOBEActivity";
  public static String ARG_SHOW_CLOUD_UPLOAD_OPTION = "show_cloud_upload_option";
  public static String ARG_SHOW_CELL_DATA_OPTION = "show_cell_data_option";
  public static final String ARG_SHOW_MOBI_ACTIVATION = "show_mobi_activation";


  private AppInstalled mAppInstalled;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.base_transparent);
    mAppInstalled = new AppInstalled(this);
    // Static flag raised on every creation, including recreation after a configuration change.
    SyveRioAndroidConstants.OOBE_FLOW = true;

    if (savedInstanceState == null) {
      // The cell-data extra is the one that opens the cloud upload option screen;
      // ARG_SHOW_CLOUD_UPLOAD_OPTION is not read in this method.
      boolean showCloudUploadOption = getIntent().getBooleanExtra(ARG_SHOW_CELL_DATA_OPTION, false);
      if (showCloudUploadOption) {
        showCloudUploadOption();
      } else {
        boolean showMobiActivation = getIntent().getBooleanExtra(ARG_SHOW_MOBI_ACTIVATION, false);
        if (showMobiActivation) {
          oobeActivateMobiCard();
        } else {
          FragmentManager fm = getFragmentManager();
          Fragment fragment = fm.findFragmentById(R.id.fragment_content);
          // Built before the check but committed only when the container is empty.
          OOBELandingFragment mOOBELandingFragment = new OOBELandingFragment();

          if (fragment == null) {
            // The landing screen sends "oobe start" with no params; the step callbacks send the
            // same event with a "type" value.
            SyveRioAndroid.mixPanel.track("oobe start", null);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_content, mOOBELandingFragment);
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
    if (!SyveRioAndroid.isTablet()) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    // Checked on every resume, not just at creation.
    mAppInstalled.handleAppInstalled();
  }

  @Override
  public void onGetStartedSelected() {

    JSONObject params = new JSONObject();
    try {
      params.put("type", "get started");
    } catch (JSONException e) {
    }
    SyveRioAndroid.mixPanel.track("oobe start", params);

    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    // Leads to the same smart tags screen as oobeSmartTags; only the tracked type differs.
    Fragment frag = new OOBESmartTagsFragment();
    ft.replace(R.id.fragment_content, frag);
    ft.addToBackStack(null);
    ft.commit();

  }

 

  @Override
  public void oobeSmartTags() {
    Log.i(TAG, "Go to SmartTags");

    JSONObject params = new JSONObject();
    try {
      params.put("type", "smart tags");
    } catch (JSONException e) {
    }
    SyveRioAndroid.mixPanel.track("oobe start", params);

    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    OOBESmartTagsFragment oOOBESmartTagsFragment = new OOBESmartTagsFragment();
    ft.replace(R.id.fragment_content, oOOBESmartTagsFragment);
    ft.addToBackStack(null);
    ft.commit();
  }

  @Override
  public void oobeSync() {
    Log.i(TAG, "Go to Sync request");

    JSONObject params = new JSONObject();
    try {
      params.put("type", "sync");
    } catch (JSONException e) {
    }
    SyveRioAndroid.mixPanel.track("oobe start", params);

    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    OOBESyncFragment oOOBESyncFragment = new OOBESyncFragment();
    ft.replace(R.id.fragment_content, oOOBESyncFragment);
    ft.addToBackStack(null);
    ft.commit();
  }

 

  @Override
  public void showCloudUploadOption() {
    Log.i(TAG, "CellDataOption");
    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    OOBECellDataFragment oOOBECellDataFragment = new OOBECellDataFragment();
    ft.replace(R.id.fragment_content, oOOBECellDataFragment);
    // No back-stack entry, since onCreate can open this as the very first screen and Back should
    // then leave the activity.
    ft.commit();

  }

  
  @Override
  public void oobeActivateMobiCard() {
    // Default path used by onCreate and onPermissionsComplete, with no survey.
    oobeActivateMobiCard(false);
  }

  @Override
  public void oobeActivateMobiCard(boolean showSurvey) {
    // Goes on the back stack only when it replaces a screen already shown, not when opened
    // straight from onCreate.
    Log.i(TAG, "oobeActivateMobiCard");
    FragmentManager fm = getFragmentManager();
    boolean hasCurrent = fm.findFragmentById(R.id.fragment_content) != null;
    FragmentTransaction ft = fm.beginTransaction();
    OOBEMobiActivationFragment oOOBEMobiActivationFragment = new OOBEMobiActivationFragment();
    oOOBEMobiActivationFragment.setShowSurvey(showSurvey);
    ft.replace(R.id.fragment_content, oOOBEMobiActivationFragment);
    if (hasCurrent) {
      ft.addToBackStack(null);
    }
    ft.commit();

  }

  @Override
  public void onOOBELoginSelected() {
    Log.i(TAG, "onOOBELoginSelected");

    JSONObject params = new JSONObject();
    try {
      params.put("type", "login");
    } catch (JSONException e) {
    }
    SyveRioAndroid.mixPanel.track("oobe start", params);

    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    OOBELoginFragment oOOBELoginFragment = new OOBELoginFragment();
    ft.replace(R.id.fragment_content, oOOBELoginFragment);
    ft.addToBackStack(null);
    ft.commit();
  }

  @Override
  public void oobeCreateAccount() {
    Log.i(TAG, "oobeCreateAccount");
    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    OOBECreateAccountFragment oOOBECreateAccountFragment = new OOBECreateAccountFragment();
    ft.replace(R.id.fragment_content, oOOBECreateAccountFragment);
    ft.addToBackStack(null);
    ft.commit();
  }

  @Override
  public void oobeGotoHomeActivity() {
    Log.i(TAG, "oobeGotoHomeActivity");
    // Cleared both in the static flag for this process and in preferences below, so later launches
    // also skip the flow.
    SyveRioAndroidConstants.SHOW_OOBE_FLOW = false;
    SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // commit writes the preference synchronously, so it is on disk before the home screen starts.
    editor.putBoolean("showOobeFlow", false);
    editor.commit();
    SyveRioAndroid.mixPanel.track("oobe explore app", null);
    if (SyveRioAndroid.unregistered) {
      SyveRioAndroid.firstTimeUnregisteredEntry = true;

    }
    // Posting defers the hand-off to a later pass of the main looper instead of running it inside
    // the current callback; the delay is 1 ms.
    forwardToHomeActivity.postDelayed(homeActivityRunnable, 1);
  }

  /**
   * Created during activity construction on the main thread, so the runnable runs on that thread.
   */
  final Handler forwardToHomeActivity = new Handler();
  private final Runnable homeActivityRunnable = new Runnable() {
    @Override
    public void run() {
      // finish only schedules the activity to close, so the startActivity call below still runs
      // from this instance.
      finish();
      Intent i = new Intent(OOBEActivity.this, EFHomeActivity.class);
      if (SyveRioAndroid.isLoginUser())
        SyveRioAndroid.signupImportAll = true;
      // CLEAR_TOP removes activities above an existing EFHomeActivity in the task instead of
      // stacking a new one over them.
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    }
  };

  @Override
  public void onBackPressed() {
    FragmentManager fm = getFragmentManager();
    if (fm.getBackStackEntryCount() > 0) {
      fm.popBackStack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // On tablets orientation returns to the sensor; phones keep the portrait request set in
    // onResume.
    unlockScreenOrientation();
  }

  private void unlockScreenOrientation() {
    if (SyveRioAndroid.isTablet()) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      // Turn on screen-orientation change
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    String message = "*onKeyDown keyCode=" + keyCode;
    Fragment fragment = this.getFragmentManager().findFragmentById(R.id.fragment_content);
    // The current BaseFragment gets the key first; a true result consumes it and the default
    // handling is skipped.
    if (fragment != null && fragment instanceof BaseFragment) {
      boolean rc = ((BaseFragment) fragment).onKeyDown(keyCode, event);
      if (rc)
        return rc;
    }

    return super.onKeyDown(keyCode, event);
  }

  
  @Override
  public void oobeExit() {
    finish();
  }

  PermissionCallback permissionCB = null;
  
  @Override
  public void requestPermission(String[] permissions, PermissionCallback callback) {
    // Only one callback is held, so a newer request replaces an earlier one; results arrive in
    // onRequestPermissionsResult under REQUEST_PERMISSION.
    permissionCB = callback;
    ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
  }
  
  // Returns true only when every permission is already granted
  private boolean needPermissions(String[] perms) {
    boolean ret = false;
    for (String p : perms) {
      if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
        return ret;
      }
    }
    ret = true;
    return ret;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // Results with no stored callback or another request code are ignored.
    if (permissionCB != null) {
      if (requestCode == REQUEST_PERMISSION) {
        Log.i(TAG, "onRequestPermissionResult");
        boolean success = false;
        // Stops at the first denied permission: with the first granted and the second denied,
        // onFailed gets the second one's name and result code, and any later permissions are not
        // reported. Empty arrays, as when the request is interrupted, leave success false and end
        // in onFailed("Unknown", -1).
        for (int i=0; i < permissions.length; i++) {
          int grantResult = grantResults[i];
          if (grantResults.length > 0 && grantResult == PackageManager.PERMISSION_GRANTED) {
            success = true;
          } else {
            permissionCB.onFailed(permissions[i], grantResults[i]);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
          }
        }
        
        if (success) {
          // Reached only when every listed permission came back granted.
          permissionCB.onSuccess();
        } else {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          permissionCB.onFailed("Unknown", -1);
        }
      }
    }
  }

  @Override
  public void oobePhotoPermissions(StartAction action) {
    startingAction = action;
    // Runtime permissions exist only from Android 6.0 (API 23); older versions grant them at
    // install, so the permission screen is skipped and the stored step resumes at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      FragmentManager fm = getFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      BaseFragment frag = new OOBEPhotoAccessFragment();
      ft.replace(R.id.fragment_content, frag);
      ft.addToBackStack(null);
      ft.commit();
    } else {
      onPermissionsComplete();
    }
  }

  @Override
  public void onPermissionsComplete() {
    if (startingAction != null) {
      // Each action reopens its screen through the matching callback, so the analytics and
      // back-stack handling of that path apply here too.
      switch (startingAction) {
      case ACTIVATE_CARD:
        oobeActivateMobiCard();
        break;
      case LOGIN:
        onOOBELoginSelected();
        break;
      case GET_STARTED:
        onGetStartedSelected();
        break;
      }
    }
  }
}
