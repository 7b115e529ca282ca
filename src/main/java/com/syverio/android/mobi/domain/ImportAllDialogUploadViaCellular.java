/*
 * Asks the user to confirm importing everything from the gallery, and lets callers query or close
 * the dialog. OK goes through dismissDialog and then calls startImportAll on the context cast to
 * SettingsImportsActivity. Cancel only goes through dismissDialog. dismissDialog also clears the
 * static PrefsHeaderAdapter.importAllDialogUploadViaCellular reference, but only when the dialog
 * was actually showing.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.PrefsHeaderAdapter;
import com.syverio.android.mobi.activities.SettingsImportsActivity;
import com.syverio.android.mobi.components.BaseCircDialog;

public class ImportAllDialogUploadViaCellular {
    public Context mContext;
    /**
     * Null until showDialog runs; dismissDialog and dialogShown both handle null.
     */
    private UploadViaCellularDialog uploadViaCellularDialog;
    
    public ImportAllDialogUploadViaCellular(Context context) {
    	mContext = context;
    }
    
    public void showDialog() {
    	uploadViaCellularDialog = new UploadViaCellularDialog(mContext);
    	uploadViaCellularDialog.show();
    }
    
    public void dismissDialog() {
    	// When the dialog is not showing, nothing happens, including the static reset below. For
    	// example, a second dismissDialog call does nothing.
    	if ((uploadViaCellularDialog != null) && uploadViaCellularDialog.isShowing()) {
    		uploadViaCellularDialog.dismiss();
    		// Clears the static holder so later code does not keep this closed wrapper.
    		PrefsHeaderAdapter.importAllDialogUploadViaCellular = null;
    	}
    }
    
    public boolean dialogShown() {
		// False before the first showDialog call and after any dismissal.
		return (uploadViaCellularDialog != null) && uploadViaCellularDialog.isShowing();
    }
    
    public class UploadViaCellularDialog extends BaseCircDialog {

		public UploadViaCellularDialog(final Context context) {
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
	        navTitle.setText(mContext.getResources().getString(R.string.importAllFromGallery));
	        bodyText.setText(mContext.getResources().getString(R.string.importAllFromGallerySummary));
	        Button primaryBtn = (Button) findViewById(R.id.primaryBtn);
	        primaryBtn.setText(mContext.getResources().getString(R.string.ok));
	        primaryBtn.setOnClickListener(new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	 // The dialog closes before the import starts. The context must be a
	            	 // SettingsImportsActivity, or the cast throws ClassCastException.
	            	 dismissDialog();
            		((SettingsImportsActivity)mContext).startImportAll();
	             }
	        });
	           
	        Button secondaryBtn = (Button) findViewById(R.id.secondaryBtn);
	        secondaryBtn.setText(mContext.getResources().getString(R.string.cancel));
	        secondaryBtn.setOnClickListener(new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	 dismissDialog();
	             }
	        });
		} 
	}
}
