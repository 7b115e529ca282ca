/*
 * TextView that picks its font once, in the constructor, from SyveRioAndroid.theme, using the name
 * in the SyveRioTextView attribute, and greys its text while disabled. setTypeface here only
 * forwards, so later typeface changes are applied as given and the themed face is not re-imposed.
 * setEnabled caches the first text color it sees and switches between that color and
 * mh_disable_text. In the layout editor preview the theme lookup is skipped.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

public class SyveRioTextView extends TextView {

	private final String TAG = "SyveRioTextView"; 
	
	int typefaceSelection;
	/**
	 * Null until the first setEnabled call, then fixed to the text color seen at that moment.
	 */
	Integer defaultTextColor = null;

	public SyveRioTextView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public SyveRioTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (this.isInEditMode() == false) {
	        TypedArray a = context.obtainStyledAttributes(
	                attrs, R.styleable.SyveRioTextView, defStyle, 0);
	        String typefaceName = (String) a.getText(0);
	        a.recycle();
	        
	        // Example: "robotoBlack" gives 80; an unknown name falls back to 60, the same as a
	        // missing one.
	        if (typefaceName == null) {
	        	typefaceSelection = 60;             	
	        } else if (typefaceName.equals("robotoLight")) {
	        	typefaceSelection = 50;
	        } else if (typefaceName.equals("robotoRegular")) {
	        	typefaceSelection = 60;             	
	        } else if (typefaceName.equals("robotoRegularItalic")) {
	        	typefaceSelection = 61;
	        } else if (typefaceName.equals("robotoBold")) {
	        	typefaceSelection = 70;
	        } else if (typefaceName.equals("robotoBoldItalic")) {
	        	typefaceSelection = 71;
	        } else if (typefaceName.equals("robotoBlack")) {
	        	typefaceSelection = 80;
	        } else if (typefaceName.equals("robotoBlackItalic")) {
	        	typefaceSelection = 81;
	        } else if (typefaceName.equals("museoSans100")) {
	        	typefaceSelection = 10;
	        } else if (typefaceName.equals("museoSans300")) {
	        	typefaceSelection = 11;
	        } else if (typefaceName.equals("museoSans500")) {
	        	typefaceSelection = 12;
	        } else if (typefaceName.equals("museoSlab")) {
	        	typefaceSelection = 20;
	        } else {
	        	typefaceSelection = 60;
	        }
	        
	        
	        // The theme is asked with defStyle as its style argument, and the result is set
	        // through the one-argument super.setTypeface.
	        Typeface atf = SyveRioAndroid.theme.getTypeface(
	    			context, 
	    			typefaceSelection, 
	    			defStyle);
	        super.setTypeface(atf);
        }
    }
    
    /**
     * Plain pass-through; unlike the constructor, it does not consult the theme.
     */
    @Override
    public void setTypeface(Typeface tf, int style) 
    {
    	super.setTypeface(tf, style);
    }
    
    /*
     * Greys out the text when disabled and restores the
     * cached default text color when enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
    	// Cache the default text color
    	if (defaultTextColor == null) {
    		// Cached before super.setEnabled so repeated disables never store the grey; later
    		// setTextColor changes are not picked up, and enabling restores this cached color.
    		defaultTextColor = this.getCurrentTextColor();
    	}
    	
        super.setEnabled(enabled);
        
        if (enabled) {
        	super.setTextColor(defaultTextColor);
        } else {
        	super.setTextColor(this.getResources().getColor(R.color.mh_disable_text));
        }
    }
}
