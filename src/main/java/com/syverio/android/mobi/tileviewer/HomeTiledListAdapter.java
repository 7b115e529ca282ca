package com.syverio.android.mobi.tileviewer;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.media.ImageLoader;

import java.util.List;

/**
 * Subclass of the TiledListAdapter for the Home view, which picks a tile
 * block layout per event.
 */
public class HomeTiledListAdapter extends TiledListAdapter {

	private static final boolean D = false;
	private final String TAG = "HomeTiledListAdapter";

	/**
	 * Usual c'tor
	 * @param eventActivity
	 */
	public HomeTiledListAdapter(Activity eventActivity, ImageLoader imageLoader) {
		super(eventActivity, imageLoader);
	}



	@Override
	public String myInstance() {
		return "HomeTiledListAdapter";
	}

	/*
	 * The view type is called from EventListView adapter in getView as part of 
	 * creating the view.
	 */
	@Override
	public int getItemViewType(int position) {
       // The media count is fixed at 1 here, so the view type depends only on the event type: 18
       // for type 2, 20 for type 3, otherwise 12. getItem uses the real count, so a 3-item event
       // gets view type 12 but tile type 14.
       int newBlockType = -1;
        EventItem eventItem = null;
        
        eventItem = mHomeEventModel.getEventItemAt(position);
		
        if ( eventItem == null) {
			Log.w(TAG, "getItemViewType(" + position + ") EventItem not ready");
        } else if (eventItem.getDataType() == EventItem.DataItemType.SignUpAd) {
             newBlockType = BLOCK_NONDATA_ITEM;
             if (D) Log.d(TAG, "getItemViewType(" + position + ") - SignUpAd! BLOCK_NONDATA_ITEM");
        } else {
        	int numMediaItems = 1;
    		int eventType = eventItem.getType();
            newBlockType =  getSmartHomeBlockType(numMediaItems, eventType);			// use business rules
	        if (D) Log.d(TAG, "getItemViewType pos=" + position + " blockType=>" + newBlockType + 
	        					" eventType=" + eventType);
        }

		return newBlockType;
	}

	
	/**
	 * Should be the ONLY get inside this class
	 */
	@Override
	public Object getItem(int position) {
		// The position must be within mEventItemList.
		EventItem eventItem = mEventItemList.get(position);
		int eventType = eventItem.getType();
		int tileType = getSmartHomeBlockType(eventItem.getCount(), eventType);
		
		// The array length matches the tile count the chosen block type holds.
		int imageCount = getNumTilesInBlock(tileType);
		TiledBlockInfo context = new TiledBlockInfo(imageCount,FragType.Home);
		
		eventItem.getEventId();
				
		context.imgResIdAry = new int[imageCount];

		context.position = 0;
		context.tileBlockType = tileType;
		context.blockTitle = eventItem.getName();
		context.blockDate = eventItem.getEventLabel();

		return context;
	}

	

	@Override
	public void onRecycled(ViewGroup viewGroup) {
		
		// Only direct OverlayImageView children of a TiledLinearLayout are released to the image
		// loader.
		if (viewGroup instanceof TiledLinearLayout) {
			TiledLinearLayout resetContainer = (TiledLinearLayout)viewGroup;
			Object o = resetContainer.getTag();
			if (D) Log.d(TAG, "onRecycled: DateLabel:" + o);	
			
			// Follow Gallery / Home Screen
			int siz = resetContainer.getChildCount();
        	for (int i = 0; i < siz; i++) {
        		Object child = resetContainer.getChildAt(i);
        		if (child instanceof OverlayImageView) {
		        	imageLoader.viewRecycled((View)child);
        		}
        	}
		} 

		// onRecycled is used by Android when views are discarded and reused to fill new areas
		// .. of the screen as the user scrolls through the list (ListView, GridView, etc).
	}

	/**
	 * Replace an eventlist member object by the given new object at the
	 * correct target position within the "current view" Model vector.
	 * 
	 * @param eventIdTarget
	 * @param newEventItem
	 * @return index of the replaced item, or -1 if not found
	 */
	public int replaceEventItemInList(long eventIdTarget, EventItem newEventItem) {
    	// Replaces in place, keeping list order. Returns -1 when the id is unknown; if the list is
    	// null the found index is still returned although nothing was replaced.
    	int foundItemIndex = mHomeEventModel.getEventItemIndexForId(eventIdTarget);
    	
		if (foundItemIndex != -1) {
			if (D) Log.d(TAG, "replaceEventItemInList @index:" + foundItemIndex);
			List<EventItem> eventList = mHomeEventModel.getEventList();
			if (eventList != null) {
				eventList.set(foundItemIndex, newEventItem);
			}
			
		} else {
			Log.e(TAG, "replaceEventItemInList failed.");
		}	
		
		return foundItemIndex;
	}	
	
	
	/**
	 * Whether the given number of media items is enough to fill the given
	 * tile type.
	 * @return
	 */
	@Override
	protected boolean hasEnoughMediaItems(int aTileType, int aMediaItemCount) {
		// Minimum counts: 12 and 16 need 1, 13 needs 2, 14 and 15 need 3. Any other tile type is
		// never enough.
		boolean enoughMediaItems = false;
		
		if ( aTileType == BLOCK_HOME_SINGLE) {
			if (aMediaItemCount >= 1) {
				enoughMediaItems = true;
			} else {
				enoughMediaItems = false;
			}
		} else if ( aTileType == BLOCK_HOME_DOUBLE) {
			if (aMediaItemCount >= 2) {
				enoughMediaItems = true;
			} else {
				enoughMediaItems = false;
			}
		} else if ( aTileType == BLOCK_HOME_TRIPLE_LEFTBIG || aTileType == BLOCK_HOME_TRIPEL_RIGHTBIG) {
			if (aMediaItemCount >= 3) {
				enoughMediaItems = true;
			} else {
				enoughMediaItems = false;
			}
		} else if ( aTileType == BLOCK_QUINT_TILES_LEFTBIG) {
			if (aMediaItemCount >= 1) {
				enoughMediaItems = true;
			} else {
				enoughMediaItems = false;
			}
		}
		
		return enoughMediaItems;

		
	}    	
	
	/**
	 * Business rules for view layout selections of an individual event, on the
	 * homepage for events.
	 * @param maxImageCount MEDIA not event ID's 
	 * @return
	 */
	private int getSmartHomeBlockType(int maxImageCount ,int eventType) {
		// Event types 2 and 3 map to 18 and 20 regardless of count. Otherwise: 1 gives 12, 2 gives
		// 13, 3 or 4 give 14, and 0 or 5 and more give 16. E.g. 7 items give 16.
		int blockType = BLOCK_HOME_SINGLE;

		if (eventType == 2) {
			blockType = BLOCK_ALBUM_COVER;
		} else if (eventType == 3) {
			blockType = BLOCK_TAG_COVER;
		} else {
	
		
			switch (maxImageCount) {
			case 1:
				blockType = BLOCK_HOME_SINGLE;
				break;
			case 2:
				blockType = BLOCK_HOME_DOUBLE;
				break;
			case 3:
			case 4:
				blockType = BLOCK_HOME_TRIPLE_LEFTBIG;
				break;
			case 0:
			default:
				blockType = BLOCK_QUINT_TILES_LEFTBIG;
				break;
			}
		}
		return blockType;
	}
	
}
