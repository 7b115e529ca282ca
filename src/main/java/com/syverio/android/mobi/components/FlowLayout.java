package com.syverio.android.mobi.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.syverio.android.mobi.media.ImageLoader;

/**
 * Lays its children out left to right in rows, starting a new row when the next child does not
 * fit. Holds the tiles of a gallery row and tells them whether they are on screen.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

		int x = 0;
		int rowHeight = 0;
		int height = 0;
		int usedWidth = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildInRow(child, maxWidth);
			int cw = child.getMeasuredWidth() + marginW(child);
			int ch = child.getMeasuredHeight() + marginH(child);
			if (x > 0 && x + cw > maxWidth) {
				height += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			x += cw;
			usedWidth = Math.max(usedWidth, x);
			rowHeight = Math.max(rowHeight, ch);
		}
		height += rowHeight;

		int w = (widthMode == MeasureSpec.EXACTLY) ? MeasureSpec.getSize(widthMeasureSpec)
				: resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int h = resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	private void measureChildInRow(View child, int maxWidth) {
		LayoutParams lp = child.getLayoutParams();
		int availW = (maxWidth == Integer.MAX_VALUE) ? 0 : maxWidth - marginW(child);
		int wSpec;
		if (lp != null && lp.width >= 0) {
			wSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
		} else if (availW > 0) {
			// match_parent children (the tiles) take their own minimum/maximum width
			wSpec = MeasureSpec.makeMeasureSpec(availW, MeasureSpec.AT_MOST);
		} else {
			wSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		int hSpec;
		if (lp != null && lp.height >= 0) {
			hSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else {
			hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(wSpec, hSpec);
	}

	private static int marginW(View child) {
		LayoutParams lp = child.getLayoutParams();
		return (lp instanceof MarginLayoutParams) ? ((MarginLayoutParams) lp).leftMargin + ((MarginLayoutParams) lp).rightMargin : 0;
	}

	private static int marginH(View child) {
		LayoutParams lp = child.getLayoutParams();
		return (lp instanceof MarginLayoutParams) ? ((MarginLayoutParams) lp).topMargin + ((MarginLayoutParams) lp).bottomMargin : 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int cw = child.getMeasuredWidth() + marginW(child);
			int ch = child.getMeasuredHeight() + marginH(child);
			if (x > 0 && x + cw > maxWidth) {
				y += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			int left = getPaddingLeft() + x;
			int top = getPaddingTop() + y;
			if (child.getLayoutParams() instanceof MarginLayoutParams) {
				MarginLayoutParams mlp = (MarginLayoutParams) child.getLayoutParams();
				left += mlp.leftMargin;
				top += mlp.topMargin;
			}
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += cw;
			rowHeight = Math.max(rowHeight, ch);
		}
	}

	/**
	 * Called while the list scrolls, with the top of this layout's row in the list. Tiles that
	 * came on screen are asked to draw and tiles that left it drop their image.
	 *
	 * @param top         top of the row in the list
	 * @param scrollState 0: no scroll, 1: moved up, -1: moved down
	 * @param index       index of the row among the visible list children
	 */
	public void onScroll(int top, int scrollState, int index, ImageLoader imageLoader) {
		// offset of this layout inside its row, and the height of the list
		int offset = 0;
		int listHeight = -1;
		View v = this;
		while (v.getParent() instanceof View) {
			View parent = (View) v.getParent();
			if (parent instanceof AbsListView) {
				listHeight = parent.getHeight();
				break;
			}
			offset += v.getTop();
			v = parent;
		}
		if (listHeight < 0) {
			return;
		}

		boolean changed = false;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (!(child instanceof OverlayImageView)) {
				continue;
			}
			OverlayImageView ov = (OverlayImageView) child;
			int childTop = top + offset + child.getTop();
			int childBottom = top + offset + child.getBottom();
			boolean visible = childBottom > 0 && childTop < listHeight;
			if (ov.setShouldDraw(visible) || visible) {
				changed |= ov.recomputeVisibility();
			}
		}
		if (changed && imageLoader != null) {
			imageLoader.wake();
		}
	}
}
