/*
 * Shows a two-button sign-out confirmation dialog built from a generic layout, with the given
 * heading and body text. The primary button disables itself and shows a progress dialog, then
 * clears the completed-check flag and runs the auth service's logout on a background AsyncTask. On
 * the UI thread, the response is mapped to the result callback, the dialog closes and the progress
 * dialog is dismissed. The secondary button only dismisses the dialog.
 */
package com.syverio.android.mobi.components;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.IndeterminateProgressDialog;

import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IAuthService;

public class LogoutDialog extends BaseCircDialog {
	public static final String TAG = "LogoutDialog";
	ResultCallback _resultCallback;
	Context _context;
	
	IndeterminateProgressDialog ipd = null;
	
	public interface ResultCallback {
		public void onSuccess(int xferDelQty);
		/**
		 * This no-argument variant is the one onDeauth calls on success.
		 */
		public void onSuccess();
		public void onFailure(ISyveRioApiResponse err);
	}
	public LogoutDialog(Context ctx, ResultCallback rcb, String headingTextString, String bodyTextString) {
		super(ctx, 0);
		
		_context = ctx;
		_resultCallback = rcb;
		// The constructor requires an Activity context; any other Context fails this cast.
		final Activity activity = (Activity) ctx;

		setContentView(R.layout.circ_dialog_gen);
        View body = ((LayoutInflater) _context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mh_dialog_body, null);

        ViewGroup container = (ViewGroup) findViewById(R.id.content);
       	container.addView(body);
       	TextView tv = (TextView)findViewById(R.id.navtitle);
		tv.setText(headingTextString);
		TextView sHeading = (TextView)body.findViewById(R.id.subHeading);
		sHeading.setVisibility(View.GONE);
		TextView bodyText = (TextView)body.findViewById(R.id.bodyText);
		bodyText.setText(bodyTextString);
	
        Button btn;
        btn = (Button)findViewById(R.id.primaryBtn);
        btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Disabling the button before anything else stops repeated taps from starting a
				// second logout request.
				if (!v.isEnabled()) return;
				v.setEnabled(false);
				final SyveRioAndroid app = (SyveRioAndroid)SyveRioAndroid.mContext;
				
				if (activity != null) {
					FragmentManager fm = activity.getFragmentManager();
					String s = _context.getResources().getString(R.string.MobileSignOutDialogHeading);
					ipd = IndeterminateProgressDialog.show(fm, s, s, 2000, "LogoutDialog");
				}
				
				/* force recheck of AUONE next time we need it */
				SyveRioAndroid.auoneCheckComplete = false;
				
				// The auth service is the task's only parameter and is read back as params[0] on
				// the background thread.
				new DeAuthTask().execute(app.getApiService().getAuthService());
				
			}
        });
        btn = (Button)findViewById(R.id.secondaryBtn);
        btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();				
			}
        });
	}
	@SuppressWarnings("rawtypes")
	private class DeAuthTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object ...params ) {
			IAuthService apiService = (IAuthService)params[0];
			ISyveRioApiResponse resp = apiService.logout();
			return resp;
		}
		@Override
    	protected void onPostExecute(Object resp) {
			onDeauth((ISyveRioApiResponse)resp);
			if (ipd != null) {
				ipd.dismissNow();
				ipd = null;
			}
    	}			
	}
	
	private void onDeauth(ISyveRioApiResponse resp) {
		// Error codes 401 and 3 count as success, so the device is treated as signed out. Example:
		// a 401 response calls onSuccess, while a 500 calls onFailure. The dialog is dismissed in
		// both cases, even without a callback.
		if(resp.hasError() && resp.getError().getErrorCode() != 401 && resp.getError().getErrorCode() != 3) {
		    if (_resultCallback != null) {
		    	_resultCallback.onFailure(resp);			
		    }
        }
		else {
		    if (_resultCallback != null) {
        	    Log.i(TAG, "Deauthorize this device from the account");
		    	_resultCallback.onSuccess();
		    } 
		}
		dismiss();
	}
	
}
