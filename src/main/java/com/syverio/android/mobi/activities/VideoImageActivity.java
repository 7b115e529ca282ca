/*
 * An image viewer that pages through a static event list, which callers must assign before the
 * activity runs. The inherited eventPosition indexes that list, and each media set and media
 * manager comes from the entry at that index. Edit, revert, tag and album menu items are hidden.
 */
package com.syverio.android.mobi.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.media.MediaManager;

import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;

import java.util.List;

public class VideoImageActivity extends ViewImageActivity {

	public static final String TAG = "VideoImageActivity";
	/**
	 * Shared by every instance and read on each lookup, so it must not be null and must still hold
	 * the current event.
	 */
	public static List<EventItem> eventList;

	MediaSet mediaSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public MediaSet getMediaSet(long setId) {
		// setId is ignored; the set comes from the event at eventPosition.
		String msg = "Get media set: " + eventPosition;

		return eventList.get((int) eventPosition).getMediaSet();
	}

	@Override
	protected void setupMenuEdit(Menu menu) {
		MenuItem mi = menu.findItem(R.id.action_menu_edit);
		if (mi != null) {
			mi.setVisible(false);
		}
	}

	@Override
	protected void setupMenuRevert(Menu menu) {
		MenuItem mi = menu.findItem(R.id.action_menu_revert);
		if (mi != null) {
			mi.setVisible(false);
		}
	}

	@Override
	protected void setupMenuTag(Menu menu) {
		MenuItem mi = menu.findItem(R.id.action_menu_label);
		if (mi != null) {
			mi.setVisible(false);
		}
	}

	@Override
	protected void setupMenuAddAlbum(Menu menu) {
		MenuItem mi = menu.findItem(R.id.action_menu_album);
		if (mi != null) {
			mi.setVisible(false);
		}
	}

	@Override
	protected MediaSet getPrevMediaSet(MediaLibrary mediaLib, long date,
			int setType, String[] filterColumn, String[] filterParam) {
		String msg = "getPrevMediaSet: " + eventPosition;

		MediaSet mediaSet;
		// "Prev" moves to a higher index and "Next" to a lower one. Each returns null at its end
		// of the list and leaves the position unchanged there. Example: with 3 events and position
		// 2, this returns null.
		if (eventPosition < eventList.size() - 1) {
			eventPosition++;
			mediaSet = eventList.get((int) eventPosition).getMediaSet();
		} else {
			mediaSet = null;
		}

		return mediaSet;

	}

	@Override
	protected MediaSet getPrevMediaSet(MediaLibrary mediaLib, long setId,
			long date, int setType) {
		String msg = "getPrevMediaSet: " + eventPosition;

		MediaSet mediaSet;
		if (eventPosition < eventList.size() - 1) {
			eventPosition++;
			mediaSet = eventList.get((int) eventPosition).getMediaSet();
		} else {
			mediaSet = null;
		}

		return mediaSet;

	}

	@Override
	protected MediaSet getNextMediaSet(MediaLibrary mediaLib, long date,
			int setType, String[] filterColumn, String[] filterParam) {
		String msg = "getNextMediaSet: " + eventPosition;

		MediaSet mediaSet;
		// Stops at index 0: from position 1 it moves to 0, and from 0 it returns null.
		if (eventPosition > 0) {
			eventPosition--;
			mediaSet = eventList.get((int) eventPosition).getMediaSet();
		} else {
			mediaSet = null;
		}

		return mediaSet;

	}

	@Override
	protected MediaSet getNextMediaSet(MediaLibrary mediaLib, long setId,
			long date, int setType) {
		String msg = "getNextMediaSet: " + eventPosition;

		MediaSet mediaSet;
		if (eventPosition > 0) {
			eventPosition--;
			mediaSet = eventList.get((int) eventPosition).getMediaSet();
		} else {
			mediaSet = null;
		}

		return mediaSet;

	}

	@Override
	protected MediaManager getEventMediaMgr(long eventId) {
		// eventId is ignored, and the manager comes from the current event entry.
		return eventList.get((int) eventPosition).getMediaManager();
	}

}
