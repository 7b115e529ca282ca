// Stand-in for AnimationFactory (single-file flip helper, not on Maven Central): flips a ViewAnimator to its next child.
package com.tekle.oss.android.animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

public class AnimationFactory {
    private static final long HALF_FLIP_MS = 300;

    public enum FlipDirection {
        BOTTOM_TOP
    }

    // The shown child folds away along the vertical axis, then the next one unfolds.
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
        Animation out = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        out.setDuration(HALF_FLIP_MS);
        Animation in = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        in.setDuration(HALF_FLIP_MS);
        in.setStartOffset(HALF_FLIP_MS);
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }
}
