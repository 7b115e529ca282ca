/*
 * A dialog fragment offers sign-up and log-in buttons above three bulleted guide lines. onCreate
 * applies a no-title dialog style, and onCreateView inflates the layout, captures the host
 * activity and hands the view to initView. initView wires both buttons and sets the guide text.
 * Each button first runs isNetworkAvailable, which shows a no-network dialog and returns false
 * when blocked. Otherwise it starts NonOobeSignUpActivity with a page flag, plus the optional
 * source set through setSource, and then dismisses itself.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.NonOobeSignUpActivity;

public class InterstitialTabletDialog extends DialogFragment {

	public static final String TAG = InterstitialTabletDialog.class.getSimpleName();
	/**
	 * Host activity, captured in onCreateView; initView and both click handlers skip their work
	 * while it is null.
	 */
	Activity mActivity;
	
	/**
	 * Read only when a button is clicked, so setSource may be called any time before then; when
	 * null, no "source_screen" extra is sent.
	 */
	public String source;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.mh_interstitial_dialog, container);
		// Must be assigned before initView runs, because initView returns without wiring anything
		// when the activity is null.
		mActivity = getActivity();		
		
		initView(view);
				
		return view;
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is created, for the no-title style and theme
        // to apply.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }
	
	public void setSource(final String src) {
		this.source = src;
	}
	
	public void initView(View view) {
		if (mActivity != null) {
			
			Button mbtnSingUp = (Button) view.findViewById(R.id.btn_sign_up);
			mbtnSingUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// When the check fails the fragment stays open, so the user can try again
					// after the no-network dialog.
					if (isNetworkAvailable()) {
						if (mActivity != null) {
							Intent intent = new Intent(mActivity, NonOobeSignUpActivity.class);							
							intent.putExtra("show_create_account_page", true);
							if (source != null) {
								intent.putExtra("source_screen", source);
							}
							mActivity.startActivity(intent);
						}
						// Runs even when the activity has become null, so the dialog closes
						// without launching anything.
						dismiss();
					}
				}
			});
			
			Button mbtnLogin = (Button) view.findViewById(R.id.btn_login);
			mbtnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (isNetworkAvailable()) {
						if (mActivity != null) {
							Intent intent = new Intent(mActivity, NonOobeSignUpActivity.class);							
							// Same flow as sign-up, but flags the login page instead of the
							// create-account page.
							intent.putExtra("show_login_page", true);
							if (source != null) {
								intent.putExtra("source_screen", source);
							}
							mActivity.startActivity(intent);
						}
						dismiss();
					}
				}
			});

			//connect cloud bullet1
			String connectCloud1 = mActivity.getResources().getString(R.string.connectCloud1);
			// Each of the three guide strings is wrapped by getSpannableString so it renders with
			// a bullet.
			TextView tvGuideTextViewBullets1 = (TextView) view.findViewById(R.id.tv_guide_text_bullets1);			
			tvGuideTextViewBullets1.setText(getSpannableString(connectCloud1));			
			
			//connect cloud bullet2
			String connectCloud2 = mActivity.getResources().getString(R.string.connectCloud2);
			TextView tvGuideTextViewBullets2 = (TextView) view.findViewById(R.id.tv_guide_text_bullets2);
			tvGuideTextViewBullets2.setText(getSpannableString(connectCloud2));
			
			//connect cloud 3
			String connectCloud3 = mActivity.getResources().getString(R.string.connectCloud3);			
			TextView tvGuideTextViewBullets3 = (TextView) view.findViewById(R.id.tv_guide_text_bullets3);			
			tvGuideTextViewBullets3.setText(getSpannableString(connectCloud3));
			
		}
	}
	
	/**
	 * Covers the whole string with one BulletSpan that has a gap width of 10; for "abc" the span
	 * runs from 0 to 3, and an empty string gets a zero-length span.
	 */
	private SpannableString getSpannableString(String cloudString) {
		SpannableString spanString = new SpannableString(cloudString);
		spanString.setSpan(new BulletSpan(10),0,cloudString.length(), 0);
		
		return spanString;
		
	}
	
	private boolean isNetworkAvailable() {

		boolean result = false;

		// A new NetworkStatusDialog bound to the host activity is built on every check.
		NetworkStatusDialog mNetworkStatus = new NetworkStatusDialog(mActivity);
		boolean isConnected = mNetworkStatus.isNetworkConnected();
		boolean isConnectedToMobiCard = mNetworkStatus
				.isDeviceConnectedToMobicard();
		
		// The device-connection test wins: when it is true, handleNoNetworkDialog(2) is shown and
		// false is returned whatever isConnected says. Only a connected state with no device link
		// returns true.
		if (isConnectedToMobiCard) {
			mNetworkStatus.handleNoNetworkDialog(2);
		} else if (!isConnected) {
			mNetworkStatus.handleNoNetworkDialog(1);
		} else {
			result = true;
		}

		return result;
	}		
	
}
