/*
 * MediaManager that builds its media list from a MediaSet, not from cursors. Construct it with the
 * set, then call minInit(), which runs updateCursors(true) to wrap every set item in a
 * BasicMediaItem, install the new list and recount images and videos. The cursor, observer, sort,
 * filter and date methods do nothing and return null, 0 or false.
 */
package com.syverio.android.mobi.media;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.syverio.android.mobi.domain.BasicMediaItem;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaManager backed by the items of a MediaSet.
 */

public class VideoMediaManager extends CircMediaManager implements MediaManager
{
	private static final String	TAG						= "VideoMediaManager";
	
	protected int position = -1;
	
	public VideoMediaManager(Context context)
	{
		super(context);

	}

	public VideoMediaManager(Context context, long minTime, long maxTime, MediaSet mediaSet)
	{
		super(context, minTime, maxTime, 0L);
		this.mediaSet = mediaSet;
	}
	
	/**
	 * A new manager is created on every call.
	 */
	public static VideoMediaManager getInstance(Context context, long minTime, long maxTime, MediaSet mediaSet)
	{
		return (new VideoMediaManager(context, minTime, maxTime, mediaSet));
	}

	// Rebuilds the media list from the media set
	protected synchronized long updateCursors(boolean doforce)
	{
		// Stays -1 if there is no media set or getItems fails; becomes 0 once the list is swapped
		// in.
		long result = -1;
		if(mediaSet != null)
		{
			List<MediaItem> ml = null;
			
			try
			{
				ml = mediaSet.getItems(0);
			} catch (ModelException e)
			{
				// After a ModelException ml is still null, so the current list and counts are left
				// unchanged.
				e.printStackTrace();
			}
			
			if(ml != null)
			{
				// Items are collected into a new list that replaces mediaList in a single
				// assignment, after conversion and counting are finished.
				List<BasicMediaItem> basicMediaList = new ArrayList<BasicMediaItem>();
				int ic = 0, vc = 0;
				String s = "update media list, count " + ml.size();
				for(MediaItem mitem : ml)
				{
					BasicMediaItem bmi = new BasicMediaItem(mitem);
					// Only mtype 1 adds to the image count; every other value adds to the video
					// count. For example, 2, 1, 3 gives one image and two videos.
					if(bmi.getMtype() == 1)
						++ic;
					else
						++vc;
					basicMediaList.add(bmi);
				}
				mediaList = basicMediaList;
				imageCount = ic;
				videoCount = vc;
				s = "Found " +imageCount + " images, " + videoCount + " videos  total " + mediaList.size();
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Returns 0 and reads neither the columns nor the filter.
	 */
	protected synchronized long updateCursors(boolean forceupdate, String[] cols, String[] filter)
	{
		return 0;
	}
	
	protected Cursor queryImages()
	{
		return null;
	}

	protected Cursor queryVideos()
	{
		return null;
	}

	protected void installObservers()
	{

	}


	protected void removeObservers()
	{
	}

	/**
	 * No MediaCursor is built; the list comes from the media set alone.
	 */
	protected MediaCursor getCursorInstance(Cursor imageCursor, Cursor videoCursor, String imageSortOrder, String videoSortOrder)
	{

		return null;
	}

	public void setImageSortOrder(String field)
	{

	}

	public void setSortingDirection(String dir)
	{

	}

	public void setVideoSortOrder(String SortOrder)
	{

	}


	public boolean ready()
	{
		return false;
	}

	public long getEventId()
	{
		return 0;
	}


	public long getStartDate()
	{
		return 0;
	}


	public long getEndDate()
	{
		return 0;
	}

	public boolean setSortOrder(int sortmode)
	{
		return false;

	}

	public void setImageFilter(String filterSvmedia_Image)
	{

	}


	public void setVideoFilter(String filterSvmedia_Video)
	{

	}

	public void setMinTime(long i)
	{
	}

	public void setFilter(int filterMediaSyverioDcimCasio)
	{

	}

	public void minInit()
	{
		// initialized becomes true even when the update returned -1.
		updateCursors(true);
		initialized = true;
	}

	@Override
	public void setDirty()
	{
		
	}
	
	public void setForceUpdate()
	{
	}
	
	
	public void initialize()
	{
	}
	
	@Override
	public long getNewestAddedDate()
	{
		return 0;
	}	
	
	public void setContentChangedCallback(Handler contentChangedCallback, Runnable contentChangedRunnable)
	{
	}

	@Override
	public void markDirty()
	{		
	}

	@Override
	public boolean refresh()
	{
		return false;
	}

	@Override
	public boolean checkMediaItem(long fileId, int eventid, long timestamp)
	{
		return false;
	}

}
