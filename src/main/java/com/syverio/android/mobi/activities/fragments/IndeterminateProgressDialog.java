/*
 * A dialog fragment whose timeout survives recreation. show stores an absolute deadline in the
 * arguments. Each onStart posts the remaining time to a main-thread handler, and onStop cancels
 * it.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Spinner dialog with a title and a message. It closes itself after the given time if nobody
 * dismissed it before.
 */
public class IndeterminateProgressDialog extends DialogFragment {
	private static final String TAG = "IndeterminateProgressDialog";

	protected static final String TITLE = "title";
	protected static final String MSG = "msg";
	/**
	 * Holds an absolute time in elapsedRealtime, not a duration, so a restarted dialog keeps the
	 * original end.
	 */
	private static final String DEADLINE = "deadline";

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
		args.putLong(DEADLINE, SystemClock.elapsedRealtime() + timeoutMs);
		f.setArguments(args);
		f.setCancelable(false);
		f.show(fm, tag);
		return f;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getArguments().containsKey(DEADLINE)) {
			// Remaining time, clamped to 0 when past. Example: a 10000 ms timeout shown at 0 and
			// restarted at 6000 ms waits 4000 ms; restarted at 12000 ms, it closes at once.
			mHandler.postDelayed(mTimeout, Math.max(0, getArguments().getLong(DEADLINE) - SystemClock.elapsedRealtime()));
		}
	}

	@Override
	public void onStop() {
		// No timeout fires while stopped; onStart posts it again.
		mHandler.removeCallbacks(mTimeout);
		super.onStop();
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
		// Also kept in the arguments, so a recreated dialog shows the latest message.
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
		// Stops a pending timeout from dismissing a second time.
		mHandler.removeCallbacks(mTimeout);
		try {
			dismissAllowingStateLoss();
		} catch (IllegalStateException e) {
			Log.w(TAG, "dismissNow: " + e.getMessage());
		}
	}
}
