/*
 * Shows a password-reset form where the user enters an email and asks for a new password. The
 * email is prefilled from the saved login, checked as the user types, and sent through the host
 * BaseActivity's requestPassword, with this fragment as the IAuthResponseListener. onCreateView
 * stores the inflated view and the activity before calling requestPassword, the setup method that
 * reads both. The reply arrives in onAuthResponse, which writes any error hint into the same guide
 * TextView that the validation hints use. The host activity must implement ILoginCallbacks.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseActivity;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.IAuthResponseListener;

import fi.bralanor.api.SyveRioApiError;

public class ForgotPasswordFragment extends BaseFragment implements IAuthResponseListener{

	public static final String TAG = "ForgotPasswordFragment";
	private EditText metMobiEmail = null;
	private TextView mtvGuideMobiCode = null;
       private Button btRequestPassword  =null;
	private ILoginCallbacks  listenerLogin;
	/**
	 * Set in onCreateView and never cleared; updateMobiCodeGuide and onResume return early while
	 * it is still null.
	 */
	Activity activity;

	private Button mbtnEmailSignIn;
	/**
	 * The saved login from preferences, or "" when none is stored.
	 */
	private String mLoginDef;

    LinearLayout circLanding; 
    View view;
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        // attachToRoot is false because the fragment manager attaches the returned view
	        // itself.
	        view = inflater.inflate(R.layout.forgot_password_frag, container, false);
	        activity = getActivity();
	        // Must run after view and activity are assigned, since it looks up widgets in view and
	        // reads preferences through activity.
	        requestPassword();
	      
	        return view;
	    }

   
    @Override
	public void onStart() {
		super.onStart();     
		// Runs on every start, so returning to this screen records the "Forgot Password" event
		// again.
		SyveRioAndroid.mixPanel.track("Forgot Password", null);
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	// A host that does not implement ILoginCallbacks fails here at attach time, with its
	    	// own name in the message.
	    	listenerLogin = (ILoginCallbacks)activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + "must implement OnLoginSelectedListener or OnCreateAccountListener");
	    }
	}
	
	public void requestPassword() {
		 btRequestPassword = (Button) view.findViewById(R.id.bt_request_password);
		 btRequestPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Wi-Fi is switched on before the email is checked, so an invalid address still
				// turns it on.
				if(!(((BaseActivity)activity).isMyWifiEnabled()))
					((BaseActivity)activity).enableMyWiFi(true);
				String loginStr = getEmailString(metMobiEmail);
				if(!SyveRioAndroidUtils.isEmailValid(loginStr))
				{
					// Only this click path makes the guide visible; the live checks below change
					// its text only.
					mtvGuideMobiCode.setText(getResources().getString(R.string.MobileInvalidEmailAddress));
					mtvGuideMobiCode.setVisibility(View.VISIBLE);
				}
				else{
					Intent in = getActivity().getIntent();
					if (in.hasExtra("com.syverio.android.mobi.RETURN_INTENT")) {
						getActivity().getIntent().getExtras().getParcelable("com.syverio.android.mobi.RETURN_INTENT");
					}
					 // Recorded only for addresses that passed validation, just before the request
					 // is sent.
					 SyveRioAndroid.mixPanel.track("Forgot Password Requested", null);
					((BaseActivity)getActivity()).requestPassword(loginStr, ForgotPasswordFragment.this);
				
				}
				
			}
		});
		
		 // The click listener reads these fields only when clicked, so assigning them after
		 // registering it is fine.
		 mtvGuideMobiCode = (TextView) view.findViewById(R.id.tv_mobi_guide);
		 metMobiEmail = (EditText) view.findViewById(R.id.et_login_email);
	        
	        // Missing key yields "", so the length test below is the "no saved login" check.
	        mLoginDef = activity.getSharedPreferences("syverio", Context.MODE_PRIVATE).getString("saved_login", "");
	        if (metMobiEmail != null && mLoginDef.length() > 0) {
	            // This prefill runs before the TextWatcher is added, so it does not trigger a
	            // validation hint.
	            metMobiEmail.setText(mLoginDef);
	            mtvGuideMobiCode.setText("");
	        }
		metMobiEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                // Gaining focus re-checks existing text, such as the prefilled login, and
	                // updates the hint.
	                if (hasFocus) {
	                    updateMobiCodeGuide(getEmailString(metMobiEmail));
	                }
	            }
	        });

	        metMobiEmail.addTextChangedListener(new TextWatcher() {

	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {

	                // Unlike the click path, this checks the untrimmed text on every change.
	                updateMobiCodeGuide(s.toString());
	            }

	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	            }

	            @Override
	            public void afterTextChanged(Editable s) {

	            }
	        });
	}
    

	    /**
	     * Clears the hint for a valid email, otherwise shows the format error; returns before
	     * onCreateView has set activity.
	     */
	    private void updateMobiCodeGuide(String code) {
	        if (activity == null)
	            return;
	        if(SyveRioAndroidUtils.isEmailValid(code)){
	        	mtvGuideMobiCode.setText("");
	        }
	      else
	    	  mtvGuideMobiCode.setText(getResources().getString(R.string.signin_scrn_email_invalid_format));
	    }

	    private boolean isValidMobiCode(String code) {
	        // True only for a non-null string of exactly 10 characters that validateCode also
	        // accepts.
	        return (code != null) && (code.length() == 10) && SyveRioAndroidUtils.validateCode(code);
	    }
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		  if (activity == null)
	            return;
		   
	}

	

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	
	
	/***************************************************************
	 * IAuthResponseListener callbacks
	 **************************************************************/
	@Override
	public void onAuthResponse(SyveRioApiError error) {
		// A null error does nothing, and a code of zero or below is ignored. A positive code is
		// logged, but only 404 changes the UI: 404 shows the user-not-found text, while 500 is
		// only logged.
		if (null != error) {
			if (error.getErrorCode() > 0) {
				Log.i(TAG, error.getErrorMessage());
				switch (error.getErrorCode()) {
				case 404:
					mtvGuideMobiCode.setText(getString(R.string.userNotFoundError));
					break;
				default:
					break;
				}

			}
		}
	}
	
	
	private String getEmailString(EditText et) {
        String ret = "";
        // Returns "" for a null EditText, otherwise the trimmed text.
        if (et != null) {
            ret = et.getText().toString().trim();
        }
        return ret;
    }
	/***************************************************************
	 * IAuthResponseListener callbacks
	 **************************************************************/
	@Override
	public void onAuthSuccess() {	
	}

}
