package com.syverio.android.mobi.tileviewer;

import com.syverio.android.mobi.domain.EventItem;

/**
 * Contains callback interface to allow management of multi-selection operations on
 * the Albums View.
 */
public interface IAlbumControlListener {
	
	
	/**
	 * Selection and trash requests for a single album item.
	 */
	void onAlbumSelect(EventItem ei,int state);
	void onAlbumTrash(EventItem ei, int destType);

	
	// add photo(s), a la MultiSelect Addto.. target a pre-existing album
	void onAlbumAddPhotos(EventItem chosenTargetAlbum, int preserveOrg);

	/**
	 * called when albums context menu selection reaches controller
	 * 
	 * @param eventItem
	 */
	void onAlbumShare(EventItem eventItem);

	
}
