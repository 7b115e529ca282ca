/*
 * An event-list screen for tags, built on EFHomeActivity with set and event type 3. It closes
 * itself after the trash or videos entry has been handled.
 */
package com.syverio.android.mobi.activities;

import android.os.Bundle;

public class TagsViewActivity extends EFHomeActivity  {

	final String TAG = "TagsViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already in place while the base class
		// sets itself up.
		mCurrActivitySetType = 3;

		super.onCreate(savedInstanceState);
		
		setSlideState(BaseMediaViewActivity.SlideshowDisplayState.SHOW);
	}
	
	@Override
	protected int activityEventType() {
		return 3;
	}

	@Override
	protected String activityEventTypeStr() {
		return "EVENT_LIST_TAGS";
	}
	
	@Override
	protected void onTrashSelected(int pos){
		// The base handling runs first, and the screen then closes.
		super.onTrashSelected(pos);
		finish();
		
	}
	
	@Override
	protected void onVideosSelected(int pos) {
		super.onVideosSelected(pos);
		finish();
	}
	
}
