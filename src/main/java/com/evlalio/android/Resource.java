package com.evlalio.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

/**
 * Sizes and images from the system resources.
 */
public class Resource {
    /** The size in pixels of value in the given TypedValue unit. */
    public static int applyDimenSize(int unit, int value) {
        return Math.round(TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics()));
    }

    public static Bitmap getBitmap(int res) {
        return BitmapFactory.decodeResource(Resources.getSystem(), res);
    }
}
