/*
 * Amazon flavour of SyverioVerify, where the purchase object is a JSONObject holding "userid" and
 * "token". Both go to the account service, and both are then stored through savePurchaseInfo.
 */
package com.syverio.android.mobi.utils;

import android.util.Log;

import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IAccountService;

import org.json.JSONException;
import org.json.JSONObject;

public class SyverioVerifyAmazon extends SyverioVerify
{
	protected void verifyComplete(Object purchaseObject, long expiration, boolean success) {

		// The base run() passes true here, so a false value saves nothing.
		if (success) {
			//Set verified flag and keep the purchase info
			try {
				// purchaseObject must be a JSONObject; only JSONException is caught.
				JSONObject json = (JSONObject) purchaseObject;
				// The token fills the receipt slot and the userid fills the signature slot.
				savePurchaseInfo(json.getString("token"), json.getString("userid"), true, expiration);
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
			Log.i(TAG,"Syverio Subscription validated!");
		}		
	}

	protected void verifyRetry(Object purchaseObject, long expiration) {
		try {
			JSONObject json = (JSONObject) purchaseObject;
			// Stored as unverified; the base class passes -1 as the expiration.
			savePurchaseInfo(json.getString("token"), json.getString("userid"), false, expiration);
		}
		catch (JSONException je) {
			je.printStackTrace();
		}
		
		Log.i(TAG,"Syverio Subscription error - verification set to retry!");
	}
	
	protected ISyveRioApiResponse recordSubscription(IAccountService acctService, Object purchaseObject) {
		ISyveRioApiResponse response = null;
		
		try {
			JSONObject json = (JSONObject) purchaseObject;
			// The argument order here is userid first, then token.
			response = acctService.amazonSubscription(json.getString("userid"), json.getString("token"));
		}
		catch (JSONException je) {
			je.printStackTrace();
		}
		
		return response;
	}
}
