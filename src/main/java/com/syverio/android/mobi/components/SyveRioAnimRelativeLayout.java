/*
 * Exposes the layout's horizontal position as a fraction of its own width through a get/set pair
 * named xFraction, so the view can be moved in whole widths; both methods fall back to raw pixel
 * values while the width is still 0.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SyveRioAnimRelativeLayout extends RelativeLayout {

	public SyveRioAnimRelativeLayout(Context context) {
		super(context);
	}
	
	public SyveRioAnimRelativeLayout( Context context, AttributeSet attrs) {
		super( context, attrs);
	}
	
	public SyveRioAnimRelativeLayout( Context context, AttributeSet attrs, int defaultStyle) {
		super( context, attrs, defaultStyle);
	}

	// Implement Property
	public float getXFraction() {
		int width = getWidth();
		if (width == 0) {
			return getX();	// Maybe not measured yet
		} else {
			// For example, x = 540 with width 1080 gives 0.5.
			return this.getX() / this.getWidth();
		}
	}
	
	public void setXFraction( float f) {
		int w = this.getWidth();
		// setXFraction(0.5) at width 1080 moves the view to x = 540; with width 0 it is placed at
		// a fixed 1024 pixels instead.
		this.setX(w > 0 ? w * f : 1024);
	}
}
