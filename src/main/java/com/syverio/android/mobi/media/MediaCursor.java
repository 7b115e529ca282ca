/*
 * Holds a list of media items read from an image cursor and a current position over that list,
 * with cursor-style navigation. The constructor keeps the image cursor and closes the video cursor
 * at once. initialize() must be called once: it resolves column indices, wraps each row in a
 * BasicMediaItem through the media library, counts images and videos by the type column, then
 * closes the cursor. All later navigation, lookup and count calls work only on the in-memory list.
 * close() drops the list, after which getCount() returns 0.
 */
package com.syverio.android.mobi.media;

import android.database.Cursor;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of media items built from an image cursor and tracks the current position in it.
 * A video cursor passed in is closed and not used.
 */

public class MediaCursor
{
	public static final String	TAG						= "MediaCursor";

	protected Cursor  			imageCursor;
	protected Cursor			videoCursor;

	/**
	 * -1 means before the first item; valid items are 0 to getCount() - 1, and getCount() itself
	 * means after the last item.
	 */
	protected int				currentPosition			= -1;

	protected int				imageIdCol				= -1;
	// image specific columns:
	protected int				imageDateCol;

	protected int				durationCol;
	protected int				favoriteCol;

	// video specific columns
	protected int				videoDateCol;
	protected String			mediaStoreVideoMimeType;
	protected String			mediaStoreVideo_ID;

	protected String			imageOrder				= "date_time_taken";
	protected String			videoOrder				= "date_time_taken";

	protected int				realPosition			= -1;

	// names of the columns in the image cursor
	protected String			mediaStoreImage_ID;

	protected String			mediaStoreImageMimeType;


	/**
	 * Null until initialize() runs and again after close(); once filled, each entry's position
	 * equals its index in the list.
	 */
	protected List<BasicMediaItem>	itemList;

	protected char							videoProviderType;

	protected char							imageProviderType;

	protected int				noofImages;

	protected int				noofVideos;

	protected int				imageMimetypeCol;
	protected int				videoIdCol;
	protected int				videoMimetypeCol;

	/**
	 * Only the image cursor, its sort order and the image provider type are kept; the video cursor
	 * is closed here, before any row is read.
	 */
	public MediaCursor(Cursor imgCursor, Cursor vidCursor, String imageSortOrder, String videoSortOrder, char imageProviderType, char videoProviderType)
	{
		imageCursor = imgCursor;
		imageOrder = imageSortOrder;
		this.imageProviderType = imageProviderType;
		if (vidCursor != null)
			vidCursor.close();

		// The column names must be set before initialize() resolves them into indices.
		setupColumnNames();
	}


	/**
	 * Closes the cursor only if initialize() has not already closed it.
	 */
	public synchronized void close()
	{
		if (imageCursor != null)
		{
			imageCursor.close();
			imageCursor = null;
		}
		if (itemList != null)
		{
			itemList.clear();
			itemList = null;
		}

	}


	public synchronized final void setImageSortOrder(String field)
	{
		imageOrder = field;
	}


	public synchronized final void setVideoSortOrder(String field)
	{
		videoOrder = field;
	}


	protected void setupColumnNames()
	{
		mediaStoreImage_ID = "_id";
		mediaStoreImageMimeType = "type";

	}


	/**
	 * Indices are looked up by name, and the date column is the one named by imageOrder, so the
	 * sort field must be a column of the cursor. The first missing column throws, and the indices
	 * after it keep their previous values.
	 */
	protected void setupColumnIndices(Cursor imageCursor, Cursor videoCursor)
	{
		try
		{
			// setup indices for columns from the image media database
			imageIdCol = imageCursor.getColumnIndexOrThrow(mediaStoreImage_ID);
			imageDateCol = imageCursor.getColumnIndexOrThrow(imageOrder);
			imageMimetypeCol = imageCursor.getColumnIndexOrThrow(mediaStoreImageMimeType);
			favoriteCol = imageCursor.getColumnIndexOrThrow("favorite");
			durationCol = imageCursor.getColumnIndexOrThrow("duration");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	public synchronized long initialize() throws IllegalArgumentException
	{

		// initialize() nulls the cursor when it finishes, so a second call ends up here.
		if (imageCursor == null)
			throw new IllegalArgumentException("May only be called once");

		int count = imageCursor.getCount();
		itemList = new ArrayList<BasicMediaItem>(count);

		// currentPosition is the running row index while the list is built, so each item's
		// position matches its list index.
		currentPosition = 0;
		imageCursor.moveToFirst();
		setupColumnIndices(imageCursor, null);
		noofVideos = 0;
		noofImages = 0;

		for (int i = 0; i < count; i++)
		{
			// The row's id column is passed to the media library, and the item it returns is
			// wrapped.
			BasicMediaItem item = new BasicMediaItem(SyveRioAndroid.getMediaLibrary().getMediaItem(imageCursor.getLong(imageIdCol)));
			item.position = currentPosition;
			item.providerType = imageProviderType;
			itemList.add(item);
			// Only type 1 counts as an image; every other type counts as a video.
			if (imageCursor.getInt(imageMimetypeCol) == 1)
				noofImages++;
			else
				noofVideos++;
			imageCursor.moveToNext();
			currentPosition++;
		}
		// Reset so navigation starts before the first item.
		currentPosition = -1;
		// The list now holds everything that is needed, so the cursor can be released.
		imageCursor.close();
		imageCursor = null;
		// Returns 0 on each successful call.
		return 0;

	}


	/**
	 * Linear search that returns the first item with a matching id, or null when there is none.
	 */
	public synchronized Integer getPositionByFileId(long imageid)
	{
		Integer position = null;
		for(BasicMediaItem item : itemList)
		{
			if (item.getId() == imageid)
			{
				position = item.position;
				break;
			}
		}
		return position;
	}


	/**
	 * Sets the position of the given item and copies it into the list entry at that position.
	 * 
	 * @param mi
	 * @param pos
	 */
	public synchronized void updatePosition(BasicMediaItem mi, int pos)
	{

		BasicMediaItem curItem = itemList.get(pos);
		// The position is set before the copy, so the list entry keeps index pos; an out-of-range
		// pos makes itemList.get throw.
		mi.position = pos;
		curItem.copy(mi);
	}


	public MediaItem getPrevMedia()
	{

		return null;

	}


	public boolean moveToFirst()
	{
		currentPosition = 0;
		return true;
	}


	public boolean moveAfterLast()
	{
		currentPosition = getCount();
		return true;
	}


	public boolean moveBeforeFirst()
	{
		currentPosition = -1;
		return true;
	}


	public final boolean isLast()
	{
		return currentPosition == getCount() - 1;
	}


	public final boolean isFirst()
	{
		return currentPosition == 0;
	}


	/**
	 * Returns false once the step passes the end: with 3 items, position 2 becomes 3,
	 * isAfterLast() is true, and the result is false.
	 */
	public final boolean moveToNext()
	{
		currentPosition++;
		return !isAfterLast();
	}


	public boolean moveToPrevious()
	{
		currentPosition--;
		return !isBeforeFirst();
	}


	public final int getCount()
	{
		return itemList == null ? 0 : itemList.size();
	}


	public final boolean isAfterLast()
	{
		return currentPosition >= getCount();
	}


	public final boolean isBeforeFirst()
	{
		return currentPosition < 0;
	}


	public final int getPosition()
	{
		return currentPosition;
	}


	/**
	 * On an empty list the position is left at 0 and the result is false.
	 */
	public final boolean moveToLast()
	{
		boolean res = false;
		currentPosition = 0;
		if (itemList.size() != 0)
		{
			currentPosition = getCount() - 1;
			res = true;
		}
		return res;

	}


	/**
	 * Out-of-range positions are clamped. With 5 items, -2 becomes 0 and returns true, while 7
	 * moves to 4 and returns false.
	 */
	public final synchronized boolean moveToPosition(int position)
	{
		if (position < 0)
		{
			currentPosition = 0;
		}
		else
			if (position >= getCount())
			{
				moveToLast();
				return false;
			}
			else
			{
				currentPosition = position;
			}

		return true;
	}


	public String[] getColumnNames()
	{
		return null;
	}


	/**
	 * No bounds check, so calling this before the first item or after the last makes itemList.get
	 * throw.
	 */
	public final BasicMediaItem getPositionInfo()
	{

		return itemList.get(currentPosition);

	}


	public final BasicMediaItem getPositionInfo(int position) throws IllegalArgumentException
	{
		// The check uses the position argument, not the current position.
		if (position < 0 || position >= getCount())
			throw new IllegalArgumentException("Invalid position: " + position);
		else
			return itemList.get(position);
	}


	/**
	 * Returns the provider type which corresponds to the position of this Cursor.
	 * 
	 * @return
	 * @throws IllegalArgumentException
	 */
	public final char getProviderType() throws IllegalArgumentException
	{
		if (isBeforeFirst() || isAfterLast())
			throw new IllegalArgumentException("Invalid position: " + currentPosition);
		else
		{
			BasicMediaItem mi = itemList.get(currentPosition);
			// The provider type is read as an int and cast back to char.
			int providerType = mi.providerType;
			return (char) providerType;
		}
	}


	/**
	 * Both counts come from the last initialize() and stay 0 before it.
	 */
	public int getImageCount()
	{
		return noofImages;
	}


	public int getVideoCount()
	{
		return noofVideos;
	}

}
