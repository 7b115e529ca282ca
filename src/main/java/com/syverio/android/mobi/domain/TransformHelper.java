/*
 * Rotates a batch of media-library images by 90 degrees on a background task, one item at a time.
 * The caller sets the file ids, the transform type and an optional listener, then calls start. The
 * task turns the ids into library items and picks a source file for each: the original, the
 * device-res copy or the alt copy. A thumbnail-only item is instead rotated through the server
 * API. Each file is rotated into a temp file, EXIF data is rewritten, and the temp file is moved
 * into place. The caches, thumbnails, notifications and sync are then refreshed, and the listener
 * hears the result for each item and once at the end.
 */
package com.syverio.android.mobi.domain;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.utils.ExifWriter;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.ImageUtils;
import com.syverio.android.mobi.utils.JpegTools;

import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.domain.FileInfo;
import fi.bralanor.api.services.IFilesService;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.ExifData;
import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the batch inputs and the last error code; the inner task reads and writes these fields
 * while it runs.
 */
public class TransformHelper {
	public static final String TAG = "TransformHelper";
	
	/**
	 * Result codes returned by transformItem and passed to onTransformError; zero is success and
	 * failures are negative.
	 */
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_NO_ORIGINAL_OR_DEVICE_RES = -1;
	public static final int ERROR_COPYING_FILE = -2;
	public static final int ERROR_BAD_IMAGE = -3;
	public static final int ERROR_TEMP_FILE = -4;

	
	/**
	 * Per-item callbacks are made from doInBackground, so on the AsyncTask worker thread.
	 * onComplete or onCanceled is made once from onPostExecute, on the main thread.
	 */
	public interface TransformListener {
		public void onTransformComplete(MediaItem item, boolean copy);
		public void onTransformError( MediaItem item, int errorCode );
		public void onComplete();
		public void onCanceled(String userCancelled);
	}

	/**
	 * Only the two rotations run; setTransform throws for crop, and start maps left to -90 degrees
	 * and right to +90.
	 */
	public enum TransformType {
		TRANSFORM_ROTATE_LEFT,
		TRANSFORM_ROTATE_RIGHT,
		TRANSFORM_CROP
	}
	
	/**
	 * Replaced in full by convertFilesToMediaItems when the task runs, so items given through
	 * addItem or setItems are dropped once start is called.
	 */
	List<MediaItem> itemsToTransform = new ArrayList<MediaItem>();
	/**
	 * Library ids to transform; start throws if this was not set.
	 */
	List<Long> files;
	
	Context context;
	/**
	 * Last failure code set by transformItem; it is not reset between items.
	 */
	int errorCode;
	String errorMessage;
	/**
	 * Read only in onPostExecute, so it changes the final callback and does not stop items that
	 * are still being processed.
	 */
	boolean terminated=false;
	
	TransformListener transformListener = null;
	TransformType transformType = TransformType.TRANSFORM_ROTATE_LEFT;
	
	public TransformHelper(Context context) {
		this.context = context;
	}
	
	public void addItem( MediaItem item ) {
		itemsToTransform.add(item);
	}
	
	public void setItems( List<MediaItem> items ) {
		this.itemsToTransform = items;
	}
	
	// items must be already stored in the media library
	public void setFiles( List<Long> files ) {
		this.files = files;
	}
	
	/**
	 * Mark transformer as terminated. Completion is then reported as canceled.
	 */
	public void terminate() {
		this.terminated = true;
	}
	
	public void setTransformListener( TransformListener tl )
	{
		this.transformListener = tl;
	}

	/**
	 * The type is stored before the crop check, so after the exception the field still holds
	 * TRANSFORM_CROP.
	 */
	public void setTransform( TransformType ttype, Object[] params )
	{
		transformType = ttype;
		if(transformType == TransformType.TRANSFORM_CROP)
		{
			throw new IllegalArgumentException("Crop not supported");
		}
	}
	
	/**
	 * Looks up each id in the media library and quietly skips ids that return no item, so the list
	 * can be shorter than files.
	 */
	protected void convertFilesToMediaItems()
	{
		MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
		itemsToTransform = new ArrayList<MediaItem>(files.size());
		for(Long l: files)
		{
			MediaItem item = mediaLib.getMediaItem(l.longValue());
			if(item != null)
				itemsToTransform.add(item);
		}			
	}
	
	/**
	 * Each call builds and runs a new AsyncTask; anything other than ROTATE_LEFT (in practice
	 * ROTATE_RIGHT) gives +90 degrees, and copy is always passed as false.
	 */
	public void start()
	{
		if(files == null)
			throw new IllegalStateException("List of files must be set");

		PerfTransformTask task = new PerfTransformTask();
		task.setTaskInfo((transformType==TransformType.TRANSFORM_ROTATE_LEFT) ? -90 : 90, false);
		task.execute();
	}
	
	class PerfTransformTask extends AsyncTask<Object, Void, Integer>
	{
		/**
		 * Signed rotation in degrees, -90 or 90 as set by start.
		 */
		int degrees;
		boolean copy = false;
				
		public void setTaskInfo(int degrees, boolean copy ) {
			this.degrees = degrees;
			this.copy = copy;
		}
		
		/**
		 * Inserts a row for dest into the external images content provider. DATE_TAKEN is in
		 * milliseconds: a taken time of 1,500,000,000 s becomes 1,500,000,000,000 ms. When the
		 * item has no taken time (zero), the file's modified time shifted by the default time zone
		 * offset is used instead.
		 */
		private void addToMediaStore(String dest, MediaItem mediaItem) {
			File f = new File(dest);
			
	        ContentValues values = new ContentValues();

	        values.put(MediaStore.Images.Media.DISPLAY_NAME, f.getName());
	        values.put(MediaStore.Images.Media.DESCRIPTION, "Effortlessly uploaded by Eye-Fi");
	        values.put(MediaStore.Images.Media.TITLE, f.getName());
	        long timestamp = Calendar.getInstance().getTime().getTime();
	        values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
	        values.put(MediaStore.Images.Media.SIZE, f.length());
	        Double lat = mediaItem.getLatitude();
	        Double lng = mediaItem.getLongitude();
	        if(lat != null && lng != null) {
		        values.put(MediaStore.Images.Media.LATITUDE, lat);        
		        values.put(MediaStore.Images.Media.LONGITUDE, lng);
	        }
			long dateTime = mediaItem.getDateTimeTaken() * 1000;
			if(dateTime == 0) {
				dateTime = new File(dest).lastModified();
				dateTime += TimeZone.getDefault().getOffset(dateTime);
			}
	        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTime);
	        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

	        Uri url = SyveRioAndroid.mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		
		/**
		 * Registers dest as a new library item and queues it for upload. Reading the image bounds
		 * must succeed and a signature must be computed (with 256 * 1024 passed as the size
		 * argument), otherwise it only logs. The new item is then read back by that signature to
		 * build thumbnails, count storage and store the EXIF JSON.
		 */
		private void addToMediaLibrary(String dest, MediaItem mediaItem) {
			File mediaFile = new File(dest);

			BitmapFactory.Options bfo = new BitmapFactory.Options();

			if (!ImageUtils.getImageBounds(dest, bfo)) {
				Log.e(TAG, "Out of memory");
			}
			else {				
				Double lat = mediaItem.getLatitude();
				Double lng = mediaItem.getLongitude();
				
				String sig = null;
				try {
					sig = MediaFileInfo.computeFileSignature(mediaFile.getAbsolutePath(), 256 * 1024);
				}
				catch(Exception e) {
					e.printStackTrace();
				}

				if (sig == null) {
					Log.e(TAG, "Compute of signature failed for file: " + mediaFile.getName());
				} else {
					// Unlike addToMediaStore, the library keeps seconds, so the zone-shifted
					// fallback in milliseconds is divided by 1000.
					long dateTime = mediaItem.getDateTimeTaken();
					if(dateTime == 0) {
						dateTime = mediaFile.lastModified();
						dateTime += TimeZone.getDefault().getOffset(dateTime);
						dateTime /= 1000; // the library keeps taken times in seconds
					}
					MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
					
					try {
					mediaLib.addMediaItem(mediaFile.getAbsolutePath(), dateTime, sig, null, lat, lng, bfo.outWidth, bfo.outHeight, false, mediaFile.getName());
					MediaItem mediaItem1 = mediaLib.getMediaItem(sig);
					ImageUtils.generateThumbs(mediaFile.getAbsolutePath(), mediaItem1);					
					SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
					st.addStorage(mediaFile.length());
					
					String jsonStr = ExifUtils.createDBInfo(null, mediaFile.getAbsolutePath());

					if(jsonStr != null && !"{}".equals(jsonStr)) {
						try { 
							mediaItem1.setAttr(jsonStr);
						}
						catch(ModelException me) {
							Log.e(TAG, "Unable to save json exif attributes: " + me.getMessage());
						}
					}
					
					SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
					String macAddress = prefs.getString("storedMac", "");
					// Upload queueing and the upload-session broadcast happen only when the app is
					// registered; the DAO is opened and closed here for each file.
					if(!SyveRioAndroid.unregistered) {
						IServerUploadDao serverUploadDao = new SqlServerUploadDao();
						serverUploadDao.initialize(SyveRioAndroid.mContext);		
						List<Integer> flags = Arrays.asList(new Integer[]{-4});
						serverUploadDao.addUpload(
								mediaItem1.getId(),
								flags,
								mediaItem1.getType(),
								"",
								0,
								4,
								macAddress,
								mediaFile.getAbsolutePath(),
								null,
								null,
								null,
								0,
								0,
								mediaItem1.getDateTimeTaken(),
								mediaItem1.getSignature()
								);
						serverUploadDao.close();

						Intent intent = new Intent();
						intent.setAction("com.syverio.android.mobi.SYVERIO_INITIATE_UPLOAD_SESSION");
						LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);						
					}
					} catch (ModelException me) {
						Log.e(TAG, "Error adding media item: " + me.getMessage());
					}
				}
			}
		}
		
		/**
		 * Rewrites the width, height and "WxH" size keys inside the item's stored EXIF JSON, for
		 * example 3000 and 4000 give "3000x4000". Empty or "{}" attributes are left alone, and
		 * JSON or model errors are only logged.
		 */
		public void updateImageSize(MediaItem mediaItem, int newWidth, int newHeight) {
			String attrs = mediaItem.getAttr();
			if(attrs != null && !"{}".equals(attrs)) {
				JSONObject json = null;
				try {
					json = new JSONObject(attrs);
					json.put("ExifIFD:ExifImageWidth", newWidth);
					json.put("ExifIFD:ExifImageLength", newHeight);
					json.put("Composite:ImageSize", String.valueOf(newWidth) + "x" + String.valueOf(newHeight));
					mediaItem.setAttr(json.toString());
				}
				catch(JSONException je) {
					Log.e(TAG, "Json error updating image size");
				}
				catch(ModelException me) {
					Log.e(TAG, "model error updating image size");					
				}
			}
		}
		
		/**
		 * Writes basic EXIF tags into filepath, using the pixel size read from that same file.
		 * That is why it is called on the rotated temp file: there it records the new, swapped
		 * dimensions.
		 */
		private void updateExifProperties(String filepath, MediaItem mediaItem) {
			int imageWidth = 0;
			int imageHeight = 0;
			String exifDT = null;
			
			File mediaFile = new File(filepath);
			
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			bfo.inScaled = false;
			bfo.inDither = false;
			bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
			if(ImageUtils.getImageBounds(filepath, bfo)) {
				imageWidth = bfo.outWidth;
				imageHeight = bfo.outHeight;
			}
			else {
				Log.e(TAG, "Unable to get image bounds");
			}
			
			ExifInfo exif = null;			

			// The extractor reads the file only for ids below 2000000000 that have an original
			// path; otherwise, or if that gives null, the EXIF is rebuilt from the item's stored
			// JSON attributes plus its latitude and longitude.
			if(mediaItem.getId() < 2000000000L && mediaItem.getOriginalFile() != null) {
				exif = ExifUtils.createExifFromExtractor(filepath);
			}
			if(exif == null && mediaItem.getAttr() != null) {
				try {
					CircAttributes attrs = new CircAttributes(mediaItem.getAttr());
					MediaFileInfo mfi = new MediaFileInfo();
					mfi.lat = mediaItem.getLatitude();
					mfi.lng = mediaItem.getLongitude();
					exif = attrs.getAsExifInfo(mfi);
					if(exif != null) {
						exif.setMediaName(mediaItem.getName());
					}
				}
				catch (IllegalArgumentException iae) {
					iae.printStackTrace();
				}
			}
			// Date order: EXIF DateTimeOriginal first, then the item's taken time (seconds times
			// 1000 to milliseconds), and last the file's modified time.
			if(exif != null) {
				// two sources: 1. ExifUtils.createExifFromExtractor(filepath)
				// 2. exifInfo created from json from circ sync
				if(exif.getDateTimeOriginal() != null) {
					exifDT = exif.getDateTimeOriginal();
				}
				else if(mediaItem.getDateTimeTaken() != 0){
					exifDT = ExifUtils.convertToExifDateTimeString(mediaItem.getDateTimeTaken()*1000);
				}
			}
			else {
				// give up
				exif = new ExifInfo();
			}

			if(exifDT == null) {
				exifDT = ExifUtils.convertToExifDateTimeString(new File(filepath).lastModified());
			}
			// Write exif
  	    	ExifData exifData = new ExifData();
  	    	Double aperture = exif.getApertureValue();
  	    	Double shutterSpeed = exif.getShutterSpeedValue();
  	    	Double focalLength = exif.getFocalLength();
  	    	Integer iso = exif.getIsoValue();
  	    	Integer orientation = null;
  	    	Short ori = exif.getOrientation();
  	    	if(ori != null)
  	    		orientation = ori.intValue();
 	    	
 	    	ExifWriter exifWriter = new ExifWriter(new File(filepath));
	    	boolean bRet = exifWriter.setExifBasics(
	    			true,
	    			exifDT,
	    			exif.getMake(),
	    			exif.getModel(),
	    			imageWidth, imageHeight, aperture, focalLength, shutterSpeed, iso, orientation);
		}
		
		/**
		 * Asks the files service to rotate the item on the server by degrees without copying. It
		 * returns false if the request JSON cannot be built or the response reports an error.
		 */
		protected boolean apiRotateImage(MediaItem mediaItem) {
			boolean ret = false;
			
			
			SyveRioAndroid app = (SyveRioAndroid)SyveRioAndroid.mContext;
			
			ISyveRioService apiService = app.getApiService();			// interface to api service
			IFilesService fileService = apiService.getFilesService();
			
			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("fileId", mediaItem.getId());
				requestJson.put("rotation", degrees);
				requestJson.put("copy", false);
			}
			catch(JSONException je) {
				je.printStackTrace();
				return ret;
			}
			
			FileInfo finfo = fileService.rotate( mediaItem.getId() , requestJson);
			if ( !finfo.hasError() ) {
				ret = true;
			} 		
			return ret;			
		}

		
		/**
		 * Rotates one item and returns ERROR_SUCCESS or a negative error code. It picks the source
		 * file, rotates it into a temp file, moves the result to its target and then refreshes
		 * caches in the finally block.
		 */
		protected int transformItem(MediaItem mediaItem) {
			String filenameAddition="";
			boolean newFile = false;
			boolean modifiedFile = false;
			boolean originalImage = false;
			boolean thumbnailImage = false;
			
			String alt = mediaItem.getAltFile();
			String devRes = mediaItem.getDeviceResFile();
			String orig = mediaItem.getOriginalFile();

			String selectedSource = null;
			
			// decide where to get the source... original needs to be checked if it exists
			SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
			// An existing original is rotated in place. From KitKat on this needs an editable
			// path; otherwise the cached device-res file is used and the output name gets an extra
			// ".jpg".
			if(orig != null && new File(orig).exists()) {
				// from KitKat on, the original is edited in place only if its path is editable,
				// otherwise a copy is made from the device res file
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if(st.editablePath(orig)) {
						selectedSource = orig;
						originalImage = true;
					}
					else {
						if (mediaItem.isDeviceResCached()) {
							selectedSource = devRes;
						}
						filenameAddition = ".jpg";
					}
				}
				else {
					selectedSource = orig;
					originalImage = true;		
				}
				
			} else {
				if (mediaItem.isDeviceResCached()) {
					selectedSource = devRes;
				}
				filenameAddition = ".jpg";
			}

			// With no local source, items with ids above 2000000000 fall back to the alt file, or
			// to a server-side rotation when only a thumbnail is cached. The server path returns
			// at once and skips the file handling below.
			if(selectedSource == null) {
				if(mediaItem.getId() > 2000000000L) {
					if(mediaItem.isAltCached()) {
						selectedSource = alt;
						filenameAddition = ".jpg";
					} else if (mediaItem.isThumbnailCached()) {
						if(this.apiRotateImage(mediaItem)) {
							SyveRioAndroid.doPushPull(10);
							ImageLoader.flushImage(mediaItem.getId());
							return 0;
						}
						else {
							Log.e(TAG, "API call failed");
							return -1;
						}
					}
				}
				else {
					// original or device res must be valid for transform of partner media item
					Log.e(TAG, "Invalid media item files, exit worker");
					errorCode = ERROR_NO_ORIGINAL_OR_DEVICE_RES;
					return errorCode;
				}
			}
						
			// An id above the threshold with neither alt nor thumbnail cached still has a null
			// source, so it reaches the else branch and fails with
			// ERROR_NO_ORIGINAL_OR_DEVICE_RES.
			if(selectedSource != null && new File(selectedSource).exists()) {
				File selectedFile = new File(selectedSource);
				File destFile = selectedFile;
				String newTransformName = selectedFile.getName() + filenameAddition;
				
				// Unique output path in the image dir, named after the source plus
				// filenameAddition; it is used as the target for non-original sources and as the
				// fallback when moving fails.
				String destination = st.getUniqueFile(st.getImageDir(), newTransformName);
				MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
				int rc;

				// always save time to restore later
				long lastModified = selectedFile.lastModified();
				
				try {
					if(degrees != 0) {		
						// The rotation always writes to a separate temp file first, so the source
						// is not touched unless the rotation succeeds.
						String tempDest = st.getUniqueFile(st.getMediaTempDir(), new File(destination).getName());
						if(tempDest == null) {
							Log.e(TAG, "Failure to alloc new file");
							errorCode = ERROR_TEMP_FILE;
							return errorCode;
						}
						
						JpegTools jpegTools = new JpegTools();

						if(!originalImage) {
							updateExifProperties(selectedSource, mediaItem);
						}

						// ExifUtils.rotateImage reports success with a positive value and
						// JpegTools.rotate with zero, so the first result is mapped to 0 or -1 so
						// both paths can be checked as rc == 0.
						if(originalImage) {
							rc = ExifUtils.rotateImage(selectedSource, tempDest, degrees);
							if(rc > 0) rc = 0;
							else rc = -1;
						}
						else {
							// rotate from source to dest
							
							rc = jpegTools.rotate(selectedSource, tempDest, degrees);
						}
						
						if( rc == 0) {
							File monitorFile = new File(tempDest);
							if( !copy ) {
								int udegrees = Math.abs(degrees);
								// For a quarter turn the stored size is passed with height and
								// width swapped, so a 4000x3000 item is stored as 3000x4000. The
								// EXIF JSON then gets the updated values; a zero dimension skips
								// this step.
								if((udegrees == 90 || udegrees == 270) && !thumbnailImage &&
									mediaItem.getHeight() != 0 && mediaItem.getWidth() != 0) {
									mediaItem.updateImageInfo(mediaItem.getHeight(), mediaItem.getWidth(), mediaItem.getEncodedFacePt());
									updateImageSize(mediaItem, mediaItem.getWidth(), mediaItem.getHeight());
								}
								if(!originalImage)
									destFile = new File(destination);
							}
								
							if(!originalImage && !thumbnailImage) {
								updateExifProperties(monitorFile.getAbsolutePath(), mediaItem);
							}
							
							// An original overwritten in place gets its stored signature
							// recomputed from the rotated temp file before the move.
							if(!copy && originalImage) {
								mediaItem.updateFileSignature(tempDest);	// re-sign
							}
							
							// preserve last modified on success
							monitorFile.setLastModified(lastModified);

							// Originals move back over the source file and other sources move to
							// destination. If the first move fails, destination is tried instead.
							// If that also fails, the method returns ERROR_COPYING_FILE only when
							// logged out; when logged in it goes on with destFile unchanged.
							if( !SyveRioAndroidUtils.safeMoveFile(monitorFile, destFile)) {
								Log.e(TAG, "Move failed!! Make copy");
								if( !SyveRioAndroidUtils.safeMoveFile(monitorFile, new File(destination)) ) {
									if(!SyveRioAndroid.isLoggedIn()) {
										errorCode = ERROR_COPYING_FILE;
										return errorCode;
									}
								}
								else {
									destFile = new File(destination);
								}
							}
							
							// preserve last modified on success
							try {
								destFile.setLastModified(lastModified);
							}
							catch(java.lang.SecurityException se) {
								Log.e(TAG, "Unable to modify file lastModified date due to security");
							}

							// Set only after a successful rotate and move, so early error returns
							// leave it false and the finally block skips the cache refresh.
							modifiedFile = !copy;
						}
						else {
							Log.e(TAG, "Failure to rotate: " + rc);
							errorCode = ERROR_BAD_IMAGE;
							return errorCode;
						}
						// The library rotation is recorded when logged in.
						if(SyveRioAndroid.isLoggedIn() && !copy && !thumbnailImage) {
							mediaLib.rotate(mediaItem.getId(), degrees, false);
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace(System.err);
					errorCode = ERROR_BAD_IMAGE;
					return errorCode;
				}
				finally {
					
					if(newFile) {
						addToMediaStore(destination, mediaItem);			
						addToMediaLibrary(destination, mediaItem);
						SyveRioAndroid.doPushPull(100);
					}
					// After an in-place change of the original, cached media is deleted and
					// thumbnails are rebuilt. The image is flushed, the media scanner is told so
					// other apps see the new pixels, and the update is announced and synced.
					if(modifiedFile && originalImage) {
						MediaCache mediaCache = new OnlineMediaCache(SyveRioAndroid.mContext);
						mediaCache.deleteMedia(mediaItem.getId());
						ImageUtils.generateThumbs(destFile, mediaItem);
						ImageLoader.flushImage(mediaItem.getId());
						// inform other apps
						MediaScannerConnection.scanFile(context,
								new String[]{destFile.getAbsolutePath()}, null,
								new MediaScannerConnection.OnScanCompletedListener() {
							
							public void onScanCompleted(String path, Uri uri) {
							}
						});

						NotifyActions notifyAction = SyveRioAndroid.getNotifyActions();
						notifyAction.notifyFileUpdated(mediaItem.getId(), mediaItem.getSignature());
						SyveRioAndroid.doPushPull(100);
						
					}
					else if(modifiedFile && !originalImage) {
						ImageLoader.flushImage(mediaItem.getId());
						MediaCache mediaCache = new OnlineMediaCache(SyveRioAndroid.mContext);
						if( !thumbnailImage )
							ImageUtils.generateThumbs(destFile, mediaItem);
						ImageLoader.flushImage(mediaItem.getId());						
						if(SyveRioAndroid.isLoggedIn()) {
							synchronized (SyveRioAndroid.missingImages) {
								if (!SyveRioAndroid.missingImages.contains(mediaItem.getId())) {
									if (SyveRioAndroid.missingImages.size() >= 50) {
										SyveRioAndroid.missingImages.remove(0);
									}
									SyveRioAndroid.missingImages.add(mediaItem.getId());
								}
							}						
						}
						NotifyActions notifyAction = SyveRioAndroid.getNotifyActions();
						notifyAction.notifyFileUpdated(mediaItem.getId(), mediaItem.getSignature());
						SyveRioAndroid.doPushPull(100);										
					}					
				}
			}
			else {
				Log.e(TAG, "Invalid media item files, exit worker: " + selectedSource);
				errorCode = ERROR_NO_ORIGINAL_OR_DEVICE_RES;
				return errorCode;
			}
			return ERROR_SUCCESS;
		}

		/**
		 * Items whose flags have bit 0x100 set are skipped as special projections, and no listener
		 * callback is made for them. The returned value is the result of the last item processed,
		 * not an overall status.
		 */
		@Override
		protected Integer doInBackground(Object ... params) {
			int ret = 0;

			convertFilesToMediaItems();

			for(MediaItem item: itemsToTransform) {
				if ((item.getFlags() & 0x100L) > 0) {
					Log.e(TAG, "Skip special projection");
					continue;
				}
				ret = transformItem(item);			
				if(transformListener != null) {
					if(ret == 0) {
						transformListener.onTransformComplete(item, false);		// true == copy
					}
					else {
						transformListener.onTransformError(item, ret);
					}
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer success) {

			if(transformListener != null) {
				if(terminated) {
					transformListener.onCanceled("User");
				}
				else {
					transformListener.onComplete();							
				}
			}
		}
	}		
}
