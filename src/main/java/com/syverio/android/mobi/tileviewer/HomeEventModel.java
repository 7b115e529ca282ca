/*
 * Loads media sets from the shared library, wraps each in an EventItem, sorts them and holds them
 * in mEventList, which the accessor methods read and edit while holding that list's own lock.
 * runSetupThread first calls initModel and then starts a SetupEventThread, which calls
 * loadEventList and reports the result to an IHomeEventModelListener. The static list type, the
 * smart view id and the column filter choose the library query and the sort comparator. addHeader
 * builds each event's date label from the set's start and end seconds, using shared GMT calendars.
 * updateEvents and updateEvenItemAt refresh single entries in place after a set changes.
 */
package com.syverio.android.mobi.tileviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EventListAdapter;
import com.syverio.android.mobi.activities.fragments.BaseEventsFragment;
import com.syverio.android.mobi.activities.fragments.IActivityCallbacks;
import com.syverio.android.mobi.domain.ArrayMediaSet;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.MediaCache;
import com.syverio.android.mobi.media.CircMediaManager;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.MediaManager;
import com.syverio.android.mobi.media.VideoMediaManager;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.ImageUtils;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HomeEventModel extends BaseEventsFragment {

	public static final String TAG = "HomeEventModel";
	/**
	 * Static, so every instance shares it: setEventListType on one instance changes which query
	 * loadEventList runs and how it sorts for all of them.
	 */
	private static int eventListType = 0;
	public static final int EVENT_LIST_EVENTS = 1;
	public static final int EVENT_LIST_ALBUMS = 2;
	public static final int EVENT_LIST_TAGS = 3;
	public static final int EVENT_LIST_CAMERAS = 4;
	public static final int EVENT_LIST_FAVORITES = 5;
	public static final int EVENT_LIST_TRASH = 6;
	public static final int EVENT_LIST_VIDEOS = 7;
	public static final int EVENT_LIST_RECENT = 8;
	public static final int EVENT_LIST_DATE = 9;
	public static final int EVENT_LIST_SMARTVIEW = 16;
	public static final int EVENT_LIST_MAX_TYPES = 18;
	public static final int EVENT_TYPE_LABEL = 0;
	public static final int EVENT_TYPE_IMPORTALL = 17;
	public static final int EVENT_SINGLE_EVENT = -1;

	private Context mContext;
    /**
     * Starts at -1 so that the first load always differs from it, including an empty load;
     * SetupEventThread writes it each time the loaded count changes.
     */
    private static int sPrevEventCount = -1;
	protected static final SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
	protected static final SimpleDateFormat longMonthFormatter = new SimpleDateFormat("MMMM d", Locale.US);
	protected static final SimpleDateFormat shortFormatter = new SimpleDateFormat("MMM d", Locale.US);
	protected static final SimpleDateFormat eventHeaderFormatter = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
	protected static final SimpleDateFormat yearFormatter = new SimpleDateFormat("MMM d, yyyy", Locale.US);
	protected static final SimpleDateFormat dayYearFormatter = new SimpleDateFormat("d, yyyy", Locale.US);
	protected static final SimpleDateFormat fullFormat = new SimpleDateFormat("MMMM d, yyyy",Locale.US);
	static final int fullDateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
	/**
	 * Both calendars are static and are written only inside the static synchronized addHeader, so
	 * the class lock guards them between callers.
	 */
	static Calendar calStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	static Calendar calEnd = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	ImageLoader imageLoader;
	/**
	 * The no-argument Handler constructor binds these handlers to the looper of the thread that
	 * constructs the fragment.
	 */
	private final Handler _handler = new Handler();
	private final Handler _eventHandler = new Handler();
	private int currentScrollPosition;
	private int currentScrollPositionOffset;
	protected volatile int currentVisibleCount;
	protected volatile int currentFirstVisible = 0;
	private long mOnResumeTimeDebug = 0;
	protected boolean waitDialogShowing = false;
	protected String waitDialogTitle;
	protected String waitDialogMessage;
	protected boolean waitDialogCancelable = true;
	protected ProgressDialog waitDialog;
	protected String[] cols = null;
	protected String[] filter = null;
	protected Long smartViewId = null;
	private TextView _empty;
	public List<EventItem> mEventList = new ArrayList<EventItem>();
	/**
	 * Set ids recorded by joinZeroItemClub; a HashSet, so adding the same id twice keeps one
	 * entry, and inZeroItemClub is its only reader here.
	 */
	private HashSet<Long> mZeroItemClub = new HashSet<Long>();

	long lastScrollEventId;
	int lastScrollEventX;
	private ListView eventListView;
	private EventListAdapter eventAdapter;

	/**
	 * Builds "Uncaught exception[<id><name>]" with the thread id and name run together and no
	 * separator; the message part stays empty when the throwable has no message.
	 */
	protected Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, Throwable ex) {

			String errMsg = "";
			if (ex.getMessage() != null)
				errMsg = errMsg + ", " + ex.getMessage();

			long tid = thread.getId();
			String tName = "";
			if (thread.getName() != null)
				tName = thread.getName();

			Log.e(TAG, "Uncaught exception[" + tid + tName + "]: " + errMsg
					+ " in HomeEventModel ");
			ex.printStackTrace();
		}
	};

	boolean bInitialized = false;

	SetupEventThread _eventThread = null;
	
	/**
	 * Synchronized on the fragment so that updateFilter, which is also synchronized, never sees
	 * the columns from one call paired with the filter values from another.
	 */
	public synchronized void setFilter(String[] cols, String[] filter) {
		this.cols = cols;
		this.filter = filter;
	}

	/**
	 * Copies the current column filter and smart view id onto the given manager; either may be
	 * null, and the manager receives the null as it is.
	 */
	public synchronized void updateFilter(CircMediaManager mm) {
		{
			String msg = "filtering " + (cols != null) + " filter set "
					+ (smartViewId != null ? smartViewId : "none");
		}
		mm.setMediaFilter(cols, filter);
		mm.setFilterSet(smartViewId);
	}

	public boolean inZeroItemClub(long setId) {
		boolean zeroItem = mZeroItemClub.contains(setId);
		;
		return zeroItem;
	}

	public void joinZeroItemClub(long setId) {
		String msg = "joinZeroItemClub setId:" + setId;
		mZeroItemClub.add(setId);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String s;
		if (mEventList != null) {
			sb.append(" size=" + mEventList.size());
			sb.append(" eventListType=" + eventListType);
			s = sb.toString();
		} else {
			s = "ERR. eventList==null";
		}
		return s;
	}
	
	

	/**
	 * Removes the last entry only when its data type is SignUpAd; the rest of the list is never
	 * scanned, and a list of zero items is left untouched.
	 */
	public boolean removeSignUpAdItem() {
		boolean bRemoved=false;
		synchronized (mEventList) {
			if (mEventList != null && mEventList.size() != 0) {
				int lastIndex = mEventList.size() - 1;
				EventItem lastItem = mEventList.get(lastIndex);
				if (lastItem.getDataType() == EventItem.DataItemType.SignUpAd) {
					 
					EventItem eventItem = mEventList.remove(lastIndex);
					if(eventItem!=null)
						bRemoved=true;
				}
			}
			
		}
		String msg="removeSignUpAdItem() removed?=" + bRemoved;
		return bRemoved;
	}

	/**
	 * Returns null when the list is empty or pos is at or past the end; only the upper bound is
	 * checked, so pos must not be negative.
	 */
	public EventItem getEventItemAt(int pos) {
		EventItem item = null;
		if (mEventList != null) {
			synchronized (mEventList) {
				// safety check
				if (mEventList != null && mEventList.size() != 0
						&& mEventList.size() > pos)
					item = mEventList.get(pos);
				else {
					String msg = "eventList BAD size eventList.size="
							+ mEventList.size() + ", getEventItemAt(pos):"
							+ pos;
				}
			}
		}
		return item;
	}

	/**
	 * Replaces an entry only when pos is below the current size and returns false otherwise; the
	 * list never grows here.
	 */
	public boolean setEventItemAt(int pos, EventItem eventItem) {
		boolean replaced = false;
		if (mEventList != null) {
			synchronized (mEventList) {
				if (mEventList.size() > pos) {
					mEventList.set(pos, eventItem);
					replaced = true;
				}
			}
		}
		return replaced;
	}

	/**
	 * Returns a new list of ids in list order, so later changes to mEventList do not show in it.
	 */
	public List<Long> getEventIdList() {
		List<Long> idList = new ArrayList<Long>();
		synchronized (mEventList) {
			for (EventItem eventItem : mEventList) {
				long currId = eventItem.getEventId();
				idList.add(currId);
			}
		}
		return idList;
	}

	public void clearSelection() {
		if (mEventList != null) {
			synchronized (mEventList) {
				String msg = "clearSelection() from model of size:"
						+ mEventList.size();
				for (EventItem eventItem : mEventList) {
					eventItem.isSelected = false;
				}
			}
		}
	}

	/**
	 * Returns the first item with isSelected set, scanning from the front, or null when none is
	 * selected.
	 */
	public EventItem getCurrSelectItem() {
		if (mEventList != null) {
			synchronized (mEventList) {
				for (EventItem eventItem : mEventList) {
					if (eventItem.isSelected) {
						return eventItem;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Same scan as getCurrSelectItem but returns the index; -1 means nothing is selected or there
	 * is no list.
	 */
	public int getCurrSelectItemPos(){
		if (mEventList != null) {
			synchronized (mEventList) {
				for (int i=0;i<mEventList.size();i++) {
					EventItem eventItem=mEventList.get(i);
					if (eventItem.isSelected) {
						String msg="getCurrSelectItemPos() = "+i;
						return i;
					}
				}
			}
		}
		return -1;
	}
	

	/**
	 * Linear scan by event id. It stops and returns null at the first null entry or at the first
	 * SignUpAd entry, so items after either are never compared.
	 */
	public EventItem getEventItemForId(long eventId) {
		if (mEventList != null && mEventList.size() != 0) {
			String msg = "getEventItemForId() eventList size="+ mEventList.size();
			synchronized (mEventList) {
				List<EventItem> lclEventList = mEventList;
				int size = lclEventList.size();
				for (int i = 0; i < size; i++) {
					EventItem item = lclEventList.get(i);
					if (item == null) {
						String msg1 = "getEventItemForId eventId=" + eventId+ " returns NULL";
						return null;
					}
					if (item.getDataType() == EventItem.DataItemType.SignUpAd)
						return null;
					long currId = item.getEventId();
					if (currId == eventId)
						return item;

				}
				return null;
			}
		}
		return null;
	}

	// compare events by their media set signature
	public EventItem getEventItemForId(String sig) {
		// Unlike the id lookup, SignUpAd entries are skipped rather than ending the search; a null
		// entry still ends it with null.
		if (mEventList != null && mEventList.size() != 0) {
			String msg = "getEventItemForId() eventList size="+ mEventList.size();
			synchronized (mEventList) {
				List<EventItem> lclEventList = mEventList;
				int size = lclEventList.size();
				for (int i = 0; i < size; i++) {
					EventItem item = lclEventList.get(i);
					if (item == null) {
						String msg1 = "getEventItemForId eventId=" + sig+ " returns NULL";
						return null;
					}
					if (item.getDataType() != EventItem.DataItemType.SignUpAd) {
						item.getEventId();
						MediaSet mediaset = item.getMediaSet();
						String mediaSigStr = mediaset.getSignature();

						if (mediaSigStr.equals(sig))
							return item;
					}
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the index of the first entry whose id matches, or -1; it iterates mEventList without
	 * taking the list lock.
	 */
	public int getEventItemIndexForId(long eventId) {
		if (mEventList != null && mEventList.size() != 0) {
			int pos = 0;
			for (EventItem eventItem : mEventList) {
				long currId = eventItem.getEventId();
				if (currId == eventId) {
					String msg = "getEventItemIndexForId match! " + currId
							+ " =?= (eventId)" + eventId;
					return pos;
				}
				pos++;
			}
			return -1;
		}
		return -1;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void closeModel() {
		mContext = null;
	}

	/**
	 * Returns the live list itself, so callers that change it must synchronize on it as the other
	 * methods here do.
	 */
	public List<EventItem> getEventList() {

		{
			String msg = "getEventList() size="
					+ (mEventList == null ? 0 : mEventList.size());
		}

		return mEventList;
	}
	
	
	public int getEventCount() {
		int count = (mEventList == null) ?0: mEventList.size();
		String msg = "getEventCount() size=" + (count);
		return count;
	}

	public void clearEventList() {
		if (mEventList != null) {
			synchronized (mEventList) {
				mEventList.clear();
			}
		}

	}

	public HomeEventModel() {
		;
	}

	public static HomeEventModel newInstance_unused(IActivityCallbacks efCB,
			Context context) {

		HomeEventModel fragment = new HomeEventModel();
		fragment.setContext(context);
		fragment.setCallback(efCB);
		return fragment;
	}

	public void setCallback(IActivityCallbacks efCB) {
		parent = efCB;
	}

	/**
	 * Compares day of year and year in the default time zone; both parts must match, since the
	 * same day of year recurs every year.
	 */
	private static boolean isToday(Calendar date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		return ((date.get(Calendar.DAY_OF_YEAR) == cal
				.get(Calendar.DAY_OF_YEAR)) && (date.get(Calendar.YEAR) == cal
				.get(Calendar.YEAR)));
	}

	private static boolean isYesterday(Calendar date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Calendar.add rolls the year over, so on January 1 this yields December 31 of the
		// previous year and the year comparison still works.
		cal.add(Calendar.DAY_OF_YEAR, -1);
		return ((date.get(Calendar.DAY_OF_YEAR) == cal
				.get(Calendar.DAY_OF_YEAR)) && (date.get(Calendar.YEAR) == cal
				.get(Calendar.YEAR)));
	}

	/**
	 * Keeps the input order and makes one EventItem per set; sorting is left to the caller. Each
	 * item records smartViewId as its filterSetId.
	 */
	public static List<EventItem> createEventViews(List<MediaSet> setList, Long smartViewId) {
		List<EventItem> eventList = new ArrayList<EventItem>();
		for (MediaSet set : setList) {
			EventItem eitem = new EventItem(set);
			// video sets get their own media manager
			if (set.getType() == 7L) {
				MediaManager mm = new VideoMediaManager(SyveRioAndroid.mContext,
						0, 0, set);
				mm.minInit();
				eitem.setMediaManager(mm);
			}
			eitem.filterSetId = smartViewId;
			eventList.add(eitem);
		}
		return eventList;
	}

	/**
	 * Dates from the set are in seconds and are scaled to milliseconds before use. Static
	 * synchronized because calStart and calEnd are shared by all callers; always returns true
	 * unless the set is null.
	 */
	public static synchronized boolean addHeader(EventItem eventItem) {
		MediaSet set = eventItem.getMediaSet();
		if (set == null) {
			return false;
		}

		long id = set.getId();
		long date = set.getDate();
		Long start = set.getStartDate();
		// A missing or zero start date means the set's plain date is used as the start and the end
		// is forced to 0, which selects the single-date label below.
		long end = (start == null || start == 0) ? 0 : set.getEndDate();
		if (start == null || start == 0) {
			start = date;
		}

		// Example: a start of 1,000,000 seconds becomes 1,000,000,000 ms before it is handed to
		// the GMT calendar.
		start *= 1000;
		calStart.setTimeInMillis(start);
		end *= 1000;
		calEnd.setTimeInMillis(end);

		String msg = "addHeader: setid: " + set.getId() + " set date: "
				+ set.getDate() + " start: " + set.getStartDate() + " end: "
				+ set.getEndDate();

		String name = set.getName();

		String label;
		// With end 0 the label comes from formatter ("MMMM d, yyyy"); initModel sets that
		// formatter to GMT, so the day matches the GMT calendars.
		if (end == 0L) {
			label = formatter.format(calStart.getTime());
		} else {

			// Chooses a single date when the start and end share a day of year, or when the item's
			// end is unset or not after its start. Different years or different months get
			// abbreviated month names; the same month gets full names. Every branch formats in
			// UTC.
			if (calStart.get(Calendar.DAY_OF_YEAR) == calEnd
					.get(Calendar.DAY_OF_YEAR)
					|| eventItem.getEventEnd() <= 0
					|| eventItem.getEventEnd() <= eventItem.getEventStart()) { // same day
				label = DateUtils.formatDateTime(SyveRioAndroid.mContext,
						calStart.getTimeInMillis(), fullDateFlags | DateUtils.FORMAT_UTC);

			} else if (calStart.get(Calendar.YEAR) != calEnd
					.get(Calendar.YEAR)) {
				label = DateUtils.formatDateRange(SyveRioAndroid.mContext,
						calStart.getTimeInMillis(), calEnd.getTimeInMillis(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
								| DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC);
			} else if (calStart.get(Calendar.MONTH) == calEnd
					.get(Calendar.MONTH)) {
				label = DateUtils.formatDateRange(SyveRioAndroid.mContext,
						calStart.getTimeInMillis(), calEnd.getTimeInMillis(),
						fullDateFlags | DateUtils.FORMAT_UTC);
			} else {
				label = DateUtils.formatDateRange(SyveRioAndroid.mContext,
						calStart.getTimeInMillis(), calEnd.getTimeInMillis(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
								| DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC);
			}
		}

		{
			String ttt = "addHeader: new label is " + label;
		}
		eventItem.setEventLabel(label);
		return true;
	}

	public static String getHeader(MediaSet set) {

		EventItem eventItem = new EventItem(set);

		addHeader(eventItem);
		return eventItem.getEventLabel();

	}

	/*
	 * Builds the EventItem for a single media set, or returns null if the set
	 * cannot be found.
	 */
	public static EventItem getSingleEventItem(long setId, Long smartViewId) {
		MediaLibrary circLibrary = SyveRioAndroid.getCircLibrary();
		
		List<MediaSet> setList = new ArrayList<MediaSet>();
		MediaSet set = circLibrary.getMediaSet(setId);
		if(set!=null){
			setList.add(set);

			List<EventItem> eventList = createEventViews(setList, smartViewId);
			// Returns the first built item whose type is not EVENT_TYPE_LABEL; with one set in the
			// list this is at most one item, and null if that item is a label.
			for (EventItem item : eventList)
				if (item.getType() != EVENT_TYPE_LABEL)
					return item;
		}
		else{
			Log.e(TAG, "Unable to find media set: "+setId);
			return null;
		}
		return null;
	}
	
	public static MediaSet getMediaSet(long setId){
		MediaLibrary circLibrary = SyveRioAndroid.getCircLibrary();
		return circLibrary.getMediaSet(setId);
	}

	/**
	 * The new item is put at index 0 and the list is then re-sorted with the current list type, so
	 * the comparator decides where it finally sits.
	 */
	public void prependEvenItem(EventItem eventItem) {
		if (mEventList != null) {
			synchronized (mEventList) {
				mEventList.add(0, eventItem);
				if (mEventList.size() > 1)
					this.sortEventList(mEventList, eventListType);
			}

			String msg = "prependEventItem() new Total=" + mEventList.size();
		} else {
			Log.e(TAG, "No eventList to append!");
		}
	}


	// Returns the start of the GMT day containing the given time, in seconds
	private long getBeginningOfDay(long dateInMillis){
		SimpleDateFormat formatter = new SimpleDateFormat(
				"MMMM d, yyyy '@' h:mm:ss a z");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		long beginTime = dateInMillis;
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(beginTime);
		
		String date = formatter.format(cal.getTime());
		cal.setTimeInMillis(beginTime);
		// Zeroing the time fields in a GMT calendar gives the start of the GMT day. Example:
		// 90,000,000 ms (25 hours) becomes 86,400,000 ms and returns 86,400 seconds.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		String startOfDay = formatter.format(cal.getTime());
		String msg = "getBeginningOfDay: "+date+" ==> "+startOfDay;
		return cal.getTimeInMillis()/1000L;
	}

	/*
	 * Splits the items of the given sets into one media set per day. If id is
	 * given, only the set with that id is used.
	 */
	public List<MediaSet> createDateList(List<MediaSet> sets, Long id){
		// Items are bucketed by consecutive runs of the same GMT day rather than by unique day:
		// days D1, D1, D2, D1 in item order give three sets, two of them for D1.
		List<MediaSet> eventList = new ArrayList<MediaSet>();
		
		// No list, no list
		if(sets == null)
			return eventList;

		// Walk the items in order and bucket them by day
		for(MediaSet set: sets){
			// Skip any that have nothing to do with our view.
			if(id != null && set.getId() != id)
				continue;
			
			// First make a set for each day
			ArrayMediaSet newSet = null;
			try {
				MediaItem item;
				long startOfDay;
				List<MediaItem> items = set.getItems(0);
				for(Iterator<MediaItem> itor = items.iterator(); itor.hasNext(); ){
					item = itor.next();
					startOfDay = getBeginningOfDay(item.getDateTimeTaken()*1000L);
					// A new ArrayMediaSet starts on the first item and again whenever the day
					// changes; each new set copies the source set's info and is dated by that
					// day's start in seconds.
					if(newSet == null){
						newSet = new ArrayMediaSet(set.getSetInfo());
						newSet.setDate(startOfDay);
						List<MediaItem> newList = new ArrayList<MediaItem>();			
						newSet.setArray(newList, startOfDay);		
						String msg = "New set: "+startOfDay;
						eventList.add(newSet);
					}
					else if(startOfDay != newSet.getDate()){
						String msg = "Set ("+newSet.getDate()+" != "+startOfDay+" ) count="+newSet.getCount();
						newSet = new ArrayMediaSet(set.getSetInfo());
						newSet.setDate(startOfDay);
						List<MediaItem> newList = new ArrayList<MediaItem>();			
						newSet.setArray(newList, startOfDay);		
						String msg2 = "New set: "+startOfDay;
						eventList.add(newSet);
					}
					else{
						String msg = "No new start of day: "+startOfDay;
					}
					
					// Add the item to the current set
					newSet.addItem(item);
				}
			} catch (ModelException e) {
				e.printStackTrace();
			}
		}
		
		return eventList;
	}

	/**
	 * Picks one library query by a fixed order of checks; the result is wrapped by
	 * createEventViews and sorted. A null result from the library yields an empty list that is not
	 * sorted.
	 */
	public List<EventItem> loadEventList(String byWhom) {
		String msg = "loadEventList() begin.. byWhom:" + byWhom;

		MediaLibrary circLibrary = SyveRioAndroid.getCircLibrary();

		long start = SyveRioAndroidUtils.perfStart();
		List<MediaSet> setList;
		// Column filter set?
		if(cols != null) {
			// A non-null column filter takes precedence over every list type, including videos and
			// smart views.
			setList = circLibrary.getSetsLike(eventListType, 0, 2000, 1, this.cols, this.filter);
		}
		else if(eventListType == EVENT_LIST_VIDEOS){
			setList = circLibrary.getMediaSets(eventListType, 1);
			if(setList != null){
				String msg3 = "Load video date list: "+setList.size();
			}
			setList = createDateList(setList, null);
			if(setList != null){
				String msg2 = "New set list size = "+setList.size();
			}
		}
		else if(eventListType == EVENT_LIST_SMARTVIEW){
			setList = circLibrary.getEventMediaSets(smartViewId, 0, 2000, 1);
			if(setList != null){
				String msg2 = "Load smartview: "+setList.size();
			}
		}
		else if(eventListType == EVENT_LIST_TAGS && smartViewId != null){
			setList = circLibrary.getEventMediaSets(smartViewId, 0, 2000, 1);
			if(setList != null){
				String msg2 = "Load tags w/filter: "+setList.size()+" filterId "+smartViewId;
			}
		}
		else {
			setList = circLibrary.getMediaSets(eventListType, 1);
		}

		List<EventItem> newEventList;
		if (setList == null) {
			newEventList = new ArrayList<EventItem>();
		} else {
			SyveRioAndroidUtils.perfStop(start, "loadEventList - get sets");
			start = SyveRioAndroidUtils.perfStart();
			newEventList = HomeEventModel.createEventViews(setList, smartViewId);

			sortEventList(newEventList, eventListType);
			SyveRioAndroidUtils.perfStop(start, "loadEventLIst");

			int count = newEventList.size();
			String msg1 = "loadEventList() end. eventType :" + eventListType
					+ "  setsDao found eventList size:" + count;
		}
		return newEventList;
	}

	/**
	 * Tag lists sort with the default comparator when a smart view id is set and by name when it
	 * is not; albums sort by creation; every other type uses the default comparator.
	 */
	public static EventItem.EventCompare getEventComparator(int eventListType, Long smartViewId) {
		EventItem.EventCompare eventComparator;
		switch (eventListType) {
		case EVENT_LIST_TAGS:
			if(smartViewId != null)
				eventComparator = EventItem.getEventCompare();
			else
				eventComparator = EventItem.getEventCompareByName();
			break;
		case EVENT_LIST_ALBUMS:
			eventComparator = EventItem.getEventCompareCreated();
			break;
		default:
			eventComparator = EventItem.getEventCompare();
		}
		return eventComparator;
	}

	/**
	 * Sorts in place, using this instance's smartViewId together with the list type that is passed
	 * in.
	 */
	protected void sortEventList(List<EventItem> thelist, int eventListType) {
		EventItem.EventCompare eventComparator = getEventComparator(eventListType, smartViewId);
		Collections.sort(thelist, eventComparator);
	}
	
	/**
	 * Each call builds a new cache that points at the storage's view cache directory.
	 */
	protected MediaCache newMediaCache(Context context) {
		MediaCache mediaCache = new MediaCache(context);
		SyveRioStorage storage = SyveRioStorage.getInstance(context);
		mediaCache.setCacheDir(storage.getViewCacheDir());
		return mediaCache;
	}
	
   /**
    * bInitialized is per instance while the formatters are static, so each new fragment sets the
    * same GMT zone on them again; the image loader is fetched once per instance.
    */
   private void initModel() {
	   if(!bInitialized){
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			shortFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			longMonthFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			eventHeaderFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			yearFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			dayYearFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

			imageLoader = ImageUtils.getImageLoader();
			bInitialized = true;
	   }
   }
   
	/**
	 * The click listener indexes the eventList passed in here, not the current mEventList, so it
	 * reads the list captured at setup time.
	 */
	public void setupEvents(ListView listView, final List<EventItem> eventList) {
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				{
					String msg = "onItemClick: pos = " + pos;
				}
				EventItem eventItem = eventList.get(pos);
				if (eventItem != null){

				if (eventItem.getType() == EVENT_TYPE_LABEL) {

				} else if (eventItem.getType() == EVENT_TYPE_IMPORTALL) {

				}
				}

			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				String msg = "onItemLongClick: pos = " + pos;

				// Returning false leaves the long click unconsumed, so the list view goes on with
				// its normal handling.
				return false;
			}
		});
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);

		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.eventfrag, container, false);

		return v;
	}

	/**
	 * Runs one load off the UI thread; setting terminate stops it only if it is set before the
	 * initial check in run.
	 */
	public class SetupEventThread extends Thread {
		public volatile boolean terminate = false;
		private IHomeEventModelListener mModelListener;

		public SetupEventThread(IHomeEventModelListener listener) {
			mModelListener = listener;
		}

		public void run() {
		
			// A null parent is logged, but the load goes ahead; only terminate ends the thread
			// here.
			synchronized (HomeEventModel.this) {
				if (terminate || HomeEventModel.this.parent == null) {
					Log.e(TAG, "terminate:" + terminate + "  parent(IActivityCallback):"+ String.valueOf(HomeEventModel.this.parent));
					if (terminate)
						return;
				}
			}

			long startTime = SyveRioAndroidUtils.perfStart();
			// The listener's begin callback and the load both run while the old list's lock is
			// held, so other methods that synchronize on mEventList wait until the new list is in
			// place.
			synchronized (mEventList) {
				if (mModelListener != null) {
					mModelListener.onHomeEventModelLoadBegin();
				}

				String byWhom = "SetupEventThread.run()";
				mEventList = loadEventList(byWhom);
			}

			// The assignment above replaced the field, so this block locks the newly loaded list
			// object.
			synchronized (mEventList) {
				int count = HomeEventModel.this.mEventList.size();
				String msg = "# loaded eventList size :" + count;
				boolean isFreshModel = true;
				if (mModelListener != null) {
					// isFreshModel stays true on every path, and sPrevEventCount is updated only
					// when a listener is present and the count has changed.
					if(HomeEventModel.sPrevEventCount!=count){
						if(HomeEventModel.sPrevEventCount==0){
							isFreshModel=true;
							String msg2="isFreshModel = true  newCount=" +count;
						}
						
						HomeEventModel.sPrevEventCount=count;
					}
					
					
					
					String calledBy = "SetupEventThead.run()";
					mModelListener.onHomeEventModelLoadFinished(mEventList,
							isFreshModel,calledBy);
				}

			}
			SyveRioAndroidUtils.perfStop(startTime, "SetupEventThread.run()");
		}
	}

	/**
	 * Flags any previous thread to stop and drops the reference before starting a new one;
	 * initModel must run before the thread so the formatters and image loader are ready.
	 */
	public synchronized void runSetupThread(IHomeEventModelListener listener) {
		if (_eventThread != null) {
			_eventThread.terminate = true;
			_eventThread = null;
		}
		initModel();
		_eventThread = new SetupEventThread(listener);
		_eventThread.setPriority(Thread.NORM_PRIORITY);
		_eventThread.setName("SetupEvents");
		_eventThread.start();
	}
	
	public boolean updateEvents(final long setId) {

		boolean changed = false;

		// A setId of 0 skips all work and returns false; this is what the refreshEventList
		// runnable passes.
		if (setId != 0) {
			CircMediaManager.flushCacheItem(setId);
			if (mEventList != null) {
				int updated = 0;
				synchronized (mEventList) {
					List<EventItem> lclEventList = mEventList;
					for (final EventItem item : lclEventList) {
						if (item.getEventId() == setId) {
							final EventItem newInfo = getSingleEventItem(
									item.getEventId(), smartViewId);

							if (newInfo != null) {
								// changed becomes true only when the refreshed item is not equal
								// to the existing one; the existing item is then updated in place
								// either way.
								if (!item.equals(newInfo)) {
									++updated;
								}
								item.setMediaSet(newInfo.getMediaSet());
								item.setEventLabel(newInfo.getEventLabel());
								{
									String msg = "Update event(" + updated
											+ "): set=" + setId + ", label: "
											+ item.getEventLabel()
											+ ", noofItems:" + item.getCount();
								}
							}
							// The UI runnable is posted only for items that have an adapter; it
							// removes the first entry with a matching id and refreshes the adapter
							// only when the set could not be reloaded.
							if (item.getAdapter() != null)
								parent.updateUI(new Runnable() {
									@Override
									public void run() {
										// drop the event if its set no longer exists
										if (newInfo == null
												&& mEventList != null) {
											synchronized (mEventList) {
												int len = mEventList.size();
												for (int i = 0; i < len; i++) {
													EventItem ei = mEventList
															.get(i);
													if (ei.getEventId() == item
															.getEventId()) {
														mEventList.remove(i);
														break;
													}
												}
											}
											item.getAdapter().refresh();
										}
									}
								});

							// Only the first entry with this id is refreshed; later duplicates are
							// left as they are.
							break;
						}
					}
					if (updated > 0)
						changed = true;
				}

			} else {
				Log.e(TAG, "Event list not setup");
			}
		}

		return changed;
	}

	/**
	 * Calls updateEvents with 0L, so it changes nothing and its result is discarded.
	 */
	private Runnable refreshEventList = new Runnable() {
		@Override
		public void run() {
			{
				HomeEventModel.this.updateEvents(0L);
			}
		};
	};

	final Handler refreshEventHandler = new Handler();

	/**
	 * Swaps the media set of the entry at pos for the set with newSetId and clears its media
	 * manager. A failed or empty lookup leaves the entry unchanged and returns false.
	 */
	public boolean updateEvenItemAt(int pos, long newSetId) {
		String msg = "replaceEvenItemAt : " + pos + " with newSetId : "
				+ newSetId;
		;
		EventItem eventItem = getEventItemAt(pos);
		boolean updated = false;
		if (eventItem != null) {
			MediaLibrary circLibrary = SyveRioAndroid.getCircLibrary();
			MediaSet mediaSet = null;

			try {
				String msg1 = "Checking if mediaSet exists. setId=" + newSetId;
				mediaSet = circLibrary.getMediaSet(newSetId);
			} catch (Exception e) {
				Log.e(TAG, "ERROR getting MediaSet for :" + newSetId);
			}

			if (mediaSet != null) {

				{
					String msg2 = "replaceEvenItemAt : " + pos
							+ " with new MediaSet";
				}
				eventItem.setMediaSet(mediaSet);
				// The manager belonged to the old set, such as a VideoMediaManager from
				// createEventViews, so it is cleared rather than reused for the new set.
				eventItem.setMediaManager(null);
				updated = true;
			}
		}
		return updated;
	}

	public void setSmartViewId(Long id) {
		smartViewId = id;
	}
	
	/**
	 * Writes the static list type shared by all instances, but this instance's own smartViewId;
	 * both take effect on the next loadEventList.
	 */
	public void setEventListType(int eventListType, Long smartViewId) {
		HomeEventModel.eventListType = eventListType;
		this.smartViewId = smartViewId;
	}

	public int getEventListType() {
		return eventListType;
	}

	/**
	 * Replaces the list reference under the fragment's lock, not the old list's lock; a null list
	 * is accepted.
	 */
	public synchronized void setEventList(List<EventItem> eventList) {
		
		this.mEventList=eventList;
		if(eventList!=null)
		{
			String mag="setEventList() totalItems="+eventList.size();
		}
		
	}
	

	/**
	 * Synchronized on the fragment rather than on the list, and it expects mEventList to be
	 * non-null.
	 */
	public synchronized void dumpEventListDbg() {
		int count=mEventList.size();
		
		String msg="dumpEventListDbg count="+count;
		for(int i=0;i<count;i++)
		{
			EventItem eventItem=mEventList.get(i);
			
			String msg2=" Dbg ("+i+") "+eventItem.toStringDbg();
				
			
		}
		
	}
	


}
