/*
 * Builds the out-of-box sign-up screen: name, email and password fields, a show-password toggle, a
 * terms link, and submit and skip buttons. Each edit runs updateEmailGuide, which clears error
 * styling and turns submit on once email and password are non-empty. Submit, or the password
 * field's keyboard action, runs checkAllInputs, which validates name, email format and a
 * six-character password in that order and then calls execCreateAccount. The host activity runs
 * the request, because it implements IOOBECallbacks and is cast to BaseActivity, and reports back
 * through onAuthResponse or onAuthSuccess. Error text, an open network dialog and the typed values
 * are saved in onSaveInstanceState and read back in onCreateView.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseActivity;
import com.syverio.android.mobi.domain.NetworkStatusDialog;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.IAuthResponseListener;
import com.syverio.android.mobi.utils.IOOBECallbacks;
import com.syverio.android.mobi.utils.UrlUnderlineRemover;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import fi.bralanor.api.SyveRioApiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the listener to executeCreateAccount, so the request's outcome arrives at
 * onAuthResponse or onAuthSuccess.
 */
public class OOBECreateAccountFragment extends BaseFragment implements IAuthResponseListener
{
    private static final String TAG = "OOBECreateAccountFrag";
   
    /**
     * Passed as the activationCode argument of every create-account request that checkAllInputs
     * starts.
     */
    private static final String finalCode = "0000000000";
    private String termsLinkURL;
    
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreateView; each key must be the
     * same in both places.
     */
    private static String NETWORK_DIALOG_SHOWN = "networkDialogShown";
    private static String ERROR_MESSAGE = "errorMessage";
    private static String SAVED_INSTANCE_NAME = "savedInstanceName";
    private static String SAVED_INSTANCE_EMAIL = "savedInstanceEmail";
    private static String SAVED_INSTANCE_PASS = "saveInstancePass";
    
    /**
     * Kept so that onSaveInstanceState can tell whether the dialog it created is still showing.
     */
    private NetworkStatusDialog mNetworkStatus;

    private TextView loginError;
    private View view;
    private Activity mActivity;
    private EditText email;
    private EditText passwordField;
    private EditText nameField;
    private Button mSkip;
    private Button mSubmit;
    private TextView termsTV;
    private CheckBox cbShowPass;
    /**
     * Set in onAttach from the host activity; the skip button calls it.
     */
    private IOOBECallbacks mOOBECallbacks;
    
    /**
     * Field text read back from the saved Bundle; the text watchers compare new text against these
     * values.
     */
    private String nameSavedInstance = "";
    private String loginSavedInstance = "";
    private String passSavedInstance = "";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.oobe_create_account_frag, container, false);
        loginError = (TextView) view.findViewById(R.id.tv_error);
       
        if (savedInstanceState != null) {
	        // A dialog that was open when state was saved was closed there, so it is reopened
	        // here.
	        if (savedInstanceState.getBoolean(NETWORK_DIALOG_SHOWN)) {
				showNoNetworkDialog();
			}
	        
	        String errorMessage = savedInstanceState.getString(ERROR_MESSAGE);
	        String errorMessageLog = "errorMessage : "  + errorMessage;	    
	        // A non-empty saved error message is shown again; an empty one leaves the error view
	        // as it is.
	        if (errorMessage != null && errorMessage.length() > 0) {
	        	loginError.setText(errorMessage);
	        }
	        nameSavedInstance = savedInstanceState.getString(SAVED_INSTANCE_NAME);
	        loginSavedInstance = savedInstanceState.getString(SAVED_INSTANCE_EMAIL);
	        passSavedInstance = savedInstanceState.getString(SAVED_INSTANCE_PASS);
		}
       
        email = (EditText) view.findViewById(R.id.emailField);
        passwordField = (EditText) view.findViewById(R.id.passwordField);

        nameField = (EditText) view.findViewById(R.id.nameField);
        termsTV = (TextView) view.findViewById(R.id.tv_terms_text);
        mSubmit = (Button) view.findViewById(R.id.btn_submit);
        mSkip = (Button) view.findViewById(R.id.btn_noaccount);
      
        // Stays disabled until updateEmailGuide sees a non-empty email and password.
        mSubmit.setEnabled(false);
        IconDrawable iconDrawable = new IconDrawable(mActivity, Iconify.IconValue.alertIcon).colorRes(mActivity, R.color.mh_orange).actionBarSize();
        
        cbShowPass = (CheckBox) view.findViewById(R.id.cb_show_pass);
        termsLinkURL = "<a href='http://www.vendor.example/terms'>" + getResources().getString(R.string.signup_scrn_terms_link) + "</a>";
        String termsUrlLog = "TOS Url : "  + termsLinkURL;
        // The terms string is a format with one placeholder, filled by the anchor; Html.fromHtml
        // turns it into a link and LinkMovementMethod makes the link clickable.
        String termsTextnUrl = String.format (getResources().getString(R.string.oobeCreateAccountTermsText), termsLinkURL);
        
        termsTV.setText(Html.fromHtml(termsTextnUrl));
        termsTV.setMovementMethod(LinkMovementMethod.getInstance());
        UrlUnderlineRemover mUrlUnderlineRemover = new UrlUnderlineRemover();
        mUrlUnderlineRemover.stripUnderlines(termsTV);
    
        SharedPreferences prefs = getActivity().getSharedPreferences("syverio", Context.MODE_PRIVATE);
        // Needed so that onOptionsItemSelected receives the action bar's home item.
        setHasOptionsMenu(true);
       
        // mActivity is assigned in onAttach, which runs before onCreateView.
        if (mActivity != null) {
            final String title = mActivity.getResources().getString(R.string.createAccount);
            ActionBar actionbar = mActivity.getActionBar();  
            if (actionbar != null) {
                mActivity.getActionBar().setTitle(title);  
                mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }   
        email.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
				// Skips text equal to the restored value, for example when the saved email is put
				// back into the field after recreation, so resetView does not wipe the restored
				// error message.
				if(!loginSavedInstance.contentEquals(s.toString())){
					updateEmailGuide(s.toString(), passwordField.getText().toString(),nameField.getText().toString());
				}
				
			}});
        
        passwordField.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
				// Same guard as the email watcher, against the restored password.
				if(!passSavedInstance.contentEquals(s.toString())){
					updateEmailGuide(email.getText().toString(), s.toString(),nameField.getText().toString());
				}
				
			}});
        
        nameField.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			@Override
			public void afterTextChanged(Editable s) {				
				// Same guard as the email watcher, against the restored name.
				if(!nameSavedInstance.contentEquals(s.toString())){
					updateEmailGuide(email.getText().toString(), passwordField.getText().toString(),s.toString());
				}
				
			}});
        
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// Soft-keyboard actions come with a null event; a hardware Enter (IME_NULL) counts
            	// only on ACTION_DOWN, so one key press does not submit twice. Returning true
            	// consumes every action, so the keyboard's own handling, such as moving focus,
            	// never runs.
            	if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) &&
            			(actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO))
            	{
            		checkAllInputs( email,passwordField,nameField);
                }
            	return true;
            }
        });
        
        cbShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					// Checked shows the password as plain text without suggestions; unchecked
					// masks it again.
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
				else
				{
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

				}
			}});
        
        mSubmit.setOnClickListener(new Button.OnClickListener()
        {		
			@Override
			public void onClick(View v) {
				checkAllInputs(email,passwordField,nameField);
			}
        });
        
        mSkip.setOnClickListener(new View.OnClickListener()
        {		
			@Override
			public void onClick(View v) {
				// Leaves the flow without creating an account.
				mOOBECallbacks.oobeGotoHomeActivity();
			}
        });
        final View activityRootView = view.findViewById(R.id.rl_oobe_create_account);
    	activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		// Holds the state from the previous layout pass, so that resetView runs only on the
    		// change from keyboard shown to keyboard hidden.
    		private boolean keyboardWasShown = false;
    		@Override
    		public void onGlobalLayout() {    			   			
    			// Layout callbacks can still arrive after the fragment is detached; the check
    			// skips them then.
    			if (getActivity() != null){
	    			Rect r = new Rect();
	    			activityRootView.getWindowVisibleDisplayFrame(r);
	    	        // This is the root view height minus the visible window frame, roughly the
	    	        // height the soft keyboard takes. For example, a 1920px root with an 1100px
	    	        // visible frame gives 820. When it drops from above 100 to 100 or less the keyboard
	    	        // counts as just hidden and the error styling is cleared. Tablets skip this.
	    	        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
	    	        if (!SyveRioAndroid.isTablet()) {
		    	        if(heightDiff <= 100 && keyboardWasShown) {
		    	            resetView();	    	            
		    	            int length;
		    	            if (email != null) {
		    	            	length = email.length();
		    	            }
		    	        }
		    	        // Example: a pass with 820 sets this to true; a later pass with 0 calls
		    	        // resetView and then sets it back to false.
		    	        keyboardWasShown = heightDiff > 100;
	    			}
    			}
    		}
    	});
       return view;
    }
    
    @SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mActivity = activity;
			// The cast fails if the host does not implement IOOBECallbacks; the exception is
			// rethrown with the activity's description.
			mOOBECallbacks = (IOOBECallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnForgotPasswordListener");
		}
	}
    

    /**
     * Always true for this screen.
     */
    protected boolean inRegistration()
    {
    	return true;
    }
    
    /**
     * Called on every edit. It clears any error first, so typing removes the red outline. Only a
     * non-empty email and password turn submit on, and nothing here turns it off again, so the
     * full checks happen in checkAllInputs.
     */
    private void updateEmailGuide(String email, String password, String nameField)
    {
    	resetView(); 	
    	boolean validFullName = isValidName(nameField);
		boolean validPassword = isValidPassword (password);
		// Email only has to be non-empty here; its format is checked on submit.
		boolean validUserName = ( email.length() > 0) ? true : false; 
    	if (validUserName && validPassword) {
    		mSubmit.setEnabled(true);
    	}
    	
     }
    
    /**
     * Any non-empty string passes, even spaces; the six-character minimum is enforced in
     * checkAllInputs.
     */
    private boolean isValidPassword(String password){
    	if (password != null && password.length()>0){
    		return true;
    	}
    	return false;
    }
    private boolean isValidName(String name){
    	if (name != null && name.length()>0){
    		return true;
    	}
    	return false;
    }
    
    private boolean doPasswordsMatch(String password, String reTypePassword)
    {
    	return (password.equals(reTypePassword));
    }
    
    /**
     * Works on trimmed text, and the first failing check wins, so only one error and one red field
     * show at a time. Example: "  abc12 " trims to 5 characters and fails the password rule, while
     * "abc123" passes.
     */
    public void checkAllInputs( EditText login, EditText password,EditText name) {  	
    	Activity activity = getActivity();		    	
		if (activity != null) {
			// On tablets only, the keyboard is hidden from all three fields before validation.
			if (SyveRioAndroid.isTablet()) {
	    		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	    imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
	    	    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
	    	    imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
			}
			String loginStr = login.getText().toString().trim();
	    	String pwStr = password.getText().toString().trim();
	    	String nameStr = name.getText().toString().trim();
	    	if (!isValidName(nameStr) ) 
	    	{
	    		loginError.setText(getResources().getString(R.string.signup_scrn_invalid_name));
	    		loginError.setVisibility(View.VISIBLE);
	    		nameField.setBackgroundResource(R.drawable.edittext_oobe_error);
	    	}
	        else if (!SyveRioAndroidUtils.isEmailValid(loginStr))
	        {
	        	loginError.setText(getResources().getString(R.string.MobileInvalidEmailAddress));
	        	loginError.setVisibility(View.VISIBLE);
	        	email.setBackgroundResource(R.drawable.edittext_oobe_error);
	        }       
	        else if (pwStr.length() < 6 )
	        {
	        	loginError.setText(getString(R.string.PasswordNotLongEnoughErrorMessage));
	        	loginError.setVisibility(View.VISIBLE);
	        	passwordField.setBackgroundResource(R.drawable.edittext_oobe_error);
	        }
	        else 
	        {
	        	Intent i = getActivity().getIntent();
	    		if (i.hasExtra("com.syverio.android.mobi.RETURN_INTENT")) {
	    			Bundle bundle = getActivity().getIntent().getExtras();
	    			Parcelable p = bundle.getParcelable("com.syverio.android.mobi.RETURN_INTENT");
	    		}
	    		// The analytics start event is recorded before the request is made.
	    		SyveRioAndroid.mixPanel.track("OOBE Signup Start", null);
	    		execCreateAccount(loginStr, pwStr, finalCode, nameStr);
	        }
		}	    	
    }
    
    /**
     * Orientation is locked on tablets until onAuthResponse unlocks it. The login is written to
     * preferences with commit, which is synchronous, before the request starts.
     */
    private void execCreateAccount(String login, String pw, String activationCode, String name) {
    	lockScreenOrientation();
    	SharedPreferences prefs = getActivity().getSharedPreferences("syverio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("saved_login", login);
        editor.commit();
        
        Intent returnIntent = null; 
        // If the launching intent carries a return intent, it is forwarded to
        // executeCreateAccount; otherwise null is passed.
        if (getActivity().getIntent().hasExtra("com.syverio.android.mobi.RETURN_INTENT")) {
            Parcelable p = getActivity().getIntent().getExtras().getParcelable("com.syverio.android.mobi.RETURN_INTENT");
            if (p != null) 	returnIntent = (Intent)p;
        }
        
        String loginLog = "login : " +login + " password : "  + pw +  " name : "  + name;
        ((BaseActivity) getActivity()).executeCreateAccount(login, pw, name, (getActivity()).getString(R.string.creatingAccount),
                returnIntent, activationCode, this, "oobe");
        
    }
    
    /**
     * Orientation is unlocked first, on every response. Only errors with a positive code are
     * handled, and only while attached. The code, and the message if present, go to analytics
     * before being mapped to a message for the user.
     */
    @Override
    public void onAuthResponse(SyveRioApiError error) {
    	unlockScreenOrientation();
        if (error != null && error.getErrorCode() > 0 && getActivity() != null) {
        	JSONObject params = new JSONObject();       
            try {
                String msg = error.getErrorMessage();
                int code = error.getErrorCode();
                if (msg != null)
                    params.put("msg", msg);                                
                params.put("code", code);
            } catch (JSONException ex) {
            }
        	SyveRioAndroid.mixPanel.trackOobeSignupError(source, null, params);
            switch (error.getErrorCode())
            {
                case 400:// BadRequest
                    loginError.setText(getString(R.string.createInvalidEmailorPass));
                    break;
                case 409:// Duplicate account
                    loginError.setText(getString(R.string.createUserExists));
                    break;
                case 500:// InternalServerError
                // 511 falls through to the 500 handling.
                case 511:
                	showNoNetworkDialog();
                    break;
                default:
                	loginError.setText(getString(R.string.createError));
                    break;
            }   
        }
        

    }
    
    /**
     * Only records the completed sign-up for analytics; this fragment makes no change to the
     * screen.
     */
    @Override
	public void onAuthSuccess() {
    	SyveRioAndroid.mixPanel.trackOobeSignupComplete(source, null, null);
	}
   
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);      
    }
    
    
    @Override
    public void onResume()
    {
        super.onResume();
        if (getActivity() == null) {
        }     
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Only the home item is handled: it goes back, then hides the keyboard from all three fields.
     * Other items return false, so something else can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG,"onOptionsItemSelected");
        long menuItemId = item.getItemId();
        boolean handled = false;
       	if (android.R.id.home == menuItemId)
       	{
        	if (mActivity != null) {
				mActivity.onBackPressed();
			}
       		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
       	    imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
       	    imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
       	    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
       	    handled = true;
       	} 
       	return handled;
    }
    
    /**
     * If the device is connected, the failure is shown as server-offline text; only when it is
     * offline does the network dialog appear.
     */
    private void showNoNetworkDialog(){
    	mNetworkStatus = new NetworkStatusDialog(getActivity());				
		boolean isConnected = mNetworkStatus.isNetworkConnected();
		if (isConnected) {
			//if server is offline show serverOffline message.
			loginError.setText(getString(R.string.serverOffline));
		}
		else
		{
			mNetworkStatus.handleNoNetworkDialog(1);
		}
    }
    
    /**
     * Clears the error text and puts back the normal background on all three fields.
     */
    private void resetView()
    {
    	loginError.setText("");
    	nameField.setBackgroundResource(R.drawable.edittext_rounded_corners);
		email.setBackgroundResource(R.drawable.edittext_rounded_corners);
		passwordField.setBackgroundResource(R.drawable.edittext_rounded_corners);
    }
    
    /**
     * On tablets, pins the screen to the current orientation family, landscape or portrait, while
     * the request runs.
     */
    private void lockScreenOrientation() {
    	Activity activity = getActivity();
    	if (activity != null && SyveRioAndroid.isTablet()) {
    		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    		}
    		else { 
    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    		}    			
    	}
    }
    
    private void unlockScreenOrientation() {
    	Activity activity = getActivity();
    	if (activity != null &&  SyveRioAndroid.isTablet()) {
    		// Sensor mode lets the screen rotate freely again.
    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	
    	// The open dialog is closed and flagged, so that onCreateView reopens it after recreation.
    	if (mNetworkStatus != null && mNetworkStatus.isNetworkDialogShowing()) {
    		mNetworkStatus.closeNetworkDialog();
    		savedInstanceState.putBoolean(NETWORK_DIALOG_SHOWN, true);
    	}
    	// Error text and all three field values, the password included, are saved so onCreateView
    	// can restore them.
    	savedInstanceState.putString(ERROR_MESSAGE, loginError.getText().toString());

    	//save name email and password state
    	savedInstanceState.putString(SAVED_INSTANCE_NAME, nameField.getText().toString());
    	savedInstanceState.putString(SAVED_INSTANCE_EMAIL, email.getText().toString());
    	savedInstanceState.putString(SAVED_INSTANCE_PASS, passwordField.getText().toString());
    	     	
        super.onSaveInstanceState(savedInstanceState);
    }
}
