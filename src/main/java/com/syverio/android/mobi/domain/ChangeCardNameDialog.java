/*
 * Dialog for renaming a card device. It is pre-filled with the current name and submitted by the
 * OK button or the keyboard's action key. A changed name shows a progress spinner, and a
 * background task pushes it to the media library when logged in. On completion the name is saved
 * in the local device database and the hosting settings list is refreshed.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.SettingsProCardActivity;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.components.CenteredProgressDialog;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;

import fi.bralanor.api.ISyveRioService;

public class ChangeCardNameDialog extends BaseCircDialog {

	public final static String TAG = "ChangeCardNameDialog";	
	Context _context;
	Device mDevice;	
	/**
	 * Written by the background task and read again in onPostExecute to update the local database.
	 */
	String cardName;
	String currentCardName;
	CenteredProgressDialog pdialog = null;

	public ChangeCardNameDialog(final Context context, Device device) {
		super(context, 0);
		this._context = context;
		this.setContentView(R.layout.circ_dialog_gen);
		this.mDevice = device;
		currentCardName = mDevice.getName();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.change_card_name, null);
		ViewGroup content = (ViewGroup) this.findViewById(R.id.content);
		content.addView(v);
		
		TextView title = (TextView) this.findViewById(R.id.navtitle);
		// Device type 4 gets the Wi-Fi heading string; all other types get the card heading.
		if (device.getType().longValue() == 4L)
			title.setText(_context.getResources().getString(R.string.changeWifiNameHeading));
		else
			title.setText(_context.getResources().getString(R.string.changeCardNameHeading));

		TextView subTitle = (TextView) v.findViewById(R.id.subHeading);
		subTitle.setVisibility(View.GONE);
		
		// populate name textview
		final EditText etName = (EditText)v.findViewById(R.id.etName);
		// A null name becomes empty text so the later contentEquals comparisons have a non-null
		// value.
		currentCardName = currentCardName == null ? "" : currentCardName;
		etName.setText(currentCardName);
		etName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
		    public void onFocusChange(View v, boolean hasFocus)
		    {
		        if (hasFocus)
		        {
		            Window window = getWindow();
		            if (window != null)
		            {
		                // Forces the soft keyboard to show as soon as the name field takes focus.
		                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		            }
		        }
		    }
		});

	    // handle vkb-ok button selected to change name
	    etName.setOnEditorActionListener(new TextView.OnEditorActionListener()
	    {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
	        	// handle name change request
	            if (actionId == EditorInfo.IME_NULL
    				|| actionId == EditorInfo.IME_ACTION_DONE 
    				|| actionId == EditorInfo.IME_ACTION_NEXT
    				|| actionId == EditorInfo.IME_ACTION_GO)
	            {
	        		// Same rule as the OK button: only a name that differs from the original
	        		// starts an update, and the dialog closes either way.
	        		if (!etName.getText().toString().contentEquals(currentCardName))
	        			changeCardName(etName.getText().toString());
	           		 dismiss();
	            }
	            // Returning true consumes every editor action, including ones not handled above,
	            // so the IME does not act on them itself.
	            return true;
	        }
	    });
	    
		//ok btn
		Button button = (Button)this.findViewById(R.id.primaryBtn);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (!etName.getText().toString().contentEquals(currentCardName))
					changeCardName(etName.getText().toString());
				dismiss();
			}
		});
		
		//cancel btn
		button = (Button)this.findViewById(R.id.secondaryBtn);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
		});
	}
	
	/**
	 * Shows a non-cancelable progress dialog that onPostExecute later dismisses, then starts the
	 * task with the service and new name as params 0 and 1.
	 */
	private void changeCardName(String name)
	{
		// Update card name on Mobi
		SyveRioAndroid app = (SyveRioAndroid)SyveRioAndroid.mContext;
		ISyveRioService apiService = app.getApiService();
		pdialog = CenteredProgressDialog.show(_context, null, null, true, false);
		new ChangeCardNameTask().execute(apiService, name);
	}

	private void updateDeviceDao(String mac, String cardName)
	{
		Device entry = new Device();
		IDeviceDao dao = new SqlDeviceDao();
		dao.initialize(SyveRioAndroid.mContext);
		// Looks the device up by MAC; a missing row only logs an error, and the DAO is closed on
		// both paths.
		entry = dao.getDevice(mac);
		if (entry != null) {
			entry.setName(cardName);
			dao.insertOrUpdate(entry);
			dao.close();
		} else {
			Log.e(TAG, "Failed to find device entry for mac: " + mac);
			dao.close();
		}		
	}
	
	private class ChangeCardNameTask extends AsyncTask<Object, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Object... params) 
		{
			// Only the name parameter is read; the service passed as params[0] is not used here.
			cardName = (String)params[1];

			// only attempt cloud updates if we are logged in
	    	if (SyveRioAndroid.isLoggedIn()) {
				// When not logged in, no remote update is attempted, but the task still returns 0
				// and the rest of the flow runs.
				SyveRioAndroid.getMediaLibrary().updateMobiCardName(mDevice.getMac(), cardName);
	    	}
			return 0;
		}
		
    	@Override
    	protected void onPostExecute(Integer response)
    	{   
    		// The success toast (duration 0, the short length) and the local database update run
    		// whatever happened remotely.
    		Toast.makeText(_context, _context.getResources().getString(R.string.cardNameUpdatedSuccessfully), 0).show();
        	updateDeviceDao(mDevice.getMac(), cardName);

        	if (pdialog != null) { 
        		pdialog.dismiss();
        		pdialog = null;
        		((SettingsProCardActivity)_context).refreshList();
        	}    		
    	}
	}	
}
