package com.syverio.android.mobi.tileviewer;

import gnu.trove.list.TLongList;

/**
 * Callback interface for the Home Tile view fragment and its Activity container.
 * 
 */

public interface ITileHomecallback {

	/**
	 * Trove's TLongList holds primitive longs, so ids pass without boxing.
	 */
	public TLongList callbackCall(TLongList param);
	
}
