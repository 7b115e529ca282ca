/*
 * Downloads server-generated renditions of media items (thumbnails, device-resolution and
 * alternate-resolution images) into local storage directories, and walks event sets to fetch them
 * in bulk. Every download goes through downloadImageWithResult, which checks free space, the id
 * range and ImageLoader.downloadingStart, writes to a unique temporary file and then moves it to
 * the destination. The verify methods skip items whose file already exists or whose
 * derived-present flag is clear, and add downloaded sizes to the storage total. The sync loops
 * pause while SyncTask.syncing is set or the GUI holds guiLock, and stop on termination, lost
 * server access or a reached limit.
 */
package com.syverio.android.mobi.services;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.MediaCache;
import com.syverio.android.mobi.domain.OnlineMediaCache;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.HTTPHelper;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.io.File;
import java.util.List;

public class SyncTools {
	public static final String TAG = "SyncTools";
	
	/**
	 * Supplies the cache directory paths and unique temp file names, and takes storage-use
	 * accounting after each successful download.
	 */
	SyveRioStorage st;

	public SyncTools(Context ctx) {
		st = SyveRioStorage.getInstance(ctx);
	}
	
	public SyncTools (SyveRioStorage storage) {
		this.st = storage;
	}
	
	/**
	 * Ids above 2,000,000,000 count as server file ids; for example 2000000001 passes and
	 * 2000000000 does not, and only passing ids are ever requested from the server.
	 */
	public static boolean isFileServerId(MediaItem mi) {
		return mi.getId() > 2000000000;
	}
	
	public static boolean isFileServerId(long id) {
		return id > 2000000000;
	}

	/**
	 * Sets use a lower threshold of 2,000,000, so every file server id also passes this test.
	 */
	public static boolean isSetServerId(MediaItem mi) {
		return mi.getId() > 2000000;
	}
	
	public static boolean isSetServerId(long id) {
		return id > 2000000;
	}

	private boolean thumbExists(long fileId, MediaCache cache) {
		File f = cache.getCacheFile(fileId);
		return f.exists();
	}
	
	private boolean deviceResExists(long fileId) {
		String dest = st.getImageGenDir() + String.valueOf(fileId);
		File destFile = new File(dest);
		return destFile.exists();
	}
		
	private boolean altResExists(long fileId) {
		String dest = st.getImageAltDir() + String.valueOf(fileId);
		File destFile = new File(dest);
		return destFile.exists();
	}
	
	/**
	 * 52428800 bytes is 50 × 1024 × 1024; an unmounted card counts as full, as does any
	 * availability result other than 1.
	 */
	private boolean primaryStorageFull() {
		// requires 50 MB of free space
		return !SyveRioAndroid.isSdcardMounted() || SyveRioAndroidUtils.isStorageSpaceAvailable(52428800L) != 1;
	}
	
	/**
	 * responseCode holds either the HTTP status or a local code: 400 not a server id, 411 not a
	 * photo, 500 storage full or retry later, 511 busy, no temp name or move failed, 201 already
	 * present. file is non-null only on success.
	 */
	public static class DownloadResult {
		public int responseCode;
		public File file;
		public int downloadError;
		
		/**
		 * Leaves code and error at zero and file null; the caller fills the fields in afterwards.
		 */
		public DownloadResult() {
			
		}

		public DownloadResult(int iResponseCode, File f) {
			responseCode = iResponseCode;
			file = f;
			downloadError = 0;
		}
	
		public DownloadResult(int iResponseCode, File f, int downloadErr) {
			responseCode = iResponseCode;
			file = f;
			downloadError = downloadErr;
		}
	
	}
	
	/**
	 * Checks run in a fixed order: storage, id, then downloadingStart; only when all three pass is
	 * the finally block reached, so downloadingEnd runs exactly once for each successful
	 * downloadingStart, even if an exception escapes.
	 */
	public DownloadResult downloadImageWithResult(String dest, long fileId, String signature, int size, byte[] tempBuf) {
		DownloadResult dlResult;
		File destFile;
		if (primaryStorageFull()) {
			dlResult = new DownloadResult(500, null);
		} else if (!isFileServerId(fileId)) {
			dlResult = new DownloadResult(400, null);
		} else if (!ImageLoader.downloadingStart(fileId)) {
			dlResult = new DownloadResult(511, null);			
		} else {
			File tempFile = null;
			dlResult = new DownloadResult();
			try {
				String url = SyveRioAndroidUtils.createUrl("https://api.media-sync.example/3/files/%s/thumbnails/%s/s%s/image.jpg",
					fileId, signature, size);
				
				long before = SyveRioAndroidUtils.perfStart();
				destFile = new File(dest);
				// Removing the old file first means a failed download leaves no stale image at
				// dest.
				if (destFile.exists()) {
					destFile.delete();
				}
				// The temp file sits in the destination's own directory, named from the signature,
				// so the later move stays within one directory.
				String sTemp = st.getUniqueFile(destFile.getParent(), signature);
				if (sTemp == null) {
					dlResult = new DownloadResult(511, null);
				} else {
					HTTPHelper.HttpResult result = null;
					tempFile = new File(sTemp);
					result = HTTPHelper.performGetFile(url, tempFile, tempBuf);
					// Success needs a 2xx status and no download error: 200/100 is 2 and passes,
					// 304/100 is 3 and fails.
					if (result.httpResponseCode/100 == 2 && result.downloadError == 0) {
						before = SyveRioAndroidUtils.perfStop(before, null);
						String s = "Downloaded(" + size + "px " + before + "ms ): " + url + " => " + tempFile + " fId=" + fileId;
						if (SyveRioAndroidUtils.moveFile(tempFile, destFile)) {
							dlResult.file = destFile;
							dlResult.responseCode = result.httpResponseCode;
							dlResult.downloadError = result.downloadError;
						} else {
							Log.e(TAG, "Unable to move file");													
							dlResult = new DownloadResult(511, null);
						}
					} else {
						dlResult.responseCode = result.httpResponseCode;
						dlResult.downloadError = result.downloadError;
						dlResult.file = null;
						String err = "Download error(" + url + " error " + dlResult.responseCode;
						Log.e(TAG, "thumb download failed: " + url);
					}
				}
			} finally {
				// Runs on every path, so partial data from a failed transfer never stays on disk.
				if (tempFile != null) {
					tempFile.delete();
				}
				ImageLoader.downloadingEnd(fileId);
			}
		}
		return dlResult;
	}
	
	/**
	 * Returns only the file, collapsing every failure code into null.
	 */
	public File downloadImage(String dest, long fileId, String signature, int size, byte[] tempBuf) {
		if (!isFileServerId(fileId)) {
			return null;
		}
		return downloadImageWithResult(dest, fileId, signature, size, tempBuf).file;
	}
	
	/**
	 * Only photos get a device-resolution copy, stored in the generated-image directory under the
	 * item id at SyveRioAndroid.deviceResSize.
	 */
	public DownloadResult downloadDeviceResWithResult(MediaItem mi, byte[] tempBuf) {
		DownloadResult dlResult;
		if (mi.getType() != MediaItem.MEDIA_TYPE_PHOTO) {
			// only jpeg files are downloaded
			dlResult = new DownloadResult(411, null);
		} else if (!isFileServerId(mi.getId())) {
			dlResult = new DownloadResult(400, null);
		} else {	
			String finalDest = st.getImageGenDir() + String.valueOf(mi.getId());
			int reqSize = SyveRioAndroid.deviceResSize;
			dlResult = downloadImageWithResult(finalDest, mi.getId(), mi.getSignature(), reqSize, tempBuf); 
			if (dlResult.file != null) {
				String s = "Downloaded devres file(" + dlResult.responseCode + "): " + dlResult.file.getAbsolutePath();
			}
		}
		return dlResult;
	}
	
	public File downloadDeviceRes(MediaItem mi, byte[] tempBuf) {
		return downloadDeviceResWithResult(mi, tempBuf).file;
	}
	
	/**
	 * Downloads into the temp image directory, then moves into the alternate directory; if the
	 * move fails the downloaded file is deleted and null returned.
	 */
	public File downloadAltImage(MediaItem mi, int size, byte[] tempBuf) throws IllegalArgumentException {
		if (mi.getId() < 2000000000L) {
			return null;
		}
		String dest = st.getTempImageDir() + String.valueOf(mi.getId());
		File rc = downloadImage(dest, mi.getId(), mi.getSignature(), size, tempBuf);
		if (rc != null) {
			File finalDest = new File(st.getImageAltDir() + String.valueOf(mi.getId()));
			if (!SyveRioAndroidUtils.moveFile(rc, finalDest)) {
				rc.delete();
				rc = null;
			} else {
				rc = finalDest;
			}
		}
		return rc;
	}

	public File downloadThumbFile(MediaItem mi, int size, byte[] tempBuf) {
		DownloadResult result = downloadThumb(mi, size, tempBuf);
		return result.file;
	}

	/**
	 * Makes at most two attempts, and retries only when no file came back and downloadError is 1
	 * or 3. Example: error 1 twice gives retries 1, then 2, and the loop ends with the second
	 * result.
	 */
	public DownloadResult downloadThumb(MediaItem mi, int size, byte[] tempBuf) {
		DownloadResult result;
		if (isFileServerId(mi.getId())) {
			String dest = st.getImageCacheDir() + String.valueOf(mi.getId());
			// retry download on download errors 1 and 3
			int retries = 0;
			do { 
				result = downloadImageWithResult(dest, mi.getId(), mi.getSignature(), size, tempBuf);
				// A plain HTTP failure such as 404 with downloadError 0 stops at once without a
				// retry.
				if (result.downloadError == 0 ||
						result.file != null ||
						result.downloadError != 1 && result.downloadError != 3) {
					break;
				}
			} while (++retries < 2);
			// Rebuilds a successful result so its downloadError is always 0.
			if (result.file != null) {
				result = new DownloadResult(result.responseCode, result.file, 0);
			}
			File tmp = result.file;
			if (tmp == null) {
				return result;
			} else if (tmp.length() == 0) {
				tmp.delete();
				result.file = null;
				return result;
			}
			return result;
		} else {
			result = new DownloadResult(400, null);
		}
		return result;
	}

	/*
	 * Download full res images
	 */
	int syncDeviceRes(SyncTask.MyTerminator terminate, int version, int limit, long from) {
		// Returns -1 on abort or failure, 1 when a limit is met or nothing was processed, 0 when a
		// nonzero limit was not reached, otherwise the count. downloaded counts every item
		// checked, including ones already present.
		MediaCache cache = new OnlineMediaCache(SyveRioAndroid.mContext);
		int downloaded = 0;
		int errors = 0;
		try {
			List<MediaSet> sets = SyveRioAndroid.getMediaLibrary().getMediaSets(MediaSet.SETS_TYPE_EVENTS, 1);
			if (sets == null) {
				return -1;
			}
			byte[] tempBuf = new byte[32768];
			if (sets.size() == 0) {
				return 1;
			}
			for (MediaSet set: sets) {
				// Waits for a running SyncTask pass to finish before each set.
				while (SyncTask.syncing) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						
					}
				}
				// While the GUI holds the lock, lock() blocks until it is released; the sleep then
				// gives the GUI a chance to take it again before rechecking.
				while(SyveRioAndroid.guiLock.isLocked()) {
					SyveRioAndroid.guiLock.lock();
					SyveRioAndroid.guiLock.unlock();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						
					}
				}
				// Stops at the first set dated before from, so no later set in the list is
				// visited.
				if (from > 0 && set.getDate() < from) {
					return 1;
				}
				List<MediaItem> items = set.getItems(1);
				if (items == null) {
					return -1;
				}
				for (MediaItem mi: items) {
					if (terminate.isTerminated()) {
						Log.e(TAG, "force exit");
						return -1;
					}					
					if (!ConnectivityTask.isServerAccessible()) {
						return -1;
					}
					DownloadResult result = verifyDeviceResWithResult(mi, tempBuf);
					// Only a -1 response code counts as an error; none of the local codes here use
					// -1.
					if (result.responseCode == -1) {
						++errors;
					}
					downloaded++;
					// With limit 0 this never matches, since downloaded is at least 1 here. With
					// limit 3 the third item breaks out and the check below returns 1.
					if (downloaded == limit) {
						break;
					}
				}
				if (downloaded == limit && limit != 0) {
					return 1;
				}
				// Checked once per set, so the count may pass 50 within a set before the run
				// stops.
				if (errors > 50) {
					Log.e(TAG, "Too many download attempts, retry later");
					return -1;
				}
			}
		} catch (ModelException e) {
			e.printStackTrace();
			return -1;
		}
		// Example: limit 10 with only 4 items returns 0; limit 0 with 7 items returns 7; no items
		// at all returns 1.
		if (! (limit == 0 || limit == downloaded)) {
			return 0;
		} else {
			return downloaded > 0 ? downloaded : 1;
		}
		
	}

	/*
	 * Download thumbs
	 */
	int syncThumbsOnly(SyncTask.MyTerminator terminate, int version, int limit, long days) {
		// Returns 1 on completion, including when a set has no item list, and -1 on termination,
		// lost server access or a model error.
		MediaCache cache = new OnlineMediaCache(SyveRioAndroid.mContext);
		long curTime = System.currentTimeMillis();

		// Converts days to a seconds timestamp: days 7 subtracts 604,800,000 ms and divides by
		// 1000, matching set dates in seconds.
		long timestamp = (curTime - days*24*3600*1000L)/1000L;
		try {
			List<MediaSet> sets = SyveRioAndroid.getMediaLibrary().getMediaSets(MediaSet.SETS_TYPE_EVENTS, 1);
			if (sets == null) {
				return -1;
			}
			String s = "Process thumb sets " + sets.size();
			if (sets.size() == 0) {
				return 1;
			}
			for (MediaSet set: sets) {
				if (set.getDate() < timestamp) {
					return 1;
				}
				List<MediaItem> items = set.getItems(1);
				String s1 = "Get thumb set items: " + (items == null ? 0 : items.size());
				if (items == null) {
					Log.e(TAG, "No thumb set");
					return 1;
				}
				for (MediaItem mi: items) {
					if (terminate.isTerminated()) {
						Log.e(TAG, "force exit");
						return -1;
					}					
					if (!ConnectivityTask.isServerAccessible()) {
						return -1;
					}
					if (mi.getId() < 2000000000) {
						// Skip local ids
						String s2 = "Local id, skip thumb: " + mi.getId();
					} else {
						// getThumbnail returns null when the thumbnail is already cached, so only
						// new downloads add to storage use.
						File newFile = getThumbnail(mi, cache);
						if (newFile != null) {
							st.addStorage(newFile.length());
						}
					}
				}
			}
		} catch (ModelException e) {
			e.printStackTrace();
			return -1;
		}
		return 1;
	}


	/**
	 * Unlike syncDeviceRes, missing sets or items return 1, a model error falls through to the
	 * final count, a reached limit returns 0, and only server ids are counted.
	 */
	int syncAltRes(SyncTask.MyTerminator terminate, int version, int limit, long from) {
		MediaCache cache = new OnlineMediaCache(SyveRioAndroid.mContext);
		int downloaded = 0;
		try {
			List<MediaSet> sets = SyveRioAndroid.getMediaLibrary().getMediaSets(MediaSet.SETS_TYPE_EVENTS, 1);
			if (sets == null) {
				return 1;
			}
			byte[] tempBuf = new byte[32768];
			String s = "syncAltRes: " + sets.size() + " sets ";
			if (sets.size() == 0) {
				return 1;
			}
			
			for (MediaSet set: sets) {
				while (SyncTask.syncing) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						
					}
				}
				// Blocks until the GUI releases the lock, then releases it at once.
				SyveRioAndroid.guiLock.lock();
				SyveRioAndroid.guiLock.unlock();
				if (from > 0 && set.getDate() < from) {
					return 1;
				}
				List<MediaItem> items = set.getItems(0);
				if (items == null) {
					return 1;
				}
				for (MediaItem mi: items) {
					if (terminate.isTerminated()) {
						Log.e(TAG, "force exit");
						return -1;
					}
					
					if (!ConnectivityTask.isServerAccessible()) {
						return -1;
					}
					if (mi.getId() < 2000000000) {
						// Skip local ids
					} else {
						verifyAltRes(mi, cache, tempBuf);
						downloaded++;
						if (downloaded == limit) {
							break;
						}
					}
				}
				if (downloaded >= limit && limit != 0) {
					return 0;
				}
			}
		} catch (ModelException e) {
			e.printStackTrace();
		}
		if (! (limit == 0 || limit == downloaded)) {
			return 0;
		} else {
			return downloaded > 0 ? downloaded : 1;
		}
		
	}
	
	private final File getThumbnail(MediaItem mi, MediaCache cache) {
		byte[] tempBuf = new byte[4096];
		return getThumbnail(mi, cache, tempBuf, true);
	}
		
	/**
	 * Returns a file only when a thumbnail was downloaded now; existing, unavailable or local-id
	 * items give null.
	 */
	private File getThumbnail(MediaItem mi, MediaCache cache, byte[] tempBuf, boolean lock) {
		File rc = null;
		if (lock) {
			// Enter SyveRioAndroid critical section
			SyveRioAndroid.guiLock.lock();
			SyveRioAndroid.guiLock.unlock();
		}

		if (!thumbExists(mi.getId(), cache)) {
			// A clear derived-present flag means the server has no rendition to fetch.
			if ((mi.getFlags() & MediaItem.FLAG_DERIVED_PRESENT) == 0) {
				String s = "Not available on server: " + mi.getId();
			} else if (mi.getId() < 2000000000) {
				Log.e(TAG, "Invalid download using local id");
			} else {
				DownloadResult result = downloadThumb(mi, SyveRioAndroidConstants.THUMB_SIZE, tempBuf);
				if (result.file != null) {
					rc = result.file;
				}
			}
		}
		return rc;
	}
	
	/**
	 * True when the thumbnail exists or was just downloaded; always false while a Wi-Fi transfer
	 * device is connected.
	 */
	public boolean verifyThumbnail(MediaItem mi, MediaCache cache, boolean devRes, byte[] tempBuf) {
		boolean rc = false;
		if (!ConnectivityTask.isWifiTransferDeviceConnected(SyveRioAndroid.mContext)) {
			if (!thumbExists(mi.getId(), cache)) {
				if ((mi.getFlags() & MediaItem.FLAG_DERIVED_PRESENT) == 0) {
					String s = "Not available on server: " + mi.getId();
				} else {
					String s = "verifyThumb: download thumb: " + mi.getId();
					DownloadResult result = downloadThumb(mi, SyveRioAndroidConstants.THUMB_SIZE, tempBuf);
					File tmp = result.file;
					if (tmp != null && tmp.exists()) {
						st.addStorage(tmp.length());
						rc = true;
					}
				}
			} else {
				String s = "verifyThumb: Thumb exists: " + mi.getId();
				rc = true;
			}
		}
		return rc;
	}


	/**
	 * True when the alternate image is present or was just downloaded; after a download the
	 * thumbnail is also fetched if missing, and that result does not change the return value.
	 */
	public boolean verifyAltRes(MediaItem mi, MediaCache cache, byte[] tempBuf) {

		// Enter into critical section with SyveRioAndroid
		SyveRioAndroid.guiLock.lock();
		SyveRioAndroid.guiLock.unlock();

		if (!altResExists(mi.getId())) {
			if ((mi.getFlags() & MediaItem.FLAG_DERIVED_PRESENT) == 0) {
				String s = "Not available on server: " + mi.getId();
				return false;
			}
			String s = "verifyAltRes: download " + mi.getId();
			File tmp = downloadAltImage(mi, SyveRioAndroid.altResSize, tempBuf);
			if (tmp != null) {
				st.addStorage(tmp.length());
				Point cachedThumbSize = new Point(0, 0);
				getThumbnail(mi, cache, tempBuf, true);
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns 201 when the file already exists; if nothing is derived yet, 500 when the original
	 * is also absent and 400 when it is present.
	 */
	DownloadResult verifyDeviceResWithResult(MediaItem mi, byte[] tempBuf) {
		DownloadResult dlResult;
		if (!deviceResExists(mi.getId())) {
			if ((mi.getFlags() & MediaItem.FLAG_DERIVED_PRESENT) == 0) {
				String s = "Not available on server: " + mi.getId();
				boolean retry = ((mi.getFlags() & MediaItem.FLAG_ORIGINAL_PRESENT) == 0);
				dlResult = new DownloadResult(retry ? 500 : 400, null);
			} else {
				String s = "verifyDeviceRes: download " + mi.getId();
				dlResult = downloadDeviceResWithResult(mi, tempBuf);
				if (dlResult.file != null) {
					st.addStorage(dlResult.file.length());
				}
			}
		} else {
			dlResult = new DownloadResult(201, null);
		}
		return dlResult;
	}

	DownloadResult verifyDeviceRes(MediaItem mi, byte[] tempBuf) {
		return verifyDeviceResWithResult(mi, tempBuf);
	}
	
}
