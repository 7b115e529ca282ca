/*
 * Offers the same thumbnail cache methods as MediaCache, but keeps id- and signature-based
 * thumbnails in a database reached through an IThumbDao, which the constructor creates and
 * initializes. The path helpers and getKey mirror MediaCache, and alternate images are still read
 * from files through MediaCache.findImage. Every write flushes the id from ImageLoader afterwards.
 * close releases the DAO and sets it to null, so any database-backed call made after close throws
 * NullPointerException.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.syverio.android.mobi.dao.IMediaCacheDao;
import com.syverio.android.mobi.dao.IThumbDao;
import com.syverio.android.mobi.dao.sql.SqlThumbDao;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.utils.MimeType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaDatabaseCache  {
    public static final String TAG = "MediaDatabaseCache";
    protected Context context;
    protected String cacheDir;
    protected String imageGen;
    protected SyveRioStorage st;
    protected IMediaCacheDao cacheDao; 
    protected IThumbDao thumbDao;

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public MediaDatabaseCache(Context appContext) {

        context = appContext;
        st = SyveRioStorage.getInstance(context);
        cacheDir = st.getImageCacheDir();
        imageGen = st.getImageGenDir();
        thumbDao = new SqlThumbDao();
        thumbDao.initialize(context);
    }

    /**
     * Same 16-bit fold as MediaCache.getKey, so both return equal keys for equal input; for
     * example, 0x0001000200030004 gives 10.
     */
    public static int getKey(long num) {
        return (int) (((num) & 0xFFFF) + ((num >>> 16) & 0xFFFF) +
                ((num >>> 32) & 0xFFFF) + ((num >>> 48) & 0xFFFF) & 0xFFFF);
    }

    public final String getGenFilepath(String signature) {
        return imageGen + signature;
    }
    
    public final String getAltFilepath(String signature) {
        return st.getImageAltDir() + signature;
    }

    public final String getCacheFilepath(long fileId) {
        return cacheDir + fileId;
    }

    public final File getCacheFile(long fileId) {
        return new File(getCacheFilepath(fileId));
    }

    public String getImageCacheDir() {
        return cacheDir;
    }
    
    /**
     * Answers from the database only; no file in cacheDir is consulted.
     */
    public boolean imageExists(long encodedFileId) {
        return thumbDao.exists(encodedFileId);
    }
    
    /**
     * Removes only the database row; no storage usage is reported here, unlike the file-based
     * delete.
     */
    public boolean deleteImage(long encodedFileId) {
        return thumbDao.delete(encodedFileId);
    }

    public final boolean deleteImage(long fileId, char provider) {
        long encodedFileId = MimeType.encodeFileId(fileId, provider);
        return deleteImage(encodedFileId);
    }
    
    /**
     * Decodes with default options from a 16 KB buffered stream. A missing file returns null
     * through the FileNotFoundException catch, and out-of-memory also returns null after flushing
     * the loader cache. The stream is closed in finally on every path.
     */
    static public Bitmap findImage(File file) {        
        Bitmap result = null;
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(file), 16384);
            result = BitmapFactory.decodeStream(stream, null, null);            
        }
        catch (FileNotFoundException e) {
        } 
        catch (OutOfMemoryError e) {
            Log.e(TAG, "save failed - out of memory"+file.getAbsolutePath());
            ImageLoader.flushCache();
            System.gc();
            System.gc();
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException error) {}
            }
        }        
        return result;
    }
    
    public Bitmap findImage(String signature) {
        return thumbDao.getThumb(signature);
    }

    /**
     * The only lookup here that still reads a file, delegating to MediaCache's decoder and its
     * transfer locking.
     */
    public Bitmap findAltImage(String signature) {
        String filepath = getAltFilepath(signature);
        return MediaCache.findImage(new File(filepath), null);
    }

    /**
     * Looks up by id alone; lastModified is not read.
     */
    public Bitmap findImage(long encodedFileId, long lastModified) {
        return thumbDao.getThumb(encodedFileId);
    }

    public final Bitmap findImage(long encodedFileId) {
        return findImage(encodedFileId, 0);
    }
    
    private boolean updateImage(long encodedFileId, Bitmap image,
                                File file, int quality, long lastModified) {
        boolean rc = false;
        
        rc = thumbDao.updateThumb(encodedFileId, image);
        ImageLoader.flushImage(encodedFileId);
        
        return rc;
    }

    /**
     * Inserts a row when none exists for the id, storing lastModified with a fixed signature and
     * the description unnamed. Otherwise only the image of the existing row is replaced. The row
     * is written whether or not upd is set, and quality is not read.
     */
    public final synchronized boolean cacheImage(long encodedFileId, long lastModified, Bitmap image,
            boolean upd, int quality) {
        // image is cache and need to be updated?
        boolean rc;
        String signature;
        String desc;
        
        rc = thumbDao.exists(encodedFileId);
        if (!rc) {
            signature = "11111111222222223333333344444444"; // placeholder signature
            desc = "unnamed";
            rc = thumbDao.insert(encodedFileId, image, lastModified, signature, desc);        
        } else {
            rc = thumbDao.updateThumb(encodedFileId, image);
        }
        
        ImageLoader.flushImage(encodedFileId);
        return rc;
    }

    public final boolean cacheImage(long encodedFileId, long lastModified, Bitmap image, boolean update) {
        return cacheImage(encodedFileId, lastModified, image, update, 90);
    }
    
    public boolean cacheImage(long encodedFileId, long lastModified, Bitmap image) {
        return cacheImage(encodedFileId, lastModified, image, false);
    }

    /**
     * After this the DAO field is null, so the instance cannot be reused.
     */
    public void close() {
        thumbDao.close();
        thumbDao=null;
    }
}
