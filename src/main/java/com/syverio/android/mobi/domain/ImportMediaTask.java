/*
 * Imports photos and videos into the app's media library on a background thread, either from the
 * media store or from a chosen directory, and may queue new items for upload. Callers call the
 * setters, including setContext and setHandler, and then start the thread. run sends status and
 * stop/start-services broadcasts around the work, and posts every UI callback and onPostExecute
 * through the handler. For each media-store row it waits while the GUI lock is held or the import
 * is paused, then importFile drops files whose signature is already in the library, and addImport
 * dates the file, adds it with its EXIF dimensions and a thumbnail, and records it for upload.
 * Pause, resume and terminate requests come from other threads through mPauseLock and the volatile
 * terminate flag.
 */
package com.syverio.android.mobi.domain;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.services.UploaderTask;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils.IImportMediaCallback;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;
import com.syverio.android.mobi.utils.ImageUtils;
import com.syverio.android.mobi.utils.MediaLibraryUtils;

import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.utils.ExifData;
import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;
import fi.bralanor.commons.utils.VideoInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * run calls onPreExecute itself and posts onPostExecute to the handler at its end. The class also
 * implements IImportMediaCallback, so it can hand itself to SyveRioAndroidUtils.importMedia for
 * directory imports.
 */
public class ImportMediaTask extends Thread implements IImportMediaCallback {
	public static final String TAG = "ImportMediaTask";
	private Context context;
	private Handler handler;
	private String baseDirectory;
	private String storedMac;
	private IServerUploadDao serverUploadDao;
	/**
	 * Earliest epoch millisecond at which updateMessage may post again. It starts at 0, so the
	 * first call always posts.
	 */
	private long nextUpdate = 0L;
	private String scanningMsg;
	private String importingMsg;
	private String syncingMsg;
	private ProgressBar progressBar;
	private TextView tvProgress;
	private int mediaTypes;
	private int noofFiles = 0;
	/**
	 * Volatile because terminate() is called from another thread while run reads the flag once per
	 * cursor row.
	 */
	private volatile boolean terminate = false;
	/**
	 * This is in seconds, like the dateTaken values from getDateTimeTaken: 10 × 3600 × 24 × 365 =
	 * 315,360,000, which fits in int arithmetic, subtracted from the epoch second at construction.
	 * addImport applies this limit only when maxImports > 0.
	 */
	private long minTime = System.currentTimeMillis() / 1000 - (10 * 3600 * 24 * 365); // minTime back is 10 years
	private SortedSet<FileInfo> potentialImports = new TreeSet<FileInfo>(new FileSorterDesc());
	private ProgressDialog waitDialog;
	private ExifUtils exifUtils;
	
	static RemoteViews contentView;
	static NotificationCompat.Builder mBuilder;
	static NotificationManager mNotifyMgr;
	private IImportMediaCallback importMediaCB;
	private int processedFiles = 0;
	private long lastAddedImportDate = 0;
	/**
	 * 0 means no cap: run then queries every image and video with no date window, and addImport
	 * skips the minTime age check.
	 */
	private int maxImports = 50; //default is 50
	/**
	 * Length in days of the DATE_ADDED window that run uses when maxImports is non-zero.
	 */
	private int noofDays = 30;

	/**
	 * Row count of the media-store cursor, set in run and reported alongside noofFiles through
	 * importProgress.
	 */
	private int mTotalImages=0;
	private boolean importAllStatus = false;
	/**
	 * Guards mPaused: run waits on it while paused, and doResumeImport wakes it with notifyAll.
	 */
	private final Object mPauseLock = new Object();

	protected String[] shortImageProj = new String[] { Media._ID,
			Media.DATE_TAKEN, Media.DATA,
			Media.BUCKET_DISPLAY_NAME, Media.BUCKET_ID, Media.DATA };
	
	/**
	 * Must be called before start. It opens the upload DAO that addImport and onPostExecute use,
	 * and it loads storedMac, which shouldImport needs to be non-null.
	 */
	public void setContext(Context c) {
		this.context = c;
		serverUploadDao = new SqlServerUploadDao();
		serverUploadDao.initialize(c);

		SharedPreferences sp_syverio = c.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		storedMac = sp_syverio.getString("storedMac", "");
	}

	public void setHandler(Handler h) {
		this.handler = h;
	}

	public void setNumberToImport(int noofImports) {
		this.maxImports = noofImports;
	}

	public void setImportAllStatus(boolean status) {
		importAllStatus = status;
	}

	public void setMaxDays(int noofDays) {
		this.noofDays = noofDays;
	}

	public void setMediaTypes(int mediaTypes) {
		this.mediaTypes = mediaTypes;
	}

	public void setBaseDirectory(String d) {
		this.baseDirectory = d;
	}

	public void setMessage(String scanning, String importing, String syncing) {
		this.scanningMsg = scanning;
		this.importingMsg = importing;
		this.syncingMsg = syncing;
	}

	public boolean shouldTerminate() {
		return terminate;
	}

	public void setMediaCallback(IImportMediaCallback imc) {
		this.importMediaCB = imc;
	}

	/**
	 * Queries JPEG rows from external images, newest DATE_TAKEN first. The LIMIT travels inside
	 * the sort-order string, so limit 20 gives "DATE_TAKEN DESC LIMIT 20". Limit 0 passes no sort
	 * order at all, so every row comes back unordered.
	 */
	protected Cursor queryImages(int limit) {
		StringBuilder where = new StringBuilder(200);
		
		where.append(Media.DATE_TAKEN);
		where.append(" DESC ");
		where.append(" LIMIT " + limit);
		String selection = MediaStore.Images.Media.MIME_TYPE + "=?";
		String[] selectionArgs = { MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpeg") };
		ContentResolver cr = SyveRioAndroid.mContext.getContentResolver();
		Cursor c = cr.query(Media.EXTERNAL_CONTENT_URI, shortImageProj, selection, selectionArgs, (limit == 0) ? null : where.toString());
		if (c == null) {
			Log.e(TAG, "Query Image failure");
		}
		return c;
	}
	
	/**
	 * Returns image and video rows from the external Files table, newest DATE_ADDED first, with
	 * columns id, DATE_ADDED, DATA, TITLE, MEDIA_TYPE, MIME_TYPE. run reads positions 1 and 2, so
	 * this order must be kept. A limit of 0 drops the LIMIT clause.
	 */
	protected Cursor queryAllMedia(int limit) {
		String[] columns = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE };
		String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "+ MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		ContentResolver cr = SyveRioAndroid.mContext.getContentResolver();
		Uri uri = MediaStore.Files.getContentUri("external");
		String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED+" DESC"+ ((limit == 0) ? "" : " LIMIT " + limit);
		Cursor c = cr.query(uri, columns, selection, null, sortOrder);
		if (c == null) {
			Log.e(TAG, "Query Image failure");
		}
		return c;
	}
	
	protected Cursor queryAllMedia(int limit, long startDateInMillis, int days) {
		String[] columns = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE };
		String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "+ MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		// The parentheses make both date bounds apply to images and to videos. Without them AND
		// binds tighter than OR, and the bounds would restrict only images while every video
		// matched.
		selection = MediaStore.Files.FileColumns.DATE_ADDED + "<=? AND "+MediaStore.Files.FileColumns.DATE_ADDED + ">=? AND ( " + selection +")";
		ContentResolver cr = SyveRioAndroid.mContext.getContentResolver();
		Uri uri = MediaStore.Files.getContentUri("external");
		String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED+" DESC"+ ((limit == 0) ? "" : " LIMIT " + limit);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startDateInMillis);
		cal.add(Calendar.DAY_OF_YEAR, -days);
		// DATE_ADDED is in seconds, so both bounds are rounded from milliseconds. With noofDays 30
		// and now at 1,700,000,000,600 ms, the upper bound is 1,700,000,001 and the lower bound is
		// 1,697,408,001, i.e. 2,592,000 seconds earlier (a daylight-saving shift aside).
		long endDate = Math.round((double)cal.getTimeInMillis()/1000.0); //compensate for startDateInMillis in miliiseconds
		long startDate = Math.round((double)startDateInMillis/1000.0); //compensate for startDateInMillis in miliiseconds
		// The order matches the placeholders: startDate is the upper bound for <= and endDate, the
		// earlier time, fills >=.
		String[] selectionArgs = new String[] { String.valueOf(startDate),String.valueOf(endDate) };
		Cursor c = cr.query(uri, columns, selection, selectionArgs, sortOrder);
		if (c == null) {
			Log.e(TAG, "Query Image failure");
		}
		return c;
	}
	
	/**
	 * Same JPEG query as queryImages(int), restricted to DATE_TAKEN between startDate minus days
	 * and startDate, both in milliseconds.
	 */
	protected Cursor queryImages(int limit, long startDate, int days) {
		StringBuilder where = new StringBuilder(200);
		where.append(Media.DATE_TAKEN);
		where.append(" DESC ");
		where.append(" LIMIT " + limit);
		String selection = MediaStore.Images.Media.MIME_TYPE + "=?";
		String mimeTypeString = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpeg");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startDate);
		cal.add(Calendar.DAY_OF_YEAR, -days);
		long endDate = cal.getTimeInMillis(); 
		String timeSelection = Media.DATE_TAKEN + "<=? AND " + Media.DATE_TAKEN + ">=? AND "+selection;	//add condition to endDate also
		String[] selectionArgs = {String.valueOf(startDate), String.valueOf(endDate), mimeTypeString };
		ContentResolver cr = SyveRioAndroid.mContext.getContentResolver();
		Cursor c = cr.query(Media.EXTERNAL_CONTENT_URI, shortImageProj, timeSelection, selectionArgs, where.toString());
		if (c == null) {
			Log.e(TAG, "Query Image failure");
		}
		return c;
	}

	public void setImportPath(String path) {
		importPath = path;
	}
	
	/**
	 * The set last reported through notifySetUpdated by addImport, and when that report was made;
	 * -1 and 0 mean none yet.
	 */
	private long lastSetId = -1;
	private long lastReport = 0;
	/**
	 * When non-null, run scans this directory instead of querying the media store.
	 */
	private String importPath = null;
	/**
	 * Does the whole import on this thread. Any Throwable is printed and swallowed, and
	 * onPostExecute is posted to the handler in every case because that post sits outside the try.
	 */
	@Override
	public void run() {
		try {
			onPreExecute();

			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
			long startImportTime = System.currentTimeMillis();
			long endImportTime = 0;
			int count = 0;
			String msg = "maxImports = " + maxImports;

			// Import from a given directory
			if (importPath != null) {
				// Stops the app's media services for the import; the matching start broadcast
				// follows both branches.
				Intent intent = new Intent("com.syverio.android.mobi.events.MobiMediaStopServices");
				LocalBroadcastManager.getInstance(SyveRioAndroid.mContext)
						.sendBroadcast(intent);

				SyveRioAndroidUtils.getMountPoints(null);
				// The scanning dialog is created on the handler's thread and kept in waitDialog.
				handler.post(new Runnable() {
					public void run() {
						if (importMediaCB != null) {
							waitDialog = importMediaCB.scanning();
						}
					}
				});

				msg = "Import directory: " + baseDirectory;
				// This task itself is passed as the IImportMediaCallback for the directory scan.
				SyveRioAndroidUtils.importMedia(context, importPath, mediaTypes, this);
			} else {
				Intent intent = new Intent("com.syverio.android.mobi.events.MobiMediaStopServices");
				LocalBroadcastManager.getInstance(SyveRioAndroid.mContext)
						.sendBroadcast(intent);
				Cursor c = null;
				try {
					// The current UTC time in milliseconds becomes the window's upper bound,
					// matching DATE_ADDED, which is a UTC epoch value.
					long startDateInMillis = System.currentTimeMillis();
					// maxImports 0 means a full import, with no date window and no LIMIT.
					if (maxImports == 0) {
						c = queryAllMedia(maxImports);
					} else {
						c = queryAllMedia(maxImports, startDateInMillis, noofDays);
					}
					
					count = 0;
					Log.i(TAG, "Found "+c.getCount()+" potential images...now validate");
					mTotalImages = c.getCount();
					SharedPreferences sp_syverio = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
					// When this preference is true, which is its default, every row goes to
					// importFile whatever mediaTypes holds. Only when it is false does the
					// mediaTypes bitmask filter rows here.
					boolean importVideo = sp_syverio.getBoolean("com.syverio.android.mobi.ENABLE_PHONE_CAMERA_IMPORT_VIDEO", true);
					
					// Stops between rows once terminate is set; an empty cursor simply ends the
					// loop.
					while (c != null && !terminate && c.moveToNext()) {
						// Wait here if lock held continue start - pause - start
						if ( SyveRioAndroid.guiLock.isLocked())
						{
							// Locking and then unlocking at once blocks this thread until
							// whichever thread holds guiLock releases it, then carries on without
							// keeping the lock.
							SyveRioAndroid.guiLock.lock();
							SyveRioAndroid.guiLock.unlock();
						}
						synchronized (mPauseLock) {
							String msg1 = " pause value : "+ mPaused;
							// The loop re-checks mPaused after each wake-up, so spurious wake-ups
							// and swallowed interrupts leave the import paused until
							// doResumeImport clears the flag. A terminate request is not seen
							// until then.
							while (mPaused) {
								try {
									mPauseLock.wait();
								} catch (InterruptedException e) {
								}
							}
						}
						// Column 2 is DATA, the file path, and column 1 read below is DATE_ADDED
						// in seconds, following the projection in queryAllMedia.
						String filepath = c.getString(2);
						// "/Mobi/Exports" folder contains user exported files for upload to emails and sometimes monitoring app could match them
						// add check to avoiding saving these files to library
						if(filepath.indexOf("/Mobi/Exports") != -1)
						{
							msg = "Skip file, in /Mobi/Exports: " + filepath;
							continue;
						}
						long date = c.getLong(1);
						File f = new File(filepath);
						if (importVideo || ((mediaTypes & SyveRioMediaInfo.getMediaType(SyveRioMediaInfo.getExtension(f.getName()))) != 0)) {
							ExifInfo exifInfo = null;
							// EXIF is read only for media type 1. A failure leaves exifInfo null,
							// and addImport then records width and height as 0.
							if (SyveRioMediaInfo.getMediaType(SyveRioMediaInfo.getExtension(f.getName())) == 1) {
								
								try{
									exifInfo = ExifUtils.getExifInfo(filepath);
								}
								catch (Exception e) {
									Log.e(TAG, "Unable to extract exif: "+e.getMessage());
								}
							}
							// count rises whenever importFile returns true. That happens for each
							// file whose signature is not already in the library, including files
							// addImport later rejects.
							if (importFile(f, date, mediaLib, exifInfo)) {
								count++;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
			
			// Restart the media services
			Intent intent = new Intent("com.syverio.android.mobi.events.MobiMediaStartServices");
			LocalBroadcastManager.getInstance(SyveRioAndroid.mContext)
					.sendBroadcast(intent);
			
			// Notify about new imports
			if (noofFiles > 1) {
				// With exactly one import, addImport already sent this broadcast on the first
				// file. This covers larger batches and also reports a set update for id 0.
				Intent intent1 = new Intent("com.syverio.android.mobi.SYVERIO_NEW_IMPORTS");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
				SyveRioAndroid.notifyActions.notifySetUpdated(0, null);
			}
			UploaderTask.processedImports = 0;
			if (noofFiles > 0) {
				handler.post(new Runnable() {
					public void run() {
						if (importMediaCB != null) {
							waitDialog = importMediaCB.syncing();
						}
					}
				});
				if (importMediaCB != null) {
					// The payload records count, the cap, whether it was a full import, and the
					// elapsed time as a millisecond difference.
					JSONObject params = new JSONObject();
					endImportTime = System.currentTimeMillis();
					try {
						long diff = endImportTime - startImportTime;
						params.put("Num Items", count);
						params.put("Max Items To Import", maxImports);
						params.put("full import", maxImports == 0 ? "yes" : "no");
						params.put("import time (secs)", String.valueOf(diff));
					} catch (JSONException e) {
					}
					SyveRioAndroid.mixPanel.track("Import Batch", params);
					importMediaCB.numberOfFilesProcessed(noofFiles);

					// onPostExecute calls done again, so on this path the callback sees done
					// twice.
					importMediaCB.done();
				}
				//For Import All case update the notification with import complete.
				if(importAllStatus){
					// Only for an import-all run: it posts a notification with this text that
					// opens EFHomeActivity when tapped.
					String importFinishedString = context.getResources()
							.getString(
									R.string.importAllPhotosCompleteFromGallery);
					PendingIntent notificationIntent = PendingIntent.getActivity(SyveRioAndroid.mContext, 0,
				            new Intent(SyveRioAndroid.mContext, EFHomeActivity.class),
				            0);
				    notificationUpdater(context, importFinishedString,notificationIntent);
				    msg = "Imports being processed: "+UploaderTask.processedImports + " uploads: " +noofFiles;
				}
			} else {
				msg = "No imports to process: "+noofFiles;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		handler.post(new Runnable() {
			public void run() {
				onPostExecute();
			}
		});
	}

	/**
	 * Broadcasts the import status action with code 0 before any work. onProgressUpdate uses code
	 * 30 and onPostExecute code 1 on the same action.
	 */
	private void onPreExecute() {
		int code = 0;
		String action = "com.syverio.android.mobi.IMPORT_SERVICE_STATUS";
		String msg = "onPreExecute(). Broadcast STARTING_SERVICE with action = "
				+ action;
		Intent intent = new Intent(action);
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", code);
		LocalBroadcastManager.getInstance(SyveRioAndroid.mContext)
				.sendBroadcast(intent);

	}

	private void onProgressUpdate(int progress) {
		int code = 30;
		String action = "com.syverio.android.mobi.IMPORT_SERVICE_STATUS";
		String msg = "onProgressUpdate() : " + progress + " action:" + action;

		Intent intent = new Intent(action);
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", code);
		LocalBroadcastManager.getInstance(SyveRioAndroid.mContext)
				.sendBroadcast(intent);

	}
	
	private boolean mPaused = false;
	private boolean mFinished = false;
	/**
	 * Only sets the flag. The import thread notices it at the start of its next row and then waits
	 * on mPauseLock.
	 */
	public void doPauseImport() {
		synchronized (mPauseLock) {
			mPaused = true;
		}
	}
	
	/**
	 * notifyAll wakes the waiting import thread, which leaves its wait loop because mPaused is now
	 * false.
	 */
	public void doResumeImport() {
		synchronized (mPauseLock) {
			mPaused = false;
			mPauseLock.notifyAll();
		}
	}

	/**
	 * Runs on the handler's thread after run finishes. It closes the DAO opened by setContext,
	 * sends status code 1, and clears the global reference to this task.
	 */
	protected void onPostExecute() {
		if (importMediaCB != null) {
			importMediaCB.done();
		}
		serverUploadDao.close();

		int code = 1;
		String action = "com.syverio.android.mobi.IMPORT_SERVICE_STATUS";
		String msg = "onPostExecute() Completed ImportMedia. Broadcast STOPPING_SERVICE with action = "
				+ action;
		Intent intent = new Intent(action);
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", code);
		LocalBroadcastManager.getInstance(SyveRioAndroid.mContext)
				.sendBroadcast(intent);
		
		// Clear Instance
		SyveRioAndroid.importMediaTask = null;

	}

	/**
	 * Counts every file it is offered. A file is accepted only if setContext has loaded storedMac
	 * and the file's media type shares a bit with mediaTypes.
	 */
	public boolean shouldImport(File f) {
		boolean result = false;
		processedFiles++;
		if (storedMac != null) {
			if ((mediaTypes & SyveRioMediaInfo.getMediaType(SyveRioMediaInfo.getExtension(f.getName()))) != 0) {
				result = true;
			}
		}
		return result;
	}

	public void numberOfFilesProcessed(int noofFiles) {
		if (importMediaCB != null) {
			importMediaCB.numberOfFilesProcessed(noofFiles);
		}
	}

	public void setProgressDialog(ProgressDialog d) {
		this.waitDialog = d;
	}

	public boolean getImportAllStatus() {
		return importAllStatus;
	}

	/**
	 * These callback methods do nothing here; dialogs and progress go through importMediaCB
	 * instead.
	 */
	public ProgressDialog syncing() {
		return null;
	}

	public void importProgress(int noOfProcessingFiles,
			int maxImportNumberOfFiles) {
	}

	public ProgressDialog importing(int noOfFiles) {
		return null;
	}

	public ProgressDialog scanning() {
		return null;
	}

	public void done() {
	}

	/**
	 * Allows at most one progress post every 100 ms: calls at 0, 50 and 120 ms post at 0 and 120.
	 * With no waitDialog, the progress goes out as a status broadcast.
	 */
	private void updateMessage(final int progress) {
		long curTime = System.currentTimeMillis();
		if (nextUpdate < curTime) {
			nextUpdate = curTime + 100;
			handler.post(new Runnable() {
				public void run() {
					if (waitDialog != null) {
						waitDialog.setProgress(progress);
					} else {
						onProgressUpdate(progress);
					}
				}
			});
		}
	}
	
	/**
	 * Skips files whose signature is already in the library, copies the file into app storage on
	 * minix builds, reads its EXIF and hands it to addImport. It returns true once addImport is
	 * called, whatever addImport returns.
	 */
	public boolean importFile(File f, long date) {
		boolean result = false;
		MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
		String sig = null;
		String msg = "importFile : "+f.getAbsolutePath();
		try {
			// A failure leaves sig null and skips the library check here; addImport then tries to
			// compute it again.
			sig = fi.bralanor.commons.domain.MediaFileInfo.computeFileSignature(f.getAbsolutePath(), 262144L);
		} catch (Exception e) {
			Log.e(TAG, "Unable to compute file signature on first 64k");
			e.printStackTrace();
		}
		if (sig != null) {
			fi.bralanor.commons.media.MediaItem mi = mediaLib.getMediaItem(sig);
			if (mi != null) {
				return result;
			}
		}

		// Copy if minix
		if (SyveRioAndroid.minixBuild) {
			// On minix builds the copy, saved under a unique name in the app media directory, is
			// what gets imported. A missing destination or a failed copy returns false.
			SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
			String dest = st.getUniqueFile(st.getMediaDir(), f.getName());
			if (dest != null) {
				if (SyveRioAndroidUtils.copyFile(f, new File(dest))) {
					f = new File(dest);
				} else {
					return result;
				}
			} else {
				return result;
			}
		}
		FileInfo finfo = new FileInfo(f, date, sig);
		ExifInfo exifInfo = null;
		try {
			exifInfo = ExifUtils.getExifInfo(f.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "Unable to extract exif info: "+e.getMessage());
		}
		addImport(finfo, sig, exifInfo);
		result = true;
		return result;
	}

	/**
	 * Pairs a file with its date and its signature, which may be null.
	 */
	static class FileInfo {
		public FileInfo(File f, long d, String s) {
			file = f;
			date = d;
			sig = s;
		}

		public File file;
		public long date;
		public String sig;
	}

	/**
	 * Never returns 0, so equal dates still count as distinct, and a TreeSet using this comparator
	 * keeps both entries.
	 */
	static class FileSorterAsc implements Comparator<FileInfo> {
		public int compare(FileInfo f1, FileInfo f2) {
			long f1Date = f1.date;
			long f2Date = f2.date;
			return f1Date < f2Date ? -1 : 1;
		}
	}

	/**
	 * Newest first. Equal dates also return 1, so items with the same date are all kept in
	 * potentialImports rather than merged.
	 */
	static class FileSorterDesc implements Comparator<FileInfo> {
		public int compare(FileInfo f1, FileInfo f2) {
			long f1Date = f1.date;
			long f2Date = f2.date;
			return f1Date < f2Date ? 1 : f1Date > f2Date ? -1 : 1;
		}

	}

	/**
	 * Writes a copy, rotated by the EXIF orientation and scaled with 1024 as the size argument, to
	 * the alt directory under fileId. Returns true when scaleJpeg gives a result.
	 */
	private boolean createAlt(long fileId, String sig, String path) {
		int degrees = ExifUtils.getOrientation(path);
		SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
		File dest = new File(st.getImageAltDir() + fileId);
		return ImageUtils.scaleJpeg(new File(path), dest, 1024, degrees) != null;
	}

	/**
	 * Builds a thumbnail sized to a gallery cell and adds it to the media cache, keyed by id and
	 * last-modified time. The bitmap is recycled once it is cached.
	 */
	private boolean createAndAddToCache(String path, long id) {
		Bitmap bm = null;
		boolean result = false;
		boolean added = false;
		File f = new File(path);
		long lastModified = f.lastModified();
		if (f != null && f.exists()) {
			// File.lastModified returns 0 for a missing file or an I/O error, so no cache entry is
			// made without a real timestamp.
			if (lastModified == 0) {
				return result;
			}
			bm = ImageUtils.getThumbnailBitmap(path, SyveRioAndroidUtils.galleryCellWidth(), SyveRioAndroidUtils.galleryCellHeight(), true);
			if (bm != null) {
				ImageUtils.addToMediaCache(id, lastModified, (char) 0, bm);
				added = true;
				bm.recycle();
			} else {
				Log.e(TAG, "Unable to generate thumb for: " + path);
			}
			if (added) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Looks up the video row whose DATA equals path and copies the first match into a new
	 * VideoInfo. With no match the VideoInfo comes back with its defaults, not null. Columns are
	 * read by name, so the projection order does not matter.
	 */
	protected VideoInfo queryVideo(String path) throws Exception {
		String[] shortVideoProj = new String[] { MediaColumns._ID,
				Video.VideoColumns.DATE_TAKEN, Video.VideoColumns.DATE_ADDED,
				MediaColumns.MIME_TYPE, Video.VideoColumns.DATE_MODIFIED,
				Video.VideoColumns.LATITUDE, Video.VideoColumns.LONGITUDE,
				Video.VideoColumns.MINI_THUMB_MAGIC,
				Video.VideoColumns.DURATION, Video.VideoColumns.CATEGORY,
				Video.VideoColumns.RESOLUTION, Video.VideoColumns.TAGS,
				Video.VideoColumns.DATA };
		ContentResolver cr = SyveRioAndroid.mContext.getContentResolver();
		Cursor c = null;
		VideoInfo vi = new VideoInfo();
		String msg = "queryVideo: " + path;

		try {
			c = cr.query(Video.Media.EXTERNAL_CONTENT_URI, shortVideoProj,
					MediaStore.Video.Media.DATA + "=?", new String[] { path },
					null);
			if (c != null && c.moveToNext()) {
				vi.dateTaken = c.getLong(c
						.getColumnIndex(Video.VideoColumns.DATE_TAKEN));
				vi.duration = (double) c.getLong(c
						.getColumnIndex(Video.VideoColumns.DURATION));
				vi.miniThumbMagic = c.getInt(c
						.getColumnIndex(Video.VideoColumns.MINI_THUMB_MAGIC));
				vi.tags = c.getString(c
						.getColumnIndex(Video.VideoColumns.DATE_TAKEN));
				vi.category = c.getString(c
						.getColumnIndex(Video.VideoColumns.CATEGORY));
				vi.resolution = c.getString(c
						.getColumnIndex(Video.VideoColumns.RESOLUTION));
				vi.data = c.getString(c.getColumnIndex(Video.VideoColumns.DATA));
				// This later assignment is the value tags finally keeps.
				vi.tags = c.getString(c.getColumnIndex(Video.VideoColumns.TAGS));
				vi.lat = c.getDouble(c.getColumnIndex(Video.VideoColumns.LATITUDE));
				vi.lng = c.getDouble(c.getColumnIndex(Video.VideoColumns.LONGITUDE));
				msg = "Found video info: " + vi.data;
			} else {
				Log.e(TAG, "Query Video failure");
			}
		}

		finally {
			// Closed in finally, so an exception from the reads still releases the cursor; the
			// exception itself reaches the caller.
			if (c != null) {
				c.close();
			}

		}
		return vi;
	}

	/**
	 * Fetches the media store's mini thumbnail for the video, saves it at quality 80 in the alt
	 * directory under id, then caches a copy fitted to the view. Returns false for a missing file,
	 * row or thumbnail, for any exception, or when memory runs out.
	 */
	private boolean createVideoImages(String path, long id) {
		boolean result = false;
		File f = new File(path);
		long lastModified = f.lastModified();
		if (f != null && f.exists()) {
			if (lastModified == 0) {
				return result;
			}

			ContentResolver cr = SyveRioAndroid.mContext.getContentResolver();
			Bitmap bm = null;
			try {

				VideoInfo vi = queryVideo(path);
				if (vi != null && vi.miniThumbMagic != null) {
					String msg = "Lookup video image: " + vi.miniThumbMagic;
					BitmapFactory.Options bfo = new BitmapFactory.Options();
					bfo.inSampleSize = 1;
					bfo.inDither = false;
					bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bfo.inScaled = false;

					bm = MediaStore.Video.Thumbnails.getThumbnail(cr,
							vi.miniThumbMagic, MediaStore.Video.Thumbnails.MINI_KIND, bfo);
					if (bm != null) {
						SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
						File dest = new File(st.getImageAltDir() + id);
						ImageUtils.writeBitmap(bm, dest, 80);
						bm = ImageLoader.fitImageToView(bm);
						ImageUtils.addToMediaCache(id, lastModified, (char) 0, bm);
						result = true;
					} else {
						result = false;
					}

				} else {
					result = false;
				}

			}

			catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Out of memory");
				System.gc();
				System.gc();
			} finally {
				if (bm != null) {
					// When caching succeeded, bm holds the fitted bitmap by now, so that is the
					// one recycled.
					bm.recycle();
				}
			}
		} else {
			String msg = "Unable to query video (" + lastModified + ")";
			result = false;
		}

		return result;
	}

	/**
	 * Returns true unless setLastModified throws: SecurityException when writing is denied, or
	 * IllegalArgumentException for a negative time. Its own boolean result is not checked.
	 */
	protected boolean writeLastModified(File mediaFile, long dateModified) {
		boolean result = false;
		try {
			mediaFile.setLastModified(dateModified);
			result = true;
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException");
		}
		return result;
	}

	/**
	 * Returns the capture time in epoch seconds, shifted into local wall-clock time. It starts
	 * from the file's modification time and prefers a plausible embedded date for media types 1
	 * and 4. The result is never later than the local now.
	 */
	private long getDateTimeTaken(File mediaFile, int mediaType) {
		long date;
		long dateModified;
		// A modification time in the future is clamped to now and written back to the file.
		if (mediaFile.lastModified() > System.currentTimeMillis()) {
			dateModified = System.currentTimeMillis();
			writeLastModified(mediaFile, dateModified);
		} else {
			dateModified = mediaFile.lastModified();
		}
		// Adding the zone offset gives local time: in a UTC+2 zone, a 10:00 UTC mtime becomes a
		// value that reads 12:00.
		date = dateModified + Calendar.getInstance().getTimeZone().getOffset(dateModified);

		// Refine to EXIF if image
		if (mediaType == 1) {
			long exifDate = ExifUtils.getDateTakenMillis(mediaFile.getAbsolutePath());
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.setTimeInMillis(exifDate);
			cal.setTimeZone(TimeZone.getDefault());
			// Dates in 1985 or earlier are ignored as corrupt; an epoch-zero value, for example,
			// lands in 1969 or 1970.
			if (cal.get(Calendar.YEAR) > 1985) // Prevent 'corrupted' exif dates
			{
				date = exifDate;
				// The embedded date is treated as local time, so the offset is subtracted before
				// it is stored as the UTC modification time.
				writeLastModified(mediaFile, date - TimeZone.getDefault().getOffset(date));
			}
			SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			Log.i(TAG, "EXIF date: " + formatter.format(cal.getTime()) + "(" + date + ")");

		}
		else if (mediaType == 4) {
			ExifData exifData = new ExifData();
			String videoDate = exifData.getDateTimeOriginal(mediaFile.getAbsolutePath());
			if (videoDate != null) {
				long exifDate = ExifUtils.convertDateTime(videoDate);
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone("GMT"));
				cal.setTimeInMillis(exifDate);
				// Here the year is checked in GMT, not in the default zone.
				if (cal.get(Calendar.YEAR) > 1985) {
					date = exifDate;
					writeLastModified(mediaFile, date- TimeZone.getDefault().getOffset(date));
				}
				SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z", Locale.US);
				Log.i(TAG, "EXIF date: " + formatter.format(cal.getTime())	+ "(" + date + ")");
			}
		} 
		
		// The current local time, computed the same way as the mtime shift above.
		long curTime = System.currentTimeMillis() + Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis());
		if (date > curTime) {
			date = curTime;
		}
		// Rounds milliseconds to seconds: 1,700,000,000,499 gives 1,700,000,000, and
		// 1,700,000,000,500 gives 1,700,000,001.
		return Math.round(date / 1000.0);
	}

	/**
	 * Adds one file to the media library and, where allowed, queues it for upload. Returns false
	 * for a file older than minTime on a capped import, an uncomputable signature, a duplicate, or
	 * a file already queued. Otherwise it returns true, including for files skipped for their
	 * media type.
	 */
	public boolean addImport(FileInfo finfo, String sig, ExifInfo exifInfo) {
		boolean result = false;
		File f = finfo.file;

		// Extract datetime and figure out media type
		int mediaType = SyveRioMediaInfo.getMediaType(SyveRioMediaInfo.getExtension(f.getName()));
		Long dateTaken = getDateTimeTaken(f, mediaType);

		if (maxImports > 0 && minTime > dateTaken) {
			String msg = "File is too old: " + f.getAbsolutePath() + ":"+ dateTaken;
			result = false;
		} else {
			// mediaTypes is a bitmask; the file passes when its type shares a bit with it.
			if ((mediaTypes & mediaType) > 0) {
				if (sig == null) {
					Log.e(TAG, "Recompute sig (should have already been computed...");
					try {
						sig = fi.bralanor.commons.domain.MediaFileInfo.computeFileSignature(f.getAbsolutePath(), 262144L);
					} catch (Exception e) {
						Log.e(TAG, "Unable to compute file signature on first 64k");
						e.printStackTrace();
						return false;
					}
				}

				// Duplicate check
				try {
					MediaLibrary mediaLib = EFLibrary.getInstance();
					fi.bralanor.commons.media.MediaItem info = mediaLib.getMediaItem(sig);
					if (info != null) {
						String msg = "Duplicate: " + sig;
						return false;
					}
					int width = 0, height = 0;
					if (exifInfo != null) {
						short orientation = exifInfo.getOrientation();
						// Orientation is compared in degrees. For 90 or 270 the stored width and
						// length are swapped, so width and height describe the displayed image.
						if (orientation != 90 && orientation != 270) {
							height = exifInfo.getImageLength();
							width = exifInfo.getImageWidth();
						} else {
							height = exifInfo.getImageWidth();
							width = exifInfo.getImageLength();
						}
					}
					mediaLib.addMediaItem(f.getAbsolutePath(), dateTaken, sig,
							null, null, null, width, height, false, f.getName());
					// Read back by signature to get the id the library assigned.
					fi.bralanor.commons.media.MediaItem mediaItem = mediaLib.getMediaItem(sig);
					if (mediaItem != null) {
						ImageUtils.createThumb(f.getAbsolutePath(), mediaItem,
								true);
						MediaLibraryUtils.updateFromMediaStore(f.getAbsolutePath(), mediaItem.getId(), mediaItem);	
						
						// Only the first set returned for the item is tracked.
						List<MediaSet> sets= mediaLib.getMediaSets(mediaItem.getId(), 1, 0);
						if (sets != null && sets.size()>0) {
							long theSetId = sets.get(0).getId();	//pick the first item
							// Reports the previously recorded set, lastSetId, whenever the item's
							// set changes or 10 seconds have passed since the last report. A first
							// item in set 5 reports -1 and records 5.
							if (lastSetId != theSetId || (System.currentTimeMillis() > (lastReport + 10000))) {
								SyveRioAndroid.notifyActions.notifySetUpdated(lastSetId, null);
								lastSetId = theSetId;
								lastReport = System.currentTimeMillis();
							}
						}
					} else {
						Log.e(TAG, "Could not found media just inserted");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Counted even when the library work above threw, because the catch only prints.
				noofFiles++;

				context.getResources()
						.getString(R.string.importingMediaNotificationStart);
				// Progress is posted only on a full import, or when the cursor held fewer rows
				// than the cap.
				if (maxImports == 0 || mTotalImages < maxImports) {
					
					handler.post(new Runnable() {
						public void run() {
							if (importMediaCB != null) {
								importMediaCB.importProgress(noofFiles, mTotalImages);
							}
						}
					});
				}
				// The first import announces new imports straight away; run sends a second
				// broadcast at the end only for more than one file.
				if (noofFiles == 1) {
					Intent intent = new Intent("com.syverio.android.mobi.SYVERIO_NEW_IMPORTS");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
				// Stored in milliseconds, while dateTaken is in seconds.
				lastAddedImportDate = dateTaken * 1000;
				// A signature already in the upload table ends here with false, after the item has
				// been added to the library and counted.
				if (serverUploadDao.checkInserted(sig)) {
					Log.i(TAG, "Already inserted for upload(" + dateTaken+ "): " + f.getAbsolutePath());
					return false;
				}

				// Uploads are queued only when the install is registered and only for media type
				// 1.
				if (SyveRioAndroid.unregistered == false) {
					if (mediaType == 1) {
						Log.i(TAG, "Add upload(" + dateTaken + "): "+ f.getAbsolutePath());
						serverUploadDao.addUpload(-1, Arrays.asList(Integer.valueOf(-4)), mediaType, "", 0, 4, storedMac, f.getAbsolutePath(), null, null, null, 0, 0, dateTaken, sig);
					}
				}
			} else {
				String msg = "Skpped: wrong media type: " + mediaType;
			}
			result = true;
		}
		return result;
	}

	/**
	 * Media-store version of importFile. It does the same signature and duplicate check, but uses
	 * the caller's library and EXIF and does no minix copy. Returns true once addImport is called.
	 */
	public boolean importFile(File f, long date, MediaLibrary mediaLib,
			ExifInfo exif) {
		boolean result = false;
		String sig = null;
		try {
			sig = fi.bralanor.commons.domain.MediaFileInfo.computeFileSignature(
					f.getAbsolutePath(),
					262144L);
		} catch (Exception e) {
			Log.e(TAG, "Unable to compute file signature on first 64k");
			e.printStackTrace();
		}
		if (sig != null) {
			fi.bralanor.commons.media.MediaItem mi;
			mi = mediaLib.getMediaItem(sig);
			if (mi != null) {
				return result;
			}

		}

		FileInfo finfo = new FileInfo(f, date, sig);
		String filepath = finfo.file.getAbsolutePath();
		String msg = "filepath :" + filepath;
		addImport(finfo, sig, exif);
		result = true;
		return result;
	}

	/**
	 * Rebuilds the shared static builder and manager on each call. The fixed id makes each call
	 * replace the previous notification, and auto-cancel removes it when tapped.
	 */
	public static void notificationUpdater(Context context, String text,
			PendingIntent notificationIntent) {

		mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.app_icon_notif)
				.setContentTitle(context.getResources().getString(R.string.app))
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(notificationIntent);
		int mNotificationId = 1002;
		mNotifyMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(mNotificationId, mBuilder.build());

	}

	/**
	 * Sets the flag checked before each cursor row; it does not wake an import that is paused.
	 */
	public void terminate() {
		terminate = true;
	}
}
