/*
 * Shows the cloud-benefits sign-in screen for phones, with a login link and a sign-up button that
 * pass control back to the hosting CloudBenefitsSignin activity. onCreateView inflates the layout
 * and wires both click handlers through initView. It shows the no-network dialog again when the
 * restored state has that flag set. Each network check builds a new NetworkStatusDialog and stores
 * it in mNetworkStatus.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.CloudBenefitsSignin;
import com.syverio.android.mobi.components.SyveRioButton;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.domain.NetworkStatusDialog;

public class CloudBenefitsSigninPhoneFrag extends BaseFragment {
	public static final String TAG = "CloudBenefitsSigninPhoneFrag";
	/**
	 * Bundle key read in onCreateView; when its boolean is true in the restored state, the
	 * no-network dialog is shown again.
	 */
	private static String NETWORK_DIALOG_SHOWN = "networkDialogShown";
	private NetworkStatusDialog mNetworkStatus;
	View view;	
	Activity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.mh_cloudbenefit_signin_phone_view, container, false);
		activity  = getActivity();
		initView(view);
		
		// A null bundle means this is a first creation, so there is nothing to restore; getBoolean
		// returns false when the key is missing.
		if ((savedInstanceState!=null) && savedInstanceState.getBoolean(NETWORK_DIALOG_SHOWN) ){
		      showNoNetworkDialog();
		}		
		return view;
	}
	@Override
	public void onStart() {	
		super.onStart();
	}
    public void initView(View view) {
		SyveRioTextView tvLoginTextLink = ((SyveRioTextView) view.findViewById(R.id.tvLoginTextLink));
    	SyveRioButton btnSignUp = ((SyveRioButton) view.findViewById(R.id.btnSignUp));
        // Listeners are attached only while the fragment has an activity. Each click casts that
        // activity to CloudBenefitsSignin, so any other host would throw ClassCastException on
        // tap.
        if(getActivity()!=null) {
        	tvLoginTextLink.setOnClickListener( new View.OnClickListener() {	
				@Override
				public void onClick(View view) {
					((CloudBenefitsSignin)getActivity()).gotoLoginScreen();
				} 
    		});
        	
        	btnSignUp.setOnClickListener( new View.OnClickListener() {	
				@Override
				public void onClick(View view) {
					((CloudBenefitsSignin)getActivity()).gotoSignupScreen();
				} 
    		});        	
        }
       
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
    
    
    /**
     * Returns true only when attached and connected. When disconnected it shows the dialog and
     * returns false; with no activity it returns false and shows nothing.
     */
    private boolean isNetworkAvailable() {
        boolean rc = false;
        
        if (getActivity() != null)
        {
	        mNetworkStatus = new NetworkStatusDialog(getActivity());
	        boolean isConnected = mNetworkStatus.isNetworkConnected();
	        
	        if (!isConnected) {
	            showNoNetworkDialog();
	        } else {
	        	rc = true;
	        }
        }

		return rc;
    }
    
    private void showNoNetworkDialog() {
    	// Replaces any earlier dialog object with one bound to the current activity before showing
    	// it.
    	mNetworkStatus = new NetworkStatusDialog(getActivity());
    	mNetworkStatus.handleNoNetworkDialog(1);
    }


}
