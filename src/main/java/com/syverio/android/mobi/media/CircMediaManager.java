/*
 * Serves a media list drawn from the app's shared media library instead of from content-provider
 * cursors. updateCursors takes items from the event's media set in one of three ways: by a column
 * filter, by a sub-set id, or all of them. It wraps them as BasicMediaItem, sorts them by date
 * taken unless the set is of type 2, and swaps in the new list with its image and video counts. A
 * cursor-like position then moves over that list. The full-item getters reposition it, load the
 * full record from the library by id, and restore the saved position where they promise not to
 * move it. minInit must run before updateCursors, since with no media set loaded updateCursors
 * returns -1.
 */
package com.syverio.android.mobi.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.MediaCache;
import com.syverio.android.mobi.utils.LRUMap;
import com.syverio.android.mobi.utils.MimeType;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.providers.SyveRioMediaProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class CircMediaManager extends BaseMediaManager implements MediaManager {

    private static final String TAG = "CircMediaManager";

    private static final Uri SYVERIO_VIEW_CONTENT_URI = SyveRioMediaProvider.CONTENT_URI;
    private static final Uri SYVERIO_SET_CONTENT_URI = SyveRioMediaProvider.SET_CONTENT_URI;

    private static final LRUMap<Long, CircMediaManager> lruSets = new LRUMap<>(200);

    /**
     * Static, so every instance shares it, and each constructor overwrites it with the library
     * from SyveRioAndroid.
     */
    protected static MediaLibrary circLibrary;
    
    /**
     * The set for eventId, loaded by minInit and cleared by close; updateCursors returns -1 while
     * it is null.
     */
    protected MediaSet mediaSet;
    
    /**
     * When cols is non-null, updateCursors matches items against cols and filter, and this takes
     * precedence over filterSetId.
     */
    protected String[] cols;
    protected String[] filter;

    // current position in basic media list
    protected int position = -1;
    /**
     * Counts from the last successful updateCursors: items with mtype 1 are images, and every
     * other mtype counts as video.
     */
    protected int imageCount = 0, videoCount = 0;

    /**
     * Replaced as a whole by updateCursors and set to null by close; position indexes into it,
     * with -1 before the first item and size() after the last.
     */
    protected List<BasicMediaItem> mediaList;
    public MediaItemComparator mediaItemComparator;

    /**
     * Uses zero dates and a zero event id, with no set filter.
     */
    public CircMediaManager(Context context) {
        this(context, 0L, 0L, 0L);
    }
           
    /**
     *
     * @param context
     * @param startDate
     * @param endDate
     * @param eventId
     * @param filterSetId - return only items in this set
     */
    public CircMediaManager(Context context, long startDate, long endDate, long eventId, Long filterSetId) {
        super(context, startDate, endDate);
        this.eventId = eventId;
        this.filterSetId = filterSetId;
        mediaList = new ArrayList<BasicMediaItem>();
        // Throws IllegalArgumentException when the library is not yet available, so construction
        // must follow the library's initialization.
        circLibrary = SyveRioAndroid.getCircLibrary();
        if (circLibrary == null) {
            throw new IllegalArgumentException("Media library not initialized yet");
        }        
    }

    public CircMediaManager(Context context, long startDate, long endDate, long eventId) {
        this(context, startDate, endDate, eventId, null);
    }
    
    /**
     * Builds a new manager on every call; nothing is kept between calls.
     */
    public static CircMediaManager getInstance(Context context, long startDate, long endDate, long eventId, Long filterSetId) {
        
        CircMediaManager omm = null;
        if (omm == null) {
            omm = new CircMediaManager(context, startDate, endDate, eventId, filterSetId);
        }
        return omm;
    }
    
    
    @Override
    protected MediaCursor getCursorInstance(Cursor imageCursor, Cursor videoCursor, String imageOrder, String videoOrder) {
        // not used in Circmode
        return null;
    }

    
    @Override
    protected void switchSortOrder() {
        // Both image and video orders become date_time_taken whatever newSortOrder holds; only
        // currentSortOrder records the requested value.
        setImageSortOrder("date_time_taken");
        setVideoSortOrder("date_time_taken");
        currentSortOrder = newSortOrder;
    }
    
    
    @Override
    public void minInit() {
        // Looks up the set before the base initialization, so mediaSet is already in place when
        // that runs.
        mediaSet = circLibrary.getMediaSet(eventId);
        super.minInit();
    }
    
    
    /**
     * Takes effect on the next updateCursors; passing null cols falls back to filterSetId or to
     * the whole set.
     */
    public void setMediaFilter(String[] cols, String[] filter) {
        this.cols = cols;
        this.filter = filter;
    }
    
    public static void flushCacheItem(long eventId) {
    }
    
    public MediaSet getMediaSet() {
        return mediaSet;
    }

    @Override
    public synchronized boolean setSortOrder(int sortOrder) {
        boolean changed;

        // An unchanged order returns false without marking anything dirty; otherwise the new order
        // is staged in newSortOrder for switchSortOrder to commit.
        if (currentSortOrder == sortOrder) {
            return false;
        }

        newSortOrder = sortOrder;
        refreshOrder = true;
        changed = true;

        setDirty();
        return changed;
    }
    
    @Override
    protected void setFilterStrings(int type) {
    }


    @Override
    protected void updateSavedMediaStoreDate(long value) {
        // do nothing
    }

    @Override
    protected void processNewestAddedDate(long value) {
        // do nothing
    }

    
    @Override
    protected void installObservers() {
        // Registers for the view content URI and its descendants; does nothing when no observer
        // has been created.
        if (observer != null) {
            Log.i(TAG, "Install observer");
            ContentResolver cr = mContext.getContentResolver();
            cr.registerContentObserver(SYVERIO_VIEW_CONTENT_URI, true, observer);
        }
    }
    
    // Remove the old observer
    @Override
    protected void removeObservers() {
        if (observer != null) {
            Log.i(TAG, "Remove observer");
            ContentResolver cr = mContext.getContentResolver();
            cr.unregisterContentObserver(observer);
            // Also drops any pending content-changed callback, so it cannot run after the observer
            // is gone.
            if (contentChangedHandler != null && contentChangedTask != null) {
                contentChangedHandler.removeCallbacks(contentChangedTask);
            }
        }
    }
    

    @Override
    public void close() {
        // After this, getCount returns 0, but methods that call mediaList.size() directly need
        // updateCursors to have installed a new list first.
        super.close();
        initialized = false;
        mediaSet = null;
        if (mediaList != null) {
            mediaList.clear();
        }
        mediaList  = null;
    }

    @Override
    protected Cursor queryImages() {
        // not supported in circ mode
        return null;
    }

    @Override
    protected Cursor queryVideos() {
        // not supported in circ mode
        return null;
    }

    protected MediaItemComparator getMediaItemComparator() {
        // Created on the first sort and kept for later sorts.
        if (mediaItemComparator == null)
            mediaItemComparator = new MediaItemComparator();
        return mediaItemComparator;
    }


    
    @Override
    protected synchronized long updateCursors(boolean fullQuery) {
        // Uses the filter stored by setMediaFilter.
        return updateCursors(fullQuery, cols, filter);
    }

    /**
     * Returns 0 when a new list was installed. Returns -1 when there is no media set, the library
     * returns null, or it throws ModelException; in that case the previous list and counts are
     * kept. position is changed on neither path.
     */
    protected synchronized long updateCursors(boolean fullQuery, String[] cols, String[] filter) {

        if (mediaSet == null) {
            // something is wrong
            return -1L;
        }

        List<MediaItem> ml;

        try {
            // Source priority: column filter first, then the sub-set id, then every item in the
            // set.
            if (cols != null) {
                ml = mediaSet.getItemsLike(0, cols, filter );
            }
            else if (filterSetId != null) {
                ml = mediaSet.getItemsForSet(filterSetId, 0);
                String a = "getItemsForSet: " + filterSetId + " count " +ml.size();
            }
            else {
                ml = mediaSet.getItems(0);
            }
            if (ml != null) {
                String a = "Found " + ml.size() + " items in set " + mediaSet.getId();
            }
            if (ml == null) {
                return -1L;
            }
        } catch (ModelException e) {
            e.printStackTrace();
            return -1L;
        }

        List<BasicMediaItem> basicMediaList = new ArrayList<BasicMediaItem>();
        int ic = 0;
        int vc = 0;
        // Example: items with mtypes 1, 1 and 2 give imageCount 2 and videoCount 1.
        for (MediaItem mitem: ml) {
            BasicMediaItem bmi = new BasicMediaItem(mitem);
            if (bmi.getMtype() == 1) {
                ic++;
            }
            else {
                vc++;
            }
            basicMediaList.add(bmi);
        }

        // sets of type 2 keep the order they were obtained in
        if (mediaSet.getType() != 2L) {
            // Collections.sort is stable, so items with equal date taken keep the order the
            // library returned.
            Collections.sort(basicMediaList, getMediaItemComparator());
        }
        // The old list stays in place until the new one is fully built, and the counts are
        // replaced together with it.
        mediaList = basicMediaList;
        imageCount = ic;
        videoCount = vc;

        return 0L;
    }


    @Override
    public com.syverio.android.mobi.domain.MediaItem loadMediaInfo(long imageid, int providerType) {
        
        
        String a = "Get media info: " + imageid;

        // Looks the item up by id alone; providerType is not consulted.
        MediaItem clmItem = circLibrary.getMediaItem( imageid);
        if (clmItem == null) {
            Log.e(TAG, "Could not find item: " + imageid);
            return null;
        }

        com.syverio.android.mobi.domain.MediaItem mediaItem = new com.syverio.android.mobi.domain.MediaItem(clmItem);

        String s = "Loading media info: " + imageid;
        dumpMediaItem(mediaItem);
        return mediaItem;
    }

    @Override
    protected Intent formIntent(com.syverio.android.mobi.domain.MediaItem mediaItem) {
        return null;
    }

    public static Bitmap getBitmap(com.syverio.android.mobi.domain.MediaItem mediaItem) {
        // Fetches the item's thumbnail through ImageLoader with the application context, passing
        // its provider type as a char along with its id and thumbnail id.
        Bitmap bm = ImageLoader.findThumbBitmap(SyveRioAndroid.mContext, 
                (char)mediaItem.providerType,
                mediaItem.getId(),
                8,
                mediaItem.getThumbId(), null, null, true);
        return bm;
    }



 
    
    @Override
    public com.syverio.android.mobi.domain.MediaItem getPrevMedia() {
	    return null;
    }

   
    /// Circ versions
    
    @Override
    public boolean moveToFirst() {
        // On an empty list the position is left unchanged.
        if (mediaList.size() == 0) {
            return false;
        }
        position = 0;
        return true;
    }

    @Override
    public boolean moveBeforeFirst() {
        position = -1;
        return true;
    }

    @Override
    public boolean moveAfterLast() {
        // size() is the after-last position, for example 3 for a three-item list.
        position = mediaList.size();
        return true;
    }
    
    @Override
    public boolean isLast() {
        // With an empty list and position -1 this is true, so moveToNext then returns false.
        return mediaList.size() - 1  == position;
    }

    @Override
    public boolean isFirst() {
        return position == 0 && mediaList.size() > 0;
    }


    @Override
    public synchronized boolean moveToNext() {
        // Stops at the last item without wrapping: for three items at position 2 it returns false
        // and position stays 2.
        if (isLast())
            return false;
        position++;
        return true;
    }

    @Override
    public synchronized boolean moveToPrevious() {

        // Example: position 2 becomes 1 and returns true; 0 becomes -1 (before first) and returns
        // false; at -1 nothing moves and the result is true.
        if (position >= 0) {
            position--;
            if (position < 0 || mediaList.size() == 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getCount() {
        return mediaList == null ? 0 : mediaList.size();
    }

    @Override
    public boolean isAfterLast() {
        return position >= mediaList.size();
    }


    @Override
    public boolean isBeforeFirst() {
        return position < 0;
    }


    @Override
    public boolean moveToLast() {
        if (mediaList.size() == 0) {
            return false;
        }
        position = mediaList.size() - 1;
        return true;
    }


    @Override
    public synchronized boolean moveToPosition(int pos) {
        // Only the upper bound is checked, so a negative value such as -1 is accepted, which lets
        // the getters below restore a saved before-first position. An index of size() or more is
        // refused and leaves position unchanged.
        if (pos < mediaList.size()) {
            position = pos;
            return true;
        }
        return false;
    }

    
    @Override
    public synchronized int getImageCount() {
        return imageCount;
    }

    @Override
    public synchronized int getVideoCount() {
        return videoCount;
    }
 
    @Override
    public void dumpMediaItemShort(com.syverio.android.mobi.domain.MediaItem mediaItem) {
        super.dumpMediaItemShort(mediaItem);
    }

    @Override
    public void dumpMediaItem(com.syverio.android.mobi.domain.MediaItem mediaItem) {
       
        if (mediaItem == null) {
            return;
        }
        
        // Formats in GMT with an explicit zone, so the text does not depend on the device's zone.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        // Any exception while formatting is caught and printed, so a malformed item cannot break
        // the caller.
        try {
        String s = String.format("filename: %s, \n" +
                "   position %d, " +              
                "imageid: %d, orient= %d, mimeType=%s\n",
                mediaItem.getPath()
                 ,mediaItem.position
                 ,mediaItem.getId()
                 ,mediaItem.orient
                 ,mediaItem.mimeType
                 );
        
        s = String.format("   mediaType: %d, providerType %d"
                 ,mediaItem.getMtype()
                 ,mediaItem.providerType                 
                 );
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Stored dates are treated as seconds and scaled to milliseconds; for example, 1,500
        // becomes 1,500,000 ms.
        cal.setTimeInMillis(mediaItem.getDateTaken() * 1000);

        s = String.format("   dateTaken (order): %s, raw: %d"
                 ,formatter.format(cal.getTime())
                 ,mediaItem.getDateTaken()
                );

        cal.setTimeInMillis(mediaItem.getDateAdded() * 1000);
        s = String.format("   dateAdded: %s, raw: %d"
                 ,formatter.format(cal.getTime())
                 ,mediaItem.getDateAdded()
                );

        cal.setTimeInMillis(mediaItem.getDateModified() * 1000);
        s = String.format("   dateModified: %s, raw: %d"
                 ,formatter.format(cal.getTime())
                 ,mediaItem.getDateModified()
                 );
        s = String.format("   lat: %f, lng: %f"                  
                 ,mediaItem.getLatitude()
                 ,mediaItem.getLongitude()
                 );

                
                
        s = String.format("   description: %s" 
                 ,mediaItem.getDescription()
                 );

        short mtype = mediaItem.getMtype();
        
        } catch (Exception e) {e.printStackTrace();}
            
        
        
    }

    @Override
    protected void cleanList(MediaCache mediaCache, Cursor oldCursor, Cursor newCursor, char providerType) {
        Log.i(TAG, "cleanList() does nothing for OnlineMediaManager since oldCursor is now not available");
        Log.i(TAG, "Auto detect will still use base class MediaManager cleanList. -said Sam-");
    }
 
    

    /*  Circ */
    
 

    @Override
    public BasicMediaItem loadBasicMediaInfo() {

        BasicMediaItem bmi = null;

        // Returns null outside 0..size()-1; a found item is stamped with the current index, so
        // callers learn its position.
        if (position >= 0 && position < mediaList.size()) {
            bmi = mediaList.get(position);
            if (bmi != null) {
                bmi.position = position;
            }
        }
        return bmi;
    }


    /**
      Gets the basic media item with the specified position
     * @return the basic media item at that position
     */
    @Override
    public synchronized BasicMediaItem getBasicMediaItem(int position) {

        // Moves the cursor to the position as a side effect and leaves it there.
        if (moveToPosition(position)) {
            return loadBasicMediaInfo();
        } else {
            return null;
        }
    }


    /**
      Get the basic info for the current media item
     * @return basic media item
     */
    @Override
    public BasicMediaItem getBasicMediaItem() {

        if (isAfterLast() || isBeforeFirst()) {
            Log.e("CircMediaManager", "isAfterLast or beforeFirst");
            return null;
        }

        return loadBasicMediaInfo();
    }

    @Override
    public int getPosition() {
        return position;
    }


    /**
      Returns full meta data for image at requested position.
     *
     * @param position
     * @return the media item.  MediaItem.position is the passed in position,
     *         not the result set row.
     */

    @Override
    public synchronized com.syverio.android.mobi.domain.MediaItem getFullMediaItem(int position) {
        // Indexes of size() or more return null at once; a negative index passes moveToPosition,
        // but getBasicMediaItem then returns null.
        if (position >= mediaList.size()) {
            return null;
        }
        // The cursor stays at the requested position afterwards.
        moveToPosition(position);

        BasicMediaItem basicItem =  getBasicMediaItem();
        if (basicItem == null) {
            Log.e(TAG, "No basic item");
            return null;
        }

        com.syverio.android.mobi.domain.MediaItem mediaItem = loadMediaInfo(basicItem.getId(), basicItem.getProviderType());
        if (mediaItem == null) {
            Log.e(TAG,"Unable to find full media info: pos=" + position + ", type=" + (int) basicItem.providerType);
            return null;
        }
        else {
            // Position and provider type come from the list entry, since the library record is
            // found by id alone.
            mediaItem.position = basicItem.position;
            mediaItem.providerType = basicItem.providerType;
        }

        return mediaItem;
    }

    
    @Override
    public com.syverio.android.mobi.domain.MediaItem getFullMediaItem() {
        return getFullMediaItem(getPosition());
    }


    /**
      Returns the previous item -- does not change position.
     *
     * @return previous item, before the current one
     */
    @Override
    public com.syverio.android.mobi.domain.MediaItem getPreviousFullMediaItem() {

        com.syverio.android.mobi.domain.MediaItem mediaItem = null;

        // Needs at least two items; with one or none there is no distinct previous item.
        if (mediaList.size() <= 1) {
            return null;
        }
        int savedPos = position;
        try {
            if (isFirst()) {
                // special case: moves to last position
                moveToLast();
                // Example: with three items at position 0 this returns item 2, and the finally
                // block then restores position 0.
                mediaItem = getFullMediaItem();
                return mediaItem;
            }
            if (moveToPrevious()) {
                return getFullMediaItem();
            }
            else {
                return null;
            }
        }
        finally {
            // getFullMediaItem moves the cursor, so the saved position is restored on every exit
            // path; a saved after-last position is refused by moveToPosition and is not restored.
            moveToPosition(savedPos);
        }
    }

  
    /**
      Returns the next item, does not nudge the cursor.
     *
     * @return the next item
     */
    @Override
    public com.syverio.android.mobi.domain.MediaItem getNextFullMediaItem() {

        com.syverio.android.mobi.domain.MediaItem mediaItem = null;

        if (mediaList.size() <= 1) {
            return null;
        }

        int savedPos = position;
        try {
            // Wraps around: at the last of three items, the next is item 0.
            if (isLast()) {
                if (moveToFirst())
                    return getFullMediaItem();
                return null;
            }
            if (moveToNext()) {
                return getFullMediaItem();
            }
        }
        finally {
            moveToPosition(savedPos);
        }
        return mediaItem;
    }

    
    /**
     * Linear scan comparing each item's getId() with the given value; returns the first matching
     * index, or null.
     */
    protected Integer getPositionByFileId(long fileId) {
        int len = mediaList.size();
        for (int i = 0; i < len; i++) {
            BasicMediaItem mi = mediaList.get(i);
            if (mi.getId() == fileId) {
                return i;
            }
        }
        return null;
    }
    
    
    @Override
    public synchronized com.syverio.android.mobi.domain.MediaItem getMediaItemByFileId(long encodedFileId) {
        if (mediaList != null) {
            Integer pos = getPositionByFileId( encodedFileId);
            if (pos != null) {
                return getFullMediaItem(pos);
            }
        }
        return null;
    }
    
    @Override
    public synchronized BasicMediaItem getBasicMediaItemByFileId(long encodedFileId) {
        if (mediaList != null) {
            Integer pos = getPositionByFileId(encodedFileId);
            if (pos != null) {
                return getBasicMediaItem(pos);
            }
        }
        return null;
    }


    @Override
    public synchronized void updateBasicMediaItem(BasicMediaItem mediaItem) {

        // not used for internal item state changes, just
        // re-position in resultset

        long encId = MimeType.encodeFileId(mediaItem.getId(), (char)mediaItem.providerType);
        // A missing id maps to position 0, so the cursor then moves to the first item.
        int pos =  getPositionOfMedia(encId);
        moveToPosition(pos);
    }


   @Override
   public synchronized int getPositionOfMedia(long encodedFileId) {
       Integer pos =  getPositionByFileId( encodedFileId);
       // Returns 0 when the id is not in the list, which looks the same as a match at the first
       // item.
       return pos  == null ? 0 : pos.intValue();

   }
    
    @Override
    public synchronized com.syverio.android.mobi.domain.MediaItem getMediaItemByFileId(long fileId, int providerType)  {
        // Combines id and provider type into the encoded form that the single-argument lookup
        // scans for.
        long encId = MimeType.encodeFileId( fileId, (char) providerType);
        return getMediaItemByFileId(encId);
    }

    @Override
    public synchronized Intent getMediaIntentByFileId(long encodedFileId) {
        if (mediaList != null) {
            Integer pos = getPositionByFileId( encodedFileId);
            if (pos == null)
                return null;
            com.syverio.android.mobi.domain.MediaItem mediaItem = getFullMediaItem(pos);
            if (mediaItem == null) return null;
            // formIntent returns null in this class, so a found item still yields null here.
            return formIntent(mediaItem);
        }
        return null;
    }
    



    private static class MediaItemComparator implements Comparator<BasicMediaItem> {
        @Override
        public int compare(BasicMediaItem x1, BasicMediaItem x2) {
            
            // Orders ascending by date taken using relational tests rather than subtraction, so a
            // large gap between two long dates cannot overflow an int.
            return ( 
                    (x1.getDateTaken() < x2.getDateTaken()) ? -1   
                  : ( (x1.getDateTaken() > x2.getDateTaken())  ? 1   
                  : 0));
        }
    }
    

}
