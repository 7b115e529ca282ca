/*
 * Drives a single shared "card session" status notification (and a separate error notification)
 * from upload progress events. Events come in through notifyTransactionStart,
 * notifyTransactionStartBody and notifyTransactionFinish, and all funnel into processUpdate.
 * processUpdate filters by filename and error code, then rewrites the session notification for
 * begin, progress or end. mTotal counts successfully finished files until notifySessionComplete
 * marks the session done and resets the count. currentFile, mLastRxInfo, mSessionNotif and
 * mErrNotif persist across calls and decide which events are accepted.
 */
package com.syverio.android.mobi.domain;

import java.util.Set;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;
import android.widget.RemoteViews;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.StatusMsg;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

public class CardNotificationMgr extends StatusNotificationMgr {
	
	public static final String TAG = "CardNotificationMgr";
	/**
	 * Reset to 0 by notifyTransactionFinish; notifyTransactionStart only forwards events while it
	 * is 0.
	 */
	int notifyId = 0;
	
	/**
	 * Filename of the transfer being shown; when consolidating, processUpdate uses it to drop
	 * events for other files.
	 */
	String currentFile;
	/**
	 * Last event that got past processUpdate's filters; a progress event is shown only if its
	 * filename matches this one.
	 */
	private RxUploadInfo mLastRxInfo = null;
	private Notification mSessionNotif = null;
	private Notification mErrNotif = null;
	/**
	 * Count of files finished without error in the current session, reset by
	 * notifySessionComplete.
	 */
	private int mTotal = 0;

	public CardNotificationMgr(Context context) 
	{
		super(context);
		// Card notifications use ids from 200 up to a range of 100, and the session notification
		// itself is always posted under id 200.
		this.startingNotifyId = 200;
		this.notifyRange = 100;
		this.nextRxUploadId = startingNotifyId;
		setNotifyType(1);
	}
	
	@Override
	public String getNotifyTitle(int status)
	{
		int titleId;
		
		switch (status) {
		case 1:
		case 3:
		case 4:
			titleId = R.string.notifyReceive;
			break;
		default:
			titleId = R.string.notifyReceiving;
			break;
		}
		// Statuses 1, 3 and 4 use the notifyReceive title; every other status, including unknown
		// ones, uses notifyReceiving.
		return mContext.getString(titleId);
	}
	
	@Override
	protected String getFailedDetails(RxUploadInfo rxInfo)
	{
		// An explicit status message wins; only when it is null is the numeric code translated
		// into text.
		String details = rxInfo.getStatusMessage();
		if (details == null) {
			int code = rxInfo.getStatusCode();
			details = SyveRioAndroidUtils.translateStatusCode(code);
		}
		return details;
	}	
	
	@Override
	protected StatusMsg updateStatusMessage(String originalStatusMsg, String title, String msg, String thumbpath, int notifyId,
												long encodedFileId, boolean termination)
	{
		StatusMsg sm = super.updateStatusMessage(originalStatusMsg, title, msg, thumbpath, notifyId, encodedFileId, termination);
		// Also publishes the latest message through the static SyveRioAndroid.cardStatusMsg so
		// other screens can read it.
		SyveRioAndroid.cardStatusMsg = sm;
		return sm;
	}
	
	@Override
	protected void configureNotification(Notification n, Intent intent, RxUploadInfo rxInfo) 
	{
		// Puts the upload's notify id in ledARGB, and attaches the thumbnail path and the
		// parcelable upload info to the intent the notification opens.
		n.ledARGB = rxInfo.getNotifyId();
		intent.putExtra("thumb", rxInfo.getThumbpath());
		intent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) rxInfo);	
	}
	
	@Override
	protected synchronized Notification ensureNotificationIsSetup(String fileName, RxUploadInfo rxInfo)
	{
		currentFile = fileName;
		String logMessage = "Using filename: "  + currentFile;
		return super.ensureNotificationIsSetup(fileName, rxInfo);
	}	
				
	@Override
	public void notifySessionComplete()
	{
		// With no session notification yet, nothing is posted, but the file count is still reset.
		if (mSessionNotif!=null)
		{
			RemoteViews cardStatusContentView = mSessionNotif.contentView;
			String msg = mContext.getString(R.string.notifyCardTransferComplete);	
			cardStatusContentView.setTextViewText(R.id.headline, msg);
			// Auto-cancel replaces all earlier flags, so the finished notification goes away when
			// the user taps it.
			mSessionNotif.flags = Notification.FLAG_AUTO_CANCEL;
	
			try {
				mNotificationManager.notify(startingNotifyId, mSessionNotif);
				String logMessage = "Card session complete. FLAG_AUTO_CANCEL:" + msg;			
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		mTotal = 0;
		String logMessage = "notifySessionComplete() reset mTotal="+ mTotal;		
	} 
	

	@Override
	public void notifyTransactionStart(RxUploadInfo rxInfo)
	{
		String logMessage = "notifyTransactionStart()  notifyId=" + notifyId + " rxInfo:" + rxInfo.toString();
		if(notifyId == 0)
		{
			this.notifyTransactionStartBody(rxInfo);
		}
	}
	
	// the consolidateNotifications variable tells us whether to continue using same notification, or a new one.
	@Override
	public void notifyTransactionStartBody(RxUploadInfo rxInfo)
	{
		String logMessage = "notifyTransactionStartBody()  notifyId=" + notifyId + " rxInfo:" + rxInfo.toString() + " consolidateNotif?:" + consolidateNotifications;		
		if( !consolidateNotifications)
		{
		 	// not consolidating: the single notification just keeps getting updated
			processUpdate(rxInfo);
		}
		else // (consolidateNotifications is true)
		{
			logMessage = "currentFile = " + currentFile;
			// if we were already working on some other file, drop its notification and switch to the new file
			if(currentFile != null && !currentFile.equals(rxInfo.getFileName()))
			{
				logMessage = "New transfer started: " + rxInfo.getFileName();
				NotificationInfo ni = notifications.get(currentFile);			
				if(ni != null)
				{
					mNotificationManager.cancel(ni.notifyId);
				}
				notifications.remove(currentFile);
				currentFile = rxInfo.getFileName();
			}
			processUpdate(rxInfo);
		}
	}
	
	@Override
	public void notifyTransactionFinish(RxUploadInfo rxInfo)
	{
		String logMessage = "notifyTransactionFinish()  notifyId=" +notifyId + " rxInfo:" + rxInfo.toString();
		rxInfo.setComplete(true);
		processUpdate(rxInfo);
		notifyId = 0;
	}	
	
	@Override
	public void processUpdate(RxUploadInfo rxInfo)
	{
		String logMessage = "processUpdate()  notifyId=" +notifyId + " rxInfo:" + rxInfo.toString() + " currentFile:" + currentFile;		
		if (enableNotification==false) return;
		
		final TransactionStatus txStatus = rxInfo.transactionStatus;
		
		if (rxInfo==null || rxInfo.getFileName()==null) return;
		String fn = rxInfo.getFileName();		
		// Index of the character before the last dot. "img.jpg" gives 2, so the prefix "im" is
		// compared; "a.jpg" gives 0 and a name with no dot gives -2, and both are rejected.
		int fnStart = fn.lastIndexOf(".") -1;

		if (fnStart <= 0) { 
			Log.e(TAG, "Invalid filename: " + fn);
			return; 
		}

		// Accepts the event only if currentFile starts with that prefix of the incoming name, so
		// events for a different file are dropped while consolidating.
		if (consolidateNotifications && currentFile != null && currentFile.startsWith(fn.substring(0, fnStart)) == false) {
			//file has change, but we get new transferInfo ,so ignore it.
			return;
		}	
				
		// create new Notification object if the previous one is gone
		if (mSessionNotif == null) {
			mSessionNotif = createSessionNotificationObject(mContext, "CardNotificationMgr::processUpdate()");
		}		
			
		// see if we have a Mobi err, and clear error notification.
		int errCode = rxInfo.getStatusCode(); 
		if (errCode == 0) 
		{
			clearErrNotificationIfAny(rxInfo);
		}
		else
		{
			if (( isMobiErrToIgnore(rxInfo.getStatusCode()))==false)
			{
				logMessage = "!! processUpdate() errCode=" + errCode + " status=" + txStatus;
				// create ErrorNotificationObject 
				boolean terminate = false;
				boolean removeCurrentErrorNotif = false;
				// An error that is not ignored takes down the status notification, swaps any
				// earlier error notification for a new one, and returns before the status switch,
				// so mLastRxInfo is left unchanged.
				terminateStatusNotif(terminate, removeCurrentErrorNotif); // !!! when Mobi errors arrive, we remove the status notif for now
				if (mErrNotif != null) mNotificationManager.cancel(errNotifyId);
				mErrNotif = createErrorNotificationObject(rxInfo, terminate);				
				// update error message
				mErrNotif = updateErrorMessage(mErrNotif, rxInfo);
				// send it out 
				if (mErrNotif != null) {
					try {
						mNotificationManager.notify(errNotifyId, mErrNotif);
					} catch (Exception e) {
						Log.e(TAG, "mErrNotif notify failed(2) : " + e.getMessage());
						e.printStackTrace();
					}					
				} else {
					Log.e(TAG, "mErrNotif is NULL! @procesUpdate");
				}
				return;
			}
		}
		

		// depending on the TransactionStatus, update the statusNotification object.
		logMessage = "txStatus : " + txStatus;
		if (txStatus == null) return;
		//build notification to send out
		switch(txStatus)
		{
			// Rebuilds the session notification object when isTimeForGcNotification says so, then
			// shows the file starting along with the running total.
			case TransactionBegin:
				if (isTimeForGcNotification()) {
					// create new Notification object if the previous one is gone
					mSessionNotif = createSessionNotificationObject(mContext, "CardNotificationMgr::processUpdate()");
				}
				
				mSessionNotif = updateCardFileBegin(mSessionNotif, rxInfo, mTotal);
				try {
					mNotificationManager.notify(startingNotifyId, mSessionNotif);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}				
				break;
			case TransactionProgress:
				if (mLastRxInfo != null && mLastRxInfo.getFileName().equals(rxInfo.getFileName())) 
				{
					mSessionNotif = updateCardFileTransfer(mSessionNotif, rxInfo, mTotal);
					try {
						mNotificationManager.notify(startingNotifyId, mSessionNotif);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
			case TransactionEnd:
				// increment number of things transferred
				if (errCode == 0) 
				{
					// The pre-increment counts this file before display: after two earlier
					// successes the third end shows 3.
					mSessionNotif = updateCardFileEnd(mSessionNotif, rxInfo, ++mTotal);
					try {
						mNotificationManager.notify(startingNotifyId, mSessionNotif);
						logMessage = "*TransactionEnd mTotal=" + mTotal;				
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
		}
		mLastRxInfo = rxInfo;
	}
	
	
	// when updates get disabled, cancel all pending transfer notifications.
	@Override
	synchronized public void enableUpdates(boolean enable)
	{
		// Only a switch from enabled to disabled with tracked entries cancels every pending
		// transfer notification before the superclass records the new state.
		if(enableNotification && enableNotification != enable && !notifications.isEmpty())
		{
			NotificationInfo ni;
			
    		Set<String> notifKeys = notifications.keySet();
    		for(String key : notifKeys)
    		{
    			ni = notifications.remove(key);
                mNotificationManager.cancel(ni.notifyId);
    		}
			notifications.clear();
		}
			
		super.enableUpdates(enable);
	}	

	private boolean isMobiErrToIgnore(int errCode) 
	{
		// check to see if there's any error to ignore.
		boolean ignore = false;
		// Only code -100 is ignored; any other non-zero code goes down the error notification
		// path.
		switch (errCode) {
		case -100:
			ignore = true;
			break;
		default:
			break;
		}		
		String logMessage = "isMobiErrToIgnore? errCode:" + errCode + " ignore=" + ignore;
		return ignore;
	}		
	
}
