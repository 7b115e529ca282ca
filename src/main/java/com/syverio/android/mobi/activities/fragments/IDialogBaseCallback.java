package com.syverio.android.mobi.activities.fragments;

/**
 * Common parent of dialog callbacks such as IDialogSimpleCallback.
 */
public interface IDialogBaseCallback {
	
	/**
	 * On close notification
	 */
	public void onClose();
}
