package com.syverio.android.mobi.tileviewer;

/**
 * Preserves the offset of the first visible list child.
 */
public interface IListScrollListener {

	/**
	 * The stored offset lets a rebuilt list return to the same scroll position.
	 */
	int getFirstVisibleListChildOffset();
	void setFirstVisibleListChildOffset(int firstVisibleListChildOffset);
	
}
