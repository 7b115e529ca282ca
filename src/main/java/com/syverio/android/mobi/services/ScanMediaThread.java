/*
 * Watches the device media store and a queue of new file paths for fresh camera photos and videos,
 * imports each new file into the media library and queues it for server upload. run() performs one
 * detectAutomaticUploads pass, then repeats passes until terminate() is called, waiting up to
 * 900000 ms between passes unless activityFlag is set. Each pass reads saved image and video
 * cut-off dates, queries media store rows added since them, filters each row in processImages,
 * imports accepted files with scheduleUpload and then drains the path queue with processNewFiles.
 * The per-pass counters and the upload DAO are fields shared by these methods and reset or opened
 * at the start of each pass. setContext and setScanMediaEvents must be called before start(), and
 * setRescheduleHandler before rescheduleTask.
 */
package com.syverio.android.mobi.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.media.CircMediaManager;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.MediaManager;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;
import com.syverio.android.mobi.utils.ImageUtils;
import com.syverio.android.mobi.utils.MediaLibraryUtils;

import fi.bralanor.api.ISyveRioService;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.CommonsVideoUtils;
import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;
import fi.bralanor.commons.utils.GeoTag;
import fi.bralanor.commons.utils.ProviderFile;
import fi.bralanor.commons.utils.VideoInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Thread so the whole scan runs off the caller's thread; its flags are written from other
 * threads through terminate() and setActivity() and read by the running loop.
 */
public class ScanMediaThread extends Thread {
    public static final String TAG = "ScanMediaThread";
    /**
     * Minimum age in milliseconds since a file's last change before it is imported, and also the
     * delay used by rescheduleTask; a file modified at 97000 ms is still skipped at 101000 ms
     * because 97000 >= 101000 - 5000.
     */
    private static final int MIN_UNMODIFIED_PHOTO_TIME = 5000;
    /**
     * Wall-clock time at the start of the latest pass, updated by run() before each
     * detectAutomaticUploads call.
     */
    private long lastRun = 0;

    /**
     * Set by terminate(); it ends the run() loop at its next check, cuts short the processImages
     * row loop and prevents the cut-off date of an unfinished cursor from being saved.
     */
    private boolean terminate = false;
    /**
     * When true, the next run() iteration skips the wait, clears the flag and starts a pass at
     * once; starting as true, it makes the second pass follow the first with no wait.
     */
    private boolean activityFlag = true;
    /**
     * Checked alongside terminate in the processImages row loop and before saving the cut-off
     * date.
     */
    private boolean contentChanged = false;
    final String excludeDescriptionPrefix = "Effortlessly uploaded by Eye-Fi".substring(0, 12);
    private Context context;
    private ISyveRioService apiService;
    private LocalBroadcastManager localBroadcast;
    private Handler rescheduleHandler;
    private Handler exitHandler;
    private IScanMediaEvents scanMediaEvents;
    /**
     * Upload queue DAO opened by initializeDaos and closed by closeDaos within each pass;
     * scheduleUpload writes through it, so it must be open whenever scheduleUpload runs.
     */
    IServerUploadDao serverUploadDao;

    public ScanMediaThread() {
    }

    /**
     * Only sets the flag: a pass in progress finishes its current step, and run() leaves its loop
     * at the next check, then calls onScanComplete.
     */
    public void terminate() {
        terminate = true;
    }

    public void setTaskCallbacks(AutoCameraSyncTask callbacks, ITaskCallbacks context) {
    }

    /**
     * Must be set before start(): processImages calls reschedule and run() ends with
     * onScanComplete, both without a null check.
     */
    public void setScanMediaEvents(IScanMediaEvents scam) {
        scanMediaEvents = scam;
    }

    /**
     * Requests an immediate pass: run() skips its next wait when the flag is set, but setting the
     * flag doesn't end a wait already in progress.
     */
    public void setActivity() {
        activityFlag = true;
    }

    /**
     * Must be called before the thread runs, because every query, preference read and broadcast
     * uses the stored context and the LocalBroadcastManager obtained from it.
     */
    public void setContext(Context c) {
        context = c;
        localBroadcast = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Only rescheduleTask posts to this handler.
     */
    public void setRescheduleHandler(Handler h) {
        rescheduleHandler = h;
    }

    public void contentChanged() {
    }

    /**
     * Callbacks to the owner: onScanComplete when run() ends, reschedule when processImages stops
     * early so the same rows are retried later, and reschedule(int) with a delay in milliseconds
     * for burst photos.
     */
    public interface IScanMediaEvents {
        void onScanComplete();
        void reschedule();
        void reschedule(int msDelay);
    }

    /**
     * Posts a runnable on rescheduleHandler that, after MIN_UNMODIFIED_PHOTO_TIME ms, sends the
     * local MobiDetectAutomaticUploads broadcast; setContext and setRescheduleHandler must have
     * been called first.
     */
    public void rescheduleTask(Context context) {
        Log.i(TAG, "Recheck new photos in 5 seconds");
        rescheduleHandler.postDelayed(new Runnable() {
            public void run() {
                Log.i(TAG, "Send reschedule broadcast");
                localBroadcast.sendBroadcast(new Intent("com.syverio.android.mobi.events.MobiDetectAutomaticUploads"));

            }
        }, MIN_UNMODIFIED_PHOTO_TIME);
    }

    /**
     * Row id, date added and file path, the only columns the scan reads.
     */
    static public final String[] scanImageProj = new String[]{
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA
    };
    static public final String[] scanVideoProj = new String[]{
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATA
    };

    /**
     * Returns image rows whose DATE_ADDED is at or after lastScanTime, oldest first, or null after
     * failing. It tries the query up to three times: a SQLiteException whose message mentions a
     * locked database, any other exception, or a null cursor leads to another try, while any other
     * SQLiteException stops the loop at once. Rows equal to lastScanTime come back again, so
     * processImages uses a strict greater-than to pass over them.
     */
    protected Cursor queryImages(long lastScanTime) {
        // lastScanTime is in seconds, the unit of the MediaStore DATE_ADDED values it is compared
        // with.
        String where = MediaStore.Images.Media.DATE_ADDED + " >= " + lastScanTime;
        Cursor c = null;

        for (int retry = 0; retry < 3; retry++) {
            try {
                c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanImageProj
                        , where, null, MediaStore.Images.Media.DATE_ADDED + " ASC ");
                if (c != null) {
                    break;
                }
            } catch (SQLiteException ex) {
                String msg = ex.getMessage();
                if (msg != null && msg.contains("database is locked")) {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Exception e2) {
                        }
                        c = null;
                    }
                } else {
                    Log.e("ScanMediaThread", "queryImage exception");
                    break;
                }
            } catch (Exception e) {
                Log.e("ScanMediaThread", "queryImage exception: " + e.getMessage());
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e2) {
                    }
                    c = null;
                }
            }
        }
        if (c == null) {
            Log.e("ScanMediaThread", "Query image failure: " + where);
        }
        return c;
    }

    /**
     * Same query for the video table, also with up to three tries. Here the loop stops only when a
     * cursor is obtained, so every exception, including a SQLiteException unrelated to locking,
     * leads to another try; null comes back when all three tries fail.
     */
    protected Cursor queryVideos(long lastScanTime) {
        String where = MediaStore.Video.Media.DATE_ADDED + " >= " + lastScanTime;
        Cursor c = null;

        for (int retry = 0; retry < 3; retry++) {
            try {
                c = context.getContentResolver().query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, scanVideoProj
                        , where, null, MediaStore.Video.Media.DATE_ADDED + " ASC ");
            } catch (SQLiteException ex) {
                String msg = ex.getMessage();
                if (msg != null && msg.contains("database is locked")) {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Exception e2) {
                        }
                        c = null;
                    }
                } else {
                    Log.e("ScanMediaThread", "queryVideos exception");
                }
            } catch (Exception e) {
                Log.e("ScanMediaThread", "queryVideos exception: " + e.getMessage());
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e2) {
                    }
                    c = null;
                }
            }
            if (c != null) {
                break;
            }
        }
        if (c == null) {
            Log.e("ScanMediaThread", "Query video failure");
        }
        return c;
    }

    /**
     * Equals Integer.MAX_VALUE, the largest signed 32-bit value.
     */
    static public final long MAX_TIMESTAMP = 2147483647L;

    /**
     * Lets processImages save its progress date without knowing whether the cursor holds images or
     * videos.
     */
    abstract static class SaveMediaStoreDate {
        abstract public void saveDate(long date);
    }

    /**
     * Passed to processImages with the image cursor; saves the newest handled DATE_ADDED in
     * seconds, and image rows at or before it are ignored by later passes.
     */
    SaveMediaStoreDate saveImageDate = new SaveMediaStoreDate() {
        @Override
        public void saveDate(long date) {
            SyveRioAndroidUtils.setSavedImageMediaStoreDate(date);
        }
    };

    /**
     * Counterpart for the video cursor, writing a separate video date so the two tables advance
     * independently.
     */
    SaveMediaStoreDate saveVideoDate = new SaveMediaStoreDate() {
        @Override
        public void saveDate(long date) {
            SyveRioAndroidUtils.setSavedVideoMediaStoreDate(date);
        }
    };

    /**
     * Builds a gallery-cell-sized thumbnail from filePath, scales it with fitImageToView and
     * stores it in the media cache under id, returning true on success and false when no thumbnail
     * could be produced.
     */
    private boolean createAndAddToCache(long id, String sig, long dateTaken, String filePath) {
        Bitmap bm = null;
        boolean rc = false;
        bm = ImageUtils.getThumbnailBitmap(filePath
                , SyveRioAndroidUtils.galleryCellWidth()
                , SyveRioAndroidUtils.galleryCellHeight(), true);
        if (bm != null) {
            Bitmap saveBM = bm;
            bm = ImageLoader.fitImageToView(bm);
            if (saveBM != bm) //recycle the original only if fitImageToView() returned a new bitmap
            {
                saveBM.recycle();
            }
            // dateTaken is in seconds and the cache call receives milliseconds, so 1700 s is
            // passed as 1700000 ms.
            ImageUtils.addToMediaCache(id,  dateTaken * 1000L
                        , '\0', bm);
            rc = true;
            bm.recycle();
        } else {
            Log.e(TAG, "Unable to generate thumb for: " + filePath);
        }
        return rc;
    }

    /**
     * Imports one file into the media library and, when the app is registered, adds an upload row
     * for it; returns the library item or null. Non-video files are first copied to a unique
     * temporary path, and EXIF data and JPEG or raw thumbnails are read from that copy, while
     * videos are read in place. fileSig must be the signature computed by isDuplicate, because the
     * new item is fetched back by it. serverUploadDao must already be open.
     */
    protected MediaItem scheduleUpload(AndroidFile mediaFile, int mediaType, String storedMac
                                       , String fileSig, VideoInfo vinfo) {
        MediaItem mediaItem = null;

        if (mediaFile != null && mediaFile.exists()) {
            SyveRioStorage estor = SyveRioStorage.getInstance(context);
            String mediaFilePath = estor.getUniqueFile( mediaFile.getName());
            // Videos skip the copy: valid is already true, so the short-circuit || never evaluates
            // copyTo for them.
            boolean valid = (mediaType == SyveRioMediaInfo.MEDIA_TYPE_VIDEO);
            if (valid || mediaFile.copyTo( new File( mediaFilePath))) {
                // Captured before any processing so the later comparison can tell whether the file
                // changed while it was being imported.
                long savedLastModified = mediaFile.lastModified();
                String diagnostics = "savedLastModified: " + savedLastModified + " curTime: " +
                        System.currentTimeMillis() + " diff: " + (System.currentTimeMillis() - savedLastModified);

                Log.i(TAG, "Original:" + mediaFile.getAbsolutePath() + "  temp:" + mediaFilePath + " sig " + fileSig);

                // the unit of dateTaken value is seconds
                Long dateTaken;
                // JPEG dates come from EXIF in milliseconds, rounded to seconds, so 1500 ms
                // becomes 2 s; a zero result, meaning no EXIF date, falls back to the current
                // time.
                if (mediaType == SyveRioMediaInfo.MEDIA_TYPE_JPEG) {
                    dateTaken = Math.round(ExifUtils.getDateTakenMillis(mediaFile.getAbsolutePath()) / 1000.0);
                    if (dateTaken == 0) {
                        dateTaken = System.currentTimeMillis() / 1000L;
                    }
                } else {
                    // This branch handles videos and raw files; raw files always arrive with a
                    // null vinfo, so they take the file-time fallback.
                    if (vinfo != null && vinfo.dateTaken != null && vinfo.dateTaken > 0) {
                        dateTaken = vinfo.dateTaken;
                    } else {
                        // The file's modification time is shifted by the default time zone offset
                        // so the stored seconds reflect local wall-clock time; 1000000000 ms with
                        // a +3600000 ms offset gives round(1003600000 / 1000.0) = 1003600.
                        long fileLastModified = mediaFile.lastModified();
                        dateTaken = Math.round((TimeZone.getDefault().getOffset(fileLastModified) + fileLastModified)  / 1000.0);
                    }
                }

                // Formats the date only for the log line; formatter and calendar both use GMT so
                // the text shows the seconds value without a local shift.
                SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                cal.setTimeInMillis(dateTaken * 1000L);
                String logDate = "EXIF(" + mediaFile.getName() + ") date: " + dateTaken + "=>" + formatter.format(cal.getTime());
                Log.i(TAG, logDate);
                // Stays -1 unless the item was found after insertion; the check after the try uses
                // it to decide whether the import succeeded.
                long mediaItemId = -1;
                try {
                    int width = 0, height = 0;
                    GeoTag gtag = null;
                    if (mediaType == SyveRioMediaInfo.MEDIA_TYPE_JPEG) {
                        boolean exifRc = false;
                        ExifInfo exif = null;
                        try {
                            exif = ExifUtils.getExifInfo(mediaFilePath);
                            exifRc = (exif != null);
                        } catch (Throwable t) {
                            Log.e(TAG, "Issue with exif processing for: " + mediaFilePath);
                            t.printStackTrace();
                        }
                        if (exifRc) {
                            // A 90 or 270 degree orientation means the stored pixels are rotated,
                            // so the dimensions are swapped: a 4000x3000 image with orientation 90
                            // is recorded as 3000 wide and 4000 high.
                            int orientation = exif.getOrientation();
                            if (orientation == 90 || orientation == 270) {
                                width = exif.getImageLength();
                                height = exif.getImageWidth();
                            } else {
                                width = exif.getImageWidth();
                                height = exif.getImageLength();
                            }
                        }
                        // Reads any GPS tag from the temporary copy; only JPEG files get location
                        // and dimensions, other types are added with null coordinates and zero
                        // size.
                        gtag = SyveRioAndroidUtils.getExistingGeoTag(mediaFilePath, mediaType);
                    }
                    // Rechecks the original, which may have been deleted during EXIF reading; the
                    // finally block still removes the temporary copy.
                    if (!mediaFile.exists()) {
                        Log.e(TAG, "File removed: " + mediaFilePath);
                        return null;
                    }
                    MediaLibrary mediaLib = EFLibrary.getInstance();
                    if (gtag != null) {
                        // The library entry points at the original path, not the temporary copy,
                        // and carries the signature used to fetch it back just below.
                        mediaLib.addMediaItem( mediaFile.getAbsolutePath(), dateTaken, fileSig, null, gtag.lat, gtag.lng
                                            , width, height, false, mediaFile.getName());
                    }
                    else {
                        mediaLib.addMediaItem( mediaFile.getAbsolutePath(), dateTaken, fileSig, null, null, null
                                            , width, height, false, mediaFile.getName());
                    }

                    // Fetches the new item by signature; clearItem then removes any stored data
                    // left under its id before the thumbnails are built.
                    mediaItem = mediaLib.getMediaItem( fileSig);
                    if (mediaItem != null) {
                        // Insure there's no old data
                        estor.clearItem(mediaItem.getId());

                        // Add preview, thumb
                        if ( mediaType == SyveRioMediaInfo.MEDIA_TYPE_RAW) {
                            // One-element array used as an out parameter: rawCacheThumb may place
                            // the EXIF it read into exif[0], which is then saved as the item's
                            // attributes.
                            ExifInfo exif[] = new ExifInfo[1];
                            ImageUtils.rawCacheThumb( mediaItem, mediaFile.lastModified(), mediaFilePath
                                                    , mediaFile.getName(), exif);

                            if (exif[0] != null) {
                                String attrs = ExifUtils.createDBInfo(exif[0]);
                                if (attrs != null) {
                                    try {
                                        mediaItem.setAttr(attrs);
                                    } catch (ModelException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        else if (mediaType == SyveRioMediaInfo.MEDIA_TYPE_JPEG) {
                            ImageUtils.generateThumbs( mediaFilePath, mediaItem);
                        }
                        else if( mediaType == SyveRioMediaInfo.MEDIA_TYPE_VIDEO) {
                            ImageUtils.createVideoImages( mediaFile.getAbsolutePath(), mediaItem);
                        }

                        // Tells listeners the item changed and drops any cached image for its id
                        // so views load the new thumbnails.
                        SyveRioAndroid.notifyActions.notifyFileUpdated(mediaItem.getId(), mediaItem.getSignature());
                        ImageLoader.flushImage(mediaItem.getId());

                        String sig = null;
                        mediaItemId = mediaItem.getId();
                        try {
                            // The signature is recomputed from the original file after all the
                            // work above; if that fails, the new library item is deleted and null
                            // is returned.
                            sig = MediaFileInfo.computeFileSignature(mediaFile, 262144L);
                        } catch (Exception e) {
                        }

                        if (sig == null) {
                            try {
                                mediaLib.deleteFile( mediaItem);
                            } catch (ModelException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                        // The import is undone when the file vanished, its content no longer
                        // matches the signature stored on the item, or its modification time moved
                        // since the start, which means it was still being written.
                        if (!mediaFile.exists() || !sig.equals(mediaItem.getSignature())
                                || mediaFile.lastModified() != savedLastModified) {
                            Log.e(TAG, "File removed: remove file from library");
                            try {
                                mediaLib.deleteFile( mediaItem);
                            } catch (ModelException e) {
                                e.printStackTrace();
                            }
                            return null;
                        } else {
                            // Looks up one set that holds the item and announces it as updated; a
                            // missing set is only logged and the import still counts.
                            List<MediaSet> sets = mediaLib.getMediaSets( mediaItem.getId(), 1, 0);
                            if( sets == null || sets.size() <= 0) {
                                Log.e( TAG, "No event set found for item " + mediaItem.getId());
                            } else {
                                MediaSet set = sets.get(0);
                                SyveRioAndroid.notifyActions.notifySetUpdated( set.getId(), set.getSignature());
                            }
                        }
                    } else {
                        Log.e(TAG, "Could not found media just inserted");
                    }
                } catch (ModelException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on each exit from the try, including the early returns, so the
                    // temporary copy is removed; for videos nothing was copied and delete finds no
                    // file.
                    if (mediaFilePath != null) {
                        new File(mediaFilePath).delete();
                    }
                }
                // mediaItemId is still -1 when the item couldn't be fetched or a ModelException
                // was thrown before it was read.
                if( mediaItemId == -1) {
                    Log.e(TAG, "ERROR: file wasn't imported!");
                    mediaItem = null;
                } else {
                    // Upload rows are added only while the app is registered and for media types
                    // 1, 4 and 2, the same set processNewFiles accepts. The destination list holds
                    // the single value -4, and the row keeps the original path, dateTaken in
                    // seconds and the signature.
                    if (!SyveRioAndroid.unregistered
                            && (mediaType == 1 || mediaType == 4 || mediaType == 2)) {
                        String logStr = "Add upload: " + mediaItemId + " " + mediaType + " " + mediaFile.getAbsolutePath();
                        serverUploadDao.addUpload(mediaItemId, Collections.singletonList(Integer.valueOf(-4)),
                                mediaType, "", 0, 1, storedMac, mediaFile.getAbsolutePath(), null, null, null, 0, 0, dateTaken, fileSig);
                    }
                }
            } else {
                Log.e(TAG, "scheduleUpload copy error. mediaFilePath invalid");
                mediaItem = null;
            }
        } else {
            Log.e(TAG, "scheduleUpload error. mediaFilePath invalid");
            mediaItem = null;
        }
        return mediaItem;
    }

    /**
     * Computes the file signature, appends it to sigSb so the caller can reuse it, and asks the
     * library whether an item with that signature exists. If the signature can't be computed it
     * returns false with sigSb unchanged, and a ModelException from the library also yields false.
     */
    private boolean isDuplicate( AndroidFile file, StringBuilder sigSb) {
        boolean duplicate = false;
        try {
            sigSb.append( MediaFileInfo.computeFileSignature(file, 262144L));
        } catch (Exception fileException) {
            String errorMsg = "Unable to compute file signature";
            Log.e(TAG, errorMsg);
            fileException.printStackTrace();
            return duplicate;
        }
        String sig = sigSb.toString();
        try {
            EFLibrary mediaLib = (EFLibrary) EFLibrary.getInstance();
            duplicate = mediaLib.isDuplicate(sig);
        } catch (ModelException e) {
            e.printStackTrace();
        }
        return duplicate;
    }

    /**
     * Drains the path queue kept by AutoCameraSyncTask and imports each acceptable file, returning
     * true when at least one was imported and adding to the pass counters. Files in a folder named
     * Mobi, all files while auto camera uploads are off, missing files, recently changed files,
     * duplicates, unsupported types and rejected videos are skipped. A path is taken off the queue
     * before it is checked, so a skipped path isn't seen again by this loop.
     */
    public boolean processNewFiles() {
        boolean newAdd = false;

        SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        String storedMac = prefs.getString("storedMac", "");

        String mediaFilePath;
        while ((mediaFilePath = AutoCameraSyncTask.removeNext()) != null) {
            AndroidFile mediaFile = AndroidFile.determineFileFromPath(context, mediaFilePath, false);
            // Don't automatically import any mobi files
            AndroidFile parent = mediaFile.getAndroidFileParent();
            if (parent != null && parent.getName().equals("Mobi")) {
                continue;
            }
            if (!SyveRioAndroid.getAutoCameraUploads()) {
                continue;
            }
            if (!mediaFile.exists()) {
                Log.e(TAG, "File deleted by user: " + mediaFile.getAbsolutePath());
                continue;
            }

            long lastModTime = mediaFile.lastModified();
            long curTime = System.currentTimeMillis();
            String logNewFile = "processNewFile: last " + lastModTime + " curTime: " + curTime;

            // A zero modification time counts as unknown and doesn't block the import; otherwise a
            // file changed within the last 5000 ms is skipped, e.g. lastModTime 97000 with curTime
            // 101000, since 97000 >= 96000.
            if (lastModTime > 0 && lastModTime >= curTime - MIN_UNMODIFIED_PHOTO_TIME) {
                continue;
            }

            StringBuilder sb = new StringBuilder(64);
            if (!isDuplicate( mediaFile, sb)) {
                String fileExtension = "";
                String path = mediaFilePath;
                // The extension is the text after the last dot in the whole path; with no dot it
                // stays empty and getMediaType receives the empty string.
                if (path.lastIndexOf('.') >= 0) {
                    fileExtension = path.substring(path.lastIndexOf('.') + 1);
                }

                int mediaType = SyveRioMediaInfo.getMediaType( fileExtension);
                // Only types 1, 4 and 2 are imported, matching the condition for adding upload
                // rows in scheduleUpload.
                if( mediaType != 1 && mediaType != 4 && mediaType != 2) {
                    Log.i(TAG, "Skip file, media type not supported: " + mediaType);
                    continue;
                }

                VideoInfo vinfo = null;
                // Videos are vetted first: processVideo returns null when video imports are
                // disabled, the file is missing or the duration is too long, and invalidVideo then
                // skips the file.
                if ( mediaType == SyveRioMediaInfo.MEDIA_TYPE_VIDEO) {
                    vinfo = processVideo( path, prefs);
                    if (invalidVideo(vinfo)) {
                        continue;
                    }
                }
                MediaItem mi = scheduleUpload( mediaFile, mediaType, storedMac, sb.toString(), vinfo);
                if( mi != null) {
                    // Updates the counter fields shared with detectAutomaticUploads, whose summary
                    // and broadcast depend on them.
                    addedUpload++;
                    newAdd = true;
                    sizeInBytes += mediaFile.length();
                    mediaCount++;
                    if (mi.getType() == MediaItem.MEDIA_TYPE_PHOTO) {
                        photoCount++;
                    } else if (mi.getType() == MediaItem.MEDIA_TYPE_VIDEO) {
                        videoCount++;
                    }
                }
            } else {
                Log.i(TAG, "Skipping " + mediaFile.getAbsolutePath() + ": duplicate sig=" + sb.toString());
            }
        }
        return newAdd;
    }

    /**
     * Walks a media store cursor oldest first, imports rows added after mediaStoreDate (seconds),
     * then saves the newest handled DATE_ADDED through storeDateCB so the next pass starts from
     * there. It returns true when at least one file was imported, and false when it stops early
     * after calling scanMediaEvents.reschedule; then nothing is saved and the same rows are
     * queried again. The local boolean addedUpload hides the counter field of the same name, and
     * the caller turns the result into a count.
     */
    protected boolean processImages( Cursor c, long mediaStoreDate, String storedMac
                                , SaveMediaStoreDate storeDateCB, boolean videoList) throws SQLiteException {
        boolean addedUpload = false;
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));

        if (c != null) {
            String[] endPoints = new String[AutoCameraSyncTask.monitoredEndpoints.length];
            for (int i = 0; i < endPoints.length; i++) {
                endPoints[i] = AutoCameraSyncTask.monitoredEndpoints[i].toUpperCase();
            }

            // Image column names serve both cursors: MediaStore.Images.Media and
            // MediaStore.Video.Media take DATE_ADDED and DATA from the shared MediaColumns
            // definitions, so the indexes also fit the video projection.
            int dateAddedCol = c.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int pathCol = c.getColumnIndex(MediaStore.Images.Media.DATA);
            Log.i(TAG, "dateCol " + dateAddedCol + ", pathCol " + pathCol );

            SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
            long dateToUpdate = 0;

            boolean skippingMobiLogging = false;
            // The loop ends early on terminate or contentChanged, and the date save below is then
            // skipped so the unfinished rows are scanned again.
            while (c.moveToNext() && !terminate && !contentChanged) {
                long dateAdded = c.getLong(dateAddedCol);

                String path = c.getString(pathCol);
                if (path == null || path.length() == 0) {
                    Log.e(TAG, "Invalid path");
                    continue;
                }
                if( dateAdded > 32523012528L) {
                    // date_added was stored in milliseconds
                    dateAdded /= 1000L;
                }
                SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z", Locale.US);
                String processItemTime = formatter.format(cal.getTime());
                String logDate = "dateAdded = " + dateAdded + ": " + processItemTime;

                cal.setTimeInMillis(mediaStoreDate * 1000L);
                String processItemMediaStoreDate = formatter.format(cal.getTime());
                long processItemMediaStoreDateInMillis = cal.getTimeInMillis();

                // A null or missing file is only logged, and such a row doesn't move dateToUpdate.
                AndroidFile mediaFile = AndroidFile.determineFileFromPath(context, path, false);
                if (mediaFile == null || !mediaFile.exists()) {
                    Log.i(TAG, "Invalid item: " + path);
                } else {
                    AndroidFile parent = mediaFile.getAndroidFileParent();
                    // Files directly inside a folder named Mobi are skipped, and for the video
                    // cursor one more folder name is excluded as well.
                    if (parent != null) {
                        // Don't automatically import any mobi files
                        if (parent.getName().equals("Mobi")) {
                            if (!skippingMobiLogging) {
                                skippingMobiLogging = true;
                            }
                            continue;
                        }
                        // Skip videos from the Theta folder
                        if (videoList) {
                            if (parent.getName().equals("RICOH THETA")) {
                                continue;
                            }
                        }
                    }
                    // Documents whose parent URI string appears within the URI of SyveRioStorage's
                    // original media path are card transfer files, and they are not imported
                    // again. The cast below expects the parent of a ProviderFile to be a
                    // ProviderFile too.
                    if( mediaFile instanceof ProviderFile) {
                        // Skip files located in the card transfer folder
                        SyveRioStorage estor = SyveRioStorage.getInstance(context);
                        ProviderFile pf = (ProviderFile)mediaFile;
                        String logId = "id: " + pf.getDocumentId();
                        DocumentFile parent2 = estor.getOriginalMediaPath();
                        if (parent2 != null && mediaFile.getParentFile() != null) {
                            ProviderFile fileParent = (ProviderFile) mediaFile.getAndroidFileParent();
                            if (fileParent != null && parent2.getUri().toString().contains(fileParent.getUri().toString())) {
                                Log.i(TAG, "Skipping card transfer file: " + mediaFile.getUri().toString());
                                continue;
                            }
                        }
                    }
                    long lastModTime = mediaFile.lastModified();
                    long curTime = System.currentTimeMillis();
                    String logLastModified = "raw lastModified: " + lastModTime + " curTime: " + curTime
                            + " diff: " + (curTime - lastModTime);
                    cal.setTimeInMillis(lastModTime);
                    String logLastModifiedDetail = " lastModified " + formatter.format(cal.getTime()) + "(" + cal.getTimeInMillis() + ")";
                    // A modification time more than 60000 ms ahead of now means the clock was
                    // moved back, so the file time is treated as now. Because lastModTime then
                    // equals curTime, the recency test below also fires for rows newer than
                    // mediaStoreDate, so those rows wait for a later pass.
                    if ( lastModTime > (60*1000) + curTime) {
                        Log.i(TAG, "!clock changed!");
                        // User set the clock back
                        lastModTime = curTime;
                        // If the saved cut-off itself lies in the future, rows added before that
                        // date would be ignored, so the cut-off is reset to now in seconds and the
                        // walk stops and reschedules.
                        if (mediaStoreDate * 1000L > curTime) {
                            // Last set date is in the future, so update to current time instead
                            Log.i(TAG, "update to current time");
                            storeDateCB.saveDate(curTime / 1000L);
                            // Reschedule
                            scanMediaEvents.reschedule();
                            return false;
                        }
                    }
                    // Only rows strictly newer than the saved cut-off are handled; rows equal to
                    // it, which the query also returns, were handled in an earlier pass.
                    if (dateAdded > mediaStoreDate) {
                        Log.i(TAG, "Process item: " + processItemTime);
                        Log.i(TAG, " dateAdded: " + dateAdded + " mediaStoreDate " + mediaStoreDate);
                        Log.i(TAG, " path: " + path);
                        Log.i(TAG, " curdate " + processItemMediaStoreDate + "(" + processItemMediaStoreDateInMillis + ")");

                        // minTime comes out as MIN_UNMODIFIED_PHOTO_TIME for every type.
                        int mediaType = mediaFile.getMediaType();
                        // Picture may be in progress, so check that it has been unmodified for a period of time
                        long minTime = (SyveRioMediaInfo.isPhoto((char)mediaType)) ? MIN_UNMODIFIED_PHOTO_TIME : MIN_UNMODIFIED_PHOTO_TIME;

                        String logMediaType = "mediaType: " + mediaType + " lastModifiedTime: "
                                + lastModTime + " curTime: " + curTime;
                        // A file changed within minTime stops the whole walk instead of skipping
                        // the row, because rows come oldest first and saving a later date would
                        // pass over this file; reschedule asks for another pass.
                        if (lastModTime > (curTime - minTime)) {
                            Log.w(TAG, "processImages() reschedule - file is too recent or being created now");
                            scanMediaEvents.reschedule();
                            return false;
                        }
                        // validJpeg runs for every type, but a negative result only rejects types
                        // with bit 1 set; such rows are skipped without moving dateToUpdate.
                        int validImage = SyveRioMediaInfo.validJpeg(mediaFile);
                        if ( (mediaType & 1) > 0 && validImage < 0) {
                            Log.w(TAG, "processImages() reschedule - jpeg not valid");
                            continue;
                        }
                        long fileSize = mediaFile.length();
                        // Files shorter than 16384 by length(), or gone since the first check, are
                        // skipped.
                        if (!mediaFile.exists() || fileSize < 16384) {
                            Log.i(TAG, "Invalid item: " + path);
                            continue;
                        }
                        // Names containing BURST need a 20000 ms quiet period, and the delay asked
                        // for is what remains of it, at least MIN_UNMODIFIED_PHOTO_TIME: a file
                        // modified 8000 ms ago gives lastModTime - (curTime - 20000) = 12000 ms.
                        if( mediaFile.getName().contains("BURST") && lastModTime > curTime - 20000) {
                            // Burst mode
                            Log.w(TAG, "processImages() reschedule - waiting extra time for burst photos");
                            scanMediaEvents.reschedule((int)Math.max(MIN_UNMODIFIED_PHOTO_TIME, lastModTime - (curTime - 20000)));
                            return false;
                        }

                        // Types with none of the lowest three bits set are logged and skipped;
                        // unlike the continue paths, these rows still advance dateToUpdate.
                        if ( (mediaType & 7) == 0
                                || ( (mediaType & 1) > 0 && validImage < 0)) {
                            if( validImage == 1) {
                                Log.i(TAG, "Skipping " + path + ": unacceptable file type" );
                            } else {
                                Log.i(TAG, "Skipping " + path + ": invalid file format" );
                            }
                        } else {
                            StringBuilder sb = new StringBuilder ( 64);
                            // The signature computed here is handed to scheduleUpload, which
                            // fetches the new item by it.
                            if( isDuplicate( mediaFile, sb)) {
                                Log.i(TAG, "Skipping " + path + ": duplicate");
                            } else {
                                VideoInfo vinfo = null;
                                if ( mediaType == SyveRioMediaInfo.MEDIA_TYPE_VIDEO) {
                                    vinfo = processVideo( path, prefs);
                                    if (invalidVideo(vinfo)) {
                                        continue;
                                    }
                                }
                                MediaItem mi = scheduleUpload( mediaFile, mediaType, storedMac, sb.toString(), vinfo);
                                if( mi != null) {
                                    addedUpload = true;
                                    mediaCount++;
                                    // Bit 1 counts a photo, bit 2 a video, and anything else a raw
                                    // file.
                                    if( (mediaType & 1) > 0) {
                                        photoCount++;
                                    } else if( (mediaType & 2) > 0) {
                                        videoCount++;
                                    } else {
                                        rawCount++;
                                    }
                                    sizeInBytes += mediaFile.length();
                                }
                            }
                        }
                        // Rows are sorted by DATE_ADDED ascending, so this holds the newest date
                        // handled so far; rows left with continue are covered once a later row
                        // reaches this line.
                        dateToUpdate = dateAdded;
                    }
                }
            }
            // Update the stored media store date
            if (dateToUpdate != 0 && !terminate && !contentChanged) {
                String logSave = "Save date: " + dateToUpdate;
                // Reached only when the row loop wasn't cut short by terminate or contentChanged
                // and at least one row passed the date test; the early reschedule returns never
                // get here.
                storeDateCB.saveDate( dateToUpdate);
            }
        }
        return addedUpload;
    }

    /**
     * A missing VideoInfo counts as invalid and a duration above 900000 as too long; a VideoInfo
     * with no duration passes.
     */
    protected boolean invalidVideo(VideoInfo vinfo) {
        if (vinfo != null) {
            String logVinfo = "vinfo.dur " + vinfo.duration + " > 900000";
        }
        return vinfo == null || (vinfo.duration != null && vinfo.duration > 900000.0);
    }

    /**
     * Returns video metadata for path, or null when the preference disables video imports (enabled
     * by default), the file is missing, extraction returns null, or the duration is too long, so
     * callers skip the file through invalidVideo.
     */
    protected VideoInfo processVideo( String path, SharedPreferences prefs) {
        VideoInfo vinfo = null;
        boolean allowVideo = prefs.getBoolean( "com.syverio.android.mobi.ENABLE_PHONE_CAMERA_IMPORT_VIDEO", true);
        if( !allowVideo) {
            Log.i( TAG, "Skip " + path + ", video imports disabled");
        } else {
            AndroidFile mediaFile = AndroidFile.determineFileFromPath(context, path, false);
            if (mediaFile == null || !mediaFile.exists()) {
                Log.i(TAG, "Invalid item: " + path);
            } else {
                vinfo = CommonsVideoUtils.extractVideoInfo( context, mediaFile);
                JSONObject params = new JSONObject();
                try {
                    if( vinfo != null) {
                        String logVinfo = "vinfo " + vinfo.toString();
                        params.put("Duration", String.valueOf(vinfo.duration == null ? 0.0 : vinfo.duration.doubleValue()));
                        params.put("Width", String.valueOf(vinfo.width));
                        params.put("Height", String.valueOf(vinfo.height));
                    }
                    if( path != null) {
                        String extension = SyveRioMediaInfo.getExtension(path);
                        if( extension != null) {
                            params.put( "media_type", extension);
                        }
                    }
                } catch (JSONException e) {
                }
                if (vinfo != null && invalidVideo(vinfo)) {
                    long dur = (long) (vinfo.duration == null ? 0.0 : vinfo.duration);
                    Log.i( TAG, "Video exceeds maximum time: " + dur);
                    vinfo = null;
                }
            }
        }
        return vinfo;
    }

    /**
     * Per-pass counters, reset at the start of detectAutomaticUploads and raised by processImages,
     * processNewFiles and the pass itself; an addedUpload above zero triggers the summary and the
     * new-imports broadcast.
     */
    int addedUpload = 0;
    long sizeInBytes = 0;
    int mediaCount = 0;
    int photoCount = 0;
    int videoCount = 0;
    int rawCount = 0;

    /**
     * Runs one full pass and returns true only when terminate is set. It first validates the saved
     * image and video cut-off dates: with uploads off, unset dates (-1), a year beyond 3000, or a
     * saved date more than 3600 s before the media store's earliest date, both dates are reset to
     * now and no query is made. Otherwise it queries and walks images, then videos. The outer
     * finally drains the path queue unless terminating, closes the DAO, and reports and broadcasts
     * when anything was imported, also after the early returns.
     */
    private boolean detectAutomaticUploads() {
        final String excludeDescriptionPrefix = "Effortlessly uploaded by Eye-Fi".substring(0, 12);
        MediaManager mediaManager = new CircMediaManager(context);
        mediaManager.minInit();
        mediaManager.setFilter( 4);

        long imageMediaStoreDate = SyveRioAndroidUtils.getSavedImageMediaStoreDate();
        long videoMediaStoreDate = SyveRioAndroidUtils.getSavedVideoMediaStoreDate();
        SyveRioAndroid app = (SyveRioAndroid)SyveRioAndroid.mContext;
        if( apiService == null) {
            apiService = getSyveRioApiService( app);
        }

        addedUpload = 0;
        sizeInBytes = 0;
        mediaCount = 0;
        photoCount = 0;
        rawCount = 0;
        videoCount = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z", Locale.US);
            Calendar cal = Calendar.getInstance();
            // The saved dates are in seconds, so they are multiplied by 1000 for the calendar; the
            // years feed the sanity check below.
            cal.setTimeInMillis(imageMediaStoreDate * 1000L);
            String imsd = formatter.format(cal.getTime());
            int iyear = cal.get(Calendar.YEAR);
            cal.setTimeInMillis(videoMediaStoreDate * 1000L);
            String vmsd = formatter.format(cal.getTime());
            int vyear = cal.get(Calendar.YEAR);

            String startLog = "Start detect auto uploads: i=" + imsd + " v=" + vmsd
                    + " raw_imsd: " + imageMediaStoreDate + " iyr: " + iyear + " vyr: " + vyear;

            long earliestMediaStoreDate = MediaLibraryUtils.queryEarliestDate();
            // The older saved date is compared with the media store's earliest date; being more
            // than 3600 s older is treated as a rebuilt media store.
            long earliestSavedDate = imageMediaStoreDate < videoMediaStoreDate ? imageMediaStoreDate : videoMediaStoreDate;

            // Opened before the early return so processNewFiles in the outer finally can write
            // upload rows; closeDaos runs in that same finally.
            initializeDaos();

            if (!SyveRioAndroid.getAutoCameraUploads() || imageMediaStoreDate == -1 || videoMediaStoreDate == -1
                    || iyear > 3000 || vyear > 3000
                    || earliestSavedDate < earliestMediaStoreDate - 3600)
            {
                String dateLog = "imageStoreDate: " + imageMediaStoreDate + " videoStoreDate: " + videoMediaStoreDate
                        + " earliestSavedData " + earliestSavedDate + " earliestMediaStoreDate " + earliestMediaStoreDate;

                // First time running, so determine current pictures as the base
                // OR android started after device clock was set incorrect, so need to reset default date saved in sharedprefs
                // Or just because user set Mobi to not import files
                SyveRioAndroidUtils.setSavedImageMediaStoreDate(System.currentTimeMillis() / 1000L);
                SyveRioAndroidUtils.setSavedVideoMediaStoreDate(System.currentTimeMillis() / 1000L);

                if( SyveRioAndroid.getAutoCameraUploads()) {
                    if(earliestSavedDate > 0 && earliestSavedDate < earliestMediaStoreDate) {
                        Log.i(TAG, "Android media library reset so reset our auto detect date");
                    } else {
                        Log.i(TAG, "First time running, update auto detect to current date");
                    }
                } else {
                    Log.i(TAG, "Auto camera photo detect off");
                }
                return false;
            }

            SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
            String storedMac = prefs.getString("storedMac", "");
            // A stop request here skips the queries, and the outer finally then skips
            // processNewFiles too.
            if( terminate) {
                Log.i( TAG, "terminating, skip auto upload check");
                return false;
            }

            Cursor imageCursor = null;
            Cursor videoCursor = null;
            try {
                imageCursor = queryImages( imageMediaStoreDate);
                videoCursor = queryVideos( videoMediaStoreDate);

                long curDate = System.currentTimeMillis() / 1000L;
                // A saved date more than an hour ahead of now is corrected for the next pass; this
                // pass keeps the dates already read for its queries and comparisons.
                if( imageMediaStoreDate > curDate + (60*60)) {
                    Log.e(TAG, "Invalid image store date");
                    // Set current date with -6 secs
                    SyveRioAndroidUtils.setSavedImageMediaStoreDate(curDate - 6);
                }
                if( videoMediaStoreDate > curDate + (60*60)) {
                    Log.e(TAG, "Invalid video store date");
                    // Set current date with -6 secs
                    SyveRioAndroidUtils.setSavedVideoMediaStoreDate(curDate - 6);
                }

                // With both cursors empty or missing the pass ends here; a null cursor means its
                // query failed all tries, and the finally blocks still close the cursors and drain
                // the path queue.
                if ((imageCursor == null || imageCursor.getCount() == 0)
                        && (videoCursor == null || videoCursor.getCount() == 0)) {
                    if (imageCursor == null && videoCursor == null) {
                        Log.i(TAG, "Query failure so try again later");
                    } else {
                        cal.setTimeInMillis(imageMediaStoreDate * 1000L);
                        imsd = formatter.format(cal.getTime());
                        cal.setTimeInMillis(videoMediaStoreDate * 1000L);
                        vmsd = formatter.format(cal.getTime());
                    }
                    Log.i(TAG, "No new media detected: i=" + imsd + " v=" + vmsd);
                    return false;
                }
                // Images are walked before videos, and the video walk is skipped once terminate is
                // set; each walk that imported something adds one to addedUpload.
                if( processImages( imageCursor, imageMediaStoreDate, storedMac, saveImageDate, false)) {
                    addedUpload++;
                }
                if( !terminate && processImages( videoCursor, videoMediaStoreDate, storedMac, saveVideoDate, true)) {
                    addedUpload++;
                }
            } catch (SQLiteException e) {
                // A SQLiteException ends the query stage; the walk that threw doesn't save its
                // date, so its rows come back next pass.
                e.printStackTrace();
            } finally {
                if (imageCursor != null) {
                    imageCursor.close();
                }
                if (videoCursor != null) {
                    videoCursor.close();
                }
            }
        } finally {
            // The path queue is drained even after the early returns above, but not when
            // terminating.
            if( !terminate) {
                if( processNewFiles()) {
                    addedUpload++;
                }
            }
            mediaManager.close();
            closeDaos();
            // The summary log and tracked counts happen only when something was imported.
            if( addedUpload > 0) {
                Log.i( TAG, "Camera Import summary: items " + mediaCount
                                + " photos " + photoCount + " videos " + videoCount
                                + " size " + (sizeInBytes / 1024) + "KB");
                JSONObject json = new JSONObject();
                try {
                    json.put( "Num Items", mediaCount);
                    json.put( "Num Photos", photoCount);
                    json.put( "Num Videos", videoCount);
                    json.put( "Size", sizeInBytes);
                    json.put( "Size KB", (sizeInBytes / 1024));
                } catch (JSONException e) {
                }
                SyveRioAndroid.mixPanel.trackCameraImportBatch(null, mediaCount, json);
            }
            if( addedUpload > 0) {
                Intent intent = new Intent("com.syverio.android.mobi.SYVERIO_NEW_IMPORTS");
                // sendBroadcastSync dispatches to registered receivers before returning, so they
                // run on this thread.
                localBroadcast.sendBroadcastSync(intent);
            }
        }
        // The return value only reports whether a stop was requested.
        if( terminate) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates an empty, uniquely named file in card/<mac>/ under the media temp directory,
     * creating the folder as needed; returns null when the folder can't be made or createNewFile
     * throws.
     */
    private File getOutputFileForUpload(String mac, String name) {
        SyveRioStorage estor = SyveRioStorage.getInstance(context);
        String path = estor.getMediaTempDir();

        path += "card/";
        path += mac;
        File folder = new File(path);
        if (!folder.isDirectory()) {
            if (!folder.mkdirs()) {
                return null;
            }
        }
        File outFile = SyveRioMediaInfo.getUniqueOutputFile(path, name);
        try {
            outFile.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Unable to create file: " + path);
            outFile = null;
        }
        return outFile;
    }

    /**
     * Opens the SQL upload DAO only when none is open, so repeated calls within a pass reuse one
     * instance.
     */
    public void initializeDaos() {
        if (serverUploadDao == null) {
            serverUploadDao = new SqlServerUploadDao();
            serverUploadDao.initialize(context);
        }
    }

    /**
     * Closes and clears the DAO so the next initializeDaos opens a fresh one.
     */
    private void closeDaos() {
        if (serverUploadDao != null) {
            serverUploadDao.close();
            serverUploadDao = null;
        }
    }    
    
    /**
     * Fetches the API service from the application object held in SyveRioAndroid.mContext rather
     * than from the app argument.
     */
    private synchronized ISyveRioService getSyveRioApiService( SyveRioAndroid app) {
        return ((SyveRioAndroid)SyveRioAndroid.mContext).getApiService();
    }
  
    /**
     * Thread body: one pass at start, then a loop that either waits on this object for up to
     * 900000 ms (15 minutes) or, when activityFlag is set, clears it and runs a pass at once. The
     * wait also ends on notify or interrupt, and an interrupt is ignored, so the loop keeps going
     * until terminate is seen at the top; onScanComplete is then called.
     */
    @Override
    public void run() {
        Log.i(TAG, "run() BEGIN...");

        lastRun = System.currentTimeMillis();
        detectAutomaticUploads();
        while (!terminate) {
            try {
                if( !activityFlag) {
                    synchronized (this) {
                        // wait needs this object's monitor held and releases it while waiting,
                        // hence the synchronized block.
                        wait(900000L);
                    }
                } else {
                    activityFlag = false;
                }
            } catch( InterruptedException ex) {

            }

            long currentTime = System.currentTimeMillis();
            String lastRunLog = "Last run " + (currentTime - lastRun) + " ms ago";
            lastRun = System.currentTimeMillis();
            detectAutomaticUploads();
        }
        scanMediaEvents.onScanComplete();

        Log.i(TAG, "run() END...");
    }
}
