/*
 * A ProgressDialog whose window gravity is set to center once onCreate has built it. The static
 * show helpers create, set up and display one in a single call.
 */
package com.syverio.android.mobi.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;

/**
 * ProgressDialog kept in the middle of the screen.
 */
public class CenteredProgressDialog extends ProgressDialog {

	public CenteredProgressDialog(Context context) {
		super(context);
	}

	public static CenteredProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate) {
		// This overload makes the dialog not cancelable.
		return show(context, title, message, indeterminate, false);
	}

	public static CenteredProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		CenteredProgressDialog dialog = new CenteredProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs after super.onCreate, so the gravity is applied to the window the dialog has
		// just set up.
		getWindow().setGravity(Gravity.CENTER);
	}
}
