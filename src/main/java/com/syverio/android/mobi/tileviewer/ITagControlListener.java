package com.syverio.android.mobi.tileviewer;

import com.syverio.android.mobi.domain.EventItem;

/**
 * Contains callback interface to allow management of multi-selection operations on
 * the Tag Set View.
 */
public interface ITagControlListener {
	

	/**
	 * Tag set counterparts of the album selection, trash and share callbacks.
	 */
	void onTagSelect(EventItem ei,int state);
	void onTagTrash(EventItem ei, int destType);
	void onTagShare(EventItem eventItem);
}
