/*
 * Event list narrowed to one smart view. It marks the activity type before super.onCreate and
 * turns on the slideshow. It requires "smartview_id" and "smartview_name" extras, uses the id as
 * the filter set and shows the name in the status bar. Back clears that bar and reloads all
 * events.
 */
package com.syverio.android.mobi.activities;

import android.os.Bundle;
import android.view.View;

import com.syverio.android.mobi.R;

public class SmartViewActivity extends EFHomeActivity {
	final String TAG = "SmartViewActivity";
	
	protected long smartViewId;
	protected String smartViewName;

	@Override
	public String getSmartViewName() {
		return smartViewName;
	}

	@Override
	public Long getSmartViewId() {
		return smartViewId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup activity type;
		mCurrActivitySetType = 1;


		super.onCreate(savedInstanceState);
		// auto select slideshow
		setSlideState(BaseMediaViewActivity.SlideshowDisplayState.SHOW);

		Bundle extras = getIntent().getExtras();
		// Both keys must be present; if either is missing, or there are no extras, an exception
		// stops creation.
		if (extras == null || 
				(!extras.containsKey("smartview_id") || 
						!extras.containsKey("smartview_name")))
			throw new IllegalArgumentException("Must supply smartview info");
		smartViewId 	= extras.getLong("smartview_id", 0);
		smartViewName 	= extras.getString("smartview_name");
		

		// An id of -1 leaves filterSetId at its existing value.
		if (smartViewId != -1) {
			filterSetId = smartViewId;
		}

		if (statusBarText != null) {
			statusBarText.setText(String.format(getString(R.string.filterTitle), smartViewName));
			statusBarText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected int activityEventType() {
		return 16;
	}
	
	@Override
	protected String activityEventTypeStr() {
		return "EVENT_LIST_SMARTVIEW";
	}


	/**
	 * Hides the filter title, reloads every event and returns false.
	 */
	@Override
	protected boolean onBackClearFilter() 
	{
		if (statusBarText != null)
			statusBarText.setVisibility(View.GONE);

		updateAllEvents("Back event");

		return false;
	}
	
}
