package com.syverio.android.mobi.utils;

import fi.bralanor.api.SyveRioApiError;

/**
 * Interface that the caller must implement to receive callbacks from authentication logic
 */
public interface IAuthResponseListener {
	
	public void onAuthSuccess();
	
	/**
	 * Receives the error the API returned for the authentication attempt.
	 */
	public void onAuthResponse(SyveRioApiError error);
}
