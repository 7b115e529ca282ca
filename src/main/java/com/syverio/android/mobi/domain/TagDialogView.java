/*
 * Builds and shows a tag-editing dialog for one or more selected files. handleDialogMultipleItems
 * creates the dialog, a SyveRioTag helper bound to it, and an autocomplete field seeded with
 * existing tags. Typing a comma, pressing an editor action, or tapping add or save passes the
 * field and the file ids to the helper and sets status. The speak button starts speech recognition
 * through the activity, and the recognized text returns through updateAutoCompleteFromVoice.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.R;

import gnu.trove.list.TLongList;

import java.util.List;

public class TagDialogView extends BaseDialogView {

	private static final String TAG = "TagDialogView";
	protected Context mContext;
	protected SyveRioTag mSyveRioTag;
	protected ImageButton btnSpeak;
	protected int mSetType = 3;
	protected String from;
	protected AutoCompleteTextView autocompleteText;

	public TagDialogView(Activity activity, String from) {
		super(activity);
		this.mContext = activity;
		this.from = from;
	}

	/**
	 * Supplies the suggestions for the autocomplete field; subclasses can override it to provide a
	 * different tag list.
	 */
	protected List<String> getCurrentTags(long fileId) {
		return mSyveRioTag.getAllTagInfo(fileId);
	}

	@Override
	public void handleDialogMultipleItems(final TLongList listOfFileIds) {
		// Without an activity, no dialog is built and autocompleteText stays null, which
		// updateAutoCompleteFromVoice checks for.
		if (mActivity != null) {
			dialog = new Dialog(mActivity, android.R.style.Theme_Panel);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow().setDimAmount(0.7f);
			dialog.setContentView(R.layout.mystery_dialog_tag);

			/** Setting dialog assign event listener */
			dialog.setOnCancelListener(onCancelListener);
			dialog.setOnDismissListener(onDismissListener);

			// More than one selected file puts SyveRioTag in its multi-file mode.
			if (listOfFileIds.size() > 1) {
				mSyveRioTag = new SyveRioTag(dialog, true, from);
			} else {
				mSyveRioTag = new SyveRioTag(dialog, false, from);
			}

			TextView tv = (TextView) dialog.findViewById(R.id.navtitle);
			tv.setText(mActivity.getResources().getString(R.string.Labels));

			btnSpeak = (ImageButton) dialog.findViewById(R.id.btnSpeak);

			if (isSpeechRecogSupported()) {
				btnSpeak.setVisibility(View.VISIBLE);
			} else {
				btnSpeak.setVisibility(View.GONE);
			}
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(true);

			autocompleteText = (AutoCompleteTextView) dialog.findViewById(R.id.autocomplete_tag);
			// With several ids or none, fileId stays 0 and is passed to getCurrentTags as is; only
			// a single selection uses its own id.
			long fileId = 0;
			if (listOfFileIds.size() == 1) {
				fileId = listOfFileIds.get(0);
			} 
			List<String> availableTags = getCurrentTags(fileId);
			ArrayAdapter<String> adapterTag = new ArrayAdapter<String>(mContext, R.layout.auto_complete_textview, availableTags);
			adapterTag.setDropDownViewResource(R.layout.auto_complete_textview);
			// A threshold of 1 shows suggestions after the first typed character.
			autocompleteText.setThreshold(1);
			autocompleteText.setAdapter(adapterTag);
			autocompleteText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// A comma acts as a separator: for text such as "beach," the commas are
					// removed, the field becomes "beach", and that tag is added. Setting the text
					// re-enters this watcher, but the comma-free text stops it there. A lone ","
					// has length 1 and is left untouched.
					String checkStringWithComma = s.toString();
					if (checkStringWithComma.length() > 1 && checkStringWithComma.contains(",")) {

						checkStringWithComma = checkStringWithComma.replace(",", "");
						autocompleteText.setText(checkStringWithComma);
						mSyveRioTag.addTagFromAutoComplete(autocompleteText, listOfFileIds);
						status = true;
					}
				}
			});

			autocompleteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done, Next and Go each add the tag and hide the keyboard. Returning true
					// consumes every action, including ones not handled here.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
						mSyveRioTag.addTagFromAutoComplete(autocompleteText, listOfFileIds);
						status = true;
						InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(autocompleteText.getWindowToken(), 0);
					}
					return true;
				}
			});

			btnSpeak.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					// The recognition result goes to the activity's onActivityResult. Once
					// recognition starts, the field is cleared and dismiss is called. Devices
					// without a recognizer reach the catch and only get a toast.
					try {
						// 82 is the request code for the speech recognition result
						mActivity.startActivityForResult(intent, 82);
						autocompleteText.setText("");
						dismiss();
					} catch (ActivityNotFoundException exception) {
						Toast t = Toast.makeText(mActivity, "Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
						t.show();
					}
				}
			});

			Button addTagbb = (Button) dialog.findViewById(R.id.add_tag_btn);
			addTagbb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mSyveRioTag.addTagFromAutoComplete(autocompleteText, listOfFileIds);
					status = true;
				}
			});

			Button primaryBtn = (Button) dialog.findViewById(R.id.primaryBtn);
			primaryBtn.setText(mActivity.getResources().getString(R.string.save));
			/** Setting Save btn listener */
			primaryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					/** Dismiss the dialog popup */
					dialog.dismiss();
					// Runs after the dialog has already been dismissed. The field reference is
					// still held, so its typed text is still added.
					mSyveRioTag.addTagFromAutoComplete(autocompleteText, listOfFileIds);
					status = true;
				}
			});

			/** Get the secondary button */
			Button secondaryBtn = (Button) dialog.findViewById(R.id.secondaryBtn);
			secondaryBtn.setText(mActivity.getResources().getString(R.string.cancel));
			/** Setting the close button event listener */
			secondaryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Cancel closes the dialog without adding whatever has been typed.
					dialog.dismiss();
				}
			});

			autocompleteText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					// Forces the soft keyboard open whenever the field gains focus.
					if (hasFocus) {
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			/** Initialize the dialog popup and show it */
			dialog.show();
		}
	}

	@Override
	public void updateAutoCompleteFromVoice(String text) {
		// A null text clears the field. If the dialog was never built, nothing happens.
		if (autocompleteText != null && text != null) {
			autocompleteText.setText(text);
		}else if(autocompleteText != null){
			autocompleteText.setText("");			
		}
	}
}
