/*
 * Button that replaces its font with one from SyveRioAndroid.theme, picked by the name in the
 * SyveRioTextView XML attribute, and greys its text while disabled. The constructor maps that name
 * to a numeric selection, then re-applies the current typeface so the overridden setTypeface swaps
 * in the themed face. Outside the layout editor, later setTypeface calls go through the same
 * lookup and keep only the requested style. setEnabled caches the first text color it sees and
 * switches between that color and mh_disable_text. In the layout editor preview the theme is never
 * consulted.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

public class SyveRioButton extends Button {
	
	/**
	 * Code handed to theme.getTypeface; it stays 0 until the constructor sets it, including during
	 * any setTypeface call made by the superclass constructor.
	 */
	int typefaceSelection;
	/**
	 * Assigned only after super(...) returns, so a setTypeface call made during the superclass
	 * constructor sees null and uses SyveRioAndroid.mContext instead.
	 */
	Context context;
	/**
	 * Null until the first setEnabled call, then fixed to the text color seen at that moment.
	 */
	Integer defaultTextColor;
	
    public SyveRioButton(Context context) {
    	this(context, null, 0);
    }
    
    
    public SyveRioButton(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public SyveRioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!this.isInEditMode()) {
        	this.context = context;
        	TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.SyveRioTextView, defStyle, 0);
            // Index 0 of the SyveRioTextView styleable holds the typeface name. A missing attribute
            // gives null, which selects the default 60.
            String typefaceName = (String) a.getText(0);
            a.recycle();
            
            // Names are compared case-sensitively; for example "museoSans300" yields 11, and any
            // unrecognised name reaches the final branch, 70.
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
            	typefaceSelection = 70;
            } else {
            	typefaceSelection = 70;
            }
            
            // Re-applying the current face with its own style goes through the overridden
            // setTypeface, which now has the selection and context and swaps in the themed face; a
            // null face is treated as NORMAL.
            Typeface current = this.getTypeface();
            this.setTypeface(current, current == null ? Typeface.NORMAL : current.getStyle());
            this.setFocusable(true);
        }
    }
    
    /*
     * Uses this view's context, falling back to
     * SyveRioAndroid.mContext when it is not set.
     */
    @Override
    public void setTypeface(Typeface tf, int style) 
    {
        // In the layout editor the call is dropped, so the superclass keeps whatever face it
        // already had.
        if (!isInEditMode()) {
	    	Typeface atf = SyveRioAndroid.theme.getTypeface(
    			context == null ? SyveRioAndroid.mContext : context, 
    			typefaceSelection, 
    			style);
	        super.setTypeface(atf, style);
        }
    }
    
    @Override
    public void setEnabled(boolean enabled) {
    	// Cache the default text color
    	if (defaultTextColor == null) {
    		// The color is cached before super.setEnabled changes anything, so repeated disable
    		// calls never store the grey. A later setTextColor is not picked up, and enabling
    		// restores this cached color.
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
