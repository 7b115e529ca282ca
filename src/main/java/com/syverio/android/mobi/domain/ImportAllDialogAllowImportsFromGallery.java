/*
 * Shows an informational dialog about importing photos from the gallery. Each showDialog call
 * builds a new dialog. Its body comes from a summary format string with a bold, quoted sub-text
 * inserted, and it is rendered as HTML. The dialog has only an OK button, which dismisses it; the
 * secondary button is removed from the layout.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.BaseCircDialog;

public class ImportAllDialogAllowImportsFromGallery {
    public Context mContext;
    /**
     * Holds the most recently built dialog, which is not dismissed when showDialog runs again.
     */
    private ImportAllDialogAllowImportsFromGalleryDialog importAllDialogAllowImportsFromGalleryDialog;
    
    public ImportAllDialogAllowImportsFromGallery(Context context) {
    	mContext = context;
    }
    
    public void showDialog() {
    	importAllDialogAllowImportsFromGalleryDialog = new ImportAllDialogAllowImportsFromGalleryDialog(mContext);
    	importAllDialogAllowImportsFromGalleryDialog.show();
    }
    
    public class ImportAllDialogAllowImportsFromGalleryDialog extends BaseCircDialog {

		public ImportAllDialogAllowImportsFromGalleryDialog(final Context context) {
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
	        navTitle.setText(mContext.getResources().getString(R.string.importAllPhotos));
	        
	        // The sub-text is wrapped as bold HTML with escaped quotes. For sub-text X,
	        // showSubText is <b>&quot;X&quot;</b>, which Html.fromHtml renders as bold "X". Any
	        // HTML in the resource string is interpreted too.
	        String showSubText = "<b>&quot;" + mContext.getResources().getString(R.string.importAllPhotosSummarySubText) + "&quot;</b>";
	        // The summary resource is the format pattern and must contain a placeholder for the
	        // sub-text to appear. For example, the pattern "Turn on %s" gives "Turn on
	        // <b>&quot;X&quot;</b>". If the pattern has no placeholder, the argument is silently
	        // ignored.
	        String bodytext =  String.format(mContext.getResources().getString(R.string.importAllPhotosSummary), showSubText);
	        bodyText.setText(Html.fromHtml(bodytext));
	        
	        Button primaryBtn = (Button) findViewById(R.id.primaryBtn);
	        primaryBtn.setText(mContext.getResources().getString(R.string.ok));
	        primaryBtn.setOnClickListener(new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	 ImportAllDialogAllowImportsFromGalleryDialog.this.dismiss();
	             }
	        });
	           
	        Button secondaryBtn = (Button) findViewById(R.id.secondaryBtn);
	        // GONE removes the button from the layout, so OK stands alone.
	        secondaryBtn.setVisibility(View.GONE);
		} 
	}
}
