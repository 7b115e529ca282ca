/*
 * Thread that fetches the account and stores the remaining premium days in OOBE_WELCOME_CREDIT,
 * using 90 when the fetch reports an error or no expiry is set, then tracks an analytics event.
 */
package com.syverio.android.mobi.domain;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;

import fi.bralanor.api.json.JsonSyveRioService;

public class OobeWelcomeScreenDays extends Thread {
	private static final String TAG = "OobeWelcomeScreenDays";
	@Override
	public void run() {
		// The cast requires mContext to be the SyveRioAndroid application object.
		SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;
		JsonSyveRioService apiService = app.getApiService();
	    fi.bralanor.api.domain.User user = apiService.getAccountService().get();
	    if (!user.hasError()) {
	    	long premiumExpires = user.getPremiumExpires();
	    	if (premiumExpires > 0) {
	    		// The expiry is in seconds and is scaled to milliseconds. Integer division
	    		// truncates: 36 hours left gives 1 day, and a past expiry gives a negative value
	    		// that is clamped to 0.
	    		long expiryDateinMills = premiumExpires*1000;
	    		long currentTime = System.currentTimeMillis();
	    		long days = (expiryDateinMills - currentTime)/(24*60*60*1000);
	    		int time = (int) Math.max(0L, days);
	    		SyveRioAndroidConstants.OOBE_WELCOME_CREDIT = time;
	    	} else {
	    		SyveRioAndroidConstants.OOBE_WELCOME_CREDIT = 90L;
	    	}
      	} else {
    		SyveRioAndroidConstants.OOBE_WELCOME_CREDIT = 90L;
      	}
      	
	    SyveRioAndroid.mixPanel.track("OOBE Welcome B",null);
	}
}
