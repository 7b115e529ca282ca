/*
 * A reusable dialog with a title, a message and up to three buttons. newInstance puts the texts in
 * the argument Bundle and the callback on the instance; onCreate copies them into fields and sets
 * the style. onCreateView chooses the two- or three-button layout by whether a third label exists,
 * and setupView fills in the texts and hides any button whose label is null. All buttons share one
 * click listener, which dismisses the dialog and reports the pressed button to the
 * IDialogSimpleCallback.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.R;

public class GenericDialogFragment extends DialogFragment {

	// static Bundle argument keys
	protected static final String TITLE = "title";
	protected static final String MSG = "msg";
	protected static final String POSLABEL = "poslabel";
	protected static final String NEGLABEL = "neglabel";
	/**
	 * When this key holds a label, onCreateView switches to the three-button layout.
	 */
	protected static final String THIRDLABEL = "3rdlabel";

	/**
	 * Never set by either newInstance, so onCreate falls back to STYLE_NO_TITLE.
	 */
	protected static final String DLGSTYLE = "dlgstyle";
	protected static final String DLGTHEME = "dlgtheme";

	// member variables
	protected String mTitle;
	protected String mMsg;
	protected String mPosLabel;
	protected String mNegLabel;
	protected String mThirdLabel;

	/**
	 * Set per instance by newInstance; it is not stored in the arguments, so a recreated dialog
	 * has none.
	 */
	protected IDialogSimpleCallback sCallback;
	/**
	 * Assigned in setupView; setupNeg and setupPos dereference them, so both must be found first.
	 */
	Button mBtnNeg;
	Button mBtnPos;
	private final String TAG = "GenericDialogFragment";

	/**
	 * A null posLabel or negLabel hides that button; with no third label the two-button layout is
	 * used.
	 */
	public static GenericDialogFragment newInstance(IDialogSimpleCallback cb, String title, String msg, String posLabel, String negLabel) {
		GenericDialogFragment f = new GenericDialogFragment();

		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MSG, msg);
		args.putString(POSLABEL, posLabel);
		args.putString(NEGLABEL, negLabel);
		f.sCallback = cb;

		f.setArguments(args);
		return f;
	}
	
	/**
	 * A null thirdOption gives the same two-button result as the shorter factory, since getString
	 * then returns null.
	 */
	public static GenericDialogFragment newInstance(IDialogSimpleCallback cb, String title, String msg, String posLabel, String negLabel, String thirdOption) {
		GenericDialogFragment f = new GenericDialogFragment();

		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MSG, msg);
		args.putString(POSLABEL, posLabel);
		args.putString(NEGLABEL, negLabel);
		args.putString(THIRDLABEL, thirdOption);
		f.sCallback = cb;
		
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments come only from newInstance; creating the fragment any other way leaves
		// getArguments() null here.
		mTitle = getArguments().getString(TITLE);
		mMsg = getArguments().getString(MSG);
		mPosLabel = getArguments().getString(POSLABEL);
		mNegLabel = getArguments().getString(NEGLABEL);
		mThirdLabel = getArguments().getString(THIRDLABEL);

		
		int style=getArguments().getInt(DLGSTYLE, DialogFragment.STYLE_NO_TITLE);
		getArguments().getInt(DLGTHEME, 0);
		// The theme is always Theme_Panel, whatever the arguments hold.
		int theme = android.R.style.Theme_Panel;
		setStyle(style, theme);
	}

    @Override 
    public void onStart() {
        super.onStart();
        // The dialog window exists only once the dialog is started, so the dim settings are
        // applied here rather than in onCreate.
        Window w = getDialog().getWindow();
        if (null != w) {
            WindowManager.LayoutParams wlp = w.getAttributes();
            wlp.dimAmount = .7f;
            // Assigning flags replaces the window's whole flag set with FLAG_DIM_BEHIND alone,
            // which together with dimAmount 0.7 darkens what lies behind.
            wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            w.setAttributes(wlp);  
        }
    }
    
	protected void setupNeg (View dlgView) {
		// A null label hides the button entirely with GONE instead of showing an empty one.
		if (null == mNegLabel) {
			mBtnNeg.setVisibility(View.GONE);
		} else {

			mBtnNeg.setText(mNegLabel);
			mBtnNeg.setOnClickListener(mOnClickListener);
		}
	}

	protected void setupPos (View dlgView) {
		if (null == mPosLabel) {
			mBtnPos.setVisibility(View.GONE);
		} else {

			mBtnPos.setText(mPosLabel);
			mBtnPos.setOnClickListener(mOnClickListener);
		}
	}

	protected void setupView(View dlgView) {

		TextView tvTitle = (TextView) dlgView.findViewById(R.id.navtitle);
		TextView tvMsg = (TextView) dlgView.findViewById(R.id.generic_dialog_msg);

		mBtnPos = (Button) dlgView.findViewById(R.id.primaryBtn);
		mBtnNeg = (Button) dlgView.findViewById(R.id.secondaryBtn);

		// The buttons must be looked up above before these run, because both methods use mBtnNeg
		// and mBtnPos.
		setupNeg (dlgView);
		setupPos (dlgView);

		tvTitle.setText(mTitle);
		tvMsg.setText(mMsg);
		
		String temp = "onCreateView()  title:" + mTitle + " msg:" + mMsg;
	}

	/**
	 * Subclasses may override these; any layout returned must hold navtitle, generic_dialog_msg,
	 * primaryBtn and secondaryBtn, and the three-button one must also hold thirdBtn.
	 */
	protected int getLayoutId() {
		return R.layout.generic_dialog_fragment;
	}
	
	protected int get3BtnLayoutId() {
		return R.layout.generic_dialog_fragment_3btn;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View dlgView = null;
		// A null third label selects the two-button layout, and a non-null one the three-button
		// layout.
		if(mThirdLabel == null){
			 dlgView = inflater.inflate(getLayoutId(), container); // inflate
		}else{
			
			 dlgView = inflater.inflate(get3BtnLayoutId(), container); // inflate
			 Button btnThird = (Button) dlgView.findViewById(R.id.thirdBtn);
			 btnThird.setText(mThirdLabel);
			 btnThird.setOnClickListener(mOnClickListener);
		}
	    setupView(dlgView);

        return dlgView;
    }
	
	/**
	 * Clicks arriving with no dialog are ignored. Positive calls the callback before dismissing,
	 * while negative and third dismiss first. A null callback still dismisses, and ids outside the
	 * three cases do nothing.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (null != getDialog()) {
				switch (id) {
				case R.id.primaryBtn:
					if (null != GenericDialogFragment.this.sCallback) {
						GenericDialogFragment.this.sCallback.onPositiveClick();
						
					}
					getDialog().dismiss();
					break;
				case R.id.secondaryBtn:
					getDialog().dismiss();
					if (null != GenericDialogFragment.this.sCallback) {
						GenericDialogFragment.this.sCallback.onNegativeClick();
					}

					break;
				case R.id.thirdBtn:
					getDialog().dismiss();
					if (null != GenericDialogFragment.this.sCallback) {
						GenericDialogFragment.this.sCallback.onThirdOptionClick();
					}
					break;	

				}
			}
		}

	};
	
}
