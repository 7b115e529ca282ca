/*
 * Runs the uploader as an event-driven background task. processEvent reacts to session, import,
 * connectivity, server status, preference and periodic timer broadcasts by changing the static
 * pause state and calling onCheckForPendingUploads, which starts an UploadThread only when none is
 * recorded as running. That thread reports back through the listener and continue-callback
 * methods, which this task turns into synchronous local broadcasts carrying an RxUploadInfo and a
 * numeric status code. initialize must run before start and before anything that broadcasts, reads
 * the context or uses the lock. The current-thread field is cleared on the handler's thread after
 * onThreadExit, or directly by the uncaught-exception handler.
 */
package com.syverio.android.mobi.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.ServerUpload;
import com.syverio.android.mobi.domain.Upload;
import com.syverio.android.mobi.utils.ComponentLock;
import com.syverio.android.mobi.utils.ImageUtils;
import com.syverio.android.mobi.utils.LockManager;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.IUploadContinueCallback;
import fi.bralanor.api.util.SyveRioApiConstants;
import fi.bralanor.commons.SyveRioUpload;
import fi.bralanor.commons.media.MediaLibrary;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.hockeyapp.android.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class uploads queued content to the Mobi server.
 * <p/>
 * Uploads run on a separate UploadThread; this task decides when such a thread is started
 * and broadcasts the upload progress and status it reports.
 */
public class UploaderTask implements ISyveRioTask, IUploaderListener, IUploadContinueCallback {
  /**
   * Suffix appended to the progress log text built in updateNotification.
   */
  private final static String NOTIF = " _up_notif";
  private static final String TAG = "UploaderTask";
  private static boolean isGeoTagging = false;
  /**
   * Static pause state shared by every instance and read by the upload thread through
   * continueOrThrow; it holds one of the PAUSED_* values, and only NOT_PAUSED (0) lets a new
   * thread start, while isStopped treats any positive value as stopped.
   */
  private static int pauseUploads = 0;
  public static Object uploaderLock = new Object();
  // Work Server Status flags
  public static final int WORK_STATUS_SYVERIO_CARD_CONNECTED = 11;
  public static final int WORK_STATUS_USER_PREVENTED = 12;
  public static final int WORK_STATUS_SERVER_NOT_ACCESSIBLE = 13;
  public static final int WORK_STATUS_UPLOADER_PAUSED = 14;
  public static final int WORK_STATUS_XFER_IN_PROGRESS = 10;
  // PAUSE States
  public static final int NOT_PAUSED = 0; // This needs to be zero for initialization
  public static final int PAUSED_USER = 1; // Paused by user preference
  public static final int PAUSED_NO_NETWORK = 2; // Means, we have no connection at the moment.
  public static final int PAUSED_ERROR = 3; // Means, an upload error occurred; retried later
  public static final int PAUSED_OFF = 4; // The uploader has been stopped
  public static final int PAUSED_MEDIA_OFFLINE = 5; // Means, we can't access the images to upload
  public static final int PAUSED_CARD_CONNECTED = 6; // Means, we are direct connected to the card
  /**
   * Volatile so that a write from one thread is visible to reads on other threads.
   */
  public static volatile int processedImports = 0;

  /**
   * Set in initialize; getApiService and clearApiService dereference it, so they need initialize
   * to have run first.
   */
  SyveRioAndroid app;
  // Milliseconds until the next upload check when none is scheduled.
  private static final int SERVICE_INTERVAL_ERRORED = 29000;
  private MediaLibrary circLibrary;
  /**
   * Applied only when onCheckForPendingUploads creates the next thread; setPriority doesn't change
   * a thread that is already running.
   */
  private int uploadThreadPriority = Thread.MIN_PRIORITY;
  /**
   * Countdown in milliseconds to the next upload check, lowered by 30000 on each periodic media
   * event; a value of zero or less means nothing is pending, so scheduleServiceWakeup may arm it.
   * For example, 300000 reaches zero on the tenth periodic event.
   */
  private long wakeMeUp = -1;
  // Request the task gracefully terminate the current upload.
  private volatile boolean mKillTask = false;
  /**
   * Set only by terminate(); it ends the polling loop in waitToWork so a waiting upload thread can
   * give up.
   */
  private volatile boolean terminate = false;
  /**
   * Volatile because it is written from the handler callback and the thread's exception handler
   * and read during event processing; a non-null value blocks a second upload thread from
   * starting.
   */
  private volatile UploadThread currentlyExecutingTask;
  /**
   * Reset to 0 in onSessionStart and sent with every status broadcast alongside the
   * original-upload total.
   */
  private int mTotalUploadsDevRes = 0;
  private int mTotalUploadsOriginal = 0;
  /**
   * Counts uploads finished since the last UPLOADS_COMPLETE broadcast; onEndUploadSession resets
   * it.
   */
  private int mUploadsCompleted = 0;
  private int mUploadErrors = 0;
  private long nextUpdate = 0;
  private int errorCount = 0;
  /**
   * Reported by isWorking; initialize resets it to false.
   */
  private boolean startedUploading = false;
  private final boolean workToDo = false;
  private boolean initialized = false;
  private Context mContext;
  private LockManager lockMgr;
  private ComponentLock mylock;
  /**
   * Cached result of the last checkUploadToDesktop query; a connectivity event that shows no
   * connection or a non-Wi-Fi network clears it.
   */
  private boolean haveDesktopUpload = false;
  /**
   * SHA1 digest created in initialize; it stays null if the platform lacks the algorithm, because
   * the exception is only printed.
   */
  private MessageDigest digest;
  private LocalBroadcastManager localBroadcast;
  /**
   * Handler() binds to the Looper of the thread that constructs this task, so the task must be
   * built on a thread with a Looper, and posted runnables run on that thread.
   */
  private final Handler uploadTaskHandler = new Handler();
  boolean started = false;
  private final ITaskCallbacks taskCallbacks;

  /**
   * Only stores the callbacks; initialize must be called before the task is started or asked for
   * work.
   */
  public UploaderTask(ITaskCallbacks cb) {
    taskCallbacks = cb;
  }

  @Override
  public String getTaskName() {
    return TAG;
  }

  @Override
  public void setPausedState(int newState) {
    // Writes the static state directly, so unlike updatePausedStatus it can replace the user, off
    // and media-offline states.
    pauseUploads = newState;
  }

  @Override
  public int getPausedState() {
    return pauseUploads;
  }

  @Override
  public Context getContext() {
    return mContext;
  }

  @Override
  public IUploadContinueCallback getUploadContinueCallback() {
    return this;
  }

  @Override
  public boolean continueOrThrow() {
    // Polled by the upload code; any non-zero pause state or a pending kill request makes it
    // return false so the upload can stop between steps.
    return pauseUploads == 0 && !mKillTask;
  }

  public static int getUploadState() {
    return pauseUploads;
  }

  public static boolean isGeoTagging() {
    return isGeoTagging;
  }

  @Override
  public ISyveRioService getApiService() {
    return app.getApiService();
  }

  /**
   * Keeps PAUSED_USER, PAUSED_OFF and PAUSED_MEDIA_OFFLINE sticky: with PAUSED_USER set, a call
   * with NOT_PAUSED leaves PAUSED_USER, so only direct assignments in start, stop,
   * onUpdatePreferences, processEvent or setPausedState leave those states.
   */
  private void updatePausedStatus(int newStatus) {
    // These paused states can't be overwritten here
    switch (pauseUploads) {
      case UploaderTask.PAUSED_USER:
      case UploaderTask.PAUSED_OFF:
      case UploaderTask.PAUSED_MEDIA_OFFLINE:
        break;
      default:
        pauseUploads = newStatus;
        break;
    }
  }

  private void setCurrentlyExecutingTask(UploadThread uploadTask) {
    currentlyExecutingTask = uploadTask;
  }

  public final UploadThread getCurrentlyExecutingTask() {
    return currentlyExecutingTask;
  }

  /**
   * Queries the queue only on Wi-Fi with no transfer device connected, using a fresh DAO that is
   * closed after the call. Otherwise it returns false and leaves the cached flag untouched.
   */
  public final boolean checkUploadToDesktop() {
    if (ConnectivityTask.isWifiConnected(mContext) == true && ConnectivityTask.isWifiTransferDeviceConnected(mContext)
        == false) {
      IServerUploadDao serverUploadDao = new SqlServerUploadDao();
      serverUploadDao.initialize(mContext);
      // The current exclude list applies, so categories held back by preferences or an import
      // pause don't count as desktop work.
      haveDesktopUpload = serverUploadDao.haveDesktopUploads(determineListOfExcludes());
      serverUploadDao.close();
      return haveDesktopUpload;
    }
    return false;
  }

  // This is a notifier that we might have work to do. Starts an upload thread
  // unless one is already running.
  private void onCheckForPendingUploads(boolean forceInterrupt) {
    UploadThread uploader = getCurrentlyExecutingTask();
    boolean uploaderRunning = uploader != null;

    // If we're running an upload and are to force interrupt, interrupt it.
    // Either way no new upload thread is started while one is running.
    if (uploaderRunning) {
      // forceInterrupt only interrupts; the running thread stays recorded until it exits, so this
      // call never starts a replacement.
      if (forceInterrupt == true) {
        uploader.interrupt();
      }
      return;
    }

    // If uploads are paused, the server isn't reachable or the card is
    // connected directly, we're done.
    if ((pauseUploads != NOT_PAUSED) || !ConnectivityTask.isServerAccessible() || ConnectivityTask
        .isWifiTransferDeviceConnected(
            SyveRioAndroid.mContext)
        || SyveRioAndroid.isExpired()) {
      // An expired app also stops here; the error count restarts, and the current state is passed
      // back through updatePausedStatus.
      errorCount = 0;
      updatePausedStatus(pauseUploads);
      return;
    }

    pauseUploads = NOT_PAUSED; // Note: this can change during upload, when media unavailable occurs.

    // Uploads run on their own thread, as this may be called on the UI thread.
    UploadThread upload = new UploadThread();
    // Priority, name, exception handler and listener are set before start() so they are already in
    // place when the thread's run begins.
    upload.setPriority(uploadThreadPriority);
    upload.setName("UploaderThread");
    upload.setUncaughtExceptionHandler(genExceptionHandler);
    upload.setUploaderListener(this);

    // Recorded before start() so any later check already sees a running thread and doesn't launch
    // a second one.
    setCurrentlyExecutingTask(upload);
    // Start uploading in this thread.
    upload.start();
  }

  /**
   * Sets mKillTask so continueOrThrow returns false, and with forceTerminate also interrupts the
   * thread. mKillTask is cleared only by uploadTaskCompleteCB after the thread exits. With no
   * thread running it does nothing, and it returns false in every case.
   */
  private boolean stopCurrentlyExecutingTask(boolean forceTerminate) {
    boolean retval = false;

    if (currentlyExecutingTask != null) {
      mKillTask = true;
      if (forceTerminate == true) {
        currentlyExecutingTask.interrupt();
      }
      // The 20 ms pause gives the upload thread time to notice the request; an interrupt of this
      // sleep is ignored.
      try {
        // Let the system get around to doing this.
        Thread.sleep(20);
      } catch (InterruptedException e) {
      }
    }
    return retval;
  }


  /**
   * Broadcasts the progress of the given upload.
   *
   * @param upload the upload whose state is reported
   * @param message status message to show, may be null
   */
  private void updateNotification(final ServerUpload upload, String message, RxUploadInfo uploadInfo) {
    // The notify id is assigned on first use, so every later broadcast for the same info object
    // reuses it.
    if (uploadInfo.getNotifyId() == 0) {
      uploadInfo.setNotifyId(SyveRioAndroid.serverNotifyMgr.getNextRxUploadNotifyId());
    }
    uploadInfo.setStatusMessage(message);
    // Copies the upload's current fields into the info object, which is then sent as a Parcelable
    // extra.
    uploadInfo.setPercent(upload.getPercent());
    uploadInfo.setFileName(upload.getFileName());
    uploadInfo.setPath(upload.getPath());
    uploadInfo.setFlags(upload.getFlags());
    uploadInfo.setSignature(upload.getSignature());
    uploadInfo.setProfileId(upload.getProfileId());
    uploadInfo.setPriority(upload.getPriority());
    uploadInfo.setUploadType(upload.getUploadType());

    Intent intent = new Intent("com.syverio.android.mobi.UPLOADER_SERVICE_STATUS");
    intent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) uploadInfo);
    intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 4); // UPLOAD_PROGRESS
    // sendBroadcastSync runs the matching receivers on the calling thread before it returns, so
    // when the upload thread reports progress, receivers run on that thread.
    localBroadcast.sendBroadcastSync(intent);

    String s =
        "updateNotification(UPLOADER_SERVICE_STATUS) %=" + upload.getPercent() + UploaderTask.NOTIF;
  }

  /**
   * uploadInfo may be null, as in terminate; no notify id is assigned then and the info extra is
   * null. Both upload totals go with every status code.
   */
  private void sendNotification(int statusCode, RxUploadInfo uploadInfo) {
    if (uploadInfo != null && uploadInfo.getNotifyId() == 0) {
      uploadInfo.setNotifyId(SyveRioAndroid.serverNotifyMgr.getNextRxUploadNotifyId());
    }
    Intent intent = new Intent("com.syverio.android.mobi.UPLOADER_SERVICE_STATUS");
    intent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) uploadInfo);
    intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", statusCode);
    intent.putExtra("com.syverio.android.mobi.TOTAL_DEVRES_UPLOAD_COUNT_ID", mTotalUploadsDevRes);
    intent.putExtra("com.syverio.android.mobi.TOTAL_UPLOAD_COUNT_ID", mTotalUploadsOriginal);
    localBroadcast.sendBroadcastSync(intent);
  }

  /**
   * Maps a pause state to a negative status code stored in uploadInfo and returns a user message.
   * PAUSED_OFF sets -14 and returns null. Any other state, including NOT_PAUSED and
   * PAUSED_CARD_CONNECTED, falls to -13 with the retry message. For example, PAUSED_NO_NETWORK
   * gives -12 with the direct-mode text when a transfer device is connected, else -16.
   */
  public String setStatus(RxUploadInfo uploadInfo, int status) {
    String msg = null;
    switch (status) {
      case PAUSED_USER:
        uploadInfo.setStatusCode(-11);
        msg = mContext.getString(R.string.upload_paused_userpref);
        break;
      case PAUSED_NO_NETWORK:
        if (ConnectivityTask.isWifiTransferDeviceConnected(SyveRioAndroid.mContext) == true) {
          uploadInfo.setStatusCode(-12);
          msg = mContext.getString(R.string.upload_paused_directmode);
        } else {
          uploadInfo.setStatusCode(-16);
          msg = mContext.getString(R.string.upload_paused_nonetwork);
        }
        break;
      case PAUSED_ERROR:
        uploadInfo.setStatusCode(-13);
        msg = mContext.getString(R.string.upload_paused_willretry);
        break;
      case PAUSED_OFF:
        uploadInfo.setStatusCode(-14);
        break;
      case PAUSED_MEDIA_OFFLINE:
        uploadInfo.setStatusCode(-15);
        msg = mContext.getString(R.string.upload_paused_unmounted);
        break;
      default:
        uploadInfo.setStatusCode(-13);
        msg = mContext.getString(R.string.upload_paused_willretry);
        break;
    }
    return msg;
  }

  /**
   * Scales the photo at the upload's alternate path and points the upload at the scaled file.
   *
   * @return path of the scaled file, or null if it could not be created
   */
  public String scalePhoto(ServerUpload upload) {
    String path = null;
    // An upload without an alternate path is returned unscaled as null before any file is created.
    if (upload.getAltFilePath() == null) {
      return null;
    }
    SyveRioStorage estor = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
    File newFile = new File(estor.getUniqueFile(upload.getFileName()));
    String s = "file is: " + upload.getAltFilePath() + ", new file: " + newFile;
    path = ImageUtils
        .scaleJpeg(new File(upload.getAltFilePath()), newFile, upload.getSharePhotoSize(), 0);
    if (path != null) {
      String fileName = upload.getFileName();
      File pathFile = new File(path);
      // A zero-length output counts as a failure: null is returned and the upload keeps its old
      // paths.
      if (pathFile.length() == 0) {
        path = null;
      } else {
        s = " len= " + pathFile.length();
        // Size and modification time follow the scaled file, with the time converted from
        // milliseconds to seconds, for example 123456789 ms becomes 123456.
        upload.setFileSize((int) pathFile.length());
        upload.setDateModified(pathFile.lastModified() / 1000);
        // Change the path so that upload picks up scaled file
        upload.setAltFilePath(path);
        upload.setPath(path);
      }
    }
    return path;
  }

  /**
   * Turns status codes into names for debug text; unnamed codes, such as 12 to 24, 26 and 27, give
   * "?".
   */
  private String getNotificationStr(int code) {
    String str = "?";
    switch (code) {
      case 0:
        str = "STARTING_SERVICE";
        break;
      case 1:
        str = "STOPPING_SERVICE";
        break;
      case 2:
        str = "START_UPLOAD1";
        break;
      case 3:
        str = "START_BODY";
        break;
      case 4:
        str = "UPLOAD_PROGRESS";
        break;
      case 5:
        str = "FINISHED_UPLOAD1";
        break;
      case 6:
        str = "UPLOADS_COMPLETE";
        break;
      case 7:
        str = "UPLOAD_ERROR";
        break;
      case 8:
        str = "UPLOAD_INTERRUPTED";
        break;
      case 9:
        str = "UPLOAD_FIRST_CHUNK";
        break;
      case 10:
        str = "START_DEVRES_UPLOAD1";
        break;
      case 11:
        str = "FINISHED_DEVRES_UPLOAD1";
        break;
      case 25:
        str = "SESSION_COMPLETE <<-------------- ";
        break;
      case 28:
        str = "SESSION_START >>-------------- ";
        break;
      default:
        break;
    }
    return str;
  }

  /**
   * Only the info object is broadcast; the upload argument isn't read.
   */
  private void notifyStartUploadDevRes(SyveRioUpload upload, RxUploadInfo uploadInfo) {
    sendNotification(10, uploadInfo); // START_DEVRES_UPLOAD1
  }

  private void notifyFinishedUploadDevRes(SyveRioUpload upload, RxUploadInfo uploadInfo) {
    sendNotification(11, uploadInfo); // FINISHED_DEVRES_UPLOAD1
  }

  private void notifyOnStartUpload(SyveRioUpload upload, RxUploadInfo uploadInfo) {
    sendNotification(2, uploadInfo); // START_UPLOAD1
  }

  private void notifyOnSuccessfulUpload(SyveRioUpload rfs, RxUploadInfo uploadInfo) {
    // The info is marked complete and its final progress broadcast first, so receivers see 100%
    // state before FINISHED_UPLOAD1 arrives.
    uploadInfo.setComplete(true);
    updateNotification((ServerUpload) rfs, null, uploadInfo);
    sendNotification(5, uploadInfo); // FINISHED_UPLOAD1
  }

  private void onEndUploadSession(RxUploadInfo upload) {
    // Report the session's completed uploads, if any.
    if (mUploadsCompleted > 0) {
      // The counter is reset before broadcasting, so a later session end with no new completions
      // sends nothing.
      mUploadsCompleted = 0;
      sendNotification(6, upload); // UPLOADS_COMPLETE
    }
  }

  /**
   * Schedules the next upload check if none is pending.
   */
  @Override
  public void scheduleServiceWakeup() {
    // Arms the countdown only when none is pending, so an existing countdown is neither shortened
    // nor extended. The 29000 ms reaches zero after one periodic event (29000 - 30000 = -1000).
    if (wakeMeUp <= 0) {
      wakeMeUp = Integer.valueOf(SERVICE_INTERVAL_ERRORED);
    }
  }

  protected void syncUploadAndRxInfo(ServerUpload activeUpload, long serverId, int percent,
      RxUploadInfo uploadInfo) {
    // The upload is marked in progress with its server id before the broadcast copies its fields
    // into the info object.
    activeUpload.setPercent(percent);
    activeUpload.setInProgress(true);
    activeUpload.setId(serverId);
    uploadInfo.setFileSize(activeUpload.getFileSize());
    updateNotification(activeUpload, null, uploadInfo);
  }

  /**
   * Shifts a seconds value by the zone offset in effect right now, not at that date; at UTC-8 the
   * offset is -28800000 ms, so 1000 becomes 1000 - 28800 = -27800.
   */
  private String calculateDateModified(long date) {
    TimeZone timeZone = TimeZone.getDefault();
    // The offset depends on whether or not daylight savings
    // is in effect (e.g. PST versus PDT).
    int offset = timeZone.getOffset(System.currentTimeMillis());
    long seconds = date + (offset / 1000);
    return String.valueOf(seconds);
  }

  /**
   * Only the deleted-profile and no-connection codes replace the server text; any other code
   * passes the given message through unchanged, including null.
   */
  private String determineErrorMessage(int errorCode, String errorMessage) {
    if (errorCode == SyveRioApiConstants.PROFILE_NOT_FOUND) {
      // The error code is deleted profile
      errorMessage = mContext.getString(R.string.profile_deleted);
    } else if (errorCode == SyveRioApiConstants.SYVERIO_API_NO_CONNECTION) {
      if (ConnectivityTask.isWifiTransferDeviceConnected(SyveRioAndroid.mContext)) {
        errorMessage = mContext.getString(R.string.upload_paused_directmode);
      } else {
        errorMessage = mContext.getString(R.string.upload_paused_willretry);
      }
    }
    return errorMessage;
  }

  /**
   * Builds the list of upload categories to skip: imports while import uploads are paused,
   * and automatic uploads while on a mobile network with the Wi-Fi only preference set.
   */
  @Override
  public List<Integer> determineListOfExcludes() {
    List<Integer> exclude = new ArrayList<Integer>();
    if (SyveRioAndroid.pauseUploadImportAll == true) {
      Log.i(TAG, "UploaderTask - priority IMPORT are paused");
      exclude.add(1);
    }

    if (SyveRioAndroid.getEnableWifiOnly() && ConnectivityTask.isConnectedMobileNetwork()) {
      Log.i(TAG, "Preventing automatic uploads due to user preferences: " + ConnectivityTask
          .connectedNetworkType());
      exclude.add(0);
      exclude.add(2);
      exclude.add(3);
      exclude.add(8);
      exclude.add(1);
    }
    return exclude;
  }

  @Override
  public boolean waitToWork(Upload upload) {
    // Uploads with a priority from 0 to 2 wait until the task callbacks allow work.
    boolean canWork = false;
    // Priorities 0, 1 and 2 poll canWork once a second until it allows work or terminate is set;
    // negative priorities and those of 3 or more skip polling.
    if (upload.getPriority() >= 3 || upload.getPriority() < 0) {
      // Let the uploader run
    } else {
      do {
        canWork = taskCallbacks.canWork(this);
        if (canWork) {
          break;
        }
        try {
          // wait() requires holding this object's monitor, else it throws
          // IllegalMonitorStateException; an interrupt only ends the wait early and the loop
          // continues.
          synchronized (this) {
            wait(1000);
          }
        } catch (InterruptedException e) {
        }
      } while (terminate == false);
      // Returns false only when terminate ended the loop before work was allowed.
      if (canWork == false) {
        return false;
      }
    }
    // Locking and at once unlocking just blocks until whoever holds the GUI lock releases it.
    if (SyveRioAndroid.guiLock.isLocked()) {
      SyveRioAndroid.guiLock.lock();
      SyveRioAndroid.guiLock.unlock();
    }
    return true;
  }

  @Override
  public boolean initialize(Context context) {
    app = (SyveRioAndroid) context.getApplicationContext();
    mContext = context;
    localBroadcast = LocalBroadcastManager.getInstance(context);
    startedUploading = false;
    terminate = false;
    try {
      digest = MessageDigest.getInstance("SHA1");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    lockMgr = LockManager.getInstance();
    mylock = lockMgr.allocateLock(TAG);
    initialized = true;
    return true;
  }

  @Override
  public void start() {
    if (started == false) {
      taskCallbacks.addEvent(this, "com.syverio.android.mobi.SYVERIO_NEW_IMPORTS", true);
      taskCallbacks.addEvent(this, "com.syverio.android.mobi.SYVERIO_INITIATE_UPLOAD_SESSION", true);
      taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiServerStatus", true);
      taskCallbacks.addEvent(this, "com.syverio.android.mobi.SYVERIO_PAIRED_DEVICE", true);
      taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiMediaPeriodicEvent", true);
      taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiPreferenceUpdate", true);
      taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiAppForeground", true);
      taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiAppBackground", true);
      taskCallbacks.addEvent(this, ConnectivityManager.CONNECTIVITY_ACTION, false);
      taskCallbacks.addEvent(this, "com.syverio.android.mobi.PAUSE_UPLOADS_IMPORT_ALL", true);
      taskCallbacks.addEvent(this, "com.syverio.android.mobi.RESUME_UPLOADS_IMPORT_ALL", true);

      if (SyveRioAndroid.getPauseAllUploads()) {
        Log.i(TAG, "All uploads are paused due to user preference setting.");
        pauseUploads = UploaderTask.PAUSED_USER;
      } else if (ConnectivityTask.isServerAccessible()) {
        pauseUploads = UploaderTask.NOT_PAUSED;
      } else {
        pauseUploads = UploaderTask.PAUSED_NO_NETWORK;
      }

      Log.i(TAG, "Started");
      started = true;
    }
  }

  @Override
  public void stop() {
    if (initialized == false) {
      started = false;
      // If we never initialized, terminate() wouldn't call stop()
    } else {
      pauseUploads = UploaderTask.PAUSED_OFF;
      taskCallbacks.removeEvents(this);
      // This will kill the current upload task
      stopCurrentlyExecutingTask(true);
      started = false;
    }
  }

  @Override
  public void terminate() {
    if (initialized == true) {
      Log.i(TAG, "UploaderTask terminated");
      sendNotification(1, null); // STOPPING_SERVICE
      stop();
      terminate = true;
      initialized = false;
    }
  }

  @Override
  public boolean isStopped() {
    // PAUSED_ERROR and PAUSED_CARD_CONNECTED also count as stopped, not only the user and off
    // states.
    return (pauseUploads > 0);
  }

  @Override
  public boolean isWorking() {
    return startedUploading;
  }

  @Override
  public boolean haveWork() {
    boolean haveWork = false;
    if (initialized == true && pauseUploads != PAUSED_USER && !SyveRioAndroid.isExpired() && !SyveRioAndroid.unregistered) {
      IServerUploadDao serverUploadDao = new SqlServerUploadDao();
      serverUploadDao.initialize(mContext);
      Upload upload = serverUploadDao.getNextUpload(determineListOfExcludes());
      serverUploadDao.close();
      if (upload != null) {
        haveWork = true;
      }
    }
    return haveWork;
  }

  @Override
  public boolean doOneWorkItem() {
    return true;
  }

  @Override
  public boolean doWork() {
    onCheckForPendingUploads(false);
    return true;
  }

  @Override
  public int getStatus() {
    return pauseUploads;
  }

  @Override
  public void setPriority(int priority) {
    String s =
        "Changing upload thread priority from " + uploadThreadPriority + " to " + priority;
    // Takes effect on the next upload thread only.
    uploadThreadPriority = priority;
  }

  @Override
  public void processEvent(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.syverio.android.mobi.SYVERIO_INITIATE_UPLOAD_SESSION".equals(action)) {
      onCheckForPendingUploads(false);
    } else if ("com.syverio.android.mobi.SYVERIO_NEW_IMPORTS".equals(action)) {
      // The check still runs afterwards but returns early while the server is unreachable.
      if (!ConnectivityTask.isServerAccessible()) {
        ConnectivityTask.requestConnectivityCheck(mContext);
      }
      onCheckForPendingUploads(false);
    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      // Broadcasts without network info are ignored.
      if (info == null) {
        return;
      }
      // Losing the connection or moving off Wi-Fi clears the cached desktop-upload flag.
      if (info != null && (info.isConnected() == false || (info.isConnected() == true && info
          .getType() != ConnectivityManager.TYPE_WIFI))) {
        haveDesktopUpload = false;
      }
    } else if ("com.syverio.android.mobi.events.MobiServerStatus".equals(action)) {
      boolean connected = false;
      Bundle bdl = intent.getExtras();
      // Missing extras leave connected false, so the event is handled as a disconnect.
      int connType = ConnectivityManager.TYPE_WIFI;
      if (bdl != null) {
        connected = bdl.getBoolean("com.syverio.android.mobi.SYVERIO_CONNECTED");
        connType = bdl.getInt("com.syverio.android.mobi.CIRC_CONNECT_TYPE");
      }
      if (SyveRioAndroid.getPauseAllUploads()) {
        // The user pause overrides a server-status event, except that a media-offline state is
        // left as it is.
        if (pauseUploads != UploaderTask.PAUSED_MEDIA_OFFLINE) {
          pauseUploads = UploaderTask.PAUSED_USER;
        }
      } else {
        if (connected) {
          errorCount = 0;
          Log.i(TAG, "Resume uploading");
          updatePausedStatus(UploaderTask.NOT_PAUSED);
          onCheckForPendingUploads(false);
        } else {
          String str = "Stop uploading: connected: " + connected + ", enableService = " + !SyveRioAndroid
              .getPauseAllUploads();
          // A graceful stop without interrupt: the thread sees the kill flag through
          // continueOrThrow. The card-connected state is chosen when a transfer device is present.
          stopCurrentlyExecutingTask(false);
          int pausedState = UploaderTask.PAUSED_NO_NETWORK;
          boolean isDeviceConnected = ConnectivityTask.isWifiTransferDeviceConnected(mContext);
          if (isDeviceConnected) {
            pausedState = UploaderTask.PAUSED_CARD_CONNECTED;
          }
          updatePausedStatus(pausedState);
        }
      }
    } else if ("com.syverio.android.mobi.events.MobiAppForeground".equals(action)) {
      // Two minutes: with 30-second decrements, the fourth periodic event brings 120000 to zero
      // and triggers a check.
      wakeMeUp = 2 * 60 * 1000;
    } else if ("com.syverio.android.mobi.events.MobiAppBackground".equals(action)) {
      // Nothing to do
    } else if ("com.syverio.android.mobi.events.MobiMediaPeriodicEvent".equals(action)) {
      if (wakeMeUp > 0) {
        // For example, 29000 becomes -1000 after one event, which triggers the check below.
        wakeMeUp -= 30 * 1000;
      }
      // Time for the next upload check
      if (wakeMeUp <= 0) {
        // An error pause is retried: NOT_PAUSED if the server answers, else a connectivity check
        // is requested and the no-network state set. The next countdown, 174000 ms, reaches zero
        // on the sixth event (174000 - 180000 = -6000).
        if (pauseUploads == UploaderTask.PAUSED_ERROR) {
          errorCount = 0;
          boolean serverAccessible = ConnectivityTask.isServerAccessible();
          if (serverAccessible) {
            updatePausedStatus(UploaderTask.NOT_PAUSED);
          } else {
            ConnectivityTask.requestConnectivityCheck(mContext);
            updatePausedStatus(UploaderTask.PAUSED_NO_NETWORK);
          }
          wakeMeUp = 174000;
        } else if (SyveRioAndroid.getPauseAllUploads()) {
          // With all uploads paused, the check is pushed out 15 minutes and skipped now.
          wakeMeUp = 15 * 60 * 1000;
          String s = "All uploads paused " + (wakeMeUp / 60000) + " minutes from now";
          return;
        } else if (taskCallbacks.isScreenOn() == false) {
          // The screen state sets the next interval, ten minutes when off and five when on, before
          // the check runs.
          wakeMeUp = 10 * 60 * 1000;
          String s =
              "Screen is off, schedule upload check for " + (wakeMeUp / 60000) + " minutes from now";
        } else {
          wakeMeUp = 5 * 60 * 1000;
          String s =
              "Screen is on, schedule upload check for " + (wakeMeUp / 60000) + " minutes from now";
        }
        onCheckForPendingUploads(false);
      }
    } else if ("com.syverio.android.mobi.events.MobiPreferenceUpdate".equals(action)) {
      // The user has changed preferences
      onUpdatePreferences();
    } else if ("com.syverio.android.mobi.PAUSE_UPLOADS_IMPORT_ALL".equals(action)) {
      String s = " SyveRioAndroid.pauseUploadImportAll : " + SyveRioAndroid.pauseUploadImportAll;
      // The flag is read by determineListOfExcludes, so queued imports are excluded from the next
      // query onward.
      SyveRioAndroid.pauseUploadImportAll = true;
    } else if ("com.syverio.android.mobi.RESUME_UPLOADS_IMPORT_ALL".equals(action)) {
      String s = " SyveRioAndroid.pauseUploadImportAll : " + SyveRioAndroid.pauseUploadImportAll;
      SyveRioAndroid.pauseUploadImportAll = false;
    }
  }

  private void onUpdatePreferences() {
    // A user pause interrupts the running upload at once. Otherwise a stopped task stays off, and
    // any other state, media-offline included, is overwritten: NOT_PAUSED with an immediate check
    // when the server is reachable and no transfer device is connected, else PAUSED_NO_NETWORK.
    if (SyveRioAndroid.getPauseAllUploads()) {
      // The user has paused all uploads: stop the current upload.
      Log.i(TAG, "Stopping uploader service as the user has requested all services be stopped");
      stopCurrentlyExecutingTask(true);
      pauseUploads = UploaderTask.PAUSED_USER; // User prefs prevent upload!
    } else {
      if (pauseUploads == UploaderTask.PAUSED_OFF) {
        // Do Nothing
      } else {
        boolean isServerOnline = ConnectivityTask.isServerAccessible();
        if (isServerOnline && !ConnectivityTask.isWifiTransferDeviceConnected(SyveRioAndroid.mContext)) {
          pauseUploads = UploaderTask.NOT_PAUSED;
          onCheckForPendingUploads(false);
        } else {
          pauseUploads = UploaderTask.PAUSED_NO_NETWORK;
        }
      }
    }
    String s = "onUpdatePref: pauseUploads = " + pauseUploads;
  }

  /**
   * Returns three queue counts from one DAO session: category 8, the sum of categories 3, 2, 0 and
   * 1, and category 9.
   */
  private int[] getCurrQueueSizes() {
    int sizes[] = new int[3];
    IServerUploadDao serverUploadDao = new SqlServerUploadDao();
    serverUploadDao.initialize(mContext);
    sizes[0] = serverUploadDao.getUploadCount(8);
    sizes[1] = serverUploadDao.getUploadCount(3) +
        serverUploadDao.getUploadCount(2) +
        serverUploadDao.getUploadCount(0) +
        serverUploadDao.getUploadCount(1);
    sizes[2] = serverUploadDao.getUploadCount(9);
    serverUploadDao.close();
    String s =
        "getCurrQueueSize(p2,p3) = " + sizes[0] + "," + sizes[1] + "," + sizes[2]
            + " show_notif";
    return sizes;
  }

  /**
   * True for start and finish of an upload and of a dev-res upload (codes 2, 5, 10, 11), false for
   * all others.
   */
  private boolean checkNonFrequentEvent(int status) {
    boolean nonFrequent = false;
    switch (status) {
      case 2:
      case 5:
      case 10:
      case 11:
        nonFrequent = true;
        break;
      default:
        break;
    }
    return nonFrequent;
  }

  @Override
  public void acquireLock(int type) {
    // Delegates to the lock manager with this task's lock from initialize, so initialize must have
    // run.
    lockMgr.acquireLock(type, mylock);
  }

  @Override
  public void releaseLock(int type) {
    lockMgr.releaseLock(type, mylock);
  }

  // This is a runnable for use with the uploadTaskHandler. This is for indicating when the uploader
  // thread finished any uploads.
  private final Runnable uploadTaskCompleteCB = new Runnable() {
    // Runs on the handler's thread after the upload thread exits; clearing the kill flag keeps the
    // next thread from stopping at once, and clearing the current thread allows a new one to
    // start.
    @Override
    public void run() {
      mKillTask = false;
      setCurrentlyExecutingTask(null);
    }
  };

  // On Exception, we want to log the exception in HockeyApp and Mixpanel.
  // This is a Last Call exception handler, thread specific.
  private final Thread.UncaughtExceptionHandler genExceptionHandler =
      new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
          String error = "";
          if (ex.getMessage() != null) {
            error += ", " + ex.getMessage();
          }
          String threadName = "";
          if (thread.getName() != null) {
            threadName = thread.getName();
          }
          // With thread id 42, name UploaderThread and message boom, this gives "Uncaught
          // exception[42UploaderThread]: , boom", and the stack frames are appended after it.
          error = "Uncaught exception[" + thread.getId() + threadName + "]: " + error;
          Log.i(TAG, error);
          ex.printStackTrace();
          StackTraceElement[] steArr = ex.getStackTrace();
          for (int i = 0; i < steArr.length; i++) {
            StackTraceElement ste = steArr[i];
            error += ste.getFileName() + " ln " + ste.getLineNumber() + " method " + ste.getMethodName() + "\n";
          }
          JSONObject props = new JSONObject();
          try {
            props.put("From", "UploaderTask");
            props.put("Error", error);
          } catch (JSONException jex) {
          }
          SyveRioAndroid.mixPanel.track("Unhandled Exception", props);

          ExceptionHandler.saveException(ex, null);

          setCurrentlyExecutingTask(null);
        }
      };

  @Override
  public void onThreadExit() {
    // Posting moves the cleanup from the exiting thread onto the handler's thread after a 1 ms
    // delay.
    uploadTaskHandler.postDelayed(uploadTaskCompleteCB, 1);
  }

  @Override
  public void onStartUpload(ServerUpload upload, RxUploadInfo uploadInfo) {
    notifyOnStartUpload(upload, uploadInfo);
  }

  @Override
  public void onUploadUpdate(ServerUpload upload, RxUploadInfo uploadInfo) {
    // While paused, status code 1 is broadcast first, then the progress carries the pause reason
    // and status code set by setStatus.
    if (getPausedState() > NOT_PAUSED) {
      // Uploads are paused: report why along with the progress.
      String msg = setStatus(uploadInfo, getPausedState());
      sendNotification(1, uploadInfo);
      updateNotification(upload, msg, uploadInfo);
    } else {
      updateNotification(upload, null, uploadInfo);
    }
  }

  @Override
  public void onUploadUpdate(ServerUpload upload, SyveRioApiError error, RxUploadInfo uploadInfo) {
    if (error == null) {
      updateNotification(upload, null, uploadInfo);
    } else {
      // The error code may replace the server message with local text, as determineErrorMessage
      // decides.
      updateNotification(upload, determineErrorMessage(error.getErrorCode(), error.getErrorMessage()), uploadInfo);
    }
  }

  @Override
  public void onUploadStateChange(int state, RxUploadInfo uploadInfo) {
    // The thread's raw state code is forwarded unchanged as the broadcast status.
    sendNotification(state, uploadInfo);
  }

  @Override
  public void onUploadComplete(ServerUpload upload, RxUploadInfo uploadInfo) {
    // Counted before the broadcast so a later session end reports UPLOADS_COMPLETE.
    mUploadsCompleted++;
    notifyOnSuccessfulUpload(upload, uploadInfo);
  }

  @Override
  public void onSessionComplete(boolean completed, RxUploadInfo uploadInfo) {
    // An incomplete session sends nothing and keeps the completion count for the next session end.
    if (completed == true) {
      // Leaving as there is no work for us
      onEndUploadSession(uploadInfo);
    }
  }

  @Override
  public void onSessionStart(RxUploadInfo uploadInfo) {
    sendNotification(28, uploadInfo); // SESSION_START

    // Count the uploads this session may make.
    int[] p2p3queue = getCurrQueueSizes();
    mTotalUploadsDevRes = 0;
    // The original-upload total is the sum of all three queue counts, for example 2 + 5 + 1 = 8,
    // while the dev-res total restarts at 0.
    mTotalUploadsOriginal = p2p3queue[0] + p2p3queue[1] + p2p3queue[2];
    String s = "sendNotification(Phase 2 & 3)=" + mTotalUploadsDevRes + "," + mTotalUploadsOriginal;
  }

  @Override public void clearApiService() {
    // Drops every auth token the API service holds; app must be set by initialize.
    app.getApiService().removeAllAuthTokens();
  }

  @Override
  public void uploadError() {
    // Only counts the error; no broadcast or pause change follows.
    mUploadErrors++;
  }

  private enum QueueType {
    All, Phase2, Phase3
  }
}
