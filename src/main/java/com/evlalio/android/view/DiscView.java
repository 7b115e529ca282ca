/*
 * Runs a rotary picker: a strip of icons along one edge of the view scrolls with touch, and a
 * large disc beside it shows each item's title and summary in wedge-shaped slices that turn with
 * the strip. All motion is stored in the icon pane's own scroll offset, which onScroll, onFling
 * (through FlingRunnable and trackMotionScroll) and taps (through startUsingDistance) change.
 * updateSelection turns that offset into the selected index sel and the remainder mod. Both panes
 * paint from sel and mod, and any scroll of the icon pane also repaints the disc pane. The side
 * field picks which edge holds the icons and decides the vertical flag, which picks the scroll
 * axis.
 */
package com.evlalio.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Scroller;

import com.evlalio.android.Resource;
import com.evlalio.android.adapter.DiscAdapter;
import com.evlalio.util.Orientation;
import com.evlalio.util.Rotation;
import com.evlalio.util.Side;
import com.evlalio.util.Utils;

public class DiscView extends FriendAdapterView<DiscAdapter> implements GestureDetector.OnGestureListener {
    // Views
	private final IconPane  iPanel;
	private final DiscPane  dPanel;
	
	// Dimensions
	private boolean vertical;
	private Side    side;
	private int     iconSize      = Resource.applyDimenSize(TypedValue.COMPLEX_UNIT_DIP,48);
	private int     discPad       = Resource.applyDimenSize(TypedValue.COMPLEX_UNIT_DIP, 1);
	private int     iconPad       = 0;
	private int     iconOffset    = 0;
	private int     textPad       = Resource.applyDimenSize(TypedValue.COMPLEX_UNIT_DIP, 10);
	/**
	 * iconSize plus iconSpacing is the per-item step used by selection, hit testing and painting,
	 * so both must stay positive for the divisions that use the step.
	 */
	private int     iconSpacing   = Resource.applyDimenSize(TypedValue.COMPLEX_UNIT_DIP, 5);
	private int     discMargin    = Resource.applyDimenSize(TypedValue.COMPLEX_UNIT_DIP, 19);
	
	// Styles
	private int discColor  = Color.LTGRAY, 
	            discStroke = Color.WHITE,
	            discLine   = Color.DKGRAY,
	            ringColor  = Color.WHITE,
	            ringStroke = Color.DKGRAY,
	            selColor   = Color.YELLOW;
	private Bitmap discImage, ringImage;
	private Typeface titleFont   = Typeface.DEFAULT_BOLD, 
	                 summaryFont = Typeface.DEFAULT;
	private int      titleColor  = Color.BLACK,
	                 summaryColor= Color.DKGRAY,
	                 titleSize   = Resource.applyDimenSize(TypedValue.COMPLEX_UNIT_SP,14),
	                 summarySize = Resource.applyDimenSize(TypedValue.COMPLEX_UNIT_SP,13);
	
	private boolean clickToCenter;
	private int     sel;     		// Selected index
	private int     scroll;  		// Total scroll distance
	/**
	 * Java's remainder keeps the sign of the scroll, so mod lies strictly between minus and plus
	 * the whole strip length; the panes use mod % step as the part of the current icon already
	 * scrolled past.
	 */
	private int     mod;     		// Paint offset
	private int     touchItem;      // On-touch selected item.
	private boolean discClick;      // On-touch disc selected.

	/**
	 * Set only at the end of createContent; requestLayout checks it so that calls arriving before
	 * the panes exist skip updateSelection and the pane invalidations.
	 */
	private boolean initialized;
	
    private final FlingRunnable flinger = new FlingRunnable();
    /**
     * run clears this at the start of each frame and stops reposting if it is set by the time
     * trackMotionScroll returns.
     */
    private boolean             mShouldStopFling;
    private boolean             mShouldCallbackDuringFling = true;
    private GestureDetector     gestures;
    
    
	/**
	 * The panes must exist before createContent adds them; side starts at LEFT, so vertical starts
	 * false and the icons form a column scrolled along Y.
	 */
	public DiscView(final Context context) {
		super(context);
		iPanel       = new IconPane(context);
		dPanel       = new DiscPane(context);
		gestures     = new GestureDetector(getContext(), this);
		side         = Side.LEFT;
		vertical     = side == Side.TOP || side == Side.BOTTOM;
		createContent();
	}

	
	public DiscView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		iPanel    = new IconPane(context);
		dPanel    = new DiscPane(context);
		gestures  = new GestureDetector(getContext(), this);
		side      = Side.LEFT;
		vertical  = side == Side.TOP || side == Side.BOTTOM;
		createContent();
	}

	public DiscView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		iPanel   = new IconPane(context);
		dPanel   = new DiscPane(context);
		gestures = new GestureDetector(getContext(), this);
		side     = Side.LEFT;
		vertical = side == Side.TOP || side == Side.BOTTOM;
		createContent();
	}


	public DiscView(final Context context, final DiscAdapter adapter) {
		super(context);
		iPanel            = new IconPane(context);
		dPanel            = new DiscPane(context);
		gestures          = new GestureDetector(getContext(), this);
		side              = Side.LEFT;
		vertical          = side == Side.TOP || side == Side.BOTTOM;
		createContent();
		setAdapter(adapter);
	}


	/**
	 * The disc goes in at index 0 and the icons at index 1, so the icon pane is drawn over the
	 * disc pane where they overlap; addViewInLayout adds them without asking for a new layout
	 * pass.
	 */
	private void createContent() {
		// Disc Painting Layer 
		addViewInLayout(dPanel, 0, generateDefaultLayoutParams());
		
		// Icon Rotor
		addViewInLayout(iPanel, 1, generateDefaultLayoutParams());
		
		setBackgroundColor(Color.GRAY);
		
		initialized = true;
	}

	@Override
    public View getSelectedView() {
        return null;
    }


    @Override
    public void setSelection(int position) {
    }


    /**
     * Worked example with 5 items and step 50 (strip length 250): scroll 120 gives mod 120 and sel
     * 2; scroll -120 gives mod -120, which is not above -50, so sel is -2 + 5 = 3; scroll -30
     * truncates to 0. The result then goes through Utils.clamp with the bounds 0 and count-1, and
     * an empty adapter resets sel and mod to 0.
     */
    private void updateSelection() {
		scroll = vertical ? iPanel.getScrollX() : iPanel.getScrollY();
		final int step = iconSize+iconSpacing, len = getCount()*step;
		if (len == 0) {
			sel = mod = 0;
			return;
		}
		sel = Utils.clamp(0, getCount()-1,
				(mod=scroll%len) > -step ? mod/step : mod/step+getCount());
	}
	
	
	public int getSelection() {
		return sel;
	}


	@Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final int paddingLeft   = getPaddingLeft();
        final int paddingTop    = getPaddingTop();
        final int paddingRight  = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        final int width         = r - l - paddingLeft - paddingRight;
        final int height        = b - t - paddingTop  - paddingBottom;
        
		// The icon pane takes a band iconSize + iconPad + iconOffset thick on the chosen side and
		// the disc pane takes the rest; for LEFT with no padding and a 48 px band, icons get x
		// 0..48 and the disc gets 48..width.
		switch (side) {
			case TOP: {
				final int iDiv = paddingTop+iconSize+iconPad+iconOffset;
				iPanel.layout(paddingLeft, paddingTop, paddingLeft+width, iDiv);
				dPanel.layout(paddingLeft, iDiv, paddingLeft+width, paddingTop+height);
			} break;
			
			case RIGHT: {
				final int iDiv = paddingLeft+width-iconSize-iconPad-iconOffset;
				iPanel.layout(iDiv, paddingTop, paddingLeft+width, paddingTop+height);
				dPanel.layout(paddingLeft, paddingTop, iDiv, paddingTop+height);
			} break;
			
			case BOTTOM: {
				final int iDiv = paddingTop+height-iconSize-iconPad-iconOffset;
				iPanel.layout(paddingLeft, iDiv, paddingLeft+width, paddingTop+height);
				dPanel.layout(paddingLeft, paddingTop, paddingLeft+width, iDiv);
			} break;
			
			default: {
				final int iDiv = paddingLeft+iconSize+iconPad+iconOffset;
				iPanel.layout(paddingLeft, paddingTop, iDiv, paddingTop+height);
				dPanel.layout(iDiv, paddingTop, paddingLeft+width, paddingTop+height);
			}
		}
		
		// The selection is recomputed after the children get their new sizes.
		super.onLayout(changed, l, t, r, b);
		updateSelection();
	}
	
	
	@Override
	protected void layoutChildren(final int delta, final boolean animate, final boolean changed) {
		// no-op; children are laid out in onLayout
	}
	
	
	// ===================== Properties =========================================
	
	public void setOrientation(final Orientation orientation) {
		// The switch goes through setIconSide, which updates vertical and moves the scroll onto
		// the new axis; an orientation that already fits the current side leaves the view
		// unchanged.
		final boolean vert = orientation == Orientation.VERTICAL;
		if (!vert) {
			if (side != Side.LEFT && side != Side.RIGHT)
				setIconSide(Side.LEFT);
		}
		else {
			if (side != Side.TOP && side != Side.BOTTOM)
				setIconSide(side = Side.BOTTOM);
		}
	}
	
	public Orientation getOrientation() {
		return vertical ? Orientation.VERTICAL : Orientation.HORIZONTAL;
	}

	public Side getIconSide() {
        return side;
    }

    /**
     * Keeps vertical in step with side: TOP and BOTTOM make it true, LEFT and RIGHT make it false,
     * and any other value returns with no change.
     */
    public void setIconSide(final Side side) {
        final boolean vert = vertical;
        switch (side) {
			case TOP:
			case BOTTOM:
				vertical = true; 
				break;
				
			case LEFT:
			case RIGHT:
				vertical = false;
				break;
				
			default:
				return;
        }
        this.side = side;
        
        // When the axis flips, the scroll moves from one axis to the other, for example scrollY
        // 120 becomes scrollX 120, so the selection and the partial offset carry over to the new
        // orientation.
        if (vert != vertical) 
        	iPanel.scrollTo(iPanel.getScrollY(), iPanel.getScrollX());
        
        requestLayout();
    }
    
	@Override
	public void requestLayout() {
		// Returns with no effect while mBlockLayoutRequests is set; otherwise the selection is
		// recomputed and both panes are repainted along with the layout request.
		if (mBlockLayoutRequests)
			return;

		super.requestLayout();
		
		if (initialized) {
			updateSelection();
			iPanel.invalidate();
			dPanel.invalidate();
		}
	}
	
	
	public boolean isClickToCenter() {
		return clickToCenter;
	}


	public void setClickToCenter(boolean clickToCenter) {
		this.clickToCenter = clickToCenter;
	}


	public void setIconSpacing(int spacing) {
    	iconSpacing = spacing;
    }
    
    public int getIconSpacing() {
    	return iconSpacing;
    }
    
    /**
     * No layout or redraw is requested here; the new size takes effect at the next layout, which
     * also recomputes the selection step.
     */
    public void setIconSize(final int iconSize) {
		this.iconSize = iconSize;
    }
    
    public int getIconSize() {
		return iconSize;
    }
    
    
    // Backgrounds -------
    
	public void setIconsBackground(final Drawable image) {
		iPanel.setBackgroundDrawable(image);
	}


	public void setIconsBackground(final int resource) {
		iPanel.setBackgroundResource(resource);
	}

	public void setIconsBackgroundColor(final int color) {
		iPanel.setBackgroundColor(color);
	}
	
	
	/**
	 * Only this setter asks for a new layout, because the padding changes where onLayout splits
	 * the icon band from the disc.
	 */
	public void setIconsPadding(final int iconPad) {
		this.iconPad = iconPad;
		requestLayout();
	}


	public int getIconsPadding() {
		return iconPad;
	}


	public int getIconsOffset() {
		return iconOffset;
	}


	/**
	 * The offset widens the icon band in onLayout and moves icons across the strip in
	 * IconPane.onDraw, but no layout is requested here.
	 */
	public void setIconsOffset(int iconOffset) {
		this.iconOffset = iconOffset;
	}


	public void setDiscMargin(int discMargin) {
		this.discMargin = discMargin;
	}


	public int getDiscMargin() {
		return discMargin;
	}


	public void setDiscPadding(int discPad) {
		this.discPad = discPad;
	}


	public int getDiscPadding() {
		return discPad;
	}


	public void setTextPadding(final int padding) {
		this.textPad = padding;
	}


	public int getTextPadding() {
		return textPad;
	}


	public void setDiscBackground(final Drawable image) {
		dPanel.setBackgroundDrawable(image);
	}


	public void setDiscBackground(final int resource) {
		dPanel.setBackgroundResource(resource);
	}
	
	
	public void setDiscColor(final int color) {
		discColor = color;
	}
	
	public void setDiscStrokeColor(final int color) {
		discStroke = color;
	}
	
	public void setDiscLineColor(final int color) {
		discLine = color;
	}
	
	
	public void setDiscImage(final Bitmap image) {
		discImage = image;
	}

	/**
	 * Resource id 0 clears the image, so the disc is painted again as a filled and stroked circle
	 * in discColor and discStroke.
	 */
	public void setDiscImage(final int resource) {
		discImage = resource==0 ? null
		                        : Resource.getBitmap(resource);
	}

	
	public void setRingColor(final int color) {
		ringColor = color;
	}
	
	public void setRingStrokeColor(final int color) {
		ringStroke = color;
	}
	
	
	public void setRingImage(final Bitmap image) {
		ringImage = image;
	}

	public void setRingImage(final int resource) {
		ringImage = resource==0 ? null 
		                        : Resource.getBitmap(resource);
	}

	
	
	public int getTitleSize() {
		return titleSize;
	}


	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}


	public int getSummarySize() {
		return summarySize;
	}


	public void setSummarySize(int summarySize) {
		this.summarySize = summarySize;
	}


	public int getTitleColor() {
		return titleColor;
	}


	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}


	public int getSummaryColor() {
		return summaryColor;
	}


	public void setSummaryColor(int summaryColor) {
		this.summaryColor = summaryColor;
	}


	// ============================= Navigation ======================
	
	private boolean moveNext() {
		return false;
	}
	
	
	private boolean movePrevious() {
		return false;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;
		// D-pad left and right are consumed only when the move helper reports true; every other
		// key goes to the superclass.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (movePrevious()) {
	        		playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
	        		handled = true;
				}
				break;
        		
        
        	case KeyEvent.KEYCODE_DPAD_RIGHT:
        		if (moveNext()) {
        			playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
        			handled = true;
        		}
        		break;
        		
            default:
            	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Every event goes to the gesture detector first; UP and CANCEL also release the pressed
		// state of the children.
		final boolean retValue = gestures.onTouchEvent(event);
        switch (event.getAction()) {
        	case MotionEvent.ACTION_UP:
        		onUp();
        		break;
 
        	case MotionEvent.ACTION_CANCEL:
        		onCancel();
        		break;
        }
        return retValue;
	}    
	
	
	/** Releases the pressed state of the children when the finger is lifted. */
    protected void onUp() {
        dispatchUnpress();
    }

    /** Called when a touch event's action is MotionEvent#ACTION_CANCEL. */
    protected void onCancel() {
    	onUp();
    }
	
    
	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		// touchItem is the index that onDown found under the finger, and -1 means the touch fell
		// on neither an icon nor the disc, so the tap is not handled.
		final boolean handled = touchItem >= 0;
		if (handled) {
			if (touchItem == sel)
				performItemClick(this, touchItem, mAdapter.getItemId(touchItem));
			else {
				// This local shadows the scroll field, which stays as it is; the value here is a
				// distance passed to the flinger.
				int scroll;
				if (discClick) {
					// For a disc tap, the sign of the scroll comes from which half of the disc
					// pane was touched, measured along the strip axis.
					final int sign = (int)Math.signum(vertical ? e.getX()-dPanel.getWidth()/2
					                                           : e.getY()-dPanel.getHeight()/2);
					// Worked example with 5 items, sel 1 and touchItem 3: on the positive side ns
					// is 2, so the scroll is +2 steps; on the negative side ns is 5 - 2 = 3, so
					// the scroll is -3 steps, and the disc turns the long way round.
					final int ns = sign > 0 ? touchItem > sel ? touchItem-sel
					                                          : getCount()-(sel-touchItem)
						                    : touchItem > sel ? getCount()-(touchItem-sel)
						                                      : sel-touchItem;
					final int step = iconSize+iconSpacing;
					scroll = vertical ? sign*step*ns
					                  : sign*step*ns;
				}
				else
					scroll = vertical ? (int)(e.getX()-iPanel.getWidth()/2) 
					                  : (int)(e.getY()-iPanel.getHeight()/2);
				
				// For an icon tap, the distance is the tap's offset from the middle of the strip,
				// which brings the tapped icon to the centre. A zero distance, such as a disc tap
				// exactly on the centre line, starts nothing.
				flinger.startUsingDistance(scroll);
				// With clickToCenter set, no click fires while the item scrolls in, and the click
				// comes only from a later tap on the selected item.
				if (!clickToCenter)
					performItemClick(this, touchItem, mAdapter.getItemId(touchItem));
			}
		}
		return handled;
	}
    
	
	// =================== Recognizers & Processor ===================
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float x, final float y) {
		// The velocity is negated so the fling scrolls the same way as onScroll, where the
		// detector's distances are the previous position minus the current one.
		flinger.startUsingVelocity(vertical ? (int)-x : (int)-y);
		return true;
	}

    /**
     * Responsible for fling behavior. use {@link #startUsingVelocity(int)} to
     * initiate a fling. Each frame of the fling is handled in {@link #run()}.
     * A FlingRunnable will keep re-posting itself until the fling is done.
     */
    private class FlingRunnable implements Runnable {

    	/** Tracks the decay of a fling scroll */
        private Scroller mScroller;

	    /** Position reported by mScroller on the previous fling */
        private int mLastFlingPos;

        public FlingRunnable() {
        	mScroller = new Scroller(getContext());
        }

        private void startCommon() {
            // Remove any pending flings
            removeCallbacks(this);
        }

        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0) 
            	return;

            startCommon();

            // Only the change between frames is used, so a negative velocity starts at
            // Integer.MAX_VALUE to leave room to fall inside the 0..MAX_VALUE bounds, and a
            // positive one starts at 0.
            int initialPos = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingPos = initialPos;
            if (vertical)
                mScroller.fling(initialPos, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            else
                mScroller.fling(0, initialPos, 0, initialVelocity, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);

            post(this);
        }

        public void startUsingDistance(int distance) {
            if (distance == 0) 
            	return;
            startCommon();

            // The scroll runs from 0 by the given distance over mAnimationDuration, and run
            // applies it to the icon pane frame by frame.
            mLastFlingPos = 0;
            if (vertical)
                mScroller.startScroll(0, 0, distance, 0, mAnimationDuration);
            else
                mScroller.startScroll(0, 0, 0, distance, mAnimationDuration);

            post(this);
        }

        /**
         * onDown calls this so that a new touch halts any fling or tap animation right away.
         */
        public void stop() {
            removeCallbacks(this);
            endFling();
        }

        private void endFling() {
            /*
             * Force the scroller's status to finished (without setting its
             * position to the end)
             */
            mScroller.forceFinished(true);
        }

        @Override
        public void run() {
        	// An empty adapter ends the fling at once.
        	if (mItemCount == 0) {
        		endFling();
        		return;
        	}

        	mShouldStopFling = false;

        	final Scroller scroller = mScroller;
        	boolean more = scroller.computeScrollOffset();
        	final int x = vertical ? scroller.getCurrX() : scroller.getCurrY();

        	// Each frame applies only the movement since the last frame, through the same path a
        	// drag would use.
        	int delta = x - mLastFlingPos;

        	// Pretend that each frame of a fling scroll is a touch scroll
        	trackMotionScroll(delta);

        	// The runnable reposts itself until the scroller finishes or a stop is requested, and
        	// then forces the scroller to finish.
        	if (more && !mShouldStopFling) {
        		mLastFlingPos = x;
        		post(this);
        	}
        	else
        		endFling();
        }
    }
    
	
	@Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float x, final float y) {
		// Stops the parent from taking over the drag once scrolling has begun.
		getParent().requestDisallowInterceptTouchEvent(true);
		
		if (vertical) 
			iPanel.scrollBy((int)x, 0);
		else
			iPanel.scrollBy(0, (int)y);

		// iPanel.scrollBy already repaints the disc through IconPane.onScrollChanged, and the
		// selection must be current before either pane draws.
		updateSelection(); 
		invalidate();
		return true;
	}


	@Override
	public boolean onDown(final MotionEvent e) {
		// Runs the hit test with anyDown set, which also records whether the press landed on the
		// disc for onSingleTapUp. Returning true keeps the detector reporting the rest of the
		// gesture.
		flinger.stop();
		touchItem = pointToPosition((int)e.getX(), (int)e.getY(), true);
		return true;
	}


	@Override public void  onShowPress(final MotionEvent e)  {}
	@Override public void  onLongPress(final MotionEvent e)  {}


	/** Offset of things on display from side-to-side, top-to-bottom. */
	protected void trackMotionScroll(final int delta) {
		// An empty adapter ignores the scroll.
		if (mItemCount == 0)
			return;
		
		if (vertical)
			iPanel.scrollBy(delta, 0);
		else
			iPanel.scrollBy(0, delta);
		
		updateSelection(); 
		updateSelector();
		// The explicit call repaints the disc even when scrollBy left the offset unchanged and so
		// raised no scroll callback.
		iPanel.onScrollChanged(0, 0, 0, 0);
	}

	public int pointToPosition(final int x, final int y) {
		return pointToPosition(x, y, false);
	}
	
	private int pointToPosition(final int x, final int y, boolean anyDown) {
		final boolean toIcon;
		// The touch counts as on the icons when it falls on the icon pane's side of the edge it
		// shares with the disc.
		switch (side) {
			case TOP:    toIcon = y < iPanel.getBottom(); break;
			case BOTTOM: toIcon = y > iPanel.getTop();    break;
			case RIGHT:  toIcon = x > iPanel.getLeft();   break;
			default:     toIcon = x < iPanel.getRight();  break;
		}
		
		// Only the call made from onDown records where the press landed.
		if (anyDown) 
			discClick = !toIcon;
		
		final int step = iconSize + iconSpacing;
		int ds, cx, cy;
		
		if (toIcon) {
			// ox is where the selected icon's cell starts, measured along the strip: the cell is
			// centred and then shifted back by the part already scrolled.
			final int ox = ((vertical ? iPanel.getWidth()-step
			                          : iPanel.getHeight()-step)>>1)-mod%step;
			final int cp = vertical ? x + iPanel.getLeft()
					                : y + iPanel.getTop();
			
			final int count = getCount(), len = count*step;
			// Worked example with 5 items, step 50, a 300 px strip, mod 0 and sel 2: ox is 125,
			// and a tap at 230 gives (100 + 105) % 250 / 50 = 4, which is two cells past the
			// centre cell.
			if (cp >= ox) {
				ds = ((sel*step + cp-ox)%len)/step;
			}
			else {
				// The same setup with a tap at 60 gives c = 65 / 50 = 1 and then sel - c - 1 = 0,
				// since cells 75..125 and 25..75 hold items 1 and 0.
				int c = ((ox-cp)%len)/step; 
				ds = sel>c ? sel-c-1 
						   : sel+count-c-1;
			}
		}
		else {
			// The disc test moves the point into disc-centred coordinates and checks it against
			// the disc radius.
			cx = x-dPanel.center.x-dPanel.getLeft();
			cy = y-dPanel.center.y-dPanel.getTop();
			if (Math.sqrt(cx*cx+cy*cy) <= dPanel.rad) {
				// theta is the touch angle about the centre, measured from the radial axis that
				// faces the icons (a quarter turn more when vertical). The current rotation,
				// deltaAngle converted to radians, is removed from it. Adding half a slice makes
				// the selected slice cover plus or minus half a slice around that axis.
				final double angfx = vertical ? Math.PI/2 : 0.0,
					         theta = Math.atan2(vertical ? Math.abs(y-dPanel.getTop()-dPanel.center.y) 
		                                                 : y-dPanel.getTop()-dPanel.center.y, 
		                                        vertical ? dPanel.center.x-x+dPanel.getLeft()
		                                                 : Math.abs(dPanel.center.x-x+dPanel.getLeft())) - angfx,
		                     signum = Math.signum(theta),
		                     half = (dPanel.sliceAngle / 2.0),
		                     angle = ((side==Side.LEFT || side==Side.BOTTOM) ? -1 : 1)*(Math.toRadians(dPanel.deltaAngle)+angfx),
		                     angd  = signum*(half + Math.abs(theta-angle));
				// ds is the signed count of slices away from the selected one; reducing it below
				// count lets one add or subtract wrap it into range, for example sel 4 plus 2 in 5
				// items gives 1.
				ds = (int)(angd / dPanel.sliceAngle);
				final int count = getCount();
				if (Math.abs(ds) >= count) ds %= count;
				ds = sel + ds;
				if (ds < 0) ds += count; 
				else if (ds >= count) ds -= count;
			}
			else ds = -1;
		}
		// Returns -1 for a point on the disc pane but outside the disc.
		return ds;
	}
	

	// ======================================================================
	/** Handles rendering of icons.  */
    protected class IconPane extends View {
    	private Rect bounds = new Rect();
		
		public IconPane(Context context) {
			super(context);
			setBackgroundColor(Color.LTGRAY);
		}

		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			// Any change to the icon scroll also repaints the disc, which keeps the two panes in
			// step.
			super.onScrollChanged(l, t, oldl, oldt);
			dPanel.invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final DiscAdapter adapter = getAdapter();
			final int count = adapter.getCount();
			final int step = iconSize+iconSpacing;
			// The canvas is already moved by this view's scroll, so positions include scroll;
			// icons are drawn forward from the selected one until past the visible end, then
			// backward, with indices wrapping at both ends.
			if (vertical) {
				final int right = scroll + getWidth();
				// Worked example: width 300, iconSize 40, step 45 and mod 20 put the selected icon
				// at scroll + 130 - 20 = scroll + 110.
				int x = scroll + ((getWidth()-iconSize)>>1) - mod % step;
				int s = sel;
				while (x < right) {
					bounds.set(x, iconOffset, x+iconSize, iconOffset+iconSize);
					drawIcon(canvas, adapter.getIcon(s), bounds);
					s = s==count-1 ? 0 : s+1;
					x += step;
				}
				// The backward pass starts one step before the selected icon and steps the index
				// back before each draw, so the selected icon is not drawn twice.
				x = scroll + ((getWidth()-iconSize)>>1)-step - mod % step;
				s = sel;
				while (x > scroll-step) {
					s = s<=0 ? count-1 : s-1;
					bounds.set(x, iconOffset, x+iconSize, iconOffset+iconSize);
					drawIcon(canvas, adapter.getIcon(s), bounds);
					x -= step;
				}
			}
			else {
				final int bottom = scroll + getHeight();
				int y = scroll + ((getHeight()-iconSize)>>1) - mod % step;
				int s = sel;
				while (y < bottom) {
					bounds.set(iconOffset, y, iconOffset+iconSize, y+iconSize);
					drawIcon(canvas, adapter.getIcon(s), bounds);
					s = s==count-1 ? 0 : s+1;
					y += step;
				}
				y = scroll + ((getHeight()-iconSize)>>1)-step - mod % step;
				s = sel;
				while (y > scroll-step) {
					s = s<=0 ? count-1 : s-1;
					bounds.set(iconOffset, y, iconOffset+iconSize, y+iconSize);
					drawIcon(canvas, adapter.getIcon(s), bounds);
					y -= step;
				}
			}
		}

		/** Draw the individual icon, supporting both {@link BitmapDrawable} and 
		 *  other derived {@link Drawable}s. */
		private void drawIcon(final Canvas canvas, final Drawable icon, final Rect rect) {
			// A BitmapDrawable has its whole bitmap scaled into the rectangle; other drawables are
			// given the rectangle as bounds, and null icons are skipped.
			if (icon instanceof BitmapDrawable)
				canvas.drawBitmap(((BitmapDrawable)icon).getBitmap(), null, rect, null);
			else if (icon != null) {
				icon.setBounds(rect);
				icon.draw(canvas);
			}
		}
    }
	
	
	/** Handles drawing of the disc. */
    protected class DiscPane extends View {
		/**
		 * rad is the disc radius and rrd is the centre ring radius, both in pixels; rot is the
		 * base rotation in degrees that deltaAngle starts from.
		 */
		private int min, max, rad, rot, rrd;
		private final Paint strokePaint, fillPaint, bitmapPaint;
		private final Point center = new Point();
		/**
		 * Both points are worked out in the unrotated frame at the radial axis facing the icons;
		 * each slice is placed by rotating the canvas around center.
		 */
		private PointF edgePoint = new PointF(), textPoint = new PointF();
		private Align textAlign = Align.LEFT;
		private Rect src, dst, rst;
		/**
		 * sliceAngle is in radians and deltaAngle is in degrees, which is why pointToPosition
		 * converts deltaAngle before comparing them.
		 */
		private double sliceAngle;
		private float deltaAngle;

		public DiscPane(Context context) {
			super(context);
			strokePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setStyle(Style.STROKE);
			fillPaint    = new Paint();
			fillPaint.setStyle(Style.FILL);
			bitmapPaint  = new Paint(Paint.FILTER_BITMAP_FLAG);
			src = new Rect();
			dst = new Rect();
			rst = new Rect();
		}
		
		@Override
		protected void onDraw(final Canvas canvas) {
			final int width = getWidth(), height = getHeight();
			final DiscAdapter adapter = getAdapter();
			final int count = adapter.getCount();
			// Geometry is recomputed on every draw, so size and style changes show up without a
			// layout.
			calcVars(width, height);
			final int step = iconSize + iconSpacing;
			
			/* Disc BG */ {
				// A disc image, when set, replaces the drawn circle and is scaled into the disc's
				// square bounds dst.
				if (discImage == null) {
					fillPaint.setColor(discColor);
					canvas.drawCircle(center.x, center.y, rad, fillPaint);
					
					strokePaint.setColor(discStroke);
					canvas.drawCircle(center.x, center.y, rad, strokePaint);
				}
				else canvas.drawBitmap(discImage, null, dst, bitmapPaint);
			}
			
			// Worked example: a 600 px pane, step 53, title 28 and summary 26 give ssize max(11,
			// 80) = 80, and the integer 600 / 80 = 7, so each slice is pi/7, about 25.7 degrees.
			final int ssize = Math.max(max/step, titleSize + 2*summarySize);
			sliceAngle = Math.PI/(max/ssize);
			final float dd = (float)Math.toDegrees(sliceAngle/2)*(side==Side.RIGHT || side==Side.TOP ? -1 : 1),
						mi = mod % step;
			// Both values are floats, so the disc turns by the scrolled fraction of one slice:
			// with step 50 and mi 25 it turns half a slice past rot.
			deltaAngle = rot + (mi==0 ? 0 : 2*dd/(step/mi));
			
			strokePaint.setTextAlign(textAlign);
			canvas.save();
			// The first pass draws the selected item and those after it; each drawSlice turns the
			// canvas by twice -dd, which is one slice.
			canvas.rotate(deltaAngle, center.x, center.y);
			{
				int i = sel;
				for (double a = Rotation._90.radians; a < Math.PI; a += sliceAngle) {
					drawSlice(canvas, adapter, -dd, i);
					i = i==count-1 ? 0 : i+1;
				}
			}
			canvas.restore();
			
			canvas.save();
			// The second pass starts again from the same rotation, draws the boundary line on the
			// other side of the selected slice, and then walks to earlier items in the opposite
			// direction.
			canvas.rotate(deltaAngle, center.x, center.y);
			{
				drawLine(canvas, dd);
				int i = sel;
				for (double a = Rotation._90.radians+sliceAngle; a < Math.PI; a += sliceAngle) {
					i = i <= 0 ? count-1 : i-1;
					drawSlice(canvas, adapter, dd, i);
				}
			}
			canvas.restore();
			
			// Center Point
			strokePaint.setTextAlign(Align.LEFT); {
				// The centre ring is drawn last so it sits over the slice lines that meet at the
				// centre.
				if (ringImage == null) {
					fillPaint.setColor(ringColor);
					canvas.drawCircle(center.x, center.y, rrd, fillPaint);
					
					strokePaint.setColor(ringStroke);
					canvas.drawCircle(center.x, center.y, rrd, strokePaint);
				}
				else canvas.drawBitmap(ringImage, null, rst, bitmapPaint);
			}
		}
		
		/**
		 * Both text lines are drawn at textPoint in the current rotated frame, and then drawLine
		 * moves the frame on by one full slice.
		 */
		private void drawSlice(final Canvas canvas, final DiscAdapter adapter, final float dd, final int item) {
			strokePaint.setColor(titleColor);
			strokePaint.setTypeface(titleFont);
			strokePaint.setTextSize(titleSize);
			canvas.drawText(adapter.getTitle(item), textPoint.x, textPoint.y, strokePaint);

			strokePaint.setColor(summaryColor);
			strokePaint.setTypeface(summaryFont);
			strokePaint.setTextSize(summarySize);
			// The summary sits one summary text size below the title.
			canvas.drawText(adapter.getSummary(item), textPoint.x, 
					textPoint.y + strokePaint.getTextSize(), strokePaint);
			
			drawLine(canvas, dd);
		}
		
		private void drawLine(final Canvas canvas, final float dd) {
			// Turning half a slice, drawing the radial boundary, and turning another half leaves
			// the frame one slice further on, with the line between two slices.
			canvas.rotate(dd, center.x, center.y);
			strokePaint.setColor(discLine);
			canvas.drawLine(edgePoint.x, edgePoint.y, center.x, center.y, strokePaint);
			canvas.rotate(dd, center.x, center.y);
		}

		private void calcVars(final int width, final int height) {
			min = Math.min(width, height);
			max = Math.max(width, height);
			// len is the pane's size measured away from the icon strip.
			final int len = vertical ? height : width;

			// Worked example with LEFT and a 300 x 400 pane: len 300 is not above min 300, so ff
			// is 1, rrd is 210 and hd is 147.
			final float ff = len>min ? 0.7f : 1.0f;
			rrd = (int)(min*0.7*ff);
			final int hd = (int)(rrd*0.7);
			// Continuing that example, rad = 300 - 19 + 147 = 428, which puts the near rim exactly
			// discMargin from the icon edge once the centre is placed hd beyond the far edge.
			rad  = len - discMargin + hd;
			final int rd = rad - discPad, tp = rd - textPad;
			float ex, ey, tx, ty;
			switch (side) {
				case TOP:
					center.set(width>>1, height+hd);
					
					ex = (float)(center.x + rd*Math.cos(0));
					ey = (float)(center.y + rd*Math.sin(0));
					tx = (float)(center.x + tp*Math.cos(0));
					ty = (float)(center.y + tp*Math.sin(0));
					
					textAlign = Align.RIGHT;
					rot = -Rotation._90.angle;
					break;
				
				case BOTTOM:
					center.set(width>>1, -hd);
					
					ex = (float)(center.x + rd*Math.cos(Math.PI));
					ey = (float)(center.y + rd*Math.sin(Math.PI));
					tx = (float)(center.x + tp*Math.cos(Math.PI));
					ty = (float)(center.y + tp*Math.sin(Math.PI));
					
					textAlign = Align.LEFT;
					rot = -Rotation._90.angle;
					break;
				
				case RIGHT:
					center.set(-hd, height>>1);
					
					ex = (float)(center.x + rd*Math.cos(0));
					ey = (float)(center.y + rd*Math.sin(0));
					tx = (float)(center.x + tp*Math.cos(0));
					ty = (float)(center.y + tp*Math.sin(0));
					
					textAlign = Align.RIGHT;
					rot = 0;
					break;
				
				default:
					// For LEFT the centre is (447, 200) in that example, so the disc's left rim
					// falls at 447 - 428 = 19 and only its left arc is visible.
					center.set(width+hd, height>>1);
					
					ex = (float)(center.x + rd*Math.cos(Math.PI));
					ey = (float)(center.y + rd*Math.sin(Math.PI));
					tx = (float)(center.x + tp*Math.cos(Math.PI));
					ty = (float)(center.y + tp*Math.sin(Math.PI));
					
					textAlign = Align.LEFT;
					rot = 0;
					break;
			}
			// dst and rst are the square bounds that the disc and ring images are scaled into.
			dst.set(center.x-rad, center.y-rad, center.x+rad, center.y+rad);
			rst.set(center.x-rrd, center.y-rrd, center.x+rrd, center.y+rrd);
			edgePoint.set(ex, ey);
			textPoint.set(tx, ty);
		}
	}
    
}
