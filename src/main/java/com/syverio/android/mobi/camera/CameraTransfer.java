/*
 * Pulls photos and videos from Wi-Fi cameras and card devices into the app's media store, using
 * one background thread at a time. determineCameraType matches the current access point to a known
 * device and yields the shared CameraType constant. processCamera then starts a CamDownloadThread
 * for it, which every ten seconds picks a CameraApi for the camera make, lists files, drops those
 * already in the import database and transfers the rest. Each transfer streams through a
 * TransferInstance that hashes the first 256 KiB to spot files already in the library and
 * broadcasts progress. Delivered files are recorded in the import database so later passes skip
 * them. The static paused flag, the camDLThread slot and the lock object are shared between
 * callers and the download thread.
 */
package com.syverio.android.mobi.camera;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.MultiServerThread;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.camera.canon.CanonApi;
import com.syverio.android.mobi.camera.casio.CasioApi;
import com.syverio.android.mobi.camera.flashair.FlashAirApiV2;
import com.syverio.android.mobi.camera.flashair.FlashAirApiV3;
import com.syverio.android.mobi.camera.flashair.utils.FlashAirUtilsV2;
import com.syverio.android.mobi.camera.flashair.utils.FlashAirVersion;
import com.syverio.android.mobi.camera.gopro.GoproApi;
import com.syverio.android.mobi.camera.gopro.GoproApiHero3;
import com.syverio.android.mobi.camera.nikon.NikonApi;
import com.syverio.android.mobi.camera.oly.OlympusApi;
import com.syverio.android.mobi.camera.pentax.PentaxApi;
import com.syverio.android.mobi.camera.ricoh.RicohApi;
import com.syverio.android.mobi.camera.ricoh.RicohApiV2;
import com.syverio.android.mobi.camera.sony.SonyDLNAApi;
import com.syverio.android.mobi.dao.IImportDao;
import com.syverio.android.mobi.dao.sql.SqlImportDao;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.net.APConnect;
import com.syverio.android.mobi.services.CardHelper;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.SimpleHttp;
import com.dorritix.dualfisheye.MovieCreator;
import com.dorritix.dualfisheye.mp4.MediaCodecNotFoundException;
import com.dorritix.dualfisheye.mp4.TrackNotFoundException;
import com.dorritix.util.OnProgressListener;

import fi.bralanor.card.SyveRioCardUpload;
import fi.bralanor.commons.SyveRioDigestUtils;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.CommonsMediaInfo;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.hockeyapp.android.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points plus the nested download thread, transfer listener, stitching job and sort
 * orders that together run one camera session.
 */
public class CameraTransfer {

    public static final String TAG = "CameraTransfer";
    /**
     * At most one running download thread is referenced here; it is replaced by processCamera and
     * cleared by terminateCameraProcessing, by the thread's own finally block or by the
     * uncaught-exception handler, always under lock so a finishing thread cannot clear its
     * successor.
     */
    private static CamDownloadThread camDLThread;
    /**
     * Global pause switch read by every CamDownloadThread through waitIfPaused; it stops work
     * between files and between list passes, not in the middle of a transfer.
     */
    public static  boolean paused = false;
    /**
     * Guards compare-and-clear of camDLThread between the starting code and the exiting thread.
     */
    public static final java.lang.Object lock = new java.lang.Object();

    public CameraType determineConnectedCamera() {
        return null;
    }

    /**
     * Finds the known camera whose soft-AP SSID equals the connected SSID and whose MAC matches
     * the BSSID, and returns the matching CameraType constant with that device's MAC and
     * passphrase stored on it; returns null for a null SSID or when no device matches both.
     */
    public static CameraType determineCameraType(String ssid, String bssid) {

        CameraType type = null;

        // Without an SSID nothing can be matched, so the device lists are not even loaded.
        if (ssid == null) return null;
        // Devices of type 4 and type 7 are the only candidates; the type-7 list is appended to the
        // type-4 list so one loop checks both.
        List<Device> cameraList = CardHelper.getCardDevices(4);
        List<Device> flashairList = CardHelper.getCardDevices(7);

        for (Device d : flashairList) {
            cameraList.add(d);
        }

        if (cameraList != null) {

            for (Device d : cameraList) {
                // Android reports a connected SSID wrapped in double quotes, so they are stripped
                // before comparison; softApSsid is trimmed the same way so stray spaces on either
                // side do not block a match.
                ssid = ssid.replaceAll("\"", "").trim();
                String softApSsid = d.getSoftApSsid();
                if (softApSsid != null) {
                    softApSsid = softApSsid.trim();
                }
                boolean cameraMatch = false;
                // SSID equality alone is not enough: the type is re-checked, and below the BSSID
                // must also match the stored MAC, so two devices that share a network name are
                // told apart by hardware address.
                if (softApSsid != null && softApSsid.contentEquals(ssid) &&
                        (d.getType().longValue() == 4L || d.getType().longValue() == 7L)) {
                    cameraMatch = true;
                }
                if (cameraMatch) {
                    // A device with no stored MAC, or a call with no BSSID, is never selected even
                    // if its SSID matches.
                    if (bssid != null && d.getMac() != null) {
                        if (APConnect.matchBSSID(bssid, d.getMac())) {
                            CameraType ctype = d.getCameraType();
                            if (ctype != null) {
                                // The device's CameraType is mapped back to the constant from
                                // CameraType.values() with the same cameraType() code, so the
                                // returned value is that shared constant and the MAC and
                                // passphrase set below are visible to every holder of it.
                                for (CameraType check: CameraType.values()) {
                                    if (check.cameraType() == ctype.cameraType()) {
                                        type = check;
                                        break;
                                    }
                                }
                                if (type != null) {
                                    Log.i(TAG, "Camera " +
                                                type.makeDescription() + " found: " + d.getMac());
                                    type.setMac(d.getMac());
                                    // getSoftAPPassphrase is preferred; getSoftApPassphrase is the
                                    // fallback when it is null, and the result may still be null.
                                    String pw = d.getSoftAPPassphrase();
                                    if (pw == null) {
                                        pw = d.getSoftApPassphrase();
                                    }
                                    type.setPassphrase(pw);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return type;
    }

    /**
     * Per-file listener handed to CameraApi.transferPhoto: it counts received bytes, hashes the
     * first 256 KiB into a signature, aborts the transfer when that signature is already in the
     * media library, and throttles progress broadcasts.
     */
    public static class TransferInstance implements SimpleHttp.TransferListener {
        private String tag;
        /**
         * Running total of bytes received, including bytes past the hashed 256 KiB window; it
         * drives both the window check and the progress percentage.
         */
        public int digestBytes;
        /**
         * SHA-1 digest fed only with the first 262144 bytes of the stream; after md.digest() it is
         * not updated again.
         */
        public MessageDigest md;
        public String file;
        private long sizeInBytes;
        private String sig;
        private String simpleSig;
        private CamDownloadThread dnldThread;
        private RxUploadInfo rxInfo;

        /**
         * The size passes through setSizeInBytes, which also pushes it to rxi, so a size of zero
         * or less leaves the progress percentage unset.
         */
        public TransferInstance(CamDownloadThread dnldThread, String file, RxUploadInfo rxi, long size, String simpleSig) {
            this.dnldThread = dnldThread;
            try {
                this.md = MessageDigest.getInstance("SHA1");
                md.reset();
            } catch (NoSuchAlgorithmException nae) {
                nae.printStackTrace();
            }
            this.file = file;
            this.sizeInBytes = size;
            this.tag = "TransferInstance(" + file + ")";
            this.digestBytes = 0;
            this.rxInfo = rxi;
            this.simpleSig = simpleSig;
            setSizeInBytes(size);
        }

        public void setSimpleSig(String sig) {
            simpleSig = sig;
        }

        public String getSimpleSig() {
            return simpleSig;
        }

        /**
         * Called by the transfer code when the real size becomes known; non-positive sizes and a
         * missing RxUploadInfo are ignored so an earlier size is kept. The cast to int caps the
         * reported size for files over 2 GiB.
         */
        @Override
        public void setSizeInBytes(long sz) {
            if (sz > 0 && rxInfo != null) {
                sizeInBytes = sz;
                rxInfo.setFileSize((int) sizeInBytes);
            }
        }

        @Override
        public long getSizeInBytes() {
            return sizeInBytes;
        }

        @Override
        public String getSignature() {
            return sig;
        }

        /**
         * Returns false on every call; the URL is only formatted into an unused message.
         */
        @Override
        public boolean onStart(String url) {

            String debugMsg = "start transfer; " + url;
            return false;
        }

        /**
         * Time of the last progress broadcast in milliseconds, shared by all calls on this
         * instance.
         */
        long lastUpdate = 0;

        /**
         * Broadcasts status code 4 with the upload info at most once per 500 ms; calls inside that
         * window return without touching the percentage.
         */
        protected void sendProgressUpdate(RxUploadInfo rxi) {

            if (lastUpdate > System.currentTimeMillis() - 500) return;
            lastUpdate = System.currentTimeMillis();
            if (sizeInBytes > 0) {
                // Example: 524288 bytes received of a 2097152-byte file gives round(0.25 * 100) =
                // 25 percent.
                int pct = (int) Math.round(((double) digestBytes / (double) sizeInBytes) * 100.0);
                rxi.setPercent(pct);
            }
            Intent statusIntent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
            statusIntent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 4);
            statusIntent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) rxi);
            LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(statusIntent);
        }

        /**
         * Returning true lets the transfer continue; false is returned exactly once, when the
         * completed 256 KiB signature is found in the media library, which tells the caller the
         * file is a duplicate.
         */
        @Override
        public boolean onBytesReceived(byte[] data, int count) {

            boolean result = true;

            // Once the window is full, later chunks only advance the counter and report progress;
            // the digest is already final.
            if (digestBytes >= 256 * 1024) {

                digestBytes += count;
                sendProgressUpdate(rxInfo);
                return true;
            }

            // The chunk fits entirely before the 256 KiB mark, so all of it is hashed.
            if ((digestBytes + count) < 256 * 1024) {

                md.update(data, 0, count);
                digestBytes += count;
            } else {

                // Only the part of the chunk up to the 256 KiB boundary is hashed. Example: 200000
                // bytes already hashed and a 100000-byte chunk gives remaining 62144, the digest
                // closes at exactly 262144 bytes, and digestBytes becomes 300000.
                int remaining = 256 * 1024 - digestBytes;
                md.update(data, 0, remaining);
                digestBytes += count;

                // This signature uses the same 256 KiB prefix length that
                // MediaFileInfo.computeFileSignature is given elsewhere in this class, so it can
                // be looked up in the same library index.
                byte[] mdbytes = md.digest();
                String hex = SyveRioDigestUtils.toHex(mdbytes);
                sig = hex;
                String debugMsg = "" + file + " ==> sig  " + sig;
                // A file shorter than 256 KiB never reaches this branch, so no signature is
                // computed and no duplicate check happens while it streams.
                if (SyveRioAndroid.getMediaLibrary().getMediaItem(sig) != null) {

                    debugMsg = "duplicate: " + file;
                    result = false;
                } else {
                    sendProgressUpdate(rxInfo);
                }
            }

            return result;
        }

        @Override
        public void onError(int error, String info) {
            String debugMsg = "transfer error(" + error + "): " + info;
            Log.i(TAG, debugMsg);
        }

        /**
         * Logs only successful completions; the failure branch builds a message and drops it.
         */
        @Override
        public void onComplete(boolean success) {
            if (success) {
                String debugMsg = "transfer complete(" + success + "): " + file;
                Log.i(TAG, debugMsg);
            } else {
                String debugMsg = "transfer complete(" + success + "): " + file;
            }
        }

        /**
         * Polled by the transfer code so a terminated download thread stops the current file
         * promptly.
         */
        @Override
        public boolean shouldTerminate() {
            if (dnldThread != null && dnldThread.hasTerminated() == true) {
                String debugMsg = tag + " terminate...";
                return true;
            }
            return false;
        }
    }

    /**
     * Creates an empty, uniquely named file under the temporary media directory in a "card/<mac>"
     * subfolder and returns it, or null if the folder or the file cannot be created.
     */
    public static File getOutputFileForUpload(String mac, String name) {
        File file = null;

        SyveRioStorage estor = SyveRioStorage.getInstance(SyveRioAndroid.mContext);

        // Held across choosing the name and creating the file, so two threads using
        // MultiServerThread.fileLocker cannot pick the same unique name before either file exists.
        synchronized (MultiServerThread.fileLocker) {
            String dst = estor.getMediaTempDir();
            dst += "card/";
            dst += mac;

            File dstFolder = new File(dst);
            // An existing folder is used as is; otherwise mkdirs must succeed or the method
            // returns null without creating anything.
            if (dstFolder.isDirectory() == true || dstFolder.mkdirs() == true) {
                // Marks the temporary folder so the system media scanner does not index
                // half-transferred files.
                SyveRioAndroidUtils.addNoMediaScanFlag(dstFolder.getAbsolutePath());
                file = CommonsMediaInfo.getUniqueOutputFile(dst, name);
                try {
                    // createNewFile reserves the name on disk; if it returns false the name was
                    // taken in the meantime and null is returned rather than a path that might be
                    // overwritten.
                    if (file.createNewFile() == false) {
                        file = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Unable to create file: " + dst);
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Background worker for one CameraType. run repeats a download pass every ten seconds until
     * terminate() is called, and each pass delegates to downloadFiles, which calls transferFiles
     * for each file list it gets.
     */
    public static class CamDownloadThread extends Thread {

        /**
         * Volatile so terminate() called from another thread is seen at the next check in run,
         * downloadFiles, transferFiles or TransferInstance.shouldTerminate.
         */
        private volatile boolean terminate = false;
        public CameraType cameraType;

        /**
         * Video and photo counts from the last pass that was judged complete; -1 means no pass has
         * completed, so the first pass never takes the "no change" shortcut.
         */
        int totalVideos = -1;
        int totalPhotos = -1;

        private boolean isPaused() {
            return paused;
        }

        public boolean hasTerminated() {
            return terminate;
        }

        /**
         * Builds the RxUploadInfo for one file from its path, name and extension-based media type,
         * and broadcasts status code 2 so listeners can show the file before bytes arrive.
         */
        public RxUploadInfo startUpload(CameraFile f) {

            RxUploadInfo rxInfo = new RxUploadInfo();
            rxInfo.setPath(f.path);
            File target = new File(f.path);
            String targetName = target.getName();
            String ext = CommonsMediaInfo.getExtension(targetName);
            rxInfo.setFileName(targetName);
            if (ext != null) {
                rxInfo.setMediaType(CommonsMediaInfo.getMediaType(ext));
            }
            // Same action and extra keys as the progress and finish broadcasts, so one receiver
            // handles status 2, 4 and 5 for the same RxUploadInfo.
            Intent statusIntent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
            statusIntent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 2);
            statusIntent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) rxInfo);
            LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(statusIntent);

            return rxInfo;
        }


        /**
         * Marks the upload complete and broadcasts status code 5; the error argument is not put
         * into the intent, so success and failure look the same to receivers.
         */
        public void finishUpload(CameraFile f, RxUploadInfo rxInfo, int error) {
            rxInfo.setComplete(true);
            Intent statusIntent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
            statusIntent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 5);
            statusIntent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) rxInfo);
            LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(statusIntent);
        }

        /**
         * Broadcasts status code 28, with no upload info attached.
         */
        public void sessionStart() {

            Intent statusIntent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
            statusIntent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 28);
            LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(statusIntent);
        }

        /**
         * Broadcasts status code 25; run sends it from its finally block, so it goes out however
         * the thread ends.
         */
        public void sessionEnd() {

            Intent statusIntent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
            statusIntent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 25);
            LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(statusIntent);
        }

        /**
         * Persistent queued job that converts an unstitched 360-degree video into a stitched one,
         * delivers the result to the media store and records it in the import database; if
         * stitching fails it moves the original file to main storage instead.
         */
        public static class ThetaStitcherJob extends Job {

            /**
             * Set by the job queue's onAdded callback; isAdded lets callers see whether the queue
             * accepted the job.
             */
            boolean added = false;
            SyveRioCardUpload upload;
            String path;
            CameraFile file;
            CameraType cameraType;

            public ThetaStitcherJob(Params params, SyveRioCardUpload upload, String path, CameraFile file, CameraType cameraType) {
                super(params);
                this.upload = upload;
                this.path = path;
                this.file = file;
                this.cameraType = cameraType;
            }

            public boolean isAdded() {
                return added;
            }

            @Override
            public void onAdded() {
                added = true;
            }

            @Override
            public void onRun() throws Throwable {

                // Reserves a unique name in the "stitcher" temporary folder; if none can be
                // created the job ends without doing anything and the unstitched file stays where
                // it is.
                File stitchedFile = CameraTransfer.getOutputFileForUpload("stitcher", file.name);
                if (stitchedFile != null) {
                    String stitchedPath = stitchedFile.getAbsolutePath();
                    // The reserved empty file is deleted so transformVideo writes a fresh output
                    // at that path; only the unique name is kept.
                    stitchedFile.delete();
                    OnProgressListener progressListener = new OnProgressListener() {
                        @Override
                        public void onProgress(double pct) {
                            int p = (int)(pct * 100.0);
                            String msg = "onProgress(stitching): " + p;
                        }
                    };
                    boolean stitched = false;
                    try {
                        // Converts the full time range (0 to Integer.MAX_VALUE) of the source
                        // video; any of the listed exceptions leaves stitched false and leads to
                        // the fallback branch.
                        MovieCreator.transformVideo(SyveRioAndroid.mContext, path, stitchedPath, 0, Integer.MAX_VALUE,
                                progressListener, "DorriTix");
                        stitched = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (TrackNotFoundException e) {
                        e.printStackTrace();
                    } catch (MediaCodecNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Both the success flag and the output file's existence are required before
                    // the unstitched source is deleted, so the source is never lost without a
                    // replacement.
                    if (stitched && new File(stitchedPath).exists()) {
                        new File(path).delete();
                        path = stitchedPath;
                        String sig = null;
                        try {
                            // A signature failure leaves sig null; the upload is still delivered,
                            // but saveImportDatabase then looks up the library with a null
                            // signature.
                            sig = MediaFileInfo.computeFileSignature(stitchedPath, 256 * 1024);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        File f = new File(path);
                        upload.setPath(path);
                        upload.setFileName(f.getName());
                        upload.setFileSize((int) f.length());
                        upload.setMediaType(2);
                        upload.setFlags(256);
                        upload.setSignature(sig);
                        // On successful delivery the original camera file is recorded through
                        // saveImportDatabase, so filterFileList skips it in later passes.
                        if (MultiServerThread.takeMediaDelivery(upload, path, null, 0) == true) {
                            String debugMsg = "Delivered to device " + path;
                            saveImportDatabase(file, sig, cameraType);
                        } else {
                            Log.e(TAG, "Failed taking media delivery");
                        }
                    } else {
                        // Stitching failed: the partial output is removed and the unstitched video
                        // is kept as a normal media item under the signature taken during
                        // download.
                        Log.e(TAG, "Failed to stitch video, move to main storage");
                        new File(stitchedPath).delete();
                        String sig = upload.getSignature();
                        AndroidFile af = MultiServerThread.moveToStorage(SyveRioAndroid.mContext, TAG, path, sig, 2);
                        if (af == null) {
                            Log.e(TAG, "Unable to move to main storage");
                        } else {
                            Uri uri = af.getUri();
                            // Asks the system media scanner to index the moved file; any failure
                            // of the broadcast is ignored because the file is already in place.
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                            try {
                                SyveRioAndroid.mContext.sendBroadcast(mediaScanIntent);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            @Override
            protected void onCancel(int i, @Nullable Throwable throwable) {
                String debugMsg = "onCancel reason: " + i + " msg: " + (throwable == null ? "" : throwable.getMessage());
                Log.i("ThetaStitcherJob", debugMsg);
            }

            /**
             * Every throwable from onRun leads to a rerun, with delays growing exponentially from
             * a 1000 ms base per run.
             */
            @Override
            protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
                return RetryConstraint.createExponentialBackoff(runCount, 1000);
            }
        }


        /**
         * Records a camera file in the import database keyed by its simple signature (path, size,
         * date and camera MAC) and tied to the library item that has the given content signature.
         * Rows already keyed by the simple signature are left untouched.
         */
        private static void saveImportDatabase(CameraFile f, String sig, CameraType cameraType) {

            IImportDao db = new SqlImportDao();
            db.initialize(SyveRioAndroid.mContext);
            try {
                // Must be computed the same way as in filterFileList, or files recorded here would
                // not be recognised as already imported there.
                String simpleSig = CameraTransfer.computeSimpleSignature(f.path, f.size, f.date, cameraType.getMac());
                if (simpleSig != null) {
                    String importInfo = "Add to import list: " + f.path;

                    SqlImportDao.ImportInfo iinfo = db.query(simpleSig);
                    if (iinfo == null) {
                        // The row id is taken from the library item when the content signature is
                        // known, so one library item maps to one import row.
                        MediaItem item = SyveRioAndroid.getMediaLibrary().getMediaItem(sig);
                        if (item != null) {
                            // An older row for the same library item, for example from the same
                            // content under another path, is deleted before inserting so the id
                            // stays unique.
                            iinfo = db.query(item.getId());
                            long id = item.getId();
                            if (iinfo != null) {
                                String debugInfo = "import info sig: " + iinfo.signature + " path " + iinfo.path;
                                debugInfo = "Duplicate id " + id;
                                db.delete(id);
                            }
                            db.insert(id, simpleSig, f.path);
                        } else {
                            // no library item for this signature, store it under a random id
                            long id = (long) (Math.random() * Long.MAX_VALUE) + Long.MAX_VALUE;
                            db.insert(id, simpleSig, f.path);
                        }
                    }
                }
            } finally {
                db.close();
            }
        }

        /**
         * Busy-waits in 1 ms steps while the static paused flag is set; an interrupt is only
         * printed and the wait continues.
         */
        private void waitIfPaused() {
            while (paused == true) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Downloads each file in order and returns the files whose content was handed on, either
         * directly to the media store or to the stitching job. Files already in the library,
         * failed transfers and files with no destination are not returned, though library
         * duplicates still get an import record. It gives up after 11 consecutive transfer
         * failures.
         */
        private List<CameraFile> transferFiles(List<CameraFile> files, CameraApi camera) {

            List<CameraFile> transferred = new ArrayList<>();

            // OlympusApi files use the mixed ordering; every other camera gets photos first and
            // newest first, and is told the newest path through setSearchData under
            // "mostRecentFile".
            if (camera instanceof OlympusApi) {
                Collections.sort(files, new CameraFileComparatorMix());
            } else {
                Collections.sort(files, new CameraFileComparatorDesc());

                ContentValues values = new ContentValues();
                if (files.size() > 0) {
                    values.put("mostRecentFile", files.get(0).path);
                }
                camera.setSearchData(values);
            }

            dumpFileList(files);

            if (files != null) {
                int errorCount = 0;
                int recvCount = 0;
                // Terminate and pause are checked once per file, so a running transfer always
                // finishes or fails before the loop stops.
                for (CameraFile f : files) {
                    if (terminate) {
                        return transferred;
                    }
                    waitIfPaused();

                    String debugMsg = "found media item: " + f.path +  " sz " + f.size;
                    // If no destination file can be created the file is skipped silently: no
                    // status broadcast, no error count and no import record.
                    File dst = getOutputFileForUpload(cameraType.getMac(), f.name);

                    if (dst != null) {
                        SyveRioCardUpload upload = new SyveRioCardUpload();
                        RxUploadInfo rxInfo = startUpload(f);
                        try {
                            TransferInstance xfer = new TransferInstance(this, f.name, rxInfo, f.size, f.simpleSig);
                            // transferPhoto streams into dst through xfer, which can end the
                            // transfer early as a duplicate or on termination.
                            boolean success = camera.transferPhoto(xfer, dst, f);
                            if (success == true) {
                                errorCount = 0;
                                // The content signature is recomputed from the file on disk over
                                // the same 256 KiB prefix, so it does not rely on the streaming
                                // digest.
                                String xfouSig = null;
                                try {
                                    xfouSig = MediaFileInfo.computeFileSignature(dst.getAbsolutePath(), 256 * 1024);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                finishUpload(f, rxInfo, 0);
                                upload.setMac(cameraType.getMac());
                                upload.setSignature(xfouSig);
                                MediaItem item = null;
                                item = SyveRioAndroid.getMediaLibrary().getMediaItem(xfouSig);
                                debugMsg = "transferred successfully " + dst.getAbsolutePath() + " " + xfouSig;
                                Log.i(TAG, debugMsg);

                                // Only content not yet in the library is delivered; when the item
                                // exists, dst stays set and is deleted in finally, but the
                                // signature is kept so the import record is still written below.
                                if (item == null) {
                                    // f.date is in seconds; it is scaled to milliseconds and
                                    // written as the file's last-modified time. The GMT value
                                    // computed first is not used further.
                                    if (f.date != 0) {
                                        long gmt = MultiServerThread.convertLocalToGMT(f.date * 1000);
                                        debugMsg = "Update last modified date: " + gmt;
                                        MultiServerThread.writeLastModified(dst, f.date * 1000);
                                    }
                                    boolean takeDelivery = true;
                                    // For RicohApi cameras other than THETA V, flag 256 is set on
                                    // the upload, and unstitched videos go to ThetaStitcherJob
                                    // instead of being delivered here.
                                    if (camera instanceof RicohApi) {
                                        if ((cameraType.modelDescription()).contains("THETA V") == false) {
                                            upload.setFlags(256);
                                            RicohApi.RicohFile rf = (RicohApi.RicohFile) f;
                                            if (rf.isUnstitchedVideo() == true) {
                                                // Priority 100 and persist() let the job survive a
                                                // restart of the queue; the job now owns the file at
                                                // dst.
                                                ThetaStitcherJob job = new ThetaStitcherJob(new Params(100).persist(), upload, dst.getAbsolutePath(),
                                                                                                                                        f, cameraType);
                                                SyveRioAndroid.getJobManager().addJob(job);
                                                takeDelivery = false;
                                                String dbgMsg = "Delivered to stitcher " + dst.getAbsolutePath();
                                                recvCount++;
                                                // Clearing dst stops the finally block from deleting
                                                // a file that now belongs to the stitcher job or the
                                                // media store.
                                                dst = null;
                                                transferred.add(f);
                                            }
                                        }
                                    }
                                    if (takeDelivery == true) {
                                        // If delivery fails, dst is still set, so the downloaded
                                        // file is deleted in finally and the file is not added to
                                        // the returned list.
                                        if (MultiServerThread.takeMediaDelivery(upload, dst.getAbsolutePath(), null, 0) == true) {
                                            String dbgMsg = "Delivered to device " + dst.getAbsolutePath();
                                            recvCount++;
                                            dst = null;
                                            transferred.add(f);
                                        } else {
                                            Log.e(TAG, "Failed taking media delivery");
                                        }
                                    }
                                }
                            } else {
                                // Only consecutive failures count, because any success resets
                                // errorCount to zero; the 11th failure in a row ends the loop.
                                finishUpload(f, rxInfo, -1);
                                ++errorCount;
                                if (errorCount > 10)
                                    break;
                            }
                        } catch (IllegalStateException ise) {
                            String message = "duplicate: " + ise.getMessage();
                            upload.setSignature(ise.getMessage());
                            finishUpload(f, rxInfo, -1);
                        } finally {
                            // Runs on every path, so a partial or unneeded download never stays in
                            // the temporary folder.
                            if (dst != null) {
                                dst.delete();
                            }
                            if (errorCount > 10)
                                break;
                        }

                        // A failed transfer leaves the signature null and writes no import record,
                        // so the file is offered again on the next pass.
                        if (upload.getSignature() != null) {
                            saveImportDatabase(f, upload.getSignature(), cameraType);
                        }
                    }
                }
                Log.i(TAG, "transferFiles: done: " + recvCount);
            }
            return transferred;
        }

        /**
         * One download pass. It opens the camera, sets its clock, skips the pass when the reported
         * video and photo totals match the last complete pass, then uses new-media listing if
         * supported. Otherwise it uses the camera's selection, if supported, and then the full
         * image list.
         */
        void downloadFiles(boolean turnOffWhenDone, CameraApi camera) {

            Log.i(TAG, "download " + cameraType.makeDescription());

            BaseCamInfo bi = camera.getCamInfo();
            String info = "";
            if (bi != null) {
                info = "info=" + bi.model;
            }

            // A camera that cannot be opened ends the pass; run retries after its ten-second
            // sleep.
            if (camera.open() == false) {
                Log.e(TAG, "Failed to open session with camera!");
                return;
            }

            // The camera clock is set to the phone's current time at the start of every pass.
            Calendar today = Calendar.getInstance();
            long ts = today.getTimeInMillis();
            camera.setDateTime(ts);
            camera.enableMediaTransferMode();

            if (terminate) return;
            int tvid = -1;
            int tphoto = -1;
            int newCount = 0;
            try {
                // Either total may stay -1 if the camera cannot report it or the call throws,
                // which turns off the "no change" shortcut for this pass.
                tvid = camera.getTotalVideos();
                tphoto = camera.getTotalPhotos();
                String msg = "Total- "+ " Photos: " + tphoto + " Videos: " + tvid;
                if (tvid != -1 && tphoto != -1) {
                    // Example: the last complete pass saw 10 videos and 40 photos and the camera
                    // still reports 10 and 40, so nothing is listed and no files move.
                    if (totalVideos == tvid && totalPhotos == tphoto) {
                        Log.i(TAG, "No change in count, skip download");
                        return;
                    }
                    // Example: stored 10 + 40 = 50 and now 12 + 45 = 57 gives newCount 7. On the
                    // first pass the stored -1 values add 2, so 5 + 20 gives 27.
                    newCount = (tvid + tphoto) - (totalVideos + totalPhotos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // New-media mode returns when it is done and never falls through to the other listing
            // modes or turns the camera off.
            if (camera.hasNewMediaSupport() == true) {
                int count = 0;
                while(true) {
                    List<CameraFile> list = camera.getNewMediaFiles();
                    if (list != null) {
                        String msg = "selected images: " + list.size();
                        if (terminate) {
                            return;
                        }
                        filterFileList(list, cameraType);

                        msg = "after filterFileList: " + list.size();

                        List<CameraFile> transferred = transferFiles(list, camera);
                        count += transferred.size();

                        // The loop stops when everything or nothing from the batch moved; the
                        // transferred files are then cleared from the camera's new-media list. A
                        // partial batch loops for a fresh list without clearing.
                        if (transferred.size() == list.size() || transferred.size() == 0) {
                            camera.clearNewMediaFiles(transferred);
                            break;
                        }

                        if (terminate) {
                            return;
                        }
                        waitIfPaused();
                    } else {
                        break;
                    }
                }
                if (count > 0) {
                    String camName = cameraType.makeDescription() + " " + cameraType.modelDescription();
                    SyveRioAndroid.mixPanel.trackWifiTransferBatch(camName, count, null);
                }
                return;
            }

            // Selective mode ends by clearing the selection only when filtering leaves nothing; it
            // does not return, so the full image list is scanned afterwards too.
            if (camera.hasSelectiveTransfer() == true) {
                int count = 0;
                while(true) {
                    List<CameraFile> selList = camera.getSelectedImageList();
                    if (selList != null) {
                        String msg = "selected images: " + selList.size();
                        if (terminate) {
                            return;
                        }
                        filterFileList(selList, cameraType);

                        msg = "after filterFileList: " + selList.size();

                        if (selList.size() == 0) {
                            camera.clearSelectedImages();
                            break;
                        }

                        List<CameraFile> transfered = transferFiles(selList, camera);
                        count += transfered.size();

                        // A partial batch leads to another request for the selection; an
                        // all-or-nothing result ends this mode.
                        if (transfered.size() == selList.size() || transfered.size() == 0) {
                            break;
                        }
                    } else {
                        break;
                    }
                    if (terminate) {
                        return;
                    }
                    waitIfPaused();
                }
                if (count > 0) {
                    String camName = cameraType.makeDescription() + " " + cameraType.modelDescription();
                    SyveRioAndroid.mixPanel.trackWifiTransferBatch(camName, count, null);
                }
            }

            // Full listing: getImageList is called repeatedly, and getContinuationToken tells
            // whether the camera has more pages to give.
            int count = 0;
            while (true) {
                List<CameraFile> imgList = camera.getImageList();
                if (imgList != null) {
                    String msg = "images: " + imgList.size();
                    if (terminate) {
                        return;
                    }
                    filterFileList(imgList, cameraType);

                    msg = "images after filterFileList: " + imgList.size();

                    // A page that filters down to nothing counts as up to date, so the current
                    // totals are stored; the next page is fetched while a continuation token
                    // remains.
                    if (imgList.size() == 0) {
                        totalVideos = tvid;
                        totalPhotos = tphoto;
                        if(camera.getContinuationToken() != null) {
                            continue;
                        }
                        break;
                    }

                    List<CameraFile> transfered = transferFiles(imgList, camera);
                    count += transfered.size();

                    // Stops only when this batch moved completely or not at all and no pages
                    // remain; otherwise it lists again.
                    if ((transfered.size() == imgList.size() || transfered.size() == 0) && camera.getContinuationToken() == null) {
                        String debugMsg = "All files transfered: " + transfered.size();
                        break;
                    }

                    if (terminate) {
                        return;
                    }
                    waitIfPaused();

                } else {
                    break;
                }
            }

            if (count > 0) {
                String camName = cameraType.makeDescription() + " " + cameraType.modelDescription();
                SyveRioAndroid.mixPanel.trackWifiTransferBatch(camName, count, null);
            }

            // Totals are saved only if at least as many files arrived as the count grew. Example:
            // newCount 7 and 7 transferred saves them, so the next pass can skip; 5 transferred
            // leaves the old totals and the next pass lists again.
            if (newCount > 0 && count >= newCount) {
                totalVideos = tvid;
                totalPhotos = tphoto;
            }

            // turnOffWhenDone is false at every call site in run, so the camera is left on.
            if (turnOffWhenDone == true) {
                camera.turnOffCamera();
            }
        }

        private void dumpFileList(List<CameraFile> files) {

            for (CameraFile f : files) {
                String line = "   " + f.name + " " + f.size + " " + f.date;
            }
        }


        /**
         * Repeats a pass every ten seconds until terminated. The CameraApi is kept across passes
         * for some makes so their session is reused, and it is closed in finally. The finally
         * block also releases camDLThread and broadcasts the session end.
         */
        @Override
        public void run() {

            ConnectivityManager cm = (ConnectivityManager) SyveRioAndroid.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Asks the system to prefer Wi-Fi so requests reach the camera's access point; the
            // same preference is set again when the thread ends.
            cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
            CameraApi api = null;
            try {
                while (terminate == false) {
                    waitIfPaused();

                    Device camera = null;
                    // The Device record is only used by the GoPro branches to read the
                    // high-resolution transfer setting; a failed lookup leaves it null and that
                    // setting untouched.
                    if (cameraType.getMac() != null) {
                        String mac = cameraType.getMac();
                        camera = CardHelper.getDevice(mac) ;
                        if(camera == null) {
                            String msg = "Device lookup failed" + mac;
                        }
                    }
                    boolean turnOffCamera = false;
                    // Each case picks the CameraApi for the make. OlympusApi, the GoPro APIs, the
                    // FlashAir APIs and CasioApi get a new instance every pass; the other cases
                    // store theirs in api.
                    switch (cameraType.cameraMake()) {
                        case CameraNames.CAMERA_MAKE_OLYMPUS: {
                            OlympusApi oly = new OlympusApi();
                            turnOffCamera = false;
                            downloadFiles(turnOffCamera, oly);
                            break;
                        }

                        case CameraNames.CAMERA_MAKE_PENTAX: {

                            // Pattern shared by the Pentax, Canon, Nikon and Sony cases: if api
                            // already holds this make, download over it without reconnecting;
                            // otherwise build, connect and download with a new instance. On a
                            // failed connect api is set to null so the next pass starts over.
                            PentaxApi pc = null;
                            if (api != null && api instanceof PentaxApi) {
                                downloadFiles(false, api);
                                pc = null;
                            } else {
                                pc = new PentaxApi(SyveRioAndroid.mContext);
                            }
                            if (pc != null) {
                                api = pc;
                                if (pc.connect() >= 0) {
                                    downloadFiles(turnOffCamera, pc);
                                } else {
                                    api = null;
                                }
                            }
                            break;
                        }

                        case CameraNames.CAMERA_MAKE_CANON: {
                            CanonApi ca = null;
                            if (api != null && api instanceof CanonApi) {
                                downloadFiles(false, api);
                                ca = null;
                            } else {
                                ca = new CanonApi();
                            }
                            if (ca != null) {
                                api = ca;
                                ca.setCameraType(cameraType);
                                if (ca.connect() >= 0) {
                                    downloadFiles(turnOffCamera, ca);
                                } else {
                                    ca.close();
                                    api = null;
                                }
                            }
                            break;
                        }

                        case CameraNames.CAMERA_MAKE_NIKON: {
                            NikonApi na = null;
                            if (api != null && api instanceof NikonApi) {
                                downloadFiles(false, api);
                                na = null;
                            } else {
                                na = new NikonApi();
                            }
                            if (na != null) {
                                api = na;
                                na.setCameraType(cameraType);
                                if (na.connect() >= 0) {
                                    downloadFiles(turnOffCamera, na);
                                } else {
                                    na.close();
                                    api = null;
                                }
                            }
                            break;
                        }

                        case CameraNames.CAMERA_MAKE_GOPRO: {
                            // HERO3 and HERO3+ models use GoproApiHero3; both branches rebuild the
                            // API and pass the stored passphrase every pass.
                            if (cameraType.cameraModel() == CameraNames.CAMERA_MODEL_HERO3 ||
                                                            cameraType.cameraModel() == CameraNames.CAMERA_MODEL_HERO3_PLUS) {
                                api = new GoproApiHero3();
                                GoproApiHero3 hero3Api = (GoproApiHero3) api;
                                hero3Api.setPassphrase(cameraType.getPassphrase());
                                hero3Api.setCameraType(cameraType);
                                if (camera != null) {
                                    hero3Api.setTransferHires(camera.transferHiresEnabled());
                                }
                                downloadFiles(turnOffCamera, hero3Api);
                                api = hero3Api;
                            } else {
                                GoproApi ga = new GoproApi();
                                api = ga;
                                ga.setPassphrase(cameraType.getPassphrase());
                                ga.setCameraType(cameraType);
                                if (camera != null) {
                                    ga.setTransferHires(camera.transferHiresEnabled());
                                }
                                downloadFiles(turnOffCamera, ga);
                            }
                            break;
                        }

                        case CameraNames.CAMERA_MAKE_SONY: {
                            SonyDLNAApi sa = null;

                            if (api != null && api instanceof SonyDLNAApi) {
                                downloadFiles(false, api);
                                sa = null;
                            } else {
                                sa = new SonyDLNAApi(SyveRioAndroid.mContext);
                            }
                            if (sa != null) {
                                api = sa;
                                if (sa.connect() >= 0) {
                                    downloadFiles(turnOffCamera, sa);
                                } else {
                                    sa.close();
                                    api = null;
                                }
                            }
                            break;
                        }

                        case CameraNames.CAMERA_MAKE_RICOH:
                        {
                            // A RicohApi kept from an earlier pass is reused, but connect() below
                            // is still called on every pass.
                            if((api != null) && (api instanceof RicohApi)) {
                                // keep the current session
                            } else if(cameraType.cameraModel() == CameraNames.CAMERA_MODEL_THETA_V) {
                                // THETA V models skip version discovery and go straight to the
                                // version-2 API.
                                api = new RicohApiV2();
                                ((RicohApiV2) api).setApiVersion(2);
                            } else {
                                // older cameras: ask which API versions are supported
                                api = new RicohApi();
                                // Asks the camera which API versions it supports; a null answer
                                // keeps the first-generation RicohApi.
                                Integer[] versionArray = ((RicohApi) api).getApiVersion();
                                if(versionArray != null) {
                                    boolean v1supported = false;
                                    boolean v2supported = false;

                                    for(Integer versionNumber: versionArray) {
                                        if(versionNumber.intValue() == 1) {
                                            v1supported = true;
                                        }
                                        if(versionNumber.intValue() == 2) {
                                            v2supported = true;
                                        }
                                    }

                                    // Version 2 support replaces the first-generation API, and
                                    // setApiVersion(2) is called only when version 1 is also
                                    // listed. Example: a reply of {1, 2} selects RicohApiV2 set to
                                    // version 2, while {2} alone selects RicohApiV2 without that
                                    // call.
                                    if(v2supported) {
                                        api.close();
                                        api = new RicohApiV2();
                                        if(v1supported) {
                                            ((RicohApiV2) api).setApiVersion(2);
                                        }
                                    }
                                }
                            }
                            if(api.connect() >= 0) {
                                downloadFiles(turnOffCamera, api);
                            } else {
                                api = null;
                            }
                            break;
                        }
                        case CameraNames.CAMERA_MAKE_FLASHAIR: {

                            FlashAirVersion ver = FlashAirUtilsV2.getFirmwareVersion();
                            if (ver == null) {
                                Log.e(TAG, "Invalid firmware version");
                                break;
                            }

                            // FlashAirApiV3 is used unless compareTo returns -1, that is, unless
                            // the firmware is reported as older than 2.0.0.
                            int v = ver.compareTo(new FlashAirVersion("2.0.0"));
                            if (v != -1) {
                                downloadFiles(turnOffCamera, new FlashAirApiV3());
                            } else {
                                downloadFiles(turnOffCamera, new FlashAirApiV2());
                            }
                            break;
                        }

                        case CameraNames.CAMERA_MAKE_CASIO: {
                            downloadFiles(turnOffCamera, new CasioApi());
                            break;
                        }

                        default: {
                            Log.e(TAG, "Unknown camera attached: " + cameraType.cameraMake());
                            break;
                        }
                    }
                    // Fixed ten-second gap between passes; an interrupt just shortens this sleep.
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            } finally {
                // Only the API held in api is closed here; instances made per pass for the other
                // makes are not tracked in api.
                if (api != null) {
                    api.close();
                    api = null;
                }
                // Clears the shared slot only if it still points at this thread, since
                // processCamera may already have installed a newer one.
                synchronized (lock) {
                    if (camDLThread == this) {
                        camDLThread = null;
                    }
                }
                cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                sessionEnd();
            }
        }

        /**
         * Only sets the flag; the thread stops at its next check, which may be after the current
         * file or the current ten-second sleep.
         */
        public void terminate() {
            terminate = true;
        }
    }

    /**
     * Hex SHA-1 of the path bytes followed by the decimal size text; a null size is hashed as the
     * text "null". Returns null only if SHA-1 is unavailable.
     */
    public static String computeSimpleSignature(String path, Long size) {

        MessageDigest md = null;
        try {
            if (md == null) {
                md = MessageDigest.getInstance("SHA1");
            }
        } catch (NoSuchAlgorithmException nae) {
            nae.printStackTrace();
            return null;
        }

        md.reset();
        md.update(path.getBytes());
        md.update(String.valueOf(size).getBytes());
        byte[] mdbytes = md.digest();
        String sig = SyveRioDigestUtils.toHex(mdbytes);
        String debugMsg = "computeSimpleSig: " + path + " sz " + size + " ==> " + sig;
        return sig;
    }

    /**
     * Hex SHA-1 over path, size, date and camera MAC in that order, so the same path and size on
     * another camera, or with another date, gives a different key. This is the key used by
     * filterFileList and saveImportDatabase.
     */
    public static String computeSimpleSignature(String path, Long size, long date, String mac) {

        MessageDigest md = null;
        try {
            if (md == null) {
                md = MessageDigest.getInstance("SHA1");
            }
        } catch (NoSuchAlgorithmException nae) {
            nae.printStackTrace();
            return null;
        }

        md.reset();
        md.update(path.getBytes());
        md.update(String.valueOf(size).getBytes());
        md.update(String.valueOf(date).getBytes());
        md.update(mac.getBytes());
        byte[] mdbytes = md.digest();
        String sig = SyveRioDigestUtils.toHex(mdbytes);
        String debugMsg = "computeSimpleSig: " + path + " sz " + size + " ==> " + sig;
        return sig;
    }

    /**
     * Removes from the list, in place, every file whose simple signature is already in the import
     * database, plus RAW files when RAW receiving is turned off. It stores the signature on each
     * remaining file for TransferInstance.
     */
    public static void filterFileList(List<CameraFile> files, CameraType cameraType) {

        IImportDao db = new SqlImportDao();
        db.initialize(SyveRioAndroid.mContext);
        try {
            for (Iterator<CameraFile> it = files.iterator(); it.hasNext(); ) {
                CameraFile file = it.next();
                // A null MAC on cameraType would make this throw, so the CameraType must already
                // have its MAC set, as determineCameraType does.
                String sig = computeSimpleSignature(file.path, file.size, file.date, cameraType.getMac());

                if (sig != null) {

                    SqlImportDao.ImportInfo iinfo = db.query(sig);
                    // Any stored row with this key means the file was imported or recorded as a
                    // duplicate in an earlier pass.
                    if (iinfo != null) {
                        String match = "match " + file.name;
                        it.remove();
                        continue;
                    }
                }
                file.simpleSig = sig;
                // The RAW check goes by file extension only.
                if (SyveRioAndroid.getEnableRawFiles() == false) {
                    String ext = CommonsMediaInfo.getExtension(file.path);
                    if (ext != null) {
                        if (CommonsMediaInfo.isRaw(ext)) {
                            String msg = "RAW receive is disabled, skip " + file.path;
                            it.remove();
                        }
                    }
                }
            }
        } finally {
            db.close();
        }
    }

    /**
     * Order used for most cameras: photos before non-photos, then newest date first, then smaller
     * size first. When both dates are 0, names are compared in reverse order, and only when both
     * names are null does size decide. An exception in the comparison is treated as equal.
     */
    public static class CameraFileComparatorDesc implements Comparator<CameraFile> {

        @Override
        public int compare(CameraFile lhs, CameraFile rhs) {
            // A pair where only one extension is known skips the photo rule and falls to the date
            // rules.
            int result = -1;
            try {
                String lext = CommonsMediaInfo.getExtension(lhs.path);
                String rext = CommonsMediaInfo.getExtension(rhs.path);
                if (lext != null && rext != null) {
                    boolean isPhotoL = CommonsMediaInfo.isPhoto(lext);
                    boolean isPhotoR = CommonsMediaInfo.isPhoto(rext);
                    if (isPhotoL == true && isPhotoR == false) {
                        return -1;
                    }
                    if (isPhotoR == true && isPhotoL == false) {
                        return 1;
                    }
                }

                // Dates of 0 mean no date. Example: with names "IMG_0002" and "IMG_0010",
                // "IMG_0010" sorts first because the names are compared in reverse.
                if (lhs.date == 0 && rhs.date == 0) {
                    // fall back to name if no date
                    if (lhs.name == null && rhs.name == null) {

                        // Both names null: the smaller file goes first, and equal sizes fall
                        // through to the checks below, which return 0.
                        if (lhs.size < rhs.size) {
                            return -1;
                        }
                        if (lhs.size > rhs.size) {
                            return 1;
                        }
                    } else if (lhs.name != null && rhs.name != null) {
                        return rhs.name.compareTo(lhs.name);
                    } else if (lhs.name == null) {
                        return 1;
                    } else {
                        return -1;
                    }
                }

                // Later dates sort first. Example: dates 1700 and 1600 put the 1700 file ahead,
                // and a file with date 0 sorts after any dated one.
                if (lhs.date < rhs.date) return 1;

                if (lhs.date > rhs.date) return -1;

                // For equal dates the smaller file comes first here, while CameraFileComparatorMix
                // puts the larger first.
                if (lhs.size < rhs.size) return -1;

                if (lhs.size > rhs.size) return 1;

                result = 0;
            } catch (Throwable t) {
                t.printStackTrace();
                result = 0;
            }
            return result;
        }
    }

    /**
     * Order used for OlympusApi: photos first, then newest date first, then larger size first. Two
     * files without dates are ordered by name in reverse.
     */
    public static class CameraFileComparatorMix implements Comparator<CameraFile> {

        @Override
        public int compare(CameraFile lhs, CameraFile rhs) {
            int result = -1;

            String lext = CommonsMediaInfo.getExtension(lhs.path);
            String rext = CommonsMediaInfo.getExtension(rhs.path);
            if (lext != null && rext != null) {
                boolean isPhotoL = CommonsMediaInfo.isPhoto(lext);
                boolean isPhotoR = CommonsMediaInfo.isPhoto(rext);
                if (isPhotoL == true && isPhotoR == false) {
                    return -1;
                }
                if (isPhotoR == true && isPhotoL == false) {
                    return 1;
                }
            }

            // Both names must be non-null here, because they are compared directly.
            if (lhs.date == 0 && rhs.date == 0) {
                result = rhs.name.compareTo(lhs.name);
                return result;
            }

            if (lhs.date > rhs.date) return -1;

            if (lhs.date < rhs.date) return 1;

            // Example: two photos with the same date of 3 MB and 8 MB sort as 8 MB then 3 MB.
            if (lhs.size > rhs.size) return -1;

            if (lhs.size < rhs.size) return 1;

            return 0;
        }
    }

    /**
     * Replaces any running download thread with a new one for the given camera type. The old
     * thread is only asked to stop and given 20 ms; it is not joined, so for a short time both may
     * still be working.
     */
    public static synchronized void processCamera(CameraType type) {
        String msg = "processCamera: " + type.makeDescription();
        // Checked again inside lock because the exiting thread or the exception handler may clear
        // camDLThread at the same moment.
        if (camDLThread != null) {
            synchronized (lock) {
                if (camDLThread != null) {
                    camDLThread.terminate();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }

        // The new thread is stored before it starts, so its own finally block and the exception
        // handler see it as the current thread and may clear it.
        camDLThread = new CamDownloadThread();
        camDLThread.cameraType = type;
        // Minimum priority keeps the ten-second polling loop behind interactive threads.
        camDLThread.setPriority(Thread.MIN_PRIORITY);
        camDLThread.setName("CamDownloader");
        // Exceptions that escape run are reported through genExceptionHandler, which also frees
        // the slot.
        camDLThread.setUncaughtExceptionHandler(genExceptionHandler);
        camDLThread.start();
    }

    /**
     * Asks the current download thread to stop and empties the slot at once, so a later
     * processCamera call starts fresh without waiting for the old thread to exit.
     */
    public static synchronized void terminateCameraProcessing() {
        if (camDLThread != null) {
            synchronized (lock) {
                if (camDLThread != null) {
                    camDLThread.terminate();
                }
                camDLThread = null;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Handler for exceptions escaping CamDownloadThread.run. It logs the error, sends an analytics
     * event with the message and stack frames, saves it through ExceptionHandler.saveException and
     * releases camDLThread if it still refers to the failed thread.
     */
    private static final Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread t, Throwable err) {

            String errMsg = "";

            if (err.getMessage() != null) {
                errMsg += ", " + err.getMessage();
            }

            String thName = t.getName();
            long id = t.getId();
            errMsg = "Uncaught exception[" + id + thName + "]: " + errMsg;

            // Logged before the stack frames are added, so this line carries only the thread id,
            // name and message.
            Log.i(TAG, errMsg);
            err.printStackTrace();

            // Each frame is appended as file, line and method, one per line, so the analytics
            // event holds the full trace.
            StackTraceElement[] ste = err.getStackTrace();
            for (StackTraceElement e : ste) {
                errMsg += e.getFileName() + " ln " + e.getLineNumber() + " method " + e.getMethodName() + "\n";
            }

            JSONObject json = new JSONObject();
            try {
                json.put("From", "CamDownloadThread");
                json.put("Error", errMsg);
            } catch (JSONException e) {
            }
            SyveRioAndroid.mixPanel.track("Unhandled Exception", json);

            ExceptionHandler.saveException(err, null);

            // Same compare-and-clear as in run's finally block, so a thread started afterwards is
            // not dropped.
            synchronized (lock) {
                if (camDLThread == t) {
                    camDLThread = null;
                }
            }
        }
    };

    /**
     * Takes effect at the next waitIfPaused call, which falls between files or between list
     * passes.
     */
    public static void pauseOperation() {
        paused = true;
    }

    /**
     * Lets every thread polling in waitIfPaused continue within about a millisecond.
     */
    public static void resumeOperation() {
        paused = false;
    }
}
