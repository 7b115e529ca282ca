/*
 * Sizes the cover frame of a tag row. On phones it fills the usable width; on tablets it gets
 * fixed dimensions and, when selected, a selection overlay bitmap. The overlay is filled with a
 * background colour, a ring is stroked on it, and a circle inside the ring is cleared to
 * transparent. The first bitmap drawn is cached in tagSelBmp, and every later request returns that
 * same bitmap whatever size is asked. A single lazily created instance reads its colours and ring
 * width from resources once, when it is constructed.
 */
package com.syverio.android.mobi.tileviewer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

public class TagController {
    private final String TAG = "TagController";
    private Point mScreenDim = null;
    private ImageView mTagCoverImage = null;
    private int mTagBgColor;
    private int mTagSelColor;
    private int mTagSelBorderColor;
    /**
     * Used as the ring's stroke width, which is centred on the ring radius, so half of it lies on
     * each side of that radius.
     */
    private int mTagRingWidth = 50; // in px

    /**
     * Once set, it is never cleared in this class. The first tablet size drawn therefore decides
     * the overlay for all later calls.
     */
    private Bitmap tagSelBmp = null;
    /**
     * Static, so it is the pixel buffer shared across instances. tagSelBmp points at this same
     * object once drawn.
     */
    protected static Bitmap frostBmp = null;
    protected int frostWidth = 0;
    protected int frostHeight = 0;

    private static TagController sInst;


    /**
     * Reads colours and ring width from SyveRioAndroid.mContext, so that context must be set before
     * the first getInstance call. The ring width here replaces the 50 px default.
     */
    private TagController() {
        Resources rcs = SyveRioAndroid.mContext.getResources();
        mTagBgColor = rcs.getColor(R.color.tag_sel_bg);
        mTagSelColor = rcs.getColor(R.color.tag_sel_ring);
        mTagSelBorderColor = rcs.getColor(R.color.tag_sel_ring_border);
        mTagRingWidth = (int) rcs.getDimension(R.dimen.tag_sel_ring_dimen);
    }

    /**
     * Creates the instance on the first call and returns it afterwards. The null check has no
     * locking.
     */
    public static TagController getInstance() {
        if (sInst == null) {
            sInst = new TagController();
        }

        return sInst;
    }

    /**
     * On a phone, the frame width becomes the smaller of the display width and the root view's
     * width for the current orientation. For example, a display 1080 wide and a root view of
     * 1080x1920 in portrait gives 1080. On a tablet, the frame and the command block both take the
     * fixed cover height, and the overlay is set or cleared by isSelected. Any exception, such as
     * a missing view or unexpected layout params, is logged and the layout is left as it was.
     */
    public void adjustScrollView(Context context, View scrollLayout, View rootView, boolean isTablet,
                                 ImageView tagSelectionView, boolean isSelected) {
        // Orientation comes from the application-level context, not from the context passed in.
        int orientation = SyveRioAndroid.mContext.getResources().getConfiguration().orientation;
        RelativeLayout coverImageBlock = (RelativeLayout) scrollLayout.findViewById(R.id.coverImageFrameBlock);

        Point screenDim = getScreenDim(context);
        Point viewDim = getRootViewDim(rootView, orientation);
        // If the root view has not been laid out yet, its size is 0, so the phone width also
        // becomes 0.
        screenDim.x = Math.min(screenDim.x, viewDim.x);
        try {
            LinearLayout.LayoutParams lParamsParent = (LinearLayout.LayoutParams)coverImageBlock.getLayoutParams();
            if (!isTablet) {
                // phone
                lParamsParent.width = screenDim.x;
            }
            else {
                // tablet
                int tagCoverWidth = (int) SyveRioAndroid.mContext.getResources().getDimension(R.dimen.tablet_tag_cover_width);
                int tagCoverHeight = (int) SyveRioAndroid.mContext.getResources().getDimension(R.dimen.tablet_tag_cover_height);
                lParamsParent.width = tagCoverWidth;
                lParamsParent.height = tagCoverHeight;
                Log.v(TAG, "adjust TagCover X*Y for Tablet : " + tagCoverWidth + "x" + tagCoverHeight);

                if (isSelected) {
                    Bitmap bmp = getTagSelectionBitmap(tagCoverWidth, tagCoverHeight);
                    tagSelectionView.setImageBitmap(bmp);
                }
                else {
                    tagSelectionView.setImageBitmap(null);
                }

                LinearLayout cmdButtonBlock = (LinearLayout) scrollLayout.findViewById(R.id.tagCmdBlock);
                LinearLayout.LayoutParams lParamsCmds = (LinearLayout.LayoutParams) cmdButtonBlock.getLayoutParams();
                lParamsCmds.height = tagCoverHeight;
                cmdButtonBlock.setPadding(0, 0, 0, 10);
                cmdButtonBlock.setLayoutParams(lParamsCmds);

            }
            // Setting the params back is what applies the edited width and height. requestLayout
            // then re-measures the row.
            coverImageBlock.setLayoutParams(lParamsParent);
            scrollLayout.requestLayout();

            Log.v(TAG, "adjustScrollView frame width = " + lParamsParent.width);
        }
        catch (Exception ex) {
            Log.e(TAG, "adjustScrollView failed : " + ex.getMessage());
            ex.printStackTrace();
        }


    }

    /**
     * Orders the view's width and height to match the orientation. For example, 1920x1080 reported
     * while in portrait gives x=1080 and y=1920.
     */
    private Point getRootViewDim(View rootView, int orientation) {
        Point dim = new Point();

        int width = rootView.getWidth();
        int height = rootView.getHeight();

        Log.v(TAG, "getRootViewDim width=" + width + " height=" + height);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dim.x = Math.min(width, height);
            dim.y = Math.max(width, height);
        } else {
            dim.x = Math.max(width, height);
            dim.y = Math.min(width, height);
        }
        return dim;

    }

    /**
     * Returns the default display's size in pixels as reported by Display.getSize. The caller then
     * lowers x in place.
     */
    private Point getScreenDim(Context context) {
        DisplayMetrics mdispMetrics = new DisplayMetrics();
        WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = winMgr.getDefaultDisplay();

        Point outSize = new Point();
        disp.getSize(outSize);
        Log.v(TAG, "screenDim x=" + outSize.x + " y=" + outSize.y);
        return outSize;
    }

    /**
     * Returns null until the tablet path has drawn the overlay at least once.
     */
    public Bitmap getTagSelectionBitmap() {
        return tagSelBmp;
    }

    /**
     * Example for 400x300: the centre is (200,152) and the ring radius is 150+6=156. The circle of
     * radius 153 is then cleared, so everything inside 153 becomes transparent and only the part
     * of the stroke beyond 153 stays visible. Parts of the ring past the top and bottom edges are
     * clipped by the bitmap bounds.
     */
    private Bitmap getTagSelectionBitmap(int width, int height) {
        // draw a circle with ring start from the center of its current center
        if (tagSelBmp == null) {
            // Reallocates only when there is no buffer or the size differs. Otherwise the existing
            // pixels are reused and overwritten below.
            if (frostBmp == null || width != frostWidth || height != frostHeight) {
                frostBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // Fills every pixel with the background colour, wiping any earlier drawing before the
            // ring is painted.
            frostBmp.eraseColor(mTagBgColor);
            int GAP = 6;

            Canvas canvas = new Canvas(frostBmp);
            Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setColor(mTagSelColor);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(mTagRingWidth);

            int ringRadius = height/2 + GAP;
            canvas.drawCircle(width / 2, height / 2 + 2, ringRadius, ringPaint);

            Paint circPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // CLEAR sets the covered pixels to fully transparent, punching a hole through the
            // background and the inner half of the ring.
            circPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            int radius = height / 2 + 3;
            canvas.drawCircle(width / 2, height / 2 + 2, radius, circPaint);

            Log.d(TAG, "getTagSelectionBitmap x=" + width + ", y=" + height);
            tagSelBmp = frostBmp;
        }
        return tagSelBmp;

    }
}
