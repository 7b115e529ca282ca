/*
 * Shows a list of MediaSet filters in a dimmed, untitled dialog and reports the pick through a
 * SmartViewListener. newInstance keeps the sets in a field and the title and button labels in the
 * argument Bundle, and stores the listener both in the static sCallback and in the instance.
 * onCreate copies the labels into static fields that onCreateView reads to build the list and the
 * buttons. Tapping a row passes its MediaSet to sCallback and dismisses the dialog. onDestroy
 * clears sCallback only while it still holds this instance's listener, so a newer dialog's
 * listener survives.
 */
package com.syverio.android.mobi.components;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.IDialogBaseCallback;

import fi.bralanor.commons.media.MediaSet;

import java.util.ArrayList;
import java.util.List;

public class SelectSmartViewDialog extends DialogFragment {
	private final String TAG = "SelectSmartViewDialog";

	private static final String TITLE = "title";
	private static final String MSG = "msg";
	private static final String POSLABEL = "poslabel";
	private static final String NEGLABEL = "neglabel";
	private static final String THIRDLABEL = "3rdlabel";
	private static final String DLGSTYLE = "dlgstyle";
	private static final String DLGTHEME = "dlgtheme";

	/**
	 * These static fields are shared by every instance, so the latest onCreate decides the labels
	 * that any dialog shows on its next onCreateView.
	 */
	public static String mTitle, mMsg, mPosLabel, mNegLabel, mThirdLabel;

	/**
	 * The sets live only in this field, not in the Bundle, so a fragment recreated by the system
	 * has null here and onCreateView falls back to an empty list.
	 */
	List<MediaSet> smartviewSets;
	
	private void smartViewSets(List<MediaSet> smartviewSets) {
		this.smartviewSets = smartviewSets;
	}

	public static SmartViewListener sCallback;

	private SmartViewListener mOwnCallback;

	public static SelectSmartViewDialog newInstance(
			SmartViewListener callback, String title,
			List<MediaSet> smartviewSets, String position, String negative) {
		SelectSmartViewDialog f = new SelectSmartViewDialog();
		f.smartViewSets(smartviewSets);
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(POSLABEL, position);
		args.putString(NEGLABEL, negative);
		// The click handlers read the static sCallback, not mOwnCallback, so the most recently
		// created dialog's listener receives every click.
		sCallback = callback;
		f.mOwnCallback = callback;

		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = getArguments().getString(TITLE);
		mMsg = getArguments().getString(MSG);
		mPosLabel = getArguments().getString(POSLABEL);
		mNegLabel = getArguments().getString(NEGLABEL);
		// newInstance never puts DLGSTYLE, so the style falls to no title; the theme is always
		// Theme_Panel whatever DLGTHEME holds.
		int st = getArguments().getInt(DLGSTYLE, STYLE_NO_TITLE);
		getArguments().getInt(DLGTHEME, 0);
		int theme = android.R.style.Theme_Panel;
		setStyle(st, theme);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sCallback == mOwnCallback)
			sCallback = null;
		mOwnCallback = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		Window w = getDialog().getWindow();
		if (w != null) {
			WindowManager.LayoutParams params = w.getAttributes();
			params.dimAmount = 0.7f;
			// Assigning the flag, rather than adding it, leaves the window with dim-behind as its
			// only flag, at 70% dim.
			params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			w.setAttributes(params);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.get_smartview_filter, container);
		TextView titleTv = (TextView) view.findViewById(R.id.navtitle);
		view.findViewById(R.id.generic_dialog_msg);
		Button posButton = (Button) view.findViewById(R.id.primaryBtn);
		Button negButton = (Button) view.findViewById(R.id.secondaryBtn);
		
		// Hide the positive button
		posButton.setVisibility(View.GONE);
		
		// Set up list
		ListView smartviewList = (ListView) view.findViewById(R.id.smartviewList);
		Activity ctx = getActivity();
        
		SmartViewArrayAdapter adapter = new SmartViewArrayAdapter(ctx, R.layout.item_row_smartview_sets,
				smartviewSets != null ? smartviewSets : new ArrayList<MediaSet>());
		smartviewList.setAdapter(adapter);
		
		smartviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView< ? > parent, final View clickedView, final int position, final long id) {
				// The tag is the MediaSet that SmartViewArrayAdapter.getView put on the row; any
				// other tag is logged and the dialog stays open.
				Object tag = clickedView.getTag();
    			if (tag != null && tag instanceof MediaSet) {
    				String msg = "Filter set as: " + ((MediaSet) tag).getName();
			        if (sCallback != null)
			        	sCallback.onFilterSelected((MediaSet) tag);
			        dismiss();
    			} else {
    				Log.e(TAG, "Invalid view tag: " + tag);
    			}
			}
		});
		
		titleTv.setText(mTitle);
		String str = "onCreateView()  title:" + mTitle + " msg:" + mMsg;

		// A null label hides its button. posButton was already hidden above, and nothing here
		// makes it visible again.
		if (mNegLabel == null) {
			negButton.setVisibility(View.GONE);
		} else {
			negButton.setText(mNegLabel);
			negButton.setOnClickListener(mOnClickListener);
		}

		if (mPosLabel == null) {
			posButton.setVisibility(View.GONE);
		} else {
			posButton.setText(mPosLabel);
			posButton.setOnClickListener(mOnClickListener);
		}

		return view;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			Dialog d = getDialog();
			if (d == null)
				return;

			switch (id) {

			// The negative path dismisses before notifying, while the positive path notifies first
			// and then dismisses.
			case R.id.secondaryBtn:
				d.dismiss();
				if (sCallback != null)
					sCallback.onNegativeClick();
				break;
			case R.id.primaryBtn:
				if (sCallback != null)
					sCallback.onPositiveClick();
				d.dismiss();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Builds each row from the constructor's list, inflating a fresh view on every call instead of
	 * reusing convertView. Each row's tag carries its MediaSet for the click handler, and a null
	 * name shows as "No name".
	 */
	private static class SmartViewArrayAdapter extends ArrayAdapter<MediaSet> {
		private final Context context;
		private final List<MediaSet> smartviews;

		public SmartViewArrayAdapter(Context context, int navItemLayout,
				List<MediaSet> smartviews) {
			super(context, navItemLayout, smartviews);
			this.context = context;
			this.smartviews = smartviews;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.item_row_smartview_sets,
					parent, false);
			SyveRioTextView smartvName = (SyveRioTextView) rowView
					.findViewById(R.id.item_row_name);

			MediaSet smartview = smartviews.get(position);
			String name = smartview.getName();
			if (name != null) {
				smartvName.setText(name);
			} else {
				smartvName.setText("No name");
			}
			rowView.setTag(smartview);
			return rowView;
		}
	}
	
	public interface SmartViewListener extends IDialogBaseCallback {
		void onFilterSelected(MediaSet mSet);

		void onNegativeClick();

		void onPositiveClick();
	}
}
