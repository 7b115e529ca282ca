/*
 * An ImageView that calls animateEnd on an AnimateOverride, set through setAnimateOverride, once a
 * view animation ends. The default AnimateOverride does nothing, so callers subclass it and
 * override animateEnd.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimImageView extends ImageView {

    AnimateOverride    animateOverride;

    /**
     * standard constructors
     */
    public AnimImageView(Context c) {
        this(c, null, 0);
    }

    public AnimImageView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public AnimImageView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
    }

    public void setAnimateOverride(AnimateOverride ao) {
        animateOverride = ao;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // The normal end handling runs first. With no override set, or after setting null, no
        // callback is made.
        if (animateOverride != null)
            animateOverride.animateEnd();
    }

    public static class AnimateOverride {
        public void animateEnd() {
        }
    }
}
