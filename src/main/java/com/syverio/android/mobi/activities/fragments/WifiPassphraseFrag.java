package com.syverio.android.mobi.activities.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syverio.android.mobi.R;

/**
 * GenericDialogFragment with a password field under the message, for the passphrase of a camera
 * or card access point. The callback reads it through getPassphrase().
 */
public class WifiPassphraseFrag extends GenericDialogFragment {

	private EditText mPassphrase;

	public static WifiPassphraseFrag newInstance(IDialogSimpleCallback cb, String title, String msg, String posLabel, String negLabel) {
		WifiPassphraseFrag f = new WifiPassphraseFrag();

		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MSG, msg);
		args.putString(POSLABEL, posLabel);
		args.putString(NEGLABEL, negLabel);
		f.sCallback = cb;

		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dlgView = super.onCreateView(inflater, container, savedInstanceState);

		mPassphrase = new EditText(getActivity());
		mPassphrase.setSingleLine(true);
		mPassphrase.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// The field goes right under the message: message and field share the message's place.
		View msg = dlgView.findViewById(R.id.generic_dialog_msg);
		ViewGroup parent = (msg != null) ? (ViewGroup) msg.getParent() : null;
		if (parent != null) {
			int index = parent.indexOfChild(msg);
			ViewGroup.LayoutParams msgParams = msg.getLayoutParams();
			parent.removeView(msg);
			LinearLayout group = new LinearLayout(getActivity());
			group.setOrientation(LinearLayout.VERTICAL);
			group.addView(msg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			group.addView(mPassphrase, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// siblings placed relative to the message keep their place
			group.setId(msg.getId());
			msg.setId(View.NO_ID);
			parent.addView(group, index, msgParams);
		} else if (dlgView instanceof ViewGroup) {
			((ViewGroup) dlgView).addView(mPassphrase);
		}
		return dlgView;
	}

	/**
	 * The text typed in the field; null before the dialog showed.
	 */
	public String getPassphrase() {
		return (mPassphrase != null) ? mPassphrase.getText().toString() : null;
	}
}
