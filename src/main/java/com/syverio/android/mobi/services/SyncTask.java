/*
 * Runs the background synchronization of the local media library against a server-side sync
 * database, plus the worker threads that download, clean and recount media. A SyncThread loops
 * until terminated. Each pass compares the txn id stored in the sync database file with the
 * library's txn. When they match it runs an incremental sync; otherwise, or after certain error
 * codes, it downloads and swaps in a full database, then waits pollInterval ms or until
 * processEvent, stop or terminate call notify(). Incremental changes reach syncCallback, which
 * snapshots rows before they change and queues RecordUpdates after, and processRecordUpdates turns
 * the queue into library edits and change notifications. Worker threads are started on demand and
 * null their own SyncTask field when they finish, and the static syncing flag lets them hold off
 * while a pass runs.
 */
package com.syverio.android.mobi.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.dao.SyveRioSyncDB;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.IWifiDao;
import com.syverio.android.mobi.dao.SyncCallback;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlSyncBaseDao;
import com.syverio.android.mobi.dao.sql.SqlWifiDao;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.domain.ErrorStatus;
import com.syverio.android.mobi.domain.SyveRioAccount;
import com.syverio.android.mobi.domain.SyveRioIntent;
import com.syverio.android.mobi.domain.SyveRioServerUpload;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.MediaCache;
import com.syverio.android.mobi.domain.MobiActivation;
import com.syverio.android.mobi.domain.MobiDecoderRing;
import com.syverio.android.mobi.domain.NotifyActions;
import com.syverio.android.mobi.domain.OnlineMediaCache;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.utils.ComponentLock;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.LockManager;
import com.syverio.android.mobi.utils.MediaFileFunctions;

import fi.bralanor.api.SyveRioUserCredential;
import fi.bralanor.api.domain.AccessToken;
import fi.bralanor.api.domain.User;
import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.api.services.ISyncService;
import fi.bralanor.api.util.SyveRioApiConstants;
import fi.bralanor.commons.dao.IPhotoDao;
import fi.bralanor.commons.domain.SyverioCard;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.CommonsTimeUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle: construct with the callbacks, call initialize(context), then start(); start does
 * nothing until initialized is true, and startSyncThread reads the context stored by initialize.
 */
public class SyncTask  implements ISyveRioTask {
	
	/**
	 * A stop flag handed to the SyncTools download loops, so a worker's terminate() can end a long
	 * syncThumbsOnly or syncDeviceRes call from another thread. Once set it cannot be cleared;
	 * each worker creates its own instance.
	 */
	public static class MyTerminator {
		private volatile boolean terminate = false;
		
		public boolean isTerminated() {
			return terminate;
		}
		public void setTerminated() {
			terminate = true;
		}
	}
	// --- private classes
	private static class BackgroundStorageComputationTask extends Thread {
		private String TAG = "bgstorage";
		
		/**
		 * Recomputes the total media storage once, but first polls the static syncing flag every
		 * 500 ms so the count is not taken while a sync pass is changing the library. An interrupt
		 * during the sleep is swallowed and the polling simply goes on.
		 */
		@Override
		public void run() {
			while (syncing) {
				// wait until sync is not running, check every 500ms
				try {
				    Thread.sleep(500L);
				} catch (InterruptedException ex) {
				}
			}
			
			SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
			st.computeUsedStorage(10L);
			Log.i(TAG, "Total media storage: " + st.getMediaTotals());

			// Drops the static reference to the finished thread; startComputeMediaTotalsTask
			// overwrites this field with each new thread it starts.
			_bgCompTotalsTask = null;
		}
		
	}
	
	/**
	 * Runs doClean once on its own thread with the cache and minimum given before start();
	 * cleanToCacheLimit is its only creator and starts it without waiting for it.
	 */
	private class CleanCacheTask extends Thread {
		private String TAG = "CleanCacheTask";
		private boolean terminate = false;
		private MediaCache mediaCache;
		private double minFree = 0.0;
		
		public void terminate() { terminate = true; };
		
		public void setContext(Context context) {
		}
		
		public void setMediaCache(MediaCache mediaCache) {
			this.mediaCache = mediaCache;
		}
		
		public void setMinFree(double minFree) {
			this.minFree = minFree;
		}
		
		@Override
		public void run() {
			doClean(mediaCache, minFree);
			// The field is cleared under the SyncTask monitor, the same one cleanToCacheLimit
			// holds, so a new clean task can only be created after this one has removed itself.
			synchronized(SyncTask.this) {
				Log.i(TAG, "CleanCacheTask complete");
				_cleanCacheTask = null;
			}
		}
	};
	
	/**
	 * Recomputes the aspect ratio of every sync media item, reading the library in pages of 20. It
	 * is started after a full database swap and is told to terminate before the next swap.
	 */
	private class UpdateDatabase extends Thread {
		private volatile boolean terminate = false;
		
		public void terminate() { terminate = true; };

		@Override
		public void run() {
			long startTime = SyveRioAndroidUtils.perfStart();
			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
			int offset = 0;
			int limit = 20;
			int processed = 0;
			
			// Paging stops after a page shorter than limit. Example: 45 items give pages of 20, 20
			// and 5; the third page sets processed to 5, which differs from 20, so the loop ends
			// with offset at 60.
			do {
				try {
					List<MediaItem> items = mediaLib.getSyncMediaItems(1, offset, limit);
					if (items != null) {
						for (MediaItem item : items) {
							item.updateAspectRatio();
							// This break only leaves the for loop; the while condition then sees
							// terminate and ends the paging too.
							if (terminate) {
								break;
							}
						}
						offset += limit;
						processed = items.size();
					} else {
						Log.e("SyncTask", "No sync items");
						break;
					}
				} catch (Throwable t) {
					Log.e("SyncTask", "" + t.getMessage());
					processed = 0;
				}
			} while (!terminate && processed == limit);
			
			SyveRioAndroidUtils.perfStop(startTime, "UpdateDatabase");
			
			// Cleared under the SyncTask monitor so startUpdateDatabase, which checks this field
			// under the same monitor, can start a fresh task afterwards.
			synchronized(SyncTask.this) {
				_updateDatabaseTask = null;
			}
		}
	};

	/**
	 * Downloads thumbnails and device-resolution images in the background while holding the wifi
	 * and CPU locks. Each pass first drains SyveRioAndroid.missingImages, then deletes media
	 * queued for deletion, then (unless wifi-only is set while on a mobile network) runs the
	 * one-time full thumbnail pass, waits for sync and uploads to go quiet, starts a cache clean
	 * and downloads device-res files. restart() makes the current pass stop early and begin again;
	 * progress across runs is kept in the "syverio" shared preferences.
	 */
	private class GatherThumbsTask extends Thread {
		private String TAG = "GatherTask";
		private String dbPath;
		private Context context;
		/**
		 * Passed into SyncTools so terminate() can also interrupt the long thumbnail and
		 * device-res downloads, not just the loops here.
		 */
		private MyTerminator terminator = new MyTerminator();
		private boolean restart = false;
		private boolean terminate = false;
		private LockManager lockMgr;
		private ComponentLock mylock;
		
		/**
		 * Must be called before start(): run() uses lockMgr and mylock, which are only created
		 * here.
		 */
		public void setContext(Context context) {
			this.context = context;
			lockMgr = LockManager.getInstance();
			mylock = lockMgr.allocateLock(TAG);
		}
		
		public void setDbPath(String dbPath) {
			this.dbPath = dbPath;
		}
		
		public void terminate() {
			terminate = true;
			terminator.setTerminated();
		}
		
		public void restart() { restart = true; };
		
		/**
		 * Every return inside this method still goes through the finally block, which releases
		 * both locks and clears _gatherThumbsTask; after that, startGatherTask creates a new
		 * thread instead of restarting this one.
		 */
		@Override
		public void run() {
			
			try {
				lockMgr.acquireLock(LockManager.LOCK_TYPE_WIFI, mylock);
				lockMgr.acquireLock(LockManager.LOCK_TYPE_CPU, mylock);
				
				// One 32 KB buffer is reused for every verifyThumbnail and device-res transfer of
				// this run.
				byte[] buffer = new byte[32768];
				MediaCache mediaCache = new OnlineMediaCache(context.getApplicationContext());					
				MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();

				Log.i(TAG, "Start GatherThumbsTask");
				
				SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
				// These flags are read once when the thread starts. Commits made later in the run
				// change the stored values but not these locals, so within one run a restart
				// repeats the thumbnail pass even after thumb_dl_complete was committed.
				boolean deviceResFlag = prefs.getBoolean("device_res_dl_complete", false);
				boolean altFlag = prefs.getBoolean("alt_dl_complete", false);
				boolean thumbDLFlag = prefs.getBoolean("thumb_dl_complete", false);

				// always grab thumbs first, do full thumb download first
				while (!terminate) {
					// Cleared at the top of every pass so a restart() that arrives during the pass
					// is seen by the checks further down.
					restart = false;
					
					int sz = SyveRioAndroid.missingImages.size();
					if (sz > 0) {
						// quickly scan any scrolling diffs
						Log.i(TAG, "Download scrolling thumbs that are missing: " + sz);
					}
					
					// The size is re-read each time and the last id is taken, so the most recently
					// added missing image is fetched first. Example: with ids [5, 9, 12] queued,
					// 12 is downloaded first, then 9.
					while (!restart && (sz = SyveRioAndroid.missingImages.size()) > 0) {
						if (terminate)
							return;

						// Losing server access ends the whole thread, not just this pass; the next
						// startGatherTask call starts a new one.
						if (!ConnectivityTask.isServerAccessible())
							return;
						
						Long id;
						
						// The removal is done under the list's own monitor so it does not
						// interleave with threads adding ids to the same list.
						synchronized (SyveRioAndroid.missingImages) {
							id = SyveRioAndroid.missingImages.remove(sz - 1);
						}

						MediaItem item = mediaLib.getMediaItem(id);
						// Only items at or above the 2000000000 id threshold used throughout this
						// class, and without FLAG_DERIVED_PRESENT, are verified; anything else,
						// including a missing item, only logs the message below.
						if (item != null && item.getId() >= 2000000000L 
								&& (item.getFlags() & MediaItem.FLAG_DERIVED_PRESENT) == 0) {
							boolean status;
							
							// Videos pass false as the third verifyThumbnail argument and every
							// other type passes true; a notification is sent only when
							// verifyThumbnail returns true.
							if (item.getType() == MediaItem.MEDIA_TYPE_VIDEO) {
								status = syncTools.verifyThumbnail(item, mediaCache, false, buffer);
							} else {
								status = syncTools.verifyThumbnail(item, mediaCache, true, buffer);
							}

							if (status)
								_notifyActions.notifyFileUpdated(id, item.getSignature());

						} else {
							Log.e(TAG, "No file info available: " + id);
						}
					}

					if (!restart) {
						try {
							// Entries queued by scheduleMediaForDeletion are taken from the head,
							// so they are deleted in the order they were queued. A failing
							// deleteMedia is ignored, and since the id was already removed it is
							// not retried.
							if (!restart && deleteMediaList.size() > 0) {
								Log.i(TAG, "Clean up any deleted items");
							}
							while (!restart && deleteMediaList.size() > 0) {
								try {
									Long id = deleteMediaList.remove(0);
									mediaCache.deleteMedia(id);
								} catch (Throwable t) {								
								}
							}
							
							// never download medium res or device res data if wifi only is set
							if (SyveRioAndroid.getEnableWifiOnly() && ConnectivityTask.isConnectedMobileNetwork()) {
								Log.i(TAG, "Preventing downloading of medium and device res photos due to user preference");
								return;
							}
							
							// before downloading any device res, complete the thumbnail dl
							if (!thumbDLFlag) {
								final int limit = 0;
								int fcount = 0;
								int rc;
								long daysOld = 365L;
								
								Log.i(TAG, "Sync thumbs");
								rc = syncTools.syncThumbsOnly(
										terminator,
										fcount, limit, daysOld);
								if (rc > 0) {
									SharedPreferences.Editor edit = prefs.edit();
									edit.putBoolean("thumb_dl_complete", true);
									edit.commit();
								}
								
								// continue returns to the top of the outer loop, where missing
								// thumbnails are served again before anything else.
								if (restart)
									continue;
							}
							
							// wait for sync and uploads, restart after about a minute of waiting
							int checkCount = 0;
							// Waits in 10-second steps while a sync pass is running or the
							// uploader reports work. After more than six waits (the seventh, about
							// 70 seconds) restart is forced, so the pass begins again with fresh
							// missing thumbnails instead of waiting forever.
							boolean busySync = false;
							while (true) {
								busySync = isBusySync();
								if (busySync || taskCallbacks.workAvailable(SyncTask.this)) {
									Log.i(TAG, "Busy sync(" + busySync + ")/uploader running");
									synchronized (this) {
										// wait() requires holding this thread's monitor; without a
										// notify it simply returns after 10 seconds.
										this.wait(10000);
									}
									
									checkCount++;
									if (terminate)
										return;
									
									if (!restart && checkCount > 6) {
										restart = true;
									}
									
									if (restart)
										break;
									
								} else {
									break;
								}
							}
							
							if (restart)
								continue;
	
							// Starts a CleanCacheTask if none is running and returns at once, so
							// the device-res download below runs alongside the cleaning.
							cleanToCacheLimit(mediaCache, 15.0);
							
							// after everything is cached, start loading any device res photos
							final int limit = (deviceResFlag ? 20 : 500);
							int fcount = 0;
							long daysOld = (deviceResFlag ? ((System.currentTimeMillis() - (7 * 24 * 3600 *1000)) / 1000) : 0);
							int rc;
							
							Log.i(TAG, "Sync device res");
							rc = syncTools.syncDeviceRes(
									terminator,
									fcount, limit, daysOld);
							
							// A zero result with the cache limit hit marks the device-res download
							// as complete so it stops; a zero result after an earlier complete
							// download also ends the thread, while otherwise it continues to the
							// restart check.
							if (rc == 0) {
								// check to see if hit max
								if (hitCacheLimit(15.0)) {
									Log.i(TAG, "dev: hit cache limit");
									SharedPreferences.Editor edit = prefs.edit();
									edit.putBoolean("get_device_res", false);
									edit.putBoolean("device_res_dl_complete", true);
									edit.commit();
									return;
								}

								if (deviceResFlag) {
									return;
								}
							}

							if (restart)
								continue;

							// get_device_res false is read by SyncThread on its next pass (its
							// default is true) and, with thumbnails complete, stops it from
							// starting this task again.
							if (rc > 0) {
								SharedPreferences.Editor edit = prefs.edit();
								edit.putBoolean("get_device_res", false);
								edit.putBoolean("device_res_dl_complete", true);
								edit.commit();
							}
						} catch (Throwable t) {
							Log.e(TAG, "Error gathering thumbs");
							t.printStackTrace();
						}
						
						// Only a restart repeats the outer loop; a normal pass ends the thread
						// here.
						if (!restart)
							break;
					}

				}// while (!terminate)

			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				lockMgr.releaseLock(LockManager.LOCK_TYPE_WIFI, mylock);
				lockMgr.releaseLock(LockManager.LOCK_TYPE_CPU, mylock);
				
				// Cleared under the SyncTask monitor; while this field is non-null startGatherTask
				// calls restart() instead of creating another thread.
				synchronized(SyncTask.this) {
					_gatherThumbsTask = null;
				}
			}
		}
	};

	/**
	 * Fetches device-resolution files for ids queued in requestDeviceRes by DOWNLOAD_DEVICE_RES
	 * events. Each batch takes every queued id at or above the 2000000000 threshold and downloads
	 * at most nine of them, newest first. The thread ends after one batch unless restart() was
	 * called during it.
	 */
	private class GetDeviceRes extends Thread {
		private String TAG = "GetDeviceRes";
		private String dbPath;
		private Context context;
		private MyTerminator terminator = new MyTerminator();
		private boolean restart = false;
		private boolean terminate = false;
		private LockManager lockMgr;
		private ComponentLock mylock;
		
		public void setContext(Context context) {
			this.context = context;
			lockMgr = LockManager.getInstance();
			mylock = lockMgr.allocateLock(TAG);
		}
		
		public void setDbPath(String dbPath) {
			this.dbPath = dbPath;
		}
		
		public void terminate() {
			terminate = true;
			terminator.setTerminated();
		}
		
		public void restart() { restart = true; };
		
		@Override
		public void run() {
			
			// Unlike GatherThumbsTask, this thread takes no wifi or CPU lock.
			try {
				byte[] buffer = new byte[32768];
				MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();

				while (true) {
					restart = false;
					List<Long> ids = new ArrayList<Long>();
					// Synchronized on the same list that processEvent locks when adding and
					// cancelling ids, so no id is added or removed while the iterator walks the
					// list.
					synchronized(requestDeviceRes) {
						if (requestDeviceRes.size() == 0)
							break;
						
						// grab all high priority items
						Long id;
						// Only ids at or above the threshold are moved into the batch; lower ids
						// stay in requestDeviceRes, and a list holding only such ids ends the
						// thread after an empty batch.
						Iterator<Long> itr = requestDeviceRes.iterator();
						while (itr.hasNext()) {
							id = itr.next();
							if (id >= 2000000000L) {
								ids.add(id);
								itr.remove();
							}
						}
					}

					Log.i(TAG, "Check for requested device res photos: " + ids.size());
					// Reads from the end of the batch and stops after nine items. Example: with 12
					// ids, indexes 11 down to 3 are fetched; ids 0 to 2 were already taken off
					// requestDeviceRes and are not fetched in this run.
					for (int idx = 1; idx <= ids.size() && idx < 10; idx++) {
						if (terminate)
							return;

						if (restart)
							break;

						Long id = ids.get(ids.size() - idx);
						MediaItem item = mediaLib.getMediaItem(id);
						if (item != null && item.getId() >= 2000000000L) {
							// A returned file means success and notifies listeners. A 500 or any
							// 4xx response ends the batch, and any other code moves on to the next
							// id. Example: 404/100 is 4, so a 404 stops the batch, while a 503
							// continues.
							SyncTools.DownloadResult rc = syncTools.verifyDeviceRes(item, buffer);
							if (rc.file != null) {
								_notifyActions.notifyFileUpdated(id, item.getSignature());
							} else if (rc.responseCode != 500 && rc.responseCode/100 != 4) {
								continue;
							} else {
								// server error, stop this batch
								break;
							}
						} else {
							Log.e(TAG, "No file info available: " + id);
						}
					}
					
					// A restart runs another batch so ids queued during this one are picked up;
					// otherwise the thread ends.
					if (restart)
						continue;
					break; // all done
				} 

			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				// Cleared under the SyncTask monitor so startGetDeviceResTask starts a new thread
				// for the next request instead of calling restart() on this one.
				synchronized(SyncTask.this) {
					_getDeviceResTask = null;
				}
			}
		}
	};

	/**
	 * Orders sets by getDate ascending; freeSpace sorts each page with it so the oldest sets are
	 * freed first.
	 */
	public static class SetCompare implements Comparator<MediaSet> {
	    @Override
	    public int compare(MediaSet s1, MediaSet s2) {
	        
	    	// ascending order
	        return s1.getDate() < s2.getDate() ? -1 : s1.getDate() > s2.getDate() ? 1 : 0;
	    }
	}

	//---- start SyncTask body ---
	public static final String TAG = "SyncTask";

	/**
	 * 1073741824 bytes; sizes are divided by this to work in GB as doubles.
	 */
	private static final int GB = 1024 * 1024 * 1024;
	/**
	 * Written by SyncThread around each pass and by the uncaught exception handler, and read by
	 * isBusySync, isWorking, the storage recount and the gather task's wait loop.
	 */
	public static volatile boolean syncing = false;
	/**
	 * Static, set by initialize and shared by every SyncThread for login and token refresh.
	 */
	private static JsonSyveRioService apiService = null;
	
	public boolean initialized = false;
	private Context context;
	private SyveRioStorage st;
	/**
	 * Cleared by stop, terminate and genExceptionHandler; processEvent and the start runnable
	 * create a new thread whenever it is null.
	 */
	private volatile SyncThread syncThread;
	private int threadPriority = 1;
	private LocalBroadcastManager localBroadcast;
	private ITaskCallbacks taskCallbacks;
	private NotifyActions _notifyActions;
	private SyncTools syncTools;
	private ComponentLock mylock;
	private LockManager lockMgr;
	
	private GetDeviceRes _getDeviceResTask;
	private GatherThumbsTask _gatherThumbsTask;
	private UpdateDatabase _updateDatabaseTask;
	private CleanCacheTask _cleanCacheTask;
	private static BackgroundStorageComputationTask _bgCompTotalsTask;
	
	/**
	 * One hour in milliseconds, the default wait between sync passes.
	 */
	private final long BASE_POLL_INTERVAL = 60 * 60 * 1000;

	/**
	 * Media storage limit in bytes (1 GB by default); doClean and hitCacheLimit compare it in GB
	 * after dividing by GB.
	 */
	public static volatile double maxMedia = GB;
	
	private long pollInterval = BASE_POLL_INTERVAL;
	private boolean updateDatabaseFlag = false;
	
	/**
	 * A synchronized list, but compound steps on it (iterate and remove, add, remove) are also
	 * wrapped in synchronized blocks on the list itself.
	 */
	private final List<Long> requestDeviceRes = Collections.synchronizedList(new ArrayList<Long>());
	
	private boolean mhasIncSyncStartNotified = false;
	/**
	 * Shared between SyncThread passes: kept when stored tokens are missing, replaced by login or
	 * refresh results, and cleared by setStopped and after failures so the next pass reloads
	 * tokens or logs in again.
	 */
	AccessToken accessToken = null;
	
	/**
	 * Installed on each SyncThread: frees the locks the thread may still hold, logs and tracks the
	 * failure with the stack frames, then resets syncing and syncThread so the next event or start
	 * creates a new thread.
	 */
	protected Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			lockMgr.releaseLock(LockManager.LOCK_TYPE_WIFI, mylock);
			lockMgr.releaseLock(LockManager.LOCK_TYPE_CPU, mylock);
			
			String msg = "";
			if (ex.getMessage() != null) {
				msg = msg + ", " + ex.getMessage();
			}
			String name = (thread.getName() != null) ? thread.getName() : "";
			String errMsg = "Uncaught exception[" + thread.getId() + name + "]: " + msg;
			Log.i(TAG, errMsg);
			
			// Each stack frame adds its file, line and method to the tracked message, one frame
			// per line.
			for (StackTraceElement se : ex.getStackTrace()) {
				errMsg = errMsg + " " + se.getFileName() + " ln " + se.getLineNumber() + " method "
						+ se.getMethodName() + "\n";
			}
			
			JSONObject props = new JSONObject();
			try {
				props.put("type", errMsg);
				props.put("From", TAG);
				props.put("Error", errMsg);
			} catch (JSONException e) {
			}
			SyveRioAndroid.mixPanel.track("SyncTask Unhandled Exception", props);
			ex.printStackTrace();
			
			syncing = false;
			syncThread = null;
			ExceptionHandler.saveException(ex, null);
		}
	};
	
	/**
	 * Filled by scheduleMediaForDeletion and drained from its head by GatherThumbsTask before its
	 * downloads.
	 */
	List<Long> deleteMediaList = Collections.synchronizedList(new LinkedList<Long>());
	private boolean gatherCompleted = false;
	
	public SyncTask(ITaskCallbacks taskCallbacks) {
		this.taskCallbacks = taskCallbacks;
	}
	
	@Override
	public String getTaskName() {
		return TAG;
	}

	/**
	 * Must run before start(): it stores the context, marks the task initialized and allocates the
	 * lock named by TAG that SyncThread passes use.
	 */
	@Override
	public boolean initialize(Context context) {
		this.context = context;
		initialized = true;
		
		localBroadcast = LocalBroadcastManager.getInstance(context);
		_notifyActions = SyveRioAndroid.getNotifyActions();
		lockMgr = LockManager.getInstance();
		mylock = lockMgr.allocateLock(TAG);
		
		syncTools = new SyncTools(context);
		apiService = ((SyveRioAndroid)context.getApplicationContext()).getApiService();
		st = SyveRioStorage.getInstance(context.getApplicationContext());
		
		return true;
	}
	
	protected void scheduleMediaForDeletion(long fileId) {
		deleteMediaList.add(Long.valueOf(fileId));
	}
	
	/**
	 * Does nothing before initialize, after unregistering, or when started is true. Sync thread
	 * creation is delayed 4000 ms when the media library is attached and 1 ms otherwise; an
	 * existing thread is only switched back from stopped.
	 */
	public void start() {
		if (initialized && !SyveRioAndroid.unregistered && !started) {

			Log.i(TAG, "starting");
			// delay the start while the media library is attached
			startupHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Held while checking and creating syncThread, the same monitor processEvent
					// uses, so two paths cannot both create a thread.
					synchronized(SyncTask.this) {
						if (syncThread == null) {
							startSyncThread();
						} else {
							syncThread.setStopped(false);
						}
					}
				}
			}, SyveRioAndroid.getMediaLibrary().isAttached() ? 4000L : 1L);
			
			// These five actions are routed back to processEvent by the task callbacks.
			taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiServerStatus", true);
			taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiServiceEvent", true);
			taskCallbacks.addEvent(this, "com.syverio.android.mobi.DOWNLOAD_DEVICE_RES", true);
			taskCallbacks.addEvent(this, "com.syverio.android.mobi.CANCEL_DEVICE_RES", true);
			taskCallbacks.addEvent(this, "com.syverio.android.mobi.CHECK_CACHE_SIZE", true);
		}
	}
	
	/**
	 * Marks the thread stopped (which also clears accessToken), asks it to terminate, and notifies
	 * it so a pending wait() returns at once and the loop sees terminate; event routing is removed
	 * as well.
	 */
	public void stop() {
		Log.i(TAG, "stopping");
		if (syncThread != null) {
			syncThread.setStopped(true);
			syncThread.terminate();
			// notify() needs the thread object's monitor, which is also the monitor SyncThread.run
			// waits on.
			synchronized (syncThread) {
				try {
					syncThread.notify();
				} catch (Exception ex) {					
				}
			}
			
			syncThread = null;
		}
		
		taskCallbacks.removeEvents(this);
		started = false;
	}
	
	/**
	 * Ends the sync thread like stop() but leaves the event registrations and started unchanged,
	 * so a later event creates a new thread.
	 */
	public void terminate() {
		Log.i(TAG, "terminating");
		if (syncThread != null) {
			syncThread.terminate();
			synchronized (syncThread) {
				try {
					syncThread.notify();
				} catch (Exception ex) {					
				}
			}
			
			syncThread = null;
		}
	}
	
	/**
	 * Fixed answers for the task interface; only isWorking reflects state, through the static
	 * syncing flag.
	 */
	public boolean isStopped() { return false;}
	public boolean isWorking() { return syncing;}
	public boolean haveWork() { return false;}
	public boolean doOneWorkItem() { return false; }
	public boolean doWork() { return false;}
	public int getStatus() { return 0;}

	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that constructs
	 * SyncTask; start() posts the delayed sync thread creation on it.
	 */
	Handler startupHandler = new Handler();
	boolean started = false;

	public void setPriority(int priority) {
	}
	
	/**
	 * Dispatches the registered actions. Whatever the action, the method ends by creating a sync
	 * thread if none exists.
	 */
	public void processEvent(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		
		if ("com.syverio.android.mobi.events.MobiServerStatus".equals(action)) {
			boolean serverStatus = false;
			if (extras != null) {
				serverStatus = extras.getBoolean("com.syverio.android.mobi.SYVERIO_CONNECTED");
				extras.getInt("com.syverio.android.mobi.CIRC_CONNECT_TYPE");
			}
			// Only a connected status wakes the waiting sync thread; updateDatabaseFlag makes the
			// loop skip its next wait if the flag is still set when the pass ends.
			if (serverStatus) {
				if (syncThread != null) {
					Log.i(TAG, "server status notify");
					updateDatabaseFlag = true;
					synchronized (syncThread) {
						try {
							syncThread.notify();
						} catch (Exception ex) {					
						}
					}
				}
			}
		}
		else if (action.equals("com.syverio.android.mobi.events.MobiServiceEvent")) {
			if (syncThread != null) {
				updateDatabaseFlag = true;
				Log.i(TAG, "service event notify");
				synchronized (syncThread) {
					try {
						// While a wifi transfer device is connected the sync thread is not woken,
						// since its passes skip server work in that state anyway.
						if (!ConnectivityTask.isWifiTransferDeviceConnected(context))
							syncThread.notify();
						isBusySync();
					} catch (Exception ex) {					
					}
				}
			}
		}

		else if ("com.syverio.android.mobi.CANCEL_DEVICE_RES".equals(action)) {
			// Removes one matching id from the queue; 0 and the -1 default are ignored.
			long id = extras.getLong("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID", -1);
			if (id != -1 && id != 0) {
				synchronized(requestDeviceRes) {
					requestDeviceRes.remove(Long.valueOf(id));
				}
			}
		} 
		
		else if ("com.syverio.android.mobi.DOWNLOAD_DEVICE_RES".equals(action)) {
			long id = extras.getLong("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID", -1);
			// An id of 0 queues nothing but still starts or restarts GetDeviceRes;
			// processRecordUpdates sends 0 to make the task rescan the queue.
			if (id != -1) {
				if (id != 0) {
					synchronized(requestDeviceRes) {
						requestDeviceRes.add(id);
					}
				}
				
				startGetDeviceResTask();
			}
		} 
		else if ("com.syverio.android.mobi.CHECK_CACHE_SIZE".equals(action)) {
			// Cleans only when hitCacheLimit reports the limit; note availableGBs stays 0.0 until
			// doClean has run, which counts as hit.
			if (hitCacheLimit(15.0)) {
				MediaCache mediaCache = new OnlineMediaCache(SyveRioAndroid.mContext);
				cleanToCacheLimit(mediaCache, 15.0);
			}
		} 

		// Ensures a sync thread exists after any event, including the wake-ups above that found
		// none.
		if (syncThread == null) {
			synchronized(this) {
				startSyncThread();
			}
		}
	}
	
	/**
	 * Deletes original files of sync items in list order until the GB budget in freed drops below
	 * zero, and returns the remaining budget. Only originals whose path contains the text Mobi are
	 * deleted; other originals are counted as skipped camera files. Example: a budget of 1.25 with
	 * a 0.5 GB file leaves 0.75.
	 */
	private double freeOriginals(final List<MediaItem> items, double freed, SyveRioStorage st, boolean checkSpecial) {
		ContentResolver cr = SyveRioAndroid.mContext.getContentResolver();
		MediaCache mediaCache = new OnlineMediaCache(SyveRioAndroid.mContext);
		int cameraSkipped = 0;

		for (MediaItem item : items) {
			// The budget is checked before each item, so the last deletion can overshoot. Example:
			// 0.1 GB left and a 0.5 GB file gives -0.4, and the loop stops at the next item.
			if (freed < 0)
				break;
			
			if (!EFLibrary.isSyncItem(item))
				continue;

			boolean keepOriginal = 
					((item.getFlags() & MediaItem.FLAG_ORIGINAL_PRESENT) > 0)
					&& EFLibrary.isSyncItem(item);
			if (keepOriginal) {
				if (checkSpecial) {
					MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
					// With checkSpecial set, items in the sets listed in specialSets are left in
					// place.
					if (mediaLib.containedIn(specialSets, item.getId())) {
						continue;
					}
				}
				
				String path = (item == null) ? null : item.getOriginalFile();
				if (path != null) {
					// skip camera roll stuff that's been uploaded but not yet deleted
					if (path.contains("Mobi")) {
						AndroidFile file =
								AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, path, false);
						if (file.exists()) {
							long sz = file.length();
							double len = (double)sz / (double)GB;
							
							Log.i(TAG, "Remove original: " + path);
							MediaFileFunctions.deleteSelectedMedia(cr, mediaCache, item);
							file.delete();
							// Converts the GB figure back to a byte count for the storage total;
							// the int cast limits a single file to below 2 GB.
							st.removeStorage((int)(len * GB));
							freed -= len;
							try {
								// Clearing the original path keeps later passes from trying the
								// same file again.
								item.setOriginalFile(null);
							} catch (ModelException ex) {
								Log.e(TAG, "Unable to reset orig path");
							}
						}
					} else {
						cameraSkipped++;
					}
				}
			}
		}

		if (cameraSkipped > 0) {
			Log.i(TAG, "Skipped " + cameraSkipped + " device camera originals");
		}
		
		return freed;
	}

	/**
	 * Deletes device-resolution files of sync items that have FLAG_DERIVED_PRESENT, with the same
	 * budget rule as freeOriginals, and returns the remaining budget; items without a device-res
	 * path are skipped.
	 */
	private double freeDeviceRes(final List<MediaItem> items, double freed, SyveRioStorage st, boolean checkSpecial) {
		for (MediaItem item : items) {
			String path = item == null ? null : item.getDeviceResFile();
			if (freed < 0)
				break;
			if (path == null)
				continue;


			boolean flag = 
				((item.getFlags() & MediaItem.FLAG_DERIVED_PRESENT) > 0)
				&& EFLibrary.isSyncItem(item);
			if (flag) {
				if (checkSpecial) {
					MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
					if (mediaLib.containedIn(specialSets, item.getId())) {
						continue;
					}
				}
				
				File f = new File(path);
				if (f != null && f.exists()) {
					long sz = f.length();
					double len = (double)sz / (double)GB;
					f.delete();
					st.removeStorage((int)(len * GB));
					freed -= len;
				}
			}
		}
		
		return freed;
	}

	/**
	 * Same budget walk for alt files; here the specialSets check is made only after the file is
	 * found to exist.
	 */
	private double freeAltRes(final List<MediaItem> items, double freed, SyveRioStorage st, boolean checkSpecial) {
		for (MediaItem item : items) {
			String path = item == null ? null : item.getAltFile();
			if (freed < 0)
				break;
			if (path == null)
				continue;


			boolean flag = 
				((item.getFlags() & MediaItem.FLAG_DERIVED_PRESENT) > 0)
				&& EFLibrary.isSyncItem(item);
			if (flag) {
				File f = new File(path);
				if (f.exists()) {
					if (checkSpecial) {
						MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
						if (mediaLib.containedIn(specialSets, item.getId())) {
							continue;
						}
					}
					
					long sz = f.length();
					double len = (double)sz / (double)GB;
					f.delete();
					st.removeStorage((int)(len * GB));
					freed -= len;
				}
			}
		}
		
		return freed;
	}

	/**
	 * Logs the volume's free share and this app's media share as percentages. Example: 2 GB free
	 * on a 16 GB volume gives 12.5%, and 1.6 GB of media gives 10%.
	 */
	private void dumpDiskStats(StatFs stat) {
		double availableBlocks = (double)stat.getAvailableBlocks();
		double blockSize = (double)stat.getBlockSize();
		double availableGBs = availableBlocks * blockSize / (double)GB;
		double totalGBs = ((double)stat.getBlockCount() / (double)GB) * (double)stat.getBlockSize();
		double free = availableGBs / totalGBs * 100.0;
		double totalMedia = (double)st.getMediaTotals() / (double)GB;
		// The returned free-space value is not used here.
		SyveRioAndroidUtils.getFreeSpace();
		double ourUsed = totalMedia / totalGBs * 100.0;
		
		Log.i(TAG, "free: " + String.format("%.2f", (free)) + " our used: " + String.format("%.2f%%", (ourUsed)));

	}
	
	/**
	 * Frees about min * 1.25 GB and returns the GB actually freed, which can exceed the target
	 * because deletions overshoot. Trashed items go first; then event sets, each page of 500
	 * sorted oldest first, in two passes. The first pass covers items with originals, protects
	 * specialSets and skips device and alt files of named sets; the second covers all items
	 * without those protections. Device files are only taken from sets over 7 days old, alt files
	 * from sets over 90 days old. Example: min 0.4 sets a target of 0.5.
	 */
	protected double freeSpace(double min) {
		double free = min * 1.25;
		final int limit = 500;
		int offset = 0;
		
		Log.i(TAG, "freeSpace: need " + free + " GB");
		IServerUploadDao serverUploadDao = new SqlServerUploadDao();
		serverUploadDao.initialize(SyveRioAndroid.mContext);
		ArrayList<Integer> uploaded = new ArrayList<Integer>();
		
		int queuedUploads = serverUploadDao.getUploadCount(uploaded);
		serverUploadDao.close();
		
		// with many queued uploads, the most recent week is left alone
		boolean haveUploadsToServer = queuedUploads > 20;
		
		// With more than 20 queued uploads, the set loops stop at the first set dated within the
		// last week.
		Calendar devResCutoffCal = Calendar.getInstance();
		Calendar altResCutoffCal = Calendar.getInstance();
		devResCutoffCal.add(Calendar.DAY_OF_YEAR, -7);
		altResCutoffCal.add(Calendar.DAY_OF_YEAR, -90);
		
		double origFreed = free;
		
		try {
			MediaSet trashSet = SyveRioAndroid.getMediaLibrary().getTrashSet();
			if (trashSet != null) {
				List<MediaItem> items = trashSet.getItems(0);
	
				if (items != null) {
					// if already optimizing out the originals, no need to free
					// up that space. Only perform these loops if not already
					// freeing it
					if (!SyveRioAndroid.optimizeOrig() && items != null)
						free = freeOriginals(items, free, st, false);
					// Originals are skipped when optimizeOrig is on, since they are already being
					// removed by that option.
					if (items != null)
						free = freeDeviceRes(items, free, st, false);
					double freed = origFreed - free;
					if (freed > 0.0) {
						Log.i(TAG, "Freed " + (((double)Math.round(freed * 1000) / 1000) + "GB from trashed photos"));
					}
				} else {
					Log.e(TAG, "No items in trash");
				}
			}
		} catch (ModelException ex) {
			Log.e(TAG, "Unable to process trash");
		}
		
		try {
			while (free > 0.0) {
				List<MediaSet> setList = SyveRioAndroid.getMediaLibrary().getMediaSets(MediaSet.SETS_TYPE_EVENTS, offset, limit, 0);
				if (setList == null || setList.size() == 0)
					break;
				
				// Sorting is per page, so sets are oldest first within each page of 500.
				Collections.sort(setList, setCompare); 
				
				for (Iterator<MediaSet> itrSets = setList.iterator(); itrSets.hasNext() && free > 0.0; ) {
					MediaSet mSet = itrSets.next();
					
					try {
						// Set dates are in seconds and are compared with the calendar cutoffs in
						// milliseconds.
						long date = mSet.getDate() * 1000L;
						// sets are in ascending date order, so the following ones are recent too
						if (haveUploadsToServer && date > devResCutoffCal.getTimeInMillis()) {
							Log.i(TAG, "Still have uploads, avoid the last week of uploads");
							break;
						}
						
						List<MediaItem> items = mSet.getItemsWithOriginal(0);
						if (items != null) {
							// if already optimizing out the originals, no need to free
							// up that space. Only perform these loops if not already
							// freeing it
							if (!SyveRioAndroid.optimizeOrig())
								free = freeOriginals(items, free, st, true);
	
							// named sets are skipped here
							String setName = mSet.getName();
							// A set with a non-empty name keeps its device and alt files in this
							// first pass; the second pass below does not check the name.
							boolean gallery = setName != null && setName.length() > 0;
							if (!gallery) {
								if (free > 0.0 && date < devResCutoffCal.getTimeInMillis())
									free = freeDeviceRes(items, free, st, true);
								if (free > 0.0 && date < altResCutoffCal.getTimeInMillis())
									free = freeAltRes(items, free, st, true);
							}
						}
					} catch (ModelException e) {
						Log.e("SyncTask", "can't get media items for set: " + e.getMessage());
						continue;
					}
				}
				
				if (free <= 0.0) {
					// freed up enough space
					break;
				}
		
				// still not enough, continue to free up the rest with lowest priority items
				Log.i(TAG, "Still need space, dig deeper");
				// Second pass over the same page: all items, no specialSets protection, same age
				// cutoffs.
				for (Iterator<MediaSet> itrSets = setList.iterator(); itrSets.hasNext() && free > 0.0; ) {
					MediaSet mSet = itrSets.next();
					try {
						long date = mSet.getDate() * 1000L;
						if (haveUploadsToServer && date > devResCutoffCal.getTimeInMillis()) {
							Log.i(TAG, "Still have uploads, avoid the last week of uploads");
							break;
						}
						
						List<MediaItem> items = mSet.getItems(0);
						if (items != null) {
							// if already optimizing out the originals, no need to free
							// up that space. Only perform these loops if not already
							// freeing it
							if (!SyveRioAndroid.optimizeOrig())
								free = freeOriginals(items, free, st, false);
		
							if (free > 0.0 && date < devResCutoffCal.getTimeInMillis())
								free = freeDeviceRes(items, free, st, false);
							if (free > 0.0 && date < altResCutoffCal.getTimeInMillis())
								free = freeAltRes(items, free, st, false);
						}
					} catch (ModelException e) {
						Log.e("SyncTask", "can't get media items for set: " + e.getMessage());
						continue;
					}
				}
		
				// Another page is read only after a full page of 500; a shorter page means the
				// sets are exhausted.
				if (setList.size() == limit) {
					offset += limit;
				} else {
					break;
				}
			}//while
		} finally {
			Log.i(TAG, "Freed " + (((double)Math.round((origFreed-free) * 1000) / 1000) + "GB"));
		}
		// origFreed holds the starting target, so this is the total freed in GB and can exceed the
		// target.
		return origFreed - free;
	}
	
	
	
	/**
	 * Synchronized and guarded by the field, so at most one CleanCacheTask runs; the call returns
	 * without waiting for it.
	 */
	private synchronized void cleanToCacheLimit(MediaCache mediaCache, double min) {
		if (_cleanCacheTask == null) {
			Log.i(TAG, "Start CleanCacheTask");
			_cleanCacheTask = new CleanCacheTask();
			_cleanCacheTask.setContext(context);
			_cleanCacheTask.setMediaCache(mediaCache);
			_cleanCacheTask.setMinFree(min);
			_cleanCacheTask.setName("CleanCacheTask");
			_cleanCacheTask.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
			_cleanCacheTask.start();
		}
	}
	
	/**
	 * Measures the volume holding the media and frees space in two cases: almost no free bytes
	 * left, or media above maxMedia. Example: maxMedia of 1 GB and 1.3 GB of media calls
	 * freeSpace(0.3), which targets 0.375 GB. The free and total figures are stored in fields that
	 * hitCacheLimit reads.
	 */
	private void doClean(MediaCache mediaCache, double min) {
		StatFs stat = new StatFs(st.getBaseMediaStorage());
		
		// The Long getters exist from API 18 (JELLY_BEAN_MR2); the int getters are used on older
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			availableGBs = (double)stat.getAvailableBlocksLong() *
					(double)stat.getBlockSizeLong() / (double)GB;
		} else {
			availableGBs = (double)stat.getAvailableBlocks() *
					(double)stat.getBlockSize() / (double)GB;
		}
		double ourMedia = (double)st.getMediaTotals() / (double)GB;


		// less than 200 bytes available
		if (availableGBs < 200.0 / GB) {
			// 200.0 / GB is 200 bytes in GB units, so freeSpace then aims for 250 bytes.
			Log.i(TAG, "Very low storage - try freeing up some space");
			freeSpace(200.0 / GB);
		}
		
		if (ourMedia > maxMedia / GB) {
			double freeUpGBs = ourMedia - (maxMedia / GB);
			freeSpace(freeUpGBs);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			totalGBs = ((double)stat.getBlockCountLong() / (double)GB) * (double)stat.getBlockSizeLong();
		} else {
			totalGBs = ((double)stat.getBlockCount() / (double)GB) * (double)stat.getBlockSize();
		}
		// Free share of the volume in percent, computed from figures taken before any freeing
		// above.
		free = availableGBs / totalGBs * 100.0;
		
		dumpDiskStats(stat);
		boolean hitLimit = hitCacheLimit(maxMedia / GB);
		Log.i(TAG, "hitLimit: " + hitLimit);
	}
	
	

	
	private static SetCompare setCompare = new SetCompare();
	
	/**
	 * Set ids checked by the free methods when checkSpecial is true.
	 */
	int[] specialSets = {2, 3};
	
	/**
	 * Written only by doClean and read by hitCacheLimit; all three stay 0.0 until doClean first
	 * runs.
	 */
	double availableGBs;
	double totalGBs;
	double free;

	/**
	 * Reports true when under 0.5 GB is available or the media total exceeds maxMedia, and false
	 * when st is null.
	 */
	private boolean hitCacheLimit(double min) {
		boolean hitLimit = false;
		
		// need to keep at least 500 MB free
		if (st != null) {
			// Example: maxMedia of 1 GB with 1.2 GB of media gives true even with plenty of free
			// space.
			double totalMedia = (double)st.getMediaTotals() / (double)GB;
			if (availableGBs < 0.5 || totalMedia > maxMedia / GB) {
				hitLimit = true;
			}
		}
		
		return hitLimit;
	}

	/**
	 * Starts UpdateDatabase only when the sync database file exists and none is running; the field
	 * check runs under the SyncTask monitor that the task also uses to clear itself.
	 */
	private void startUpdateDatabase() {
		File realDatabaseFile =
			new File(SyveRioAndroid.syncDbPath);
		if (realDatabaseFile.exists()) {
			synchronized(this) {
				if (_updateDatabaseTask == null) {
					Log.i(TAG, "Create UpdateDatabase task");
					_updateDatabaseTask = new UpdateDatabase();
					_updateDatabaseTask.setPriority(1);
					_updateDatabaseTask.setName("UpdateDatabase");
					_updateDatabaseTask.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
					_updateDatabaseTask.start();
				}
			}
		}
	}
	
	/**
	 * Starts a GatherThumbsTask when none exists; a running one gets restart() so it rescans its
	 * queues instead.
	 */
	private void startGatherTask() {
		File realDatabaseFile =
			new File(SyveRioAndroid.syncDbPath);
		if (realDatabaseFile.exists()) {
			synchronized(this) {
				if (_gatherThumbsTask == null) {
					Log.i(TAG, "Start GatherTask");
					_gatherThumbsTask = new GatherThumbsTask();
					_gatherThumbsTask.setContext(context);
					_gatherThumbsTask.setDbPath(realDatabaseFile.getAbsolutePath());
					_gatherThumbsTask.setPriority(1);
					_gatherThumbsTask.setName("GatherTask");
					_gatherThumbsTask.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
					_gatherThumbsTask.start();
				} else if (_gatherThumbsTask != null) {
					Log.i(TAG, "Issue restart to gather task");
					_gatherThumbsTask.restart();
				}
			}
		}
	}
	
	/**
	 * Starts or restarts GetDeviceRes under the same rules, at thread priority 3 where the other
	 * workers use 1.
	 */
	private void startGetDeviceResTask() {
		File realDatabaseFile =
			new File(SyveRioAndroid.syncDbPath);
		if (realDatabaseFile.exists()) {
			synchronized(this) {
				if (_getDeviceResTask == null) {
					_getDeviceResTask = new GetDeviceRes();
					_getDeviceResTask.setContext(context);
					_getDeviceResTask.setDbPath(realDatabaseFile.getAbsolutePath());
					_getDeviceResTask.setPriority(3);
					_getDeviceResTask.setName("GetDeviceRes");
					_getDeviceResTask.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
					_getDeviceResTask.start();
				} else if (_getDeviceResTask != null) {
					_getDeviceResTask.restart();
				}
			}
		}
	}
	
	/**
	 * The storage recount starts only when no gather task is running at that moment.
	 */
	private void startComputeMediaTotalsTask() {
		synchronized(this) {
			if (_gatherThumbsTask == null) {
				_bgCompTotalsTask = new BackgroundStorageComputationTask();
				_bgCompTotalsTask.setPriority(1);
				_bgCompTotalsTask.setName("bgCompTask");
				_bgCompTotalsTask.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
				_bgCompTotalsTask.start();
			}
		}
	}

	/**
	 * Both callers hold the SyncTask monitor. The sync service comes from the application's API
	 * service, and genExceptionHandler resets state if the thread dies.
	 */
	private void startSyncThread() {
		SyveRioAndroid app = (SyveRioAndroid)context.getApplicationContext();
		syncThread = new SyncThread();
		syncThread.setPriority(threadPriority);
		syncThread.setSyncService(app.getApiService().getSyncService());
		syncThread.setName("SyncThread");
		syncThread.setUncaughtExceptionHandler(genExceptionHandler);
		syncThread.start();
	}
	
	public class SyncThread extends Thread {
		/**
		 * Compared with the op value that SyverioDatabaseUpdater passes to syncCallback; the same
		 * values appear as SYVERIO_SYNC_RECORD_UPDATE_TYPE_* at the end of SyncTask.
		 */
		public static final int RECORD_INSERT = 1;
		public static final int RECORD_UPDATE = 2;
		public static final int RECORD_DELETE = 3;
		public static final int TABLE_FILES = 1;
		public static final int TABLE_FILES_MAPPING = 2;
		public static final int TABLE_FILES_BIN = 3;
		public static final int TABLE_SETS = 4;
		public static final int TABLE_DEVICES = 5;
		public static final int TABLE_ACCOUNT = 6;
		
		/**
		 * stopped skips the work of a pass but keeps the loop waiting; terminate ends the loop.
		 */
		boolean stopped = false;
		boolean terminate = false;
		ISyncService syncService;
		private List<RecordUpdate> recordUpdates;
		/**
		 * Snapshots keyed by server record id, taken before a row changes in an incremental sync;
		 * they are reset after every pass and on the error paths that lead to a full download.
		 */
		Map<Long, MediaItem> preRecordItems = new HashMap<Long, MediaItem>();
		Map<Long, MediaSet> preRecordSets = new HashMap<Long, MediaSet>();
		User preRecordUser;
		
		public void setSyncService(ISyncService service) {
			this.syncService = service;
		}

		/**
		 * Also clears the shared accessToken, so the next pass reloads tokens from preferences or
		 * logs in again.
		 */
		public void setStopped(boolean flag) {
			this.stopped = flag;
			accessToken = null;
		}

		public void terminate() {
			this.terminate = true;
		}

		/**
		 * Inserts unknown records and returns true. For known ones it keeps the stored favorite
		 * and imagesRetrieved values before updating and returns false.
		 */
		private boolean filesAddOrUpdate(IPhotoDao dao, MediaCache mediaCache, MediaFileInfo info) {
			boolean ret = false;
			MediaFileInfo curInfo = dao.getPhotoInfoByServerId(info.id);
			if (curInfo == null) {
				dao.insert(info);
				ret = true;
			} else {
				info.favorite = curInfo.favorite;
				info.imagesRetrieved = curInfo.imagesRetrieved;
				dao.update(info);
				ret = false;
			}
			
			return ret;
		}
		
		/**
		 * Returns -1 when the library throws ModelException.
		 */
		Long queryLocalFavoriteSet() {
			Long queryId = -1L;
			
			try {
				queryId = EFLibrary.getInstance().getFavoriteSetId(); 
			} catch (ModelException e) {
				e.printStackTrace();
			}

			return queryId;
		}
		
		/**
		 * Returns the id of the first row in sets with type 5, or null when there is none or the
		 * query fails.
		 */
		Long queryFavoriteSet(SyveRioSyncDB newSyncDb) {
			Cursor cursor = null;
			Long queryId = null;
			try {
				String sql = "SELECT _id,type from sets where type=5";
				cursor = newSyncDb.rawQuery(sql, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						long favoriteSetId = cursor.getLong(0);
						queryId = favoriteSetId;
						break;
					}
				}
			} catch (SQLException ex) {
				queryId = null;
			} finally {
				if (cursor != null)
					cursor.close();
			}
			
			return queryId;
		}
		
		/**
		 * Copies the txn id from the given database into the library; only the first row is read,
		 * and on any failure the library txn is left as it was.
		 */
		void syncTxn(SyveRioSyncDB newSyncDb) {
			Cursor cursor = null;
			long lastTxn = -1;
			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
			try {
				String sql = "select last_txn_id from txn";
				cursor = newSyncDb.rawQuery(sql, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						lastTxn = cursor.getLong(0);
						mediaLib.setTxn(lastTxn);
						Log.i("SyncTask", "New txn: " + lastTxn);
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		
		/**
		 * Uses the library's own sync txn; -1 means none, and the library txn is then left
		 * unchanged.
		 */
		void syncTxn() {
			long lastTxn = -1;
			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
			try {
				lastTxn = mediaLib.getSyncTxn();
				if (lastTxn != -1) {
					mediaLib.setTxn(lastTxn);
					Log.i("SyncTask", "New txn: " + lastTxn);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		
		/**
		 * Applies the record updates queued during the incremental sync, then copies the sync txn
		 * into the library. Errors are logged and reported, and the MobiDBUpdate broadcast is sent
		 * either way.
		 */
		void performIncSync(String dbPath) {
			long timeBegin = System.currentTimeMillis();
			
			MediaCache mediaCache = new MediaCache(context.getApplicationContext());
			mediaCache.setCacheDir(st.getViewCacheDir());

			try {
				processRecordUpdates();
				syncTxn();
			} catch(Exception ex) {
				ex.printStackTrace();
			} catch (Throwable t) {
				Log.e("SyncTask", "bad exception - bleh");
				SyveRioAndroidUtils.reportError("Sync Exception", TAG, t);
			}
			
			Intent intent = new SyveRioIntent("com.syverio.android.mobi.events.MobiDBUpdate");
			intent.setPackage(SyveRioAndroid.packageName);
			// sendBroadcastSync runs the local receivers on this thread before returning, so they
			// see the updated library before the pass continues.
			localBroadcast.sendBroadcastSync(intent);
		}
		

		/**
		 * One change reported by syncCallback: the op type, the server record id, a second id (the
		 * set id for file mappings, -1 otherwise) and the table code switched on in
		 * processRecordUpdates.
		 */
		class RecordUpdate {
			public RecordUpdate(int type, long recordId, long recordId2, int tbl) {
				this.type = type;
				this.recordId = recordId;
				this.recordId2 = recordId2;
				this.tbl = tbl;
			}
			
			public RecordUpdate() {
				valid = false;
			}
			
			public int type;
			public long recordId;
			public long recordId2;
			public long localId;
			public long localId2;
			public String signature;
			public String signature2;
			public boolean valid;
			public int tbl; 
		}
		
		/**
		 * A file-to-set mapping row; insert holds one of INSERT, UPDATE or MARK.
		 */
		public class FileMapping {
			public long fileId;
			public long setId;
			public int seq;
			public int insert;
			public static final int INSERT = 1;
			public static final int UPDATE = 2;
			public static final int MARK = 3;

			public FileMapping() {}
			public FileMapping(long fid, long sid, int seq, int insert) {
				this.fileId = fid;
				this.setId = sid;
				this.seq = seq;
				this.insert = insert; 
			}
		}
		
		/**
		 * Opens the downloaded db and copies its txn into the library. A failure is tracked and
		 * returns -1 unless its message contains "timed out" or "500"; in that case the method goes on and
		 * returns 0.
		 */
		int performFullSync(String newDatabasePath) {
			int ret = -1;
			
			MediaCache mediaCache = new MediaCache(context.getApplicationContext());
			mediaCache.setCacheDir(st.getViewCacheDir());
			
			SyveRioSyncDB newSyncDb = new SyveRioSyncDB(newDatabasePath);
			newSyncDb.initialize();
			boolean success = false;
			JSONObject props = new JSONObject();
			String errMsg = null;

			try {
				newSyncDb.openDatabase();
				syncTxn(newSyncDb);
				success = true;
			} catch(Exception ex) {
				ex.printStackTrace();
				errMsg = "Exception: " + ex.getMessage();
			} catch (Throwable t) {
				Log.e("SyncTask", "bad exception - bleh");
				errMsg = "Exception: " + t.getMessage();
			}
			
			// When opening fails with a message containing "timed out" or "500", the method still
			// broadcasts and returns 0.
			if (!success) {
				if (errMsg != null && (errMsg.indexOf("timed out") == -1 && errMsg.indexOf("500") == -1)) { 
					try {
						props.put("type", "full");
						props.put("count", 1);
						props.put("Sync Type", "Full");
						props.put("Error", errMsg);
					} catch (JSONException e) {
					}
					SyveRioAndroid.mixPanel.track("Sync Error", props);
					return ret;
				}
			}
			
			try {
				newSyncDb.closeDatabase();
			} catch (Throwable t) {
				
			}
			
			// The extra carries the app's sync database path, not the downloaded file being
			// opened.
			Intent intent = new SyveRioIntent("com.syverio.android.mobi.events.MobiDBUpdate");
			intent.putExtra("dbfilePath", SyveRioAndroid.syncDbPath);
			localBroadcast.sendBroadcastSync(intent);
			
			return 0;
		}
	
		/**
		 * Renames cached alt, gen and cache files from the old id to the new one; a file is moved
		 * only when the target does not exist yet.
		 */
		private void moveImages(long oldId, long newId) {
			File vizFrom = new File(
				st.getImageAltDir() + String.valueOf(oldId));
			File vizTo = new File(
				st.getImageAltDir() + String.valueOf(newId));

			if (!vizTo.exists() && vizFrom.exists()) {
				vizFrom.renameTo(vizTo);
			}
	
			vizFrom = new File(
				st.getImageGenDir() + String.valueOf(oldId));
			vizTo = new File(st.getImageGenDir() + String.valueOf(newId));
			if (!vizTo.exists() && vizFrom.exists()) {
				vizFrom.renameTo(vizTo);
			}
			
			vizFrom = new File(
				st.getImageCacheDir() + String.valueOf(oldId));
			vizTo = new File(st.getImageCacheDir() + String.valueOf(newId));
			if (!vizTo.exists() && vizFrom.exists()) {
				vizFrom.renameTo(vizTo);
			}
		}

		/**
		 * Copies cached files from a local item's id to the server id in the same three
		 * directories, leaving existing targets untouched, so an item synced from the server can
		 * show images it already had locally.
		 */
		private void copyImages(long localId, long syveRioId) {
			File vizFrom = new File(
				st.getImageAltDir() + String.valueOf(localId));
			File vizTo = new File(
				st.getImageAltDir() + String.valueOf(syveRioId));

			if (!vizTo.exists() && vizFrom.exists()) {
				SyveRioAndroidUtils.copyFile(vizFrom, vizTo);
			}
	
			vizFrom = new File(
				st.getImageGenDir() + String.valueOf(localId));
			vizTo = new File(st.getImageGenDir() + String.valueOf(syveRioId));
			if (!vizTo.exists() && vizFrom.exists()) {
				SyveRioAndroidUtils.copyFile(vizFrom, vizTo);
			}
			
			vizFrom = new File(
				st.getImageCacheDir() + String.valueOf(localId));
			vizTo = new File(st.getImageCacheDir() + String.valueOf(syveRioId));
			if (!vizTo.exists() && vizFrom.exists()) {
				SyveRioAndroidUtils.copyFile(vizFrom, vizTo);
			}
		}
	
		/**
		 * Deletes the cached alt, gen and cache files named after the id; missing files and failed
		 * deletes are ignored.
		 */
		private void removeMediaFiles(long oldId) {
			File vizFrom = new File(
					st.getImageAltDir() + String.valueOf(oldId));
				vizFrom.delete();
				vizFrom = new File(st.getImageGenDir()
					+ String.valueOf(oldId));
				vizFrom.delete();
				vizFrom = new File(st.getImageCacheDir() + String.valueOf(oldId));
				vizFrom.delete();
				
		}
	
		/**
		 * Moves an item to the event of its new day when the date taken moved to another day.
		 * Example: a photo changed from 23:50 to 00:10 on the next day changes event.
		 */
		private void validateEvent(MediaItem newInfo, MediaItem fileInfo) {
			long orgTo = CommonsTimeUtils.getBeginningOfDay(newInfo.getDateTimeTaken() * 1000L);
			long orgFrom = CommonsTimeUtils.getBeginningOfDay(fileInfo.getDateTimeTaken() * 1000L);
	
			if (orgTo != orgFrom) {
				try {
					Log.i(TAG, "Move " + fileInfo.getName() + " from " + orgFrom + " to " + orgTo);
					SyveRioAndroid.getMediaLibrary().moveToEvent(fileInfo, newInfo.getDateTimeTaken(),
							orgTo);
				} catch (ModelException me) {
					me.printStackTrace();
				}								
			}
		}
		
		
		/**
		 * Walks the queued records in the order they arrived. Notifications are paused for the
		 * whole walk and resumed in finally, even if an unexpected exception escapes. Returns 0
		 * when every record was visited. recordUpdates must be non-null; callers check it first.
		 */
		private int processRecordUpdates() {
			int result = -1;

			int noofRecords = recordUpdates.size();
			
			Log.i("SyncTask", "processRecordsUpdates: " + noofRecords);
			
			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
			MediaCache mediaCache = new MediaCache(context.getApplicationContext());
			mediaCache.setCacheDir(st.getViewCacheDir());

			Iterator<RecordUpdate> itrRecords = recordUpdates.iterator();
			
			_notifyActions.pause();
			
			try {
				while (itrRecords.hasNext()) {
					MediaSet set = null;
					Long fileId;
					Long setId;
					RecordUpdate rec = itrRecords.next();
					// TABLE_FILES_BIN has no case, so those records fall through unhandled.
					switch (rec.tbl) {
					case TABLE_FILES:
						try {
							fileId = rec.recordId;
							if (rec.type == RECORD_DELETE) {
								// Deleted rows can no longer be read from the library, so without
								// a snapshot the delete is skipped.
								MediaItem pre = preRecordItems.get(fileId);
								if (pre != null) {
									_notifyActions.notifyFileDeleted(pre.getId(), pre.getSignature());

									// Removes both the server item's cached files and the local
									// item with the same signature, together with its files and a
									// delete notice for it.
									removeMediaFiles(fileId);
									MediaItem itemInfo = mediaLib.getLocalItem(pre.getSignature());
									if (itemInfo != null) {
										itemInfo.delete();
										removeMediaFiles(itemInfo.getId());
										_notifyActions.notifyFileDeleted(itemInfo.getId(), itemInfo.getSignature());
									}
								}
							} else if (rec.type == RECORD_INSERT) {
								// New items start with no cached files under their id; images the
								// local twin already has are then copied over so the item shows
								// without a download.
								MediaItem item = mediaLib.getMediaItem(rec.recordId);
								if (item != null) {
									removeMediaFiles(item.getId());
	
									item.getAspectRatio();
									
									MediaItem itemInfo = mediaLib.getLocalItem(item.getSignature());
									if (itemInfo != null) {
										copyImages(itemInfo.getId(), rec.recordId);
									}
	
									_notifyActions.notifyNewFile(fileId, item.getSignature());
								} else {
									_notifyActions.notifyNewFile(fileId, null);					
								}
							} else if (rec.type == RECORD_UPDATE) {
								// Updates matter only for snapshotted items above the 2000000000
								// threshold; if the snapshot had derived files, the local twin's
								// cached files are removed.
								MediaItem pre = preRecordItems.get(fileId);
								if (pre != null) {
									MediaItem item = mediaLib.getMediaItem(fileId);
									if (item != null) {
										if (item.getId() > 2000000000L) {
											if ((pre.getFlags() & MediaItem.FLAG_DERIVED_PRESENT) > 0) {
												MediaItem itemInfo = mediaLib.getLocalItem(pre.getSignature());
												if (itemInfo != null) {
													removeMediaFiles(itemInfo.getId());
													_notifyActions.notifyFileDeleted(itemInfo.getId());
												}
											}
											
											// A new image generation (above 4 and higher than the
											// snapshot's) drops the cached images and re-queues
											// the id in missingImages for the gather task. It also
											// broadcasts DOWNLOAD_DEVICE_RES with id 0, which
											// wakes GetDeviceRes without queuing anything.
											// Example: generation 5 to 6 refreshes; 3 to 4 does
											// not, since 4 is not above 4.
											if (item.getGenerationId() > 4 && pre.getGenerationId() < item.getGenerationId()) {
												ImageLoader.flushImage(fileId);
												mediaCache.deleteMedia(fileId);
												SyveRioAndroid.missingImages.add(fileId);
												item.updateAspectRatio(true);
												Intent intent = new Intent("com.syverio.android.mobi.DOWNLOAD_DEVICE_RES");
												intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID", 0L);
												LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
												_notifyActions.notifyFileUpdated(fileId, item.getSignature());
											}
										}
									}
								}
							}
						} catch (ModelException e) {
							Log.e("SyncTask", "Failure deleting media item: " + e.getMessage());
						}
						break;
	
					// Uses the snapshots when present and otherwise the current library; nothing
					// is changed unless both the item and the set are found.
					case TABLE_FILES_MAPPING:
						{
							fileId = rec.recordId;
							setId = rec.recordId2;
							MediaItem pre = preRecordItems.get(fileId);
							MediaSet preSet = null;
							if (setId != null) {
								preSet = preRecordSets.get(setId);
							}
							if (pre == null)
								pre = mediaLib.getMediaItem(fileId);
							if (preSet == null && setId != null) {
								preSet = mediaLib.getMediaSet(setId);
							}
							
							if (pre != null && preSet != null) {
								MediaItem itemInfo = mediaLib.getLocalItem(pre.getSignature());
								// set starts as the local set with the server set's signature; the
								// insert branch may replace it below.
								set = mediaLib.getLocalMediaSet(preSet.getSignature());
								
								try {
									// A removed mapping takes both the server item and its local
									// twin out of the local set.
									if (rec.type == RECORD_DELETE) {
										if (set != null) {
											List<MediaItem> setItems = new ArrayList<MediaItem>();
											setItems.add(pre);
											set._removeItems(setItems);
											_notifyActions.notifySetUpdated(set.getId(), set.getSignature());
											if (itemInfo != null) {
												setItems = new ArrayList<MediaItem>();
												setItems.add(itemInfo);
												set._removeItems(setItems);
											}
										}
									} else if (rec.type == RECORD_INSERT) {
										// For event sets the local set is the event of the local
										// item's day. The local item is removed from it, the set
										// is deleted when it is a local event set below id 2000000
										// that is now empty, and listeners are told which
										// happened.
										if (itemInfo != null && preSet.getType() == MediaSet.SETS_TYPE_EVENTS) {
											long date = CommonsTimeUtils.getBeginningOfDay(itemInfo.getDateTimeTaken() * 1000L); 
											set = mediaLib.getLocalMediaSet(date, MediaSet.SETS_TYPE_EVENTS);
										}
										
										if (set != null && itemInfo != null) {
											List<MediaItem> setItems = new ArrayList<MediaItem>();
											setItems.add(itemInfo);
											set._removeItems(setItems);
											
											if (set != null && set.getId() < 2000000L && 
												(set.getType() == MediaSet.SETS_TYPE_EVENTS) &&
												set.getCount(true) == 0) {
												set.removeThisSet(false);
												_notifyActions.notifySetDeleted(set.getId(), set.getSignature());
											} else {
												_notifyActions.notifySetUpdated(set.getId(), set.getSignature());
											}
										}
										
										// if SyveRio duplicate, remove the local version
										set = mediaLib.getMediaSet(preSet.getSignature());
										// If another event set holds the same signature, the item
										// is removed from it. This applies only when the server
										// set is below id 2000000 and the item below 2000000000.
										if (set != null && 
											(set.getType() == MediaSet.SETS_TYPE_EVENTS) &&
											(preSet.getType() == MediaSet.SETS_TYPE_EVENTS) &&
											(set.getId() != preSet.getId()) && 
											preSet.getId() < 2000000L &&
											pre.getId() < 2000000000L) {
											Log.e("SyncTask", "Duplicate item found, remove from " + set.getId());
											set.removeItem((EFLibrary)SyveRioAndroid.getMediaLibrary(), pre);
										}
									}
									
									// Checked after both delete and insert: a now-empty local
									// event set below id 2000000 is removed.
									if (set != null && 
											set.getId() < 2000000L &&
											(set.getType() == MediaSet.SETS_TYPE_EVENTS) &&
											set.getCount(true) == 0) {
										set.removeThisSet(false);
									}
									
								} catch (ModelException e) {
									Log.e("SyncTask", "Failure deleting media item: " + e.getMessage());
								}
								
								if (setId != null)
									_notifyActions.notifySetUpdated(setId, preSet.getSignature());
								
							} else {
								if (setId != null)
									_notifyActions.notifySetUpdated(setId, null);
							}
							
						}
						break;
						
					case TABLE_SETS:
					{
						setId = rec.recordId;
						MediaSet pre = preRecordSets.get(setId);
						if (pre != null) {
							set = mediaLib.getLocalMediaSet(pre.getSignature());
						}
	
						// A deleted server set is restored on the sync side by signature. A local
						// album or label loses its server items and is removed once empty, and
						// both the server and local ids are announced as deleted.
						if (rec.type == RECORD_DELETE) {
							MediaSet mset = pre;
							if (mset != null) {
								mediaLib.restoreSync(mset.getSignature());
								if (set != null && (set.getType() == MediaSet.SETS_TYPE_ALBUMS || set.getType() == MediaSet.SETS_TYPE_LABELS)) {
									Log.i("SyncTask", "DELETE local set: " + set.getId());
									try {
										List<MediaItem> items = set.getItems(0);
										for (Iterator<MediaItem> i = items.iterator(); i.hasNext();) {
											MediaItem item = i.next();
											if (item.getId() >= 2000000000L) {
												List<MediaItem> _items = new ArrayList<MediaItem>();
												_items.add(item);
												
												set._removeItems(_items);
											}
										}
										if (set.getCount(true) == 0) {
											set.removeThisSet(false);
										}
	
										long setType = pre.getType(); 
										if (setType == MediaSet.SETS_TYPE_EVENTS || 
											setType == MediaSet.SETS_TYPE_LABELS ||
											setType == MediaSet.SETS_TYPE_CAMERAS ||
											setType == MediaSet.SETS_TYPE_ALBUMS) {
											_notifyActions.notifySetDeleted(pre.getId(), pre.getSignature());
											_notifyActions.notifySetDeleted(set.getId(), set.getSignature());
										}
									} catch (ModelException e) {
										Log.e("SyncTask", "Failure deleting media item: " + e.getMessage());
									}
								} else {
									_notifyActions.notifySetDeleted(pre.getId(), pre.getSignature());
								}
							} else {
								Log.e("SyncTask", "No cached set");
							}
						} else if (rec.type == RECORD_INSERT) {
							if (pre != null) 
								_notifyActions.notifyNewSet(setId, pre.getSignature());
							else
								_notifyActions.notifyNewSet(setId, null);
							if (set != null) {
								_notifyActions.notifySetUpdated(set.getId(), set.getSignature());
							}
						} else {
							// fetch this set/album
							MediaSet mset = mediaLib.getMediaSet(setId);
							// Changed sets: a set marked deleted that still has items is restored,
							// then the local set with the same signature is looked up.
							if (mset != null) {
								if (mediaLib.isSetDeleted(mset.getSignature()) && 
										mset.getCount(true) > 0) {
									// restore set to undeleted
									mediaLib.restoreSync(mset.getSignature());
								}
								
								set = mediaLib.getLocalMediaSet(mset.getSignature());
							}
	
							if (set != null) {
								if (mset != null && mset.getSyncName() != null && !mset.getSyncName().equals(set.getName())) {
									// The local name is replaced only when the server generation
									// is newer. Example: server generation 3 against local 2
									// renames; 2 against 2 keeps the local name.
									if (mset.getSetInfo().getGenerationId() > set.getSetInfo().getGenerationId()) {
										try {
											
											set.changeLocalName(mset.getSyncName());
		
										} catch (ModelException me) {
											Log.e("SyncTask", "SetName failed: " + me.getMessage());
										}
									}
									
								}
								_notifyActions.notifySetUpdated(set.getId(), set.getSignature());
								if (set.getId() != setId) {
									if (mset != null) {
										_notifyActions.notifySetUpdated(setId, mset.getSignature());
									} else {
										_notifyActions.notifySetUpdated(setId, null);
									}
								}
							} else {
								if (pre != null)
									_notifyActions.notifySetUpdated(setId, pre.getSignature());
								else
									_notifyActions.notifySetUpdated(setId, null);
							}
						}
		
					}
					break;
					
					
					// Copies each card's name into the stored device with the same MAC; a DAO is
					// opened and closed per card.
					case TABLE_DEVICES: {
						if (rec.type == RECORD_UPDATE ||
							rec.type == RECORD_INSERT) { 
							Map<String, SyverioCard> cards = SyveRioAndroid.getMediaLibrary().getCards();

							for (Iterator<SyverioCard> iter = cards.values().iterator(); iter.hasNext();) {
								SyverioCard c = iter.next();
								if (c != null) {
									IDeviceDao deviceDao;
									deviceDao = new SqlDeviceDao();
									deviceDao.initialize(SyveRioAndroid.mContext);

									Device device = deviceDao.getDevice(c.getMac());
									if (device != null && c.getName() != null) {
										device.setName(c.getName());
										deviceDao.insertOrUpdate(device);
										Log.i("SyncTask", "Update Mobi card name: " + c.getName());
									}
									
									deviceDao.close();
								}
							}
						}
						break;
					}
					
					// The expiration is saved only when it changed since the snapshot; the account
					// change is announced in every case.
					case TABLE_ACCOUNT: {
						User user = mediaLib.getUser();
						if (user != null && preRecordUser != null) {
							if (user.getPremiumExpires() != preRecordUser.getPremiumExpires()) {
								Log.i(TAG, "Update Syverio Cloud expiration: " + user.getPremiumExpires());
								SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
								SharedPreferences.Editor edit = prefs.edit();
								edit.putLong("expiration", user.getPremiumExpires());
								edit.commit();
							}
						}
						_notifyActions.notifyAccountChanged();
						break;
					}
					}//switch(rec.tbl)
					
				}//while (itrRecords.hasNext())
				result = 0;
				
			} finally {
				_notifyActions.resume();
			}
			
			return result;
		}
		
		/**
		 * Starts a fresh record queue that syncCallback fills during updater.incrementalSync, and
		 * returns the updater's result code. The sync time is recorded before the call.
		 */
		private int doIncSync(AccessToken accessToken2, File realDatabaseFile, long txn) {
			long timeStartNative = System.currentTimeMillis();
			recordUpdates = new ArrayList<RecordUpdate>();
			
			SyveRioAndroid.setSyncTime(System.currentTimeMillis());
			
			SyveRioAndroid.getMediaLibrary();
			
			SyverioDatabaseUpdater updater = new SyverioDatabaseUpdater();
			updater.setSyncCallback(syncCallback);
			
			int rc = updater.incrementalSync(realDatabaseFile, txn);
			
			return rc;
		}

		/**
		 * A null token removes its preference key instead of storing null. The stored login and
		 * password are then turned into a credential carrying the new tokens and registered with
		 * the API service.
		 */
		private void updateTokens(String accessToken, String refreshToken) {
			SyveRioAndroid mContext = (SyveRioAndroid)SyveRioAndroid.mContext;
			SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			
			if (accessToken == null) {
				edit.remove("access_token");
			} else {
				edit.putString("access_token", accessToken);
			}
			
			if (refreshToken == null) {
				edit.remove("refresh_token");
			} else {
				edit.putString("refresh_token", refreshToken);
			}
			
			edit.commit();

			SyveRioUserCredential curCred = mContext.getUserCred(
					prefs.getString("login", ""),
					prefs.getString("password", ""));
			curCred.setAuthToken(accessToken);
			curCred.setRefreshToken(refreshToken);
			mContext.getApiService().addCredential(curCred, true);
			
			if (accessToken != null && refreshToken != null)
				Log.i(TAG, "tokens updated");
		}
		
		/**
		 * Called by SyverioDatabaseUpdater on the sync thread. Type 3 arrives before a row changes
		 * and stores a snapshot of the current item, set or user. Type 2 arrives after the change
		 * and queues a RecordUpdate. processRecordUpdates relies on the snapshots for deleted
		 * rows, which can no longer be read from the library.
		 */
		private SyncCallback syncCallback = new SyncCallback() {
			// Callbacks with a null id or table are dropped before any parsing.
			@Override
			public void onUpdate(int type, int op, String tbl, String idv, String gidv) {
				getIncSyncTypeString(op);

				if (idv == null || tbl == null) {
					Log.e(TAG, "Invalid callback info");
					return;
				}
				
				if (type == SyncCallback.UPDATE_PENDING) {
					// keep the records as they were before the update to relate them afterwards
					MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
					Long parentId = null;
					Long recId = null;
					// files snapshot the item; files_mapping snapshot the item and, when gidv is
					// present, its set; sets snapshot the set; user snapshots the account.
					if (tbl.equals("files")){
						recId = Long.parseLong(idv);
					}else if (tbl.equals("files_mapping")){
						recId = Long.parseLong(idv);
						parentId = gidv == null ? null : Long.parseLong(gidv);					
					}else if (tbl.equals("sets")) {
						parentId = Long.parseLong(idv);
					} else if (tbl.equals("user")) {
						preRecordUser = mediaLib.getUser();
					}
					
					// Only the first snapshot per id is kept, so several changes to one row in a
					// pass still compare against the state from before the pass.
					if (recId != null && !preRecordItems.containsKey(recId)) {
						MediaItem pre = mediaLib.getMediaItem(recId);
						if (pre != null) {
							preRecordItems.put(recId, pre);
						}
					}
					
					if (parentId != null && !preRecordSets.containsKey(parentId)) {
						// save a pre update object of current set
						MediaSet preSet = mediaLib.getMediaSet(parentId);
						if (preSet != null) {
							preRecordSets.put(parentId, preSet);
						}
					}
					
				} else if (type == SyncCallback.UPDATE) {
					// Parse failures are printed and the record is dropped; the other records keep
					// their order.
					try {
						if (tbl.equals("files")) {
							recordUpdates.add(
									new RecordUpdate(op, Long.parseLong(idv), -1L,
									TABLE_FILES));
						} else if (tbl.equals("files_mapping")) {
							Long valueId2 = gidv == null ? -1L : Long.parseLong(gidv);
							
							recordUpdates.add(
									new RecordUpdate(op, Long.parseLong(idv), valueId2,
									TABLE_FILES_MAPPING));
						} else if (tbl.equals("files_bin")) {
							recordUpdates.add(
									new RecordUpdate(op, Long.parseLong(idv), -1,
									TABLE_FILES_BIN));
						} else if (tbl.equals("sets")) {
							recordUpdates.add(
									new RecordUpdate(op, Long.parseLong(idv), -1,
									TABLE_SETS));
						} else if (tbl.equals("devices")) {
							recordUpdates.add(
									new RecordUpdate(type, Long.parseLong(idv), idv != null ? Long.decode(idv) : -1,
									TABLE_DEVICES));
						} else if (tbl.equals("user")) {
							recordUpdates.add(
									new RecordUpdate(type, Long.parseLong(idv), -1,
									TABLE_ACCOUNT));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};

		/**
		 * Loads tokens from preferences, logs in with the stored credentials when none are
		 * available, and runs the incremental sync. A -13 result triggers a refresh and, failing
		 * that, a fresh login, each followed by one retry. On return 0 means success, and -22, -14
		 * and -27 leave recordUpdates null so run() downloads the full database.
		 */
		protected int incrementalSync(File realDatabaseFile, long txn) throws IllegalArgumentException {
			int rc = -1;
			
			SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
			
			String access_token = prefs.getString("access_token", null);
			String refresh_token = prefs.getString("refresh_token", null);
			
			// Tokens are only taken from preferences when both are stored; otherwise the token
			// kept from an earlier pass is reused.
			if (access_token != null && refresh_token != null) {
				accessToken = new AccessToken();
				accessToken.setAccessToken(access_token);
				accessToken.setRefreshToken(refresh_token);
			} else {
				Log.i(TAG, "no tokens");
			}

			boolean veryNewLogin = false;
			if (accessToken == null) {
				// no stored tokens, log in with the stored credentials
				veryNewLogin = true;
				// Runs only when neither stored tokens nor a previous token exist; veryNewLogin
				// then marks that a failure below comes from credentials just used.
				accessToken = apiService.getAuthService().login(
					prefs.getString("login", ""), 
					prefs.getString("password", ""), 
					apiService.getDeviceMACAddress(), 
					Long.valueOf(apiService.getDeviceType()));
			}
			
			if (!accessToken.hasError()) {
				Map<String, String> apiOptions = apiService.getApiOptions();
				String apiKey = apiOptions.get("api_key");
				String secretKey = apiOptions.get("api_secret");
				
				if (realDatabaseFile.exists()) {
					rc = doIncSync(accessToken, realDatabaseFile, txn);
					
					// Example: an expired access token gives -13, refresh returns a valid token,
					// updateTokens stores it, and doIncSync runs again with the same txn.
					if (rc == -13) {
						if (refresh_token != null) {
							Log.i(TAG, "IncSync failure - refresh access token");
							accessToken = apiService.getAuthService().refresh(refresh_token);
						}
						
						if (accessToken.hasError()) {
							Log.i(TAG, "Refresh token failure - reauthenticate");
							accessToken = null;
							accessToken = apiService.getAuthService().login(
								prefs.getString("login", ""), 
								prefs.getString("password", ""), 
								apiService.getDeviceMACAddress(), 
								Long.valueOf(apiService.getDeviceType()));
							if (accessToken.hasError()
									|| accessToken.getAccessToken() == null) {
								if (accessToken.getError() != null) {
									Log.i(TAG, "login failure: " + accessToken.getError().getErrorCode());	
									veryNewLogin = true;
								} else {
									Log.i(TAG, "login failure: bad access token result");
								}
								updateTokens(null, null);
							} else {
								updateTokens(accessToken.getAccessToken(), accessToken.getRefreshToken());
								rc = doIncSync(accessToken, realDatabaseFile, txn);
							}
						} else {
							updateTokens(accessToken.getAccessToken(), accessToken.getRefreshToken());
							rc = doIncSync(accessToken, realDatabaseFile, txn);
						}
					}
				}
				
				if (rc == 0) {
					rc = 0;
				} else {
					Log.e(TAG, "incrementalSync: error : " + rc);
					// Resetting the queue and snapshots to empty is what tells run() to take the
					// full download path.
					if (rc == -22 || rc == -14 || rc == -27) {
						// these errors lead to a full database download
						recordUpdates = null;              
						preRecordItems = new HashMap<Long, MediaItem>();
						preRecordSets = new HashMap<Long, MediaSet>();
						preRecordUser = null;
					} 

					// A lasting -13 clears the stored tokens; after a fresh login it also sets
					// verifyAccount, which makes run() wait two days between passes.
					if (rc == -13) {
						accessToken = null;
						updateTokens(null, null);
						if (veryNewLogin) {
							SyveRioAndroid.verifyAccount = true;
						}
					}
				}
			} else {
				Log.i(TAG, "error trying to login: " 
						+ accessToken.getError().getErrorCode() 
						+ ", " 
						+ accessToken.getError().getErrorMessage());
				if (accessToken.hasError()) {
					switch (accessToken.getError().getErrorCode()) {
					case SyveRioApiConstants.INVALID_LOGIN:
					case SyveRioApiConstants.ACCESS_DENIED:
						if (veryNewLogin)
							SyveRioAndroid.reverifyAccount();
						break;
					}
				}
				
				SyveRioAccount.processApiError(SyveRioAndroid.mContext, accessToken.getError());
				
				ErrorStatus status = ErrorStatus.ESUCCESS;
				recordUpdates = null;              
				preRecordItems = new HashMap<Long, MediaItem>();
				preRecordSets = new HashMap<Long, MediaSet>();
				preRecordUser = null;
				
				// Errors whose hundreds digit is 5 are not tracked. Example: 503/100 is 5, so it
				// is skipped, while 401 is tracked.
				if (accessToken.getError().getErrorCode() / 100 != 5) {
				JSONObject props = new JSONObject();
				try {
					props.put("type", "incremental");
					props.put("count", 1);
					props.put("Sync Type", "Incremental");
					props.put("Error", accessToken.getError().getErrorMessage() + ": " + accessToken.getError().getErrorCode());
				} catch (JSONException e) {
				}
				SyveRioAndroid.mixPanel.track("Sync Error", props);
				}
				// Cleared so the next pass reloads tokens or logs in again.
				accessToken = null;
				
			}
			
			return rc;
		}
		
		/**
		 * Runs a full sync into my.db1 in the database directory; the status carries that path
		 * only when the updater returned 0, and null otherwise.
		 */
		protected DownloadStatus downloadDatabase(File curSyncFile) {
			SyverioDatabaseUpdater updater = new SyverioDatabaseUpdater();
			updater.setSyncCallback(syncCallback);
			File realDatabaseFile = new File(st.getDatabaseDir() + "/" + "my.db1");
			
			int rc;
			rc = updater.fullSync(realDatabaseFile);
			
			DownloadStatus status =
					new DownloadStatus(rc == 0 ? realDatabaseFile.getAbsolutePath() : null, rc, 0);
			
			return status;
		}
	
		/**
		 * Deletes files next to the given one whose names match its name, begin with the name plus
		 * "-", or begin with the name plus "1-". The first test is a regular expression match, in
		 * which "." matches any character. Example: for my.db this removes my.db, my.db-journal
		 * and my.db1-journal, but not my.db1 itself.
		 */
		private void deleteDatabase(File file) {
			File dirRead = new File(file.getParent());
			final String name = file.getName();
			FilenameFilter filter = new FilenameFilter() {
			    public boolean accept(File dir, String s) {
			    	boolean match = false;   
			    	
			    	if (s.matches(name))
			    		match = true;
			    	else if (s.startsWith(name+"-"))
			    		match = true;
			    	else if (s.startsWith(name+"1-"))
			    		match = true;
			    	
			    	return match;
			    }
			};
			
			File files[] = dirRead.listFiles(filter);
			if (files != null) {
				for (File f: files) {
					String path = f.getAbsolutePath();
					if (!f.delete()) {
						Log.e(TAG, "Can't remove " + path);
					}
				}
			}
		}
		
		/**
		 * Each loop pass runs one sync attempt unless stopped or the server is unreachable, then
		 * waits nextPoll ms on this object's monitor until notified.
		 */
		@Override
		public void run() {
			long nextPoll = 0;
			boolean stats = false;
			Log.i(TAG, " sync thread running");
			boolean firstRun = true;
			
			SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
			
			while (!terminate) {
				
				if (!stopped) {
				
					// The storage recount is started once per sync thread, on its first active
					// pass.
					if (!stats) {
						startComputeMediaTotalsTask();
						stats = true;
					}
				
					boolean deviceDL = prefs.getBoolean("get_device_res", true);
					boolean thumbDL = prefs.getBoolean("thumb_dl_complete", false);
					// device res is also needed while the thumbnails are incomplete
					deviceDL = (deviceDL || !thumbDL);
					
					// Recorded but not used further in this pass.
					boolean devDLComplete = prefs.getBoolean("device_res_dl_complete", false);
					
					pollInterval = BASE_POLL_INTERVAL;
					updateDatabaseFlag = false;
					
					MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
					
					// The first pass always tries the server; later passes skip it when the server
					// is unreachable, and every pass skips it while a wifi transfer device is
					// connected.
					if ((!firstRun && !ConnectivityTask.isServerAccessible()) 
							|| ConnectivityTask.isWifiTransferDeviceConnected(context)) {
						if (SyveRioAndroid.verifyAccount) {
							// 2*24*60*60*1000 = 172,800,000 ms, two days, while the account awaits
							// verification.
							nextPoll = 2 * 24 * 60 * 60 * 1000;
						} else {
							// reset to base interval
							nextPoll = updateDatabaseFlag ? 3 * 60 * 1000 : pollInterval;
						}
						
						// updateDatabaseFlag was cleared a few steps earlier, so the 3-minute wait
						// is chosen only if processEvent set it since then.
						Log.w(TAG, "No server access. Next poll time : " + nextPoll);
					} else {
						firstRun = false;
						checkMobiReported();
						
						if (!stopped) {
							syncing = true;
	
							File realDatabaseFile = 
								new File(SyveRioAndroid.syncDbPath);
										
							// The incremental path needs an existing database file and no forced
							// full sync; otherwise recordUpdates stays null and the full download
							// below runs.
							if (realDatabaseFile.exists() && !prefs.getBoolean("forceFullSync", false)) {
								SyveRioSyncDB refDB = new SyveRioSyncDB(realDatabaseFile.getAbsolutePath());
								refDB.initialize();
								
								long refTxn = 0;
								long libTxn = -1;
								sendSyncStatus(true);
								Cursor cursor = null; 
								try {
									refDB.openDatabase();
									
									String sql = "select last_txn_id from txn";
									cursor = refDB.rawQuery(sql, null);
									if (cursor != null) {
										while (cursor.moveToNext()) {
											refTxn = cursor.getLong(0);
											break;
										}
									}
									
									// If reading either txn fails, refTxn stays 0 and libTxn -1,
									// so they differ and the database is discarded for a full
									// download.
									libTxn = mediaLib.getTxn();
								} catch (Exception ex) {
									ex.printStackTrace();
								} finally {
									if (cursor != null) {
										try {
											cursor.close();
										} catch (Exception ex) {
										}
									}
									
									if (refDB != null) {
										try {
											refDB.closeDatabase();
										} catch (Exception ex) {
										}
									}
								}
								
								queryLocalFavoriteSet();
								// Example: refTxn 120 and libTxn 118 mean the library and file
								// disagree, so the else branch deletes the file and a full
								// download follows.
								if (refTxn == libTxn) {
									try {
										lockMgr.acquireLock(LockManager.LOCK_TYPE_CPU, mylock);
										lockMgr.acquireLock(LockManager.LOCK_TYPE_WIFI, mylock);
										
										SharedPreferences.Editor edit = prefs.edit();
										// syncDirty is true only while the incremental sync runs;
										// it is set back to false after every result.
										edit.putBoolean("syncDirty", true);
										edit.commit();
										
										int rc;
										
										rc = incrementalSync(realDatabaseFile, refTxn);
											
										if (rc == 0) {
											if (recordUpdates != null) {
												int noofRecords = recordUpdates.size();
												performIncSync(realDatabaseFile.getAbsolutePath());
												if (SyveRioAndroid.debugMode) {
													try {
														SyveRioAndroidUtils.copyFile(realDatabaseFile.getAbsolutePath(), st.getImageDir() + "/my.db");
													} catch (java.lang.Throwable ex) {
														
													}
												}
												// After applying at least one record, a push-pull is
												// requested when the library still has pending
												// updates.
												if (noofRecords > 0 && SyveRioAndroid.getMediaLibrary().updatesPending()) {
													SyveRioAndroid.doPushPull(5000);
												}
											} else {
												Log.i(TAG, "No records updated, skipping sync");
											}
		
											edit = prefs.edit();
											edit.putLong("com.syverio.android.mobi.lastSyncInMillis", System.currentTimeMillis());
											edit.commit();
										} else {
											Log.e(TAG,"IncSyncFailed : incrementalSync with server fail");
										}
										
										// These codes also delete the database file; recordUpdates
										// is already null, so the full download below runs in the
										// same pass.
										if (rc == -22 || rc == -14) {
											Log.e(TAG, "####### Incremental sync failed, perform full sync #######");
											JSONObject props = new JSONObject();
											try {
												props.put("type", "incremental");
												props.put("count", 1);
												props.put("Sync Type", "Incremental");
												props.put("Error", rc + "");
											} catch (JSONException e) {
											}
											SyveRioAndroid.mixPanel.track("Sync Error", props);
											deleteDatabase(realDatabaseFile);
										}
										
										if (rc == -27) {
											Log.i(TAG, "Incremental sync file too large, download full database");
										}
										
										edit = prefs.edit();
										edit.putBoolean("syncDirty", false);
										edit.commit();
									} finally {
										lockMgr.releaseLock(LockManager.LOCK_TYPE_WIFI, mylock);
										lockMgr.releaseLock(LockManager.LOCK_TYPE_CPU, mylock);
									}
								} else {
									recordUpdates = null;              
									preRecordItems = new HashMap<Long, MediaItem>();
									preRecordSets = new HashMap<Long, MediaSet>();
									preRecordUser = null;
									deleteDatabase(realDatabaseFile);
								}
							}
									
							// perform a full sync if requested
							if (recordUpdates == null) {
								try {
									lockMgr.acquireLock(LockManager.LOCK_TYPE_CPU, mylock);
									lockMgr.acquireLock(LockManager.LOCK_TYPE_WIFI, mylock);

									long timeBegin = System.currentTimeMillis();
									JSONObject props = new JSONObject();
									
									// One retry on failure; a 500 on the retry sets forceFullSync
									// so later passes skip the incremental path until a full sync
									// succeeds.
									DownloadStatus status = downloadDatabase(realDatabaseFile);
									String filePath = status.dbPath;

									if (filePath == null) {
										status = downloadDatabase(realDatabaseFile);
										filePath = status.dbPath;
										
										if (status.errorCode == 500) {
				    						Log.e(TAG, "Server download error");
				    						SharedPreferences.Editor edit = prefs.edit();
											edit.putBoolean("forceFullSync", true);
											edit.commit();
			    						}
									}
									
									// A labelled block: break fullSync skips the swap steps after
									// a failed performFullSync, while the finally below still
									// releases the locks and sends the status.
									fullSync: if (filePath != null) {

										deleteDatabase(realDatabaseFile);

										// Under the global database lock, a running UpdateDatabase
										// is asked to stop and given 50 ms before the downloaded
										// file is opened.
										synchronized(SyveRioAndroid.dbGlobalLock) {
											if (_updateDatabaseTask != null) {
												_updateDatabaseTask.terminate();
												try {
													Thread.sleep(50);
												} catch (InterruptedException ex) {
												}
											}
											
											int rc;
											
											rc = performFullSync(filePath);
											
											// Retries after 10 seconds when no database file
											// exists at all, and after 5 minutes otherwise.
											if (rc < 0) {
												Log.e(TAG, "Full sync failed");
												if (!(new File(SyveRioAndroid.syncDbPath)).exists()) {
													pollInterval = 10000;
												} else {
													pollInterval = 5 * 60 * 1000;
												}
												
												sendSyncStatus(false);
												// break still runs the finally block below (locks
												// released, status sent) and the pass then waits for
												// pollInterval.
												deviceDL = false;
												// break fullSync skips the swap and leaves deviceDL
												// false, so no gather task starts in this pass.
												break fullSync;
											}
										}
	
										// A successful full sync sets get_device_res true, so the
										// gather task runs its device-res download again.
										devDLComplete = deviceDL = true;
										SharedPreferences.Editor edit = prefs.edit();
										edit.putBoolean("get_device_res", deviceDL);
										edit.commit();
	
										Log.i(TAG, "Sync complete, copy new db: ");
	
										long timeEnd = System.currentTimeMillis();
										long timeSpent = timeEnd - timeBegin;
										
										// The library is detached from the sync database while the
										// downloaded file replaces it, then reattached; release()
										// runs even if the copy fails.
										mediaLib.lock();
										try {
											mediaLib.setSyncDb(null);
											SqlSyncBaseDao.updateDatabase(context, filePath, realDatabaseFile.getAbsolutePath());
											mediaLib.setSyncDb(realDatabaseFile.getAbsolutePath());
										} finally {
											mediaLib.release();
										}
										
										edit = prefs.edit();
										edit.putBoolean("syncDirty", false);
										edit.putBoolean("forceFullSync", false);
										edit.commit();
	
										try {
											if (SyveRioAndroid.debugMode) {
												SyveRioAndroidUtils.copyFile(realDatabaseFile.getAbsolutePath(), st.getImageDir() + "/my.db");
											}
										} catch (java.lang.Throwable ex) {
											
										}
										
										try {
											props.put("type", "full");
											props.put("count", 1);
											props.put("Sync Type", "Full");
											props.put("Sync Time msec", String.valueOf(timeSpent));
										} catch (JSONException e) {
										}
										SyveRioAndroid.mixPanel.track("Sync Complete", props);
										
										// A new database gets its aspect ratios recomputed, and
										// set id 0 with no signature is announced as a new set.
										startUpdateDatabase();
										
										_notifyActions.notifyNewSet(0L, null);						
										
									} else {
			    						// Download failures wait 30 minutes after a 500 and 5
			    						// minutes otherwise.
			    						deviceDL = false;
			    						if (status.errorCode == 500) {
				    						pollInterval = 30 * 60 * 1000;
			    						} else {
											pollInterval = 5 * 60 * 1000;
			    						}
									}
								} finally {
									lockMgr.releaseLock(LockManager.LOCK_TYPE_WIFI, mylock);
									lockMgr.releaseLock(LockManager.LOCK_TYPE_CPU, mylock);

									sendSyncStatus(false);
								}
							} else {
								sendSyncStatus(false);
							}
	
							// The gather task is started only when device data is still wanted,
							// none is running and the database file exists.
							if (deviceDL && _gatherThumbsTask == null && realDatabaseFile.exists()) 
								startGatherTask();
							
							// Every pass ends with an empty state, so the next pass decides again
							// between incremental and full sync.
							recordUpdates = null;              
							preRecordItems = new HashMap<Long, MediaItem>();
							preRecordSets = new HashMap<Long, MediaSet>();
							preRecordUser = null;
						}// not stopped
						
						nextPoll = pollInterval;
						
						// When processEvent set the flag during the pass, the wait is skipped and
						// a new pass starts at once.
						if (updateDatabaseFlag) {
							continue;
						}
					}
				}//!stopped
	
				try {
					// syncing is false only while waiting; stop, terminate and processEvent notify
					// this same monitor to end the wait early, and an interrupt just starts the
					// next pass.
					synchronized(this) {
						syncing = false;
						Log.i(TAG, "wait(" + nextPoll + ") begin...");
						this.wait(nextPoll);
						syncing = true;
					}
				} catch (InterruptedException ex) {
				}
				
			}//while (!terminate)
			
			Log.i(TAG, "terminated");
			syncing = false;
		}
	}

	/**
	 * Returns null for any arguments.
	 */
	public List<SyveRioServerUpload> syncPhotos(int minTime, int maxTime,
			Integer retVal) {
		return null;
	}
	
	/**
	 * Maps a record op code to its name; unknown codes give "?".
	 */
	private String getIncSyncTypeString(int type) 
	{
		String strType = "?";
		
		switch (type) {
		case SyncThread.RECORD_INSERT:
			strType = "INSERT";
			break;
		case SyncThread.RECORD_UPDATE:
			strType = "UPDATE";
			break;
		case SyncThread.RECORD_DELETE:
			strType = "DELETE";
			break;
		}
		
		return strType;
	}
	
	/**
	 * Broadcasts status code 28 when a sync starts and 25 when it ends, delivered to local
	 * receivers before returning.
	 */
	private void sendSyncStatus(boolean syncing) {
		SyveRioIntent intent = new SyveRioIntent("com.syverio.android.mobi.SYNC_SERVICE_STATUS");
		if (syncing)
			intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 28);
		else
			intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 25);
		localBroadcast.sendBroadcastSync(intent);
	}
	
	/**
	 * Broadcasts status 150 with the item id and posts a notification that opens EFHomeActivity.
	 * The notification id is always 150, so each call replaces the previous notification.
	 */
	private void notifyVideoDownloaded(MediaItem item) {
		Intent intent = new SyveRioIntent("com.syverio.android.mobi.SYNC_SERVICE_STATUS");
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 150);
		intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID", item.getId());
		localBroadcast.sendBroadcastSync(intent);
		
		Intent homeIntent = new Intent(SyveRioAndroid.mContext, EFHomeActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(SyveRioAndroid.mContext, 0, homeIntent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(SyveRioAndroid.mContext);
		builder.setContentTitle(SyveRioAndroid.mContext.getString(R.string.videoDownloaded))
				.setContentText(item.getName())
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.warning)
				.setAutoCancel(true);
		Notification notification = builder.build();
		NotificationManager nmgr = (NotificationManager)SyveRioAndroid.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nmgr.notify(150, notification);
	}
	
	/**
	 * Static, so workers can check it without a SyncTask reference.
	 */
	public static boolean isBusySync() {
		return syncing;
	}
	
	/**
	 * Runs on each pass while mobi_reported is false and the server is reachable. For every stored
	 * device of type 5 whose status is not yet reported, it looks up a stored key and, if one
	 * exists, starts reporting. When no key is found for any device the flag is set, so later
	 * passes skip this; otherwise it is left false and the check repeats.
	 */
	private void checkMobiReported() {
		SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		boolean reported = prefs.getBoolean("com.syverio.android.mobi.mobi_reported", false);
		
		// not yet reported to the server, does it exist in the monitored list?
		if (!reported) {
			boolean mobiFound = false;
			boolean serverAccessible = ConnectivityTask.isServerAccessible();
			
			if (serverAccessible) {
				IDeviceDao deviceDao = new SqlDeviceDao();
				deviceDao.initialize(SyveRioAndroid.mContext);
				
				Map<String, Device> devices =
						deviceDao.getDevices();
				
				for (Iterator<Map.Entry<String, Device>> iterator = devices.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, Device> entry = iterator.next();
					Device device = entry.getValue();
					if (device.getType().longValue() == 5L) {
						String mac = device.getMac();
						reported = deviceDao.reportStatus(mac);
						
						if (!reported) {
							String key = getMobiKey(mac);
							Log.i(TAG, "mobiKey: " + (key != null ? "found" : "none"));
							
							if (key != null) {
								mobiFound |= true;
								startReporting(key);
							}
						}
					}
				}
				
				deviceDao.close();
	
				if (!mobiFound) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("com.syverio.android.mobi.mobi_reported", true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Returns the pre-shared key of the first stored network whose BSSID equals the MAC exactly
	 * (the comparison is case-sensitive), or null when none matches.
	 */
	private String getMobiKey(String mobiMac) {
		String mobiKey = null;
		
		IWifiDao wifiConfigDB = new SqlWifiDao();
		wifiConfigDB.initialize(SyveRioAndroid.mContext);
		List<WifiConfiguration> aps = wifiConfigDB.getNetworks();
		
		if (aps != null) {
			int count = aps.size();
			for(int i = 0; i < count; i++) {
				WifiConfiguration wifiCfg = aps.get(i);
				if (wifiCfg.BSSID != null) {
					if (wifiCfg.BSSID.contentEquals(mobiMac)) {
						mobiKey = wifiCfg.preSharedKey;
						break;
					}
				}
			}
		}
		wifiConfigDB.close();
		
		return mobiKey;
	}

	
	/**
	 * Decodes the key into a MAC and an entropy value and starts a MobiActivation thread with
	 * them; the thread runs independently and its result is not awaited.
	 */
	private void startReporting(String mobiKey) {
		MobiDecoderRing decoderRing = new MobiDecoderRing();
		decoderRing.decodeKey(mobiKey);
		String mac = decoderRing.getMac();
		long entropy = decoderRing.getEntropy();
		MobiActivation activate = new MobiActivation(mac, entropy);
		activate.setPriority(1);
		activate.setName("MobiActivation");
		activate.start();
	}

	/**
	 * Result of downloadDatabase: dbPath is null when the download failed and errorCode holds the
	 * updater's result code.
	 */
	private static class DownloadStatus {
		String dbPath;
		int errorCode;
		int subErrorCode;
		
		DownloadStatus(String dbFile, int errCode) {
			this(dbFile, errCode, -1);
		}
		
		DownloadStatus(String dbFile, int errCode, int subErrCode) {
			this.dbPath = dbFile;
			this.errorCode = errCode;
			this.subErrorCode = subErrCode;
		}
		
	};
	
	/**
	 * The same values as SyncThread.RECORD_INSERT, RECORD_UPDATE and RECORD_DELETE.
	 */
	public static final int SYVERIO_SYNC_RECORD_UPDATE_TYPE_INSERT = 1;
	public static final int SYVERIO_SYNC_RECORD_UPDATE_TYPE_UPDATE = 2;
	public static final int SYVERIO_SYNC_RECORD_UPDATE_TYPE_DELETE = 3;
}
