/*
 * Shows an error message in a dialog whose single button both closes it and finishes the hosting
 * activity. Each handleErrorDialog call builds and shows a new dialog and keeps no reference to
 * it, so it cannot be dismissed from outside.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.BaseCircDialog;

public class InAppErrorDialog {
    public Context mContext;
    
    public InAppErrorDialog(Context context) {
    	mContext = context;
    }
    
    public void handleErrorDialog(String errorBody) {
    	new ErrorDialog(mContext, errorBody).show();
    }
    
    public class ErrorDialog extends BaseCircDialog {

		/**
		 * errorMsg is set as plain text with no HTML parsing. A null message leaves the body
		 * empty.
		 */
		public ErrorDialog(final Context context, String errorMsg) {
	        super(context, 0);
	        setContentView(R.layout.circ_dialog_gen);
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View popUpView = inflater.inflate(R.layout.mh_dialog_body, null);
	        ViewGroup contentHolder = (ViewGroup) findViewById(R.id.content);
	        contentHolder.addView(popUpView);
	        TextView navTitle = (TextView) findViewById(R.id.navtitle);
	        TextView subHeading = (TextView) popUpView.findViewById(R.id.subHeading);
	        subHeading.setVisibility(View.GONE);
	        TextView bodyText = (TextView) popUpView.findViewById(R.id.bodyText);
	        navTitle.setText(mContext.getResources().getString(R.string.notifyError));
	        bodyText.setText(errorMsg);
	        Button primaryBtn = (Button) findViewById(R.id.primaryBtn);
	        // The button text is not set here, so the layout's own label is shown.
	        primaryBtn.setOnClickListener(new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	 // Dismissing before finish avoids leaking the dialog window when the activity
	            	 // is destroyed. The context must be an Activity, or the cast throws
	            	 // ClassCastException.
	            	 ErrorDialog.this.dismiss();
	            	 ((Activity)mContext).finish();
	             }
	        });
	           
	        Button secondaryBtn = (Button) findViewById(R.id.secondaryBtn);
	        // GONE removes the secondary button entirely.
	        secondaryBtn.setVisibility(View.GONE);
		} 
	}
}
