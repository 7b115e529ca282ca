package com.syverio.android.mobi.media;

import android.content.Intent;
import android.os.Handler;

import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.MediaItem;

/**
 * This interface is used by MediaManager implementations
 */

public interface MediaManager
{

	/**
	 * WHERE fragment on the _data path column. Each fragment ends in a space so the next piece can
	 * be appended directly.
	 */
	public static final String	FILTER_IMAGE_SYVERIO_ONLY			= "_data" + " like '%Eye-Fi%' ";

	/**
	 * Interface fields are implicitly public static final, so this is as visible as the public
	 * ones.
	 */
	static final String			FILTER_VIDEO_SYVERIO_ONLY			= "_data" + " like '%Eye-Fi%' ";

	/**
	 * Gives "_data like '%Eye-Fi%' OR _data like '%DCIM%' ". When joined to other conditions with
	 * AND, wrap it in parentheses, since AND binds tighter than OR.
	 */
	public static final String	FILTER_IMAGE_SYVERIO_DCIM			= FILTER_IMAGE_SYVERIO_ONLY
																				+ "OR " + "_data" + " like '%DCIM%' ";

	static final String			FILTER_VIDEO_SYVERIO_DCIM			= FILTER_VIDEO_SYVERIO_ONLY
																				+ "OR " + "_data" + " like '%DCIM%' ";

	/**
	 * Adds a third OR term; the same parenthesis rule applies.
	 */
	public static final String	FILTER_IMAGE_SYVERIO_DCIM_CASIO	= FILTER_IMAGE_SYVERIO_DCIM + " OR _data like '%EXILIM%' ";

	public static final String	FILTER_VIDEO_SYVERIO_DCIM_CASIO	= FILTER_VIDEO_SYVERIO_DCIM + " OR _data like '%EXILIM%' ";

	/**
	 * Selectors for setFilter; each value must stay distinct.
	 */
	public static final int		FILTER_MEDIA_SYVERIO_DCIM			= 1;

	public static final int		FILTER_MEDIA_SYVERIO_ONLY			= 2;

	public static final int		FILTER_MEDIA_NONE				= 3;

	public static final int		FILTER_MEDIA_SYVERIO_DCIM_CASIO	= 4;

	/**
	 * Padded with spaces so they can be appended straight after a sort column name.
	 */
	static final String			ASCENDING						= " ASC ";

	static final String			DESCENDING						= " DESC ";

	public abstract void setFilterSet(Long filterSet);


	public abstract void setFilter(int type);

	// Task posted on the handler when the content changes
	public abstract void setContentChangedCallback(Handler contentNotification, Runnable changedTask);

	public abstract long getStartDate();

	public abstract long getEndDate();

	public abstract long getNewestAddedDate();

	public abstract long getEventId();

	public abstract void setImageFilter(String filter);

	public abstract void setVideoFilter(String filter);

	public abstract void setMinTime(long minTime);

	public abstract void setSortingDirection(String dir);

	/**
	 * Read the position and generate a mediaitem if it is a image
	 * 
	 * @return
	 */
	public abstract MediaItem getFullMediaItem();

	/**
	 * seek to the new position and generate a MediaItem
	 * 
	 * @param newPos
	 * @return
	 */
	public abstract MediaItem getFullMediaItem(int newPos);

	/**
	 * Move to the position of a image, and move to next position
	 * 
	 * @return
	 */
	public abstract MediaItem getNextFullMediaItem();

	/**
	 * Move to the position of a image, and move to previous position
	 * 
	 * @return
	 */
	public abstract MediaItem getPreviousFullMediaItem();

	/**
	 * Search mediamanager for the media with the given file id.
	 * 
	 * @param fileid
	 * @return
	 */
	public abstract MediaItem getMediaItemByFileId(long fileid);

	/**
	 * Search mediamanager for the media id.
	 * 
	 * @param fileid
	 * @param providerType
	 * @return
	 */
	public abstract MediaItem getMediaItemByFileId(long fileid, int providerType);

	/**
	 * Find a position in the current media list.
	 * 
	 * @param fileId
	 * @return position
	 */
	public int getPositionOfMedia(long fileId);

	/**
	 * Get the BasicMediaItem of the selected position.
	 * 
	 * @return
	 */
	public BasicMediaItem getBasicMediaItem();

	/**
	 * Get the BasicMediaItem of the given position.
	 * 
	 * @param pos
	 * @return
	 */
	public BasicMediaItem getBasicMediaItem(int pos);

	/**
	 * Tests if the Mediamanager have moved to first position
	 */
	public abstract boolean isFirst();

	/**
	 * Tests if the MediamManager have moved to last position
	 * 
	 * @return true if last position
	 */
	public abstract boolean isLast();

	public abstract BasicMediaItem getBasicMediaItemByFileId(long fileId);

	/**
	 * Set Media manager sort mode
	 * 
	 * @param sortmode
	 * @return
	 */
	public boolean setSortOrder(int sortmode);

	/**
	 * Implementations in this package set the flag from minInit.
	 */
	public abstract boolean isInitialized();

	/**
	 * Initialization which doesn't create Cursors
	 */
	public abstract void minInit();

	/**
	 * force a update to the MediaManager
	 */
	public abstract void setForceUpdate();

	public abstract boolean refresh();

	public abstract void markDirty();

	/**
	 * Tells if the MediaManager is ready to be used.
	 * 
	 * @return true if ready
	 */
	public abstract boolean ready();

	/**
	 * Separate from minInit, which builds state without creating Cursors.
	 */
	public abstract void initialize();

	public abstract void setDirty();

	/**
	 * Checks if a media item is available in the current cached mediamanger snapshot
	 * 
	 * @param fileId
	 * @return if the item is available
	 */
	public boolean checkMediaItem(long fileId, int eventid, long timestamp);

	/**
	 * @return true if the MediaManager position is after the last item
	 */
	public boolean isAfterLast();

	/**
	 * @return true if the MediaManager position is before the first item
	 */
	public boolean isBeforeFirst();

	public int getPosition();

	public boolean moveToFirst();

	public boolean moveToLast();

	public boolean moveToNext();

	/**
	 * Follows the moveTo and is* methods below; getPosition reports where these leave the manager.
	 */
	public boolean moveToPosition(int position);

	public boolean moveToPrevious();

	public boolean moveBeforeFirst();

	public boolean moveAfterLast();

	public int getCount();

	public void close();

	/**
	 * Get only a BasicMediaitem for the current position.
	 */
	public abstract BasicMediaItem loadBasicMediaInfo();

	public abstract void updateBasicMediaItem(BasicMediaItem mediaitem);

	public abstract Intent getMediaIntentByFileId(long fileid);

	public abstract void dumpMediaItem(MediaItem mi);

	public abstract void dumpMediaItemShort(MediaItem mi);

	public abstract int getImageCount();

	public abstract int getVideoCount();

	public abstract MediaItem loadMediaInfo(long eventid, int providerType);

	/**
	 * Previous MediaItem only.
	 * @return MediaItem
	 */
	public abstract MediaItem getPrevMedia();
}
