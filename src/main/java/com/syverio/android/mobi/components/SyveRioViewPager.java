/*
 * ViewPager that can turn off swiping, step to the previous or next page with optional
 * wrap-around, report swipes past the first or last page to an OnPageBoundsListener, and let a
 * SlideImageView child keep horizontal drags for itself. The drag start x is recorded on
 * ACTION_DOWN by onInterceptTouchEvent (through checkPageBounds) and by onTouchEvent, and is
 * compared on ACTION_UP in onTouchEvent. The page-stepping methods cast the adapter to
 * ViewImageActivity.ImageViewAdapter and switch the outgoing page's fragment to low resolution
 * before moving.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syverio.android.mobi.activities.ViewImageActivity;
import com.syverio.android.mobi.activities.fragments.ImageViewFragment;

public class SyveRioViewPager extends ViewPager {

	public static final String TAG = "SyveRioViewPager";
	
	public interface OnPageBoundsListener {
		public boolean onSwipeOutAtBegin();
		public boolean onSwipeOutAtEnd();
	}
	
	public class SyveRioPagerListener {
		
	}

	/**
	 * Read only by showPrev and showNext; swipes never wrap.
	 */
	private boolean _looping = false;
	/**
	 * When false the pager neither intercepts nor handles touches, though setCurrentItem still
	 * moves pages.
	 */
	private boolean _scrollEnabled = true;
	
	private OnPageBoundsListener _pageBoundsListener;
	
	/**
	 * Pixel x of the last ACTION_DOWN; onTouchEvent may reset it to 0 after a release that is not
	 * an out-of-bounds swipe.
	 */
	private int _startDragX;
	
	/**
	 * When set, on Honeycomb and later, its result replaces the pager's own onTouchEvent handling.
	 */
	public interface OnTouchListener {
		public boolean onTouchEvent( MotionEvent ev) ;
	}
	
	OnTouchListener _touchListener;
	
	public SyveRioViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	// Pass through the event to the targets
	public void setTouchListener( OnTouchListener otl) {
		_touchListener = otl;
	}
	
	public void setOnPageBoundsListener( OnPageBoundsListener pageBoundsListener) {
		_pageBoundsListener = pageBoundsListener;
	}
	
	public void init() {
	}
	
	public void setLoop( boolean l) {
		_looping = l;
	}
	
	public void setScrollEnable( boolean state) {
		_scrollEnabled  = state;
	}

	@Override
	protected boolean canScroll (View v, boolean checkV, int dx, int x, int y) {
		// Return true if can scroll in dx direction
		boolean rc = false;
		// The class-name prefix match accepts any class whose name starts with SlideImageView's.
		// If the image can scroll by dx, true is returned, so ViewPager leaves the drag to that
		// child; otherwise the stock check runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			String name = v.getClass().getName();
			String s = "Class: " + name;
	
			if (name.startsWith("com.syverio.android.mobi.components.SlideImageView")) {
				SlideImageView siv = (SlideImageView)v;
				rc = siv.canScroll( dx, x, y);
				s = "canScroll imageview: " + rc;
				
				if (rc) {
					return true;
				}
			}
		}
		
		rc = super.canScroll(v, checkV, dx, x, y);
		return rc;
	}
	
	/**
	 * Called from onInterceptTouchEvent so the start x is captured even when a child takes the
	 * ACTION_DOWN and onTouchEvent never sees it; it always returns false.
	 */
	public boolean checkPageBounds( MotionEvent ev) {
		
		// Check for drag past the last image
		final int action = ev.getAction();
		
		final int x = (int) ev.getX();
		
		String s = "checkPageBounds: " + x;
		
		switch (action & MotionEvent.ACTION_MASK) {
		
	    case MotionEvent.ACTION_DOWN:
	    	
	    	s = "checkPageBounds: ACTION_DOWN: " + x;
	        _startDragX = x;	// Only set on ACTION_DOWN
	        break;
		}
		
		return false;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent ev) {
		
		String s = "onTouchEvent: " + _scrollEnabled;
		try {
			if (_scrollEnabled) {
				// Check for drag past the last image
				final int action = ev.getAction();
				
				final int x = (int) ev.getX();
				
				switch (action & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN:
		            _startDragX = x;	// Only set on ACTION_DOWN
		            break;
		            
		        case MotionEvent.ACTION_UP:
		        	s = "onTouchEvent: x=" + x + ", start: " + _startDragX + ", count: " + (getAdapter().getCount() - 1);
		        	
		        	// Example: on the last page, a drag that starts at 500 and is released at 420
		        	// gives 420 + 60 < 500, a left swipe past the end, so the listener is asked; a
		        	// true reply consumes the event.
		        	if (this.getCurrentItem() == getAdapter().getCount() - 1) {
			        	if (x + 60 < _startDragX) {	// Swipe left
			        		if (_pageBoundsListener != null) {
			        			boolean rc = _pageBoundsListener.onSwipeOutAtEnd();
			        			if (rc) {
			        				// Done with processing, complete
			        				return true;
			        			}
			        		}
			        	} else if (this.getCurrentItem() != 0) {	// Swipe other than left
			        		// A release that is not a left swipe clears the start x, unless this
			        		// is also page 0, so the check below still has it.
			        		_startDragX = 0;
			        	}
		        	}
		        	
		        	// Check for start swipe
		        	if (this.getCurrentItem() == 0) {
			        	// Example: on page 0, start 500 and release 580 gives 520 > 500, a right
			        	// swipe past the beginning. With a single page, both checks run on the
			        	// same release.
			        	if (x - 60 > _startDragX) {	// Swipe right
			        		if (_pageBoundsListener != null) {
			        			boolean rc = _pageBoundsListener.onSwipeOutAtBegin();
			        			if (rc) {
			        				// Done with processing, complete
			        				return true;
			        			}
			        		}
			        	} else {	// Swipe other than right
			        		_startDragX = 0;
			        	}
		        	}
		            break;
		            
				}
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && _touchListener != null ? _touchListener.onTouchEvent(ev) : super.onTouchEvent(ev);
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any exception from the block above, such as a missing adapter at ACTION_UP, is
			// printed and the event is reported as unhandled.
			e.printStackTrace();
		}
		return false;
	}
	
	public void showPrev(int current) {
		
		PagerAdapter a = getAdapter();
		String s = "showPrev: " + current;
		
		int position = current - 1;
		// Example: with 5 pages and current 0, looping goes to page 4; without looping nothing
		// changes.
		if (position < 0) {	// Overflow
        	if (_looping) {
        		position = a.getCount() - 1;
        	} else {	// Not looping reqested, just exit
        		return;
        	}
        }
		
        // The cast fails unless the adapter is a ViewImageActivity.ImageViewAdapter; the page
        // being left is unfocused and set to low resolution before the move.
        ImageViewFragment f = (ImageViewFragment)((ViewImageActivity.ImageViewAdapter)a).getFragment(current);
        if (f != null) {
        	f.setFocused(false);
        	f.switchToLowRes();
        }
        setCurrentItem(position);
	}
	
	public void showNext(int current) {
		
		PagerAdapter a = getAdapter();
		String s = "showNext: " + current;
		
		int position = current + 1;
		// Example: with 5 pages and current 4, looping goes to page 0; otherwise the call returns
		// and the page stays.
		if (position >= a.getCount()) {	// Overflow
        	if (_looping) {
        		position = 0;
        	} else {	// Not looping reqested, just exit
        		return;
        	}
        }
        
        ImageViewFragment f = (ImageViewFragment)((ViewImageActivity.ImageViewAdapter)a).getFragment(current);
        if (f != null) {
        	f.setFocused(false);
        	f.switchToLowRes();
        }
        setCurrentItem(position);
	}
	
	public void showItem(int current, int item) {
		PagerAdapter a = getAdapter();
		String s = "showItem: " + item;
        
        int count = a.getCount() ;
    	
        // Only indices at or above the count are rejected, and such calls do nothing; there is no
        // wrap-around.
        if (item < count && current < count) {
        	// Set the old instance to low resolution
        	ImageViewFragment f = (ImageViewFragment)((ViewImageActivity.ImageViewAdapter)a).getFragment(current);
        	if (f != null) {
	        	f.setFocused(false);
	        	f.switchToLowRes();
        	}
        	setCurrentItem(item);
        } 
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Runs before the scroll check, so the drag start is recorded even while swiping is
		// disabled.
		checkPageBounds(ev);
		
		if (_scrollEnabled) {
			return super.onInterceptTouchEvent(ev);
		} else {
			return false;
		}
	}
	
	/**
	 * Lets other code fire the end-of-pages callback directly; it returns false when no listener
	 * is set.
	 */
	public boolean onSwipeOutAtEnd() {
		
		boolean rc = false;
		
		if (_pageBoundsListener != null) {
			rc = _pageBoundsListener.onSwipeOutAtEnd();
		} 
		
		return rc;
	}
	
	/**
	 * Same as onSwipeOutAtEnd, but for the first page.
	 */
	public boolean onSwipeOutAtBegin() {
		boolean rc = false;
		
		if (_pageBoundsListener != null) {
			rc = _pageBoundsListener.onSwipeOutAtBegin();
		} 
		
		return rc;
	}
}
