/*
 * A relative layout whose only added behaviour is logging its new size and child count when the
 * size changes.
 */
package com.syverio.android.mobi.tileviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class TileTitleBarLayout extends RelativeLayout {
    private String TAG = "TileTitleBarLayout";
    private int mLastClickChildId = 0;
    private View mLastClickChildView = null;

    public TileTitleBarLayout(Context context) {
        super(context);
    }

    public TileTitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TileTitleBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Logs the width, height and number of children, and does nothing else on resize.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int childCount = getChildCount();

        Log.v(TAG, "onSizeChanged (w,h) = " + w + "," + h + " childCount=" + childCount);

    }


}
