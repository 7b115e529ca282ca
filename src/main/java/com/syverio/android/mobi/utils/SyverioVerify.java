package com.syverio.android.mobi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.domain.User;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IAccountService;

import net.hockeyapp.android.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a purchase verification against the account service on its own thread. Subclasses handle
 * the store-specific purchase object in recordSubscription, verifyComplete and verifyRetry.
 */
public class SyverioVerify
{
	public static final String TAG = "SyverioVerify";

	private Object purchaseInfo;
	private VerifyListener vl;

	private static final Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler()
	{
		//When an uncaught exception occurs, we print the exception to log, report it to Mixpanel
		//and have hockeyapp save it to its collection of exceptions.

		@Override
		public void uncaughtException(Thread thread, Throwable ex)
		{
			
			String msg = "";
			if (ex.getMessage() != null)
				msg += ", " + ex.getMessage();
			String name;
			if (thread.getName()!= null)
				name = thread.getName();
			else
				name = "";
			// The thread name follows the id with no separator. A thread with id 12 named
			// SyverioVerify gives "[12SyverioVerify]".
			String errorString = "Uncaught exception[" + thread.getId() + name + "]: " + msg;
			Log.i(TAG, errorString);
			ex.printStackTrace();
			StackTraceElement[] ste = ex.getStackTrace();
			
			for (int i = 0; i < ste.length; i++)
			{
				StackTraceElement se = ste[i];
				errorString += se.getFileName() + " ln " + se.getLineNumber() + " method " + se.getMethodName() + "\n";				
			}
			JSONObject params = new JSONObject();
			try {
				params.put("From", "SyverioVerify Purchase");
				params.put("Error", errorString);
			} catch (JSONException e) {
				// do nothing and send the event anyway
			}
			SyveRioAndroid.mixPanel.track("Unhandled Exception", params);
			ExceptionHandler.saveException(ex, null);
		}
	};
	
	public interface VerifyListener
	{
		void onVerifySuccess();
		void onVerifyFailed(int errorCode, int errorSubCode, String errorMsg);
	}
	
	public SyverioVerify()
	{ /* default */ }

	public void setPurchaseObject(Object purchaseObject)
	{
		this.purchaseInfo = purchaseObject;
	}

	public void setListener(VerifyListener vl)
	{
		this.vl = vl;
	}

	/**
	 * Returns at once. Set the purchase object and listener before calling this, since the new
	 * thread reads them. Listener callbacks run on that thread, not the caller's.
	 */
	public void start()
	{
		SyverioVerifyTask evt = new SyverioVerifyTask();
		evt.setUncaughtExceptionHandler(genExceptionHandler);
		evt.setName("SyverioVerify");
		evt.start();
	}
	
	private class SyverioVerifyTask extends Thread
    {
        public void run()
        {
			SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;
        	IAccountService acctService = app.getApiService().getAccountService();
            ISyveRioApiResponse response = recordSubscription(acctService, purchaseInfo);
            if (response.hasError())
	    	{
            	SyveRioApiError error = response.getError();
            	int suberror = error.getSubErrorCode();
	    		Log.e(TAG, "Validate response: "+error.getErrorCode()+":"+suberror+" "+error.getErrorMessage());
	    		
	    		// A 400 with sub-code 1089 is cleared, so it takes the success path below.
	    		if ((error.getErrorCode() == 400) && (suberror == 1089))
	    			response.setError(null);	//this error is not treated as a failure
	    	}
            
            if ( response.hasError() )
            {
		    	//Error returned
				SyveRioApiError error = response.getError();
				// Any 5xx saves the purchase as unverified with expiration -1. The listener still
				// gets onVerifyFailed. Other errors only notify the listener.
				if ((response.getError().getErrorCode() / 100) == 5) {
					//If it is a server error, let caller know to ping again
					verifyRetry(purchaseInfo, -1);
				}
		    	Log.e(TAG, "Validate response: "+error.getErrorCode()+":"+error.getSubErrorCode()+" "+error.getErrorMessage());
				if (vl != null)
					vl.onVerifyFailed(error.getErrorCode(), error.getSubErrorCode(), error.getErrorMessage());
            }
            else//Success!
            {
            	//Start a push/pull and give it time before reading the expiration date
            	SyveRioAndroid.doPushPull(1);
            	try {
            		// Blocks only this worker thread. An interrupt cuts the wait short, and the
            		// expiration is read anyway.
            		Thread.sleep(7000);
            	}
            	catch (java.lang.InterruptedException ie) {
            		//Ignore
            	}
            	
            	// This is -1 when the account GET fails or returns no premium expiry.
            	long dateInSecs = getExpirationDate(acctService);
            	//...and allow subclass to do what it needs with the info returned
            	verifyComplete(purchaseInfo, dateInSecs, true);
            	if (vl != null)
					vl.onVerifySuccess();
            }
        }// end of run method
    }
	
	/**
	 * Writes to the private "syverio" preferences. commit blocks until the values are written.
	 */
	protected void savePurchaseInfo(String receipt, String sig, boolean verified, long expiration) {

		SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("purchaseReceipt", receipt);	//Purchase info field 1
		edit.putString("purchaseSignature", sig);	//Purchase info field 2

		edit.putBoolean("purchaseVerified", verified);
		edit.putLong("expiration", expiration);
		edit.commit();
	}
	
	protected void verifyComplete(Object purchaseObject, long expiration, boolean success) {
		//Subclass overrides this
		/*	Google and Amazon use different purchase objects, so the subclass is called here
		with the results once the verify attempt completes.
		 */
	}
	
	protected void verifyRetry(Object purchaseObject, long expiration) {
		//Subclass overrides this
	}
	
	protected ISyveRioApiResponse recordSubscription(IAccountService acctService, Object purchaseObject) {
		//Subclass overrides this
		return null;
	}

	protected long getExpirationDate(IAccountService acctService) {
		long expiration;
		User response;
		response = acctService.get();	//Do the GET of VIP info to determine when expiration date is 
		// An error or a missing expiry both yield -1, so callers cannot tell them apart.
		if (!response.hasError() && (response.getPremiumExpires() != null))
		{
			Long expTime = response.getPremiumExpires();
			Log.i(TAG,"Expires on " + expTime);
			expiration = expTime;
		} else {
        	Log.e(TAG, "Failed to get expiration date");
			expiration = -1;
		}
		return expiration;
	}
}
