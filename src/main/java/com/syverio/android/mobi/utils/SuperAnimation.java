/*
 * Pairs an Animation with the foreground Drawable it applies to; both are set once in the
 * constructor and are only read back through getters.
 */
package com.syverio.android.mobi.utils;

import android.graphics.drawable.Drawable;
import android.view.animation.Animation;

public class SuperAnimation {
    private Animation mAnimation = null;
    private Drawable mBgDrawable = null;
    private Drawable mFgDrawable = null;

    public SuperAnimation(Animation animation, Drawable fgDrawable) {
        mAnimation = animation;
        mFgDrawable = fgDrawable;
    }

    public Animation getAnimation() {
        return mAnimation;
    }

    public Drawable getBgDrawable() {
        return mBgDrawable;
    }

    public Drawable getFgDrawable() {
        return mFgDrawable;
    }
}
