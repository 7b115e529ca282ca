package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

public class CircAutoCompleteTextView extends AutoCompleteTextView {

	int typefaceSelection;
	Context context;

	public CircAutoCompleteTextView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public CircAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public CircAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Maps the custom font attribute to a theme font id; an absent or unknown name falls back to
	 * 60.
	 */
	void init(Context context, AttributeSet attrs, int defStyle) {
		if (isInEditMode()) {
			/*
			 * The first call to the method setTypeface is a call from the
			 * TextView super constructor. The typefaceSelection global
			 * variable is not yet available, we must not use it!
			 */

		} else {
			// font ids understood by the theme's getTypeface
			if (attrs != null) {
				TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SyveRioTextView, defStyle, 0);
				// Index 0 of the SyveRioTextView styleable is read as the font name.
				String customFont = (String) a.getText(0);
				a.recycle();

				if (customFont == null)
					typefaceSelection = 60;
				else if (customFont.equals("robotoLight")) {
					typefaceSelection = 50;
				} else if (customFont.equals("robotoRegular"))
					typefaceSelection = 60;
				else if (customFont.equals("robotoRegularItalic"))
					typefaceSelection = 61;
				else if (customFont.equals("robotoBold"))
					typefaceSelection = 70;
				else if (customFont.equals("robotoBoldItalic"))
					typefaceSelection = 71;
				else if (customFont.equals("robotoBlack"))
					typefaceSelection = 80;
				else if (customFont.equals("robotoBlackItalic"))
					typefaceSelection = 81;
				else if (customFont.equals("museoSans100"))
					typefaceSelection = 10;
				else if (customFont.equals("museoSans300"))
					typefaceSelection = 11;
				else if (customFont.equals("museoSans500"))
					typefaceSelection = 12;
				else if (customFont.equals("museoSlab"))
					typefaceSelection = 20;
				else
					typefaceSelection = 60;
			} else {
				typefaceSelection = 60;
			}
			Typeface current = getTypeface();
			setTypeface(current, current == null ? Typeface.NORMAL : current.getStyle());
		}
	}

	@Override
	public void setTypeface(Typeface allsetTypeface, int style) {
		if (isInEditMode()) {
			super.setTypeface(allsetTypeface, style);
		} else {
			// The context field is set only by the three-argument constructor and only after init,
			// so other paths use the application-wide SyveRioAndroid.mContext.
			Context context_ = context == null ? SyveRioAndroid.mContext : context;
			// Before init has run, typefaceSelection is still 0.
			Typeface typeface = SyveRioAndroid.theme.getTypeface(context_, typefaceSelection, style);

			super.setTypeface(typeface, style);
		}
	}

}
