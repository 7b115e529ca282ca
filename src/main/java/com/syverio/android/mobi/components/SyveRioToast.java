/*
 * Builds a custom toast view once, from the syverio_toast layout with a link icon tinted
 * mh_black2, and shows it centred for the long duration. Callers set the message with setText and
 * then call show. Each show creates a new Toast around the same layout view, so the last text set
 * stays in place for later shows.
 */
package com.syverio.android.mobi.components;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.R;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

public class SyveRioToast {
    
	View layout;
	int typefaceSelection;
	Activity mActivity;
	Toast toast;
	
    public SyveRioToast(Activity activity  ) {
    	
    	mActivity = activity;
    	init( mActivity);
    }
    
    void init( Activity activity) {
    	
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The activity's view with id toast_layout_root, if one is found, is passed to the
        // inflater as the parent.
        layout = inflater.inflate(R.layout.syverio_toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
        
        
        ImageView icon = (ImageView) layout.findViewById(R.id.icon);
        
        IconDrawable d;
    	
		// Icon drawable from the Iconify library, sized to the action bar.
		d = new IconDrawable(activity, Iconify.IconValue.linkIcon).colorRes(activity, R.color.mh_black2).actionBarSize();

        icon.setImageDrawable(d);
        
    }
    
    public void setText( String display) {
        // The text view is looked up on every call; it must exist in the inflated layout.
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(display);
    }
    
    public void show() {

        // A new Toast wraps the shared layout on each call; setText must come first for the
        // message to appear.
        toast = new Toast(mActivity);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

}
