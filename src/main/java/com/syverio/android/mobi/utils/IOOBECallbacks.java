/*
 * Callbacks an OOBE host implements to move between screens: home, login, account creation, card
 * activation, smart tags, sync, cloud upload and photo permissions.
 */
package com.syverio.android.mobi.utils;

import com.syverio.android.mobi.activities.OOBEActivity;

public interface IOOBECallbacks {

	public void oobeGotoHomeActivity();
	public void oobeActivateMobiCard();
	public void oobeActivateMobiCard(boolean isNewAndSkipOOBE);
	public void oobeCreateAccount();
	public void onGetStartedSelected();
	public void onOOBELoginSelected();
	public void oobeExit();
	public void oobeSmartTags();
	public void onPermissionsComplete();
	public void oobeSync();
	public void oobePhotoPermissions(OOBEActivity.StartAction action);
	public void showCloudUploadOption();
	/**
	 * Results come back later through the given PermissionCallback.
	 */
	public void requestPermission(String[] permissions, PermissionCallback callback);
}
