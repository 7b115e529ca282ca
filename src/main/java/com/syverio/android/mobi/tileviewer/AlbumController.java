/*
 * Sizes the cover frame and command block of one horizontally scrolling album row, and draws the
 * overlay bitmap laid over a selected tablet cover. adjustScrollView takes the smaller of the
 * display width and the root view's orientation-normalised width from getScreenDim and
 * getRootViewDim. On phones it gives the cover frame that width; on tablets it applies fixed
 * dimension resources to the cover frame and command block and sets or clears the overlay. The
 * overlay is drawn by getAlbumSelectionBitmap(int,int) on its first use and kept in albumSelBmp,
 * which the public no-argument getter returns, null until then.
 */
package com.syverio.android.mobi.tileviewer;

import android.content.Context;
import android.content.res.Configuration;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

/**
 * Process-wide singleton. The constructor reads colours and the ring width from
 * SyveRioAndroid.mContext, so that must be set before the first getInstance() call.
 */
public class AlbumController {
    
    private final String TAG = "AlbumController";
    private Point mScreenDim = null;
    private ImageView mAlbumCoverImage = null;
    private int mAlbumBgColor;
    private int mAlbumSelColor;
    private int mAlbumSelBorderColor;
    /**
     * The default of 50 is replaced in the constructor by the album_sel_ring_dimen resource,
     * converted to pixels and truncated to int.
     */
    private int mAlbumRingWidth = 50;
    /**
     * Overlay cache: once set it is returned as is, so later calls with a different size still get
     * the first bitmap.
     */
    private Bitmap albumSelBmp = null;
    /**
     * Static backing bitmap for the overlay, reallocated only when missing or when the requested
     * size differs from frostWidth x frostHeight.
     */
    protected static Bitmap frostBmp = null;
    protected int    frostWidth  = 0;
    protected int    frostHeight = 0;
    private   static AlbumController sInst = null;
    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static AlbumController getInstance() {
        if (sInst == null) sInst = new AlbumController();
        return sInst;
    }
    private AlbumController() {
    	mAlbumBgColor = SyveRioAndroid.mContext.getResources().getColor(R.color.album_sel_bg);
    	mAlbumSelColor = SyveRioAndroid.mContext.getResources().getColor(R.color.album_sel_ring);
    	mAlbumSelBorderColor = SyveRioAndroid.mContext.getResources().getColor(R.color.album_sel_ring_border);
    	mAlbumRingWidth = (int) SyveRioAndroid.mContext.getResources().getDimension(R.dimen.album_sel_ring_dimen);
    }
    
    /**
     * Only the tablet branch uses isSelected and albumSelectionView; on phones only the cover
     * frame width changes.
     */
    public void adjustScrollView(Context context, View scrollLayout, View rootView, boolean isTablet, ImageView albumSelectionView, boolean isSelected) {
    	int orientation = SyveRioAndroid.mContext.getResources().getConfiguration().orientation;
    	FrameLayout coverImageBlock = (FrameLayout)scrollLayout.findViewById(R.id.coverImageFrameBlock);
    	
    	Point screenDim = getScreenDim(context);
    	// Take the min(view width, screen width) as x-direction.
    	Point viewDim = getRootViewDim(rootView, orientation);
    	// Example: a 1080 px display and a 1000 px root view give 1000. A root view not yet laid
    	// out reports 0 and so yields 0 here.
    	screenDim.x = Math.min(screenDim.x, viewDim.x);
    	
    	// Any exception, such as a cast failure on layout params or a missing view id, is logged
    	// and the rest of the adjustment is skipped.
    	try{
    		LinearLayout.LayoutParams lParamsParent = (LinearLayout.LayoutParams)coverImageBlock.getLayoutParams();
    		if(!isTablet){
    			// On phones the cover fills the visible width, so the command block next to it
    			// starts off screen until the row is scrolled.
    			lParamsParent.width=screenDim.x;
    		}else{
    			int albumCoverWidth = (int)SyveRioAndroid.mContext.getResources().getDimension(R.dimen.tablet_album_cover_width);
    			int albumCoverHeight = (int)SyveRioAndroid.mContext.getResources().getDimension(R.dimen.tablet_album_cover_height);
    			lParamsParent.width= albumCoverWidth;
    			lParamsParent.height = albumCoverHeight;
    			
    			String LOG_MSG = "adjust AlbumCover X*Y for Tablet : "+albumCoverWidth+"x"+albumCoverHeight;
    			if(isSelected){
    			    Bitmap bmp = getAlbumSelectionBitmap(albumCoverWidth, albumCoverHeight);
    			    albumSelectionView.setImageBitmap(bmp);
    			} else {
                    albumSelectionView.setImageBitmap(null);
                }
    			
    			LinearLayout cmdButtonBlock = (LinearLayout)scrollLayout.findViewById(R.id.albumCmdBlock);
    			LinearLayout.LayoutParams lParamsCmds = (LinearLayout.LayoutParams)cmdButtonBlock.getLayoutParams();
    			// The command block gets the cover's height so the two line up in the row.
    			lParamsCmds.height = albumCoverHeight;
    			
    			cmdButtonBlock.setPadding(0, 0, 0, 10);
    			cmdButtonBlock.setLayoutParams(lParamsCmds);
    		}
    		// Layout params are assigned again and a layout is requested so the new sizes take
    		// effect.
    		coverImageBlock.setLayoutParams(lParamsParent);
    		scrollLayout.requestLayout();
            String LOG_MSG = "adjustScrollView frame width = "+ lParamsParent.width;
		} catch (Exception ex) {
			Log.e(TAG, "adjustScrollView failed : " + ex.getMessage());
			ex.printStackTrace();
		}
    }

    /**
     * Normalises the root view size to the orientation: a 720x1280 view gives x=720 in portrait
     * and x=1280 in landscape.
     */
    private Point getRootViewDim(View rootView, int orientation) {
    	Point dim = new Point();
    	int width = rootView.getWidth();
    	int height = rootView.getHeight();
    	String LOG_MSG = "getRootViewDim width=" + width + " height=" + height;

    	// x-direction is the short side in portrait, the long side otherwise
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
     * Display.getSize fills outSize with the display size in pixels for the current rotation.
     */
    private Point getScreenDim(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = winMgr.getDefaultDisplay();
        Point outSize = new Point();
        disp.getSize(outSize);
        String LOG_MSG = "screenDim x=" + outSize.x + " y=" + outSize.y;
        return outSize;
    }
    
    
    public Bitmap getAlbumSelectionBitmap() {
        return albumSelBmp;
    }
    
    /**
     * Fills the bitmap with the background colour, strokes a ring, then clears a disc inside it.
     * Example: x=400, y=300 gives centre (200,152), ring radius 156 and cleared radius 153. The
     * stroke is centred on the 156 circle, so the clear removes its inner half and the middle of
     * the bitmap becomes transparent.
     */
    private Bitmap getAlbumSelectionBitmap(int x, int y) {
        if (albumSelBmp == null) {
            if (frostBmp == null  ||  x != frostWidth  ||  y != frostHeight) {
                frostBmp = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
            }
            // eraseColor overwrites every pixel, so anything left in the reused bitmap is
            // discarded.
            frostBmp.eraseColor(mAlbumBgColor);
            
            final int GAP = 6;
            
            Canvas c = new Canvas(frostBmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            
            p.setColor(mAlbumSelColor);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(mAlbumRingWidth);
            int radius = (y / 2) + GAP;
            c.drawCircle(x / 2, (y / 2) + 2, radius, p);
            
            // Punch a transparent hole inside the ring
            Paint clr = new Paint(Paint.ANTI_ALIAS_FLAG);
            // CLEAR sets the covered pixels to fully transparent in the ARGB_8888 bitmap.
            clr.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            int smallR = (y / 2) + 3;
            c.drawCircle(x / 2, (y / 2) + 2, smallR, clr);
            
            String LOG_MSG = "getAlbumSelectionBitmap x=" + x + ", y=" + y;
            // The cache and the static field now refer to the same bitmap object.
            albumSelBmp = frostBmp;
        }
        return albumSelBmp;
    }
}
