/*
 * Displays a thumbnail bitmap through an image matrix and paints status overlays on top of it,
 * such as check boxes, 360 and raw badges, a movie bar with its duration, a bottom shadow,
 * placeholder icons and a focus selector. The icon bitmaps are static, decoded once by setBitmaps
 * and shared by every instance. Each flag setter redraws only the rectangle its icon occupies,
 * through invalidateQuad. setImageBitmap records the bitmap and its size, and configureMatrix then
 * scales, rotates and centres it in the padded view; setFrame runs configureMatrix again when the
 * layout changes. setShouldDraw and recomputeVisibility, which is called from onLayout, use a
 * DrawListener to ask for a load or to release the bitmap.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.utils.ImageUtils;
import com.syverio.android.mobi.utils.Theme;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;

/**
 * The overlay image view contains a bitmap image that can be overlayed with a stack of icons.
 * The intention here is to both scale the image and draw the overlays at the same time.
 *
 * The draw order is scaled bitmap first, then overlays on top.
 *
 */
public class OverlayImageView extends AnimImageView {
	
	private static final String TAG = "OverlayImageView";
	
	/**
	 * Callbacks through which a loader drives this view: drawAction when the view should draw but
	 * has no bitmap, onVisibilityChange(false) when it should let go of its image, and onDetached
	 * when it leaves the window. While a listener is set, setting the same non-null bitmap again
	 * skips the bookkeeping in setImageBitmap.
	 */
	public interface DrawListener {
		void onVisibilityChange(OverlayImageView iv, boolean visible);
		void drawAction(OverlayImageView iv);
		void onDetached(OverlayImageView iv);
	}
	
	// padding in dips around the corner overlays
	private static final float VIEW_PADDING = 8;
	
	/**
	 * Drawn stretched behind the movie reel icon in onDraw; loaded once for all views.
	 */
	static Drawable smallgraybarImg;
	// preloaded image resources
	private static BitmapDrawable selector, uploadedDrawable, queuedDrawable, uncheckedboxDrawable, geotagDrawable, movieReelDrawable, redcheckDrawable;
	/**
	 * Shared by every instance and filled only while null by setBitmaps; onDraw draws favImg only
	 * when it is non-null, and it builds shadowImg itself by stretching shadowBaseImg.
	 */
	private static Bitmap checkedImg, uploadedImg, queuedImg, uncheckedImg, rawImg, geotagImg, pic360Img, shadowBaseImg, favImg;
	private static ShapeDrawable smallgraybar;
	private static Bitmap movieReelImg, movieReel360Img, movieBackground, shadowImg, smallgraybarBaseImg, videoIconImg, imageIconImg;
	/**
	 * One selector for all views: each view sets its own drawable state on it just before drawing.
	 */
	private static Drawable fgSelector = null;


	/**
	 * Process-wide switch read by freeBitmap and changed only through setFreeable.
	 */
	private static boolean allowFree = true;
	/**
	 * VIEW_PADDING converted to pixels once, on the first load of checkedImg; it is the inset of
	 * the corner icons in both invalidateQuad and onDraw.
	 */
	private static float mViewPadding;
	
	private LayoutInflater li;
	// overlay flags
	private boolean mFocused;
	private boolean mShadow;
	private boolean mChecked;
	private boolean mGeotag;

	private boolean mMovieReel;
	private boolean mVideoIcon;
	private boolean mIsFavorite;
	private boolean mUploaded;
	private boolean mQueued;
	private boolean mRaw;
	private boolean multiselectEnabled;
	private ImageView.ScaleType mScaleType;
	// internal flags
	
	private Uri mImgURI;
	private int mMaxWidth;
	private int mMaxHeight;
	/**
	 * Rotation from setOrientation: any value above 0 rotates the matrix, and only 90 and 270 swap
	 * width and height when the scale is chosen.
	 */
	private int degrees;
	/**
	 * Pixel size of the current bitmap, zero when there is none; configureMatrix does nothing
	 * while both are zero.
	 */
	private int imgWidth;
	private int imgHeight;
	private Matrix matrix;
	
	private SoftReference<Bitmap> displayImg;
	private ProgressBar pbar;
	
	/**
	 * Written at the end of every setFrame; recheckVisibility reads it, so it needs at least one
	 * layout pass first.
	 */
	private Rect frame;
	
	/**
	 * When non-null, drawn as text at the bottom right by onDraw, unless the movie reel overlay is
	 * showing.
	 */
	String ratio;
	/**
	 * Factor chosen by configureMatrix; setFrame uses it to bound the scaled image size.
	 */
	float scale;
	private String movieTime;
	/**
	 * Both paddings are assigned only in the two-argument constructor.
	 */
	private float movieTimePadRight;
	private float movieTimePadBottom;
	
	private Bitmap olsImage;
	
	private Paint myPainter;
	
	/**
	 * dirty is set by setOrientation and cleared when configureMatrix installs a scaled matrix.
	 */
	private boolean cropInside;
	private boolean dirty;
	// invalidation regions, relative to the view's corners
	private static final int REGION_TOPLEFT 	= 1;
	private static final int REGION_TOPRIGHT 	= 2;
	private static final int REGION_BOTTOMLEFT 	= 3;
	private static final int REGION_BOTTOMRIGHT = 4;
	private static final int REGION_BOTTOM 		= 5;
	private static final int REGION_TOP			= 6;
	private static final int REGION_SHADOW		= 7;
	private static final int REGION_CENTER 		= 8;
	
	
	/**
	 * True once a non-null bitmap has been set; cleared on a null bitmap, on detach, by
	 * setDrawListener, by setShouldDraw(true) and by recheckVisibility. recomputeVisibility
	 * branches on it.
	 */
	private boolean drawComplete;
	
	private String tag;
	private DrawListener drawListener;
	private boolean checkBounds;
	
	private boolean doFade;
	public boolean isAlbum;
	private boolean mIs360;
	private boolean debug;
	private int flowIndex;
	private boolean noBrokenImage; // tells us whether NOT to draw the default broken image
	protected boolean haveFrame;
	public boolean isVisible; /// trying to track visibilities by flow layout

	
	Rect r = new Rect();
	Point offsetPt = new Point();
	/**
	 * Scratch rectangle that receives text bounds in onDraw, so no new object is made on each
	 * frame.
	 */
	Rect vidRect = new Rect();
	private Animation animFadeIn;
	
    /**
     * Resets every flag, then loads the shared icons before the painter is set up; the fade-in
     * runs from alpha 0 to 1 over 350 ms, decelerating.
     */
    public OverlayImageView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        tag = "OverlayImageView";
        mFocused = false;
        mImgURI = null;
		// Wraps null instead of leaving the reference null, so getImageBitmap can call get()
		// before any bitmap arrives.
		displayImg = new SoftReference<Bitmap>(null);
		cropInside = false;
		dirty = false;
		mShadow = false;
		mRaw = false;
		drawComplete = false;
		checkBounds = false;
		doFade = false;
		isAlbum = false;
		mIs360 = false;
		debug = true; // set this to see the debug overlays
		flowIndex = 0;
		noBrokenImage = false;
		haveFrame = false;
		isVisible = false;
		
		li = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mChecked = false;
        mIsFavorite = false;
        mUploaded = false;
        mQueued = false;
        mRaw = false;
        multiselectEnabled = false;
    
      
        imgHeight = 0;
        imgWidth = 0;
        
        // Only the first view constructed pays the decoding cost, because setBitmaps fills just
        // the null entries.
        setBitmaps(c, this.getResources());
        myPainter = new Paint();
        myPainter.setColor(Color.parseColor("#ffffff"));
        // scaling to density
        myPainter.setTextSize(SyveRioAndroid.convertDipsToPixels(13));
        myPainter.setTypeface(Theme.digital);
        
        animFadeIn = new AlphaAnimation(0.0f, 1.0f);
        animFadeIn.setDuration(350);
         // Set the fill after flag to true
        animFadeIn.setFillAfter(true);
        animFadeIn.setInterpolator(new DecelerateInterpolator());
    }
    /**
     * Clearing drawComplete makes the next recomputeVisibility treat the view as undrawn, so the
     * new listener gets its drawAction call.
     */
    public void setDrawListener(DrawListener dl) {
    	drawComplete = false;
    	drawListener = dl;
    }
    public void setFlowIndex(int i) {
    	flowIndex = i;
    	tag = "OverlayImageView(" + i + ")";
    }
    
	public OverlayImageView(Context c) {
		this(c, null, 0);
	}
	
	/**
	 * The layout inflation path also sets the movie time paddings and registers this view as
	 * callback of the shared fgSelector; a Drawable keeps a single callback, so the most recent
	 * view built this way replaces any earlier one.
	 */
	public OverlayImageView(Context c, AttributeSet attrs) {
		this(c, attrs, 0);
		
		movieTimePadRight = SyveRioAndroid.convertDipsToPixels(4);
		movieTimePadBottom = SyveRioAndroid.convertDipsToPixels(12);
		
		fgSelector.setCallback(OverlayImageView.this);
	}
		
	private void setupMatrix() {
		matrix = new Matrix();
		
		matrix.setTranslate(1.0f, 1.0f);
        setImageMatrix(matrix);
	}
	
	private ProgressBar getProgressBar() {
		return (ProgressBar)li.inflate(R.layout.overlay_pbar, null);
	}
	
	public void setFade(boolean fade) {
		doFade = fade;
	}
	/**
	 * Marks that a colour fills the view, so onDraw skips the placeholder icon when no bitmap is
	 * set.
	 */
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		noBrokenImage = true;
	}
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("OLIV imageBitmap=" + this.getImageBitmap());
		sb.append(" W=" + imgWidth);
		sb.append(" H=" + imgHeight);
		sb.append(" ScaleType=" + mScaleType);
		return sb.toString();
	}
	/**
	 * Reads the framework's private ImageView max width by reflection, which is separate from
	 * mMaxWidth kept here; it returns -1 after printing the stack trace if the field is missing or
	 * access fails.
	 */
	public int ovMaxWidth() {
		Field mMaxWidthField;
		int maxWidth = -1;
		try {
			 mMaxWidthField = ImageView.class.getDeclaredField("mMaxWidth");
			 mMaxWidthField.setAccessible(true);
			 maxWidth = (Integer)mMaxWidthField.get(this);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return maxWidth;
	}
	/**
	 * Same as ovMaxWidth, for the private max height.
	 */
	public int ovMaxHeight() {
		Field mMaxHeightField;
		int maxHeight = -1;
		try {
			 mMaxHeightField = ImageView.class.getDeclaredField("mMaxHeight");
			 mMaxHeightField.setAccessible(true);
			 maxHeight = (Integer)mMaxHeightField.get(this);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return maxHeight;
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		
		return super.onTouchEvent(event);
	}
		
    /**
     * load icons once
     * @param c
     * @param res
     */
    private synchronized static void
    setBitmaps(Context c, Resources res) {
    	if(fgSelector == null)
			fgSelector = res.getDrawable(R.drawable.fg_selector);
    
    	if(checkedImg == null) {
    		checkedImg = BitmapFactory.decodeResource(res, R.drawable.ic_photo_select); // check mark
	    	redcheckDrawable = new BitmapDrawable(res, checkedImg);
	    	// An alpha of 70 out of 255 gives about 0.27 opacity.
	    	redcheckDrawable.setAlpha(70); //make 30% opaque
	    	mViewPadding = SyveRioAndroid.convertDipsToPixels((int) VIEW_PADDING);
    	}
    	if(uploadedImg == null) {
    		uploadedImg = BitmapFactory.decodeResource(res, R.drawable.item_uploaded);
    	}
    	if(uncheckedImg == null)
    		uncheckedImg = BitmapFactory.decodeResource(res, R.drawable.ic_photo_preselect);
    	if(rawImg == null)
    		rawImg = BitmapFactory.decodeResource(res, R.drawable.icon_raw_sml);
    	if(pic360Img == null)
    		pic360Img = BitmapFactory.decodeResource(res, R.drawable.ic_overlay_360);
    	if(movieReelImg == null)
    		movieReelImg = BitmapFactory.decodeResource(res, R.drawable.ic_overlay_video);
    	if (movieReel360Img == null)
    		movieReel360Img = BitmapFactory.decodeResource(res, R.drawable.ic_overlay_video_360);
    	// Font glyphs rendered as white bitmaps of 50 and 60 dips; onDraw centres one of them when
    	// no image is set.
    	if (videoIconImg == null)
    		videoIconImg = ImageLoader.drawableToBitmap(new IconDrawable(c, Iconify.IconValue.noVideoIcon).colorRes(c, R.color.white).sizeDp(50));
    	if (imageIconImg == null)
    		imageIconImg = ImageLoader.drawableToBitmap(new IconDrawable(c, Iconify.IconValue.noImageIcon).colorRes(c, R.color.white).sizeDp(60));
    	if (queuedImg == null)
    		queuedImg = BitmapFactory.decodeResource(res, R.drawable.upload_pending);
    	if (movieBackground == null)
    		movieBackground = BitmapFactory.decodeResource(res, R.drawable.movie_background);
    	if (shadowBaseImg == null)
    		shadowBaseImg = BitmapFactory.decodeResource(res, R.drawable.picture_shadow);
    	if (smallgraybarImg == null)
    		smallgraybarImg = res.getDrawable(R.drawable.smallgraybar);
    	
    }

    /**
     * uri must be non-null, because its toString is called; it is the key that setImage matches
     * against.
     */
    public final void setImgURI(Uri uri) {
    	mImgURI = uri;
    	String s = "mImgURI set to " + mImgURI.toString();
	}
	
	/**
	 * @return the current image URI.
	 */
	public final String getImgURI() {
		return (mImgURI != null) ? mImgURI.toString() : null;
	}
	/**
	 * set bitmap on a condition that the URI matches our tag
	 * this is for async loading only - do not place any other URI than the final tag
	 * @param imgUri
	 * @param bm
	 */
	public final void setImage(Uri imgUri, Bitmap bm) {
		// Only the bitmap for the current URI is accepted, so an async result that arrives after
		// the view was given another URI is dropped; imgUri must be non-null.
		if(imgUri.equals(mImgURI)) {
			String s = "mImgURI set to " + mImgURI.toString();
			// Goes through this class's setImageBitmap, so displayImg, imgWidth, imgHeight and the
			// matrix are updated too.
			setImageBitmap(bm);
		}
	}
	public final boolean isChecked() {
		return mChecked;
	}
	public final boolean isFavorite() {
		return mIsFavorite;
	}
	public final boolean isQueued() {
		return mQueued;
	}

	public final void set360(boolean b) {
		// Unchanged values cause no redraw; a change repaints only the top-right area sized to
		// pic360Img.
		if(mIs360 != b) {
			mIs360 = b;
			invalidateQuad(REGION_TOPRIGHT, pic360Img);
		}
	}
	public final boolean is360() {
		return mIs360;
	}
	
	
	/**
	 * Works out where an icon of bitmap b sits for the given region and invalidates only that
	 * area; b must be non-null. Example: width 200, pad 16 and a 32-pixel-wide icon at
	 * REGION_TOPRIGHT give l = 200 - 32 - 16 = 152 and r = 184.
	 */
	private void invalidateQuad(int QUAD, Bitmap b) {
		// extract these menial variables to avoid repeat queries
		int l, t, r, b2, w, h;
		w = getWidth();
		h = getHeight();
		int pad = (int) mViewPadding;
		switch(QUAD) {
		case REGION_TOPLEFT:
			l = pad;
    		t = pad;
    		r = pad + b.getWidth();
    		b2 = t + b.getHeight();
			break;
		case REGION_TOPRIGHT:
    		// topright quad
    		l = w - b.getWidth() - pad;
    		t = pad;
    		r = w - pad;
    		b2 = t + b.getHeight();
			break;
		case REGION_BOTTOMLEFT:
    		// bottomleft quad
    		l = pad;
    		t = h - b.getHeight() - pad;
    		r = pad + b.getWidth();
    		b2 = h - pad;
			break;
		case REGION_SHADOW:
	    		l = 0;
	    		t = h - b.getHeight();
	    		r = b.getWidth();
	    		b2 = h;
				break;
		case REGION_BOTTOM:
	    		// pad + 28 is both the left edge and the gap between the bottom edge and the
	    		// view's bottom: with pad 16, h 200 and a 20-pixel icon, l = 44, t = 136 and b2 =
	    		// 156.
	    		l = pad + 28;
	    		t = h - b.getHeight() - l;
	    		r = l + b.getWidth();
	    		b2 = h - l;
				break;
		case REGION_TOP:
			t = pad;
			b2 = t + b.getHeight();
			l = pad + 28;
			r = l + b.getWidth();
			break;
		case REGION_CENTER:
	    		l = pad;
	    		t = pad;
	    		r = pad + b.getWidth()/2;
	    		b2 = t + b.getHeight()/2;
				break;
		default:
			// bottom right quad
    		l = w - b.getWidth() - pad;
    		t = h - b.getHeight() - pad;
    		r = w - pad;
    		b2 = h - pad;
			break;
		}
    	invalidate(l, t, r, b2);
    	
	}
	
	/**
	 * The checkmark is painted only while multiselect is also on.
	 */
	public final void setChecked(boolean b) {
		if(mChecked != b) {
			mChecked = b;
			invalidateQuad(REGION_TOPLEFT, checkedImg);
		}
	}
	/**
	 * Focus redraws the whole view, because the selector covers its full bounds.
	 */
	public final void setFocused(boolean b) {
		if(mFocused != b) {
			mFocused = b;
			invalidate();
		}
	}
	/**
	 * Unlike the other setters, this one invalidates even when the value has not changed.
	 */
	public final void setFavorite(boolean b) {
		mIsFavorite = b;
		invalidateQuad(REGION_TOP, checkedImg);
	}
	
	/**
	 * mIsFavorite, mUploaded, mIs360 and multiselectEnabled keep their values; every other overlay
	 * flag is cleared and the whole view is redrawn.
	 */
	public final void clearFlags() {
		mMovieReel = false;
		mVideoIcon = false;
		mShadow = false;
		mRaw = false;
		mChecked = false;
		mGeotag = false;
		mFocused = false;
		mQueued = false;
		invalidate();
	}
	
	public final void setRaw(boolean b) {
		if(mRaw != b) {
			mRaw = b;
			invalidateQuad(REGION_TOPRIGHT, rawImg);
		}
	}

	/**
	 * The reel bitmap is chosen from mIs360 at call time, so call set360 first when both change;
	 * the centre area of the placeholder icon is repainted as well.
	 */
	public final void setMovieReel(boolean b) {
		if(mMovieReel != b) {
			mMovieReel = b;
			mVideoIcon = b;
			
			// use the 360 reel icon for 360 movies
			invalidateQuad(REGION_BOTTOMLEFT, mIs360 ? movieReel360Img : movieReelImg);
			invalidateQuad(REGION_CENTER, videoIconImg);
		}
	}
	
	public final void setGeotag(boolean b) {
		if(mGeotag != b) {
			mGeotag = b;
			invalidate();
		}
	}
	public final void setMultiselect(boolean b) {
		if(multiselectEnabled != b) {
			multiselectEnabled = b;
			invalidateQuad(REGION_TOPLEFT, uncheckedImg); // selectable = checkbox for now
		}
	}
	public final void setUploaded(boolean b) {
		if(mUploaded != b) {
			mUploaded = b;
			invalidateQuad(REGION_TOPRIGHT, uploadedImg);
		}
	}
	public final void setQueued(boolean b) {
		if(mQueued != b) {
			mQueued = b;
			invalidateQuad(REGION_BOTTOM, queuedImg);
		}
	}
	
	/**
	 * Until onDraw has built shadowImg there is nothing to size the region from, so no redraw is
	 * requested.
	 */
	public final void setShadow(boolean b) {
		if(mShadow != b) {
			mShadow = b;
			if(shadowImg != null)
				invalidateQuad(REGION_BOTTOM, shadowImg);
		}
	}	
	
	public final void clearUploaded() {
		setUploaded(false);
	}
	public final boolean isUploaded() {
		return mUploaded;
	}
	
	/**
	 * @return the bitmap drawable loaded by the image view
	 */
	public final Bitmap getImageBitmap() {
		return displayImg.get();
	}
	
	@Override
	public void setScaleType(ScaleType st) {
		super.setScaleType(st);
		mScaleType = st;
	}
	

	// explicit set - so you can be explicit
	public static void setFreeable(boolean b, String requester) {
		allowFree = b;
	}
	public static boolean allowFree() {
		return allowFree;
	}
	
	
	/**
	 * Frees only when freeing is allowed and the view's tag is an ImageTrack: that image's
	 * thumbnail entry is flushed first, then the bitmap is freed; otherwise the bitmap is left
	 * alone.
	 */
	private void freeBitmap(Bitmap bm) {
		if(bm == null)
			return;
		Object tag = this.getTag();
		if(allowFree() && tag != null) {
			if(tag instanceof ImageTrack) {
				ImageTrack it = (ImageTrack) tag;
				if(bm != null) {
					ImageLoader.flushThumbnail(it.imageid);
					ImageLoader.freeBitmap(bm);
				}
			}
		}
	}

	@Override
	public void setImageBitmap(Bitmap b) {
		// Read before super replaces the drawable, so the previous bitmap can still be freed.
		Bitmap oldBm = getImageBitmap();
		 
		super.setImageBitmap(b);
		
		// with a draw listener, re-setting the same bitmap is a no-op
		if(drawListener != null) {
			if(b != null && oldBm == b)
				return;
		}

		// A null bitmap zeroes the size, frees the old bitmap and clears drawComplete so that
		// visibility checks ask for a reload.
		if(b == null) {
			displayImg = new SoftReference<Bitmap>(null);
			imgWidth = 0;
			imgHeight = 0;
			// free the old bitmap
			freeBitmap(oldBm);
			
			drawComplete = false;
			this.invalidate();
		} else {
			drawComplete = true;
			displayImg = new SoftReference<Bitmap>(b);
			
			imgWidth = b.getWidth();
			imgHeight = b.getHeight();
			configureMatrix(); // this is needed for dynamic views to work right
			this.invalidate();
			// Until the next setFrame, setOrientation only records the rotation instead of
			// rebuilding the matrix.
			haveFrame = false;
		}
	}

    public void doAnimation() {
    }
    
  @Override
  protected boolean setFrame(int l, int t, int r, int b) {
	  boolean changed = false;
	  changed = super.setFrame(l, t, r, b);
	  haveFrame = true;
	  
	   if(changed) {
		   int winWidth = getWidth();
		   int winHeight = getHeight();
		   
			if(configureMatrix()) {
				int w = winWidth;
				int h = winHeight;
				w = Math.min(w, (int)(imgWidth * scale) + getPaddingLeft() + getPaddingRight());
				h = Math.min(h, (int)(imgHeight * scale) + getPaddingTop() + getPaddingBottom());
				// the frame bottom follows the scaled image height
				b = t + h;
				
				changed = true;
				// redraw
				this.invalidate();
			}
        }
	  	// The rectangle is two pixels wide at x 0 and spans this pass's top and bottom; b is the
	  	// scaled bottom when a matrix was configured.
	  	frame = new Rect(0, t, 2, b);

	   return changed;
   }
  
  // the normalized config matrix - will leave you with the scale factor and the correct relative
  // rect
  public final boolean configureMatrix() {
	  boolean b = false;
	  // no other transformation (local or global) will work - it's the only one that makes a matrix
	  if(mScaleType == ScaleType.MATRIX) {
		  Drawable drawable = getDrawable();
		  if (drawable != null) {
			  // dynamic rect bounds
			  int winWidth, winHeight;
			  winWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			  winHeight = getHeight() - getPaddingTop() - getPaddingBottom();
				
			 if(imgWidth != 0 || imgHeight != 0) {
				 // scale dynamically
				 if(cropInside) {
					 scale = Math.min(winWidth / (float)imgWidth, winHeight / (float)imgHeight);
				 } else {
					 scale = (degrees == 90 || degrees == 270) ? 
							 Math.max(winWidth / (float)imgHeight, winHeight / (float)imgWidth) :
							 Math.max(winWidth / (float)imgWidth, winHeight / (float)imgHeight);
				 }
				 // get a matrix (necessary)
				 matrix = new Matrix();
				 matrix.setTranslate(1.0f, 1.0f);
				 // At scale 1 with no rotation the image is only moved by one pixel and not
				 // centred, and dirty is left as it was.
				 if(scale == 1.f && degrees <= 0) {
					 setImageMatrix(matrix);
					 b = true;
				 } else {
					 // set scale
					 matrix.setScale(scale, scale, imgWidth/2.f, imgHeight/2.f);
					 
					 if(degrees > 0) {
						 matrix.postRotate(degrees, winWidth/2.f, winHeight/2.f);
					 }
					 RectF r = new RectF(0, 0, imgWidth, imgHeight);
					 
					 matrix.mapRect(r); // side effect
					 // center the mapped rect in the window
					float top = (winHeight - r.height()) / 2 - r.top;
					float left = (winWidth - r.width()) / 2 - r.left;
					
					matrix.postTranslate(left, top);
					
					setImageMatrix(matrix);
					dirty = false;
					b = true;
				}
			 }
		  }
	  }
	  return b;
  }
	public final void setMovieTime(String time) {
		movieTime = time;
	}

	/**
	 * set rasterizer orientation
	 * @param rotation
	 */
	public final void setOrientation(short rotation) {
		// The matrix is rebuilt at once only if there is a drawable and a frame since the last
		// bitmap; otherwise the next setFrame applies the new rotation.
		dirty = true;
		degrees = rotation;
		Drawable drawable = getDrawable();
		if (drawable != null)
			if(haveFrame) // dysfunctionally ugly hackage
				configureMatrix();
	}

	/**
	 * set the state of the scaling method
	 * @param b true for crop inside
	 */
	public final void setCropInside(boolean b) {
		// This does not rebuild the matrix; it takes effect at the next configureMatrix.
		cropInside = b;
	}
	
	  /**
	   * Sets the maximum layout width for this view. The view will not be wider than the layout width. 
	   * @param maxWidth - the maximum layout width
	   */
	  
	  @Override 
	  public void setMaxWidth(int maxWidth) {
		  // onMeasure caps any dimension that is not EXACTLY by mMaxWidth, which stays 0 until
		  // this is called.
		  super.setMaxWidth(maxWidth);
		  mMaxWidth = maxWidth; 
	  }
	  
	  /**  
	   * Sets the maximum layout height for this view. The view will not be taller than the layout height. 
	   * @param maxHeight - the maximum layout height
	   */
	  @Override
	  public void setMaxHeight(int maxHeight) {
		  super.setMaxHeight(maxHeight);
		  mMaxHeight = maxHeight;
	  }
	  
		/**
		 * measure against the drawable's intrinsic size, bounded by the max width and height
		 */
		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int preferredMeasuredWidth = -1;
			int preferredMeasuredHeight = -1;
			
			int pleft = getPaddingLeft();
			int pright = getPaddingRight();
			int pbottom = getPaddingBottom();
			int ptop = getPaddingTop();

			Drawable drawable = getDrawable();
			if(drawable != null) {
				int aw = 0;
				int ah = 0;
				// start with MeasurementSpec ceilings
				int ceilW = View.MeasureSpec.getMode(widthMeasureSpec);
				int ceilH = View.MeasureSpec.getMode(heightMeasureSpec);
				// if ceiling is fixed, dead case
				int ceilWSize = MeasureSpec.getSize(widthMeasureSpec);
				int ceilHSize = MeasureSpec.getSize(heightMeasureSpec);
				// get aspect ratio
				aw = SyveRioAndroid.convertDipsToPixels(drawable.getIntrinsicWidth());
				
				if(ceilW == MeasureSpec.EXACTLY) {
					preferredMeasuredWidth = ceilWSize;  
				} else {
					int maxW;
					if (ceilW == MeasureSpec.AT_MOST)
						maxW = Math.min(ceilWSize, mMaxWidth);
					else // unspec
						maxW = mMaxWidth;
					
					// With no intrinsic width, only the suggested minimum is used.
					if(aw == 0)
						preferredMeasuredWidth = Math.min(getSuggestedMinimumWidth(), maxW);
					else
				    	preferredMeasuredWidth = Math.min(Math.max(aw + pleft + pright, getSuggestedMinimumWidth()), maxW);

					// acceptable upper limit
				    if(preferredMeasuredWidth > maxW)
				    	preferredMeasuredWidth = maxW;
				}
			   
				if(ceilH == MeasureSpec.EXACTLY) {
					preferredMeasuredHeight = ceilHSize;  
				} else {
					int maxH;
					if (ceilH == MeasureSpec.AT_MOST)
						maxH = Math.min(ceilHSize, mMaxHeight);
					else // unspec
						maxH = mMaxHeight;
					
					// get intrinsic height
					ah = SyveRioAndroid.convertDipsToPixels(drawable.getIntrinsicHeight());
					if(ah == 0)  {
						preferredMeasuredHeight = Math.min(getSuggestedMinimumHeight(), maxH);
					} else {
						// res is width over height, so dividing the chosen width by it keeps the
						// drawable's proportions.
						float res = aw/(float)ah;
						preferredMeasuredHeight = (int)(preferredMeasuredWidth / res);
						preferredMeasuredHeight = Math.min(
								Math.max(preferredMeasuredHeight + ptop + pbottom, getSuggestedMinimumHeight()), 
								maxH);	
					}
				}
				
				setMeasuredDimension(preferredMeasuredWidth, preferredMeasuredHeight);
			} else {
				// no drawable
				int dw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
				int dh = getSuggestedMinimumHeight() + getPaddingBottom() + getPaddingTop();
				dw = resolveSize(dw, widthMeasureSpec);
			    dh = resolveSize(dh, heightMeasureSpec);
			    setMeasuredDimension(dw, dh);
			}
		}
		
        @Override
        public void drawableStateChanged() {
        	super.drawableStateChanged();
            // The shared selector takes this view's pressed and focus state before the redraw.
            fgSelector.setState(getDrawableState());
            invalidate();
        }
        
        @Override
        public void jumpDrawablesToCurrentState() {
        	super.jumpDrawablesToCurrentState();
        	fgSelector.jumpToCurrentState();
        }
        @Override
        public void onAttachedToWindow() {
        	super.onAttachedToWindow();
        }
        @Override
        public void onDetachedFromWindow() {
        	super.onDetachedFromWindow();
        	if(drawListener != null)
        		drawListener.onDetached(this);
        	// Cleared so that after reattaching, recomputeVisibility sees the view as undrawn
        	// again.
        	drawComplete = false;
        }
        public void setDrawComplete(boolean val) {
        	drawComplete = val;
        }
        @Override
        public void onWindowSystemUiVisibilityChanged (int visible) {
        	super.onWindowSystemUiVisibilityChanged(visible);
        }
        
        /**
         * Returns whether the value changed. Hiding cancels any pending image loader work for this
         * view, and showing clears drawComplete so the next recomputeVisibility can ask for a
         * draw.
         */
        public boolean setShouldDraw(boolean should) {
        	boolean stateChanged = false;
    		
        	if(isVisible != should) {
        		stateChanged = true;
        		if(!should) {
        			ImageUtils.getImageLoader().viewCancel(this);
        		}
        		else {
        			drawComplete = false;
        		}
        		isVisible = should;
        	}
        	return stateChanged;
        }
    	public boolean shouldDraw() {
    		return isVisible;
    	}
    	
    	/**
    	 * @return whether or not the current visibility rect was recomputed
    	 */
    	public boolean recheckVisibility() {
    		boolean b = false;
    		// frame must already be set by setFrame; getGlobalVisibleRect overwrites r and returns
    		// true when any part is on screen.
    		Rect r = new Rect(frame.left, frame.top, frame.right, frame.bottom);
    		if(getGlobalVisibleRect(r, null)) {
    			drawComplete = false;
    			b = true;
    		}
    		return b;
    	}
    	/**
    	 * Drawn and hidden: tells the listener or drops the bitmap, returns true. Undrawn, shown,
    	 * no bitmap: calls drawAction and returns true, or false without a listener. Undrawn and
    	 * shown with a bitmap: redraws and returns false. Undrawn and hidden: tells the listener
    	 * and returns false. Drawn and shown: returns false.
    	 */
    	public boolean recomputeVisibility() {
    		boolean action;
    		boolean should = shouldDraw();
    		Object tag = getTag();
    		action = true;
    		if(drawComplete) {
    			if(!should) {
    				if(drawListener != null)
    					drawListener.onVisibilityChange(this, false);
    				else
    					setImageBitmap(null);
    				return action;
    			}
    		} else {
				// do we have a bitmap yet?
    			if(should) {
	    			if(getImageBitmap() == null) {
    				if(drawListener == null)
    					return false;
    				drawListener.drawAction(this);
            		return true;
	    			}
	    			invalidate(); // cheap redraw
	    		} else {
	    			// not present, but neither is our bitmap - tell the would be drawer to dismiss itself
					if(drawListener != null)
						drawListener.onVisibilityChange(this, false);
	    		}

    		}
    		return false;
    	}
    	
	  public void setAspectRatio(double ratio) {
	  }
	  
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Visibility is checked before the base layout runs, and only when a listener is there to
		// act on it.
		if(drawListener != null) {
			recomputeVisibility();
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	
	public void setCheckBounds(boolean val) {
		this.checkBounds = val;
	}
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	// The base class draws the bitmap through the matrix; overlays follow in order, and the
    	// focus selector comes last so it covers all of them.
    	super.onDraw(canvas);

    	// draw overlays
    	// extract these menial variables to avoid repeat queries
    	
    	int w = getWidth();
    	int h = getHeight();
    	
    	// Each inset is the view padding plus the shared corner padding.
    	int pl = (int) ( getPaddingLeft() + mViewPadding);
    	int pt = (int) ( getPaddingTop() + mViewPadding);
    	int pr = (int) ( getPaddingRight() + mViewPadding );
    	int pb = (int) ( getPaddingBottom() + mViewPadding );
    	
    	// always to the top right
    	if(mIsFavorite && favImg != null)
    		canvas.drawBitmap(favImg, w - favImg.getWidth() - pr, pt, null);
    	
    	if(mShadow) {
    		// shadowImg is static, so views of different sizes rebuild it in turn; the width w -
    		// (pl + pr) must be positive for createScaledBitmap.
    		if(shadowImg == null || shadowImg.getWidth() != w - (pl + pr) || shadowImg.getHeight() != pb) {
	    		// stretch the static image quad
	    		shadowImg = Bitmap.createScaledBitmap(shadowBaseImg, w - (pl + pr), pb, true);
    		}
    		canvas.drawBitmap(shadowImg, pl, h - shadowImg.getHeight(), null);
    	}
    	// if no image exists, draw broken thumbnail
    	if(!noBrokenImage && getImageBitmap() == null) { 
	    	if (mVideoIcon) {

	    		canvas.drawBitmap(videoIconImg, w/2 - videoIconImg.getWidth()/2, h/2 - videoIconImg.getHeight()/2, null);
	    	} else if (!isAlbum) {
	    		canvas.drawBitmap(imageIconImg, w/2 - imageIconImg.getWidth()/2, h/2 - imageIconImg.getHeight()/2, null);
	    	}
    	}
    	
    	if(mMovieReel) {
    		Bitmap mImg = mIs360 ? movieReel360Img : movieReelImg;
    		
    		// The gray bar spans the full width, from 2 pixels above the reel icon to 2 pixels
    		// below the bottom inset.
    		smallgraybarImg.setBounds(0, h - mImg.getHeight() - pb - 2, w, h - pb+2);
    		smallgraybarImg.draw(canvas);
    		canvas.drawBitmap(mImg, pl, h - mImg.getHeight() - pb, null);
			// new text overlay
			if(movieTime != null) {
				myPainter.getTextBounds(movieTime, 0, movieTime.length(), vidRect);
				
				int t = vidRect.height();
				// Right-aligned pr + 2 pixels from the edge, with the baseline movieTimePadBottom
				// below the top of the reel icon.
				canvas.drawText(movieTime, w - vidRect.width() - pr - 2, h - mImg.getHeight() - pb + movieTimePadBottom, myPainter);
			}
    	}
    	
    	// show this when the overlay is active
    	// single image checkmark
    	if(multiselectEnabled && mChecked) {
    		canvas.drawBitmap(checkedImg, pl, pt, null);
    	}
    	if(multiselectEnabled) { // always draw
    		// The empty box is drawn after the checkmark and at the same spot, so it is painted
    		// over it.
    		canvas.drawBitmap(uncheckedImg, pl, pt, null);
    	}
    	// debug parameters here
    	if(ratio != null && debug && !mMovieReel) {
			myPainter.getTextBounds(ratio, 0, ratio.length(), vidRect);
			canvas.drawText(ratio, w - vidRect.width() - movieTimePadRight, h - vidRect.height() + movieTimePadBottom, myPainter);
    	}
    	// In the top-right corner the 360 badge takes precedence over the raw badge.
    	if(mIs360) {
    		canvas.drawBitmap(pic360Img, w - pic360Img.getWidth() - pr, pt, null);
    	} else if(mRaw) {
    		canvas.drawBitmap(rawImg, w - rawImg.getWidth() - pr, pt, null);
    	}
    	if(mFocused) {
    		// The state is set again here because the selector is shared, and another view may
    		// have changed it since.
    		fgSelector.setState(getDrawableState());
    		fgSelector.setBounds(0, 0, w, h);
    		fgSelector.draw(canvas);
    	}
    }
}
