/*
 * Stores and reads JPEG thumbnails as files, keyed by encoded file id in the cache directory,
 * while generated and alternate images are looked up by signature in their own directories. Every
 * read goes through the static findImage(File, Options), which decodes under a shared static lock
 * only while a transfer is active. The id-based lookup asks the media library for the item's
 * thumbnail path; when that file is missing it rebuilds the thumbnail from a cached original,
 * throws, or waits for and verifies a download. Writes go through the synchronized cacheImage,
 * which writes a uniquely named temp file and renames it onto the target. Deletions report freed
 * bytes to SyveRioStorage before removing files.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.IMediaCacheDao;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.services.SyncTools;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.ImageUtils;
import com.syverio.android.mobi.utils.MimeType;

import fi.bralanor.commons.media.MediaLibrary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File-backed thumbnail cache. Cached thumbnails live at cacheDir + encoded file id, and generated
 * and alternate images live at their directory + signature. Storage usage is reported to
 * SyveRioStorage as files are removed.
 */
public class MediaCache {
    public static final String TAG = "MediaCache";
    protected Context context;
    /**
     * Directory prefix for cached thumbnails. Paths are built by plain concatenation, so it must
     * end with its own separator. setCacheDir replaces it, which moves every later id-based lookup
     * and write.
     */
    protected String cacheDir;
    /**
     * Read once at construction, whereas getAltFilepath asks storage for the alternate directory
     * on every call.
     */
    protected String imageGen;
    protected SyveRioStorage st;
    protected IMediaCacheDao cacheDao; 
    protected SyncTools syncTools;

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public MediaCache(Context appContext) {
        context = appContext;
        st = SyveRioStorage.getInstance(context);
        syncTools = new SyncTools(st);
        cacheDir = st.getImageCacheDir();
        imageGen = st.getImageGenDir();
    }

    /**
     * Folds the long into 16 bits: the four 16-bit chunks are added and the sum is masked to
     * 0..65535, because addition binds tighter than &. Example: 0x0001000200030004 gives 4+3+2+1 =
     * 10, and 0x1FFFF gives 0xFFFF + 1 = 0x10000, which masks to 0.
     */
    public static int getKey(long num) {
        int result;
        result = (int) (((num) & 0xFFFF) + ((num >>> 16) & 0xFFFF) +
                ((num >>> 32) & 0xFFFF) + ((num >>> 48) & 0xFFFF) & 0xFFFF);
        return result;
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
    
    public boolean imageExists(long encodedFileId) {
        File file = getCacheFile(encodedFileId);
        return file.exists();
    }
    
    /**
     * Returns true when no file exists, so deleting an absent entry counts as success. Otherwise
     * the file length is subtracted from storage usage before the delete is attempted, and the
     * result is what File.delete returned.
     */
    public boolean deleteImage(long encodedFileId) {
        boolean rc = true;
        File tmp = getCacheFile(encodedFileId);
        if (tmp.exists()) {
            st.removeStorage(tmp.length());
            rc = tmp.delete();
            if (!rc) {
                Log.e(TAG, "Unable to delete entry: " + getCacheFilepath(encodedFileId));
            }
        }
        return rc;
    }

    /**
     * Encodes the raw id with the provider character through MimeType.encodeFileId, so callers
     * holding an unencoded id reach the same cache file as the single-argument form.
     */
    public final boolean deleteImage(long fileId, char provider) {
        long encodedFileId = MimeType.encodeFileId(fileId, provider);
        return deleteImage(encodedFileId);
    }

    /**
     * Static, so it serializes decoding across every MediaCache instance. Only findImage(File,
     * Options) takes it, and only during an active transfer.
     */
    final static Object mediaLock = new Object();
    
    /**
     * Returns null when the file is missing, decoding fails or memory runs out. With null options
     * a default set is built for each call: full size, ARGB_8888, no scaling, a mutable result and
     * a 32 KB temp buffer.
     */
    static public Bitmap findImage(File file, BitmapFactory.Options options) {
        Bitmap result = null;
        if (options == null) {
            options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = false;
            options.inMutable = true;
            options.inTempStorage = new byte[32768];
        }
        try {
            if (!file.exists()) {                
                return result;
            }
            // serialize decoding while a transfer is in progress
            MobiTransferManager mgr = SyveRioAndroid.getTransferManager();
            // A missing transfer manager, or one that is idle or disconnected, lets decodes run in
            // parallel; any other transfer state routes them through mediaLock.
            if (mgr == null || mgr.getTransferState() == MobiTransferManager.MobiTransferState.IDLE || mgr.getTransferState() == MobiTransferManager.MobiTransferState.DISCONNECTED) {
                result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }
            else {
                synchronized (mediaLock) {
                    result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                }
            }
            if (result == null) {
                return result;
            }
            
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "save failed - out of memory"+file.getAbsolutePath());
            ImageLoader.flushCache();
            System.gc();
            System.gc();
        }
        
        return result;
    }
    
    public Bitmap findImage(String signature) {
        String filepath = getGenFilepath(signature);
        return findImage(new File(filepath), null);
    }

    public Bitmap findAltImage(String signature) {
    	String filepath = getAltFilepath(signature);
        return findImage(new File(filepath), null);
    }

    /**
     * Resolves the thumbnail through the media library entry for the id, not through cacheDir, and
     * an unknown id returns null. lastModified is not read.
     */
    public Bitmap findImage(long encodedFileId, long lastModified, boolean download, BitmapFactory.Options options) {
        SyveRioAndroidUtils.perfStart();
        Bitmap result = null;
        MediaLibrary mlib = SyveRioAndroid.getMediaLibrary();
        fi.bralanor.commons.media.MediaItem ulib = mlib.getMediaItem(encodedFileId);
        if (ulib != null) {
            String filepath = ulib.getThumbnailFile();
            File file = null;
            if (filepath != null) {
                file = new File(filepath);
            }
            if (file != null && file.exists()) {
                result = findImage(new File(filepath), options);
            } else if (!download) {
                if (SyveRioAndroid.mobiCardRegistered && !SyveRioAndroid.isLoggedIn() && ulib.isOriginalCached()) {
                    // The item's storage entry is cleared before regenerating. The thumbnail path
                    // is then read again from the item, because the earlier value was null or
                    // named a missing file.
                    st.clearItem(ulib.getId());
                    File src = new File(ulib.getOriginalFile());    
                    ImageUtils.generateThumbs(src, ulib);
                    filepath = ulib.getThumbnailFile();
                    if (filepath != null) {
                        result = findImage(new File(filepath), options);
                    }
                }
                else {
                    throw new IllegalStateException("need download");
                }
            } else if (encodedFileId >= 2000000000L) {
                // Thumb not available, failed before OR not yet downloaded 
                int sleep=0;
                // Waits at most 70 polls of 20 ms, about 1.4 s, while ImageLoader reports the id
                // as downloading, then checks the file again. An interrupted sleep is ignored and
                // still counts as a poll.
                while (ImageLoader.checkDownloading(encodedFileId) && sleep < 70) {
                    try {
                        sleep ++;
                        Thread.sleep(20);
                    }
                    catch (Exception e) {
                    }
                }
                if (file != null && file.exists()) {
                    result = findImage(new File(filepath), options);
                }
                else {
                    // verifyThumbnail gets a 4 KB scratch buffer. downloadingEnd runs in finally,
                    // so ImageLoader is told the download ended even when verification throws.
                    byte data[] = new byte[4096];
                    try {                
                        if (syncTools.verifyThumbnail(ulib, this, false, data) && filepath != null) {
                         result = findImage(new File(filepath), options);
                        }
                    }
                    finally {
                        ImageLoader.downloadingEnd(ulib.getId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Both short forms pass download false, so a missing thumbnail is either rebuilt from a cached
     * original or reported with IllegalStateException; neither waits for a download.
     */
    public Bitmap findImage(long encodedFileId, long lastModified) {
        return findImage(encodedFileId, 0, false, null);
    }

    public final Bitmap findImage(long encodedFileId) {
        return findImage(encodedFileId, 0, false, null);
    }
    
    /**
     * Replaces the target in four steps: delete it, compress the bitmap as JPEG into a uniquely
     * named file in the same directory, then rename that file onto the target. The target path
     * therefore never holds a half-written image, and the rename stays within one directory. Any
     * failure returns false and leaves no file at the target.
     */
    private boolean updateImage(long encodedFileId, Bitmap image,
                                File file, int quality, long lastModified) {
        boolean rc = false;
        BufferedOutputStream stream = null;
        File tmp = null;
        SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
        
        File old = file;
        String path = old.getParent();
        
        try {
            if (old.exists()) {
                old.delete();
            }
            
            String filepath = st.getUniqueFile(path, file.getName());
            if (filepath == null) {
                Log.e(TAG, "Unable to get temp file in dir " + path);
                return rc;
            }
            tmp = new File(filepath);
            stream = new BufferedOutputStream(new FileOutputStream(tmp), 16384);
            image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            stream.close();
            stream = null;
            if (!tmp.renameTo(file)) {
                Log.e(TAG, "Rename file "+filepath+" to "+file.getAbsolutePath()+" failed");
                return rc;
            }
            rc = true;
        } catch (SecurityException e) {         
            Log.e(TAG, "Unable to write image: " + encodedFileId);
        } catch (IOException e) {
            Log.e(TAG, "save failed for image " + encodedFileId);
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "save failed - out of memory"+encodedFileId);
            ImageLoader.flushCache();
            System.gc();
            System.gc();
        }               
        finally {
            // Only non-null when an exception skipped the close above.
            if (stream != null) {
                try {
                    stream.flush();
                } catch (IOException error) {}
                try {
                    stream.close();
                } catch (IOException error) {}
            }
            // After a successful rename nothing remains at the temp path, so this only removes
            // leftovers from a failed write.
            if (tmp!=null) {
                tmp.delete();
            }
        }        
        // Runs on success and failure alike, dropping the loader's copy of this id.
        ImageLoader.flushImage(encodedFileId);

        return rc;
    }

    /**
     * Synchronized per instance, so two writes through the same cache cannot interleave. An
     * existing file is kept and true returned unless upd is set. Otherwise the file is deleted and
     * rewritten at the given JPEG quality, 0 to 100.
     */
    public final synchronized boolean cacheImage(long encodedFileId, long lastModified, Bitmap image,
            boolean upd, int quality) {
        int key = getKey(lastModified);
        // image is cache and need to be updated?
        File file = getCacheFile(encodedFileId);
        if (file.exists()) {
            if (!upd) {
                return true;
            }
            Log.i(TAG, "deleting old cached image - " + encodedFileId);
            boolean rc = file.delete();
            if (!rc) {
                Log.e(TAG, "Unable to delete entry: " + getCacheFilepath(encodedFileId));
            }
        }
        
        return updateImage(encodedFileId, image, file, quality, lastModified);
    }

    /**
     * Defaults JPEG quality to 90.
     */
    public final boolean cacheImage(long encodedFileId, long lastModified, Bitmap image, boolean update) {
        return cacheImage(encodedFileId, lastModified, image, update, 90);
    }
    
    /**
     * Passes update false, so an already cached thumbnail is never replaced through this form.
     */
    public boolean cacheImage(long encodedFileId, long lastModified, Bitmap image) {
        return cacheImage(encodedFileId, lastModified, image, false);
    }

    public void close() {
    }

    /**
     * Removes the cache file under provider 0, plus the alternate and generated files named by the
     * decimal id. File.length returns 0 for a missing file, so absent files subtract nothing from
     * storage usage. Always returns true, whatever the deletes did.
     */
    public boolean deleteMedia(long fileId) {
        deleteImage(fileId, (char)0);
        File f = new File(st.getImageAltDir()+String.valueOf(fileId));
        st.removeStorage(f.length());
        if(f.exists())
        	f.delete();
        File f2 = new File(st.getImageGenDir()+String.valueOf(fileId));
        st.removeStorage(f2.length());
        if(f2.exists())
        	f2.delete();
        return true;
    }

}
