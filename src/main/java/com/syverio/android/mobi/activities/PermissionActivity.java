/*
 * Requests the write and read external storage permissions in one dialog. When every permission is
 * granted it finishes the application's boot and returns to the home screen; otherwise it just
 * finishes.
 */
package com.syverio.android.mobi.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.syverio.android.mobi.SyveRioAndroid;

/**
 * Asks for the storage permissions the home screen needs, then returns to it. If they are
 * refused the app closes, since the library lives on storage.
 */
public class PermissionActivity extends BaseActivity {
	private static final int REQUEST_STORAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			// Skipped after recreation, when the request is already pending and its result still
			// arrives.
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_STORAGE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_STORAGE) {
			return;
		}
		// An empty result, as when the request was interrupted, counts as refused; otherwise every
		// entry must be granted.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			((SyveRioAndroid) getApplicationContext()).finishBoot();
			Intent home = new Intent(this, EFHomeActivity.class);
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);
		}
		// Finishes in both cases; on refusal no other screen is started.
		finish();
	}
}
