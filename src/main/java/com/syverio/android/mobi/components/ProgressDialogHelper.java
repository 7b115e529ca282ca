/*
 * Builds and shows progress dialogs on the given activity and returns them, so the caller can
 * update or dismiss them.
 */
package com.syverio.android.mobi.components;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogHelper {

	/**
	 * Horizontal bar out of 100, starting at progress; the user may cancel it.
	 */
	public static ProgressDialog showCancelableProgressBarWithMessage(Activity activity, String message, int progress) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(message);
		dialog.setMax(100);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setProgress(progress);
		dialog.show();
		return dialog;
	}

	public static ProgressDialog showSpinnerWithMessage(Activity activity, String title, String message) {
		// An indeterminate spinner that the user cannot cancel.
		return ProgressDialog.show(activity, title, message, true, false);
	}
}
