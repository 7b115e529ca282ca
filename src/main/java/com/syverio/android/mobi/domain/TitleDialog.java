/*
 * Shows an untitled dialog for editing an event's title, with an autocomplete text field, an
 * optional date line and Save and Cancel buttons. Save starts disabled, and a text watcher enables
 * it only while the trimmed text differs from the starting title. Saving goes through applyTitle
 * whether it comes from the button or from a Done, Next or Go key. applyTitle renames the event's
 * MediaSet and, inside EFHomeActivity, marks the page at the given index dirty so that it is
 * redrawn. Call show() after construction to display the dialog.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EFHomeActivity;

import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

public class TitleDialog {
	private final String TAG = "TitleDialog";

	private Dialog mDialog;
	private Activity mActivity;
	private EventItem mEventItem; // The EventItem whose media set title will be
									// saved.
	private int mPageIndex = 0;
	/**
	 * Holds the title as given, which may be null, until the Save button overwrites it with the
	 * trimmed text that was entered.
	 */
	private String mTitleStr = null;
	private TextView mDateInfo = null;
	protected AutoCompleteTextView mAutocompleteText;
	/**
	 * A null title becomes "" before it is stored here, so the mOldTitle.equals call in the
	 * keyboard handler always has a non-null receiver.
	 */
	private String mOldTitle = null;

	public TitleDialog(Activity activity, String titleStr, String dateStr, EventItem eventItem, int pageIndex) {
		String initMessage = "TitleDialog titleStr=" + titleStr + ", dateStr" + dateStr;
		mActivity = activity;
		mTitleStr = titleStr;

		if (titleStr == null)
			titleStr = "";

		mOldTitle = titleStr;
		mEventItem = eventItem;
		mPageIndex = pageIndex;

		mDialog = new Dialog(activity, android.R.style.Theme_Dialog);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_title_edit);

		TextView tv = (TextView) mDialog.findViewById(R.id.navtitle);
		tv.setText(activity.getResources().getString(R.string.eventTitle));

		mDateInfo = (TextView) mDialog.findViewById(R.id.tvDateInfo);
		if (mDateInfo != null) {
			String dateMessage = "dateStr = " + dateStr;
			mDateInfo.setText(dateStr);
		}
		mAutocompleteText = (AutoCompleteTextView) mDialog.findViewById(R.id.autocomplete_title);
		// The initial text is set before the watcher is attached, so it does not fire
		// afterTextChanged, and Save stays disabled until the user edits the field.
		mAutocompleteText.setText(mTitleStr);

		mAutocompleteText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable changedText) {

				String strCurr = changedText.toString().trim();
				String message = "afterTextChanged old:" + mOldTitle + ", curr=[" + strCurr + "]";
				boolean enable = true;
				// Example: with a starting title of "Trip", typing "Trip  " trims to "Trip", which
				// is equal, so Save stays disabled; typing "Trips" enables it.
				if (strCurr.equals(mOldTitle))
					enable = false;
				Button btn = (Button) mDialog.findViewById(R.id.primaryBtn);
				btn.setEnabled(enable);
			}
		}); // add Text Changed Listener

		mAutocompleteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String message = "onEditorAction actionId = " + actionId;
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                     || actionId == EditorInfo.IME_ACTION_GO) {
					String newTitle = mAutocompleteText.getText().toString().trim();
					// Run this on enter in dialog, only if the content of
					// the saved title has changed
					// and mediaSet exists.
					if (!mOldTitle.equals(newTitle)) {
						MediaSet mediaSet = mEventItem.getMediaSet();
						if (mediaSet != null) {
							message = "Saving new title : " + newTitle;
							applyTitle(mediaSet, newTitle);
						} else
							Log.e(TAG, "mediaSet is null");
					}
					// The dialog is dismissed and the soft keyboard hidden for any of the three
					// actions, even when nothing was saved.
					mDialog.dismiss();
					InputMethodManager imm = (InputMethodManager) mActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mAutocompleteText.getWindowToken(), 0);
				}
				// Returning true for every action id consumes it, so other editor actions have no
				// further effect.
				return true;
			}
		});

		Button btn = (Button) mDialog.findViewById(R.id.primaryBtn);
		btn.setText(activity.getResources().getString(R.string.save));
		btn.setEnabled(false);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTitleStr = mAutocompleteText.getText().toString().trim();
				String message = "Save the title to : " + mTitleStr + " eventItem=" + mEventItem.toStringDbg();

				MediaSet mediaSet = mEventItem.getMediaSet();
				// There is no change check here because the button is only enabled while the text
				// differs from the starting title.
				if (mediaSet != null)
					applyTitle(mediaSet, mTitleStr);
				else
					Log.e(TAG, "mediaSet is null");

				mDialog.dismiss();
			}
		});

		btn = (Button) mDialog.findViewById(R.id.secondaryBtn);
		btn.setText(activity.getResources().getString(R.string.cancel));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}

	public void show() {
		mDialog.show();
	}

	public void applyTitle(MediaSet mediaSet, String title) {
		if (mediaSet != null) {
			try {
				String message = "mMediaSet id : " + mediaSet.getId() + "  count " + mediaSet.getCount()
						+ " setName to :" + title;
				// setName can throw ModelException; in that case the page is not marked dirty and
				// the error is only logged.
				mediaSet.setName(title);
				// Set the fragment dirty so its shown title can be updated
				if (mActivity instanceof EFHomeActivity) {
					EFHomeActivity activity = (EFHomeActivity) mActivity;
					activity.setFragmentDirty(mPageIndex);
				}
			} catch (ModelException e) {
				Log.e(TAG, "ModelException storing set title : " + title);
				e.printStackTrace();
			}
		}
	}

}
