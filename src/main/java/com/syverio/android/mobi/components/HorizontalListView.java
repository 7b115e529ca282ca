/*
 * Keeps only the on-screen children of a sideways list, laid out left to right from mFirstPosition
 * at mFirstLeft. Touches go through a GestureDetector: drags call scrollByPixels, and flings drive
 * a Scroller that the posted mFlingStep runnable steps frame by frame. scrollByPixels shifts the
 * children and tracks mScrollX, then fill() moves children that left the view into mRecycled, and
 * obtainChild() reuses them as convert views. Data changes and restoreScrollPosition set
 * mPendingScrollX, which the next onLayout applies by rebuilding from item 0 and scrolling to that
 * offset. When a drag or fling ends, the offset is saved into a BaseEventAdapter.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.syverio.android.mobi.adapters.BaseEventAdapter;

import java.util.LinkedList;

/**
 * List that scrolls sideways. Only the children on screen exist; those that scroll off are
 * handed back to the adapter as convert views. With a BaseEventAdapter the scroll position is
 * saved in the adapter and restoreScrollPosition() returns to it.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int mFirstPosition = 0;   // adapter position of child 0
	private int mFirstLeft = 0;       // left edge of child 0
	private int mScrollX = 0;         // distance scrolled from the start
	/**
	 * A value of -1 means nothing is pending; any value of 0 or more makes the next onLayout
	 * rebuild the children and scroll to it.
	 */
	private int mPendingScrollX = -1; // applied at the next layout
	private boolean mDataChanged = false;
	/**
	 * Views removed from the layout, polled one at a time by obtainChild as convert views; a view
	 * here may have shown any position.
	 */
	private final LinkedList<View> mRecycled = new LinkedList<View>();
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			// An earlier pending target, such as one from restoreScrollPosition, is kept;
			// otherwise the rebuild returns to where the user was.
			if (mPendingScrollX < 0) {
				mPendingScrollX = mScrollX;
			}
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Invalidated data is rebuilt from the start rather than from the current offset.
			mDataChanged = true;
			mPendingScrollX = 0;
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling so a touch halts the list; returning true lets the
				// detector go on to report scroll and fling for this gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Keeps a scrolling parent from taking over the gesture once a drag starts.
				getParent().requestDisallowInterceptTouchEvent(true);
				scrollByPixels((int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flings from the current offset with the velocity negated, since a leftward swipe
				// has negative velocity and must grow mScrollX; the right bound is left open here
				// and scrollByPixels caps it.
				mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);
				post(mFlingStep);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Hit-tests by x only; child i is adapter position mFirstPosition + i because the
				// children are kept in position order.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	private final Runnable mFlingStep = new Runnable() {
		@Override
		public void run() {
			// Each frame moves by the scroller's x minus mScrollX, so after scrollByPixels clamps
			// at an end the next step still aims at the scroller's absolute x; when the fling
			// stops the offset is saved.
			if (mScroller.computeScrollOffset()) {
				scrollByPixels(mScroller.getCurrX() - mScrollX);
				post(this);
			} else {
				saveScrollPosition();
			}
		}
	};

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Swapping adapters moves the observer and resets all scroll state; the old adapter's
		// views are dropped from mRecycled so they are never passed as convert views to the new
		// one.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mScroller.forceFinished(true);
		mRecycled.clear();
		removeAllViewsInLayout();
		mFirstPosition = 0;
		mFirstLeft = 0;
		mScrollX = 0;
		mPendingScrollX = -1;
		requestLayout();
	}

	/**
	 * Scrolls back to the position saved in the BaseEventAdapter.
	 */
	public void restoreScrollPosition() {
		// Does nothing for other adapters; the saved x is applied at the next layout, which
		// rebuilds the children.
		if (mAdapter instanceof BaseEventAdapter) {
			mPendingScrollX = ((BaseEventAdapter) mAdapter).getNextX();
			requestLayout();
		}
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first, then the detector sees every event as well; the result is
		// true if either handled it.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		int action = ev.getAction();
		// A drag that ends with no fling running is saved at once; a fling saves from mFlingStep
		// when it stops.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			saveScrollPosition();
		}
		return handled;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		// Rebuild: recycle all children, lay out from item 0 at offset 0, then scroll to the
		// target; scrollByPixels clamps it at both ends, e.g. a saved 900 when the content is only
		// 600 wider than the view ends at 600.
		if (mDataChanged || mPendingScrollX >= 0) {
			int target = (mPendingScrollX >= 0) ? mPendingScrollX : mScrollX;
			mDataChanged = false;
			mPendingScrollX = -1;
			for (int i = 0; i < getChildCount(); i++) {
				mRecycled.add(getChildAt(i));
			}
			removeAllViewsInLayout();
			mFirstPosition = 0;
			mFirstLeft = 0;
			mScrollX = 0;
			fill();
			scrollByPixels(target);
		} else if (changed) {
			// new size: lay the children out again from the same first item
			for (int i = 0; i < getChildCount(); i++) {
				mRecycled.add(getChildAt(i));
			}
			removeAllViewsInLayout();
			// The first item keeps its left edge, so the visible content stays put while items are
			// filled to the new width.
			fillFrom(mFirstPosition, mFirstLeft);
		} else {
			// a child asked for layout: measure and place them again where they are
			int x = mFirstLeft;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				measureChild(child);
				child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
				x += child.getMeasuredWidth();
			}
			fill();
		}
	}

	/**
	 * Moves the content dx pixels to the left (negative: to the right), within the list's ends.
	 */
	private void scrollByPixels(int dx) {
		// Left moves are cut at the start: with mScrollX 30, a dx of -50 becomes -30. Overshoot
		// past the right end is undone afterwards, because the content width is known only once
		// fill() has laid out the last item.
		if (mAdapter == null || dx == 0) {
			return;
		}
		int before = mScrollX;
		if (dx < 0) {
			dx = Math.max(dx, -mScrollX);
		}
		offsetChildren(-dx);
		mScrollX += dx;
		fill();
		// do not scroll past the end
		int count = mAdapter.getCount();
		View last = getChildAt(getChildCount() - 1);
		// Applies only when the last adapter item is laid out and its right edge is inside the
		// view; the shift back covers the gap but never passes the start, so a list narrower than
		// the view stays at offset 0.
		if (last != null && mFirstPosition + getChildCount() == count && last.getRight() < getWidth()) {
			int back = Math.min(getWidth() - last.getRight(), mScrollX);
			offsetChildren(back);
			mScrollX -= back;
			fill();
		}
		if (mScrollX != before) {
			invalidate();
		}
	}

	/**
	 * Children and mFirstLeft move together so that fill() stays in step with the layout.
	 */
	private void offsetChildren(int dx) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetLeftAndRight(dx);
		}
		mFirstLeft += dx;
	}

	/**
	 * Drops the children that left the screen and adds those that came on it.
	 */
	private void fill() {
		int width = getWidth();
		// remove off-screen children on the left
		while (getChildCount() > 0 && getChildAt(0).getRight() <= 0) {
			View child = getChildAt(0);
			// Child 0's right edge is the next child's left edge, which keeps mFirstLeft on the
			// first remaining child.
			mFirstLeft = child.getRight();
			mFirstPosition++;
			mRecycled.add(child);
			removeViewInLayout(child);
		}
		// and on the right
		while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= width) {
			View child = getChildAt(getChildCount() - 1);
			mRecycled.add(child);
			removeViewInLayout(child);
		}
		// All children went off the left; lay out afresh from the item after them.
		if (getChildCount() == 0) {
			fillFrom(mFirstPosition, mFirstLeft);
			return;
		}
		// add on the right
		int count = mAdapter.getCount();
		int right = getChildAt(getChildCount() - 1).getRight();
		int pos = mFirstPosition + getChildCount();
		while (right < width && pos < count) {
			View child = obtainChild(pos, -1);
			child.layout(right, 0, right + child.getMeasuredWidth(), child.getMeasuredHeight());
			right += child.getMeasuredWidth();
			pos++;
		}
		// add on the left
		while (mFirstLeft > 0 && mFirstPosition > 0) {
			mFirstPosition--;
			View child = obtainChild(mFirstPosition, 0);
			mFirstLeft -= child.getMeasuredWidth();
			child.layout(mFirstLeft, 0, mFirstLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	/**
	 * Lays out from first at firstLeft rightwards until the view width is filled or the items run
	 * out. A first past the end after the data shrank snaps to the last item at 0; with an empty
	 * adapter it becomes 0 and adds nothing.
	 */
	private void fillFrom(int first, int firstLeft) {
		int count = mAdapter.getCount();
		if (first >= count) {
			first = Math.max(0, count - 1);
			firstLeft = 0;
		}
		mFirstPosition = first;
		mFirstLeft = firstLeft;
		int right = firstLeft;
		int pos = first;
		while (right < getWidth() && pos < count) {
			View child = obtainChild(pos, -1);
			child.layout(right, 0, right + child.getMeasuredWidth(), child.getMeasuredHeight());
			right += child.getMeasuredWidth();
			pos++;
		}
	}

	/**
	 * An index of -1 appends and 0 prepends; views without layout params get wrap-content width
	 * and full height.
	 */
	private View obtainChild(int position, int index) {
		View convert = mRecycled.poll();
		View child = mAdapter.getView(position, convert, this);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, lp, true);
		measureChild(child);
		return child;
	}

	/**
	 * Width is the child's exact width or unbounded, so items take their natural width;
	 * match_parent height becomes the view's exact height, and wrap becomes at most the view's
	 * height.
	 */
	private void measureChild(View child) {
		LayoutParams lp = child.getLayoutParams();
		int wSpec = (lp.width >= 0) ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int hSpec;
		if (lp.height >= 0) {
			hSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else if (lp.height == LayoutParams.MATCH_PARENT) {
			hSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
		} else {
			hSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
		}
		child.measure(wSpec, hSpec);
	}

	/**
	 * Only a BaseEventAdapter stores the offset; the same value is passed as both arguments.
	 */
	private void saveScrollPosition() {
		if (mAdapter instanceof BaseEventAdapter) {
			((BaseEventAdapter) mAdapter).saveScrollPosition(mScrollX, mScrollX);
		}
	}
}
