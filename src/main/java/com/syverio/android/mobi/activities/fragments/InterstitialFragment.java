/*
 * Offers sign-up and login choices. onCreateView inflates the layout, wires the buttons in
 * initView, enables the options menu and gives the action bar a title and an up arrow. Each button
 * first passes isNetworkAvailable, and only then calls the host's ILoginCallbacks, onCreateAccount
 * or onLoginSelected. The source set through setSource or setFrom goes into the analytics call in
 * onStart, and the up arrow is handled as a back press in onOptionsItemSelected.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.domain.NetworkStatusDialog;

public class InterstitialFragment extends BaseFragment {

	public static final String TAG = "InterstitialFragment";


	private ILoginCallbacks  listenerLogin;

	private Button mbtnSingUp = null;
	private Button mbtnLogin = null;
	private TextView mtvGuideText3;

    Activity mActivity;
    View view;
    /**
     * Passed to trackServiceSignupOffer in onStart; stays null if neither setSource nor setFrom
     * was called first.
     */
    private String from;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        view = inflater.inflate(R.layout.signup_landing_frag, container, false);       
	        mActivity = getActivity();
	        // initView looks up widgets in view, so it must follow the assignment above.
	        initView();
			// Needed so that onOptionsItemSelected receives the up arrow's android.R.id.home.
			setHasOptionsMenu(true);
			if(mActivity != null){
				String title = mActivity.getResources().getString(R.string.prefConnectToCloud);
				ActionBar abar = mActivity .getActionBar();
				if(abar != null){
					abar.setTitle(title);
					abar.setDisplayHomeAsUpEnabled(true);
				}
			}
	        return view;
	    }
    
	@Override
	public void setSource(String fromSource){
		from = fromSource;
	}
	
    @Override
    public void onStart() {
        super.onStart();
        SyveRioAndroid.mixPanel.trackServiceSignupOffer(from, null, null);
        
    }
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	// Both buttons call into this listener, so a host that does not implement
	    	// ILoginCallbacks fails here at attach time.
	    	listenerLogin = (ILoginCallbacks)activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + "must implement OnLoginSelectedListener or OnCreateAccountListener");
	    }
	}
	
	public void setFrom(String from) {
        this.from = from;
    }
	public void initView() {
		mbtnSingUp = (Button) view.findViewById(R.id.btn_sign_up);
		mbtnSingUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On failure isNetworkAvailable has already shown its own dialog, so the click
				// simply does nothing more.
				if(isNetworkAvailable())
				{
					listenerLogin.onCreateAccount();
				}
				
			}
		});
		
		mbtnLogin = (Button) view.findViewById(R.id.btn_login);
		mbtnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isNetworkAvailable())
				{
					listenerLogin.onLoginSelected();
				}
			}
		});
		
		// Each of the three guide strings is shown with a bullet through getSpannableString.
		String connectCloud1 = getResources().getString(R.string.connectCloud1);
		TextView tvGuideTextViewBullets1 = (TextView) view.findViewById(R.id.tv_guide_text_bullets1);
		 tvGuideTextViewBullets1.setText(getSpannableString(connectCloud1));
		
		 String connectCloud2 = getResources().getString(R.string.connectCloud2);
			TextView tvGuideTextViewBullets2 = (TextView) view.findViewById(R.id.tv_guide_text_bullets2);
			tvGuideTextViewBullets2.setText(getSpannableString(connectCloud2));
			
			 String connectCloud3 = getResources().getString(R.string.connectCloud3);
				TextView tvGuideTextViewBullets3 = (TextView) view.findViewById(R.id.tv_guide_text_bullets3);
				tvGuideTextViewBullets3.setText(getSpannableString(connectCloud3));
		
		
	}


	@Override
	public void onPause() {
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

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	 }
	 
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			boolean ret = false;
			Log.i(TAG, "onOptionsItemSelected");
		    long id = item.getItemId();
			// Home is handled as a back press and returns true; any other item returns false so
			// another handler can take it.
			if (android.R.id.home == id) { 
				if(mActivity != null)
					mActivity.onBackPressed();
			    ret = true;
			}
			
			return ret;
		}

	 private SpannableString getSpannableString(String cloudString){
		SpannableString  spanString = new SpannableString (cloudString);
		// Covers the whole string with a 10-pixel bullet gap; an empty string gets a zero-length
		// span.
		spanString.setSpan(new BulletSpan(10), 0, cloudString.length(), 0);
		return spanString;
	 }

	 /**
	  * Returns true only when an activity exists, the device is not connected to a Mobi card and a
	  * network is connected. The card check comes first, so a device on both a card and a network
	  * still gets false and dialog mode 2. No network gives mode 1.
	  */
	 private boolean isNetworkAvailable() {

			NetworkStatusDialog mNetworkStatus = null;
	     	boolean ret = false;
	        // Without an activity it returns false and shows no dialog.
	        if (null != getActivity()) {
	      	  mNetworkStatus = new NetworkStatusDialog(getActivity());
				boolean isConnectedToMobicard = mNetworkStatus.isDeviceConnectedToMobicard();
				boolean isConnected =  mNetworkStatus.isNetworkConnected();

				if ( isConnectedToMobicard) { 	
					// connected to a Mobi card
					mNetworkStatus.handleNoNetworkDialog(2);
				}else if(!isConnected){
				    // no network connection
				    mNetworkStatus.handleNoNetworkDialog(1);
				}
				else {
					ret = true;
				}
			}
	        return ret;
	     }
}
