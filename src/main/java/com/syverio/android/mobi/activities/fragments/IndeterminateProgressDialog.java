package com.syverio.android.mobi.activities.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Spinner dialog with a title and a message. It closes itself after the given time if nobody
 * dismissed it before.
 */
public class IndeterminateProgressDialog extends DialogFragment {
	private static final String TAG = "IndeterminateProgressDialog";

	protected static final String TITLE = "title";
	protected static final String MSG = "msg";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			dismissNow();
		}
	};

	public static IndeterminateProgressDialog show(FragmentManager fm, String title, String message, long timeoutMs, String tag) {
		IndeterminateProgressDialog f = new IndeterminateProgressDialog();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MSG, message);
		f.setArguments(args);
		f.setCancelable(false);
		f.show(fm, tag);
		f.mHandler.postDelayed(f.mTimeout, timeoutMs);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(getArguments().getString(TITLE));
		dialog.setMessage(getArguments().getString(MSG));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	public void setMessage(String message) {
		getArguments().putString(MSG, message);
		Dialog dialog = getDialog();
		if (dialog instanceof ProgressDialog) {
			((ProgressDialog) dialog).setMessage(message);
		}
	}

	/**
	 * Dismisses at once, also after the activity saved its state.
	 */
	public void dismissNow() {
		mHandler.removeCallbacks(mTimeout);
		try {
			dismissAllowingStateLoss();
		} catch (IllegalStateException e) {
			Log.w(TAG, "dismissNow: " + e.getMessage());
		}
	}
}
