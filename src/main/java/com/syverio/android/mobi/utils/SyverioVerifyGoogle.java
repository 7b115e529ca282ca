/*
 * Google billing flavour of SyverioVerify: casts the purchase to a Purchase. Its original JSON and
 * signature go to googleSubscription, then to savePurchaseInfo, marked verified after success or
 * unverified when a retry is needed.
 */
package com.syverio.android.mobi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.vending.billing.util.Purchase;
import com.syverio.android.mobi.SyveRioAndroid;

import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IAccountService;

public class SyverioVerifyGoogle extends SyverioVerify
{
	protected void verifyComplete(Object purchaseObject, long expiration, boolean success) {
		
		// Like the other overrides, this throws ClassCastException if the object is not a
		// Purchase.
		Purchase p = (Purchase) purchaseObject;
		SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio",Context.MODE_PRIVATE);

		if (success) {
			//Set verified flag and keep the purchase info
			savePurchaseInfo(p.getOriginalJson(), p.getSignature(), true, expiration);
			Log.i(TAG,"Syverio Subscription validated!");
		} 
	}

	protected void verifyRetry(Object purchaseObject, long expiration) {

		Purchase p = (Purchase) purchaseObject;
		// The base run() calls this only for 5xx errors, passing -1 as the expiration.
		savePurchaseInfo(p.getOriginalJson(), p.getSignature(),	false, expiration);

		Log.i(TAG,"Syverio Subscription error - verification set to retry!");
	}
	
	protected ISyveRioApiResponse recordSubscription(IAccountService acctService, Object purchaseObject) {
		Purchase p = (Purchase) purchaseObject;
		String s = "sig: "+p.getSignature();
		// The response is returned as is; run() checks it for the 400/1089 case and for other
		// errors.
		ISyveRioApiResponse response = acctService.googleSubscription(p.getOriginalJson(), p.getSignature());
		
		return response;
	}
}
