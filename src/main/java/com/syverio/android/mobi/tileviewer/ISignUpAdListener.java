package com.syverio.android.mobi.tileviewer;

/**
 * The embedded Sign Up cannot do much more than forward user's selection
 * from the view, for action
 * 
 */
public interface ISignUpAdListener {
	
	/**
	 * Action codes passed to onSignUpCommand.
	 */
	public static final int SIGNUP_ABANDON = 0;
	public static final int SIGNUP_REQUEST = 1;

	// respond to Sign Up request
	void onSignUpCommand(int actionCode);
}
