/*
 * Widens computeVerticalScrollOffset from protected to public so other code can read the list's
 * scroll offset; every other behaviour is the ListView's.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView whose vertical scroll offset can be read from outside.
 */
public class ScrollListView extends ListView {

	public ScrollListView(Context context) {
		super(context);
	}

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only the access changes; the value comes from ListView unchanged.
	 */
	@Override
	public int computeVerticalScrollOffset() {
		return super.computeVerticalScrollOffset();
	}
}
