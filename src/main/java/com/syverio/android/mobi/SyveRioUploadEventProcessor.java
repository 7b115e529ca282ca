/*
 * Turns local broadcasts from the receiver, uploader and sync services, and card, database and
 * preference events, into calls on callback objects. The constructor fixes the main eventCallback.
 * The system, card and sync callbacks are set afterwards and may stay null, in which case their
 * events are dropped. enableEvents registers the inner receiver with LocalBroadcastManager for a
 * chosen set of actions, and disableEvents unregisters it. An enabled flag makes repeated calls to
 * either one do nothing until the other has run. For the three service-status actions, a status
 * code in the extras picks the callback method.
 */
package com.syverio.android.mobi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.domain.FileSet;
import com.syverio.android.mobi.domain.ShareSet;

import fi.bralanor.card.receiver.ISyveRioCardEventCallbacks;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

public class SyveRioUploadEventProcessor {
  private static final String TAG = SyveRioUploadEventProcessor.class.getSimpleName();
  // ---------------------------------------------
  private final String NOTIF = " _get_notif";
  /**
   * Called without a null check, so it must be non-null once receiver, uploader, card-available or
   * upload-session broadcasts can arrive.
   */
  private final IUploadEventCallbacks eventCallback;
  /**
   * Used only to build log messages that tell instances apart.
   */
  private String mOwnerName;

  // ---------------------------------------------
  public static enum ProcessEventType {
    ProcessUploadEvent, ProcessSystemEvent, ProcessCardEvent
  }

  ProcessEventType processEventType = null;

  // ---------------------------------------------
  public SyveRioUploadEventProcessor(IUploadEventCallbacks eventCallback, String ownerName) {
    super();
    this.eventCallback = eventCallback;
    mOwnerName = ownerName;
    String logMsg = "C\'tor   owner = " + ownerName + NOTIF;
  }
  // ---------------------------------------------

  private ISyveRioCardEventCallbacks cardEventCallback;

  /**
   * A null argument turns database and preference events into no-ops.
   */
  public synchronized void setSystemEventCallback(ISystemEventCallbacks systemEventCB) {
    this.systemEventCallback = systemEventCB;
  }

  private ISystemEventCallbacks systemEventCallback;

  public synchronized void setCardEventCallback(ISyveRioCardEventCallbacks cardEventCB) {
    this.cardEventCallback = cardEventCB;
  }

  // ---------------------------------------------
  private ISyncEventCallbacks syncEventCallback;

  /**
   * Must be set before enableEvents for sync status broadcasts to be delivered at all. Setting it
   * to null later makes checkSyncServiceStatus return early.
   */
  public synchronized void setSyncEventCallback(ISyncEventCallbacks syncEventCB) {
    this.syncEventCallback = syncEventCB;
  }

  // ---------------------------------------------
  private final BroadcastReceiver mTransferEventsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      int statusCode = intent.getIntExtra("com.syverio.android.mobi.STATUS_CODE_ID", -1);
      String msg = "onReceive() action=" + action + "  status:" + statusCode;

      if (action.equals("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS")) {
        checkReceiverServiceStatus(intent);
      } else if (action.equals("com.syverio.android.mobi.UPLOADER_SERVICE_STATUS")) {
        msg = TAG; //$NON-NLS-1$
        checkUploaderServiceStatus(intent);
      } else if (action.equals("com.syverio.android.mobi.SYNC_SERVICE_STATUS")) {
        checkSyncServiceStatus(intent);
      } else if (action.equals("com.syverio.android.mobi.services.circCardAvailable")) {
        // the payload is in the bundle.
        int noofAPs = 1;
        // noofAPs defaults to 1 and ssid to null when the intent lacks those extras. The bundle is
        // non-null whenever hasExtra is true.
        String ssid = null;
        Bundle bundle = intent.getExtras();
        if (intent.hasExtra("com.syverio.android.mobi.noofAPs")) {
          noofAPs = bundle.getInt("com.syverio.android.mobi.noofAPs");
        }

        if (intent.hasExtra("com.syverio.android.mobi.ap_ssid")) {
          ssid = bundle.getString("com.syverio.android.mobi.ap_ssid");
        }
        eventCallback.onCardAvailable(noofAPs, ssid);
      } else if (action.equals("com.syverio.android.mobi.events.MobiDBUpdate")) {
        // Database and preference events are dropped while no system callback is set.
        if (systemEventCallback != null) {
          systemEventCallback.onDbUpdate();
        }
      } else if (action.equals("com.syverio.android.mobi.events.MobiPreferenceUpdate")) {
        // handle system update preferences
        if (systemEventCallback != null) {
          systemEventCallback.onPreferenceUpdate();
        }
      } else if (action.equals("com.syverio.android.mobi.services.circCardConnected")) {
        // Card connect and disconnect go to cardEventCallback, not eventCallback, and are dropped
        // when it is null.
        if (cardEventCallback != null) {
          cardEventCallback.onCardConnected();
        }
      } else if (action.equals("com.syverio.android.mobi.services.circCardDisconnected")) {
        if (cardEventCallback != null) {
          cardEventCallback.onCardDisconnected();
        }
      } else if (action.equals("com.syverio.android.mobi.SYVERIO_INITIATE_UPLOAD_SESSION")) {
        eventCallback.onMediaQueued();
      }
    }
  };

  // ------------------------------------------------------------------------------
  public void checkReceiverServiceStatus(Intent intent) {
    // An intent without extras does nothing, and codes outside the listed cases, such as 6 or 10,
    // are ignored. Bundle.getInt returns 0 for a missing status key, so such an intent is handled
    // as a service start.
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      int status = bundle.getInt("com.syverio.android.mobi.STATUS_CODE_ID");
      String msg = "checkeReceiverServiceStatus ==receiver status:" + status;

      switch (status) {
      case 0: // starting service
        eventCallback.onReceiverServiceStart();
        break;

      case 1: // stopping service
        eventCallback.onReceiverServiceStop();
        break;

      case 2: // start upload
        // Codes that carry an upload pass the RxUploadInfo parcelable from the bundle unchanged,
        // unlike the uploader path, which adds queue sizes first.
        eventCallback.onReceiverServiceStartUpload((RxUploadInfo) bundle
            .getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID"));
        break;

      case 3: // start body
        eventCallback.onReceiverServiceStartBody((RxUploadInfo) bundle
            .getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID"));
        break;

      case 4: // upload progress
        eventCallback.onReceiverServiceProgressUpload((RxUploadInfo) bundle
            .getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID"));
        break;

      case 5: // finished upload
        eventCallback.onReceiverServiceFinishUpload((RxUploadInfo) bundle
            .getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID"));
        break;

      case 25: // session complete
        // The timestamp only feeds the message text; the callback takes no arguments.
        Timestamp t = new Timestamp(System.currentTimeMillis());
        msg = "==receiver.SESSION_COMPLETE(25)  ts=" + t.toString();

        eventCallback.onReceiverServiceUploadSessionComplete();
        break;

      case 7: // upload error
        eventCallback.onReceiverServiceError();
        break;

      case 8: // upload interrupted
        eventCallback.onReceiverServiceInterruptedUpload((RxUploadInfo) bundle
            .getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID"));
        break;

      case 12: // alt image done
        eventCallback.onReceiverServiceAltImageComplete((RxUploadInfo) bundle
            .getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID"));
        break;
      }
    }

  }

  // ---------------------------------------
  private void checkUploaderServiceStatus(Intent intent) {
    Bundle bundle = intent.getExtras();
    // Both counts come from intent extras and default to 0 when absent. uploadQueueSizeP2 is read
    // from the devres count extra and currQueueSizeP3 from the total count extra.
    int uploadQueueSizeP2 = intent.getIntExtra("com.syverio.android.mobi.TOTAL_DEVRES_UPLOAD_COUNT_ID", 0);
    int currQueueSizeP3 = intent.getIntExtra("com.syverio.android.mobi.TOTAL_UPLOAD_COUNT_ID", 0);

    if (bundle != null) {
      // As in the receiver path, a missing status reads as 0 and is handled as a service start.
      int status = bundle.getInt("com.syverio.android.mobi.STATUS_CODE_ID");
      String msg = "checkUploaderServiceStatus() = " + getNotificationStr(status, 0) + "  currQueueSize(p2|p3) = "
          + uploadQueueSizeP2 + "|" + currQueueSizeP3;

      switch (status) {
      case 0: // starting service
        eventCallback.onUploaderServiceStart();
        break;

      case 1: // stopping service
        eventCallback.onUploaderServiceStop();
        break;

      case 2: // start upload
      {
        // The parcelable is changed before the callback. Start, progress and finish events get
        // originalQueueSize from the total count, e.g. a total count extra of 7 makes
        // rxInfo.originalQueueSize 7.
        RxUploadInfo rxInfo = (RxUploadInfo) bundle.getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID");
        rxInfo.originalQueueSize = currQueueSizeP3;
        eventCallback.onUploaderServiceStartUpload(rxInfo);
      }
        break;

      case 10: // start devres upload
      {
        // Devres start reuses onUploaderServiceStartUpload; the callback can tell it apart only by
        // isDevRes being 1 and by devresQueueSize.
        RxUploadInfo rxInfo = (RxUploadInfo) bundle.getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID");
        rxInfo.devresQueueSize = uploadQueueSizeP2;
        rxInfo.isDevRes = 1;
        eventCallback.onUploaderServiceStartUpload(rxInfo);
      }
        break;

      case 28: { // devres session start
        // Session start passes the devres count, not the total count.
        eventCallback.onUploaderServiceUploadSessionStart(uploadQueueSizeP2);
        msg = "SessionStart with total devres #uploads : " + uploadQueueSizeP2 + NOTIF;
      }
        break;

      case 4: // upload progress
      {
        RxUploadInfo rxInfo = (RxUploadInfo) bundle.getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID");
        rxInfo.originalQueueSize = currQueueSizeP3;
        eventCallback.onUploaderServiceProgressUpload(rxInfo);
      }
        break;

      case 5: // finished upload
      {
        RxUploadInfo rxInfo = (RxUploadInfo) bundle.getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID");
        rxInfo.originalQueueSize = currQueueSizeP3;
        eventCallback.onUploaderServiceFinishUpload(rxInfo);
      }
        break;

      case 11: // finished devres upload
      {
        // Devres finish likewise reuses onUploaderServiceFinishUpload, with isDevRes set to 1.
        RxUploadInfo rxInfo = (RxUploadInfo) bundle.getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID");
        rxInfo.devresQueueSize = uploadQueueSizeP2;
        rxInfo.isDevRes = 1;
        eventCallback.onUploaderServiceFinishUpload(rxInfo);
      }

        break;

      // Codes 6 and 25 both end the session and report the total count read into currQueueSizeP3.
      case 6: // uploads complete
      case 25: // session complete
        // total uploads.
        eventCallback.onUploaderServiceUploadSessionComplete(currQueueSizeP3);
        msg = "Session(Uploads)Complete total original #uploads : " + currQueueSizeP3 + NOTIF;
        break;

      case 7: // upload error
        eventCallback.onUploaderServiceError();
        break;

      case 8: // upload interrupted
        // Interrupted uploads pass the parcelable without adding any queue size.
        eventCallback.onUploaderServiceInterruptedUpload((RxUploadInfo) bundle
            .getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID"));
        break;
      }
    }
  }

  // ---------------------------------------
  private String syncCodeToString(int statusCode) {
    // Builds log text only; an unlisted code gives a fallback, e.g. 999 yields "Undefined.
    // code=999".
    String status = "Undefined. code=" + statusCode;
    switch (statusCode) {
    case 25:
      status = "SESSION_COMPLETE";
      break;

    case 28:
      status = "SESSION_START";
      break;

    case 150:
      status = "SYNC_SERVICE_ACCOUNT_UPDATE";
      break;

    case 101:
      status = "SYNC_SERVICE_NEW_FILE";
      break;

    case 103:
      status = "SYNC_SERVICE_FILE_DELETED";
      break;

    case 102:
      status = "SYNC_SERVICE_FILE_UPDATED";
      break;

    case 110:
      status = "SYNC_SERVICE_NEW_SET";
      break;

    case 112:
      status = "SYNC_SERVICE_SET_DELETED";
      break;

    case 111:
      status = "SYNC_SERVICE_SET_UPDATED";
      break;
    }
    return status;
  }

  // ---------------------------------------
  public void checkSyncServiceStatus(Intent intent) {
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      int status = bundle.getInt("com.syverio.android.mobi.STATUS_CODE_ID");
      Long longValue;
      String stringValue;
      String msg = "checkSyncServiceStatus() status=" + status + ":" + syncCodeToString(status) + " owner="
          + mOwnerName;

      // With no sync callback set, every sync status is dropped here after the message is built;
      // codes not listed below are dropped too.
      if (syncEventCallback == null) {
        return;
      }

      switch (status) {
      case 28: // session start
        syncEventCallback.onSyncStart();
        break;

      case 25: // session complete
        syncEventCallback.onSyncStop();
        break;

      case 150: {
        syncEventCallback.onSyncNotifyAcctUpdate();
      }
        break;

      case 101: {
        // A single file id in the bundle selects the per-file call. Otherwise the parcelable
        // FileSet list is passed on as is, whatever its length.
        if (bundle.containsKey("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID")) {
          longValue = bundle.getLong("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID");
          stringValue = bundle.getString("com.syverio.android.mobi.SYNC_SERVICE_FILE_SIG");
          syncEventCallback.onSyncNotifyNewFile(longValue, stringValue);
        } else {
          List<FileSet> fileSet = bundle.getParcelableArrayList("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID_PARCEL");
          syncEventCallback.onSyncNotifyNewFiles(fileSet);
        }
      }
        break;

      case 102: {
        if (bundle.containsKey("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID")) {
          longValue = bundle.getLong("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID");
          stringValue = bundle.getString("com.syverio.android.mobi.SYNC_SERVICE_FILE_SIG");
          // Unboxes the id for the overload that takes a long; the list branch calls a separate
          // overload of the same name.
          syncEventCallback.onSyncNotifyFileUpdated(longValue.longValue(), stringValue);
        } else {
          List<FileSet> fileSet = bundle.getParcelableArrayList("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID_PARCEL");
          syncEventCallback.onSyncNotifyFileUpdated(fileSet);
        }
      }
        break;
      case 103:
        // Deletion has no list form; Bundle.getLong gives 0 when the id key is missing.
        longValue = bundle.getLong("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID");
        stringValue = bundle.getString("com.syverio.android.mobi.SYNC_SERVICE_FILE_SIG");
        syncEventCallback.onSyncNotifyFileDeleted(longValue, stringValue);
        break;

      case 110:
        // Makes the same choice between a single id and a list as for files, using the set keys; a
        // missing list produces no call.
        if (bundle.containsKey("com.syverio.android.mobi.SYNC_SERVICE_SET_ID")) {
          longValue = bundle.getLong("com.syverio.android.mobi.SYNC_SERVICE_SET_ID");
          stringValue = bundle.getString("com.syverio.android.mobi.SYNC_SERVICE_SET_SIG");
          syncEventCallback.onSyncNotifyNewSet(longValue, stringValue);
        } else {
          List<ShareSet> setSet = bundle.getParcelableArrayList("com.syverio.android.mobi.SYNC_SERVICE_SET_ID_PARCEL");
          if (setSet != null) {
            // More than 8 new sets collapse into one call with id 0 and a null signature. For
            // example, 9 sets give one (0, null) call, and 3 sets give three calls.
            if (setSet.size() > 8) {
              syncEventCallback.onSyncNotifyNewSet(0L, null); // force a full refresh
            } else {
              // each set is reported
              Iterator<ShareSet> iterator = setSet.iterator();
              while (iterator.hasNext()) {
                ShareSet shareSet = iterator.next();
                syncEventCallback.onSyncNotifyNewSet(shareSet.setId, shareSet.sig);
              }
            }
          }
        }
        break;

      case 111: {
        if (bundle.containsKey("com.syverio.android.mobi.SYNC_SERVICE_SET_ID")) {
          longValue = bundle.getLong("com.syverio.android.mobi.SYNC_SERVICE_SET_ID");
          stringValue = bundle.getString("com.syverio.android.mobi.SYNC_SERVICE_SET_SIG");
          syncEventCallback.onSyncNotifySetUpdated(longValue, stringValue);
        } else {
          List<ShareSet> setSet = bundle.getParcelableArrayList("com.syverio.android.mobi.SYNC_SERVICE_SET_ID_PARCEL");
          if (setSet != null) {
            // Updates collapse at a higher limit: 31 sets give one (0, null) call, while 30 give
            // one call per non-null set.
            if (setSet.size() > 30) {
              syncEventCallback.onSyncNotifySetUpdated(0L, null); // force a full refresh
            } else {
              for (ShareSet shareSet : setSet) {
                if (shareSet != null) {
                  if (syncEventCallback != null)
                    syncEventCallback.onSyncNotifySetUpdated(shareSet.setId, shareSet.sig);
                  else
                    break;
                }
              }
            }
          }
        }
        break;
      }
      case 112: {
        if (bundle.containsKey("com.syverio.android.mobi.SYNC_SERVICE_SET_ID")) {
          longValue = bundle.getLong("com.syverio.android.mobi.SYNC_SERVICE_SET_ID");
          stringValue = bundle.getString("com.syverio.android.mobi.SYNC_SERVICE_SET_SIG");
          syncEventCallback.onSyncNotifySetDeleted(longValue, stringValue);
        } else {
          List<ShareSet> setSet = bundle.getParcelableArrayList("com.syverio.android.mobi.SYNC_SERVICE_SET_ID_PARCEL");
          if (setSet != null) {
            // Deletions collapse at the same limit as new sets, e.g. 8 sets give 8 calls and 9
            // give one (0, null) call.
            if (setSet.size() > 8) {
              syncEventCallback.onSyncNotifySetDeleted(0L, null); // force a full refresh
            } else {
              for (ShareSet shareSet : setSet) {
                syncEventCallback.onSyncNotifySetDeleted(shareSet.setId, shareSet.sig);
              }
            }
          }
        }
        break;
      }
      }

    }
  }

  // ---------------------------------------
  public void enableEvents(Context activityCtx) {
    // Registers the full set of actions rather than sync only.
    enableEvents(activityCtx, false);
  }

  /**
   * True from a registering enableEvents until the next disableEvents; guards against registering
   * or unregistering twice.
   */
  private boolean enabled = false;

  public void enableEvents(Context activityCtx, boolean syncOnly) {
    // A call while already enabled does nothing, even with a different syncOnly, so the filter can
    // only change after disableEvents.
    if (enabled == false) {
      String logMsg = "enableEvents - registerReceiver:" + mTransferEventsReceiver + " owner=" + mOwnerName;
      Log.i(TAG, logMsg);
      enabled = true;

      /**
       * Register a receiver to receive transfer status updates.
       */
      IntentFilter filter = new IntentFilter();

      // With syncOnly true the filter holds at most the sync status action. If no sync callback is
      // set it holds none, and nothing is delivered.
      if (!syncOnly) {
        filter.addAction("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
        filter.addAction("com.syverio.android.mobi.UPLOADER_SERVICE_STATUS");
        filter.addAction("com.syverio.android.mobi.events.MobiNotifyActiveStopped"); // user notification event

        filter.addAction("com.syverio.android.mobi.services.circCardAvailable");

        filter.addAction("com.syverio.android.mobi.DOWNSYNC_SERVICE_STATUS");

        filter.addAction("com.syverio.android.mobi.SYVERIO_INITIATE_UPLOAD_SESSION");

        // system update events
        filter.addAction("com.syverio.android.mobi.events.MobiPreferenceUpdate");

        filter.addAction("com.syverio.android.mobi.events.MobiDBUpdate");

        // -----------------------------------------
        filter.addAction("com.syverio.android.mobi.services.circCardConnected");
        filter.addAction("com.syverio.android.mobi.services.circCardDisconnected");

      }

      if (syncEventCallback != null) {
        filter.addAction("com.syverio.android.mobi.SYNC_SERVICE_STATUS");
        String logMsgAction = "enableEvents addAction for SYNC_SERVICE_STATUS owner=" + mOwnerName;
      }

      // LocalBroadcastManager delivers only broadcasts sent through it within this process, so
      // system-wide broadcasts with these actions do not reach the receiver.
      LocalBroadcastManager.getInstance(activityCtx).registerReceiver(mTransferEventsReceiver, filter);
    }
  }

  public void disableEvents(Context activityCtx) {
    if (enabled) {
      String logMsg = "disableEvents - unregisterReceiver:" + mTransferEventsReceiver;
      Log.i(TAG, logMsg);
      // Android's BroadcastManager will throw an exception if argument is unregistered.
      try {
        LocalBroadcastManager.getInstance(activityCtx).unregisterReceiver(mTransferEventsReceiver);
      } catch (IllegalArgumentException e) {
      }
      // Cleared even when unregistering threw, so a later enableEvents registers again.
      enabled = false;
    }
  }

  // ---------------------------------------
  public void onCardAvailable(int noofAPs, String ssid) {
  }

  // ---------------------------------------
  public void onCardGone() {
  }

  // ---------------------------------------
  private String getNotificationStr(int uploadNotId, int percent) {
    // Names an uploader status code for log text; an unlisted code such as 13 returns "?".
    String str = "?";
    switch (uploadNotId) {
    // stars uploading.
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

    case 9:
      str = "UPLOAD_FIRST_CHUNK";
      break;

    case 4:
      str = "UPLOAD_PROGRESS";
      break;

    case 5:
      str = "FINISHED_UPLOAD1";
      break;

    // stars devres uploading.
    case 10:
      str = "START_DEVRES_UPLOAD1";
      break;

    case 11:
      str = "FINISHED_DEVRES_UPLOAD1";
      break;

    case 12:
      str = "UPLOAD_ALT_IMAGE_DONE";
      break;

    case 28:
      str = "SESSION_START >>-------------- ";
      break;

    case 6:
      str = "UPLOADS_COMPLETE";
      break;

    case 25:
      str = "SESSION_COMPLETE <<-------------- ";
      break;

    case 7:
      str = "UPLOAD_ERROR";
      break;

    case 8:
      str = "UPLOAD_INTERRUPTED";
      break;
    }

    return str;
  }

}
