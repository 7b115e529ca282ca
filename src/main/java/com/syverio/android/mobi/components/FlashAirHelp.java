/*
 * Full-screen card-directions help dialog built on WifiCameraHelp. newInstance stores a no-title
 * style and a fullscreen theme under the "dlgstyle" and "dlgtheme" argument keys. onCreateView
 * sets the title and wires Cancel, and Next when the inherited showNext is set, to dismiss the
 * dialog.
 */
package com.syverio.android.mobi.components;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.joanzapata.android.widget.IconTextView;

public class FlashAirHelp extends WifiCameraHelp {
    private final String TAG = "FlashAirHelp";

    TextView tvTitle;
     
    public FlashAirHelp() {
	}

    public static FlashAirHelp newInstance() {
 	    FlashAirHelp f = new FlashAirHelp();

        Bundle args = new Bundle();
        args.putInt("dlgstyle", DialogFragment.STYLE_NO_TITLE);
        args.putInt("dlgtheme", android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        f.setArguments(args);
 	   
 	   return f;
    }
	
    @Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	                         Bundle savedInstanceState) {

	   // With a non-null container as root, the inflated layout is attached to it.
	   View dlgView = inflater.inflate(R.layout.flashair_help_screen, container); 
		
		TextView tvTitle = (TextView)dlgView.findViewById(R.id.navtitle);
		tvTitle.setText(getString(R.string.cardDirectionsTitle));

		
		IconTextView btnCancel = (IconTextView)dlgView.findViewById(R.id.cancelBtn);
		btnCancel.setOnClickListener(new View.OnClickListener() {
	  		    @Override
	  		    public void onClick(View v) {
	  		    	dismiss();
	  		    }
	  	});	
		
		
		// Next keeps the layout's visibility unless showNext is set; when shown it only dismisses,
		// as Cancel does.
		if (showNext) {
			Button btnNext = (Button)dlgView.findViewById(R.id.btnNext);	
			btnNext.setVisibility(View.VISIBLE);
			btnNext.setOnClickListener(new View.OnClickListener() {
		  		    @Override
		  		    public void onClick(View v) {
		  		    	dismiss();
			 		}
			  });
		}
		
		TextView tv = (TextView) dlgView.findViewById(R.id.navtitle);
		
		return dlgView;
		
	}
	
	
		
}
