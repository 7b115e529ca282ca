/*
 * Works on Android's media store through a ContentResolver, mapping filesystem paths to rows so
 * that files can be written, deleted or given a directory via the provider. getFileUri is the
 * shared step: it turns a path into a row URI in the external files table, inserting a row when
 * none exists. The stream and delete helpers act on that URI. deleteSelectedMedia instead looks a
 * MediaItem's original file up in the image or video table. Errors from the provider calls are
 * caught and logged or dropped rather than thrown.
 */
package com.syverio.android.mobi.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.MediaCache;

import fi.bralanor.commons.media.MediaItem;

import java.io.FileDescriptor;
import java.io.FileOutputStream;

public class MediaFileFunctions {
    private static final String TAG = "MediaFileFunctions";
    
    @SuppressLint({ "NewApi", "NewApi" })
    private static Uri getFileUri(Context context, String fullname) {
        // Returns null when the resolver is missing, when the first row's path differs from
        // fullname, or when anything throws. When no row matches, a new row is inserted and its
        // URI returned, so a lookup can create an entry as a side effect. If the query itself
        // yields a null cursor, the bare external files collection URI is returned.
        Uri uri = null;
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            if (cr == null) {
                Log.e(TAG, "Unable to acquire context");
                return null;
            }
            uri = MediaStore.Files.getContentUri("external");

            String[] columns = new String[] { "_id", "_data" };
            String where = MediaStore.MediaColumns.DATA + " = ? ";
            String[] selectionArgs = new String[] { fullname };
            String sort = "_id";
            // Sorting by _id makes the row with the lowest id come first when several rows share
            // the path.
            cursor = cr.query(uri, columns, where, selectionArgs, sort);
            if (cursor != null) {
                if (cursor.getCount() <= 0) {
                    // No entry for this path yet, so insert one
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DATA, fullname);
                    uri = MediaStore.Files.getContentUri("external");
                    // insert can return null, which is passed straight back to the caller.
                    uri = cr.insert(uri, cv);
                } else {
                    cursor.moveToFirst();
                    int coldata = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String dataname = cursor.getString(coldata);
                    if (dataname.equals(fullname)) {
                        int col = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                        long id = cursor.getLong(col);
                        // Builds the row URI from the row's _id; for example, id 42 gives the
                        // external files collection URI ending in /42.
                        uri = MediaStore.Files.getContentUri("external", id);                        
                    } else {
                        uri = null;
                        Log.e(TAG, "Can't find file: " + dataname + ".equals(" + fullname + ")");
                    }
                }
            }
        } catch (Throwable e) {
            uri = null;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri;
    }
    
    /**
     * Return a file output stream for a fullname intended for saving in the media library
     * @param context Android Context
     * @param fullname Full filename
     * @return OutputStream or null if any errors occurred
     */
    public static FileOutputStream getOutputStreamViaContentProvider(Context context, String fullname) {
        FileOutputStream os = null;
        Uri uri = getFileUri(context, fullname);
        if (uri != null) {
            try {
                // Opens the row in mode "w". A null descriptor or any thrown error leaves os null,
                // so callers must check for null.
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    os = new FileOutputStream(fd);
                }
            } catch (Throwable e) {
                Log.e(TAG, "get file output stream failed: " + e.getMessage());
            }
        }
        return os;
    }
    /**
     * Resolves the path with getFileUri, which may insert a row first, and then deletes that row.
     * Returns true only when the delete reports at least one row removed; a failed lookup or any
     * error gives false.
     */
    public static boolean deleteViaContentProvider(Context context, String fullname) {
        boolean result = false;
        Uri uri = getFileUri(context, fullname);
        if (uri != null) {
            try {
                ContentResolver cr = context.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Files.FileColumns.MEDIA_TYPE, 1); // mark the entry as an image before deleting it
                cr.update(uri, cv, null, null);
                int ndeleted = cr.delete(uri, null, null);
                if (ndeleted > 0) result = true;
            } catch (Throwable t) {
            }
        }
        return result;
    }
    /**
     * Makes a directory by inserting an "syverio_temp.jpg" image row inside it, opening that entry
     * for writing, and deleting the row. The stream is opened through SyveRioAndroid.mContext, not
     * the passed context. Returns true whenever the insert gave a URI, even if the delete throws.
     */
    public static boolean mkDirViaContentProvider(Context context, String fullDirName) {
        boolean result = false;
        ContentResolver cr;
        Uri uri;
        try {
            cr = context.getContentResolver();
            // For example, "/sdcard/DCIM" becomes "/sdcard/DCIM/syverio_temp.jpg". An empty name
            // gives just "syverio_temp.jpg".
            String fn = strcatslash(fullDirName) + "syverio_temp.jpg";
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DATA, fn);
            // Inserts into the images table, while the stream step below resolves the same path
            // through getFileUri in the external files table.
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            FileOutputStream os = getOutputStreamViaContentProvider(SyveRioAndroid.mContext, fn);
            // Nothing is written; the stream is closed straight away.
            if (os != null) os.close();
            if (uri == null)
                return (result);
        } catch (Throwable t) {
            t.printStackTrace();
            return (result);
        }
        try {
            cr.delete(uri, null, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        result = true;
        return result;
    }
    /**
     * Appends a slash unless s is empty or already ends with one. For example, "a" gives "a/",
     * while "a/" and "" come back unchanged. A null s throws NullPointerException.
     */
    public static String strcatslash(String s) {
        if (s.length() > 0 && !s.endsWith("/")) {
            s = s + "/";
        }
        return s;
    }
    public static boolean deleteSelectedMedia(ContentResolver cr, MediaCache mediaCache, MediaItem mediaItem) {
        String selectedPathToRemove = mediaItem.getOriginalFile();
        if (selectedPathToRemove == null) return false;
        
        Uri providerUri = null;
        String mediaStoreIdCol;
        String mediaStoreDataCol;
        
        /*
         * First, determine contentUri and columnID
         */
        if (mediaItem.getType() == 1) {
            // A type of 1 selects the images table; every other value uses the video table.
            providerUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            providerUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        if (mediaItem.getType() == 1) {
            // Both branches use BaseColumns._ID, so only the table and the data column depend on
            // the type.
            mediaStoreIdCol = BaseColumns._ID;
        } else {
            mediaStoreIdCol = BaseColumns._ID;
        }
        if (mediaItem.getType() == 1) {
            mediaStoreDataCol = MediaStore.Images.Media.DATA;
        } else {
            mediaStoreDataCol = MediaStore.Video.Media.DATA;
        }
        
        /*
         * Second, look up the media store id for the path and delete
         * the matching entry.
         */
        Cursor cur = null;
        try {
            // The lookup goes through SyveRioAndroid.mContext's resolver, while the delete uses the
            // cr parameter.
            cur = SyveRioAndroid.mContext.getContentResolver().query(providerUri,
                    new String[] { mediaStoreIdCol },
                    mediaStoreDataCol + "=? ",
                    new String[] { selectedPathToRemove }, null);
            if (cur == null) {
                Log.e(TAG, "Image not found: " + selectedPathToRemove);
                return false;
            }
            // Only the first matching row is deleted, even when several rows share the path.
            if (cur.moveToNext()) {
                long imageColumnIndex = cur.getLong(cur
                        .getColumnIndex(mediaStoreIdCol));
                if (imageColumnIndex != -1) {
                    cr.delete(Uri.withAppendedPath(providerUri, ""
                            + imageColumnIndex), null, null);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error: " + t.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Reached whenever the path and cursor were non-null, whether or not a row matched, and
        // also after an error caught in the lookup or delete. So false comes only from a null path
        // or a null cursor.
        return true;
    }
    
}
