/*
 * Shows a dialog after sign-up that offers to import all media. Each showDialog call builds a new
 * ImportAllDialog, which places a generic body layout inside the circular dialog frame and sets
 * the title, body and button texts from resources. The primary button opens
 * SettingsImportsActivity with extras asking for import-all and then closes the dialog. The
 * secondary button casts the context to EFHomeActivity, starts an import with fixed arguments,
 * shows a long toast, and closes the dialog.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.activities.SettingsImportsActivity;
import com.syverio.android.mobi.components.BaseCircDialog;

public class ImportAllDialogAfterSignUp {
    public Context mContext;
    /**
     * Holds the most recently built dialog. A second showDialog call replaces it without
     * dismissing the earlier one.
     */
    private ImportAllDialog importAllDialog;
    
    public ImportAllDialogAfterSignUp(Context context) {
    	mContext = context;
    }
    
    public void showDialog() {
		importAllDialog = new ImportAllDialog(mContext);
		importAllDialog.show();
    }
    
    public class ImportAllDialog extends BaseCircDialog {

		public ImportAllDialog(final Context context) {
	        super(context, 0);
	        setContentView(R.layout.circ_dialog_gen);
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflated with no parent, so the body root's layout attributes from XML are not
	        // applied. The view is then added to the frame's content holder.
	        View popUpView = inflater.inflate(R.layout.mh_dialog_body, null);
	        ViewGroup contentHolder = (ViewGroup) findViewById(R.id.content);
	        contentHolder.addView(popUpView);
	        TextView navTitle = (TextView) findViewById(R.id.navtitle);
	        TextView subHeading = (TextView) popUpView.findViewById(R.id.subHeading);
	        subHeading.setVisibility(View.GONE);
	        TextView bodyText = (TextView) popUpView.findViewById(R.id.bodyText);
	        // Resources come from the outer mContext rather than the constructor argument;
	        // showDialog passes the same object.
	        navTitle.setText(mContext.getResources().getString(R.string.importAllThankYou));
	        bodyText.setText(mContext.getResources().getString(R.string.importAllAfterSignUpDialogBody));
	        Button primaryBtn = (Button) findViewById(R.id.primaryBtn);
	        primaryBtn.setText(mContext.getResources().getString(R.string.importAllImport));
	        primaryBtn.setOnClickListener(new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
	    	         Intent intentShowImportSettings = new Intent(mContext, SettingsImportsActivity.class);
	    	         // ":android:no_headers" is the extra key that PreferenceActivity reads to
	    	         // hide its header list.
	    	         intentShowImportSettings.putExtra(":android:no_headers", true);
	    	         intentShowImportSettings.putExtra("importAll", true);
	
	    	         mContext.startActivity(intentShowImportSettings);
	    	         // The dialog is dismissed only after the activity start has been requested.
	    	         ImportAllDialog.this.dismiss();
	             }
	        });
	        Button secondaryBtn = (Button) findViewById(R.id.secondaryBtn);
	        secondaryBtn.setText(mContext.getResources().getString(R.string.importAllLater));
	        secondaryBtn.setOnClickListener(new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
					// The context must be an EFHomeActivity, or the cast throws
					// ClassCastException. The dialog is dismissed whether or not the context is
					// null.
					if(mContext!=null)
					{
						((EFHomeActivity)mContext).importMedia(2000,7,365);
						Toast.makeText(mContext, mContext.getResources().getString(R.string.backgroundImportLast1yr), Toast.LENGTH_LONG).show();						

					}
	        		ImportAllDialog.this.dismiss();
	             }
	        });
		} 
	}
}
