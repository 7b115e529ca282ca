package com.syverio.android.mobi.tileviewer;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.media.ImageLoader;

/*
 * Subclass of the TiledListAdapter for the Gallery View.
 */
public class GalleryTiledListAdapter extends TiledListAdapter {
	private static final boolean D = false;
	private final String TAG = "GalleryTiledListAdapter"; 
	

	/**
	 * Constructor
	 */
	public GalleryTiledListAdapter(Activity eventActivity
			, ImageLoader imageLoader
			, boolean isSingleEvent) {
		
		super(eventActivity, imageLoader);
		
		mIsSingleEvent = isSingleEvent;
		
		if (D) Log.i(TAG, "=== C'tor isSingleEvent?=" + isSingleEvent);
	}

	
	
	
	/**
	 * Basic integer that indicates the number of "blocks" to present in the gridview.
	 */
	// if singleEvent, size returned is 1 row
	// The non-null restriction: events table may move to empty, or be removed; do not null pointer.
	@Override
	public int getCount() {
		int rowCount = 0;
		
		// A single event view always has exactly one row, whatever the list holds.
		if (mIsSingleEvent) {
			rowCount = 1;
		} else {
			// multi event
			if (mEventItemList == null) {
				// A null list is logged and reported as zero rows rather than throwing.
				Log.e(this.TAG, "ERR list cannot be null by this time!");
			} else {
				rowCount = mEventItemList.size();
			}
		}
		if (D) Log.v(TAG, "getCount() returning : " + rowCount);
		return rowCount;
	}


	/*
	 * Returns the block type for the given position: the non-data block for
	 * a SignUpAd item outside single event view, the gallery block otherwise.
	 */
	@Override
	public int getItemViewType(int position) {
		// Returns -1 while the model or item is not ready, 19 for a SignUpAd item outside single
		// event view, and 17 otherwise.
		int viewType = -1;
		
        if (mHomeEventModel == null) {
            Log.w(TAG, "mHomeEventModel not ready");
        } else {
        	
    		EventItem eventItem = mHomeEventModel.getEventItemAt(position);
    		if (eventItem == null) {
    			Log.w(this.TAG, "getItemViewType(" + position 
    					+ ") EventItem not ready");
    		} else {
        		EventItem.DataItemType ndType = eventItem.getDataType();
        		if ( ndType == EventItem.DataItemType.SignUpAd && !mIsSingleEvent) {
                    viewType = 19;
                    if (D) Log.i(TAG, "getItemViewType returns BLOCK_NONDATA_ITEM. SingUpAdd for pos=" + position);
        		} else {
        			viewType = 17;
        		}
        	}
        }

		return viewType;
	}


	/*
	 * ListAdapter override
	 */
	@Override
	public Object getItem(int position) {

		EventItem eventItem = null; 
		if (mIsSingleEvent) {
			eventItem = super.getSingleEventItem();
		} else {
			// multiple event
			if (position < mEventItemList.size()) {
				eventItem = mEventItemList.get(position);
			}
		}

		int numImagesAvail = 0;
		if (eventItem != null) { numImagesAvail = eventItem.getCount(); }
		
    	TiledBlockInfo context = 
    			new TiledBlockInfo(numImagesAvail,FragType.Gallery);
		context.position = 0;
		

		// always the gallery block type
		context.tileBlockType = BLOCK_FLOW_LAYOUT;

		
		// get the title for a TitleBlock, so block can be made visible (non-empty)
		if (eventItem != null && eventItem.getDataType() == EventItem.DataItemType.SetDataType) {
			context.blockTitle = eventItem.getName();
			context.blockDate = eventItem.getEventLabel();
			if(D)Log.d(TAG, "blockTitle = " + context.blockTitle);
		} else {
			context.blockTitle = "";
			context.blockDate = "";
		}
		
		
		return context;
	}

	
	

	/*
	 * Recall a FlowLayout's child images for reuse when view is interred
	 */
	@Override
	public void onRecycled(ViewGroup viewGroup) {
		
		// Only FlowLayoutContainer views are handed to the base recycling; other views are
		// ignored.
		if (viewGroup instanceof FlowLayoutContainer) {
			super.onRecycled(viewGroup);	
		}

	}

	
}
