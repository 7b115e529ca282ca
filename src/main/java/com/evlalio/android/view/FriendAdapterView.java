/*
 * Keeps the adapter, its item count and a layout-in-progress flag where subclasses can read them.
 * The item count is cached so getCount never calls the adapter. It is refreshed by setAdapter and
 * by an observer registered on the current adapter, and each refresh requests a layout. Each
 * layout pass hands the work to the subclass's layoutChildren.
 */
package com.evlalio.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * AdapterView whose adapter, item count and layout state its subclasses can reach. The item count
 * follows the adapter's data set; layoutChildren runs on every layout with layout requests blocked.
 */
public abstract class FriendAdapterView<T extends Adapter> extends AdapterView<T> {
    /**
     * Null until setAdapter gets a non-null adapter; the observer reads it when the data set
     * changes.
     */
    protected T mAdapter;
    /**
     * Cached copy of mAdapter.getCount(), 0 with no adapter; getCount returns this, so it is only
     * as fresh as the last setAdapter or observer callback.
     */
    protected int mItemCount;
    /**
     * True only while layoutChildren runs from onLayout, so subclasses can tell layout-time work
     * apart from other calls.
     */
    protected boolean mBlockLayoutRequests;
    protected int mAnimationDuration = 400;

    /**
     * One observer instance, so setAdapter can unregister exactly what it registered.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Null-checked because an old adapter can still report a change while mAdapter points
            // at the replacement or at null.
            mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is treated like a changed one: recount, then relayout.
            onChanged();
        }
    };

    public FriendAdapterView(Context context) {
        super(context);
    }

    public FriendAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FriendAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public T getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(T adapter) {
        // Unregister from the outgoing adapter first, so its later changes no longer reset the
        // count or request layouts for this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        // The count is taken now rather than waiting for a callback; a null adapter gives 0 items.
        mItemCount = adapter == null ? 0 : adapter.getCount();
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        // A layout is requested even when the same adapter is set again.
        requestLayout();
    }

    @Override
    public int getCount() {
        return mItemCount;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The base class lays out first; the subclass then places the children.
        super.onLayout(changed, l, t, r, b);
        mBlockLayoutRequests = true;
        // A plain layout pass uses delta 0 and no animation; the changed flag from onLayout is
        // passed through.
        layoutChildren(0, false, changed);
        mBlockLayoutRequests = false;
    }

    protected abstract void layoutChildren(int delta, boolean animate, boolean changed);

    /** Releases the pressed state of every child. */
    protected void dispatchUnpress() {
        for (int i = 0; i < getChildCount(); i++) {
            // Only direct children are released.
            getChildAt(i).setPressed(false);
        }
    }

    /** Redraws the selection after it moved. */
    protected void updateSelector() {
        invalidate();
    }
}
