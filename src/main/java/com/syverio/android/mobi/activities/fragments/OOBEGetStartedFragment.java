/*
 * Shows the first out-of-box screen: a set-up button, a not-now button and a learn-more help link.
 * The buttons go to the host through IOOBECallbacks: set-up starts card activation, and not-now
 * starts account creation, or goes straight home when the default locale is China. A network
 * dialog that is open when state is saved is closed and reopened after recreation. onKeyDown moves
 * focus between the two buttons with the D-pad up and down keys.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.domain.NetworkStatusDialog;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.IOOBECallbacks;
import com.syverio.android.mobi.utils.UrlUnderlineRemover;

import java.util.Locale;

public class OOBEGetStartedFragment extends BaseFragment {

	public static final String TAG = "OOBEGetStartedFragment";

	/**
	 * Bundle key shared by onSaveInstanceState and onCreateView.
	 */
	private static String NETWORK_DIALOG_SHOWN = "networkDialogShown";
	private Button mbtnSetupMobi;
	private SyveRioTextView mtvLearnMore;
	private Button mbtnNotNow;
	/**
	 * The button onKeyDown last focused; null until the first up or down key press.
	 */
	private Button selected = null;
	private NetworkStatusDialog mNetworkStatus;
	View view;
	private IOOBECallbacks mOOBECallbacks;	
	Activity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.oobe_get_started_frag, container, false);
		activity = getActivity();
		initView();
		// Reopens the dialog that onSaveInstanceState closed.
		if (savedInstanceState != null && savedInstanceState.getBoolean(NETWORK_DIALOG_SHOWN)) {
			showNoNetworkDialog();
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails unless the host implements IOOBECallbacks.
			mOOBECallbacks = (IOOBECallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnLoginSelectedListener or OnCreateAccountListener");
		}
	}
	

	public void initView(){
		
		mbtnSetupMobi = (Button)view.findViewById(R.id.btn_setup_mobi);
		mbtnNotNow = (Button)view.findViewById(R.id.btn_not_now);
		mtvLearnMore = (SyveRioTextView)view.findViewById(R.id.tv_dont_have_mobi_link);
		// The help address ends with a locale segment from getLocaleForWebUrl, so the link opens
		// the help pages for the user's language.
		String goToProductsPage = "<a href='http://help.vendor.example/hc/" + SyveRioAndroidUtils.getLocaleForWebUrl() + "'>" + getResources().getString(R.string.oobeLearnMore) + "</a>";
        String goToProductsPageLog = "goToProductsPage : "  + goToProductsPage;		    
        mtvLearnMore.setText(Html.fromHtml(goToProductsPage));
        mtvLearnMore.setMovementMethod(LinkMovementMethod.getInstance());
        UrlUnderlineRemover mUrlUnderlineRemover = new UrlUnderlineRemover();
        mUrlUnderlineRemover.stripUnderlines(mtvLearnMore);
		
        // Listeners are attached only while the fragment has an activity.
        if (getActivity() != null) {	        
			mbtnSetupMobi.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					mOOBECallbacks.oobeActivateMobiCard();
				}
			});       
			
		    mbtnNotNow.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Locale mLocale = Locale.getDefault();
					//for China skip account creation
					if ( mLocale.equals(Locale.CHINA) ) {
						mOOBECallbacks.oobeGotoHomeActivity();
					} else { 
						mOOBECallbacks.oobeCreateAccount();
					}
				}
			});
        }

	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Returns true only when attached and connected; when not connected it also shows the dialog.
	 */
	private boolean isNetworkAvailable() {
		boolean result = false;
		if (getActivity() != null) {
			mNetworkStatus = new NetworkStatusDialog(getActivity());
			boolean isConnected = mNetworkStatus.isNetworkConnected();
			if (isConnected == false) {
				showNoNetworkDialog();
			} else {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Always shows the no-network dialog, with no connected check first.
	 */
	private void showNoNetworkDialog(){
		 mNetworkStatus = new NetworkStatusDialog(getActivity());
		 mNetworkStatus.handleNoNetworkDialog(1);
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	
		// The dialog is closed before saving, and the flag makes onCreateView show it again.
		if (mNetworkStatus != null && mNetworkStatus.isNetworkDialogShowing()) {
			mNetworkStatus.closeNetworkDialog();
			savedInstanceState.putBoolean(NETWORK_DIALOG_SHOWN, true);
		}
				
        super.onSaveInstanceState(savedInstanceState);
    }
	
	//isLandscape to check for landscape
	private boolean isLandscape() {
		String orientationLog =  " is landscape : " + activity.getResources().getConfiguration().orientation;
        // Uses the current getActivity, so the result is false when the fragment is detached.
        Activity activity = getActivity();
        boolean result = activity != null && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return result;
	}
	
	/**
	 * Up and down both switch focus between the two buttons, starting on set-up. Example: down,
	 * down, up focuses set-up, then not-now, then set-up. Other keys return false, so they are
	 * handled elsewhere.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean result = true; 
		
		if( keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ) {			
			if( selected == null ) {
				mbtnSetupMobi.requestFocus();
				selected = mbtnSetupMobi;
			}
			else if( selected == mbtnNotNow ) {
				mbtnSetupMobi.requestFocus();
				selected = mbtnSetupMobi;
			}

			else {
				mbtnNotNow.requestFocus();
				selected = mbtnNotNow;
			    
			}
		}			
		else {
			result = false;
		}					

		return result;	
	}
	
}
