/*
 * Plays a list of SuperAnimation steps one after another on a single ImageView. The constructor
 * registers this object as listener on each step's Animation, and playAnimation attaches the first
 * step. Each onAnimationEnd then attaches and starts the next step, swapping in its foreground
 * drawable when it has one. After the last step the view is hidden if remove was true.
 */
package com.syverio.android.mobi.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.ArrayList;

public class SerialAnimator implements Animation.AnimationListener {
    private final String TAG = "SerialAnimator";
    ArrayList<SuperAnimation> mSuperAnimList = null;
    ImageView mViewToAnim;
    int mCurrAnimationIndex = 0;
    int mSizeAnimation = 0;
    boolean mRemoveViewAtTheEnd = true;
    
    public SerialAnimator(ArrayList<SuperAnimation> animList, ImageView view, boolean remove) {
        mSuperAnimList = animList;
        mCurrAnimationIndex = 0;
        mSizeAnimation = mSuperAnimList.size();
        mViewToAnim = view;
        mRemoveViewAtTheEnd = remove;
        for (int idxAnimation=0; idxAnimation < mSizeAnimation; idxAnimation++) {
            SuperAnimation superAnim = mSuperAnimList.get(idxAnimation);
            superAnim.getAnimation().setAnimationListener(this);
        }
    }
    
    /**
     * An empty list leaves the view untouched. The first step's foreground drawable is not applied
     * here, only those of later steps.
     */
    public void playAnimation() {
        if (mSizeAnimation >= 1) {
            SuperAnimation superAnim = mSuperAnimList.get(0);
            mViewToAnim.setAnimation(superAnim.getAnimation());
        }
    }
    
    /**
     * Hides the view whatever the remove flag says.
     */
    public void stopAnimation() {
        mViewToAnim.clearAnimation();
        mViewToAnim.setVisibility(View.GONE);
    }
    
    
    @Override
    public void onAnimationEnd(Animation animation) {
        String dbgMsg = "onAnimationEnd() : " + mCurrAnimationIndex;
        
        // Example with three steps: the end of step 0 moves the index to 1 and starts that step,
        // and the end of step 1 starts step 2. The end of step 2 makes the index 3, equal to the
        // size, so the view is hidden when removal was requested.
        mCurrAnimationIndex++;
        if (mCurrAnimationIndex < mSizeAnimation) {
            SuperAnimation superAnim = mSuperAnimList.get(mCurrAnimationIndex);
            mViewToAnim.setAnimation(superAnim.getAnimation());
            Drawable fgDrawable = superAnim.getFgDrawable();
            if (fgDrawable != null) {
                // Re-colour the image view area
                mViewToAnim.setBackgroundColor(0x88000000);
                mViewToAnim.setImageDrawable(null);
                mViewToAnim.setImageDrawable(fgDrawable);
            }
            superAnim.getAnimation().start();
        }
        else {
            if (mRemoveViewAtTheEnd) {
                mViewToAnim.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        String dbgMsg = "onAnimationStart() index=" + mCurrAnimationIndex;
    }
}
