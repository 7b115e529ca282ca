/*
 * Shows a notice that uploads are paused, using the switch variant of the dialog body. The
 * isActivityBg flag, fixed at construction, decides whether the switch row is made visible. The OK
 * button only dismisses the dialog, and the secondary button is hidden but still takes its space.
 * Each showDialog call builds a new dialog.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.BaseCircDialog;

public class ImportAllDialogPauseUploads {
	public Context mContext;
    private PauseUploadsDialog pauseUploadsDialog;
    /**
     * Read inside the dialog constructor, so the value given to the outer constructor applies to
     * every dialog this wrapper shows.
     */
    private boolean mIsActivityBg = false;

    
    public ImportAllDialogPauseUploads(Context context, boolean isActivityBg) {
    	mContext = context;
    	mIsActivityBg=isActivityBg;
    }
    
    public void showDialog() {
    	pauseUploadsDialog = new PauseUploadsDialog(mContext);
    	pauseUploadsDialog.show();
    }
    
    public class PauseUploadsDialog extends BaseCircDialog {

		public PauseUploadsDialog(final Context context) {
	        super(context, 0);
	        setContentView(R.layout.circ_dialog_gen);
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Unlike the plain body, this layout contains the rl_switch row.
	        View popUpView = inflater.inflate(R.layout.mh_dialog_body_switch, null);
	        ViewGroup contentHolder = (ViewGroup) findViewById(R.id.content);
	        contentHolder.addView(popUpView);
	        TextView navTitle = (TextView) findViewById(R.id.navtitle);
	        TextView subHeading = (TextView) popUpView.findViewById(R.id.subHeading);
	        subHeading.setVisibility(View.GONE);
	        TextView bodyText = (TextView) popUpView.findViewById(R.id.bodyText);
	        RelativeLayout rlSwitch = (RelativeLayout) popUpView.findViewById(R.id.rl_switch);
	        // Visibility is only ever raised here. When the flag is false, the row keeps whatever
	        // visibility the layout declares. Nothing here attaches behaviour to the switch.
	        if(mIsActivityBg) {
	        	rlSwitch.setVisibility(View.VISIBLE);
	        }	        
	        navTitle.setText(mContext.getResources().getString(R.string.importAllPausedTitle));
	        bodyText.setText(mContext.getResources().getString(R.string.importAllPausedSummary));
	        Button primaryBtn = (Button) findViewById(R.id.primaryBtn);
	        primaryBtn.setText(mContext.getResources().getString(R.string.ok));
	        primaryBtn.setOnClickListener(new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	 PauseUploadsDialog.this.dismiss();
	             }
	        });
	           
	        Button secondaryBtn = (Button) findViewById(R.id.secondaryBtn);
	        // INVISIBLE rather than GONE keeps the button's space, so the OK button stays where
	        // the layout places it.
	        secondaryBtn.setVisibility(View.INVISIBLE);
		} 
	}


}
