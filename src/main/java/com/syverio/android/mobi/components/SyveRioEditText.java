/*
 * EditText that takes its font from SyveRioAndroid.theme and lets a listener intercept the Back
 * key before the input method sees it. Each constructor calls init, which reads the typeface name
 * from the SyveRioTextView attribute, or picks 60 when there are no attributes. init then
 * re-applies the current typeface so the overridden setTypeface swaps in the themed face.
 * onKeyPreIme hands a released Back key to the EventListener given to setEventListener; a true
 * reply consumes it, otherwise the default handling runs.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

public class SyveRioEditText extends EditText {

	int typefaceSelection;
	Context context;

	public interface EventListener {
		/**
		 * Return true to consume the Back release; false lets it continue to the default handling.
		 */
		public boolean onBack();
	}
	
	EventListener eventCB;
	
	/**
	 * Programmatic constructor: with no attributes, init uses selection 60.
	 */
	public SyveRioEditText(Context context) {
		super(context);
        init(context, null, 0);
	}
	
	public SyveRioEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context, attrs, defStyle);

	}

	public SyveRioEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context, attrs, 0);
	}

	public void setEventListener(EventListener cb) {
		eventCB = cb;
	}
	
	/**
	 * Must run after super(...) so that context and typefaceSelection are in place before the
	 * final setTypeface call; an unknown name, like a missing one, falls back to 60.
	 */
	void init(Context context, AttributeSet attrs, int defStyle) {
		
		this.context = context;
		
		if (attrs != null) {
        
			// Index 0 of the SyveRioTextView styleable is the typeface name. Null selects 60.
			TypedArray a = context.obtainStyledAttributes(
	                attrs, R.styleable.SyveRioTextView, defStyle, 0);
	        String typefaceName = (String) a.getText(0);
	        a.recycle();
	        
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
		} else {
			typefaceSelection = 60;
		}
		// Re-applying with the current style makes the overridden setTypeface replace the face
		// with the themed one; a null face counts as NORMAL.
		Typeface current = getTypeface();
		setTypeface(current, current != null ? current.getStyle() : Typeface.NORMAL);
	}
	
	/*
     * Uses this view's context, falling back to
     * SyveRioAndroid.mContext when it is not set.
     */
    @Override
    public void setTypeface(Typeface tf, int style) 
    {
    	// In the layout editor the call is dropped without consulting the theme.
    	if (!isInEditMode()) {
	    	Typeface atf = SyveRioAndroid.theme.getTypeface(
	    			context == null ? SyveRioAndroid.mContext : context, 
	    			typefaceSelection, 
	    			style);
	        super.setTypeface(atf, style);
    	}
    }

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back ACTION_DOWN and every other key skip the listener and go straight to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// User has released the Back key; the listener may consume the event
	        if (event.getAction() == KeyEvent.ACTION_UP) {
	            // With no listener, or when it returns false, the release falls through to
	            // super.onKeyPreIme.
	            if (eventCB != null && eventCB.onBack()) {
	            	return true;
	            }
	        }
	    }
		return super.onKeyPreIme(keyCode, event);
	}

}
