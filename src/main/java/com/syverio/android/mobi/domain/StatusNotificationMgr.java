package com.syverio.android.mobi.domain;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.StatusMsg;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.media.BaseMediaManager;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.utils.ImageUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StatusNotificationMgr {

	public static final String TAG = "StatusNotificationMgr";
	private static final String NOTIF = " show_notif";

	protected static final int NOTIFY_TYPE_CARD = 1;
	protected static final int NOTIFY_TYPE_SERVER = 2;
	protected static final int NOTIFY_TYPE_DOWNSYNC = 3;

	protected static final int SUCCESS = 1;
	protected static final int PROGRESS = 2;
	protected static final int ERROR = 3;
	protected static final int INTERRUPTED = 4;
	protected static final int CONNECTING = 5;
	protected static final int STATUS = 6;
	protected static final int UPLOAD = 7;
	protected static final int DOWNLOAD = 8;
	protected static final int TRANSFER = 9;
	protected static final int DIRECT_MODE = 10;
	protected static final int INTERRUPTED_USER_PREF = 11;
	protected static final int INTERRUPTED_MEDIA_OFFLINE = 12;
	protected static final int X_OF_Y = 13;
	protected static final int PAUSED = 14;

	/**
	 * Static, so all manager instances share one map of file name to notification.
	 */
	public static Map<String, NotificationInfo> notifications = new ConcurrentHashMap<String, NotificationInfo>();

	public static enum TransactionStatus {
		TransactionBegin, TransactionProgress, TransactionEnd
	};

	public static enum SessionStatus {
		SessionBegin, SessionProgress, SessionEnd
	};

	protected Context mContext;
	protected boolean enableNotification;
	protected boolean consolidateNotifications;
	protected Notification mErrNotif;

	protected NotificationManager mNotificationManager;
	protected int startingNotifyId;
	protected int nextRxUploadId;
	protected int notifyRange;
	protected int notificationType;
	protected String currentThumbpath;
	protected int devResNotifyId;
	protected int errNotifyId;
	private int mNumOrgResItems;
	// the index of the file that is current being uploaded
	private int mCurrUplodingIndex;
	private int mCurrDevResUplodingIndex;
	private int mNumDevResItems;
	private boolean mIsSessionPending;

	/* Copied bitmaps for remote views. */
	private static Bitmap bmRvCardXferThumb = null;
	private static Bitmap bmRvUpdateThumb = null;
	private final int THUMBNAIL_DIM = 300; // an arbtrary max

	public StatusNotificationMgr(Context context) {
		enableNotification = true;
		lastNotifyId = -1;
		startingNotifyId = 0;
		devResNotifyId = 0;
		errNotifyId = 0;
		notifyRange = 0;
		mNumOrgResItems = 0;
		mCurrUplodingIndex = 0;
		mCurrDevResUplodingIndex = 0;
		mNumDevResItems = 0;
		mIsSessionPending = false;
		mNotifUseCount = 0;
		mContext = context;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id counter starts at the starting id given here, which is 0; setNotifyId moves it
		// to the new starting id.
		nextRxUploadId = startingNotifyId;
	}

	/**
	 * Updates the number of items in the session from the remaining queue size.
	 * A size that is not positive leaves the total unchanged.
	 * 
	 * @param currQueueSize - number of items/files remaining in the queue
	 * @return mNumOrgResItems final number of items
	 */
	public int applyRemainingQueueSize(int currQueueSize)  {
		int total = mNumOrgResItems;
		if (currQueueSize > 0) {
			// Total is what is already processed plus what remains. Example 3 done, 5 queued: 8.
			total  = mNumOrgResItems = mCurrUplodingIndex + currQueueSize;
			Log.v(TAG, "applyRemainingQueueSize()  total=" + total + " processed:" + mCurrUplodingIndex + " queueSize=" + currQueueSize + NOTIF);
		}
		return total;
	}
	
	/**
	 * For thumbnails newTotal counts the remaining items and is added to those already done. For
	 * uploads newTotal is the whole session size.
	 */
	public int applyTotalQueueSize(boolean isDevRes, int newTotal) {

		if (isDevRes) {
			mNumDevResItems = mCurrDevResUplodingIndex + newTotal;
			Log.v(TAG, "applyTotalQueueSize(P2)  total: " + newTotal + "-->" + mNumDevResItems + NOTIF);
		}
		else {
			// Any change of total restarts the count at zero, including a newTotal of 0, which
			// still keeps the old total. Example total 8, newTotal 0: index 0, total 8.
			if (newTotal != mNumOrgResItems) {
				Log.w(TAG, "resetting mCurrUploading index to zero since Q size change : " + mNumOrgResItems +"-->"+newTotal);
				mCurrUplodingIndex = 0;
			}
			if (newTotal != 0) {
				Log.v(TAG, "adjusting orgResItems to : "+newTotal);
				mNumOrgResItems = newTotal;
			}
			Log.v(TAG, "applyTotalQueueSize(P3)  total:" + mNumOrgResItems);
		}
		return isDevRes? mNumDevResItems : mNumOrgResItems;
	}


	protected int lastNotifyId;

	public void close() {
	}

	public void cancelAllNotifications() {
		// cancelAll removes every notification this app posted, not only those tracked in the map.
		mNotificationManager.cancelAll();
		notifications.clear();
	}

	public void setNotifyId(int id) {
		startingNotifyId = id;
		nextRxUploadId = id;
	}

	public void setConsolidate(boolean consolidate) {
		consolidateNotifications = consolidate;
	}

	protected String getNotifyStatus(int status, RxUploadInfo rxInfo) {
		int res;

		switch (status) {
		case SUCCESS:
			res = R.string.notifyComplete;
			break;
		case PROGRESS:
			res = R.string.notifyBlank;
			// Only PROGRESS reads rxInfo, so other statuses accept a null rxInfo; without a file
			// name the blank text is used.
			if (rxInfo.getFileName() != null) {
				return rxInfo.getFileName();
			}
			break;
		case ERROR:
			res = R.string.notifyError;
			break;
		case INTERRUPTED:
			res = R.string.notifyInterrupted;
			break;
		case INTERRUPTED_MEDIA_OFFLINE:
			res = R.string.notifyInterrupted;
			break;
		case INTERRUPTED_USER_PREF:
			res = R.string.notifyInterrupted;
			break;
		case CONNECTING:
			res = R.string.notifyConnecting;
			break;
		case UPLOAD:
			res = R.string.notifyUpload;
			break;
		case TRANSFER:
			res = R.string.notifyTransfer;
			break;
		case DOWNLOAD:
			res = R.string.notifyDownload;
			break;
		case STATUS:
			res = R.string.notifyStatus;
			break;
		case DIRECT_MODE:
			res = R.string.notifyInterrupted;
			break;
		case PAUSED:
			res = R.string.notifyPaused;
			break;
			
		// Unknown statuses give an empty string, not an error.
		default:
			return "";
		}

		return mContext.getString(res);
	}

	/**
	 * Each display message and layout is different; must be over-ridden by each component.
	 */
	protected abstract void configureNotification(Notification notification, Intent intent, RxUploadInfo rxInfo);

	protected void setNotifyType(int value) {
		notificationType = value;
	}

	/**
	 * Returns the intent launched when the notification is clicked, or null
	 * while the transfer wizard state is off.
	 * 
	 * @param rxInfo
	 *            - the object we may wish to launch activity with
	 * @return intent for use with notification
	 */
	protected PendingIntent getClickActivity(int msgInfo, RxUploadInfo rxInfo,
			Notification notface) {
		Log.d(TAG, "SyveRioAndroid.transferWizState value: " + SyveRioAndroid.transferWizState);
		// While the transfer wizard state is off, every notification built here gets a null
		// content intent.
		if(!SyveRioAndroid.transferWizState)
		{
			return null;
		}
		Intent notificationIntent;
		PendingIntent contentIntent = null;

		switch (msgInfo) {
		case SUCCESS:
			notificationIntent = new Intent(mContext, EFHomeActivity.class);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The upload info is passed to the activity as a Parcelable extra, so RxUploadInfo
			// must implement Parcelable here.
			notificationIntent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) rxInfo);
			// With request code 0 and no flags, an existing PendingIntent for an equal intent is
			// returned unchanged; extras do not take part in that comparison.
			contentIntent = PendingIntent.getActivity(mContext, 0,
					notificationIntent, 0);
			break;

		case ERROR:
		case INTERRUPTED:
			notificationIntent  = new Intent(mContext, EFHomeActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			contentIntent = PendingIntent.getActivity(mContext, 0,
					notificationIntent, 0);
			break;

		default: {
			notificationIntent  = new Intent(mContext, EFHomeActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Subclasses may add to the intent before it is wrapped; this happens only when there
			// is an upload to describe.
			if (rxInfo != null) {
				configureNotification(notface, notificationIntent, rxInfo);
			}
			contentIntent = PendingIntent.getActivity(mContext, 0,
					notificationIntent, 0);
		}
			break;
		}
		return contentIntent;
	}

	/**
	 * In consolidated mode every upload shares startingNotifyId. Otherwise ids cycle through
	 * startingNotifyId .. startingNotifyId+notifyRange-1. Example start 10, range 3: 10, 11, 12,
	 * 10.
	 */
	public synchronized int getNextRxUploadNotifyId() {
		int toBeUsed;
		if (consolidateNotifications) {
			toBeUsed = startingNotifyId;
		} else {
			toBeUsed = nextRxUploadId;

			nextRxUploadId++;

			// If our range is taxed then wrap around
			if (nextRxUploadId == startingNotifyId + notifyRange) {
				nextRxUploadId = startingNotifyId;
			}
		}

		return toBeUsed;
	}

	protected Notification commonSetupNewNotification(NotificationInfo notifyInfo, RxUploadInfo rxInfo) {
		
		// One Notification object is kept per file and reused; its view is replaced with a fresh
		// RemoteViews on each call so old view actions do not pile up.
		if (notifyInfo.notification == null) {
			notifyInfo.notification = createNewNotification();
		}
		else {
			notifyInfo.notification.contentView = null;		
		}
		
		Notification nUpdate = notifyInfo.notification;
		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
				R.layout.notify_progress_bar);
		
		String statusStr = getNotifyStatus(PROGRESS, rxInfo);
		rv.setTextViewText(R.id.status_text, statusStr);
		rv.setProgressBar(R.id.progress_bar, 100, rxInfo.getPercent(),
				false);
		nUpdate.contentView = rv;
		// Ongoing keeps the progress notification from being swiped away.
		nUpdate.flags = Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONGOING_EVENT;
		// ledOffMS 0 marks the icon as not yet set; the thumbnail code checks this before drawing.
		nUpdate.ledOffMS = 0;
		nUpdate.contentIntent = getClickActivity(PROGRESS, rxInfo, nUpdate);
		
		return nUpdate;
	}

	/**
	 * Creates a notification meant to deliver overview level details on the
	 * conditions of syncing, etc.
	 * 
	 * @param headline
	 *            - headline for the notification
	 * @param status1
	 *            - details for the notificaiton
	 */
	public synchronized void updateOverviewNotification(CharSequence headline,
			CharSequence status1, CharSequence status2, CharSequence status3,
			boolean showLogo) {
		
		if (enableNotification) {
			Intent intent = new Intent(mContext, EFHomeActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					0, intent, 0);

			// headline and status1 must not be null, since toString is called on them.
			Notification notif = createNewNotification(headline.toString(), status1.toString(), true, true, contentIntent);
			notif.ledOffMS = 0;

			// A fixed id, so each call replaces the previous overview notification;
			// cancelOverviewNotification removes it.
			mNotificationManager.notify(102, notif);
		}
	}

	public void cancelOverviewNotification() {
		mNotificationManager.cancel(102);
	}
	
	public void updateOverviewNotification(CharSequence headline,
			CharSequence message, boolean showLogo) {
		updateOverviewNotification(headline, message, "", "", showLogo);
	}

	public void enableUpdates(boolean enable) {
		enableNotification = enable;
	}

	protected void notifyTransferBegin(RxUploadInfo rxInfo) {

	}

	/**
	 * Creates the notification object that shows the thumbnail download progress.
	 * 
	 * @param context
	 * @param byWhom - caller by 
	 *            
	 * @return deliverable notification object
	 */
	protected synchronized Notification createDevResNotificationObject(
			Context context, String byWhom) {
		Log.i(TAG,"createDevResNotificationObject() by:" + byWhom + NOTIF);
		
		Notification nUpdate = createNewNotification();
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.notify_devres_progress);
		rv.setImageViewResource(R.id.status_icon, R.drawable.app_icon_notif);
		
		rv.setTextViewText(R.id.xofy_text, setXofY(mCurrDevResUplodingIndex, mNumDevResItems));
		rv.setProgressBar(R.id.progress_bar, 100, 0, false);

		String headline = mContext.getString(R.string.notifySyncThumbnails);
		rv.setTextViewText(R.id.headline, headline);

		nUpdate.contentView = rv;
		nUpdate.flags = Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONGOING_EVENT;
		nUpdate.contentIntent = getClickActivity(PROGRESS, null, nUpdate);
		// createNewNotification has just reset the use counter to 0, so this object starts at 1.
		increaseUseCounter();
		return nUpdate;
	}

	/**
	 * Creates the notification object that represents the overall upload
	 * session status.
	 * 
	 * @param context
	 *            - context to get string from the users locale
	 * @return deliverable notification object
	 */
	protected synchronized Notification createSessionNotificationObject(Context context, String byWhom) {
		Log.i(TAG, "createSessioNotificationObject() by:" + byWhom + NOTIF);
		Notification nUpdate = createNewNotification();
		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
				R.layout.notify_progress_bar);

		String status = context.getResources().getString(R.string.notifyUploading);

		rv.setImageViewResource(R.id.status_icon, R.drawable.app_icon_notif);
		rv.setProgressBar(R.id.progress_bar, 100, 0, false);
		String statusStr = setXofY(mCurrUplodingIndex, mNumOrgResItems);
		rv.setTextViewText(R.id.xofy_text, statusStr);

		String headline = mContext.getString(R.string.MobileSyncNotificationHeading);

		rv.setTextViewText(R.id.headline, headline);

		nUpdate.contentView = rv;
		nUpdate.flags = Notification.FLAG_AUTO_CANCEL| Notification.FLAG_ONGOING_EVENT;
		nUpdate.ledOffMS = 0;
		nUpdate.contentIntent = getClickActivity(PROGRESS, null, nUpdate);

		return nUpdate;
	}

	protected synchronized Notification createSessionCompleteNotificationObject(String headline, RxUploadInfo rxInfo) {

		boolean isDevRes = false;
		if (rxInfo.isDevRes != 0)
			isDevRes = true;
		
		Notification nUpdate = createNewNotification();
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.notify_session_complete);
		
		Resources res = mContext.getResources();
		// A thumbnail is used only once a previous copy exists in bmRvUpdateThumb; a failed copy
		// sets it back to null, so later completions show the app icon until a copy succeeds.
		if (bmRvUpdateThumb == null)
			rv.setImageViewResource(R.id.status_icon,R.drawable.app_icon_notif);
		else {
			Bitmap bm = ImageUtils.getThumbnailBitmap(rxInfo, THUMBNAIL_DIM, THUMBNAIL_DIM);
			bmRvUpdateThumb = copyBitmap(bm);				
			rv.setImageViewBitmap(R.id.status_icon, bmRvUpdateThumb);
		}

		String statusText;
		rv.setTextViewText(R.id.headline, headline);

		if (isDevRes) {
			statusText = res.getString(R.string.notifyDevResUploaded);
			// The resource must take two integers: items done, then the total.
			statusText = String.format(statusText, mCurrDevResUplodingIndex,
					mNumDevResItems);
		} else {
			statusText = res.getString(R.string.CountOfItemsUploaded);
			Log.v(TAG, "mCurrUplodingIndex=" + mCurrUplodingIndex + " mNumOrgResItems=" + mNumOrgResItems);
			// The clamp is written back to the field, so the stored index never exceeds the total
			// after this call.
			mCurrUplodingIndex = (mCurrUplodingIndex <= mNumOrgResItems) ? mCurrUplodingIndex	: mNumOrgResItems;
			statusText = String.format(statusText, mCurrUplodingIndex,mNumOrgResItems);
		}
		Log.v(TAG, "statusText : " + statusText + NOTIF);
		rv.setTextViewText(R.id.status_text, statusText);

		nUpdate.contentView = rv;
		// Only auto-cancel, so the finished notification can be dismissed.
		nUpdate.flags = Notification.FLAG_AUTO_CANCEL;
		nUpdate.ledOffMS = 0;

		nUpdate.contentIntent = getClickActivity(PROGRESS, null, nUpdate);
		return nUpdate;
	}
	
	protected synchronized Notification createErrorNotificationObject(RxUploadInfo rxInfo, boolean wifiOnlyOffline) {
		int errCode = rxInfo.getStatusCode();
		Log.i(TAG, "createErrorNotificationObject()  wifiOnlyOffline?=" + wifiOnlyOffline + " errCode:" + errCode + NOTIF);
		
		Notification notif = createNewNotification();
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.notify_session_complete);
		
		boolean isDevRes = false;
		
		Resources res = mContext.getResources();
		String statusText;

		int currIndex;
		int totalItems;
		String headline = createErrorMessage(rxInfo);
		rv.setImageViewResource(R.id.status_icon, R.drawable.app_icon_notif);
		rv.setTextViewText(R.id.headline, headline);
		if (rxInfo.isDevRes != 0)
			isDevRes = true;
		if (!isDevRes) {
			statusText = res.getString(R.string.CountOfItemsUploaded);
		}
		else {
			statusText = res.getString(R.string.notifyDevResUploaded);
		}
		currIndex = (!isDevRes)? mCurrUplodingIndex : mCurrDevResUplodingIndex;
		totalItems = (!isDevRes)? mNumOrgResItems : mNumDevResItems;
		Log.v(TAG, "currIndex=" + currIndex + " totalItems="+totalItems);
		// Here the clamp is local and the stored index is left unchanged.
		currIndex = (currIndex <= totalItems)? currIndex : totalItems;
		statusText = String.format(statusText, currIndex, totalItems);

		// Wi-Fi-only while offline replaces the item count entirely with the setting text.
		if (wifiOnlyOffline)
			statusText = res.getString(R.string.MobileSettingsWiFiUploadSetting);

		Log.v(TAG, "statusText : " + statusText + NOTIF);
		rv.setTextViewText(R.id.status_text, statusText);

		notif.contentView = rv;
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		notif.ledOffMS = 0;

		notif.contentIntent = getClickActivity(PROGRESS, null, notif);
		
		return notif;
	}


	protected synchronized Notification ensureNotificationIsSetup(
			String fileName, RxUploadInfo rxUploadInfo) {

		// Entries are keyed by file name; the map is a ConcurrentHashMap, so a null file name
		// throws.
		NotificationInfo notifyInfo = notifications.get(fileName);
		if (notifyInfo == null) {
			Log.d(TAG, "No notification for " + fileName
					+ " new notify id = "
					+ rxUploadInfo.notifyId);

			// In consolidated mode a new file with a different id removes the last shown one, so
			// only one upload notification is visible. lastNotifyId -1 means none is shown.
			if (consolidateNotifications) {
				if (lastNotifyId != -1 && rxUploadInfo.notifyId != lastNotifyId) {
					Log.d(TAG, "Canceling id=" + lastNotifyId);
					mNotificationManager.cancel(lastNotifyId);
					lastNotifyId = -1;
				}
			}

			notifyInfo = new NotificationInfo();
			notifyInfo.notifyId = rxUploadInfo.notifyId;
			notifyInfo.lastBeamUpdate = System.currentTimeMillis();
			notifications.put(fileName, notifyInfo);

			lastNotifyId = rxUploadInfo.notifyId;
		}

		// The content is rebuilt on every call, also for a file already in the map.
		commonSetupNewNotification(notifyInfo, rxUploadInfo);
		return notifyInfo.notification;
	}

	public void notifyTransactionStart(RxUploadInfo rxInfo) {
		processUpdate(rxInfo);
	}

	/**
	 * Notifies beam is starting a new transaction
	 * 
	 * @param rxInfo
	 *            - upload of initial part of transaction (metadata for now)
	 */
	public void notifyTransactionStartBody(RxUploadInfo rxInfo) {
		processUpdate(rxInfo);
	}
	
	/**
	 * @param rxInfo
	 *            - upload of final part of the transaction (file for now)
	 */
	public void notifyTransactionFinish(RxUploadInfo rxInfo) {
		if (rxInfo != null)
			Log.i(TAG, "rxInfo=" + rxInfo.toString());
	}

	/**
	 * Callback notification for service interruptions
	 */
	public void notifyServiceInterrupted(RxUploadInfo rxInfo) {
		
		if (rxInfo != null)
			Log.i(TAG, "rxInfo=" + rxInfo.toString());

	}

	/**
	 * Callback notification for fatal errors
	 */
	public void notifyServiceError() {
	}

	public void notifySessionStart(int numSessionItems) {
		processSessionStart(numSessionItems);
	}

	public void notifySessionComplete() {
		processSessionComplete();
	}

	public void startService() {
	}

	public void stopService() {
	}

	protected void resetCounters() {
		mNumOrgResItems = 0;
		mCurrUplodingIndex = 0;
		mNumDevResItems = 0;
		mCurrDevResUplodingIndex = 0;
	}

	/**
	 * Notification that a wireless sync session has started.
	 * 
	 * @param numUploadItems - number of items to be uploaded in this session.
	 */
	protected void processSessionStart(int numUploadItems) {
		String status = "-- processSessionStart() (setXofY)  mIsSessionPending?=" + mIsSessionPending + "  #items:" + numUploadItems + NOTIF; 
		Log.v(TAG, status);

		// Counters are reset only when no session is pending, so a session restarted after an
		// interruption keeps counting from where it stopped.
		if (mIsSessionPending == false) {
			resetCounters();
			mIsSessionPending = true;
		}
		Log.v(TAG, "processSessionStart()!! with : " + mCurrUplodingIndex +" of " +mNumOrgResItems + " setXofY " + NOTIF);
	}

	protected void processSessionComplete() {
		Log.v(TAG, "processSessionComplete() (setXofY): index=" +  mCurrUplodingIndex+ NOTIF);
		// The session stays pending unless every item was counted; the next processSessionStart
		// then keeps the counters.
		if  (mCurrUplodingIndex == mNumOrgResItems) {				
			Log.i(TAG, "Final succes! total files uploaded (setXofY) = " +  mNumOrgResItems);
			mIsSessionPending = false;
		}
		else {
			Log.w(TAG, "processSessionComplete() with interrupt. (setXofY) P3: " + mCurrUplodingIndex +" of " + mNumOrgResItems + NOTIF );
		}	
	}

	protected String setXofY(int index, int total) {
		String x_of_y = mContext.getString(R.string.notifyXofY);
		// An index past the total shows total of total. Example index 5, total 3: "3 of 3". The
		// resource must take two integers, index first.
		if (index <= total) {
			x_of_y = String.format(x_of_y, index, total);
		} else {
			x_of_y = String.format(x_of_y, total, total);
		}
		Log.v(TAG, "setXofY = " + x_of_y + NOTIF);

		return x_of_y;
	}


	/**
	 * Cancel any error notifications we may have.
	 */
	protected void clearErrNotificationIfAny(RxUploadInfo rxInfo) {
		// Cancels only when an error notification has been kept.
		if (mErrNotif != null && mNotificationManager != null) {
			mNotificationManager.cancel(errNotifyId);
		}
	}

	/**
	 * Update the devRes counters for the thumbnail download progress.
	 * 
	 * @param notif - existing notification object
	 * @param completed - has the item finished uploading?
	 */
	private Notification updateDevResProgress(Notification notif,
			boolean completed) {
		// With no thumbnail items the view is left as is, which also avoids dividing by zero
		// below.
		if (mNumDevResItems == 0) {
			Log.w(TAG, "#devRes == 0" + NOTIF);
		} else {
			RemoteViews rv = notif.contentView;
			// The finished items' share is cut to a whole percent, then a full item's share is
			// added for a completed item or half of one for an item in progress. Example 2 of 5:
			// 40+20=60 when completed, 40+10=50 while running.
			float percent = (int) (mCurrDevResUplodingIndex * 100f / mNumDevResItems);
			float PERCENT_PER_ITEM = 100.0f / mNumDevResItems;
			percent = completed ? (percent + PERCENT_PER_ITEM)
					: (percent + PERCENT_PER_ITEM / 2f);
			Log.v(TAG, "updateDevResProgress %=" + percent + " index=" + mCurrDevResUplodingIndex +" itemCompleted:" + completed +NOTIF);
			// Capped at 99 so the bar never reads complete while items remain. Example 4 of 5
			// completed: 80+20=100, shown as 99.
			if (percent >= 100)
				percent = 99.0f;

			rv.setProgressBar(R.id.progress_bar, 100, (int) percent, false);

			String appName = mContext.getString(R.string.notifySyncThumbnails);
			String headline = appName + "  " + ((int) percent) + "%";
			rv.setTextViewText(R.id.headline, headline);
		}
		return notif;
	}

	/**
	 * Remove a notification from the display 
	 * 
	 * @param isDevRes - is this update is for thumbnail downloading progress?
	 * @param resetIndexes - Force the counters to zero  
	 */
	protected void terminateStatusNotif(boolean isDevRes, boolean resetIndexes) {
		Log.i(TAG, "terminateStatusNotif() ! - remove notification. isDevRes=" + isDevRes + NOTIF);
		if (isDevRes) {
			// Thumbnail progress lives under devResNotifyId, the upload session under
			// startingNotifyId.
			mNotificationManager.cancel(devResNotifyId);
			if  (resetIndexes) {
				mCurrDevResUplodingIndex = 0;
				mNumDevResItems = 0;
			}
		}
		else {
			mNotificationManager.cancel(startingNotifyId);
			if  (resetIndexes) {
				mCurrUplodingIndex = 0;
				mNumOrgResItems = 0;
			}
		}

	}

	/**
	 * True only when the Wi-Fi-only setting is on and Wi-Fi is not connected.
	 */
	protected boolean isWifiOnlyButOffline() {
		boolean connected = ConnectivityTask.isWifiConnected(mContext);
		boolean wifiOff = (SyveRioAndroid.enableWifiOnly && !connected);
		if (wifiOff)
			Log.i(TAG, "isWifiOnlyButOffline()? => " + wifiOff + NOTIF);

		return (SyveRioAndroid.enableWifiOnly && !connected);
	}

	/**
	 * Builds the headline shown for the status code of an upload.
	 * 
	 * @param rxInfo - the information which we want to compose the message with
	 * @return the headline text
	 */
	protected String createErrorMessage(RxUploadInfo rxInfo) {
		int subMsgId = R.string.notifyLoggedOut;
		int errCode = rxInfo.getStatusCode();
		int status = translateStatusCode(errCode);
		String headline = mContext.getResources().getString(R.string.circSync) + " " + getNotifyStatus(status, rxInfo);
		int ERR_NO_LOGIN = 12;
		int ERR_NO_PWD = 13;
		int ERR_UPLOAD_PAUSED = -14;
		int ERR_PAUSED_NO_NETWORK = -12;
		boolean isLoggedIn = SyveRioAndroid.isLoggedIn();
		Log.i(TAG, "createErrorMessage() loggedIn?:" + isLoggedIn + "  errCode=" + errCode + NOTIF);

		// Code 0 keeps the success headline. Other codes except 500, ERR_PAUSED_NO_NETWORK,
		// ERR_NO_LOGIN, ERR_NO_PWD and ERR_UPLOAD_PAUSED get the interrupted text; for those five
		// the translated status stays.
		if (errCode != 0) {
			if (errCode != 500 && errCode != ERR_PAUSED_NO_NETWORK) {
				if (errCode != ERR_NO_LOGIN && errCode != ERR_NO_PWD && errCode != ERR_UPLOAD_PAUSED) {
					headline = mContext.getResources().getString(R.string.circSync) + " " + getNotifyStatus(INTERRUPTED, rxInfo);
					Log.v(TAG, "" + errCode);
				} else {
					mContext.getResources().getString(R.string.notifyLoggedOut);
				}
			} else {
				if (isLoggedIn) {
					subMsgId = R.string.notifyOffline;
				}
				mContext.getResources().getString(subMsgId);
			}
		}

		// Wi-Fi-only while offline overrides every other headline with the paused text.
		if (isWifiOnlyButOffline()) {
			headline = mContext.getResources().getString(R.string.circSync) + " " + getNotifyStatus(PAUSED, rxInfo);
		}
		Log.i(TAG, "createErrorMessage() headline = " + headline + NOTIF);
		return headline;
	}

	/**
	 * Helper function to centralize RxUploadState code to icon index mapping
	 * 
	 * @param code
	 *            - RxUploadState error code
	 * @return integer representation used for getProgress(int progress)
	 */
	protected int translateStatusCode(int code) {
		int res;
		// The result feeds getNotifyStatus; every non-zero code maps to an interrupted variant.
		switch (code) {
		case 0:
			res = SUCCESS;
			break;

		case -16:
			res = DIRECT_MODE;
			break;

		case -14:
		case -11:
			res = INTERRUPTED_USER_PREF;
			break;
		case -15:
			res = INTERRUPTED_MEDIA_OFFLINE;
			break;
		default:
			res = INTERRUPTED;
			break;
		}

		return res;
	}

	/**
	 * Provide additional details for success messages. By default we provide
	 * the filename, this should be over-riden depending on the notification
	 * type.
	 * 
	 * @param rxInfo
	 *            - RxUploadInfo to pull data from
	 * @return localized string from form specified
	 */
	protected String getSuccessfulDetails(RxUploadInfo rxInfo) {
		// A null file name is formatted as the text "null".
		return String.format("%s", rxInfo.getFileName());
	}

	/**
	 * Create the message displayed on the failure message. It should provide
	 * the fileName and error message
	 * 
	 * @param rxInfo
	 *            - RxUploadInfo to pull data from
	 * @return localized string from form specified
	 */
	protected String getFailedDetails(RxUploadInfo rxInfo) {
		String messageToUser = rxInfo.getStatusMessage();
		// A non-empty custom message is shown after the file name; otherwise the status code is
		// formatted into the error text.
		boolean customMsg = (messageToUser != null && !messageToUser.equals("") );
		
		if (customMsg) {
			messageToUser = rxInfo.getFileName() + ": " + rxInfo.getStatusMessage();			
		} else {
			String code = mContext.getString(R.string.notifyErrorCode);
			messageToUser = String.format(code, rxInfo.getStatusCode());
		}

		return messageToUser;
	}

	protected int statusType(RxUploadInfo rxInfo) {
		int code = rxInfo.getStatusCode();
		int status;
		// Unlike translateStatusCode, -16 here maps to STATUS, not DIRECT_MODE.
		if (code == 0)
			status = SUCCESS;
		else if (code == -16) {
			status = STATUS;
		} else {
			status = ERROR;
		}
		return status;
	}

	/**
	 * Process a update that has happened from an upload event. Some state
	 * checking is done and is delegated to the appropriate function
	 * 
	 * @param rxInfo
	 *            - the notification object to populate the notification with
	 */
	protected abstract void processUpdate(RxUploadInfo rxInfo);

	private int mNotifUseCount = 0;

	/**
	 * Provide a String representative of the icon we wish to display based on
	 * provided status. This currently is based on drawing resources
	 * 
	 * @param status
	 *            - the status to provide an icon for
	 * @return an integer reference to the drawing resource
	 */
	private int getNotificationIconResource(int status) {
		int resource = R.drawable.app_icon_notif;
		switch (status) {
		case StatusNotificationMgr.ERROR:
		case StatusNotificationMgr.INTERRUPTED:
			resource = R.drawable.warning;
			break;

		}
		return resource;
	}

	/**
	 * Sets the thumbnail of the uploaded item on the notification.
	 */
	protected Notification updateUploadThumb(Notification notification, RxUploadInfo rxInfo) {

		if (rxInfo != null)
			Log.i(TAG, "updateUploadThumb rxInfo :" + rxInfo.getFileName());

		RemoteViews rv = notification.contentView;

		Bitmap thumb =  ImageUtils.getThumbnailBitmap(rxInfo, THUMBNAIL_DIM, THUMBNAIL_DIM);
		bmRvUpdateThumb = copyBitmap(thumb);
		if (bmRvUpdateThumb != null) {
			Log.v(TAG,"updateTransactionCounter thumbnailSize = " + bmRvUpdateThumb.getWidth()	+ "x" + bmRvUpdateThumb.getHeight());
			rv.setImageViewBitmap(R.id.status_icon, bmRvUpdateThumb);
		}
		return notification;
	}
	
	/**
	 * Advances the index of uploaded items in the session, as long as it stays
	 * within the number of items, and updates the "x of y" counter.
	 * 
	 * @param notification - the notification to update
	 * @param rxInfo - the item that has finished
	 */
	protected Notification updateTransactionFinished(Notification notification, RxUploadInfo rxInfo) {
		if (notification == null || rxInfo == null) {
			Log.e(TAG, "Invalid Params @ updateTransactionFinsished() show_notif");
		}

		// If user disables all wifi connectivity mid-sync:  files will fail
		// take care not to increment the counter by checking for it here.
		if (mCurrUplodingIndex < mNumOrgResItems) {
			mCurrUplodingIndex++;
			Log.v(TAG, "updateTransactionFinished() mCurrUplodingIndex=" + mCurrUplodingIndex);
		}
		
		return updateTransactionCounter(notification, rxInfo);
	}

	protected Notification updateOneDevResBegin(Notification notification, RxUploadInfo rxInfo, int currQueueSize) {
		int errCode = rxInfo.getStatusCode();
		Log.v(TAG, "updateDevResBegin()  currQueueSize:" + currQueueSize + " errCode:" + errCode + NOTIF);
		Notification newNotif = updateDevResProgress(notification, false);
		increaseUseCounter();
		return newNotif;
	}

	protected Notification updateOneDevResFinished(Notification notification, RxUploadInfo rxInfo, int currQueueSize) {
		int errCode = rxInfo.getStatusCode();
		Log.v(TAG, "updateDevResFinished()  currQueueSize:" + currQueueSize + " errCode:" + errCode + NOTIF);
		// Progress is computed before the index advances, so the "completed" share stands for the
		// item whose index is not yet counted.
		Notification newNotif = updateDevResProgress(notification, true);
		if (mCurrDevResUplodingIndex < mNumDevResItems) {
			mCurrDevResUplodingIndex++;
		}
		return updateDevResCounter(newNotif, rxInfo);
	}

	protected Notification updateCardFileBegin(Notification notification, RxUploadInfo rxInfo, int total) {
		Log.v(TAG, "updateCardFileBegin() rxInfo=" + rxInfo.toString());
		RemoteViews rv = notification.contentView;
		// With no total the "x of y" text is cleared.
		if (total == 0) {
			rv.setTextViewText(R.id.xofy_text, "");
		}
		String begin = mContext.getString(R.string.notifyCardTransferBegin);
		String headline = String.format(begin, rxInfo.getFileName());
		rv.setTextViewText(R.id.headline, headline);
		increaseUseCounter();
		return notification;
	}

	protected Notification updateCardFileTransfer(Notification notification, RxUploadInfo rxInfo, int total) {
		RemoteViews rv = notification.contentView;
		int percent = rxInfo.getPercent();
		// close enough to the end to show as complete
		if (percent >= 97) {
			percent = 100;
		}
		rv.setProgressBar(R.id.progress_bar, 100, percent, false);
		rv.setTextViewText(R.id.tvPercent, percent + "%");
		Log.v(TAG, "updateCardFileTransfer() % = " + percent);

		// reload the thumbnail only when the item changes
		String newThumbPath = rxInfo.getThumbpath();
		// Thumbnails reload only when the path changes. The path is recorded before copying, so a
		// failed copy is not retried for the same path.
		if (newThumbPath != null && !newThumbPath.equals(currentThumbpath)) {
			currentThumbpath = newThumbPath;
			Bitmap thumb = ImageUtils.getThumbnailBitmap(rxInfo, THUMBNAIL_DIM, THUMBNAIL_DIM);
			bmRvCardXferThumb = copyBitmap(thumb);
			if (bmRvCardXferThumb != null) {
				Log.v(TAG, "new thumbnailSize = " + bmRvCardXferThumb.getWidth() + "x" + bmRvCardXferThumb.getHeight() + " for : " + currentThumbpath);
				rv.setImageViewBitmap(R.id.status_icon, bmRvCardXferThumb);
			}
		}
		return notification;
	}

	protected Notification updateCardFileEnd(Notification notification, RxUploadInfo rxInfo, int total) {
		Log.v(TAG, "updateCardFileEnd() rxInfo=" + rxInfo.toString() + " total=" + total);
		RemoteViews rv = notification.contentView;
		String end = mContext.getString(R.string.notifyCardTransferEnd);
		String totalFormat = mContext.getString(R.string.notifyCardTransferTotal);
		String headline = String.format(end, rxInfo.getFileName());
		rv.setTextViewText(R.id.headline, headline);
		// The total resource takes one integer.
		String totalStr = String.format(totalFormat, total);
		rv.setTextViewText(R.id.xofy_text, totalStr);
		return notification;
	}

	/**
	 * Updates the "x of y" counter of the thumbnail downloads.
	 * 
	 * @param notification
	 * @param rxInfo
	 */
	protected Notification updateDevResCounter(Notification notification, RxUploadInfo rxInfo) {
		RemoteViews rv = notification.contentView;
		if (rv != null) {
			rv.setTextViewText(R.id.xofy_text,
				setXofY(mCurrDevResUplodingIndex, mNumDevResItems));
		}
		return notification;
	}

	/**
	 * Updates the "x of y" counter of the upload session.
	 */
	protected Notification updateTransactionCounter(Notification notification, RxUploadInfo rxInfo) {
		RemoteViews rv = notification.contentView;
		if (rv != null) {
			rv.setTextViewText(R.id.xofy_text,setXofY(mCurrUplodingIndex, mNumOrgResItems));
		}
		
		increaseUseCounter();
		return notification;
	}
	
	/**
	 * Construct the notification text message content of the error message.  
	 * 
	 * @param notif - the notoficaiton to update
	 * @param rxInfo - the information which we want to compose the message with
	 */
	protected Notification updateErrorMessage(Notification notif, RxUploadInfo rxInfo) {
		RemoteViews rv = notif.contentView;
		String errMsg = createErrorMessage(rxInfo);
		Log.i(TAG, "updateErrorMessage(isDevRes=" + (rxInfo.isDevRes != 0) + " :" + errMsg + NOTIF);

		if (rv != null) {
			rv.setTextViewText(R.id.headline, errMsg);
		}
		
		// Drops the ongoing flag so the error can be dismissed.
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		return notif;
	}

	/**
	 * Updates the overall session percentage from the finished items and the
	 * progress of the current one.
	 */
	protected Notification updateTransactionProgress(Notification notification, RxUploadInfo rxInfo, float dwnPercent) {

		Log.i(TAG, "updateTransactionProgress() mNumOrgResItems=" + mNumOrgResItems + " sub%=" +dwnPercent);
		if (mNumOrgResItems != 0) {

			RemoteViews rv = notification.contentView;
			// Finished items' share plus the current item's share scaled by dwnPercent, which is
			// taken as 0..100. Example 2 done of 4 at 50%: 50 + 25*50/100 = 62.5, shown as 62.
			float percent = (int) ((mCurrUplodingIndex * 100.0f) / mNumOrgResItems);
			float PERCENT_PER_ITEM = 100.0f / mNumOrgResItems;
			percent +=  (mNumOrgResItems > 0)? (PERCENT_PER_ITEM*dwnPercent)/100.0f : 0;
			// Clamped to 1..100 so the bar shows some movement at the start and never overflows.
			percent  = (percent < 1)? 1 : percent;
			percent  = (percent > 100)? 100 : percent;
			
			String appName = mContext.getString(R.string.MobileSyncNotificationHeading);
			String headline = appName + " " + (int) percent + "%";
			rv.setTextViewText(R.id.headline, headline);

			rv.setProgressBar(R.id.progress_bar, 100, (int) percent, false);
		}
		
		return notification;
	}

	protected Notification updateSessionComplete(Notification notification, RxUploadInfo rxInfoLast, boolean cancelNotif) {
		if (notification == null) {
			Log.e(TAG, "Invalid Params @ updateSessionComplete() show_notif");
		}
		String headline = createErrorMessage(rxInfoLast);
		notification.contentView.setTextViewText(R.id.headline, headline);
		int errCode = rxInfoLast.getStatusCode();
		Log.i(TAG, "updateSessionComplete():" + mCurrUplodingIndex + "/" + mNumOrgResItems + " errCode:" + errCode + NOTIF);

		// Cancels fixed id 500 and returns a new completion object instead of the one passed in;
		// the headline was written into the old view first.
		if (cancelNotif) {
			int notifID = 500;
			mNotificationManager.cancel(notifID);
			notification = createSessionCompleteNotificationObject(headline, rxInfoLast);
		}
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	protected void doUpdateNotification_NotUsed(Notification notification, RxUploadInfo rxInfo, String thumb) {
		NotificationInfo notifyInfo = notifications.get(rxInfo.getFileName());

		RemoteViews rv = notification.contentView;
		String status1 = null;
		String status2 = null;
		String title = null;

		if (enableNotification) {
			currentThumbpath = null;
			title = String.format(mContext.getString(R.string.notifyTitle),	getNotifyTitle(NOTIFY_TYPE_SERVER), "");
			rv.setTextViewText(R.id.headline, title);

			if (rxInfo.getFileName() != null) {
				status1 = rxInfo.getFileName();
				rv.setTextViewText(R.id.status_text, status1);
			}

			Log.d(TAG, "doUpdateNotification: " + title + ", details="	+ status1 + ", percent=" + rxInfo.getPercent());

			// Flag to update the display only if the icon changes
			if (notification.ledOffMS == 0) {
				// notifyInfo must exist for this file, or this throws.
				if (notifyInfo.bm != null) {
					rv.setImageViewBitmap(R.id.status_icon,	notifyInfo.bm);
					notification.ledOffMS = 1;
				} else if (notifyInfo.thumbUpdate == false) {
					Bitmap thumbnail = null;
					if (thumb != null && !thumb.equals("")) {
						currentThumbpath = rxInfo.getThumbpath();
						thumbnail = ImageUtils.getThumbnailBitmap(rxInfo);
						notifyInfo.thumbUpdate = true;
					} else if (rxInfo.getFileId() != -1) {
						MediaItem mediaItem = SyveRioAndroid
								.getMediaManager().getMediaItemByFileId(
										rxInfo.getFileId(), 0);
						if (mediaItem != null) {
							thumbnail = BaseMediaManager.getBitmap(mediaItem);
							if (thumbnail != null) {
								int width = SyveRioAndroid
										.convertDipsToPixels(160);
								int height = SyveRioAndroid
										.convertDipsToPixels(100);
								thumbnail = ImageUtils.scaleToFit("ImageUtils",	thumbnail, width,height, 0.0f);
							}
							notifyInfo.thumbUpdate = true;
						}
					}

					if (thumbnail != null) {
						rv.setImageViewBitmap(R.id.status_icon, thumbnail);
						notification.ledOffMS = 1;
						notifyInfo.bm = thumbnail;
					} else {
						rv.setImageViewResource(R.id.status_icon,
								R.drawable.app_icon_notif);
					}

				}
			}

			rv.setProgressBar(R.id.progress_bar, 100, rxInfo.getPercent(),
					false);

			updateStatusMessage(title, status1, status2,
					rxInfo.getThumbpath(), rxInfo.getPercent(),
					rxInfo.getFileId(), notifyInfo.thumbUpdate);
		}
	}

	/**
	 * Called when an upload of a file has completed successfully or failed
	 * (unrecoverable condition...such as logout or bad file, etc).
	 * 
	 * @param fileName
	 *            - the file name that has had an error
	 * @param id
	 *            - the notification id in the id space
	 */
	protected void removeFinishedUploadNotification(String fileName, int id) {
		Log.d(TAG, fileName + " is complete: " + id);

		NotificationInfo notifyInfo = notifications.remove(fileName);
		mNotificationManager.cancel(id);
		if (notifyInfo != null) {
			// Drops the cached thumbnail so the entry no longer holds the bitmap.
			notifyInfo.bm = null;
		}

		// Resetting lastNotifyId keeps the next new file from cancelling an id already removed
		// here.
		lastNotifyId = -1;
	}

	protected StatusMsg updateStatusMessage(String header, String status1,
			String status2, String thumbpath, int progress, long encodedFileId,
			boolean updateThumb) {
		StatusMsg msg = new StatusMsg();

		msg.headline = header;
		msg.status1 = status1;
		msg.status2 = status2;
		msg.progress = progress;
		msg.thumbpath = thumbpath;
		msg.encodedFileId = encodedFileId;

		// Left at its default unless a thumbnail update is requested.
		if (updateThumb) {
			msg.updateThumb = 1;
		}

		return msg;
	}

	protected void updateNotification(Notification notification, RxUploadInfo rxInfo) {
	}

	/**
	 * Copies a source bitmap as centered square bitmap to a destination bitmap.
	 * As a safetly measure the routine fills with the bkg color any area in the
	 * destination bitmap that is not covered by the source.
	 * 
	 * @param scrBmp - source Bitmap
	 * @return the square copy, or null if it could not be made
	 */
	protected Bitmap copyBitmap(Bitmap scrBmp) {
		Bitmap dstBmp;
		
		if (scrBmp == null) {
			Log.e(TAG,"copyBitmap() scrBmp cannot be null");
			return null;
		}
		
		int w1 = scrBmp.getWidth();
		int h1 = scrBmp.getHeight();
		int bkg = Color.BLACK;

		// The crop is a centered square of side minWH minus two paddings, and the padding is taken
		// from the width in both orientations. Example 400x300: padding 60, addToLeft 50+60=110,
		// source rect (110,60)-(290,240), a 180 square drawn into the 300 square destination.
		// Example 300x400: padding 45, addToLeft 95, source rect (45,95)-(255,305).
		int borderPadding = w1 * 15 / 100; // %border lost on each side
		int addToLeft = Math.abs(w1 - h1)/2 + borderPadding;
		int minWH = Math.min(w1, h1);
		int maxWH = Math.max(w1, h1);

		Log.v(TAG,"copyBitmap() src thumbnailSize = " + w1 + "x" + h1 + " minSide="+ minWH + " maxSide="+maxWH);

		// Running out of memory here gives null instead of an error, so every caller must handle a
		// null copy.
		try {
			dstBmp = Bitmap.createBitmap(minWH, minWH, scrBmp.getConfig());
		} catch (OutOfMemoryError ex) {
			System.gc();
			return null;
		}

		Canvas canvas = null;
		try {
			canvas = new Canvas(dstBmp);
			canvas.drawColor(bkg);
		} catch (Exception ex) {
			// The partly built bitmap is recycled and null returned, as on the out-of-memory path.
			if (dstBmp != null) {
				dstBmp.recycle();
				dstBmp = null;
				return dstBmp;
			}
		}

		int src_left  = (w1>h1)? addToLeft : borderPadding;	// adjust for the horizontal extra border
		int src_right = (w1>h1)? maxWH	- addToLeft : minWH	- borderPadding;	// adjust for the horizontal extra border
		int src_top    = (w1>h1)? borderPadding : addToLeft;	// adjust for the vertical extra border
		int src_bottom = (w1>h1)? minWH	- borderPadding : maxWH	- addToLeft;	// adjust for the vertical extra border

		Rect dstRect = new Rect(0, 0, minWH-1, minWH-1);
		Rect srcRect = new Rect(src_left, src_top, src_right, src_bottom);

		canvas.drawBitmap(scrBmp, srcRect, dstRect, null);
		Log.v(TAG,"copyBitmap dstBmp = " + dstBmp.getWidth() + "x" + dstBmp.getHeight());

		return dstBmp;
	}
	protected int getUseCounter() {
		return mNotifUseCount;
	}
	
	private void increaseUseCounter() {
		mNotifUseCount++;
	}

	protected boolean isTimeForGcNotification() {
		boolean yes = false;
		int MAX_REUSE_NOTIF = 4;
		// True from the fifth use since the last createNewNotification; the counter is shared by
		// every notification of this manager.
		if  (mNotifUseCount > MAX_REUSE_NOTIF) {
			yes = true;
			Log.d(TAG,"isTimeForGcNotification() YES.  above max:" + mNotifUseCount);
		}
		return yes;
	}

	protected Notification createNewNotification() {
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(SyveRioAndroid.mContext);	
		notifBuilder.setSmallIcon(R.drawable.app_icon_notif);
		// Any new notification restarts the reuse count.
		mNotifUseCount = 0;
		return notifBuilder.build();
	}

	protected Notification createNewNotification(String title, String details, boolean alert, boolean ongoing, PendingIntent intent) {
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(SyveRioAndroid.mContext);	
		notifBuilder.setSmallIcon(R.drawable.app_icon_notif)
							  .setContentTitle(title)
							  .setContentText(details)
							  .setAutoCancel(alert);
		// A null intent leaves the notification without a click action.
		if  (intent != null)
			notifBuilder.setContentIntent(intent);
	
		notifBuilder.setOngoing(ongoing);
		
		mNotifUseCount = 0;
		return notifBuilder.build();
	}

	protected abstract String getNotifyTitle(int status);

}
