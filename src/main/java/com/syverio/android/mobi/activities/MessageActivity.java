/*
 * Shows a form that takes a set name and sends it, together with the media files shared into the
 * app, to a background task. The file ids are read from the launching intent each time the
 * activity starts. The send button shows a progress dialog and starts the task, whose result goes
 * to onMakeURL on the UI thread, and onStop dismisses the dialog.
 */
package com.syverio.android.mobi.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.CenteredProgressDialog;

import fi.bralanor.api.domain.PublishUrl;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity {
	
	private static final String TAG = "MessageActivity";
	
	protected List<Long> listOfFileIds;

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.send_message);
		Button btn = (Button) findViewById(R.id.sendMessageBtn);
		btn.setOnClickListener(sendMsgListener);
		
		// Read on every start, so ids always reflect the intent that is current.
		listOfFileIds = this.readUrisFromIntent(getIntent());

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {

		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed and cleared so a dialog shown before the activity stopped does not outlive its
		// window.
		if (this.centeredWaitDialog != null) {
			this.centeredWaitDialog.dismiss();
			this.centeredWaitDialog = null;
		}
		
	}

	private View.OnClickListener sendMsgListener = new View.OnClickListener() {
		@Override
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onClick(View target) {
			EditText et = (EditText) findViewById(R.id.adhocSetName);
			String adhocSetName = et.getText().toString();

			MessageActivity.this.centeredWaitDialog = CenteredProgressDialog.show(MessageActivity.this, null,
					null, true, true);
			SyveRioAndroid app = (SyveRioAndroid) MessageActivity.this.getApplication();
			MakeURL task = new MakeURL();
			// From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is
			// named to run this task in parallel. The parameters are, in order, the files service,
			// the set name and the file id list.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getApiService().getFilesService(),  adhocSetName, listOfFileIds);
				else 
				task.execute(app.getApiService().getFilesService(),  adhocSetName, listOfFileIds);

		}

	};
	

	private class MakeURL extends AsyncTask<Object, Void, PublishUrl> {

		@Override
		protected PublishUrl doInBackground(Object... params) {

			return null;
		}

		@Override
		protected void onPostExecute(PublishUrl response) {
			// Runs on the UI thread with whatever doInBackground returned.
			onMakeURL(response);
		}

	}
	
	protected void onMakeURL(PublishUrl response) {
	}

	
	protected List<Long> readUrisFromIntent(Intent intent) {
		List<Long> listOfFileIds = new ArrayList<Long>();

		String action = intent.getAction();
		if (Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_SEND.equals(action)
				|| Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if (Intent.ACTION_SEND_MULTIPLE.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM)) {

				// Get all URIs
				ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (list != null) {
					for (Uri uri : list) {
						if (uri != null)
							try {
								listOfFileIds.add(ContentUris.parseId(uri));
							} catch (NumberFormatException e) {
								Log.w(TAG, "Skipping URI without numeric id: " + uri);
							}
					}
				}

			}
			else if (Intent.ACTION_SEND.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM)){
				String mimeType = intent.getType();
				Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
              // A single shared file is taken only when the intent also declares a MIME type.
              if (uri != null && mimeType != null)
                  try {
                      listOfFileIds.add(ContentUris.parseId(uri));
                  } catch (NumberFormatException e) {
                      Log.w(TAG, "Skipping URI without numeric id: " + uri);
                  }
			}else
				Log.i(TAG, "No handler for intent: " + action.toString());

		} 

		return listOfFileIds;
	}
	
	/**
	 * The skip button deauthorizes the user, with the login screen as the follow-up intent, and
	 * then closes this activity.
	 */
	public void skipClickHandler(View target) {
		Intent i = new Intent(this, LoginActivity.class);
		onDeauthorized(true, new Intent(this, LoginActivity.class));
		this.finish();

	}

}
