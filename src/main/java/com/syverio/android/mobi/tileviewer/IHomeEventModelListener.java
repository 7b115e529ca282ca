package com.syverio.android.mobi.tileviewer;

import com.syverio.android.mobi.domain.EventItem;

import java.util.List;

/**
 * Fragment callback interface utilized to wrap UI artifacts
 * in the host activity.  Presently, this consists of the
 * HomeEventModel.
 * 
 */
public interface IHomeEventModelListener {
	/**
	 * The host activity holds the HomeEventModel; fragments fetch and replace it through the get
	 * and set calls.
	 */
	void onHomeEventModelLoadBegin();
	HomeEventModel getOwnEventModel();
	void setOwnEventModel(HomeEventModel mEventModel, String from);
	void onHomeEventModelLoadFinished(List<EventItem> data, boolean interacted, String from);

}
