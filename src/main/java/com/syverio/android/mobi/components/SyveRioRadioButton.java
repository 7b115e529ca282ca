/*
 * RadioButton that takes its font from SyveRioAndroid.theme, selected by the name in the
 * SyveRioTextView XML attribute. The constructor maps that name to a numeric selection and
 * re-applies the current typeface, sending it through the overridden setTypeface. After that,
 * every setTypeface call ignores the face passed in and keeps only the style. Only XML-inflation
 * constructors exist, and the theme is queried even in the layout editor.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

public class SyveRioRadioButton extends RadioButton {

	/**
	 * Selection code for theme.getTypeface; it is 0 during any setTypeface call made from the
	 * superclass constructor.
	 */
	int typefaceSelection;
	
	Context context;
	
    public SyveRioRadioButton(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public SyveRioRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Assigned after super(...) returns, so an earlier setTypeface call uses
        // SyveRioAndroid.mContext.
        this.context = context;
        
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SyveRioTextView, defStyle, 0);
        // Attribute index 0 is the typeface name; null when absent, which selects 60.
        String typefaceName = (String) a.getText(0);
        a.recycle();
        
        // Example: "robotoBoldItalic" yields 71, and an unrecognised name falls through to 70.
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
        	typefaceSelection = 70;
        }
        // With the selection set, this call makes the overridden setTypeface apply the themed
        // face; a null current face counts as NORMAL.
        Typeface current = getTypeface();
        setTypeface(current, current == null ? Typeface.NORMAL : current.getStyle());
    }
    
    /*
     * Uses this view's context, falling back to
     * SyveRioAndroid.mContext when it is not set.
     */
    @Override
    public void setTypeface(Typeface tf, int style) 
    {
    	Typeface atf = SyveRioAndroid.theme.getTypeface(
    			context == null ? SyveRioAndroid.mContext : context, 
    			typefaceSelection, 
    			style);
        super.setTypeface(atf, style);
    }

}
