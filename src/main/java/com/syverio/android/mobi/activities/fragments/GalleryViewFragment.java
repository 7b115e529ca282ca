package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syverio.android.mobi.activities.EventListAdapter;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.tileviewer.IHomeEventModelListener;
import com.syverio.android.mobi.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Event list of the home screen: one row per event, each row a sideways list of its photos
 * (EventListAdapter). The events of the given list type are loaded through a HomeEventModel.
 */
public class GalleryViewFragment extends Fragment implements IHomeEventModelListener {
	private static final String LIST_TYPE = "list_type";
	private static final String SMART_VIEW_ID = "smart_view_id";

	private IActivityCallbacks mCallbacks;
	private HomeEventModel mEventModel;
	private EventListAdapter mAdapter;

	/**
	 * @param eventListType one of the HomeEventModel.EVENT_LIST_* types
	 * @param callbacks     receives the row actions; null uses the activity when it implements them
	 * @param smartViewId   smart view filter, or null
	 */
	public static GalleryViewFragment newInstance(int eventListType, IActivityCallbacks callbacks, Long smartViewId) {
		GalleryViewFragment frag = new GalleryViewFragment();
		Bundle args = new Bundle();
		args.putInt(LIST_TYPE, eventListType);
		if (smartViewId != null) {
			args.putLong(SMART_VIEW_ID, smartViewId);
		}
		frag.setArguments(args);
		frag.mCallbacks = callbacks;
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (mCallbacks == null && activity instanceof IActivityCallbacks) {
			mCallbacks = (IActivityCallbacks) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		mAdapter = new EventListAdapter(getActivity(), ImageUtils.getImageLoader());
		mAdapter.setCallback(mCallbacks);
		mAdapter.setEventList(new ArrayList<EventItem>()); // empty until the model has loaded
		listView.setAdapter(mAdapter);
		return listView;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mEventModel == null) {
			Bundle args = getArguments();
			mEventModel = new HomeEventModel();
			mEventModel.setContext(getActivity());
			mEventModel.setEventListType(args.getInt(LIST_TYPE),
					args.containsKey(SMART_VIEW_ID) ? Long.valueOf(args.getLong(SMART_VIEW_ID)) : null);
			mEventModel.runSetupThread(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mEventModel != null) {
			mEventModel.closeModel();
		}
	}

	@Override
	public void onHomeEventModelLoadBegin() {
	}

	@Override
	public HomeEventModel getOwnEventModel() {
		return mEventModel;
	}

	@Override
	public void setOwnEventModel(HomeEventModel eventModel, String from) {
		mEventModel = eventModel;
	}

	@Override
	public void onHomeEventModelLoadFinished(final List<EventItem> data, boolean interacted, String from) {
		Activity a = getActivity();
		if (a == null || data == null) {
			return;
		}
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdapter != null) {
					mAdapter.setEventList(data);
				}
			}
		});
	}
}
