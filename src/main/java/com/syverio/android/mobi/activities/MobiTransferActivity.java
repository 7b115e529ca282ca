/*
 * Checks permission and location before starting a transfer. On every start it makes sure location
 * permission is granted and location services are on, then takes a screen lock and shows the
 * transfer fragment; refusing either check closes the activity. requestPermission stores a single
 * PermissionCallback, which onRequestPermissionsResult later resolves with onSuccess or onFailed.
 * The lock taken in finishStart is released in onStop. removeCard separately deletes a stored card
 * device and clears the registration flag.
 */
package com.syverio.android.mobi.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.MobiTransferFrag;
import com.syverio.android.mobi.components.EnableLocationServices;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.services.CardHelper;
import com.syverio.android.mobi.utils.ComponentLock;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.LockManager;
import com.syverio.android.mobi.utils.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

public class MobiTransferActivity extends BaseActivity implements MobiTransferListener {
	
	public final static String TAG = "MobiTransferActivity";
	/**
	 * Request code that lets onRequestPermissionsResult tell this activity's location request from
	 * other results.
	 */
	private static final int LOC_REQUEST = 645;

	private MobiTransferFrag mobiTransferFrag;
	private boolean orientation = false;
	private boolean testLocationServices = false;
	private EnableLocationServices enableLocServices;
	private LockManager lockMgr;
	private ComponentLock mylock;

	/**
	 * Holds one pending callback; each call to requestPermission replaces it.
	 */
	PermissionCallback permissionCB = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment_content container that onTransferStart fills comes from this layout.
		setContentView(R.layout.base_transparent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so coming back from the system settings screen checks permission
		// and location again.
		testServices();
	}

	private void testServices() {
		String[] perms = new String[]{
				android.Manifest.permission.ACCESS_COARSE_LOCATION,
				android.Manifest.permission.ACCESS_FINE_LOCATION};
		// On API 23 and later with a location permission missing, ask first. Otherwise go straight
		// to the location check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needPermissions(perms)) {

			requestPermission(perms, new PermissionCallback() {
				@Override
				public void onSuccess() {
					//check location
					if (SyveRioAndroidUtils.isLocationEnabled(MobiTransferActivity.this)) {
						finishStart();
					} else {
						// turning on location is required
						enableLocServices = askEnableLoc(new PermissionCallback() {
							@Override
							public void onSuccess() {
								finishStart();
								// Cleared once answered so onBackPressed does not dismiss a dialog
								// that is already closed.
								enableLocServices = null;
							}

							@Override
							public void onFailed(String permission, int result) {
								finish();
								enableLocServices = null;
							}
						});
					}
				}

				@Override
				public void onFailed(String permission, int result) {
					// A denied permission closes the activity.
					finish();
				}
			});

		} else {

			//check location
			if (SyveRioAndroidUtils.isLocationEnabled(this)) {
				finishStart();
			} else {
				// turning on location is required
				enableLocServices = askEnableLoc(new PermissionCallback() {
					@Override
					public void onSuccess() {
						finishStart();
						enableLocServices = null;
					}

					@Override
					public void onFailed(String permission, int result) {
						finish();
						enableLocServices = null;
					}
				});
			}
		}

	}

	/**
	 * The lock is taken before the fragment is shown. onStop releases it only if this method has
	 * run.
	 */
	private void finishStart() {
		lockMgr  = LockManager.getInstance();
		mylock = lockMgr.allocateLock("MobiTransferActivity");
		lockMgr.acquireLock(LockManager.LOCK_TYPE_SCREEN, mylock);
		onTransferStart();
	}

	/**
	 * Shows only on API 23 and later. "enable" opens the system location settings without
	 * finishing, so onStart checks again on return; "cancel" closes the activity.
	 */
	private void displayLocMessageAndExit() {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(this.getString(R.string.locServicesRequired));
			dialog.setPositiveButton(this.getString(R.string.enable), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent locServicesIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					MobiTransferActivity.this.startActivity(locServicesIntent);
				}
				
			});
			dialog.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MobiTransferActivity.this.finish();
				}
				
			});
			
			dialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (!SyveRioAndroid.isTablet()) {
			// Phones are locked to portrait; tablets keep any orientation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    
	    // Both are set only in finishStart, so a stop before permission and location were
	    // confirmed has nothing to release.
	    if (lockMgr != null && mylock != null) {
	    	lockMgr.releaseLock(LockManager.LOCK_TYPE_SCREEN, mylock);
	    }
	}
	
	@Override
	public void onConnecting() {
		
	}
	
	/**
	 * Can be called again safely: if the container already holds a MobiTransferFrag, only the
	 * field is re-bound. Otherwise the fragment is added to the back stack, so super.onBackPressed
	 * pops it before finish runs.
	 */
	public void onTransferStart() {
		Log.i(TAG, "onTransferStart");
		FragmentManager fm = this.getFragmentManager();
		if (fm.findFragmentById(R.id.fragment_content) instanceof MobiTransferFrag) {
			// The transfer screen is already showing; keep it as it is.
			mobiTransferFrag = (MobiTransferFrag) fm.findFragmentById(R.id.fragment_content);
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();
		mobiTransferFrag = new MobiTransferFrag();
		ft.replace(R.id.fragment_content, mobiTransferFrag);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Closes a location prompt that is still open before the activity finishes.
		if (enableLocServices != null) {
			enableLocServices.dismiss();
			enableLocServices = null;
		}
		this.finish();
	}
	
	@Override
	public void onTransferStarting() {
		
	}
	
	@Override
	public void onTransferComplete(boolean silent) {
		
	}
	
	/**
	 * Deletes only the first device that CardHelper returns, by its MAC. The in-memory flag and
	 * the "mobiDeviceAdded" preference are then cleared even when no device was found, and the
	 * activity closes.
	 */
	public void removeCard() {
		List<Device> cards = new ArrayList<Device>();
		
        cards = CardHelper.getCardDevices(5);
        
        if (cards.size() > 0) {
        	String mac = cards.get(0).getMac();
        	String message = "OK! remove : " + mac;
        	IDeviceDao deviceDao = new SqlDeviceDao();
            deviceDao.initialize(SyveRioAndroid.mContext);
            deviceDao.deleteDevice(mac);
            deviceDao.close();
        }
        //set mobi registration to false
        SyveRioAndroid.mobiCardRegistered = false;
        SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("mobiDeviceAdded", false);
    	// commit writes synchronously, so the flag is stored before finish.
    	editor.commit();

        finish();
	}


	/***
	 * Permissions methods
	 * ********************/
	private void requestPermission(String[] permissions, PermissionCallback cb) {
		permissionCB = cb;
		ActivityCompat.requestPermissions(this, permissions,
                LOC_REQUEST);
	}

	/**
	 * Returns true as soon as one permission is not granted. Below API 23 it returns false.
	 */
	private boolean needPermissions(String[] permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(this,
						permission) != PackageManager.PERMISSION_GRANTED) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Ignores results for other request codes and results that arrive with no pending
		// callback.
		if (permissionCB == null || requestCode != LOC_REQUEST) {
			return ;
		}

		Log.i(TAG, "onRequestPermissionResult");

		boolean success = true;
		// An empty result array counts as failure and is reported as "Unknown" with -1.
		if (grantResults.length == 0) {

			success = false;

		} else {

			// Reports the first denied permission and stops. For example, coarse granted and fine
			// denied gives onFailed with the fine permission and PERMISSION_DENIED.
			for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
				int result = grantResults[i];
				String perm =  permissions[i];
				if (result != PackageManager.PERMISSION_GRANTED) {
					permissionCB.onFailed(perm, result);
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					return;
				}
			}
		}

		if (success) {
			permissionCB.onSuccess();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			permissionCB.onFailed("Unknown", -1);
		}
	}
}
