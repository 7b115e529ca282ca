/*
 * Keeps a merged view of the device's external image and video media rows in shared storage and
 * exposes it as one navigable position through a MediaCursor. initialize (via minInit) runs the
 * first forced query, and refresh requeries only after isDirty is set. isDirty is set by setDirty,
 * markDirty or the content observer, which debounces change bursts onto a handler task.
 * updateCursors swaps in new image and video cursors, evicts cached thumbnails for rows that
 * disappeared from the end, and restores the previous position. Item accessors read the shared
 * MediaCursor, and several are synchronized on the manager so they do not interleave with cursor
 * replacement.
 */
package com.syverio.android.mobi.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.MediaCache;
import com.syverio.android.mobi.domain.MediaItem;
import com.syverio.android.mobi.utils.MimeType;

import java.util.Calendar;
import java.util.List;

public class BaseMediaManager implements MediaManager {
	private final static String TAG = "MediaManager";
	/**
	 * Read by callers for full item details; column order here is fixed, so callers reading by
	 * index depend on it.
	 */
	public static String fullImageProj[] = { ImageColumns._ID, ImageColumns.DESCRIPTION, ImageColumns.DATE_TAKEN, ImageColumns.DATE_ADDED,
			ImageColumns.MIME_TYPE, ImageColumns.LATITUDE, ImageColumns.LONGITUDE, ImageColumns.ORIENTATION, ImageColumns.MINI_THUMB_MAGIC, ImageColumns.DATA, ImageColumns.DATE_MODIFIED };
	
	public static String fullVideoProj[] = { VideoColumns._ID, VideoColumns.DESCRIPTION, VideoColumns.DATE_TAKEN, VideoColumns.DATE_ADDED,
			VideoColumns.MIME_TYPE, VideoColumns.LATITUDE, VideoColumns.LONGITUDE, VideoColumns.DATA, VideoColumns.DATE_MODIFIED };
	/**
	 * checkMediaItem reads column 1 of this projection as the stored add date.
	 */
	private static String checkMediaProj[] = { ImageColumns._ID, ImageColumns.DATE_ADDED };

	/**
	 * Index 1 is overwritten with the active sort column by setImageSortOrder and minInit, so the
	 * sort value always sits at column 1.
	 */
	protected String shortImageProj[] = { ImageColumns._ID, ImageColumns.DATE_TAKEN, ImageColumns.DATE_ADDED, ImageColumns.MIME_TYPE, ImageColumns.ORIENTATION, ImageColumns.MINI_THUMB_MAGIC,
			ImageColumns.DATE_MODIFIED };
	protected String shortVideoProj[] = { VideoColumns._ID, VideoColumns.DATE_TAKEN, VideoColumns.DATE_ADDED, VideoColumns.MIME_TYPE, VideoColumns.DATE_MODIFIED };

	protected Cursor imageCursor;
	protected Cursor videoCursor;
	protected int imageCount;
	protected int videoCount;
	protected Context mContext;
	protected Uri videoContentUri;
	protected Uri imagesContentUri;
	protected String imageFilter;
	protected String videoFilter;
	/**
	 * Path filter mode as used by setFilterStrings and the query builders: 1, 2 and 4 select path
	 * patterns, 3 means no path condition.
	 */
	public int addFilter;
	protected ContentObserver observer;
	protected boolean isDirty;
	protected boolean forceUpdate;
	/**
	 * Result of the last updateCursors call; -1 means no new cursor was built.
	 */
	protected long newestAddedDate;
	protected MediaCursor mediaCursor;
	protected List<Integer> skiplist;
	protected String imageOrder;
	protected String videoOrder;
	protected String sortingDirection;
	protected boolean refreshOrder;
	protected String newImageOrder;
	protected String newVideoOrder;
	protected long circa1990;
	protected long minDate;
	protected long startDate;
	protected long endDate;
	protected Handler contentChangedHandler;
	protected Runnable contentChangedTask;
	/**
	 * Checked from the content observer callback; when true, changes only mark the manager dirty
	 * and no refresh task is posted.
	 */
	public volatile boolean skipRefresh;

	protected int currentSortOrder;
	protected int newSortOrder;
	protected Long filterSetId;
	int dataCol;
	int mimeTypeCol;
	int latCol;
	int longCol;
	int descCol;
	int dateReallyTakenCol;
	int dateTransferredCol;
	int dateModifiedCol;
	int dateCol;
	// 1000 for date_added, 1 for datetaken
	int dateAdjust;
	protected boolean initialized;
	protected long eventId;
	private Handler defaultContentChangedHandler;
	private Runnable defaultContentChangedTask;

	public boolean isInitialized() {
		return this.initialized;
	}

	public void setFilterSet(Long filterSetId) {
		this.filterSetId = filterSetId;
	}

	/**
	 * Also keeps dateAdjust in step with the column: for example choosing DATE_ADDED gives 1000,
	 * anything else gives 1.
	 */
	public void setImageSortOrder(String sortOrder) {
		imageOrder = sortOrder;
		if (mediaCursor != null) {
			mediaCursor.setImageSortOrder(sortOrder);
		}
		shortImageProj[1] = imageOrder;
		if (imageOrder.equals(ImageColumns.DATE_ADDED))
			dateAdjust = 1000;
		else
			dateAdjust = 1;
	}

	public void setSortingDirection(String dir) {
		sortingDirection = dir;
	}

	public void setVideoSortOrder(String sortOrder) {
		videoOrder = sortOrder;
		if (mediaCursor != null) {
			mediaCursor.setVideoSortOrder(sortOrder);
		}
		shortVideoProj[1] = videoOrder;
	}

	public boolean ready() {
		return mediaCursor != null;
	}

	public long getEventId() {
		return eventId;
	}

	public long getEndDate() {
		return endDate;
	}

	public long getStartDate() {
		return startDate;
	}

	/**
	 * Values other than 1 and 2 leave the sort columns unchanged but are still recorded as the
	 * current order.
	 */
	protected void switchSortOrder() {
		switch (newSortOrder) {
		case 2: // sort by date taken
			setImageSortOrder(ImageColumns.DATE_TAKEN);
			setVideoSortOrder(VideoColumns.DATE_TAKEN);
			break;
		case 1: // sort by date added
			setImageSortOrder(ImageColumns.DATE_ADDED);
			setVideoSortOrder(VideoColumns.DATE_ADDED);
			break;
		default:
			break;
		}
		currentSortOrder = newSortOrder;
	}

	/**
	 * Returns false when the order is already current. Before initialize the value is only stored
	 * in newSortOrder. Afterwards refreshOrder and isDirty make the next refresh call
	 * switchSortOrder before it requeries.
	 */
	public synchronized boolean setSortOrder(int sortOrder) {
		boolean supported = true;

		if (currentSortOrder == sortOrder) {
			supported = false;
		} else {
			newSortOrder = sortOrder;
			if (initialized) {
				refreshOrder = true;
				setDirty();
			}
		}
		return supported;
	}

	/**
	 * A null filter is ignored, so the previous filter string stays in effect.
	 */
	public void setImageFilter(String filter) {
		if (filter != null)
			this.imageFilter = filter;
	}

	public void setVideoFilter(String filter) {
		if (filter != null)
			this.videoFilter = filter;
	}

	public void setMinTime(long millis) {
		minDate = millis;
	}

	/**
	 * Modes outside 1 to 4 change neither filter string. Mode 3 sets empty strings, but the query
	 * builders skip the filter entirely for mode 3 anyway.
	 */
	protected void setFilterStrings(int filter) {
		switch (filter) {
		case 1: // Eye-Fi and DCIM folders
			setImageFilter("_data like '%Eye-Fi%' OR _data like '%DCIM%' ");
			setVideoFilter("_data like '%Eye-Fi%' OR _data like '%DCIM%' ");
			break;
		case 2: // Eye-Fi folder only
			setImageFilter("_data like '%Eye-Fi%' ");
			setVideoFilter("_data like '%Eye-Fi%' ");
			break;
		case 3: // no filter
			setImageFilter("");
			setVideoFilter("");
			break;
		case 4: // Eye-Fi, DCIM and EXILIM folders
			setImageFilter("_data like '%Eye-Fi%' OR _data like '%DCIM%'  OR _data like '%EXILIM%' ");
			setVideoFilter("_data like '%Eye-Fi%' OR _data like '%DCIM%'  OR _data like '%EXILIM%' ");
			break;
		}
	}

	/**
	 * After initialization a changed mode requeries at once through refresh; an unchanged mode
	 * does nothing.
	 */
	public void setFilter(int filter) {
		if (filter != addFilter) {
			setFilterStrings(filter);
			addFilter = filter;
			if (initialized) {
				setDirty();
				refresh();
			}
		}
	}

	public BaseMediaManager(Context context) {
		this(context, 0, 0);
	}

	/**
	 * A beginTime of 0 means the queries add no DATE_TAKEN range. currentSortOrder 2 matches the
	 * DATE_TAKEN columns chosen here.
	 */
	public BaseMediaManager(Context context, long beginTime, long endTime) {
		videoContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		imagesContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		imageOrder = ImageColumns.DATE_TAKEN;
		videoOrder = VideoColumns.DATE_TAKEN;
		newImageOrder = ImageColumns.DATE_TAKEN;
		newVideoOrder = VideoColumns.DATE_TAKEN;
		minDate = 0;

		forceUpdate = true;
		isDirty = false;
		addFilter = 1;
		dateAdjust = 1;
		if (imageOrder.equals(ImageColumns.DATE_ADDED))
			dateAdjust = 1000;
		refreshOrder = false;
		skipRefresh = false;
		sortingDirection = " ASC ";
		initialized = false;
		startDate = beginTime;
		endDate = endTime;
		newestAddedDate = -1;
		eventId = 0;
		currentSortOrder = 2;
		dateCol = -1;
		contentChangedTask = null;
		contentChangedHandler = null;
		defaultContentChangedHandler = null;
		defaultContentChangedTask = null;
		mContext = context;
	}
	protected void updateSavedMediaStoreDate(long newest) {}

	/**
	 * Reads the global filter mode and forces the first query, so mediaCursor exists only after
	 * this returns successfully. circa1990 is the current time minus twenty years.
	 */
	public void minInit() {
		setFilterStrings(SyveRioAndroid.filterMedia);
		addFilter = SyveRioAndroid.filterMedia;

		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -20);
		circa1990 = c.getTimeInMillis();
		shortImageProj[1] = imageOrder;
		shortVideoProj[1] = videoOrder;
			
		newestAddedDate = updateCursors(true);
		
		updateSavedMediaStoreDate(newestAddedDate);

		initialized = true;

	}

	public void setDirty() {
		isDirty = true;
	}

	synchronized public void setForceUpdate() {
		forceUpdate = true;
	}

	protected void setupObserver() {
		// The Handler is bound to the looper of the thread that calls setupObserver, so onChange
		// is delivered there.
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// Self changes are ignored. Any other change marks the data dirty before the
				// skipRefresh check, so a later refresh still requeries.
				if (!selfChange) {
					isDirty = true;
					if (skipRefresh) {
						return;
					}

					synchronized (this) {
						if (contentChangedHandler != null) {
							// Removing the pending task before reposting collapses a burst of
							// changes into one run 1000 ms after the last change.
							contentChangedHandler.removeCallbacks(contentChangedTask);
							contentChangedHandler.postDelayed(contentChangedTask, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * minInit runs first, so the first query uses SyveRioAndroid.filterMedia. The default callback
	 * is installed only if none was set earlier.
	 */
	public void initialize() {
		minInit();

		// Created on the thread calling initialize, so the default refresh task runs on that
		// thread's looper.
		defaultContentChangedHandler = new Handler();
		defaultContentChangedTask = new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		};

		if (contentChangedHandler == null) {
			// Passing two nulls selects the default pair built just above.
			setContentChangedCallback(null, null);
		}
	}

	public long getNewestAddedDate() {
		return newestAddedDate;
	}

	/**
	 * Always cancels any pending post of the old pair first. If either argument is null, it falls
	 * back to the default pair. If initialize has not created that pair yet, no callback remains
	 * and observer changes only mark the manager dirty.
	 */
	public void setContentChangedCallback(Handler handler, Runnable task) {
		synchronized (this) {
			if (contentChangedHandler != null && contentChangedTask != null) {
				contentChangedHandler.removeCallbacks(contentChangedTask);
			}
			if (handler != null && task != null) {
				contentChangedTask = task;
				contentChangedHandler = handler;
			} else if (defaultContentChangedHandler != null && defaultContentChangedTask != null) {
				contentChangedTask = defaultContentChangedTask;
				contentChangedHandler = defaultContentChangedHandler;
			} else {
				contentChangedHandler = null;
				contentChangedTask = null;
			}
		}
	}

	public void markDirty() {
		isDirty = true;
	}
	protected void processNewestAddedDate(long newest) {}

	/**
	 * Does nothing unless dirty. isDirty and forceUpdate are cleared even when the query fails.
	 * Returns true only when updateCursors produced a value other than -1, so an unchanged data
	 * set also yields false.
	 */
	public boolean refresh() {
		boolean ret = false;
		if (isDirty) {
			synchronized (this) {
				if (refreshOrder) {
					refreshOrder = false;
					switchSortOrder();
				}
				newestAddedDate = updateCursors(forceUpdate);
				processNewestAddedDate(newestAddedDate);
				
				isDirty = false;
				forceUpdate = false;

				if (newestAddedDate != -1)
					ret = true;
			}
		}
		return ret;
	}

	/**
	 * Does nothing unless setupObserver ran first; both registrations also watch descendant URIs.
	 */
	protected void installObservers() {
		if (observer != null) {
			ContentResolver cr = mContext.getContentResolver();
			cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
			cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
		}
	}

	protected void removeObservers() {
		if (observer != null) {
			ContentResolver cr = mContext.getContentResolver();
			cr.unregisterContentObserver(observer);
			cr.unregisterContentObserver(observer);

			if (contentChangedHandler != null && contentChangedTask != null) {
				contentChangedHandler.removeCallbacks(contentChangedTask);
			}
		}
	}

	/**
	 * After this, ready returns false until a later updateCursors builds a new MediaCursor.
	 */
	public void close() {
		if (mediaCursor != null) {
			mediaCursor.close();
			mediaCursor = null;
		}

		removeObservers();
	}

	/**
	 * Builds an order such as "datetaken ASC ,_id ASC,_data", with _id and _data breaking ties.
	 * With mode 1 and a date range, the selection is the filter in parentheses followed by " AND
	 * datetaken >= start AND datetaken <= end". With mode 3 and no range, the selection is empty.
	 */
	protected Cursor queryImages() {
		StringBuilder imageOrderSb = new StringBuilder(200);
		imageOrderSb.append(imageOrder);
		imageOrderSb.append(sortingDirection);
		imageOrderSb.append(",");
		imageOrderSb.append(ImageColumns._ID);
		imageOrderSb.append(" ASC");
		imageOrderSb.append(",");
		imageOrderSb.append(ImageColumns.DATA);

		String whereClause = "";
		if (startDate != 0) {
			// The leading AND is needed only when a path filter will be prepended in front of the
			// range.
			whereClause = (addFilter == 3) ? "" : " AND ";
			whereClause += ImageColumns.DATE_TAKEN + " >= " + startDate + " AND " + ImageColumns.DATE_TAKEN + " <= " + endDate;
		}
		// filter type 3 means no path filter
		if (addFilter != 3)
			whereClause = " (" + imageFilter + ") " + whereClause;
		
		Cursor c = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shortImageProj, whereClause, null, imageOrderSb.toString());
		if (c == null) 
			Log.e(TAG,"Query Image failure");
		
		return c;
	}

	protected Cursor queryVideos() {
		StringBuilder videoOrderSb = new StringBuilder(200);
		videoOrderSb.append(videoOrder);
		videoOrderSb.append(sortingDirection);
		videoOrderSb.append(",");
		videoOrderSb.append(VideoColumns._ID);
		videoOrderSb.append(" ASC");
		videoOrderSb.append(",");
		videoOrderSb.append(VideoColumns.DATA);

		String whereClause = "";
		if (startDate != 0) {
			whereClause = (addFilter == 3) ? "" : " AND ";

			whereClause += VideoColumns.DATE_TAKEN + " >= " + startDate + " AND " + VideoColumns.DATE_TAKEN + " <= " + endDate;
		}
		if (addFilter != 3)
			whereClause = " (" + videoFilter.toString() + ") " + whereClause;
		Cursor c = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shortVideoProj, whereClause, null, videoOrderSb.toString());
		if (c == null) 
			Log.e(TAG,"Query Video failure");	
		
		return c;
	}

	/**
	 * Returns null in this class, so updateCursors leaves mediaCursor null and returns -1 unless
	 * this is overridden.
	 */
	protected MediaCursor getCursorInstance(Cursor iCursor, Cursor vCursor, String imageOrder, String videoOrder) {
		return null;
	}

	/**
	 * Assumes rows vanished from the end: it walks back from the last old row once per lost row.
	 * For example, 12 old rows and 9 new ones evict the ids of the last 3 old rows from the
	 * thumbnail cache and the loader. Column 0 is _ID in the short projections.
	 */
	protected void cleanList(MediaCache mediaCache, Cursor orgCursor, Cursor nextCursor, char providerType) {
		int removeCount = orgCursor.getCount() - nextCursor.getCount();
		boolean ret;
		ret = orgCursor.moveToLast();
		if (!ret) {
			return;
		}
		long id;
		while (removeCount > 0) {
			id = orgCursor.getLong(0);
			if (id != -1) {
				// providerType 1 is passed for images and 2 for videos, so the encoded id matches
				// the keys used when items were cached.
				long encId = MimeType.encodeFileId(id, providerType);
				mediaCache.deleteImage(encId);
				ImageLoader.flushImage(encId);
			}
			if (!orgCursor.moveToPrevious()) {
				return;
			}
			removeCount--;
		}
	}

	/**
	 * Returns -1 when a query fails or when nothing is replaced. Otherwise it returns the value of
	 * the new MediaCursor's initialize.
	 */
	protected synchronized long updateCursors(boolean forceUpdate) {
		long ret = -1;
		// save position
		int position = -1;
		int nextImageCount, nextVideoCount;

		Cursor nextImageCursor = null;
		Cursor nextVideoCursor = null;
		try {
			if (mediaCursor == null) {
				nextImageCursor = queryImages();
				nextVideoCursor = queryVideos();
			} else {
				position = mediaCursor.getPosition();
				// Despite its name, nextImageCount holds the old merged total here, and
				// nextVideoCount below holds the new image plus video total.
				nextImageCount = mediaCursor.getCount();
				nextImageCursor = queryImages();
				nextVideoCursor = queryVideos();
	
				if (nextImageCursor == null || nextVideoCursor == null) {
					// query fail
				} else {
					nextVideoCount = nextImageCursor.getCount() + nextVideoCursor.getCount();
	
					if (imageCursor != null && videoCursor != null) {
						// cleanup thumbnail cache
	
						int nextLocalImageCount = nextImageCursor.getCount();
						int nextLocalVideoCount = nextVideoCursor.getCount();
						MediaCache mediaCache = new MediaCache(mContext);
						// Cache eviction happens only for a type whose row count shrank; growth or
						// equal counts leave the cache alone.
						if (nextLocalImageCount < imageCursor.getCount()) {
							cleanList(mediaCache, imageCursor, nextImageCursor, (char) 1);
						}
						if (nextLocalVideoCount < videoCursor.getCount()) {
							cleanList(mediaCache, videoCursor, nextVideoCursor, (char) 2);
						}
					}
	
					// Skips the swap when counts match and no update is forced. For example, an
					// old total of 10 against 7 new images plus 3 new videos closes both new
					// cursors, and the null check below then returns -1 while the old cursor stays
					// in use.
					if (!forceUpdate && nextImageCount > 0 && nextImageCount == nextVideoCount) {
						// nothing changed; drop the new cursors
						String.format("Don't refresh; oldCount=%d, total=%d", nextImageCount, nextVideoCount);
						nextImageCursor.close();
						nextVideoCursor.close();
						nextImageCursor = null;
						nextVideoCursor = null;
					}
				}
			}
	
			if (nextImageCursor == null || nextVideoCursor == null) {
				Log.e(TAG,"Image or Video Cursor is broken");
				if (nextImageCursor != null) nextImageCursor.close();
				if (nextVideoCursor != null) nextVideoCursor.close();
				return -1;
			}
		} catch (Throwable e) {
			if (nextImageCursor == null || nextVideoCursor == null)
			{
				Log.e(TAG,"Image or Video Cursor is broken");
				if (nextImageCursor != null) nextImageCursor.close();
				if (nextVideoCursor != null) nextVideoCursor.close();
				return -1;
			}else
				throw e;
		}

		imageCursor = nextImageCursor;
		videoCursor = nextVideoCursor;

		// Places each raw cursor on its first row before the MediaCursor is built over them.
		imageCursor.moveToNext();
		videoCursor.moveToNext();

		imageCount = imageCursor.getCount();
		videoCount = videoCursor.getCount();
		// The old MediaCursor is closed only after its replacement is created, so mediaCursor is
		// not left unset in between.
		MediaCursor oldMediaCursor = mediaCursor;
		//retrieve ornate MediaCursor instance
		mediaCursor = getCursorInstance(imageCursor, videoCursor, imageOrder, videoOrder);
		if (oldMediaCursor != null) 
			oldMediaCursor.close();
		
		Log.i(TAG,"updateCursors() calling mediaCursor.initizlize() ...");
		
		if (mediaCursor != null)
		{
			ret = mediaCursor.initialize();
		}
		
		// Restores the saved position in the new data; for a first query position stays -1 and
		// nothing moves.
		if ((position >= 0) && mediaCursor != null) {
			mediaCursor.moveToPosition(position);
		}

		return ret;
	}

	/**
	 * With no rows or a non-positive timestamp, only existence is reported. Otherwise the
	 * millisecond timestamp is cut to seconds to match the stored DATE_ADDED. For example, 1000000
	 * ms gives 1000, so a stored 1003 passes and 1004 fails.
	 */
	public boolean checkMediaItem(long id, int providerType, long timestamp) {
		Cursor ci;
		String selection = "_ID=" + id;
		if (providerType == BasicMediaItem.CONTENT_PROVIDER_IMAGE) {
			ci = mContext.getContentResolver().query(imagesContentUri, checkMediaProj, selection, null, null);
		} else {
			ci = mContext.getContentResolver().query(videoContentUri, checkMediaProj, selection, null, null);
		}
		if (ci == null)
			return false;

		try {
			int cnt = ci.getCount();
			if (cnt <= 0 || timestamp <= 0) {
				return cnt > 0;
			}

			ci.moveToFirst();
			long src = timestamp / 1000;
			long thm = ci.getLong(1);
			// allow up to 3 seconds between the stored date and the given time
			if (thm - 3 > src) {
				return false;
			}

		} finally {
			ci.close();
		}
		return true;
	}

	public MediaItem loadMediaInfo(long id, int ptype) {
		return null;
	}

	/**
	 * Requires mediaCursor to be set and positioned on a row.
	 */
	public BasicMediaItem loadBasicMediaInfo() {
		return mediaCursor.getPositionInfo();
	}

	public BasicMediaItem getBasicMediaItem(int i) {
		BasicMediaItem ret = null;
		// Returns null when there is no cursor or when i is past the last row.
		if (mediaCursor != null && i < mediaCursor.getCount()) {
			ret = mediaCursor.getPositionInfo(i);
		}
		return ret;
	}

	public BasicMediaItem getBasicMediaItem() {
		BasicMediaItem mi = null;

		// Only reads when the shared cursor sits on a row, not before the first or after the last.
		if (mediaCursor != null && !mediaCursor.isAfterLast() && !mediaCursor.isBeforeFirst()) {
			mi = loadBasicMediaInfo();
		} else {
			Log.e(TAG, "isAfterLast or beforeFirst");
		}
		return mi;
	}

	synchronized public MediaItem getFullMediaItem(int position) {
		return null;
	}

	public MediaItem getFullMediaItem() {
		return getFullMediaItem(mediaCursor.getPosition());
	}

	/**
	 * Wraps around, so the first item's previous is the last. The finally block puts the shared
	 * cursor back where it was, and a set of one item or fewer gives null. Requires mediaCursor to
	 * be set.
	 */
	public MediaItem getPreviousFullMediaItem() {
		MediaItem item = null;

		if (mediaCursor.getCount() > 1) {
			int position = mediaCursor.getPosition();
			try {
				if (!mediaCursor.isFirst()) {
					if (mediaCursor.moveToPrevious()) {
						item = getFullMediaItem();
					}
				} else {
					mediaCursor.moveToLast();
					item = getFullMediaItem();
				}
			} finally {
				mediaCursor.moveToPosition(position);
			}
		}

		return item;
	}

	/**
	 * Wraps from the last item to the first, restores the shared position afterwards, and returns
	 * null for one item or fewer. Requires mediaCursor to be set.
	 */
	public MediaItem getNextFullMediaItem() {
		MediaItem item = null;

		if (mediaCursor.getCount() > 1) {
			int position = mediaCursor.getPosition();
			try {
				if (mediaCursor.isLast()) {
					if (mediaCursor.moveToFirst()) {
						item = getFullMediaItem();
					}
				} else if (mediaCursor.moveToNext()) {
					item = getFullMediaItem();
				}
			} finally {
				mediaCursor.moveToPosition(position);
			}
		}

		return item;
	}

	/**
	 * Expects an already encoded file id; the two-argument overload below does the encoding.
	 */
	synchronized public MediaItem getMediaItemByFileId(long id) {
		MediaItem item = null;
		if (mediaCursor != null) {
			Integer pos = mediaCursor.getPositionByFileId(id);
			if (pos != null) {
				item = getFullMediaItem(pos);
			}
		}
		return item;
	}

	synchronized public BasicMediaItem getBasicMediaItemByFileId(long id) {
		BasicMediaItem item = null;
		if (mediaCursor != null) {
			Integer pos = mediaCursor.getPositionByFileId(id);
			if (pos != null) {
				item = getBasicMediaItem(pos);
			}
		}
		return item;
	}

	/**
	 * Leaves the shared cursor on the updated item's position; an item not in the current data is
	 * ignored. Requires mediaCursor to be set.
	 */
	synchronized public void updateBasicMediaItem(BasicMediaItem mi) {
		long fid = MimeType.encodeFileId(mi.getId(), (char) mi.getProviderType());
		Integer pos = mediaCursor.getPositionByFileId(fid);
		if (pos == null)
			return;

		mediaCursor.moveToPosition(pos);
		mediaCursor.updatePosition(mi, pos);
	}

	/**
	 * An id that is not found maps to position 0.
	 */
	synchronized public int getPositionOfMedia(long fid) {
		Integer pos = mediaCursor.getPositionByFileId(fid);
		return pos == null ? 0 : pos;
	}

	/**
	 * Combines the raw id and provider type into the encoded file id used for position lookup.
	 */
	synchronized public MediaItem getMediaItemByFileId(long id, int provider_type) {
		long fid = MimeType.encodeFileId(id, (char) provider_type);
		return getMediaItemByFileId(fid);
	}

	protected Intent formIntent(MediaItem mi) {
		return null;
	}

	/**
	 * Returns null when there is no cursor, the id is unknown, or no full item or intent can be
	 * formed.
	 */
	synchronized public Intent getMediaIntentByFileId(long id) {
		Intent intent = null;
		if (mediaCursor != null) {
			Integer pos = mediaCursor.getPositionByFileId(id);
			if (pos != null) {
				MediaItem mi = getFullMediaItem(pos);

				if (mi != null) {
					intent = formIntent(mi);
				}
			}
		}
		return intent;
	}

	public static Bitmap getBitmap(MediaItem mi) {
		Bitmap bm = ImageLoader.findThumbBitmap(SyveRioAndroid.mContext, (char) mi.providerType, mi.getId(), 8, mi.getThumbId(), null, null, true);
		return bm;
	}

	public MediaItem getPrevMedia() {
		return null;
	}

	/**
	 * Returns true whenever a cursor exists, without checking whether the move succeeded.
	 */
	public boolean moveToFirst() {
		if (mediaCursor == null) {
			return false;
		}
		mediaCursor.moveToFirst();
		return true;
	}

	public boolean moveBeforeFirst() {
		return mediaCursor == null ? false : mediaCursor.moveBeforeFirst();
	}

	public boolean moveAfterLast() {
		return mediaCursor == null ? false : mediaCursor.moveAfterLast();
	}

	public boolean isLast() {
		return mediaCursor == null ? false : mediaCursor.isLast();
	}

	public boolean isFirst() {
		return mediaCursor == null ? false : mediaCursor.isFirst();
	}
	public synchronized boolean moveToNext() {
		return mediaCursor == null ? false : mediaCursor.moveToNext();
	}

	public synchronized boolean moveToPrevious() {
		return mediaCursor == null ? false : mediaCursor.moveToPrevious();
	}

	public int getCount() {
		return mediaCursor == null ? 0 : mediaCursor.getCount();
	}

	public boolean isAfterLast() {
		return mediaCursor == null ? false : mediaCursor.isAfterLast();
	}

	public boolean isBeforeFirst() {
		return mediaCursor == null ? false : mediaCursor.isBeforeFirst();
	}

	public boolean moveToLast() {
		return mediaCursor == null ? false : mediaCursor.moveToLast();
	}
	
	public synchronized boolean moveToPosition(int position) {
		return mediaCursor == null ? false : mediaCursor.moveToPosition(position);
	}

	/**
	 * Requires mediaCursor to be set.
	 */
	public int getPosition() {
		return mediaCursor.getPosition();
	}

	public synchronized  int getImageCount() {
		return mediaCursor == null ? 0 : mediaCursor.getImageCount();
	}

	public synchronized int getVideoCount() {
		return mediaCursor == null ? 0 : mediaCursor.getVideoCount();
	}

	public void dumpMediaItemShort(MediaItem mi) {
		if (mi != null) {
			String cname = mi.getPath();
			String.format("Filename: %s, position %d, imageid: %d, orient= %d, mimeType=%s\n", cname, mi.getPosition(), mi.getId(), mi.getOrientation(), mi.getMimeType());
		}
	}

	public void dumpMediaItem(MediaItem mi) {
	}
}
