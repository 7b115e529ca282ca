/*
 * Extends AnimImageView with a horizontal scroll test and a low-resolution fallback. canScroll
 * maps the shown bitmap through the image matrix and compares it with the parent width from
 * setParentSize to decide whether a drag can still move the image. setImageBitmap keeps the shown
 * bitmap in a soft reference that getImageBitmap reads back. switchToLowRes swaps in the stored
 * low-res bitmap and matrix through that same path.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.SoftReference;

public class SlideImageView extends AnimImageView {
    private final static String TAG = "SlideImageView";
    private float height, width;
    private boolean canScroll = false;
    /**
     * Matrix required to display low res counterpart of this image
     */
    private Matrix lowResMatrix;
    private Bitmap lowResBitmap;
    /**
     * Held softly, so getImageBitmap can return null once the collector clears it, and canScroll
     * then answers false.
     */
    private SoftReference<Bitmap> displayImg = new SoftReference<Bitmap>(null);

    public SlideImageView(Context context) {
        this(context, null, 0);
    }

    public SlideImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean used = super.onTouchEvent(event);
        return used;
    }

    private static synchronized void setBitmaps(Resources res) {
    }

    public void setParentSize(float height, float width){
    	this.height = height;
    	this.width = width;
    	String str = "setParentSize: " + height + " x " + width;
    }
    
    public void setCanScroll(boolean canScroll) {
    	String str = "setCanScroll " + canScroll;
        this.canScroll = canScroll;
    }

    public boolean canScroll(int dx, int x, int y) {
        Bitmap bm = getImageBitmap();
        Matrix m = getImageMatrix();
        boolean rc = true;
        RectF bmrect = null;
        // width is 0 until setParentSize is called, so until then any bitmap mapped wider than one
        // pixel counts as wider than the parent.
        float screenWidth = width;
        if (bm != null && m != null) {
            try {
                bmrect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
                m.mapRect(bmrect);
                // One pixel of slack applies both to the width test and to the edges. With a width
                // of 1080 and a mapped rect from -200 to 1400, a positive dx gives true since -199
                // < 0, and a negative dx gives true since 1399 >= 1080. With left at 0, a positive
                // dx gives false.
                if (bmrect.width() - 1 > screenWidth) {

                    if (dx > 0) {
                        // dragging right edge to left
                        rc = bmrect.left + 1 < 0;

                    } else {
                        // dragging left edge to right
                        rc = bmrect.right - 1 >= screenWidth;
                    }

                } else {
                    // smaller than screen
                    rc = false;
                }

            } finally {
                String str = "canScroll(" + rc + "): " + dx + " x: " + x + " y: " + y;
                if (bmrect != null) {
                    str += "     width: " + bmrect.width() + " screenW " + screenWidth + " right " + bmrect.right
                            + " left " + bmrect.left;
                }
            }
        } else {
            rc = false;
            String str = "canScroll(" + rc + "): " + dx + " x: " + x + " y: " + y;
        }
        return rc;
    }

    public final Bitmap getLowResBitmap() {
        return lowResBitmap;
    }

    public final Matrix getLowResMatrix() {
        return lowResMatrix;
    }

    /**
     * Sets low res Bitmap and its matrix for this view
     */
    public final void setLowResBitmap(Bitmap bitmap, Matrix matrix) {
        lowResBitmap = bitmap;
        lowResMatrix = matrix;
    }

    /**
     * Sets matrix for low res Bitmap
     */
    public final void setLowResMatrix(Matrix matrix) {
        this.lowResMatrix = matrix;
    }

    /**
     * Changes ImageBitmap to lowResBitmap if possible and applies its matrix
     */
    public final boolean switchToLowRes() {
        if (lowResBitmap != null) {
            // This calls this class's override, so getImageBitmap returns the low-res bitmap
            // afterwards; with no low-res matrix, the current matrix stays.
            setImageBitmap(lowResBitmap);
            if (lowResMatrix != null) {
                setImageMatrix(lowResMatrix);

            }
            return true;
        }
        // Returns false when there is no low-res bitmap to switch to.
        return false;
    }

    public final Bitmap getImageBitmap() {
        return displayImg.get();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm == null) {
            displayImg = new SoftReference<Bitmap>(null);
        } else {
            displayImg = new SoftReference<Bitmap>(bm);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
