/*
 * Loads a bitmap for a media item into a view and fills the supplied matrix so the image fits the
 * generator's width and height. getBitmap tags the view with an ImageTrack, picks the source path,
 * then makes up to three passes. Each pass goes through createOrGetBitmap, whose tries argument
 * raises the sample size. createOrGetBitmap either asks ImageLoader for a thumbnail or decodes the
 * file through the stream opened by setupInputStream. cancel sets the volatile terminate flag and
 * closes that shared stream, so a decode on another thread stops early and a bitmap made after
 * cancellation is recycled.
 */
package com.syverio.android.mobi.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.MediaItem;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;
import com.syverio.android.mobi.utils.ImageUtils;

import fi.bralanor.commons.utils.ExifUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapGenerator implements IBitmapGenerator {
	
	/**
	 * Set by cancel and checked between decode steps; nothing here clears it, so once set the
	 * retry loop in getBitmap no longer runs.
	 */
	protected volatile boolean terminate = false;
	
	protected Context context;
	protected MediaItem mediaItem;
	protected String filepath;
	
	String TAG;
	protected float width;
	protected float height;
	
	/**
	 * The stream currently being decoded: setupInputStream replaces it, createOrGetBitmap closes
	 * and clears it, and cancel may close it from another thread.
	 */
	protected BufferedInputStream is; 
	
	PointF midPoint;
	
	public BitmapGenerator(Context context, String TAG, MediaItem mi, String filepath, float width, float height) {
		this.context = context;
		this.mediaItem = mi;
		this.filepath = filepath;
		this.TAG = TAG;
		
		this.width = width;
		this.height = height;
	}
	
	@Override
	public PointF getMidPoint() {
		return midPoint;
	}
	
	@Override
	public synchronized void cancel() {
		terminate = true;

		if(is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public synchronized BufferedInputStream setupInputStream(String filepath) {
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(filepath), 16 * 1024);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		this.is = is;
		return is;
	}
	
	@Override
	public Bitmap createOrGetBitmap(View myView, boolean canBeThumb, BitmapFactory.Options bfo, int tries, float targetWidth, float targetHeight) {
		Bitmap bm = null;
		
		if(canBeThumb) {
			bm = ImageLoader.findThumbBitmap(context, (char)0, mediaItem.getId(), MediaStore.Images.Thumbnails.MINI_KIND, mediaItem.getThumbId(), null, myView, true);
		} else {
		
			try {
				long imageSize;
				if(!ImageUtils.getImageBounds(filepath, bfo)) {
					return null;
				}
				
				if(terminate) return null;
				
				// Bytes at four per ARGB_8888 pixel, e.g. 4000x3000 gives 48,000,000; used only
				// for the log line.
				imageSize = bfo.outWidth * bfo.outHeight * 4;
				ImageUtils.setMaximumSampleSize(bfo,
						SyveRioAndroid.getDeviceResSize(),
						SyveRioAndroid.getDeviceResSize(),
						SyveRioAndroid.vmSize >= 32L);
				// Each retry adds 2^tries on top of the size just set: if it was 2, the second
				// pass (tries=1) decodes at 4 and the third at 6.
				if (tries > 0) {
					bfo.inSampleSize += (1 << tries);
				}
				
				Log.i(TAG, "ImageSize=" + imageSize + ", sample=" + bfo.inSampleSize + ", tries=" + tries);
				
				String.format("width=%d, height=%d, scale=%2.1f, sample %d",
						bfo.outWidth,
						bfo.outHeight,
						SyveRioAndroid.SCALE,
						bfo.inSampleSize);
				
				//setup thumb input stream
				setupInputStream(filepath); 
				if(is == null)
					return null;
				
				// Checked again because cancel may run while the stream opens; a bitmap decoded
				// after cancellation is recycled so its memory is freed instead of returned.
				if(!terminate)
					bm = BitmapFactory.decodeStream(is, null, bfo);
				if(bm != null) {
					if(terminate) {
						bm.recycle();
						bm = null;
					}
				}
			} catch(OutOfMemoryError e) {
				// Leaves bm null, so the loop in getBitmap tries again with a larger sample.
				System.gc();
			} catch(Exception e) {
				Log.e(TAG, "IO Error: " + e.getMessage());
			}
			
			// Closed and cleared here so a later cancel does not touch a finished stream.
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				is = null;
			}
		}
		return bm;
	}
	
	@Override
	public Bitmap getBitmap(View myView, MediaItem mi, Matrix m, boolean getThumb) {
		// These options are reused across retries; inScaled false stops density scaling from
		// changing the decoded pixel size.
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inDither = false;
		bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bfo.inScaled = false;
		bfo.inSampleSize = 1;
		Bitmap bm = null;
		
		long dateTaken = mi.getDateTaken();
		
		SyveRioStorage ei = SyveRioStorage.getInstance(context);
		ImageTrack track = new ImageTrack();
		
		synchronized (track) {
			track.imageid = mi.getId();
			track.loaded = false;
			track.recycled = false;
			track.date = dateTaken;
			// A provisional path; each pass of the loop overwrites it with the file actually used.
			track.path = ei.getImageAltDir()+mi.getId();
			track.providerType = mi.getProviderType();
			track.mimeType = mi.getMtype();
			track.orientation = mi.getOrientation();
			track.hasGeo = false;
			track.cacheOnly = false;
			track.genOnly = false;
			track.selected = 0;
			track.uploaded = false;
			track.queued = false;
			track.dateModified = mi.getDateModified();
			track.cb = null;
		}
		
		myView.setTag(track);
		int tries = 0;
		
		float width = this.width;
		float height = this.height;
		
		MediaItem media = mi;
		boolean altExists = mi.getMediaItem().isAltCached();
		String path = null;
		// Thumbnail requests prefer the cached alternate file, then the thumb path; full requests
		// use the full path.
		if(getThumb) {
			if(altExists)
				path = media.getAltFile();
			else
				path = media.getThumbPath(true);
		} else {
			path = media.getPath(true);
		}
		
		// A missing or null path breaks out at once, so no pass is spent on a file that does not
		// exist.
		while(tries < 3 && bm == null && !terminate) {
			
			filepath = path;
			if(filepath == null || !(new File(filepath)).exists()) {
				break;
			}
			track.path = filepath;
			// Keeps the low 15 bits as the type, e.g. a value of 0x8004 masks to 4 and takes the
			// raw branch.
			short mediaType = (short) (media.getMtype() & 0x7FFF);
			String.format("setupView: mediaType = %d", mediaType);
			
			switch(mediaType) {
				case 4: // raw file
					// look for jpeg
					String rawPath = null;
					// high bits set mean the item is queued
					if((mi.getMtype() & ~0x7FFF) == 0) {
						bm = ImageLoader.findThumbBitmap(context, (char)mi.getProviderType(), mi.getId(), MediaStore.Images.Thumbnails.MINI_KIND, mi.getThumbId(), null, myView, false, true);
						
						if(bm == null && filepath != null) {
							long mediaId = mi.getId();
							rawPath = SyveRioMediaInfo.getRawFullImage(mediaId);
							if(rawPath != null && !(new File(rawPath).exists())) {
								rawPath = null;
							} else {
								Log.i(TAG, "grabbing file: " + rawPath);
								filepath = rawPath;
								
							}
						}
					}
					
					if(terminate && bm != null) {
						bm.recycle();
						bm = null;
						return null;
					}
					
					// With no thumbnail and no companion JPEG, the gray placeholder is fitted and
					// the switch ends; a found rawPath falls through and decodes that JPEG.
					if(bm == null && rawPath == null) {
						bm = ImageLoader.graybox;
					} 
					
					if(rawPath == null) {
						RectF rv = new RectF(0, 0, bm.getWidth(), bm.getHeight()); 
						
						ImageUtils.fitMatrixToBounds(width, height, width, height, bm, m, 0, null, midPoint);
						break;
					}
					//use jpeg, falls into the image handler
				case 1:
				case 2:
				case 8:
				case 16:
					// look for orientation, switch h/w if necessary
					try {
						int degrees = 0;
						// Type 2 skips the EXIF read and keeps 0 degrees.
						if(mediaType != 2) {
							degrees = ExifUtils.getOrientation(filepath);
						}

						// For 90 or 270 degrees the target is swapped, e.g. width 1080 and height
						// 1920 give destWidth 1920 and destHeight 1080.
						float destHeight = (degrees == 90 || degrees == 270) ? width : height;
						float destWidth = (degrees == 90 || degrees == 270) ? height : width;

						if(filepath != null) {
							ImageUtils.getImageBounds(mi.getPath(), bfo);
							// Caps each target side at 2048 before the sample size is chosen.
							ImageUtils.setMaximumSampleSize(bfo, Math.min(destWidth, 2048), Math.min(destHeight, 2048), false);
							
							if(terminate) {
								return null;
							}
							
							// Small views such as 320x240 take the thumbnail path; larger ones
							// decode the file itself.
							if(getThumb || (width < 480.0f && height < 480.0f)) {
								bm = createOrGetBitmap(myView, true, bfo, tries, destWidth, destHeight);
							} else {
								bm = createOrGetBitmap(myView, false, bfo, tries, destWidth, destHeight);
							}
							
							if(terminate) {
								if(bm != null)
									bm.recycle();
								return null;
							}
							
							// A null result leaves bm null, so the loop runs another pass with
							// tries one higher.
							if(bm == null) {
								String.format("bm null, reduce and retry: %d", tries);
							}
							else if(bm != null) {
								if(bm == null)
									bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_image);
							
								ImageUtils.fitMatrixToBounds(width, height, width, height, bm, m, degrees, null, midPoint);
								
								ImageUtils.calcCenterCrop(destWidth, bm.getWidth(), destHeight, bm.getHeight());
							}
						}
					} catch (OutOfMemoryError e) {
						System.gc();
					}
					break;
				default:
					break;
			}
			tries ++;
		}
		
		return bm;
	}
}
