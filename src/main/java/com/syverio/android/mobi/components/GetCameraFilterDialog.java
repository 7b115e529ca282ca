/*
 * A dialog fragment that lists camera media sets and reports either the chosen set or a button
 * press to a listener. newInstance keeps the list on the instance, puts the title and button
 * labels in the arguments bundle, and stores the listener both in an instance field and in a
 * static one. onCreate copies the arguments into static fields, which onCreateView then reads to
 * build the list and buttons. Row and button clicks go through the static listener, which
 * onDestroy clears only while it still belongs to this dialog.
 */
package com.syverio.android.mobi.components;

import android.app.Activity;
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

import java.util.List;

public class GetCameraFilterDialog extends DialogFragment {

	private final String TAG="GetCameraFilterDialog";
	/**
	 * Shared by every instance; each newInstance call overwrites it, so the most recently created
	 * dialog's listener receives all clicks.
	 */
	public static CameraFilterListener sCallback = null;
	/**
	 * Static, so they are filled in onCreate and read in onCreateView; newInstance never stores
	 * MSG, so mMsg stays null for dialogs built through it.
	 */
	public static String mTitle, mMsg;
	public static String mPosLabel, mNegLabel, mThirdLabel;	

	private static final String TITLE="title";
	private static final String MSG="msg";
	private static final String POSLABEL="poslabel";
	private static final String NEGLABEL="neglabel";
	private static final String THIRDLABEL="3rdlabel";
	private static final String DLGSTYLE="dlgstyle";
	private static final String DLGTHEME="dlgtheme";

	/**
	 * Held only in memory and not in the arguments bundle, so a fragment re-created through the
	 * empty constructor has null here.
	 */
	List<MediaSet> cameraSets;
	private CameraFilterListener mCallback;

	/**
	 * The framework needs a public no-argument constructor to re-create the fragment.
	 */
	public GetCameraFilterDialog() {

	}
	
	private void cameraSets(List<MediaSet> cameraSets) {
		this.cameraSets = cameraSets;		
	}	

	/**
	 * Only the title and the two labels go into the bundle, so the message, third label, style and
	 * theme keys fall back to their defaults in onCreate.
	 */
	public static GetCameraFilterDialog newInstance(CameraFilterListener cb, String title, List<MediaSet> cameras,
			String posLabel, String negLabel) {
		GetCameraFilterDialog f = new GetCameraFilterDialog();
		f.cameraSets(cameras);
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(POSLABEL, posLabel);
		args.putString(NEGLABEL, negLabel);
		sCallback = cb;
		f.mCallback = cb;
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = getArguments().getString(TITLE);
		mMsg = getArguments().getString(MSG);
		mPosLabel= getArguments().getString(POSLABEL);
		mNegLabel = getArguments().getString(NEGLABEL);
		
		int style = DialogFragment.STYLE_NORMAL, theme = 0;		
		// Since newInstance never stores DLGSTYLE, the style resolves to STYLE_NO_TITLE.
		style = getArguments().getInt(DLGSTYLE, DialogFragment.STYLE_NO_TITLE);
		theme = getArguments().getInt(DLGTHEME, 0);
		theme = android.R.style.Theme_Panel;

		setStyle(style, theme);
	}

	public interface CameraFilterListener extends IDialogBaseCallback {

		public void onPositiveClick();
		public void onNegativeClick();
		public void onFilterSelected(MediaSet camera);
	}

	@Override
	public void onStart() {
		super.onStart();
		Window w = getDialog().getWindow();
		if (w != null) {
			WindowManager.LayoutParams params = w.getAttributes();
			params.dimAmount = 0.70f;
			// Plain assignment replaces all the window's flags with FLAG_DIM_BEHIND alone, which
			// makes the 0.70 dim take effect.
			params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			w.setAttributes(params);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing only when the static field still points to this dialog's listener keeps a newer
		// dialog's listener, set by a later newInstance, from being wiped.
		if (sCallback == mCallback) {
			sCallback = null;
		}
		mCallback = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.get_camera_filter, container);
		TextView title = (TextView) v.findViewById(R.id.navtitle);
		TextView msg = (TextView) v.findViewById(R.id.generic_dialog_msg);
		Button pos = (Button) v.findViewById(R.id.primaryBtn);
		Button neg = (Button) v.findViewById(R.id.secondaryBtn);
		Button neu = (Button) v.findViewById(R.id.primaryBtn);
		neu.setVisibility(View.GONE);
		ListView listView = (ListView) v.findViewById(R.id.cameraList);
		Activity activity = getActivity();
		// Without an activity there is no context for the adapter, and without the camera list
		// there is nothing to show, so the dialog is dismissed and the bare layout is returned.
		if (activity == null || cameraSets == null) {
			this.dismiss();
		} else {
			MediaSetArrayAdapter adapter = new MediaSetArrayAdapter(activity,
					R.layout.item_row_camera_sets, cameraSets);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, final View view, int i, long l) {
					// getView tags each row with its MediaSet, so the clicked item is read from
					// the view rather than looked up by position.
					final Object tag = view.getTag();
					if (tag != null && tag instanceof MediaSet) {
						String msg = "Filter set as: " + ((MediaSet)tag).getName();
						sCallback.onFilterSelected((MediaSet)tag);
						GetCameraFilterDialog.this.dismiss();
					} else {
						 Log.e(TAG, "Invalid view tag: " + tag);
					}        	
				}
			});	
			title.setText(mTitle);
			String s = "onCreateView()  title:" + mTitle +  " msg:" + mMsg;

			// A null label hides its button; a labelled button gets the shared listener, which
			// tells the buttons apart by view id.
			if(mNegLabel == null) {
				neg.setVisibility(View.GONE);
			} else { 
				neg.setText(mNegLabel);  
				neg.setOnClickListener(mOnClickListener);
			}
			if(mPosLabel == null) {
				pos.setVisibility(View.GONE);
			} else { 
				pos.setText(mPosLabel); 
				pos.setVisibility(View.VISIBLE);
				pos.setOnClickListener(mOnClickListener);
			}
		}
		return v;
	}

	/**
	 * The positive button notifies the listener and then dismisses, while the negative one
	 * dismisses first and then notifies. The getDialog check skips both once the dialog is gone.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if(getDialog() != null) {
				switch(id) {
				case R.id.primaryBtn:
					if (sCallback != null) {
						sCallback.onPositiveClick();
					}
					GetCameraFilterDialog.this.getDialog().dismiss();
					break;
				case R.id.secondaryBtn:
					GetCameraFilterDialog.this.getDialog().dismiss();
					if (sCallback != null) {
						sCallback.onNegativeClick();
					}
					break;
				}		
			}
		}
	};
	
	/**
	 * Renders each MediaSet as a row showing its name and tags the row with the set for the
	 * item-click handler.
	 */
	private static class MediaSetArrayAdapter extends ArrayAdapter<MediaSet> {
	
	    private final Context context;
	    private final List<MediaSet> cameras;
	 
	    public MediaSetArrayAdapter(Context context, int position,
	        List<MediaSet> cameras) {
	        super(context, position, cameras);
	        this.context = context;
	        this.cameras = cameras;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Each call inflates a fresh row, with the parent supplying layout params but no
	        // attachment.
	        View rowView = inflater.inflate(R.layout.item_row_camera_sets, parent, false);
	        SyveRioTextView nameView = (SyveRioTextView) rowView.findViewById(R.id.item_row_name);
	
	        MediaSet element = cameras.get(position);
	        String name = element.getName();
	        // A set without a name shows "No name" instead of blank text.
	        if (name == null) {
	        	name = "No name";
	        }
	        nameView.setText(name);
	 
	        rowView.setTag(element);
			return rowView;
	    }
	}

}
