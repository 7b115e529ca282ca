/*
 * A RelativeLayout that calls animateEnd on an AnimateOverride, set through setAnimateOverride,
 * whenever a view animation ends. The default AnimateOverride is empty, so callers subclass it and
 * override animateEnd to react.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** 
 * A class to override the relative layouts animation End.
 *
 */

public class AnimateRelativeLayout extends RelativeLayout {

		AnimateOverride animateOverride;
		public void setAnimateOverride(AnimateOverride ao) {
			animateOverride = ao;
		}
		
		public AnimateRelativeLayout(Context c) {
			this(c, null);
		}

		public AnimateRelativeLayout(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		@Override
		protected void onAnimationEnd() {
			super.onAnimationEnd();
			// The super call runs first, and the callback is skipped while no override is set.
			if (animateOverride != null) {
				animateOverride.animateEnd();
			}
		}
		
		@Override
		protected void onAnimationStart() {
			super.onAnimationStart();
		}
		

		public static class AnimateOverride {
			public void animateEnd() {
				
			}
		}
	}
