package com.syverio.android.mobi.activities;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.media.IImageLoader;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.ImageTrack;

/**
 * Applies a prepared bitmap to an image view as a deferred task. It does nothing if the view has
 * since been bound to a different track.
 */
public class UpdateView implements Runnable {
	public static final String TAG = "UpdateView";

	ImageView iv;
	OverlayImageView ov;
	IImageLoader imageLoader;
	
	Bitmap refBM;
	ImageTrack boundTrack;

	public UpdateView(IImageLoader imageLoader, ImageView iv, Bitmap refBM) {
		this.iv = iv;
		this.boundTrack = iv == null ? null : (ImageTrack)iv.getTag();
		
		if(iv instanceof OverlayImageView){
			this.ov = (OverlayImageView)iv;
		}
		
		this.imageLoader = imageLoader;
		this.refBM = refBM;
	}

	public static void updateView(OverlayImageView ov, ImageTrack imageTrack) {
		// This is false only when ov is null.
		if(ov instanceof OverlayImageView){
			// mime type 2 is video
			if(imageTrack.mimeType == 2)
				ov.setMovieReel(true);
			else
				ov.setMovieReel(false);
			
			ov.setQueued(imageTrack.queued);
		}
	}
	
	@Override
	public void run() {
		if (iv == null) { Log.e(TAG, "iv null"); return; }
		
		ImageTrack imageTrack = (ImageTrack)iv.getTag();
		if (imageTrack == null || !imageTrack.loaded) { return; }
		
		final Bitmap bitmap = this.refBM;
		// The reference is dropped so the task does not keep the bitmap alive after running.
		this.refBM = null;
		
		if(ov != null) {
			// Under the lock, the view's current tag is compared with the track it was bound to
			// when this task was created. A mismatch means the view was reused, and the bitmap
			// must not be shown.
			synchronized(ov) {
				ImageTrack t = (ImageTrack)ov.getTag();
				if (t != boundTrack) { return; }
				
				// For a missing bitmap, only the broken-thumbnail background is set and the image
				// is left as it was.
				if (bitmap == null) {
					if(imageTrack.mimeType == 2){
						iv.setBackgroundColor(SyveRioAndroid.mContext.getResources().getColor(R.color.mh_broken_thumb_background));
					}
					else {
						iv.setBackgroundColor(SyveRioAndroid.mContext.getResources().getColor(R.color.mh_broken_thumb_background));
					}
					
					return;
				}
				
				iv.setBackgroundColor(SyveRioAndroid.mContext.getResources().getColor(R.color.mh_thumb_background));
	
				// Placeholder bitmaps are shown without rotation.
				if(bitmap == ImageLoader.filmstrip || bitmap == ImageLoader.graybox) 
					ov.setOrientation((short)0);
			}
		}

		iv.setImageBitmap(bitmap);

		// for overlay such that we don't crash
		if(ov != null)
			updateView(ov, imageTrack);
	}
}
