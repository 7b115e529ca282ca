/*
 * Lets the user change their display name: the constructor reads the current name and email from
 * the media library, prefills the field, and on an Enter-type action or the primary button starts
 * ChangeNameTask only if the text differs from the current name, then closes the dialog at once.
 * The task sends the new name together with the existing email, and on a 200 response clears the
 * shared sync flag, requests a sync and waits up to about 10 seconds for it. Its onPostExecute
 * shows an offline toast for any other response and dismisses the progress dialog.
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
import com.syverio.android.mobi.activities.SettingsPrefActivity;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.components.CenteredProgressDialog;

import fi.bralanor.api.ISyveRioService;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.ModelException;

public class ChangeNameDialog extends BaseCircDialog {

    public static final String TAG = "ChangeNameDialog";
    CenteredProgressDialog pdialog = null;
    Context _context;
    /**
     * The existing email, sent unchanged with each name update; it stays null if the user or its
     * email is missing.
     */
    private String userLoginEmail;
    private String userCurrentName;

	/**
	 * Usually finishes after the dialog has been dismissed, so its result only drives the toast
	 * and the progress dialog.
	 */
	private class ChangeNameTask extends AsyncTask<Object, Void, Integer> {
		Context _context;

		@Override
		protected Integer doInBackground(Object... params) {
			int responseCode = 0;
			ISyveRioService apiService = (ISyveRioService) params[0];
			String userName = (String) params[1];
			// The order matches the execute call in changeName: service, new name, context.
			_context = (Context) params[2];

			String updateMessage = "Update name to: " + userName;
			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
			try {
				// responseCode stays 0 if ModelException is thrown, which onPostExecute treats as
				// a failure.
				responseCode = mediaLib.updateUserInfo(apiService, userName,
						userLoginEmail);
				String responseMessage = "responseCode = " + responseCode;
			} catch (ModelException e1) {
				e1.printStackTrace();
			}

			if (responseCode == 200) {

				// Clears the static flag, requests a sync, then polls the flag every 500 ms, at
				// most 20 times (10000 ms); the outcome of the wait does not change the returned
				// code.
				SettingsPrefActivity.waitForSync = false;
				SyveRioAndroid.doPushPull(1);

				int i = 0;
				try {
					while (i < 10000) {
						if (SettingsPrefActivity.waitForSync == true)
							break;
						else {
							Thread.sleep(500);
							i += 500;
						}
					}
				} catch (InterruptedException e) {
				}
			}
			return responseCode;
		}

		@Override
		protected void onPostExecute(Integer response) {
			// Example: 200 shows nothing, while 0 or any other code logs the failure and shows the
			// offline toast.
			if (response != 200) {
				Log.e(TAG, "Failed to update name ");
				Toast toast = Toast.makeText(_context, _context.getResources()
						.getString(R.string.OfflineStatusNotification),
						Toast.LENGTH_LONG);
				toast.show();
			} 

			if (pdialog != null) {
				pdialog.dismiss();
				pdialog = null;
			}

		}
	}

    public ChangeNameDialog(final Context context, int theme) {
        super(context, 0);
        _context = context;
        setContentView(R.layout.circ_dialog_gen);
        // get current user name
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
        fi.bralanor.api.domain.User user = mediaLib.getUser();
        String currentUserName="";
        if (user != null) {
            if (user.getEmail() != null) {
                userLoginEmail = user.getEmail();
            }
            if (user.getName() != null) {
                currentUserName = user.getName();
            }
        }
        userCurrentName = currentUserName;
        // set the content of the change name from change_name.xml
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.change_name, null);

        ViewGroup contentView = (ViewGroup) findViewById(R.id.content);
        contentView.addView(content);

        TextView tv = (TextView) findViewById(R.id.navtitle);
        tv.setText(_context.getResources().getString(R.string.changeNameHeading));
        tv = (TextView) content.findViewById(R.id.subHeading);
        tv.setVisibility(View.GONE);

        final EditText etName = (EditText) content.findViewById(R.id.etName);

		// The handlers compare against this value, so it is kept non-null.
		userCurrentName = (userCurrentName == null ? "":userCurrentName);
        etName.setText( userCurrentName );
		etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Window w = getWindow();
					if (w != null)//shows virtual keyboard upon focus
						w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				// Any of these actions submits; unchanged text just closes the dialog without a
				// request.
				if ((actionId == EditorInfo.IME_NULL) // Enter pressed
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_GO)
						|| (actionId == EditorInfo.IME_ACTION_NEXT)) {
					if (!etName.getText().toString().contentEquals( userCurrentName))
						changeName(etName.getText().toString());
					// Dismissing right after starting the task means the task reports back after
					// the dialog is gone.
					dismiss();
				}
				return true;
			}
		});

		Button primaryButton = (Button) findViewById(R.id.primaryBtn);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				if (!etName.getText().toString().contentEquals( userCurrentName ))
					changeName(etName.getText().toString());
            	dismiss();
            }
        });

        Button secondaryButton = (Button) findViewById(R.id.secondaryBtn);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The progress dialog is shown on the dialog's context and is dismissed by the task's
     * onPostExecute.
     */
    private void changeName(String userName) {
		SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;
		ISyveRioService apiService = app.getApiService();
		pdialog = CenteredProgressDialog.show(_context, null, null, true, false);
		new ChangeNameTask().execute(apiService, userName,
				SyveRioAndroid.mContext);
	}

}
