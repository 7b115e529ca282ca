package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.MediaItem;
import com.syverio.android.mobi.media.BitmapGenerator;
import com.syverio.android.mobi.media.IBitmapGenerator;
import com.syverio.android.mobi.services.SyncTools;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.ImageUtils;

import java.io.File;

/**
 * <p>
 * THIS COMPONENT simply takes ownership of the ongoing generation of a bitmap for a specific view.
 * If the grabber is interrupted, the generated bitmap is recycled before being handed to the listener.
 * </p>
 */
public class ImageGrabber extends Thread {
	public interface GrabberListener {
		public void onImageLoaded(Bitmap bm, Matrix matrix, PointF midPt);
	}
    private final static String TAG = "ImageGrabber";
	View myView;
	Matrix matrix;
	int targetWidth;
	int targetHeight;
    GrabberListener listener;
    MediaItem mediaItem;
    IBitmapGenerator bmGen;
    /**
     * Volatile because interrupt() sets this from another thread while run() reads it on the
     * grabber thread.
     */
    volatile boolean terminate = false;
    boolean hires = false, download = false;
    Context context;
    SyveRioStorage storage;
    
    public void setImageInfo(Context context, View thisView, MediaItem mi, Matrix m) {
    	myView = thisView;
    	mediaItem = mi;
    	matrix = m;
    	this.context = context;
    }
    
    /**
     * Subclasses can override this to supply a different IBitmapGenerator; the source path here is
     * taken from mediaItem.getPath().
     */
    protected IBitmapGenerator getBitmapGeneratorInstance(Context context, String tag, MediaItem mediaItem, String cacheFilePath, float w, float h) {
    	return new BitmapGenerator(context, tag, mediaItem, mediaItem.getPath(), w,h);
    }

    public void setTargetSize(float w, float h) {
    	// The cast truncates toward zero, so a width of 480.9 becomes 480.
    	targetWidth = (int)w;
    	targetHeight = (int)h;
    }
    
    public void setGrabberListener(GrabberListener lis) {
    	listener = lis;
    }

    /** <p>HiRes actively indicates (up to) device-resolution bitmap is required.</p>
     * @param hires 
     */
    public void setHiRes(boolean hires) {
    	this.hires = hires;
    }
    
    /** <p>If download is TRUE, we'll download a missing hi-res file on the fly ourself instead of requesting it.</p>
     */
    public void setDownload(boolean download) {
        this.download = download;
    }
    
	@Override
	public void interrupt() {
		// bmGen is still null if the interrupt arrives before step 4; then only the terminate flag
		// makes run() drop the result.
		super.interrupt();
		if(bmGen!=null) bmGen.cancel();
		terminate = true;
	}

	/** <p>Fetches missing files if needed, generates the bitmap for myView and always reports
	 * the result (or null) to the listener.</p>
	 */
	@Override
	public void run() {
		// Both start null so the finally block reports null when myView is null, when run()
		// returns early, or when an exception escapes.
		Bitmap bm = null;
		PointF midPt = null;
		try {
    		if(myView!=null) {
                // 1) gets parameters (mostly for local usage)
                BasicMediaItem bmediaItem = mediaItem;
                fi.bralanor.commons.media.MediaItem mm = bmediaItem.getMediaItem();
                 File thmFile = new File(mm.getThumbnailFile());
                
                // 2) download a missing thumbnail only if we're not doing hi-res
                if(!hires && !thmFile.exists()) {
                    // Only ids above 2000000000 are fetched here; for lower ids a missing
                    // thumbnail is left as is.
                    if (mediaItem.getId() > 2000000000L) {
                        String v = "download file: " + mediaItem.getId();
                        // we have to grab the file using our own methods                        
                        storage = SyveRioStorage.getInstance(context);
                        downloadImage(mediaItem, mediaItem.getSignature(), mediaItem.getFlags(), matrix, 0);
                    }
                }
                // 3) Local files for hi-res
                else if (hires) {
                    // is there a hi-res file?
                    File device = new File(mm.getDeviceResFile());
                    if(!device.exists()) {
                        String v = "No hi-res, download " + download;
                        // Returning here still runs the finally block, so the listener gets a null
                        // bitmap.
                        if(terminate) return;
                        if (mediaItem.getId() > 2000000000L) {
                            // With download set, the device-res file is fetched synchronously on
                            // this thread; otherwise a broadcast asks for it and this run goes on
                            // without it.
                            if(download) {
                                downloadImage(mediaItem, mediaItem.getSignature(), mediaItem.getFlags(), matrix, 2);
                            }
                            else {
                                // requesting download of file via Intent
                                requestDeviceRes(mediaItem.getId());
                            }
                        }
                        else {
                            // recreate the local thumbnails
                            ImageUtils.recreateThumbs(mm, false);
                        }
                    }
                }
                // 4) Now, go for the image itself.
    			bmGen = getBitmapGeneratorInstance(context, "ImageGrabber", 
                    mediaItem, 
                    mediaItem.getPath(), 
                    targetWidth, targetHeight);
                // The last argument is true exactly when hi-res was not requested.
                bm = bmGen.getBitmap(myView, mediaItem, matrix, hires == false);
                midPt = bmGen.getMidPoint();
    		}
		}
		finally {
    		// An interrupted grab recycles its bitmap and hands null to the listener, so listeners
    		// must accept a null bitmap.
    		if(terminate==true) {
				if(bm!=null) bm.recycle();
				bm = null;
    		}
        	if(listener!=null) 
        		listener.onImageLoaded(bm, matrix, midPt);
		}
	}

    /** <p>Downloads the thumbnail (type 0), alt (type 1) or device-res (other types) image of the current media item.</p>
     */
    protected void downloadImage(MediaItem mediaItem, String signature, long flags, Matrix m, int type) {
        // Storage is fetched lazily, so this method also works when called outside run().
        if(storage == null) storage = SyveRioStorage.getInstance(context);
        SyncTools tools = new SyncTools(storage);
        File f = null;
        switch(type) {
        case 0:
            // Each download allocates its own 16384-byte buffer.
            f = tools.downloadThumbFile(this.mediaItem.getMediaItem(), SyveRioAndroidConstants.THUMB_SIZE, new byte[16384]);
            break;
        case 1:
            f = tools.downloadAltImage(this.mediaItem.getMediaItem(), 1024, new byte[16384]);
            break;
        default:
        {
            String v = "Download dev-res " + this.mediaItem.getId() + " " + this.mediaItem.getMediaItem().getDeviceResFile();
            SyncTools.DownloadResult r = tools.downloadDeviceResWithResult(this.mediaItem.getMediaItem(), new byte[16384]);
            // apparently success
            if(r!=null) f = r.file;
            break;
        }
        }
        if(f==null) {
            String v = "Failed to download " + ((type==1)?"alt":((type==0)?"thumb":"dev")) + " res";
        }
        // Thumbnail and alt downloads are always followed by a device-res request, even when the
        // download returned null; a device-res download sends no request.
        if(type==0 || type==1) 
            requestDeviceRes(this.mediaItem.getId()); // always get devres
    }

    /** <p>Broadcasts a local request to download the device-res file.</p>
     * @param fileId
     */
    protected void requestDeviceRes(long fileId) {
        Intent intent = new Intent("com.syverio.android.mobi.DOWNLOAD_DEVICE_RES");
        intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID", fileId);
        // The broadcast goes through the application context in SyveRioAndroid.mContext, not the
        // grabber's context, and stays within the app process.
        LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
    }
    
}
