/*
 * A base for dialog wrappers tied to an Activity. When the two listeners are attached to a dialog,
 * they report the protected status flag to an optional StatusListener. Nothing here creates
 * `dialog` or attaches the listeners; code that does so gets the visibility, dismiss and
 * cancelable helpers. handleDialog turns one item into a one-element id list and forwards it to
 * handleDialogMultipleItems, which has an empty body here. The remaining members support filling
 * an edit text from voice input and checking whether a speech recognizer is installed.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.widget.ImageButton;

import com.syverio.android.mobi.components.ClearEditText;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.util.List;

public class BaseDialogView {
	private final static String TAG = BaseDialogView.class.getSimpleName();
	protected Activity mActivity;
	protected Dialog dialog;

	/**
	 * The value passed to onComplete. It stays false unless code that shares this field sets it.
	 */
	protected boolean status = false;
	protected StatusListener statusListener;

	public BaseDialogView(Activity activity) {
		this.mActivity = activity;
	}

	public void setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
	}

	public interface StatusListener {
		public void onComplete(boolean statue);
	}

	protected OnCancelListener onCancelListener = new OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// A cancel and a dismiss both report the same status. Android's Dialog also dismisses
			// a cancelled dialog, so with both listeners attached a single cancel can reach
			// onComplete twice.
			if (statusListener != null)
				statusListener.onComplete(status);
		}

	};

	protected OnDismissListener onDismissListener = new OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (statusListener != null)
				statusListener.onComplete(status);
		}

	};

	public boolean isVisible() {
		// False while no dialog has been created.
		return dialog == null ? false : dialog.isShowing();
	}

	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}

	public void setCancelable(boolean cancelable) {
		// Unlike dismiss, there is no null check here, so `dialog` must exist before this is
		// called.
		dialog.setCancelable(cancelable);
	}

	public void handleDialog(BasicMediaItem item) {
		if (item == null)
			return;

		// Wraps the single item's id so one-item and many-item requests share
		// handleDialogMultipleItems.
		TLongList listOfFileIds = new TLongArrayList();
		listOfFileIds.add(item.getId());
		handleDialogMultipleItems(listOfFileIds);
	}

	public void handleDialogMultipleItems(TLongList listOfFileIds) {

	}

	public void updateAutoCompleteFromVoice(String value) {
		// A null value, or an absent edit text, leaves the field unchanged.
		if (value == null || editText == null)
			return;
		editText.setText(value);
	}

	/**
	 * Both widgets stay null unless code that shares these fields assigns them.
	 */
	protected ClearEditText editText;
	protected ImageButton btnSpeak;

	// Check to see if a recognition activity is present
	protected boolean isSpeechRecogSupported() {
		PackageManager pm = mActivity.getPackageManager();
		// Asks the package manager for activities that handle ACTION_RECOGNIZE_SPEECH, using no
		// flags. Any match at all counts as support.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() > 0) {

			return true;
		}

		return false;
	}

}
