/*
 * Tracks media transfers from a card or a Wi-Fi camera through a static state (IDLE, CONNECTED,
 * TRANSFERRING, DISCONNECTED), reflecting each step in one status notification and in callbacks to
 * registered MobiStatusListener objects. init must run first: it resolves the persistent transfer
 * set and resets the counters through mobiIdle. After that, mobiConnected or wifiCameraConnected,
 * mobiReceiveUpdate, mobiReceiveComplete and mobiDisconnect drive the state. Timing comes from
 * Runnables posted on one Handler: a 15 s receive-idle notice after each file, a 6 s disconnect
 * grace period, a 20 s wait before the searching notice, and a 10 min wait before the final
 * completion and return to idle. The image and video counters, the last thumbnail and the transfer
 * set id are shared fields that every notification builder reads.
 */
package com.syverio.android.mobi.domain;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.activities.MobiSlideshowActivity;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.utils.ImageUtils;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MobiTransferManager {

    public static final String TAG = "MobiTransferManager";

    /**
     * Called after the matching notification has been posted; title is the notification title, and
     * the counts are the current image and video counters.
     */
    public interface MobiStatusListener {
        public void idle();

        public void connected(String title);

        public void receiving(String title, int images, int videos);

        public void complete(String title, int images, int videos);
        
        public void searching(String title, int images, int videos);

        public void rxWaiting(String title, int images, int videos);
    }

    public static enum MobiTransferState {
        IDLE, CONNECTED, TRANSFERRING, DISCONNECTED
    }

    static int notifyTransferId = 300;

    Handler handler = new Handler();
    MediaLibrary mediaLib;
    MediaCache mediaCache;
    NotificationManager notifMgr;
    List<MobiStatusListener> statusListeners = new ArrayList<MobiStatusListener>();
    Context context;
    boolean asked = false;

    /**
     * Static, so the state is shared by every instance of the manager and survives replacing the
     * instance.
     */
    static MobiTransferState mobiState;

    /**
     * All three ids are 401, so every notification posted below replaces the same entry, and the
     * cancel in delayedDisconnect removes that same entry.
     */
    protected int transferConnectedNotifId = 401;

    protected int transferStatusNotifId = 401;
    protected int transferCompleteNotifId = 401;

    public void init(Context cxt) {
        context = cxt;
        mediaLib = SyveRioAndroid.getMediaLibrary();
        notifMgr = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        mobiIdle();
        mediaCache = new MediaCache(cxt);
    }

    public MobiTransferState getTransferState() {
        return mobiState;
    }

    protected CameraType connectedCamera;
    public static synchronized int getNextId() {
        return notifyTransferId;
    }

    /**
     * Builds the tap action for the notifications. A usable position with a transfer set opens the
     * slideshow on that set, or the home screen when nothing was counted; otherwise it opens the
     * home screen without extras. With request code 0 and FLAG_UPDATE_CURRENT, a matching existing
     * PendingIntent gets the new extras instead of a new one being made.
     */
    private PendingIntent getPendingIntent (int pos) {
        Intent intent = null;
        try {
            if (transferSet != null && pos >= 0) {
                String s = "transferSet  pos: " + pos;
                // Counters at zero (for example right after connecting) mean there is nothing to
                // show, so the home activity is used even though extras are still added.
                if ((images + videos) == 0) {
                    intent = new Intent(SyveRioAndroid.mContext, EFHomeActivity.class);
                }
                else {
                    intent = new Intent(SyveRioAndroid.mContext, MobiSlideshowActivity.class);                        
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // vsetId is the id last read from preferences by getVirtualSet, not necessarily
                // transferSet's own id.
                intent.putExtra("imageSetID", vsetId);
                intent.putExtra("inSetPosition", pos);
                intent.putExtra("eventPosition", (long) pos);
            }
        else {
            String s = "transferSet: " + (transferSet == null) + " pos: " + pos;
            intent = new Intent(SyveRioAndroid.mContext, EFHomeActivity.class);
        }
        } catch (Throwable ignored) {
            // fall back to whatever intent has been built so far
            return PendingIntent.getActivity(SyveRioAndroid.mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // If building the Intent throws, the catch above returns a PendingIntent built from
        // whatever intent existed at that point, possibly null.
        return PendingIntent.getActivity(SyveRioAndroid.mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void postIdle() {
        for (MobiStatusListener l : statusListeners) {
            l.idle();
        }
    }

    /**
     * A null connectedCamera means a card connection, and that selects the "direct mode" title.
     * The notification opens position 0 of the set.
     */
    protected void postConnected() {
        android.app.Notification.Builder notifBuilder = new android.app.Notification.Builder(context);

        String title = null;
        if (connectedCamera == null) {
            title = context.getString(R.string.notifyDirectMode);
        } else {
            title = context.getString(R.string.notifyDirectModeWifi);
        }
        notifBuilder.setContentTitle(title).setContentText("").setSmallIcon(R.drawable.app_icon_notif);
        notifBuilder.setTicker(title);

        notifBuilder.setContentIntent(getPendingIntent(0));

        // Notification.Builder.build() exists from API 16; older releases use getNotification().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notifMgr.notify(transferCompleteNotifId, notifBuilder.build());
        } else {
            notifMgr.notify(transferCompleteNotifId, notifBuilder.getNotification());
        }

        for (MobiStatusListener l : statusListeners) {
            l.connected(title);
        }

    }

    /**
     * Shows progress using the running counters as they are, without recounting the set. bm is the
     * thumbnail prepared by mobiReceiveComplete.
     */
    protected void postTransferring(PendingIntent pintent) {
        android.app.Notification.Builder notifBuilder = new android.app.Notification.Builder(context);

        String text = formatTransferred();
        String title = null;
        if (connectedCamera == null) {
            title = context.getString(R.string.notifyReceivingFromMobi);
        } else {
            title = context.getString(R.string.notifyReceivingFromWifi);
        }
        notifBuilder.setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.app_icon_notif);

        // A recycled bitmap cannot be drawn, so the notification goes without a large icon rather
        // than failing.
        if (bm != null  && !bm.isRecycled())
            notifBuilder.setLargeIcon(bm);

        if (pintent != null) {
            notifBuilder.setContentIntent(pintent);
        }
        // Ongoing keeps the entry from being swiped away while receiving; auto-cancel still
        // removes it when tapped.
        notifBuilder.setAutoCancel(true);
        notifBuilder.setOngoing(true);

        notifBuilder.setTicker(title);
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                notifMgr.notify(transferCompleteNotifId, notifBuilder.build());
            } else {
                notifMgr.notify(transferCompleteNotifId, notifBuilder.getNotification());
            }
        }
        catch (Exception e) {
            Log.e(TAG,"Unable to create notification: " + e.getMessage());
        }
        catch (OutOfMemoryError e) {
            // Eat it
            Log.e(TAG, "Notif skipped - out of mem");
            System.gc();
            System.gc();
        }

        // Listeners are notified even when posting the notification failed or ran out of memory
        // above.
        for (MobiStatusListener l : statusListeners) {
            l.receiving(title, images, videos);
        }

    }


    /**
     * Posted by receiveIdleTask 15 s after the last completed file. Unlike postTransferring it is
     * not ongoing, so the user can dismiss it.
     */
    protected void postWaitingToReceive(PendingIntent pintent) {
        android.app.Notification.Builder notifBuilder = new android.app.Notification.Builder(context);

        String tickerText = formatTransferred();

        String title = context.getString(R.string.notifyWaitingToReceive);

        notifBuilder.setContentTitle(title).setContentText(tickerText).setSmallIcon(R.drawable.app_icon_notif);
        if (bm != null && !bm.isRecycled())
            notifBuilder.setLargeIcon(bm);

        if (pintent != null) {
            notifBuilder.setContentIntent(pintent);
        }
        notifBuilder.setAutoCancel(true);
        notifBuilder.setOngoing(false);
        notifBuilder.setTicker(title);
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                notifMgr.notify(transferCompleteNotifId, notifBuilder.build());
            } else {
                notifMgr.notify(transferCompleteNotifId, notifBuilder.getNotification());
            }
        } catch (OutOfMemoryError e) {
            // Eat it
            Log.e(TAG, "Notif skipped - out of mem");
            System.gc();
            System.gc();
        }
        for (MobiStatusListener l : statusListeners) {
            l.rxWaiting(title, images, videos);
        }
    }

    /**
     * Uses buildTransferredString, which first recounts images and videos from the set's items, so
     * the text reflects the set rather than the per-file counters.
     */
    protected void postTransferCompleted() {
        android.app.Notification.Builder notifBuilder = new android.app.Notification.Builder(context);

        String text = buildTransferredString();
        String title = null;
        if (connectedCamera == null) {
            title = context.getString(R.string.notifyCardTransferComplete);
        } else {
            title = context.getString(R.string.notifyCardTransferCompleteWifi);
        }
        notifBuilder.setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.app_icon_notif).setOngoing(false)
                .setAutoCancel(true);

        if (bm  != null && !bm.isRecycled())
            notifBuilder.setLargeIcon(bm);

        PendingIntent pintent = getPendingIntent(0);
        if (pintent != null) {
            notifBuilder.setContentIntent(pintent);
        }

        notifBuilder.setTicker(title);
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                notifMgr.notify(transferCompleteNotifId, notifBuilder.build());
            } else {
                notifMgr.notify(transferCompleteNotifId, notifBuilder.getNotification());
            }
        } catch (OutOfMemoryError e) {
            // Eat it
            Log.e(TAG, "Notif skipped - out of mem");
            System.gc();
            System.gc();
        }

        for (MobiStatusListener l : statusListeners) {
            l.complete(title, images, videos);
        }
    }


    /**
     * Shown after the 20 s disconnect wait while a reconnect is still possible. Like the
     * completion notice, its counts are rebuilt from the set contents.
     */
    protected void postSearching() {
        android.app.Notification.Builder notifBuilder = new android.app.Notification.Builder(context);

        String text = buildTransferredString();
        String title = null;
        if (connectedCamera == null) {
            title = context.getString(R.string.notifyWaitingToReconnect);
        } else {
            title = context.getString(R.string.notifyWaitingToReconnectWifi);
        }
        notifBuilder.setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.app_icon_notif).setAutoCancel(true);

        if (bm != null && !bm.isRecycled())
            notifBuilder.setLargeIcon(bm);

        PendingIntent pintent = getPendingIntent(0);
        if (pintent != null) {
            notifBuilder.setContentIntent(pintent);
        }

        notifBuilder.setTicker(title);
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                notifMgr.notify(transferCompleteNotifId, notifBuilder.build());
            } else {
                notifMgr.notify(transferCompleteNotifId, notifBuilder.getNotification());
            }
        } catch (OutOfMemoryError e) {
            // Eat it
            Log.e(TAG, "Notif skipped - out of mem");
            System.gc();
            System.gc();
        }

        for (MobiStatusListener l : statusListeners) {
            l.searching(title, images, videos);
        }
    }


    /**
     * -1 means no transfer set id is stored in preferences.
     */
    long vsetId = -1;

    /**
     * Loads the transfer set whose id is stored in the "syverio" preferences. It creates a new
     * type-12 set when the id is missing or the set no longer exists, and stores the new id so
     * later calls find it. vsetId keeps the value read from preferences at the start of the call.
     */
    public MediaSet getVirtualSet() {
        SharedPreferences sharedPref = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        vsetId = sharedPref.getLong("com.syverio.android.mobi.events.TransferSet", -1);

        MediaSet vset = null;
        if (vsetId != -1)
            vset = mediaLib.getMediaSet(vsetId);
        // If the set wasn't found or we don't have a pref value...
        if (vset == null || vsetId == -1) {
            try {
                // Start and end timestamps are in seconds; for example 1,700,000,000,123 ms
                // becomes 1,700,000,000.
                vset = mediaLib.createMediaSet(12, System.currentTimeMillis() / 1000,
                        System.currentTimeMillis() / 1000, "Transfer set");
            } catch (ModelException e) {
                Log.e(TAG, "Unable to create transfer set");
            }
            if (vset != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong("com.syverio.android.mobi.events.TransferSet", vset.getId());
                editor.commit();
            } else {
                // In debug builds a failed creation throws; otherwise null is returned and callers
                // must cope with a missing set.
                if (SyveRioAndroid.debugMode) {
                    throw new IllegalArgumentException("Unable to create transfer set");
                }
            }



        }
        return vset;
    }

    public long getCurrentVirtualSet() {
        return vsetId;
    }


    /**
     * transferSet is the set that received files are counted against. count, videos and images are
     * reset on idle and on set reset.
     */
    MediaSet transferSet;
    int count;
    int videos, images;


    /**
     * Resets the counters, thumbnail and camera, and tells listeners. An already loaded
     * transferSet is kept; it is only fetched when none is present.
     */
    public void mobiIdle() {
        mobiState = MobiTransferState.IDLE;
        if (transferSet == null)
            transferSet = getVirtualSet();
        count = 0;
        videos = 0;
        images = 0;
        bm = null;
        connectedCamera = null;
        postIdle();
    }

    /**
     * Final step of the disconnect chain, run 10 min after the searching notice unless
     * mobiConnected cancels it.
     */
    private Runnable disconnectTimerTask = new Runnable() {
        public void run() {
            postTransferCompleted();
            mobiIdle();
        }
    };

    /**
     * Restarts the 6 s grace period, so repeated disconnect events within 6 s push
     * delayedDisconnect back instead of queuing it twice.
     */
    public void mobiDisconnect() {
    	handler.removeCallbacks(receiveIdleTask);
    	handler.removeCallbacks(delayedDisconnect);
    	handler.postDelayed(delayedDisconnect, 6 * 1000);
    }

    /**
     * Only the pending delayedDisconnect is cancelled here; a searching or final-completion task
     * that is already scheduled keeps running.
     */
    public void wifiCameraConnected(CameraType ctype) {
        connectedCamera = ctype;
        handler.removeCallbacks(delayedDisconnect);            
        if (mobiState != MobiTransferState.CONNECTED) {            
            transferSet = getVirtualSet();
            mobiState = MobiTransferState.CONNECTED;
            postConnected();
        }
    }

    /**
     * Cancels every pending step of the disconnect chain. When the state was not CONNECTED, it may
     * reset the set, reloads it and posts the connected notice.
     */
    public void mobiConnected() {
        connectedCamera = null;

        handler.removeCallbacks(delayedDisconnect);            
        handler.removeCallbacks(searchingTask);
        handler.removeCallbacks(disconnectTimerTask);

        if (mobiState != MobiTransferState.CONNECTED) {
        	
            // Example: cardDisconnectTime at T and a reconnect at T + 11 min gives now - 600,000
            // ms > T, so the old set's items are sent to metrics and removed. A value of 0 means
            // no earlier time was recorded.
            if (SyveRioAndroid.cardDisconnectTime !=0 && System.currentTimeMillis() - 600 * 1000 > SyveRioAndroid.cardDisconnectTime) {
            	 // 10 minutes of disconnect, new set
                MediaSet vset = getVirtualSet();
                if (vset != null)
                	resetTransferSet(vset);
            }
            // The timestamp is refreshed on each new connection, so the 10-minute test measures
            // from the last connect or reset.
            SyveRioAndroid.cardDisconnectTime = System.currentTimeMillis();
        		
            transferSet = getVirtualSet();            
            mobiState = MobiTransferState.CONNECTED;
            postConnected();
        }
    }

    /**
     * Thumbnail of the most recent received file, used as the large icon; cleared by mobiIdle.
     */
    Bitmap bm;

    /**
     * Only the first update after another state posts a notification; later updates just cancel
     * the pending receive-idle notice because data is still arriving.
     */
    public void mobiReceiveUpdate(RxUploadInfo rxInfo) {
        if (mobiState != MobiTransferState.TRANSFERRING) {
            mobiState = MobiTransferState.TRANSFERRING;
            postTransferring(getPendingIntent(0));
        }
        handler.removeCallbacks(receiveIdleTask);
    }

    /**
     * After the 6 s grace period, a session that counted files gets a completion notice, and an
     * empty one has its notification removed. The 20 s searching wait then starts.
     */
    private Runnable delayedDisconnect = new Runnable() {
        public void run() {
            mobiState = MobiTransferState.DISCONNECTED;
            if ((images + videos) > 0) {
            	postTransferCompleted();
            }
            else
            	notifMgr.cancel(transferConnectedNotifId);

            handler.removeCallbacks(receiveIdleTask);
            handler.removeCallbacks(searchingTask);
            handler.postDelayed(searchingTask, 20 * 1000);
        }
    };

    /**
     * Points the notification at the last item of the set; for example a set of 5 items gives
     * position 4. An empty or missing set gives -1, which opens the home screen.
     */
    private Runnable receiveIdleTask = new Runnable() {
        public void run() {
            postWaitingToReceive(getPendingIntent(transferSet != null ? transferSet.getCount() - 1 : -1));
        }
    };
    
    /**
     * Chains the final 10-minute disconnectTimerTask after showing the searching notice.
     */
    private Runnable searchingTask = new Runnable() {
    	public void run() {
            postSearching();
            handler.postDelayed(disconnectTimerTask, 600 * 1000);
    	}    	
    };

    /**
     * Counts the received file by extension, with RAW files counted as images. It builds a square
     * thumbnail for the notification, reposts the progress notification, and arms the 15 s
     * receive-idle notice. Files without a usable name or extension change no counter.
     */
    public void mobiReceiveComplete(RxUploadInfo rxInfo) {
        if (transferSet != null)
            count = transferSet.getCount();

        String name = rxInfo.getFileName();
        if (name != null && name.length() > 0) {
            String extn = MediaInfo.getExtension(name);
            if (extn != null) {
                if (MediaInfo.isPhoto(extn) || MediaInfo.isRaw(extn))
                    images++;
                else if (MediaInfo.isVideo(extn))
                    videos++;
            }
        }



        // Generate a bitmap for the notification
        if (rxInfo.getFileId() > 0) {
            Bitmap tmpBmp = null;


            try {
                // An IllegalStateException from the cache means no thumbnail is available, so the
                // previous bm is dropped too.
                tmpBmp = mediaCache.findImage(rxInfo.getFileId(), 0, false, null);
            } catch (IllegalStateException e) {
                Log.e(TAG, "no thumb available");
                tmpBmp = null;
                bm = null;
            }
            if (tmpBmp != null) {
                int w = tmpBmp.getWidth();
                int h = tmpBmp.getHeight();


                String s = "w: " + w + ", h: " + h;
                // The square bound is the short side, or 144 dp in pixels if that is larger.
                // Example: a 1200x800 image with 144 dp = 432 px gives max(432, 800) = 800, so
                // fitImageToView gets an 800x800 bound.
                if (w > h) {
                    bm = ImageUtils.fitImageToView(tmpBmp, Math.max(SyveRioAndroid.convertDipsToPixels(144), h),
                            Math.max(SyveRioAndroid.convertDipsToPixels(144), h));
                } else {
                    bm = ImageUtils
                            .fitImageToView(tmpBmp, Math.max(SyveRioAndroid.convertDipsToPixels(144), w),
                                    Math.max(SyveRioAndroid.convertDipsToPixels(144), w));
                }
                // The source is recycled only when fitImageToView returned a different bitmap, so
                // bm is never recycled here.
                if (tmpBmp != bm)
                    tmpBmp.recycle();
            }
        }

        postTransferring(getPendingIntent(transferSet != null ? transferSet.getCount() - 1 : -1));

        // mobiReceiveUpdate cancels this task, so the waiting notice only appears after 15 s
        // without incoming data.
        handler.postDelayed(receiveIdleTask, 15 * 1000);
    }

    public void terminate() {
        mobiIdle();
    }

    /**
     * Recomputes images and videos from the set's items: type 2 is video, type 1 is image, and
     * other types count only with the RAW flag. If the item list cannot be read, the counters keep
     * their previous values.
     */
    private void updateCountsBasedOnSetContents() {
        if (transferSet != null) {
            List<MediaItem> items = null;
            try {
                items = transferSet.getItems(0);
            } catch (ModelException me) {
                me.printStackTrace();
            }
            if (items != null) {
                if (items.size() == 0) {
                    videos = 0;
                    images = 0;
                } else {
                    videos = 0;
                    images = 0;
                    for (MediaItem item : items) {
                        switch (item.getType()) {
                            case 2:
                                videos++;
                                break;
                            case 1:
                                images++;
                                break;
                            default:
                                // raw photos are flagged with 0x40
                                if ((item.getFlags() & 0x40L) > 0) {
                                    images++;
                                }
                                break;

                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the plural form for the counts. Example: images 3 and videos 1 selects
     * SomePhotos1Video formatted with 3; images 0 and videos 0 gives an empty string.
     */
    private String formatTransferred() {

        String s = "";

        if (images == 1) {
            if (videos == 0)
                s = context.getString(R.string.OnePhotoNoVideo);
            else if (videos == 1)
                s = context.getString(R.string.OnePhoto1Video);
            else
                s = String.format(context.getString(R.string.OnePhotoSomeVideos), videos);
        } else if (images > 1) {
            if (videos == 0)
                s = String.format(context.getString(R.string.SomePhotosNoVideo), images);
            else if (videos == 1)
                s = String.format(context.getString(R.string.SomePhotos1Video), images);
            else
                s = String.format(context.getString(R.string.SomePhotosSomeVideos), images, videos);
        } else {
            if (videos == 0)
                s = "";
            else if (videos == 1)
                s = context.getString(R.string.NoPhoto1Video);
            else
                s = String.format(context.getString(R.string.NoPhotoSomeVideos), videos);
        }

        return s;

    }

    /**
     * Syncs the counters with the set before formatting, so callers of this method change the
     * images and videos fields as a side effect.
     */
    private String buildTransferredString() {

        updateCountsBasedOnSetContents();        
        return formatTransferred();
    }    
    
    /**
     * Sets a one-time flag that allowAsk reports; resetTransferSet clears it again for the next
     * set.
     */
    public void ask() {
        asked = true;
    }

    public boolean allowAsk() {
        return !asked;
    }

    /**
     * Summarises a list of MediaItem off the main thread and passes the JSON result to the
     * analytics tracker in onPostExecute.
     */
    public static class PostMetricsTask extends AsyncTask<Object, Void, JSONObject> {

        /**
         * Kept as a field so onPostExecute can read it on the main thread; it counts every item,
         * including those that are neither image nor video.
         */
        int count = 0;

        @Override
        protected JSONObject doInBackground(Object... params) {
            List<MediaItem> items = (List<MediaItem>) params[0];

            int vcount = 0;
            int icount = 0;
            long size = 0;
            try {
                for (MediaItem item : items) {
                    // The image test runs first, so an item with the RAW flag counts as an image
                    // whatever its type.
                    if (item.getType() == 1 || (item.getFlags() & 0x40L) > 0) {
                        icount++;
                    } else if (item.getType() == 2) {
                        vcount++;
                    }

                    count++;
                    String fpath = item.getOriginalFile();
                    if (fpath != null) {
                        File f = new File(fpath);
                        if (f.exists()) {
                            // Only original files that still exist add to the size. An exception
                            // anywhere stops the loop, and the totals gathered so far are used.
                            size += new File(fpath).length();
                        }
                    }
                }
            } catch (Exception ignore) {
            }            

            Log.i(TAG, "Last Card Transfer summary: items " + count + " photos " + icount + " videos " + vcount
                    + " size " + size / 1024 + "KB");

            JSONObject json = new JSONObject();
            try {
                json.put("Num Items", count);
                json.put("Num Photos", icount);
                json.put("Num Videos", vcount);
                // Both raw bytes and whole kilobytes are sent; for example 2,560,000 bytes gives
                // "Size KB" 2500.
                json.put("Size", size);
                json.put("Size KB", size / 1024);
            } catch (JSONException ignore) {
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject params) {
            
            // An empty or failed summary is not tracked.
            if (count > 0)
                SyveRioAndroid.mixPanel.trackCardTransferBatch (null, count, params);
            
        }
    }

    /**
     * Reads the set's items and hands them to PostMetricsTask; a null, empty or unreadable list is
     * only logged.
     */
    public void postMetrics(MediaSet vset) {
        List<MediaItem> items = null;
        try {
            items = vset.getItems(0);
        } catch (Exception ignore) {
        }

        if (items == null || items.size() == 0) {
            Log.e(TAG, "Unable to get items from vset");
            return;
        }
        // Run on background
        PostMetricsTask pmt = new PostMetricsTask();
        // From API 11 plain execute() runs tasks one after another, so the thread pool executor is
        // chosen explicitly; earlier releases run them in parallel by default.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            pmt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items);
        } else {
            pmt.execute(items);
        }       
    }

    /**
     * Starts a new transfer session: it clears the ask flag, restarts the disconnect timer, sends
     * the current items to metrics, then removes them from the set and zeroes the counters.
     */
    public void resetTransferSet(MediaSet vset) {
		asked = false;
		
		SyveRioAndroid.cardDisconnectTime = System.currentTimeMillis();
		
        if (vset != null) {
            Log.i(TAG, "Reset virtual set: " + vset.getId());
            try {
                // Get set contents...
                postMetrics(vset);
                // A separate getItems call from the one in postMetrics, so the list being removed
                // is not the list the background task iterates.
                List<MediaItem> items = vset.getItems(0);

                // .. and nuke
                if (items != null) {
                    vset.removeItems(items);
                }
                // Counters stay unchanged if getItems or removeItems throws ModelException.
                count = 0;
                videos = 0;
                images = 0;
            } catch (ModelException me) {
                me.printStackTrace();
            }
        }
    }




    /**
     * The list allows duplicates, so a listener added twice is called twice per event;
     * unregisterListener removes one occurrence.
     */
    public void registerListener(MobiStatusListener msl) {
        statusListeners.add(msl);
    }

    public void unregisterListener(MobiStatusListener msl) {
        statusListeners.remove(msl);
    }
}
