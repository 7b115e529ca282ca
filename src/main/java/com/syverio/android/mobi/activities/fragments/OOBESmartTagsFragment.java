/*
 * Builds its layout in code: a centered vertical column with a title and an OK button. The button
 * hands control back to the hosting activity through oobeSync.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.utils.IOOBECallbacks;

/**
 * OOBE step shown after "get started": introduces the tags the app puts on photos, then moves on
 * to the sync step.
 */
public class OOBESmartTagsFragment extends BaseFragment {
	public static final String TAG = "OOBESmartTagsFragment";

	private IOOBECallbacks mOOBECallbacks;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement IOOBECallbacks; otherwise attaching fails with a message
			// that names the activity.
			mOOBECallbacks = (IOOBECallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IOOBECallbacks");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 24 dp converted to pixels for the padding and the button's top margin; at density 2.0
		// that is 48 px.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER);
		view.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(getActivity());
		title.setText(R.string.Tags);
		// Sized in sp, so the title follows the user's font size setting.
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		title.setGravity(Gravity.CENTER);
		view.addView(title);

		Button btnNext = new Button(getActivity());
		btnNext.setText(R.string.ok);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button only calls back to the host; this fragment keeps no state of its own.
				mOOBECallbacks.oobeSync();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = pad;
		view.addView(btnNext, lp);
		return view;
	}
}
