/*
 * Loads bitmaps for gallery views on background threads and hands them to the views through a
 * Handler. Callers queue a view with addImage, which shows a bitmap from the in-memory LRU caches
 * at once when one fits and otherwise puts the view in imageMap and wakes the loaders. The run
 * loop, three auxiliary loaders and four downloader threads take views from these shared maps and
 * call loadImage. loadImage decodes from the file-backed MediaCache, asking it to download when
 * allowed, then caches the result in memory and posts it to the view. Static sets of blacklisted
 * and in-progress ids are changed through static synchronized methods, and close stops every
 * thread by setting terminate and notifying both monitors.
 */
package com.syverio.android.mobi.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.UpdateView;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.domain.MediaCache;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.services.SyncTools;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.ImageUtils;
import com.syverio.android.mobi.utils.MimeType;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import fi.bralanor.commons.providers.SyveRioMediaProvider;

import gnu.trove.TCollections;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;

/**
 * Runs as the coordinating loader thread and must be started before AuxLoader2 threads are used,
 * because run creates the auxCount semaphore they release. The queue maps belong to each instance
 * and are shared with the helper threads it starts. The bitmap caches, the placeholder bitmaps and
 * the id sets are static and shared by every instance.
 */
public class ImageLoader extends Thread implements IImageLoader {
    public static final String TAG="ImageLoader";

    public Object mLock = new Object();

    /** Flag set when new work has been queued
     */
    private boolean workAdded = false;
    /** Flag indicating that the class should shut down
     */
    private boolean terminate = false;

    protected Bitmap position0Bitmap;

    /**
     * Encoded ids whose download failed while the server was reachable; loadImage turns
     * downloading off for these ids until a later successful lookup removes them.
     */
    public static TLongSet blacklist = new TLongHashSet();

    /**
     * Selection on the thumbnail table's image id, used by createFromMediaThumb with the image id
     * as its only argument.
     */
    private final static String imageSelection = MediaStore.Images.Thumbnails.IMAGE_ID + "=?";

    //Same values for both photos & videos
    private final static String onlineImageSelection = MediaStore.Images.ImageColumns._ID + "=?";
    private final static String onlineFullImageSelection = MediaStore.Images.Media._ID + "=?";
    private final static String fullImageSelection = MediaStore.Images.Media._ID + "=?";

    /**
     *  Static Bitmaps for the gray box and filmstrip icon etc.
     */

    public static volatile Bitmap graybox;
    public static volatile Bitmap filmstrip;

    /** downloadingList is a list of the IDs currently being downloaded.
     *  When the download is completed, the ID is removed from the list.
     */
    static public TLongSet downloadingList = new TLongHashSet();
    /**
     * Locks the class object, like the other static synchronized methods here, so it is serialized
     * with downloadingStart and downloadingEnd.
     */
    public static final synchronized boolean checkDownloading(long imageid)
    {
        return downloadingList.contains(imageid);
    }

    public static final synchronized void downloadingEnd(long imageid)
    {
        downloadingList.remove(imageid);
    }

    /**
     * Claims an id for downloading: only the first caller gets true, and later callers get false
     * until downloadingEnd removes the id.
     */
    public static final synchronized boolean downloadingStart(long imageid)
    {
        if (!downloadingList.contains(imageid))
        {
            downloadingList.add(imageid);
            return true;
        }
        else
        {
            return false; // already started
        }
    }
    public static synchronized void removeBlacklist(long encodeid) {
        blacklist.remove(encodeid);
    }

    public static synchronized void addBlacklist(long encodeid) {
        blacklist.add(encodeid);
    }

    public static synchronized void clearBlacklist() {
        blacklist.clear();
    }

    /**
     * Shared decode options that findThumbBitmap uses whenever the requested sample size equals
     * their inSampleSize; the two-argument constructor sets that to 6, so before it runs the
     * default fields apply.
     */
    static BitmapFactory.Options bitmapFactoryStandardOption = new BitmapFactory.Options();

    protected Context context;

    /**
     * Columns read from the MediaStore thumbnail table.
     */
    private static final String[] proj = { MediaStore.Images.Thumbnails.IMAGE_ID,
            MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.WIDTH,
            MediaStore.Images.Thumbnails.HEIGHT };

    /**
     * Columns read from the media table: the id and the file path.
     */
    private static final String[] onlineproj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

    /**
     * In-memory bitmap cache keyed by encoded id; with LruCache's default size of one per entry it
     * keeps at most 30 bitmaps and drops the least recently used first.
     */
    static final LruCache<Long, Bitmap> imageCache = new LruCache<Long, Bitmap>(30);
    /**
     * Separate cache for loadAlt bitmaps; soft references let the garbage collector reclaim them,
     * so a hit can still yield null, which getAltCache passes on as a miss.
     */
    static final LruCache<Long, SoftReference<Bitmap>> altCache = new LruCache<Long, SoftReference<Bitmap>>(10);
    /**
     * Pool that loadImage polls for a mutable bitmap to reuse as BitmapFactory.Options.inBitmap.
     */
    static final ArrayDeque<Bitmap> freeBitmaps = new ArrayDeque<Bitmap>(20);

    /**
     *     Checks if an image is cached
     */
    public static boolean isCached(long encodeid)
    {
        // LruCache.get also marks the entry as recently used, so a check counts as a use and
        // delays its eviction.
        Bitmap ref = imageCache.get(encodeid);

        if (ref == null)
        {
            return false;
        }
        else if (ref == null)
        {
            return false;
        }
        else
            return true;

    }

    public static void freeBitmap(Bitmap bm)
    {
        return;
    }

    /** Create a bitmap from a drawable */

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Creates a bitmap as a carte blanche of the drawable
        Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        // Wrap the bitmap as a Canvas
        Canvas canvas = new Canvas(bm);

        // Cover the whole canvas starting at the top left corner
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        // Draw the drawable onto the canvas (and thus into the backing bitmap)
        drawable.draw(canvas);

        // The bitmap has the drawable's intrinsic size; Bitmap.createBitmap throws when that width
        // or height is not positive, which is why the constructor gives its icons a size with
        // sizeDp(20).
        return bm;
    }

    /**
     * MediaCache holds the files on the phone's sdcard while they
     * are used.
     */
    protected MediaCache mediaCache;
    /**
     * Counts free slots for AuxLoader2 threads; run creates it with three permits and each
     * AuxLoader2 releases one when it finishes.
     */
    protected Semaphore auxCount;
    /**
     *
     * @param mc the attached MediaCache
     */
    public void  setMediaCache(MediaCache mc) {
        this.mediaCache = mc;
    }

    /**
     * The last delegated value, 50, becomes the initial capacity of addCache. The lines after it
     * change the static standard decode options, which affects every ImageLoader and every later
     * findThumbBitmap call.
     */
    public ImageLoader(Context context, Handler objHandler) {
        this(context, objHandler, 200, 50);
        bitmapFactoryStandardOption.inSampleSize = 6;
        bitmapFactoryStandardOption.inDither = false;
        bitmapFactoryStandardOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapFactoryStandardOption.inScaled=false;
        // A 32 KB scratch buffer lets the decoder reuse one temporary array instead of allocating
        // a new one per decode.
        bitmapFactoryStandardOption.inTempStorage = new byte[32*1024];
    }
    /**
     * The constructor calls this through setMediaCache, so an overriding subclass can supply
     * another MediaCache, though its own fields are not yet initialized at that point.
     */
    protected MediaCache newMediaCache() {
        return new MediaCache(context);
    }

    public ImageLoader(Context context, Handler objHandler, int thumbSize, int imageSize) {
        super();

        this.context = context;

        // set initial queue sizes for downloads, images, videos and work cache
        dnldMap =  new ConcurrentLinkedHashMap.Builder<View, CacheObj>()
                .maximumWeightedCapacity(20).build();
        // ConcurrentLinkedHashMap bounds each queue by weighted capacity: with unit weights
        // imageMap and videoMap hold at most 30 queued views and dnldMap 20, evicting entries
        // beyond that.
        imageMap =  new ConcurrentLinkedHashMap.Builder<View, CacheObj>()
                .maximumWeightedCapacity(30).build();
        videoMap =  new ConcurrentLinkedHashMap.Builder<View, CacheObj>()
                .maximumWeightedCapacity(30).build();
        // Keyed by encoded id, so at most one pending view is kept per image; the synchronized
        // wrapper guards single calls, and addImage also locks the map itself when removing.
        addCache = TCollections.synchronizedMap(new TLongObjectHashMap<CacheObj>(imageSize));
        mHandler = objHandler;

        // The placeholder icons are static and built once, by whichever instance is constructed
        // first; addImage compares cached bitmaps against them by reference.
        if (graybox == null) {
            Drawable draw = new IconDrawable(context, Iconify.IconValue.noImageIcon)
                    .colorRes(context, R.color.white)
                    .sizeDp(20);
            graybox = drawableToBitmap(draw);
        }
        if (filmstrip == null) {
            Drawable draw = new IconDrawable(context, Iconify.IconValue.noVideoIcon)
                    .colorRes(context, R.color.white)
                    .sizeDp(20);
            filmstrip = drawableToBitmap(draw);
        }

        setMediaCache(newMediaCache());
    }

    /**
     * Setting terminate alone does not end a blocked wait, so both monitors are notified: this
     * wakes run and the auxiliary loaders, and downloader wakes the downloader threads.
     */
    public void close() {
        // Threads check terminate after they wake. Both this object and downloader are notified,
        // so idle loaders and downloaders all wake.
        terminate = true;
        synchronized(this) {
            this.notifyAll();
        }
        synchronized(downloader) {
            downloader.notifyAll();
        }
    }
    /**
     * Wakes run from its timed wait and the auxiliary loaders from their untimed wait; addImage
     * calls it after queueing a view.
     */
    public final void wake()
    {
        synchronized (this) {
            workAdded = true;
            this.notifyAll();
        }
    }
    /**
     * Queues a track for background caching: run later passes these entries to loadImage with a
     * null map, and loadImage posts to a view only when the map is non-null, so the bitmap is only
     * cached. It returns true in every case.
     */
    public boolean addImageToCache(ImageTrack track, View imageView)
    {
        synchronized (track) {
            // The key combines the image id with the provider type through MimeType.encodeFileId,
            // the same key every cache here uses.
            long uniqueColumn = MimeType.encodeFileId(track.imageid, (char)track.providerType);
            CacheObj obj;

            obj = addCache.get(uniqueColumn);
            if (obj != null) {
                // The same track and view are already pending, so nothing changes.
                if (obj.it == track && obj.v == imageView) 		{
                    return true;
                }
            }

            // An image already in imageCache is not queued; otherwise the new entry replaces any
            // earlier one for the same encoded id.
            if (!isCached(uniqueColumn)) {
                addCache.put(uniqueColumn, new CacheObj(track, imageView));
            }
        }
        return true;
    }
    private final Bitmap getAltCache(long id) {
        SoftReference<Bitmap> s = altCache.get(id);
        return s != null ? s.get() : null;
    }
    /**
     * Looks up memory only, choosing altCache for loadAlt tracks; it never starts a load and
     * returns null on a miss.
     */
    public Bitmap getImage(ImageTrack track)
    {
        long uniqueColumn = MimeType.encodeFileId(track.imageid, (char)track.providerType);
        final Bitmap bm;
        if (track.loadAlt) {
            bm = getAltCache(uniqueColumn);
        } else {
            bm = imageCache.get(uniqueColumn);
        }
        return bm;
    }

    /**
     * Drops both the normal and the alt copy from memory, so the next request reloads the image;
     * the file cache is not touched.
     */
    public static void flushImage(long imageid, int providerType)
    {
        long encid = MimeType.encodeFileId(imageid, (char)providerType);
        imageCache.remove(encid);
        altCache.remove(encid);
    }
    public static void flushImage(long encid)
    {
        imageCache.remove(encid);
        altCache.remove(encid);
    }
    /**
     * Unlike flushImage, this keeps the altCache copy.
     */
    public static void flushThumbnail(long encid)
    {
        imageCache.remove(encid);
    }

    /**
     * Empties both memory caches; findThumbBitmap also calls this when a decode runs out of
     * memory.
     */
    public static void flushCache()
    {
        imageCache.evictAll();
        altCache.evictAll();
    }
    /**
     * Monitor the downloader threads wait on; every put into dnldMap here is followed by notify on
     * it, and close notifies all.
     */
    protected final Object downloader = new Object();

    protected Map<View, CacheObj> altMap;
    protected final Map<View, CacheObj> imageMap;
    protected final Map<View, CacheObj> dnldMap;
    protected TLongObjectMap<CacheObj> addCache;
    protected final Map<View, CacheObj> videoMap;
    protected Handler mHandler;


    /**
     * Removes the view from the pending queues so no worker picks it up; because of the else, only
     * one of imageMap and videoMap is cleared per call.
     */
    public void viewCancel(View imageView) {
        if (imageMap.containsKey(imageView)) {
            imageMap.remove(imageView);
        } else if (videoMap.containsKey(imageView)) {
            videoMap.remove(imageView);
        }
        if (dnldMap.containsKey(imageView)) {
            dnldMap.remove(imageView);
        }
    }
    /**
     * Marks the view's track recycled, so a load already running for it skips the view update in
     * loadImage, then blanks an OverlayImageView.
     */
    public void viewRecycled(View imageView) {
        viewCancel(imageView);
        Object objTrack = imageView.getTag();
        if (objTrack!=null && objTrack instanceof ImageTrack) {
            ((ImageTrack)objTrack).recycled = true;
        }

        if (imageView instanceof OverlayImageView) {
            ((OverlayImageView)imageView).setImageBitmap(null);
        }
    }
    /**
     * Shows the cached bitmap of the track on the view, or queues
     * the track for loading when no usable bitmap is cached.
     * @param track image to show
     * @param imageView OverlayImageView that displays the image
     * @return true if the image was queued for loading
     */
    public boolean addImage(ImageTrack track, View imageView) {

        boolean b = false;
        long uniqueColumn = MimeType.encodeFileId(track.imageid, (char)track.providerType);
        // Any earlier request for this view is dropped first, so a reused view only waits for its
        // newest track.
        if (imageMap.containsKey(imageView))
        {
            imageMap.remove(imageView);
        }
        if (videoMap.containsKey(imageView))
        {
            videoMap.remove(imageView);
        }
        if (dnldMap.containsKey(imageView)) {
            dnldMap.remove(imageView);
        }

        // A track with id -1 has nothing to look up in the caches, so it is always queued.
        if (track.imageid != -1L) {
            // A direct request supersedes the pending background entry for the same image.
            if (addCache.get(uniqueColumn) != null) {
                synchronized(addCache) {
                    addCache.remove(uniqueColumn);
                }
            }

            // The cached bitmap is shown at once unless it is one of the two placeholders and the
            // track has provider type 0 or 1 with no mimeType bits outside 0x7ffb. For example,
            // mimeType 4 leaves 4 after the mask and accepts the placeholder, while mimeType 1
            // leaves 0 and queues a fresh load.
            final Bitmap bitmap;
            if (track.loadAlt) {
                bitmap = getAltCache(uniqueColumn);
            } else {
                bitmap = imageCache.get(uniqueColumn);
            }

            // placeholder bitmaps are only reused for other providers or edited media
            if (bitmap != null &&
                    ((bitmap != filmstrip && bitmap != graybox)
                            || (track.providerType != 1 && track.providerType != 0)
                            || (track.mimeType & ~0x7ffb) > 0)) {
                // Placeholder icons are drawn without the track's rotation.
                if (bitmap != filmstrip && bitmap != graybox)
                {
                    ((OverlayImageView)imageView).setOrientation(track.orientation);
                }
                else
                    ((OverlayImageView)imageView).setOrientation((short)0);
                ((OverlayImageView)imageView).setFade(false);
                ((ImageView)imageView).setImageBitmap(bitmap);
                UpdateView.updateView((OverlayImageView)imageView, track);
                // False tells the caller the view was filled from cache and nothing was queued.
                b = false;
            } else
                b = true;
        } else {
            b = true;
        }

        // The view is cleared so it shows no stale image while it waits in imageMap for a worker.
        if (b == true) {
            ((OverlayImageView)imageView).setFade(true);
            ((ImageView)imageView).setImageBitmap(null);
            imageMap.put(imageView, new CacheObj(track, imageView));
            wake();
        }
        return b;
    }

    /**
     * The bitmap is applied through mHandler, so the view is touched on the handler's thread
     * rather than on the loader thread.
     */
    public void post(View imageView, Bitmap bitmap)
    {
        mHandler.post(new UpdateView(this, (ImageView)imageView, bitmap));
    }

    public void clearList() {
        imageMap.clear();
        videoMap.clear();
        dnldMap.clear();
    }

    /**
     * This method adds a thumbnail entry to the MediaStore.
     * @param context Application context
     * @param path path with filename of the thumbnail
     * @param picId id of the corresponding image
     * @param providerType 1 for an image thumbnail, otherwise a video thumbnail
     * @param bitmap the thumbnail bitmap
     */
    public static void addDefaultThumbnail(Context context, String path,
                                           long picId, int providerType, Bitmap bitmap) {
        // Only image providers write IMAGE_ID; every other provider type is stored as a video
        // thumbnail, and the same test picks the matching MediaStore table for the insert.
        ContentValues values = new ContentValues();
        if (providerType == ImageTrack.CONTENT_PROVIDER_IMAGE)
            values.put(MediaStore.Images.Thumbnails.IMAGE_ID, picId);
        else
            values.put(MediaStore.Video.Thumbnails.VIDEO_ID, picId);
        values.put(MediaStore.Images.Thumbnails.HEIGHT, bitmap.getHeight());
        values.put(MediaStore.Images.Thumbnails.WIDTH, bitmap.getWidth());
        values.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
        values.put(MediaStore.Images.Thumbnails.DATA, path);
        // The resolver comes from the application-wide context, not from the context argument.
        ContentResolver cr = SyveRioAndroid.mContext.getContentResolver();
        if (providerType == ImageTrack.CONTENT_PROVIDER_IMAGE) {
            cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
        } else {
            cr.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Delegates to the track's callback with its list position; a track without a callback counts
     * as visible.
     */
    public static boolean isVisible(ImageTrack track) {
        if (track.cb != null) {
            return track.cb.isInView(track.position);
        }
        return true;
    }

    public static boolean isVisible(View view) {
        int top = view.getTop();
        int bottom = view.getBottom();
        int left = view.getLeft();
        int right = view.getRight();
        int height = view.getHeight();
        int width = view.getWidth();
        // A view counts as visible up to one full width or height beyond the screen edges. For
        // example, with a height of 100 on a 1920-pixel screen, it needs top >= -100 and bottom <=
        // 2020.
        return top + height >= 0 && bottom - height <= SyveRioAndroid.mScreenHeight && left + width >= 0
                && right - width <= SyveRioAndroid.mScreenWidth;
    }

    /**
     * Stores the view and the track of a queued task
     */
    public static class CacheObj {
        View v;
        ImageTrack it;

        public CacheObj(ImageTrack it, View v) {
            super();
            this.v = v;
            this.it = it;
        }
    }

    /**
     * Drains a queue shared by several threads: each pass takes the first entry and goes on only
     * if its own remove succeeds, so two threads never load the same entry. When the map is empty,
     * iterator().next() throws NoSuchElementException, and the catch ends the loop.
     */
    protected void processImageMap(Map<View, CacheObj> map, String threadName, BitmapFactory.Options bfo) {
        try {
            Map.Entry<View, CacheObj> entry = null;
            while ((entry = map.entrySet().iterator().next()) != null) {
                if (entry == null) {
                    break;
                }
                CacheObj obj = entry.getValue();
                View view = entry.getKey();
                if (map.remove(view) == null)
                    continue;
                if (obj == null || obj.v.getTag() == null)
                    continue;
                // The track is read from the view's tag rather than from obj.it, so a view that
                // was rebound to another track loads the newer one.
                ImageTrack track = (ImageTrack) obj.v.getTag();
                if (track == null)
                    continue;
                // A true result means the file cache could not supply the image and a download is
                // wanted.
                if (loadImage(map, track.imageid, obj.v, track, false, bfo)) {
                    // Only ids of at least 2000000000 go to the downloaders, and only when logged
                    // in with the server reachable; notify wakes one downloader for the one new
                    // entry.
                    if (track.imageid >= 2000000000L) {
                        if (SyveRioAndroid.isLoggedIn() && ConnectivityTask.isServerAccessible()) {
                            dnldMap.put(view, obj);
                            synchronized (downloader) {
                                downloader.notify();
                            }
                        }
                    }
                }
            }
        } catch (NoSuchElementException e) {
        }
    }
    /**
     * Method: run
     * Starts the auxiliary loader and downloader threads, then loops
     * over the queued views and the work cache and loads the missing images.
     */

    public void run()
    {

        // Starts three auxiliary loaders on imageMap and four downloaders on dnldMap, then serves
        // imageMap itself and, when that is empty, addCache.
        int auxLoaderCount = 3;
        AuxillaryLoader auxLoaders[] = new AuxillaryLoader[auxLoaderCount];
        DownloaderThread dnldThreads[] =new DownloaderThread[4];

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

        // Fair ordering hands out permits in the order they are requested.
        auxCount = new Semaphore(auxLoaderCount,true);

        // The main thread's own decode options, without subsampling; inMutable makes decoded
        // bitmaps usable later as inBitmap.
        BitmapFactory.Options bfo = new BitmapFactory.Options();

        bfo.inSampleSize = 1;
        bfo.inDither = false;
        bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bfo.inScaled =false;
        bfo.inTempStorage = new byte[32*1024];
        bfo.inMutable = true;

        for (int i = 0; i < auxLoaders.length; i++) {
            auxLoaders[i] = new AuxillaryLoader(false);
            auxLoaders[i].setProvider(1);
            auxLoaders[i].setMap(imageMap);
            auxLoaders[i].setName("AuxImageLoader " + i);
            auxLoaders[i].start();
        }

        for (int i = 0; i < dnldThreads.length; i++) {
            DownloaderThread thread = new DownloaderThread(true);
            thread.setProvider(1);
            thread.setMap(dnldMap);
            thread.setName("Downloader " + i);
            thread.start();
            dnldThreads[i] = thread;
        }

        while (terminate == false) {
            // The wait starts again at 20 ms after every round of work, so a new burst is picked
            // up quickly.
            int waitTime = 20;
            processImageMap(imageMap, "MainThread ", bfo);
            // Any Throwable from this drain, such as a concurrent change to addCache during
            // iteration, is logged and the next outer pass tries again.
            try {
                // addCache entries are handled one at a time, and the loop yields as soon as
                // imageMap has work, so views queued through addImage go before background
                // caching.
                while (addCache.size() > 0) {
                    TLongObjectIterator<CacheObj> iter = addCache.iterator();
                    if (!iter.hasNext())
                        break;
                    iter.advance();
                    CacheObj addObj = iter.value();
                    // The entry is removed before loading, so a failing load is not retried from
                    // addCache.
                    addCache.remove(iter.key());

                    if (addObj != null)
                        loadImage(null, addObj.it.imageid, addObj.v, addObj.it, false, bfo);
                    if (imageMap.size() > 0)
                        break;
                }
            } catch (Throwable t) {
                Log.e (TAG, "CME");
            }
            // Go straight back to work if anything arrived during the drain.
            if (imageMap.size() > 0 || addCache.size() > 0)
                continue;
            // We're done... wait some time before polling again.

            try {
                // The timeout grows by 100 ms per idle wake: 20, 120, 220 and so on until it
                // passes 5000 at 5020 ms, where it stays; wake or close ends a wait early.
                do {
                    synchronized(this) {
                        // Wait for 20 mS up to 5000 mS
                        this.wait(waitTime);
                    }
                    if (waitTime < 5000)
                        waitTime += 100;
                } while (imageMap.size() == 0 && addCache.size() == 0  && terminate == false);
            } catch (InterruptedException e) { }

        }
        // On shutdown, pending work is discarded.
        synchronized(imageMap) {
            imageMap.clear();
        }
        addCache.clear();
    }

    /**
     * One-shot loader for a single CacheObj: it loads with downloading allowed and, even after an
     * early return or an exception, sets done and releases one auxCount permit. map and co must be
     * set before start.
     */
    protected class AuxLoader2 extends Thread {
        public Map<View, CacheObj> map;
        public CacheObj co;
        public volatile boolean done = false;
        byte [] buffer = new byte[32*1024];
        BitmapFactory.Options bfo = new BitmapFactory.Options();

        @Override
        public void run() {

            bfo.inSampleSize = 1;
            bfo.inDither = false;
            bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bfo.inScaled =false;
            bfo.inTempStorage = new byte[32*1024];
            bfo.inMutable = true;
            try {
                if (terminate)
                    return;
                // An untagged view has nothing to load, but the finally block still releases the
                // permit.
                ImageTrack track = (ImageTrack)co.v.getTag();
                if (track == null) {
                    return;
                }
                loadImage(map, track.imageid, co.v, track,
                        true, bfo);
            } finally {
                done = true;
                auxCount.release();
            }
        }
    }

    /**
     * The AuxillaryLoader class takes queued views from its map
     * and loads their images, handing images that must be
     * downloaded over to the downloader threads
     */
    private class AuxillaryLoader extends Thread {
        int providerType = 0;
        Map<View, CacheObj> map;
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        int waitTime = 0;
        /**
         * Passed on to loadImage; run creates the auxiliary loaders with false, so they only look
         * in the file cache and pass download candidates on to dnldMap.
         */
        boolean download;
        /**
         * Create an auxLoader whose job is to generate images from files
         * @param download set to true if you want downloads to occur
         */
        public AuxillaryLoader(boolean download) {
            this.download = download;
            bfo.inSampleSize = 1;
            bfo.inDither = false;
            bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bfo.inScaled=false;
            bfo.inTempStorage = new byte[32*1024];
            bfo.inMutable = true;
        }

        public final void setProvider (int providerType) {
            this.providerType = providerType;
        }

        public final void setMap (Map<View, CacheObj> map) {
            this.map = map;
        }

        /**
         * Loops until terminate: it drains its map, then blocks on the ImageLoader monitor without
         * a timeout, so it depends on wake or close to notify it.
         */
        public void run() {
            String threadName = getName() + " ";
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while(terminate == false) {
                waitTime = 100;
                // A LinkedHashMap is drained through processImageMap; any other map is drained
                // here by taking the first entry and keeping it only if this thread's remove
                // returns it.
                if (map instanceof LinkedHashMap) {
                    processImageMap(map, threadName, bfo);
                } else {
                    while (map.size() > 0) {

                        CacheObj obj = null;
                        View view = null;

                        Map.Entry<View, CacheObj> entry = null;
                        Iterator<Map.Entry<View, CacheObj>> iter = map.entrySet().iterator();
                        if (iter.hasNext()) {
                            entry = iter.next();

                            obj = entry.getValue();
                            view = entry.getKey();
                            // The remove result, not the iterated value, decides ownership, so an
                            // entry another thread already took becomes null and is skipped.
                            obj = map.remove(view);
                        }
                        if (obj == null || obj.v.getTag() == null)
                            continue;
                        ImageTrack track = (ImageTrack)obj.v.getTag();
                        if (track == null)
                            continue;
                        if (loadImage(map, track.imageid, obj.v, track,
                                download, bfo)) {
                            // Download candidates above 2000000000 move to dnldMap when logged in
                            // with the server reachable, and one downloader is notified.
                            if (track.imageid > 2000000000L) {
                                if (SyveRioAndroid.isLoggedIn() && ConnectivityTask.isServerAccessible()) {
                                    dnldMap.put(view, obj);
                                    synchronized (downloader) {
                                        downloader.notify();
                                    }
                                }

                            }

                        }
                    }
                }
                // The wait repeats while the map is still empty, so a notify with no work for this
                // map sends the thread back to waiting.
                try {
                    do {
                        synchronized(ImageLoader.this) {
                            ImageLoader.this.wait();
                        }
                        waitTime = 1000;
                    } while (map.size() == 0 && terminate == false);
                } catch (InterruptedException e) {
                }

            }
            return;
        }
    }

    /**
     * The DownloaderThread class takes queued views from its map
     * and loads their images, allowing them to be downloaded
     */
    private class DownloaderThread extends Thread {
        byte [] buffer = new byte[32*1024];
        int providerType = 0;
        Map<View, CacheObj> map;
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        int waitTime;
        boolean download;

        /**
         * run creates downloaders with download true, so loadImage may fetch missing images
         * through the media cache.
         */
        public DownloaderThread (boolean download) {
            this.download = download;
            bfo.inSampleSize = 1;
            bfo.inDither = false;
            bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bfo.inScaled =false;
            bfo.inTempStorage = new byte[32*1024];
            bfo.inMutable = true;
        }

        public final void setProvider (int providerType) {
            this.providerType = providerType;
        }

        public final void setMap (Map<View, CacheObj> map) {
            this.map = map;
        }

        /**
         * Runs at a lower priority than the display loaders; it drains dnldMap under the map's
         * lock, loading with downloading on, then sleeps on the downloader monitor.
         */
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

            while(terminate == false) {
                waitTime = 100;

                while (map.size() > 0) {
                    CacheObj obj = null;
                    // Locking the map and removing through the iterator makes each take atomic
                    // among the downloaders, which all lock the same map.
                    synchronized (map) {
                        Iterator<Map.Entry<View, CacheObj>> iter = map.entrySet().iterator();
                        if (iter.hasNext()) {
                            Map.Entry<View, CacheObj> entry = iter.next();

                            obj = entry.getValue();
                            iter.remove();
                        }
                    }
                    if (obj == null || obj.v.getTag() == null)
                        continue;
                    ImageTrack track = (ImageTrack)obj.v.getTag();
                    if (track == null)
                        continue;
                    // The view was just removed from this map, so the check in loadImage lets the
                    // result be posted to it.
                    loadImage(map, track.imageid, obj.v, track,
                            true, bfo);

                }
                // The inner loop waits until work arrives; the outer loop keeps waiting while the
                // server is unreachable, even with work queued, so queued downloads wait for
                // connectivity and the next notify.
                try {
                    do {
                        synchronized(downloader) {
                            do {
                                downloader.wait();
                            } while (map.size() == 0 && !terminate);
                        }
                        // down loader is prodded, wait time grows by 500ms up to 5000ms
                        waitTime += 500;
                        if (waitTime >5000)
                            waitTime = 5000;

                    } while ((map.size() == 0 && !terminate)
                            || (ConnectivityTask.isServerAccessible() == false && !terminate));
                } catch (InterruptedException e) {
                }

            }
            return;
        }
    }
    /**
     * Decodes the file at path with a sample size chosen for width and height; it returns null
     * when the file is missing or the decode fails with an IOException or an OutOfMemoryError, and
     * it closes the stream in every case.
     */
    public static Bitmap createThumbBitmap(Context context, long imageid, String path, int width, int height, BitmapFactory.Options bfo) {
        Bitmap bitmap = null;
        BufferedInputStream bis = null;

        final File orig = new File(path);
        if (orig.exists() == false) {
            return bitmap;
        }
        try {
            // Without caller options a mutable ARGB_8888 set is made; getImageBounds fills it with
            // the image bounds before the sample size is set.
            if (bfo == null) {
                bfo = new BitmapFactory.Options();
                bfo.inDither = false;
                bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bfo.inScaled = false;
                bfo.inMutable = true;
            }
            ImageUtils.getImageBounds(path, bfo);
            bis = new BufferedInputStream(new FileInputStream(orig), 65536);

            ImageUtils.setMaximumSampleSize(bfo,width, height, true);

            bitmap = BitmapFactory.decodeStream(bis, null, bfo);
        } catch (IOException ioe) {
            Log.e(TAG, "decode stream failed for image " + imageid);
            bitmap = null;
        } catch (OutOfMemoryError  oom) {
            Log.e(TAG, "decode stream failed for image " + imageid);
            System.gc();
            System.gc();
            bitmap = null;
        }
        finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {}
            }
        }

        return bitmap;
    }

    public static Bitmap createThumbBitmap(Context context, long imageid, String path, int width, int height) {
        return createThumbBitmap(context, imageid, path, width, height, null);
    }

    /**
     * Returns the DATA column, index 1 of onlineproj, for the row with this id, or null when the
     * cursor is null, no row matches or the path is null; the cursor is closed on both branches.
     */
    public static String getImagePath(Uri content, Context context, long id) {
        String path = null;

        //Use the cursor to find the path to the full size image
        final Cursor imageCursor = context.getContentResolver().query(
                content, onlineproj, MediaStore.Images.Media._ID + "=?",
                new String[] { "" + id }, MediaStore.Images.Media._ID);


        if (imageCursor != null) {
            if (imageCursor.moveToFirst() && imageCursor.getString(1) != null) {
                path = imageCursor.getString(1);
                imageCursor.close();
            } else {
                Log.e(TAG, "Image " + id + " not found");
                imageCursor.close();
                return null;
            }
        }

        return path;

    }

    /**
     * Same lookup as getImagePath, but returns the file's modification time: -1 means no matching
     * row or path, and File.lastModified gives 0 when the file no longer exists.
     */
    public static long getMediaLastModified(Uri content, Context context, long id) {
        long lastmodified = -1;

        //Use the cursor to find the path to the full size image
        final Cursor imageCursor = context.getContentResolver().query(
                content, onlineproj, MediaStore.Images.Media._ID + "=?",
                new String[] { "" + id }, MediaStore.Images.Media._ID);


        if (imageCursor != null) {
            if (imageCursor.moveToFirst() && imageCursor.getString(1) != null) {
                String path = imageCursor.getString(1);
                imageCursor.close();
                File file = new File(path);
                lastmodified = file.lastModified();
            } else {
                Log.e(TAG, "Image " + id + " not found");
                imageCursor.close();
                return -1;
            }
        }

        return lastmodified;

    }
    /**
     * Creates a thumbnail of the requested size from the original image
     * found in the SyveRio media provider.
     * @param context Application context
     * @param imageid id of the original image
     * @param reqWidth the width of the requested thumbnail
     * @param reqHeight the height of the requested thumbnail
     * @return the thumbnail, or null if the image is not found
     */
    public static Bitmap createFromOriginal(Context context, long imageid, int reqWidth, int reqHeight) {
        // Tries ImageUtils.getThumbnailBitmap first; only when that gives nothing is the original
        // decoded, scaled to fit and center-cropped to reqWidth by reqHeight.
        String path = getImagePath(SyveRioMediaProvider.CONTENT_URI, context, imageid);

        if (path == null)
            return null;

        Bitmap bitmap = ImageUtils.getThumbnailBitmap(path, reqWidth, reqHeight, true);
        if (bitmap == null) {
            bitmap = createThumbBitmap(context, imageid, path, reqWidth, reqHeight);
            if (bitmap != null) {
                bitmap = ImageUtils.scaleToFit("ImageUtils", bitmap, reqWidth, reqHeight,0.0f);
                bitmap = ImageUtils.centerCrop(TAG, bitmap, reqWidth, reqHeight);
            }
        }
        return bitmap;
    }

    /**
     * Creates a thumbnail of the requested size from the MediaStore
     * thumbnail of the image.
     * @param context Application context
     * @param imageid id of the image in MediaStore
     * @param reqWidth the width of the requested thumbnail
     * @param reqHeight the height of the requested thumbnail
     * @return the thumbnail, or null if no MediaStore thumbnail is found
     */
    public static Bitmap createFromMediaThumb(Context context, long imageid, int reqWidth, int reqHeight) {
        // Reads the thumbnail path from MediaStore by image id and decodes it sized for reqWidth
        // by reqHeight; a missing cursor, row or path gives null.
        String path;

        //Use the cursor to find the path to the thumbnail
        final Cursor imageCursor = context.getContentResolver().query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, proj, imageSelection,
                new String[] { "" + imageid }, MediaStore.Images.Thumbnails.IMAGE_ID);

        Bitmap bitmap = null;
        if (imageCursor != null) {
            if (imageCursor.moveToFirst() && imageCursor.getString(1) != null) {
                path = imageCursor.getString(1);
                imageCursor.close();
            } else {
                Log.e(TAG, "Thumbimage " + imageid + " not found");
                imageCursor.close();
                return null;
            }
        } else
            return null;


        bitmap = createThumbBitmap(context, imageid, path, reqWidth, reqHeight);

        return bitmap;
    }

    /**
     * Delegates with highQuality set to true.
     */
    public static Bitmap findThumbBitmap(Context context, char providerType, long imageid, int sampleSize,
                                         long thumbid, Map<View, CacheObj> map, View imageView, boolean genThumbAsNeeded) {
        return findThumbBitmap(context, providerType, imageid, sampleSize, thumbid, map, imageView, genThumbAsNeeded, true);
    }

    /**
     * Decodes the file at the path of the view's track. With sampleSize 1 it passes null options
     * and falls back to the noimgbig resource; a size equal to the standard options' inSampleSize
     * reuses those; any other size gets fresh mutable options. An exception, such as a tag that is
     * not an ImageTrack, leads to generating a thumbnail when genThumbAsNeeded is set.
     */
    public static Bitmap findThumbBitmap(Context context, char providerType, long imageid, int sampleSize, long thumbid,
                                         Map<View, CacheObj> map, View imageView, boolean genThumbAsNeeded,
                                         boolean highQuality) {
        Bitmap bitmap = null;
        BitmapFactory.Options bfo = null;
        if (sampleSize != 1) {
            if (sampleSize == bitmapFactoryStandardOption.inSampleSize)
                bfo = bitmapFactoryStandardOption;
            else {
                bfo = new BitmapFactory.Options();
                bfo.inSampleSize = sampleSize;
                bfo.inDither = false;
                bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bfo.inScaled=false;
                bfo.inMutable = true;
            }
        }
        try {
            ImageTrack track = (ImageTrack)imageView.getTag();
            try {
                if (track.path != null) {
                    File file = new File(track.path);
                    // A missing file is tried only if ImageUtils.recreateThumbs reports success.
                    if (file.exists() || ImageUtils.recreateThumbs(track.imageid, false)) {
                        bitmap = MediaCache.findImage(new File(track.path), bfo);
                    }
                }
            } finally {
                // The finally applies the fallback even when the decode threw, so with sampleSize
                // 1 a null result is replaced by the noimgbig drawable.
                if (bitmap == null && sampleSize == 1) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimgbig);
                }
            }
        } catch (OutOfMemoryError oom) {
            // Out of memory: both memory caches are emptied to free bitmaps before the result is
            // returned.
            flushCache(); /*clear cache to clear some memory*/
            System.gc();
            System.gc();
        } catch (Exception e) {
            Log.e(TAG, "Exception processing imageid=" + imageid);
            e.printStackTrace();
            // Image providers get a thumbnail from the original at a 512 by 512 dp request, other
            // providers the MediaStore MINI_KIND thumbnail; failures here are ignored and leave
            // the result as it was.
            if (bitmap == null && genThumbAsNeeded) {
                try {
                    if (providerType == ImageTrack.CONTENT_PROVIDER_IMAGE)
                    {
                        bitmap = createFromOriginal(context, imageid, SyveRioAndroid.convertDipsToPixels(512),
                                SyveRioAndroid.convertDipsToPixels(512));
                    }
                    else
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                                context.getContentResolver(), imageid, MediaStore.Images.Thumbnails.MINI_KIND, bfo);
                } catch (Exception e2) {}
            }
        }
        return bitmap;

    }

    public static Bitmap fitImageToView(Bitmap bitmap, int smallerDimension, int fixedAxis) {
        return bitmap;
    }
    public static Bitmap fitImageToView(Bitmap bitmap) {
        return bitmap;
    }

    /**
     * Center-crops to the current gallery cell size.
     */
    public static Bitmap cropImageToView(Bitmap bitmap) {
        int imageWidth = SyveRioAndroidUtils.galleryCellWidth();
        int imageHeight = SyveRioAndroidUtils.galleryCellHeight();
        return ImageUtils.centerCrop(TAG,bitmap, imageWidth, imageHeight);
    }

    /**
     * Passes the shorter side as both target sizes to ImageUtils.centerCrop, so a 400 by 300
     * bitmap is requested at 300 by 300.
     */
    public static Bitmap squareImage(Bitmap bitmap) {
        if (bitmap.getWidth() > bitmap.getHeight()) {
            // crop width
            return ImageUtils.centerCrop(TAG, bitmap, bitmap.getHeight(), bitmap.getHeight());
        } else {
            // crop height
            return ImageUtils.centerCrop(TAG, bitmap, bitmap.getWidth(), bitmap.getWidth());
        }
    }

    protected static Bitmap getThumbBitmap(Context context, char providerType, long imageid, int sampleSize,
                                           long thumbid, Map<View, CacheObj> map, View imageView, boolean genThumbAsNeeded,
                                           boolean highQuality) {
        return findThumbBitmap(context, providerType, imageid, sampleSize, thumbid, map, imageView, genThumbAsNeeded,
                highQuality);
    }

    /**
     * Builds a file-cache thumbnail outside the loader threads: findThumbBitmap reads the track
     * from a view tag, so a throwaway View carries it. The result is written to a fresh MediaCache
     * under the encoded id and modification date, then recycled.
     */
    public static void createSyveRioThumb(Long tmpimageid, ImageTrack track) {
        View dummy = null;
        int thumbScale =0;

        Context context = SyveRioAndroid.mContext;
        if (SyveRioAndroid.vmSize >= 24L)
            thumbScale = 6;
        else
            thumbScale = 6;
        final MediaCache mc = new MediaCache(context);
        dummy = new View(context);
        dummy.setTag(track);
        Bitmap bitmap = getThumbBitmap(context, (char)track.providerType, track.imageid, thumbScale, track.thumbid, null, dummy, true, true);
        if (bitmap != null)
        {
            if (track.imageid != -1L)
            {
                long encodeid = MimeType.encodeFileId(track.imageid, (char)track.providerType);
                mc.cacheImage(encodeid, track.dateModified, bitmap);
                SyveRioAndroid.incrementCachedImageCount();
            }
            bitmap.recycle();
        }
    }
    /**
     * Writes the bitmap to the file cache under the encoded id and the track's modification date,
     * and records the time taken.
     */
    public void sendToFileCache(final long encodeid, final ImageTrack track, final Bitmap bitmap) {
        long cache = SyveRioAndroidUtils.perfStart();
        mediaCache.cacheImage(encodeid, track.dateModified, bitmap);
        SyveRioAndroidUtils.perfStop(cache, "save cacheImage");
    }
    /**
     * Loads one track's bitmap and returns true only when the file cache could not supply it or
     * threw IllegalStateException, which callers treat as a request to download. On success the
     * bitmap is cached in memory, written to the file cache when new, and posted to the view if
     * the view still shows this track; a null result from the path branch marks the track loaded
     * and posts null.
     */
    public boolean loadImage(Map<View, CacheObj> map, Long tmpimageid, View tmpimageView, ImageTrack track, boolean download,
                             BitmapFactory.Options bfo) {
        int thumbScale =0;
        Bitmap bitmap = null;
        if (SyveRioAndroid.vmSize >= 24L)
            thumbScale = 6;
        else
            thumbScale = 6;
        // Blacklisted ids are never downloaded, only looked up locally.
        if (blacklist.contains(MimeType.encodeFileId(track.imageid, (char)track.providerType)))
        {
            download = false;
        }

        // A view back in the map has a newer request queued, and an untagged view has nothing to
        // load.
        if (map != null && (map.containsKey(tmpimageView) || tmpimageView.getTag() == null)) {
            return false;
        }
        long encodeid = MimeType.encodeFileId(track.imageid, (char)track.providerType);

        // Already in memory, so there is nothing to do.
        synchronized (imageCache) {
            if (isCached(encodeid)) {
                return false;
            }
        }

        boolean bmInFileCache = false;
        // Path-only tracks (id -1 with a path) and loadAlt tracks are decoded straight from their
        // file.
        if (track.imageid == -1 && track.path!= null || track.loadAlt) {
            // A pooled mutable bitmap is offered as inBitmap; if decoding into it fails, the file
            // is decoded again without it.
            Bitmap newBitmap = freeBitmaps.poll();
            if ((newBitmap != null && newBitmap.isMutable())) {
                bfo.inBitmap = newBitmap;
            }

            try {
                bitmap = MediaCache.findImage(new File(track.path), bfo);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
            finally {
                if (bitmap == null) {
                    bfo.inBitmap = null;
                    bitmap = MediaCache.findImage(new File(track.path), bfo);
                }
            }
            // inBitmap is cleared because bfo is reused by this thread's next decode.
            bfo.inBitmap = null;
        }
        else
        {
            // The view of a recycled track has been released, so the load is abandoned.
            if (track.recycled) {
                return false;
            }
            Bitmap newBitmap = null;
            try {
                newBitmap = freeBitmaps.poll();
                if ((newBitmap != null && newBitmap.isMutable())) {
                    bfo.inBitmap = newBitmap;
                }
                try {
                    // The first lookup has downloading off; only a miss leads to the second call,
                    // which downloads when download is true.
                    bitmap = mediaCache.findImage(encodeid, track.dateModified, false, bfo);
                } catch (IllegalStateException e) {
                } catch (IllegalArgumentException iae) {
                }
                if (bitmap==null) {
                    bfo.inBitmap = null;
                    bitmap = mediaCache.findImage(encodeid, track.dateModified, download, bfo);
                    // A failed download blacklists the id only while the server is reachable, so
                    // misses while offline are retried later. A found image takes the id off
                    // the blacklist.
                    if (bitmap == null && download) {
                        if (ConnectivityTask.isServerAccessible())
                            addBlacklist(encodeid);
                    } else if (bitmap != null) {
                        removeBlacklist(encodeid);
                    }
                    // A miss ends here with true, so the caller can hand the view to a downloader.
                    if (bitmap == null)
                        return true;
                }
                bfo.inBitmap = null;
                if (bitmap == null) {
                    if (blacklist.contains(encodeid)) {
                        return false;
                    }
                    if (track.recycled) {
                        return false;
                    }
                    if ((track.mimeType & ~0x7fff) == 0
                            && ((track.mimeType & 6) <= 0)) {
                        bitmap = findThumbBitmap(context, (char)track.providerType, track.imageid, thumbScale,
                                track.thumbid, map, tmpimageView, true, true);
                        if (bitmap == null && SyncTools.isFileServerId(track.imageid)) {
                            synchronized(SyveRioAndroid.missingImages) {
                                Long missingId = track.imageid;
                                if (SyveRioAndroid.missingImages.contains(missingId) == false) {
                                    if (SyveRioAndroid.missingImages.size() >= 50)
                                        SyveRioAndroid.missingImages.remove(0);
                                    SyveRioAndroid.missingImages.add(missingId);
                                }
                            }
                            if (track.cacheOnly == false && SyveRioAndroid.missingImages.size() == 1) {
                                Intent intent = new Intent("com.syverio.android.mobi.DOWNLOAD_DEVICE_RES");
                                intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID", 0L);
                                LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
                            }
                        }
                    } else if (SyncTools.isFileServerId(track.imageid)) {

                        synchronized(SyveRioAndroid.missingImages) {
                            if (SyveRioAndroid.missingImages.size() >= 50)
                                SyveRioAndroid.missingImages.remove(0);

                            SyveRioAndroid.missingImages.add(Long.valueOf(track.imageid));
                        }
                    }
                } else
                    bmInFileCache = true;
            } catch (IllegalStateException ise) {
                return true;
            }
        }
        // genOnly tracks stop here: the bitmap is recycled and neither cached in memory nor
        // posted.
        if (track.genOnly)
        {
            if (bitmap != null)
                bitmap.recycle();
            return false;
        }
        /* cache the bitmap in memory and, if not there yet, in the file cache */
        boolean cacheit=true;
        if (bitmap == null) {
        } else if (!track.loadAlt) {
            // Only bitmaps that did not come from the file cache and that have a real id are
            // written to it.
            if (bmInFileCache == false && track.imageid != -1)
            {
                sendToFileCache(encodeid, track, bitmap);
            }
        } else {
            cacheit=false;
        }
        // We need to update the view using an UI thread
        if (bitmap != null) {
            // Normal bitmaps with a real id go to imageCache and loadAlt bitmaps to altCache as
            // soft references; path-only bitmaps are not kept in memory.
            if (cacheit && track.imageid != -1) {
                imageCache.put(encodeid, bitmap);
            } else {
                if (track.loadAlt)
                    altCache.put(encodeid, new SoftReference<Bitmap>(bitmap));
            }
            if (track.cacheOnly == false) {
                // Locking the view serializes this check with other loaders finishing for the same
                // view; the bitmap is posted only if the track is not recycled, the view is not
                // queued again and is still tagged with this track. A null map, as for addCache
                // work, skips posting.
                synchronized(tmpimageView) {
                    if (!track.recycled &&
                            map != null && !map.containsKey(tmpimageView) && tmpimageView.getTag() != null) {
                        if (tmpimageView.getTag() != track)
                        {
                            return false;
                        }
                        track.loaded = true;
                        post(tmpimageView, bitmap);
                    }
                }
            }
        } else {
            //This is not a valid image
            track.loaded=true;
            // Posting null clears the view so it does not keep showing a stale image.
            post(tmpimageView, null);
        }
        return false;
    }

}
