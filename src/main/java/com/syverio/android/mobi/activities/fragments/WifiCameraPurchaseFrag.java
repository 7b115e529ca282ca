/*
 * Shows a single purchase offer for the Wi-Fi camera item inside a host activity that must
 * implement IPurchaseButtonCallbacks. onCreateView inflates the layout, initView binds the views
 * and click handlers, and showNormalView reads the purchase place from the fragment arguments. It
 * then starts in the waiting state, with the progress area shown and the buttons hidden. The
 * overridden setWaitPrice, setWaitValidate, updateUIFragment and updateDetailedUIFragment switch
 * between the progress area and the buttons and set the buy label. Each of them returns early
 * while the fragment has no activity, so calls before attach or after detach change nothing.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.SubscriptionActivity;
import com.syverio.android.mobi.components.SyveRioTextView;

public class WifiCameraPurchaseFrag extends SubscriptionFragment {
	public static final String TAG = "SubscriptionFragment";
	
	
	/**
	 * Progress area with spinner and status text; setWaitPrice and setWaitValidate always show
	 * either this or buttonLayout and hide the other.
	 */
	private RelativeLayout fetchLayout;		
	private LinearLayout buttonLayout;
	
	
	ProgressBar progressSpinner;
	SyveRioTextView tvMembershipFetching;
	Button btnBuy;
	Button btnCancel;

	Activity mActivity;
	/**
	 * Set by the cast in onAttach and cleared in onDestroy, so a buy click that arrives after
	 * destruction does nothing.
	 */
	IPurchaseButtonCallbacks mCallback;

	View view;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
			
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.mh_wificam_purchase, container, false);
		initView(view);		
		showNormalView();
        return view;
    
	}
	
	@Override
	public void onStart() {
		super.onStart();							
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
		try {
			// The cast is the check: a host that does not implement IPurchaseButtonCallbacks fails
			// attachment with a ClassCastException carrying the host's description.
			mCallback = (IPurchaseButtonCallbacks) activity;
			mActivity = activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnStartPurchaseListener");
		}
	}
	
	/**
	 * Initialize the views
	 */
	@Override
	public void initView(View v)
	{
		fetchLayout = (RelativeLayout) v.findViewById(R.id.fetchLayout);
		buttonLayout = (LinearLayout)v.findViewById(R.id.buttonLayout);				
		progressSpinner = (ProgressBar)v.findViewById(R.id.progressBar);
		tvMembershipFetching = (SyveRioTextView)v.findViewById(R.id.tvMembershipFetching);
		
		
		/**
		 * button behavior 
		 */
		btnBuy = (Button) v.findViewById(R.id.btnBuy);
		btnBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mCallback != null) {
					// Hands the purchase to the host with the fixed WIFI_CAMERA type, which is
					// also the only type updateDetailedUIFragment accepts.
					mCallback.onPurchaseButtonClicked(SubscriptionActivity.PurchaseType.WIFI_CAMERA);
				}
			}
		});
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Cancel closes the whole host activity, not just this fragment; while detached
				// the click is ignored.
				if (getActivity() != null) getActivity().finish();
			}
		});

	}
	
	
	private void setView(SubscriptionActivity.PurchasePlace purPlace)
	{
		setWaitPrice(true, purPlace);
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
		
		mCallback = null;
	}
	
	@Override
	public void setWaitPrice(boolean set, SubscriptionActivity.PurchasePlace purPlace)
	{		
		if (getActivity() == null) return;
		
		if(set)
		{
			fetchLayout.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.GONE);				
			// Any place other than GOOGLE or AMAZON, including null, leaves the status text empty;
			// for the two stores, the store name fills the slot in the membershipFetching format.
			String purchasePlace =""; 
			if(purPlace == SubscriptionActivity.PurchasePlace.GOOGLE){
				purchasePlace = String.format(getActivity().getResources().getString(R.string.membershipFetching),getResources().getString(R.string.googlePlay));		
			}else if(purPlace == SubscriptionActivity.PurchasePlace.AMAZON){
				purchasePlace = String.format(getActivity().getResources().getString(R.string.membershipFetching),getResources().getString(R.string.amazonStore));		
			}
			tvMembershipFetching.setText(purchasePlace);			
		}
		else
		{
			fetchLayout.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.VISIBLE);					
		} 
	}
	
	@Override
	public void setWaitValidate(boolean set)
	{
		if (getActivity() == null) return;
		
		if(set)
		{
			buttonLayout.setVisibility(View.GONE);
			fetchLayout.setVisibility(View.VISIBLE);
			// Here the status text is fixed and names no store.
			String validate = getActivity().getResources().getString(R.string.UpdatingSyverioServer);
			tvMembershipFetching.setText(validate);			
		}
		else
		{
			fetchLayout.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.VISIBLE);					
		} 
	}
	
	@Override
	public void updateUIFragment(boolean isPremium)
	{
		if (getActivity() == null) return;
		
		// A premium user loses only the buy button; the cancel button stays visible.
		if(isPremium)
		{	
			btnBuy.setVisibility(View.GONE);				
		}
		else
		{
			btnBuy.setVisibility(View.VISIBLE);
		} 
	}
	
	/*
	 * update view | thank you view
	 */
	
	@Override
	public void updateUIFragmentThankyou()
	{			    
			
		if (getActivity() == null) return;
		
		btnBuy.setVisibility(View.GONE);				
	}
	
		
	@Override
	public void updateDetailedUIFragment(SubscriptionActivity.PurchaseType ptype, String skuPrice)
	{
		//Make sure we are still attached
		if(getActivity() == null)
		{
			return;
		}
		
		String btnText = "";
	
		// Only WIFI_CAMERA is valid; any other type throws IllegalArgumentException, but only
		// after the attach check, so a detached fragment returns quietly instead.
		if(ptype == SubscriptionActivity.PurchaseType.WIFI_CAMERA)
		{
			// skuPrice goes into the Buy format unchanged, so a price text of 4.99 fills its
			// placeholder as given.
			btnText = String.format(getActivity().getResources().getString(R.string.Buy), skuPrice);			
		}
		else
		{
			throw new IllegalArgumentException("Bad purchase type");
		}			
			
		btnBuy.setText(btnText);
		btnBuy.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void disableEnableButtonsInFragment(boolean enable, SubscriptionActivity.PurchaseType ptype)
	{
		/* no necessary */
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
	}
	
	private void showNormalView()
	{		    	  	    	  
              
		// The fragment must be given arguments, and they must hold a PurchasePlace under the key
		// spelled exactly "puchasePlace"; a missing key gives null, which leaves the status text
		// empty.
		SubscriptionActivity.PurchasePlace purchasePlaceIntentValue = (SubscriptionActivity.PurchasePlace) getArguments().getSerializable("puchasePlace");
			
    	// This always enters the waiting state, so the buttons stay hidden until
    	// setWaitPrice(false, ...) or setWaitValidate(false) is called.
    	setView(purchasePlaceIntentValue);     
	}
	
	
}
