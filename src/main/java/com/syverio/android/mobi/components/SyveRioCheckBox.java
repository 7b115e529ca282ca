/*
 * CheckBox that takes its font from SyveRioAndroid.theme, selected by the name in the
 * SyveRioTextView XML attribute. The constructor maps that name to a numeric selection and then
 * re-applies the current typeface, which sends it through the overridden setTypeface. From then on
 * every setTypeface call ignores the face passed in and keeps only the style. There is no
 * layout-editor check, so the theme is queried there too.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

public class SyveRioCheckBox extends CheckBox {

	/**
	 * Selection code for theme.getTypeface; it is 0 during any setTypeface call made from the
	 * superclass constructor.
	 */
	int typefaceSelection;
	Context context;
	
    public SyveRioCheckBox(Context context) {
    	this(context, null, 0);
    }
    
    
    public SyveRioCheckBox(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public SyveRioCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SyveRioTextView, defStyle, 0);
        // Attribute index 0 holds the typeface name; it is null when absent, which selects 60.
        String typefaceName = (String) a.getText(0);
        a.recycle();
        
        // Example: "museoSlab" yields 20, and an unknown name falls through to 70.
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
        // This runs after typefaceSelection and context are set, so the overridden setTypeface now
        // applies the chosen themed face; a null current face counts as NORMAL.
        setTypeface(getTypeface(), getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
    }
    
    /*
     * Uses this view's context, falling back to
     * SyveRioAndroid.mContext when it is not set.
     */
    @Override
    public void setTypeface(Typeface tf, int style) 
    {
    	// The tf argument is ignored: only the style reaches the theme lookup.
    	Typeface atf = SyveRioAndroid.theme.getTypeface(
    			context == null ? SyveRioAndroid.mContext : context, 
    			typefaceSelection, 
    			style);
        super.setTypeface(atf, style);
    }
}
