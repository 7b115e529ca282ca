/*
 * Builds the vertical list of events, where each EventItem's type chooses the row: 0 is a text
 * header, 17 an import-all button, and any other type a HorizontalListView of thumbnails. Each
 * thumbnail row gets its EventAdapter and CircMediaManager once, on first display. These are
 * cached on the EventItem so later binds reuse them. Thumbnail adapters report scrolls back here
 * as the last scrolled event id and offset, which getView reapplies to that event, and in-view
 * queries pass on to AdapterCallbacks. Tapping a row header selects the event, and a long press
 * may open a relabel dialog.
 */
package com.syverio.android.mobi.activities;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.IActivityCallbacks;
import com.syverio.android.mobi.components.EventLabelDialog;
import com.syverio.android.mobi.components.HorizontalListView;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.media.CircMediaManager;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.MediaManager;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import java.util.List;

public class EventListAdapter extends BaseAdapter implements EventAdapter.ScrollCallback {
	private static final String TAG = "EventListAdapter";
	/**
	 * Row types come from EventItem.getType(); because getViewTypeCount returns 18, every type
	 * must fall in 0..17 for the list's view recycling to work.
	 */
	public static final int EVENT_TYPE_LABEL = 0;
	public static final int EVENT_TYPE_IMPORTALL = 17;
	private Context mContext;
	private IActivityCallbacks parentCB;
	protected ImageLoader imageLoader;
	/**
	 * Null until setEventList runs; getCount and getView dereference it, so the list must be set
	 * before the adapter is attached.
	 */
	List<EventItem> mediaList = null;
	private boolean _dataSetChanged = false;
	/**
	 * Last scroll report from any thumbnail strip; getView copies lastScrolledX onto the item
	 * whose id matches.
	 */
	public long lastScrolledId = 0l;
	public int lastScrolledX = 0;
	private static boolean once = false;
	/**
	 * Receives in-view queries; when null, isInView answers false for every row.
	 */
	AdapterCallbacks adapterCB;
	
	public static interface AdapterCallbacks {
		boolean isInView(int pos);
	}
	
	public void setCallback(IActivityCallbacks efCB) {
		parentCB = efCB;
	}
	
	public EventListAdapter(Context c, ImageLoader il) {
	
		mContext = c;
		imageLoader = il;
	}
	
	public void setAdapterCallback(AdapterCallbacks adapterCB) {
		this.adapterCB = adapterCB;
	}

	public void setEventList(List<EventItem> elist) {
		mediaList = elist;
		notifyDataSetChanged();
	}

	/**
	 * Cached child views of a thumbnail row, stored as the row's tag so recycled rows skip the
	 * lookups.
	 */
	static class HorizontalViewHolder {
		public HorizontalListView hlv;

		public TextView eventLabel;

		public EventAdapter eventAdapter;
		
		public ViewGroup eventGroup;
	}

	public void onScrolled(long id, int x) {
		// called by the EventAdapter when its list is scrolled
		lastScrolledId = id;
		lastScrolledX = x;
	}

	public boolean isInView(int pos) {
		return (adapterCB != null) ? adapterCB.isInView(pos) : false;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Records that the set changed after the base class has notified observers.
		_dataSetChanged  = true;
	}
	
	// create (or recycle) the row view for each event in the list
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater vi;
		View v;
		TextView tv;
		
		// The type is read from the item itself, so this branch and the list's recycling agree on
		// which layout a convertView has.
		int eventType = getItemViewType(pos);
		final EventItem item = mediaList.get(pos);
		// Stores the row position on the item; EventAdapter's in-view check reads it back.
		item.setPos(pos);
		if (eventType == EVENT_TYPE_LABEL) {

			if (convertView == null) {
				vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.eventview_label, null);
			} else {
				// A recycled header needs only its text replaced.
				v = convertView;
				v.getTag();
			}

			tv = (TextView) v.findViewById(R.id.headerLabel);
			tv.setText(item.getEventLabel());
		} else if (eventType == EVENT_TYPE_IMPORTALL) {
			if (convertView == null) {
				vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.eventview_importall, null);
				Button importAllButton = (Button) v.findViewById(R.id.importAll);
				// Attached only at inflation, so recycled rows keep it; it reads parentCB at click
				// time, so later setCallback calls still apply.
				importAllButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (parentCB != null) {
							parentCB.importAll();
						}
					}
				});
			} else {
				v = convertView;
			}
		} else {
			HorizontalViewHolder hlvh;
			// A missing tag means the view has no holder, so it is inflated again rather than
			// cast.
			if (convertView == null || convertView.getTag() == null) {
				vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.eventview_hlist, null);
				hlvh = new HorizontalViewHolder();
				hlvh.eventLabel = (TextView) v.findViewById(R.id.eventLabel);
				hlvh.eventGroup = (ViewGroup) v.findViewById(R.id.eventGroup);
				hlvh.hlv = (HorizontalListView) v.findViewById(R.id.hlist);
				// The strip is one gallery cell tall and as wide as its content.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hlvh.hlv.getLayoutParams();
				params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				params.height = SyveRioAndroidUtils.galleryCellHeight();
				hlvh.hlv.setLayoutParams(params);
				v.setTag(hlvh);
			} else {
				v = convertView;
				hlvh = (HorizontalViewHolder) v.getTag();
			}

			HorizontalListView hlv = hlvh.hlv;
			hlvh.eventLabel.setText(item.getEventLabel());

			// Example: after the strip for event 42 reports x = 300, rebinding the row for event
			// 42 sets its current offset to 300 before the strip restores its scroll position.
			if (item.getEventId() == this.lastScrolledId) {
				item.setCurrentX(lastScrolledX);
			}
			
			// block here for eventItem
			synchronized(item) {
				// The adapter is created once per event item, under the item's lock; it then stays
				// on the item across row recycling.
				if (item.getAdapter() == null) {
					item.getCurrentX();
					item.getNextX();
	
					// The new adapter is both the strip's click listener and its data source, and
					// it reports scrolls back to this adapter.
					EventAdapter eventAdapter = new EventAdapter(mContext, this.imageLoader);
					hlv.setOnItemClickListener(eventAdapter);
					eventAdapter.setScrolledCallback(this);
					// The manager is keyed by event start, end, id and filter set; sort order,
					// descending direction and filter 3 are applied only before the first
					// initialize, so an already initialized manager keeps its settings.
					MediaManager mm = CircMediaManager.getInstance(mContext, item.getEventStart(), item.getEventEnd(), item.getEventId(), item.filterSetId);
					if (!mm.isInitialized()) {
						mm.setSortOrder(SyveRioAndroid.sortOrder);
						mm.setSortingDirection(" DESC ");
						mm.setFilter(3);
						mm.initialize();
					}
					// The media manager is set before the strip receives the adapter, since
					// EventAdapter.getCount reads from it.
					eventAdapter.setMediaManager(mm);
					eventAdapter.setEventItem(item);
					eventAdapter.setEventFragmentCallbacks(this.parentCB);
					item.setAdapter(eventAdapter);
					hlv.setTag(eventAdapter);
					
					// attach event selection handlers to the header view
					hlvh.eventGroup.setOnClickListener(_eventSelectionListener);
					hlvh.eventGroup.setOnLongClickListener(_eventLongSelectionListener);
					
					hlvh.eventAdapter = item.getAdapter();
					hlv.setAdapter(item.getAdapter());
					hlv.restoreScrollPosition();
				} else {
					// re-attach the existing adapter and restore its scroll position
					hlv.setOnItemClickListener(item.getAdapter());
					hlv.setAdapter(item.getAdapter());
					hlv.restoreScrollPosition();
					hlv.setTag(item.getAdapter());
					hlvh.eventGroup.setOnClickListener(_eventSelectionListener);
					hlvh.eventGroup.setOnLongClickListener(_eventLongSelectionListener);
				}
				
				// The header's tag is the item, which both selection listeners read back.
				hlvh.eventGroup.setTag(item);
			}
		}
		return v;
	}

	/**
	 * Closes any open menu, then selects the tapped event along with its strip's media manager;
	 * the header's tag must be an EventItem that has an adapter.
	 */
	public View.OnClickListener _eventSelectionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (parentCB != null && parentCB.isMenuOpen()) {
				parentCB.closeMenu();
			}
			EventItem item = (EventItem) v.getTag();
			if (item != null) {
				String info = "eventstart: " + item.getEventStart() + " eventend: " + item.getEventEnd() + " eventid: " + item.getEventId() + " mm eventid: " + item.getAdapter().getMediaManager().getEventId();
				parentCB.selectEvent(item, item.getAdapter().getMediaManager());
			} else {
				Log.e(TAG, "tag is null");
			}
		}
		
	};
	
	/**
	 * Rejects the whole insertion if any inserted character is not a letter or digit: inserting
	 * "ab-" returns an empty replacement, while "ab1" returns null and is kept as typed.
	 */
	private InputFilter _textFilter = new InputFilter() {

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for(int i = start; i < end; i++) {
				if (!Character.isLetterOrDigit(source.charAt(i))) {
					return "";
				}
			}
			return null;
		}
		
	};
	
	/**
	 * Returns true in every case, so the long press is consumed even when no dialog opens; it
	 * expects the view's tag to be an EventItem.
	 */
	public View.OnLongClickListener _eventLongSelectionListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (parentCB != null && parentCB.isMenuOpen()) {
				parentCB.closeMenu();
			}
			EventItem eventItem = (EventItem) v.getTag();
			int type = eventItem.getType();
			// only event types 1, 2 and 3 with an id can be relabeled
			if (eventItem.getEventId() != 0L && (type == 1 || type == 2 || type == 3)) {
				EventLabelDialog eld = new EventLabelDialog(mContext, eventItem, R.style.CircDialogTheme);
				eld.setCancelable(true);
				eld.show();
			}
			return true;
		}
		
	};
	
	
	@Override
	public int getCount() {
		return mediaList.size();
	}
	
	public Object getItem(int position) {
		return mediaList.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		EventItem item = mediaList.get(position);
		return item.getType();
	}

	@Override
	public int getViewTypeCount() {
		// 18 types
		return EVENT_TYPE_IMPORTALL + 1;
	}
	
	/**
	 * Only events whose rows have been shown have an adapter; the others are skipped, since their
	 * managers are created on first display.
	 */
	public void refresh() {
		for (EventItem item : mediaList) {
			if (item.getAdapter() != null) {
				MediaManager mm = item.getAdapter().getMediaManager();
				mm.setDirty();
				mm.setForceUpdate();
				mm.refresh();
				item.getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	public void refreshSet(long setId) {
	}
	
	/**
	 * Closes each created media manager and drops the context and callback; a row that must be
	 * inflated after this has no context to inflate with.
	 */
	public void close() {
		if (mediaList != null) {
			for (EventItem item : mediaList) {
				if (item.getAdapter() != null) {
					MediaManager mm = item.getAdapter().getMediaManager();
					mm.close();
				}
			}
		}
		mContext = null;
		parentCB = null;
		
	}

}
