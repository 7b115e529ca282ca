/*
 * Represents one list entry. The entry either wraps a `MediaSet`, or is a non-data placeholder
 * such as `SignUpAd` that has no set. Most getters read straight from `mediaSet`, so on a
 * placeholder they throw `NullPointerException`. The item also carries list layout state
 * (`currentX`, `nextX`, `pos`, adapter, selection) and a lazily cached item count. Three shared
 * comparators order items by date, by creation date or by name.
 */
package com.syverio.android.mobi.domain;

import com.syverio.android.mobi.activities.EventAdapter;
import com.syverio.android.mobi.media.MediaManager;

import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.util.Comparator;

public final class EventItem {
	public enum DataItemType {

		SetDataType,
		SignUpAd
	}

	private String TAG = "EventItem";
	private String eventLabel;
	private MediaSet mediaSet;
        public Long  filterSetId;
	private boolean inList;
	private int currentX;
	private int nextX;
	private int pos;
	private EventAdapter adapter;
	private boolean suppressDrawing;
	private DataItemType dataItemType;
	private boolean needRefresh;
        public boolean isSelected;
        public int emptyAlbumColor;

        MediaManager mm;

	private EventItem()
	{
	}

	public EventItem(DataItemType di)
	{
		String s = "C'tor DataItemType = " + di;
		dataItemType = di;
	}

	/**
	 * The set must be non-null. A null `setId` makes `getCount` count the whole set instead of
	 * only the part for that id.
	 */
	public EventItem(MediaSet set,Long setId) {
		if(set==null)
			throw new IllegalArgumentException("Set cannot be null");
		mediaSet = set;
		dataItemType = DataItemType.SetDataType;
                filterSetId = setId;
	}

	/**
	 * The comparators hold no state, so one shared instance of each kind is handed out.
	 */
	private static EventCompare eventCompare = new EventCompare();
	private static EventCompare eventCompareCreated = new EventCompareCreated();
	private static EventCompare eventCompareByName = new EventCompareByName();

	public static EventCompare getEventCompare() {
		return eventCompare;
	}

	public static EventCompare getEventCompareCreated() {
		return eventCompareCreated;
	}

	public static EventCompare getEventCompareByName() {
		return eventCompareByName;
	}

	public EventItem(MediaSet set) {
		this(set, null);
	}

	public boolean isSetDataType() {

		return ((dataItemType == DataItemType.SetDataType) ? true : false);
	}


	public DataItemType getDataType()
	{

		return dataItemType;
	}

	public void setRefresh(boolean needRefresh) {

		this.needRefresh = needRefresh;
		String s = "setRefresh - " + toStringDbg();
	}


	public boolean needRefresh()
	{

		String s = "needRefresh - " + toStringDbg();
		return needRefresh;
	}


	public String toStringDbg() {
		StringBuilder sb = new StringBuilder();
		// Set fields are read only for set items; placeholders print just their type, so this
		// never touches a null `mediaSet`.
		if(dataItemType == DataItemType.SetDataType)
		{
			sb.append("[" + mediaSet.getName());
			sb.append("] eventId="+mediaSet.getId());
			sb.append(", type="+mediaSet.getType());
			sb.append(", count="+getCount());
			sb.append(" needRefresh? = " + needRefresh);
		}
		else
		{
			sb.append("NonDataItem = " + dataItemType);
		}
		return sb.toString();
	}

	public boolean equals(EventItem eventItem) {
		// This overloads rather than overrides `Object.equals`, so collections do not use it.
		// Because `?:` binds looser than `&&`, the whole `&&` chain, including the label null
		// check, is the condition. The result is therefore true only when the id, start, end and
		// type all match and the label is non-null and equal.
		if(getEventId()==eventItem.getEventId() && getEventStart()==eventItem.getEventStart()
            && getEventEnd()==eventItem.getEventEnd() && getType()==eventItem.getType()
            && (getEventLabel()!=null) ? getEventLabel().equals(eventItem.getEventLabel()) : false 
            ) {
            return true;
        }
        return false;
    }

	public final String getEventLabel() {

		return eventLabel;
	}

	public final void setEventLabel(final String eventLabel) {

		this.eventLabel = eventLabel;
	}

	public final long getEventId() {

		return mediaSet.getId();
	}

	public final long getDate() {

		return mediaSet.getDate();
	}


	public final long getCreatedDate() {

		return mediaSet.getCreated();
	}


	public final long getEventStart() {

		return mediaSet.getStartDate();
	}


	public final void setEventStart(final long eventStart) {

	}

	public final long getEventEnd() {

		return mediaSet.getEndDate();
	}

	public final void setEventEnd(final long eventEnd) {

	}

	/**
	 * Computed on the first call and then kept. Nothing here resets it, so later changes to the
	 * set or to `filterSetId`, including `setMediaSet`, do not change the returned value.
	 */
	Integer count;
	public final int getCount() {
		if(count==null)
		{
			count = (mediaSet==null? 0 
				               : (filterSetId==null? mediaSet.getCount(true)
								:mediaSet.getCountForSet(true,filterSetId.longValue())
							  )
					);
		 }
		return count;
	}

	/**
	 * Unlike `getCount`, this re-queries every time and ignores `filterSetId`.
	 */
	public final int getNoofItems() {

		return (mediaSet==null? 0 : mediaSet.getCount(true)); 
	}



	public final boolean isInList() {

		return inList;
	}

	public final void setInList(final boolean inList) {

		this.inList = inList;
	}

	public final int getType() {

		return (int) mediaSet.getType();
	}

	public final int getCurrentX() {

		return currentX;
	}

	public final void setCurrentX(final int currentX) {

		this.currentX = currentX;
	}

	public final int getNextX() {

		return nextX;
	}

	public final void setNextX(final int nextX) {

		this.nextX = nextX;
	}

	public final int getPos() {

		return pos;
	}

	public final void setPos(final int pos) {

		this.pos = pos;
	}

	public final EventAdapter getAdapter() {

		return adapter;
	}

	public final void setAdapter(final EventAdapter adapter) {

		this.adapter = adapter;
	}

	public final MediaSet getMediaSet() {

		return mediaSet;
	}

	public final void setMediaSet(final MediaSet mediaSet) {
		// Assigning a set turns any item, placeholder or not, into a set item.
		if(mediaSet==null)
			throw new IllegalArgumentException("Set cannot be null");
		this.mediaSet = mediaSet;
		dataItemType = DataItemType.SetDataType;
	}

	public final void setName(final String name) {
		// A failed rename only prints the stack trace; the caller is not told, and the name stays
		// whatever the set holds.
		try
		{
			mediaSet.setName(name);
		}
		catch(ModelException me)
		{
			me.printStackTrace();
		}

	}

	public final String getName() {
		return mediaSet.getName();
	}

	public MediaManager getMediaManager()
	{
		return mm;
	}

	public void setMediaManager(MediaManager mmm)
	{
		mm = mmm;
	}

	/**
	 * Sorts newest date first, with placeholders ahead of set items. For example, set items dated
	 * 100 and 200 give 1, so the item dated 200 comes first. Equal dates give 0. If `e1` is a
	 * placeholder the result is -1, and a set `e1` against a placeholder gives 1.
	 */
	public static class EventCompare implements Comparator<EventItem> {
		public int compare(EventItem e1, EventItem e2) {
			int result = -1;
			if((e1.getDataType() == DataItemType.SetDataType))
			{
				if((e2.getDataType()!=DataItemType.SetDataType))
			    {
			    	result = 1;
			    }
			    else if(e1.getDate() < e2.getDate())
			    {
					result = 1;
				}
				else if(e1.getDate() <= e2.getDate())
				{
				    result = 0;
				}
			}
		
			return result;
		}
	}


	/**
	 * Sorts by creation date, newest first, and breaks ties with the date order of `EventCompare`.
	 * Placeholders are ordered the same way as in `EventCompare`.
	 */
	public static class EventCompareCreated extends EventCompare {
		public int compare(EventItem e1, EventItem e2) {
			int result = -1;
			if((e1.getDataType() == DataItemType.SetDataType))
			{
				if((e2.getDataType()!=DataItemType.SetDataType))
			    {
			    	result = 1;
			    }
			    else if(e1.getCreatedDate() < e2.getCreatedDate())
			    {
					result = 1;
				}
				else if(e1.getCreatedDate() <= e2.getCreatedDate())
				{
				    result = super.compare(e1, e2);
				}
			}
			
			return result;
		}
	}

	/**
	 * Uses case-sensitive `String.compareTo`, so "B" sorts before "a". If either item has no set
	 * or a null name, the date order of `EventCompare` decides instead.
	 */
	public static class EventCompareByName extends EventCompare {
		public int compare(EventItem e1, EventItem e2) {
			int result = 0;
			String nameE1 = (e1.getMediaSet()!=null ? e1.getName() : null);
			String nameE2 = (e2.getMediaSet()!=null ? e2.getName() : null);
			if(nameE1!=null && nameE2!=null)
			{
				result = nameE1.compareTo(nameE2);
			}
			else
			{
				result = super.compare(e1, e2);
			}
			
			return result;
		}
	}


}
