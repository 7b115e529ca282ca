package com.syverio.android.mobi.tileviewer;

import android.view.View;

/**
 * Contains callback interface to allow management of multi-selection operations on
 * the Gallery DB with respect to the calling Activity / Fragment. 
 */
public interface IContainerListener {
	
	// let activity know container is done with MS mode
	void onQuitMultiSelectMode(boolean longPress);

	// last clicked child id
	void onLastClickChildId(int childId);
	
	// last clicked tile view
	void onLastClickTileView(View view);
	
	// last clicked gallery image id
	void onLastClickImageId(long imageId);
	
	
	/**
	 * FlowLayoutContainer reads these in place of its own fields whenever a listener is set, so
	 * they should return what the matching onLastClick calls stored.
	 */
	int getLastClickChildId();
	
	View getLastClickTileView(); 
	
	long getLastClickImageId();

	
}
