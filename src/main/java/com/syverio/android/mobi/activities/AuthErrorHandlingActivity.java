/*
 * Listens for local "authFailed" broadcasts and, for a fixed set of error codes, relaunches this
 * activity on top with the code. A launch carrying the "finish" extra passes that code to the
 * inherited logout callback in onCreate. Listening begins only once registerAuthErrorHandling is
 * called. The receiver is unregistered when a failure is handled and in onDestroy.
 */
package com.syverio.android.mobi.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class AuthErrorHandlingActivity extends BaseActivity {
	
	static final String TAG = AuthErrorHandlingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if(extras!= null){
        	String finish = extras.getString("finish");
        	int errorCode = extras.getInt("errorCode");
        	// Only launches built by onAuthFailure carry this extra, so a normal start skips the
        	// callback.
        	if (finish!= null && finish.contentEquals("finish")){
        		_logoutCallback.onSuccess(errorCode);
        	}
        }
    }
    protected void onAuthFailure(Context ctx, int errorCode){
    	// The context passed in is the application context, and starting an activity from a
    	// non-activity context needs NEW_TASK.
    	Intent i = new Intent(ctx, AuthErrorHandlingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Bring this activity to the front
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("finish", "finish");
        i.putExtra("errorCode", errorCode);
        ctx.startActivity(i);
        // Unregistering after the first handled failure stops later broadcasts from launching the
        // activity again.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mTransferEventsReceiver);    

    }

    private final BroadcastReceiver mTransferEventsReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                	int authErrVal = 0;
                    Bundle extras = intent.getExtras();
                    if(extras != null ){
                    	// A broadcast without the extra reads as 0 and is ignored.
                    	authErrVal = extras.getInt("authError", 0);
                        String errs = Integer.valueOf(authErrVal).toString();
                        // The listed codes and 401 all lead to onAuthFailure; 0 and any other
                        // value do nothing.
                        switch(authErrVal){
                        case 0:
                        	break;
                        case 267:
                        case 264:
                        case 271:
                        case 9:
                        case 90:
                        case 270:
                        case 1:
                        case 8:
                        	onAuthFailure(context.getApplicationContext(), authErrVal);
                        	break;
                        case 401:
                           	onAuthFailure(context.getApplicationContext(), authErrVal);
                        	break;
                        }
                    }
                	
                	
                }
            };
    
            public void registerAuthErrorHandling(Context context){
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.syverio.android.mobi.authFailed");
                LocalBroadcastManager lbm  = LocalBroadcastManager.getInstance(context);
                lbm.registerReceiver(mTransferEventsReceiver, filter);
            }
            @Override 
            public void finish() {
    			super.finish();
    	    }
            @Override
            protected void onDestroy() {
                // Covers the case where no failure arrived and the receiver is still registered.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mTransferEventsReceiver);
                super.onDestroy();
            }
}
