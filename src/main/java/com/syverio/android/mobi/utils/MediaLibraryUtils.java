/*
 * Reads and updates entries in Android's media store for images and videos, mostly through the
 * resolver of SyveRioAndroid.mContext, which must be set first. Lookups select either the image or
 * the video table from a flag and read rows by column position. Video metadata flows from a media
 * store query into a MediaItem through a MediaFileInfo. Removal deletes a file and then its
 * provider row using the URI that AndroidFile resolves from the path.
 */
package com.syverio.android.mobi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.MediaStore;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;

import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.VideoInfo;

import java.io.File;

public class MediaLibraryUtils
{
    public static final String TAG = "MediaLibraryUtils"; 

    // Equivalent to the MediaStore fields with their names
    public static final String[] shortImageProj =
    {
        MediaStore.Images.Media._ID,
        MediaStore.Images.ImageColumns.DATE_TAKEN,
        MediaStore.Images.Media.DATE_ADDED,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DATA
    };

    /**
     * Column order matters: queryFile reads indexes 0 to 4 as id, date taken, date added, date
     * modified and data, and both projections keep that order.
     */
    public static final String[] shortVideoProj =
    {
        MediaStore.Video.Media._ID,
        MediaStore.Video.VideoColumns.DATE_TAKEN,
        MediaStore.Video.Media.DATE_ADDED,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DATA
    };
    /**
     * One row returned by queryFile. Its filename is the last path segment of data and stays null
     * when data is null.
     */
    public static class LibraryInfo
    {
        public long   id;
        public long   dateTaken;
        public long   dateAdded;
        public long   dateModified;
        public String data;
        public String filename;
        @Override
        public String toString()
        {
            return "Filename: " + filename + "id: " + id + "dateTaken:" + dateTaken + "dateAdded:" + dateAdded + 
                    "dateModified:" + dateModified + "data: " + data;
        }
    }
    
    /**
     * Finds the first image or video row whose path ends with filename, using the LIKE pattern "%"
     * plus the name. So "a.jpg" also matches "/x/ba.jpg", and any % or _ inside the name acts as a
     * wildcard. With no sort order given, the provider decides which match comes first. Returns
     * null when nothing matches, when the query gives null, or when SQLite throws; only
     * SQLiteException is caught.
     */
    public static LibraryInfo queryFile(String filename, boolean image)
    {
        String whereStatement = "_data like ?";
        String[] whereArgs = new String[] { "%" + filename };
        LibraryInfo info = null; 
        Cursor cur = null;
        try
        {
            cur = SyveRioAndroid.mContext.getContentResolver().query(
                (image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 
                (image ? shortImageProj : shortVideoProj), whereStatement, whereArgs, null);
            if (cur != null && cur.moveToNext())
            {
                info = new LibraryInfo();
                info.id = cur.getLong(0);
                info.dateTaken = cur.getLong(1);
                info.dateAdded = cur.getLong(2);
                info.dateModified = cur.getLong(3);
                info.data = cur.getString(4); 
                if (info.data != null)
                {
                    File f = new File(info.data);
                    info.filename = f.getName();
                }
                Log.e(TAG, "Found " + info.toString());
            }
            else 
            {
                if (cur == null)
                    Log.e(TAG, "Query Image failure");
                else
                    Log.i(TAG, "No entries");
            }
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, "sql failure");
        }
        finally 
        {
            if (cur != null)
                cur.close();
        }
        return info;
    }

    /**
     * Sorts date_added ascending and takes the first row, which is the smallest value. Returns 0
     * when the table is empty, the cursor is null, or anything throws.
     */
    private static Long _queryEarliestDate(boolean image) {
        Cursor cur = null;
        long earliestDate = 0;
        
        final String[] imageProj =
            {                
                MediaStore.Images.Media.DATE_ADDED,
            };
            
        final String[] videoProj =
            {                
                MediaStore.Video.Media.DATE_ADDED,                
            };
        // The image column constant also serves the video query, because both tables name the
        // column date_added.
        String col = MediaStore.Images.Media.DATE_ADDED;
        String order = col + " ASC";

        try
        {
            cur = SyveRioAndroid.mContext.getContentResolver().query(
                (image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 
                (image ? imageProj : videoProj), null, null, order);
            if (cur != null && cur.moveToNext())
            {
                earliestDate = cur.getLong(0);
                return earliestDate;
            }
            else 
            {
                Log.e(TAG, "Query Image failure");
            }
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, "sql failure");
        }
        catch (Throwable t) {
            Log.e(TAG, "Other failure: " + t.getMessage());
        }
        finally 
        {
            if (cur != null) cur.close();
        }
        return earliestDate;        
    }

    /**
     * Look for the earliest date of any media entry in the media library 
     * @return earliest date added of the image and video queries
     */
    public static long queryEarliestDate() {
        // Returns the smaller non-zero result; a 0 from an empty or failed query is ignored. For
        // example, idate 0 and vdate 500 give 500.
        long idate = 0l, vdate = 0l;
        
        idate = _queryEarliestDate(true);
        vdate = _queryEarliestDate(false);
        if (idate == 0) return vdate;
        if (vdate == 0) return idate;
        if (idate < vdate) return idate;
        return vdate;
    }
    /**
     * Acts only when getEncodedMimeTypeFromPath returns MEDIA_TYPE_VIDEO. The duration is divided by 1000, so
     * 12500 becomes 12.5. Location fields are copied only when present, and all errors are
     * swallowed.
     */
    public static void updateFromMediaStore(String realPath, long  fileId, MediaItem mediaItem) {
        int type = SyveRioMediaInfo.getEncodedMimeTypeFromPath(realPath);
        if (type != SyveRioMediaInfo.MEDIA_TYPE_VIDEO) return;        
        
        // Try to get video info from media store
        try {
            VideoInfo vi = ImageUtils.queryVideo(realPath);            
            if (vi != null && mediaItem != null)
            {
                // Changes are collected on a MediaFileInfo built from the item and then applied
                // with a single update call. Fields that are null in the video info keep whatever
                // createFrom set.
                MediaFileInfo mfi = MediaFileInfo.createFrom(mediaItem);
                if (vi.duration != null)
                    mfi.duration = (float)(vi.duration/1000.0);
                if (vi.lat != null) 
                    mfi.lat = vi.lat;
                if (vi.lng != null)
                    mfi.lng = vi.lng;
                mediaItem.update(mfi);
            }
        } catch (Throwable t) {
            t.printStackTrace();            
        }
        return;
    }
    
    /**
     * Returns the result of the file delete only; the provider delete's result is not checked.
     * Returns false when no AndroidFile is resolved or an Exception is thrown before the file
     * delete. A throw from the provider delete after a successful file delete still returns true.
     */
    public static boolean removeFileFromAndroidMediaStore(Context context, long fileId, String realPath) {        
        boolean fileRemoved = false;
        boolean cleanMedia = false;
        try {            
            AndroidFile f = AndroidFile.determineFileFromPath(context, realPath, cleanMedia);
            if (f != null) {
                fileRemoved = (f.delete());
                context.getContentResolver().delete(f.getUri(), null, null);
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileRemoved;
    }
}
