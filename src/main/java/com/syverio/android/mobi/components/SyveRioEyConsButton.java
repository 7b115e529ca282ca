/*
 * Button whose every setTypeface call is redirected to SyveRioAndroid.theme with a fixed
 * selection. The face passed in is ignored and only the requested style is kept, so its label
 * always uses that one face.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.syverio.android.mobi.SyveRioAndroid;

public class SyveRioEyConsButton extends Button {

	public static final String TAG = "SyveRioEyConsButton";
	
	Context context;
	
    public SyveRioEyConsButton(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public SyveRioEyConsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Assigned after super(...) returns, so a setTypeface call made from the superclass
        // constructor falls back to SyveRioAndroid.mContext.
        this.context = context;
    }
    
    /*
     * Always uses the icon typeface (90), with this view's context
     * or SyveRioAndroid.mContext when it is not set.
     */
    @Override
    public void setTypeface(Typeface tf, int style) 
    {
    	Typeface atf = SyveRioAndroid.theme.getTypeface(
    			context == null ? SyveRioAndroid.mContext : context, 
    			90, 
    			style);
    	String s = "setTypeface: 90 style " + style;
        super.setTypeface(atf, style);
    }

}
