/*
 * Sign-out screen that warns when uploads are still queued. onStart sets the layout and action bar
 * and opens an upload DAO, and onStop closes it. signoutClickHandler asks that DAO for queued
 * files and shows one of two LogoutDialogs sharing the same callback. The handler therefore relies
 * on being called between onStart and onStop.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.LogoutDialog;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;

import java.util.HashSet;

public class ResetActivity extends BaseActivity {

	private static final String TAG = "ResetActivity";
	private IServerUploadDao serverUploadDaoTemp = null;

	/**
	 * Layout and action bar setup run on every start, not once; getActionBar can return null,
	 * hence the check.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.reset);
		final ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setBackgroundDrawable(new ColorDrawable(SyveRioAndroid.mContext.getResources().getColor(R.color.titleBarColor)));
			actionbar.setTitle(getString(R.string.MobileSignOutDialogHeading));
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
		// The upload DAO is created and initialised on start when not already open.
		if (this.serverUploadDaoTemp == null) {
			this.serverUploadDaoTemp = new SqlServerUploadDao();
			this.serverUploadDaoTemp.initialize(getApplicationContext());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Nulling the reference lets the next onStart open a new DAO instead of reusing a closed
		// one.
		if (this.serverUploadDaoTemp != null) {
			this.serverUploadDaoTemp.close();
			this.serverUploadDaoTemp = null;
		}
	}

	public void interruptUpload() {
		// Warns that uploads will be interrupted, using the same callback as the plain sign-out
		// dialog.
		LogoutDialog mLogoutDialog = new LogoutDialog(this, _logoutCallback, getString(R.string.interruptUpload), getString(R.string.reset_sure_really));
		mLogoutDialog.show();
	}

	public void signoutClickHandler(View target) {
		// Uses the DAO opened in onStart; e.g. three queued ids show the interrupt warning, while
		// zero shows the plain sign-out dialog.
		final HashSet <Long> queuedFiles = serverUploadDaoTemp.getQueuedFiles();
		final String mString = "queuedFiles for uplaod : " + queuedFiles.size();

		if (queuedFiles.size() > 0) {
			interruptUpload();
		} else {
			LogoutDialog mLogoutDialog = new LogoutDialog(this, _logoutCallback, getString(R.string.MobileSignOutDialogHeading), getString(R.string.MobileSignOutDialogText));
			mLogoutDialog.show();
		}
	}

	/**
	 * Called when the user select an item in the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG, "onOptionsItemSelected");
		boolean retVal = false;
		final long id = item.getItemId();
		// The home/up item acts like Back and is reported handled; any other item returns false.
		if (android.R.id.home == id) {
			onBackPressed();
			retVal = true;
		}
		return retVal;
	}
}
