/*
 * Drives Android status-bar notifications for upload progress in two phases: dev-res (isDevRes
 * nonzero, called Phase2) and server (isDevRes zero, Phase3). notifySessionStart and
 * notifySessionComplete bracket a session. notifyTransactionStart, notifyTransactionFinish and
 * direct calls all pass each RxUploadInfo to processUpdate, which picks a branch from its error
 * code and transactionStatus. The session, dev-res and error notifications are kept in fields and
 * reused across calls, each posted under a fixed id set in the constructor. mLastRxInfo carries
 * the latest update into notifySessionComplete, which then drops the session notification so the
 * next session builds a new one.
 */
package com.syverio.android.mobi.domain;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.StatusMsg;
import com.syverio.android.mobi.dao.IDao;
import com.syverio.android.mobi.dao.IProfilesDao;
import com.syverio.android.mobi.dao.sql.SqlProfilesDao;
import com.syverio.android.mobi.services.ConnectivityTask;

public class ServerNotificationMgr extends StatusNotificationMgr {
    public static final String TAG = "ServerNotificationMgr";
    /**
     * Suffix added to the diagnostic message strings built throughout this class.
     */
    public static final String NOTIF = "_show_notif";
    
    /**
     * Posted under devResNotifyId; built lazily in processUpdate and rebuilt when
     * isTimeForGcNotification says so.
     */
    private Notification mDevResNotif = null;
    /**
     * Posted under startingNotifyId; set to null by notifySessionComplete, which ends the session
     * for this manager.
     */
    private Notification mSessionNotif = null;
    private Context mContext = null;
    private RxUploadInfo mLastRxInfo= null;
    
    private int mInitCounter = 0;
    /**
     * Refreshed on every enabled processUpdate and reset by notifySessionStart; the error branch
     * passes it on when building the error notification.
     */
    private boolean mIsWifiOnlyButOffline = false;
    private boolean mWaitingWifiOnline = false;

    
    private String mPrevThumFile = ""; // used for ThumbUpdate
    
    public ServerNotificationMgr(Context context) {
        super(context);
        // With startingNotifyId at 500, the session notification uses 500, dev-res uses 501 and
        // errors use 502; nextRxUploadId also starts at 500, with a range of 100.
        startingNotifyId = 500;
        devResNotifyId = startingNotifyId+1;
        errNotifyId = devResNotifyId+1;
        notifyRange = 100;
        nextRxUploadId = startingNotifyId;

        mContext = context;
        setNotifyType(2);
    }

    /**
     * Status 1, 3 and 4 give the upload title and 2 gives the uploading title; every other status,
     * 13 included, returns an empty string without reading resources.
     */
    protected String getNotifyTitle(int status) {
        int res = 0;
        
        switch(status) {
        case 1:
        case 3:
        case 4:
            res = R.string.notifyUpload;
            break;
        case 2:
            res = R.string.notifyUploading;
            break;
        case 13:
            return "";
        default:
            return "";
        }
        
        return mContext.getString(res);
    }
    
    /**
     * Stores the upload's notify id in the notification's ledARGB field and attaches the file name
     * and the upload info itself as intent extras; the cast throws ClassCastException unless
     * rxInfo is a Parcelable at run time.
     */
    protected void configureNotification(Notification notif, Intent nextIntent, RxUploadInfo rxInfo) {
        notif.ledARGB = rxInfo.getNotifyId();
        nextIntent.putExtra("filename", rxInfo.getFileName());
        nextIntent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) rxInfo);
    }
    
    /**
     * Updates the notifications for both Phase2 and Phase3
     * by calling the corresponding "updateXxxxx()".
     * **/
    public void processUpdate(RxUploadInfo rxInfo)  {
    	// Returning here while disabled leaves mLastRxInfo untouched, so a later
    	// notifySessionComplete still sees the last update made while enabled.
    	if( !enableNotification)
    		return;
    	
        if( rxInfo == null ) {
            return;
        }

        int errCode = rxInfo.getStatusCode();
        // Any nonzero isDevRes counts as Phase2, and the queue size follows the phase:
        // originalQueueSize for the server, devresQueueSize for dev-res.
        boolean isPhase2 = (rxInfo.isDevRes==0) ? false : true; // 0:Server 1 : DevRes
        
        int currQueueSize = (rxInfo.isDevRes==0) ? rxInfo.originalQueueSize : rxInfo.devresQueueSize;
        
        TransactionStatus transStatus = rxInfo.transactionStatus;
        String fileName;
        int subPercent;
        
        // Stored before any early return, so notifySessionComplete always sees the latest update.
        // It skips the completion view while this field is still null.
        mLastRxInfo = rxInfo;
        
        String msg2 = "processUpdate : "+transStatus + " %="+rxInfo.getPercent();

        // While wifi-only and offline, only the error notification stays: both phase notifications
        // are cancelled and the method returns before any status handling. mWaitingWifiOnline is
        // set here and cleared by the first update that passes this check.
        mIsWifiOnlyButOffline = isWifiOnlyButOffline();
        if( mIsWifiOnlyButOffline) {
            mErrNotif = createErrorNotificationObject(rxInfo, mIsWifiOnlyButOffline);
            
            if( mErrNotif!= null) {
                try{
                    mNotificationManager.notify(errNotifyId, mErrNotif);
                }catch(Exception ex){
                    Log.e(TAG, "mErrNotif notify failed(@wifi-only) : "+ex.getMessage());
                    ex.printStackTrace();
                }
            }else {
                Log.e(TAG, "mErrNotif is NULL @wifi only offline");
            }
            
            if( mDevResNotif != null) 
            	mNotificationManager.cancel(devResNotifyId);
            if( mSessionNotif != null)
            	mNotificationManager.cancel(startingNotifyId);

        	mWaitingWifiOnline = true;
        	return;
        } else {
        	if( mWaitingWifiOnline ) {
        		mWaitingWifiOnline = false;
        	}
        }


        // Both phase notifications are built here if absent, so the branches below can update and
        // post them without null checks.
        if( mSessionNotif == null ) {
        	mSessionNotif = createSessionNotificationObject(mContext, "processUpdate()"); // for Phase3
        }
		if(mDevResNotif== null ) {
			mDevResNotif = createDevResNotificationObject(mContext, "processUpdate()"); // for Phase2
		}
        if( errCode == 0 ) {
        	// No error: remove the passed error notification, if any
        	clearErrNotificationIfAny(rxInfo);
        	
        	String msg="";
	        switch(transStatus) {
	        // A begin clears the thumbnail tracker, so the first progress update of this
	        // transaction redraws the thumbnail, and sets the total queue size for whichever phase
	        // is starting.
	        case TransactionBegin:
	            msg = "*TransactionBegin - Server "+" useCount="+getUseCounter() + " isDevRes?="+isPhase2;
	
	            // Reset previous upload thumbnail
	            mPrevThumFile = "";
	
	            // Set total Q size according to the upcoming Q.
	            applyTotalQueueSize(isPhase2, currQueueSize);
	            
	            String msg0 = "processUpdate() : "+transStatus + "   errCode="+errCode +NOTIF;
	            
	            if( errCode == 0) {
	                // Each phase rebuilds its notification when isTimeForGcNotification says so,
	                // updates and posts it under its own id, and then cancels the other phase's
	                // notification through hidePrevNotificaitonIfAny.
	                if (isPhase2) {
	                	// Phase 2 Case
	                	// Check if GC is on or not
	                	if (isTimeForGcNotification()) {
	                		mDevResNotif = createDevResNotificationObject(mContext, "TransactionBegin"); // for Phase2
	                	}
	                	String devResMsg = "P2 devRes :"+transStatus + " q:"+currQueueSize + NOTIF;
	                	mDevResNotif = updateOneDevResBegin(mDevResNotif, rxInfo, currQueueSize);
						mNotificationManager.notify(devResNotifyId, mDevResNotif);
	
						hidePrevNotificaitonIfAny(mSessionNotif);

					} else {
	                    // Phase3(standard) Case
	                	// Check if GC is on or not
	                	if (isTimeForGcNotification()) {
	                		mSessionNotif = createSessionNotificationObject(mContext, "TransactionBegin"); // for Phase3
	                	}
						
	                    String noti3msg = "P3 devRes :"+transStatus + " q:"+currQueueSize + NOTIF;
	                    mSessionNotif = updateTransactionCounter(mSessionNotif, rxInfo);
	                    
	                    try{
	                        mNotificationManager.notify(startingNotifyId, mSessionNotif);
	                        hidePrevNotificaitonIfAny(mDevResNotif);
	                    } catch(Exception ex) {
	                        ex.printStackTrace();
	                    }
	                }
	            } // if(status == OK) 
	            break;
	            
	        // Progress posts nothing for Phase2. For Phase3 it redraws the thumbnail only when the
	        // file name changes: a.jpg at 10% and then at 50% gives one thumbnail update and two
	        // progress updates.
	        case TransactionProgress:
	            fileName = rxInfo.getFileName();
	            if( fileName == null ) {
	                Log.e(TAG, "Err TransactionInProgress fileName==null");
	            }else {
	            	subPercent = rxInfo.getPercent();
		            if(isPhase2) {
		            	String devResMsg = "devRes : "+transStatus + NOTIF;
		            }else if(errCode == 0){
		                // PHASE3 in Progress
		            	String sessMsg = "processUpdate() "
		            			+"isDevRes:"+isPhase2
		            			+" Qsize:"+currQueueSize
		            			+" file="+fileName + " sub%="+subPercent;
		                if( !fileName.equals(mPrevThumFile) ){
		                	mSessionNotif = updateUploadThumb(mSessionNotif, rxInfo);
		                }
		                
		                try {
		                	mSessionNotif=updateTransactionProgress(mSessionNotif, rxInfo, subPercent);
		            		mNotificationManager.notify(startingNotifyId, mSessionNotif);
		                } catch(Exception ex) {
		            		Log.e(TAG, "transStatus="+transStatus+"NotificationManager.notify failed. ex="+ex.getMessage());
		            		ex.printStackTrace();
		                }
		            }
	            }
	
	            // Recorded even when fileName is null, so the next named file counts as a change
	            // and gets its thumbnail.
	            mPrevThumFile = fileName;
	            break;

	            
	        // At the end of Phase2, the dev-res notification is updated and posted for each
	        // finished file. It is terminated with reset true only once the remaining dev-res
	        // queue reaches zero.
	        case TransactionEnd:
	            if(isPhase2) {
	            	// Phase2 completed here
	            	String msgDevRes = "devRes : "+transStatus + " Q2="+currQueueSize + " errCode="+errCode+NOTIF;
	                
	                // no error!
	                if(errCode == 0) {
	                	// To disppear, phase2 notif need all files to be done here!!!
	                	mDevResNotif = updateOneDevResFinished(mDevResNotif, rxInfo, currQueueSize);
	                	mNotificationManager.notify(devResNotifyId, mDevResNotif);
	                	
	                	if ( currQueueSize == 0 ) {
	                		boolean reset = true;
	                		terminateStatusNotif(isPhase2, reset);
	                	}
	                }
	                
	            }else {
	            	if( mSessionNotif !=null) {
	            		msg0 = "processUpdate(original) : "+transStatus + "   errCode="+errCode +NOTIF;
	            		if( errCode==0 ) {
	            			// Update original UI. Only when No Error
	            			mSessionNotif = updateTransactionFinished(mSessionNotif, rxInfo); // update transpanel original
	            			// updateTransactionFinished may return null, hence the second null
	            			// check before posting.
	            			try{
	            				if( mSessionNotif != null)
	            					mNotificationManager.notify(startingNotifyId, mSessionNotif);
	            			}catch(Exception ex) {
	            				Log.e(TAG, "mNotificationManager.notify Exception. Should not happen. ex="+ex);
	            				Log.e(TAG, "rxInfo = " + rxInfo.toString());
	            				if(ex != null)
	            					ex.printStackTrace();
	            			}
	                	}
	            	}
	            }
	            break;

	            
	        default:
	            break;
	        }//switch
        } else {
        	String ErrMsg = "!! processUpdate() errCode="+errCode +" status="+transStatus + " isDevRes:"
                    + isPhase2 + NOTIF;

        	// Error path: the phase status is terminated without reset, and any earlier error
        	// notification is cancelled so at most one remains under errNotifyId.
        	boolean reset = false; // false == KEEP the left-over Notif(TransP/DevRes panel) here
            terminateStatusNotif(isPhase2, reset);
            
            // Cancel previous error notification
            if( mErrNotif != null) {
            	mNotificationManager.cancel(errNotifyId);
            }
            
            // Control display of "Error" itself
            boolean isReal = ConnectivityTask.isWifiTransferDeviceConnected(SyveRioAndroid.mContext);

            // An error notification is shown only when no wifi transfer device is reported
            // connected. mIsWifiOnlyButOffline is false at this point, because a true value
            // returned earlier.
            if(isReal == false ) {
            	mErrNotif = createErrorNotificationObject(rxInfo, mIsWifiOnlyButOffline);
				mErrNotif = updateErrorMessage(mErrNotif, rxInfo);
				if( mErrNotif != null) {
					try{
					mNotificationManager.notify(errNotifyId, mErrNotif);
					}catch(Exception ex) {
						Log.e(TAG, "mErrNotif notify failed(2) : "+ex.getMessage());
						ex.printStackTrace();
					}
				}else {
					Log.e(TAG, "mErrNotif is NULL! @procesUpdate");
				}
			}
        }
    }

    public void notifyTransactionStart(RxUploadInfo rxInfo) {
    	if( !enableNotification )
    		return;
        
        int currQueueSize = (rxInfo.isDevRes==0) ? rxInfo.originalQueueSize : rxInfo.devresQueueSize;

        // Makes sure a session notification exists before delegating, so a start is shown even if
        // notifySessionStart has not run.
        if( mSessionNotif == null ) {
        	mSessionNotif = createSessionNotificationObject(mContext, "notifyTrasactionStart()"); // for Phase3
        }
        String msg = "notifyTrasactionStart() RxInfo : "+rxInfo.toString()+ NOTIF; 
        
        processUpdate(rxInfo);
        return;
    }

    public void notifyTransactionFinish(RxUploadInfo rxInfo) {
    	if( !enableNotification )
    		return;
    	
        int currQueueSize = (rxInfo.isDevRes==0) ? rxInfo.originalQueueSize : rxInfo.devresQueueSize;

        // Marks the upload complete before delegating, so processUpdate and the stored mLastRxInfo
        // both see the finished state.
        rxInfo.setComplete(true);
        processUpdate(rxInfo);
        return;
    }

    
    public void notifySessionStart(int size) {
        String devResMsg = "notifySessionStart() #:"+size + NOTIF;

        // Starts each session with a zeroed counter and the offline flag cleared; the queue size
        // goes on to processSessionStart.
        mInitCounter = 0;
        mIsWifiOnlyButOffline = false;

        if( mSessionNotif == null) {
        	mSessionNotif = createSessionNotificationObject(mContext, "notifySessionStart()"); // for Phase3
        }
        processSessionStart(size);
    }

    public void notifySessionComplete() {
    	// Runs once per session: mSessionNotif is nulled at the end, so a repeated call only logs.
    	if(  mSessionNotif != null ) {
	        processSessionComplete();
	        
	        boolean isServer = true;
	        // The server completion frame appears only when the last update had no error; the
	        // dev-res notification is cancelled first, so the completion frame replaces it.
	        if( mLastRxInfo != null && mLastRxInfo.getStatusCode() == 0) { // no error errorNotif will be indicated!
	        	// server completion frame set here!
		        // DevRes
		        try{
		        	mNotificationManager.cancel(devResNotifyId);
		        }catch(Exception ex){
		        	Log.e(TAG, "ERR mNotificationManager.cancel(devResNotifyId) : "+ex);
		        	ex.printStackTrace();
		        }
	        	Notification serverNotif = updateSessionComplete(mSessionNotif, mLastRxInfo, isServer);
	        	if( serverNotif != null ) {
	        		mNotificationManager.notify(startingNotifyId, serverNotif);
	        	}
	        }
	        
	        // If error during Phase2, cancel the DevRes notification
	        int errCode = (mLastRxInfo != null) ? mLastRxInfo.getStatusCode() : 0;
	        if( errCode != 0 && mLastRxInfo.isDevRes!=0 ) {
	        	String errMsg = "notifySessionComplete() during Phase2 err.  errCode:"+errCode + NOTIF;
	        	mNotificationManager.cancel(devResNotifyId);
	        }

	        mSessionNotif = null;
    	} else {
        	String ErrMsg = "session is complete alreay." + NOTIF;
        	Log.e(TAG, ErrMsg);
    	}
    }

    /**
     * Builds the success text from the destination bits in the flags and the priority, using a
     * desktop name, a service name and a default label.
     */
    protected String getSuccessfulDetails(RxUploadInfo rxInfo) {
        String status;
        String computerName = "";
        String serviceName = "";
        String syveRio = "Eye-Fi View"; // Default
        
        int flags = rxInfo.getFlags();
        // Masking with 0xe keeps only the 2, 4 and 8 bits. For example, flags 0x6 with priority 4
        // give lan false (priority 4 blocks it), online true and mobi false, so the online-only
        // branch is used.
        flags = (flags & 0xe);
        int dest = rxInfo.getPriority();
        
        boolean lan = ((flags & 4) != 0) && dest!=4; // CHK flag AND dest !
        boolean online = ((flags & 2) != 0);
        boolean mobi = ((flags & 8) != 0);
        
        if( lan ) {
            // The desktop name comes from the cached id in the "syverio" preferences, with the
            // generic desktop string as the default.
            SharedPreferences settings = mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
            computerName = settings.getString("com.syverio.android.mobi.cached_desktop_id", mContext.getString(R.string.desktop));
        }
        
        if( online ) {
            serviceName = mContext.getString(R.string.share_default_online); // default string
            // For priority 8 with a positive profile id, the stored profile's title replaces the
            // default service name. A DAO is opened and closed on each such call.
            if( dest == 8 ) {
                long profileId = rxInfo.getProfileId();
                if( profileId > 0 ){
                    IProfilesDao mProfilesDao = (IProfilesDao)initializeProfileDao();
                    CircProfile cp = mProfilesDao.getProfile(profileId);
                    if( cp != null ) {
                        serviceName = cp.title;
                    }
                    close(mProfilesDao);
                }
            }
        }

        // Tests go from most to fewest destinations; when no bit matches, the text falls back to
        // the default label alone.
        if( lan && online && mobi ) {
            status = String.format(mContext.getString(R.string.share_three_dest), computerName, serviceName, syveRio);
        }
        else if( lan && online ) {
            status = String.format(mContext.getString(R.string.share_two_dest), computerName, serviceName); 
        }
        else if( online && mobi ) {
            status = String.format(mContext.getString(R.string.share_two_dest), serviceName, syveRio);
        }
        else if( lan && mobi ) {
            status = String.format(mContext.getString(R.string.share_two_dest), computerName, syveRio);
        }
        else if( lan && !mobi && !online) {
            status = String.format(mContext.getString(R.string.share_one_dest), computerName);
        }
        else if( online && !mobi && !lan ) {
            status = String.format(mContext.getString(R.string.share_one_dest), serviceName);
        }
        else {
            status = String.format(mContext.getString(R.string.share_one_dest), syveRio);
        }

        return status;
    }

    public synchronized void enableUpdates(boolean enable) {
        // Only on a change from enabled to disabled are the per-file notifications and the session
        // notification cancelled; enabling only delegates to the superclass.
        if( enableNotification && (enableNotification!=enable)) {
        	// when previously enable and now changed to disable
            if(!notifications.isEmpty() ){
                for(String filePath: notifications.keySet()) {
                    NotificationInfo nofiInfo = notifications.remove(filePath);
                    mNotificationManager.cancel(nofiInfo.notifyId);
                }
                notifications.clear();
            }
            mNotificationManager.cancel(startingNotifyId);
        }

        super.enableUpdates(enable);
    }
    
    /**
     * Returns an initialized DAO that the caller must release through close(IDao).
     */
    protected IDao initializeProfileDao() {
        IProfilesDao mProfilesDao = new SqlProfilesDao();
        mProfilesDao.initialize(mContext);
        return mProfilesDao;
    }
    /**
     * Tolerates null, so callers can close without checking.
     */
    protected void close(IDao dao) {
        if (dao != null) {
            dao.close();
        }
    }

    /**
     * Does nothing; the DAO is closed per call in getSuccessfulDetails.
     */
    public void close() {
    }

    /**
     * Each status message is also published to SyveRioAndroid.uploadStatusMsg.
     */
    @Override
    protected StatusMsg updateStatusMessage(String header, String status1, String status2, String thumbpath, int progress, long encodedFileId, boolean thumbUpdate) {
        // The same instance that is returned is stored in the static field, so later changes to it
        // show through both.
        com.syverio.android.mobi.StatusMsg sm = super.updateStatusMessage(header, status1, status2, thumbpath, progress, encodedFileId, thumbUpdate);
        SyveRioAndroid.uploadStatusMsg = sm;
        return sm;
    }   

	/**
	 * Picks the notification by identity against the two fields, marks it auto-cancel and ongoing,
	 * and cancels its id; any other notification is ignored.
	 */
	private void hidePrevNotificaitonIfAny(Notification notif) {
		if( notif != null ) {
			if( notif == mDevResNotif) {
				// disappear this DevRes notification
            	mDevResNotif.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
            	mNotificationManager.cancel(devResNotifyId);
			} else if ( notif == mSessionNotif) {
            	mSessionNotif.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
            	mNotificationManager.cancel(startingNotifyId);
			}
		}
	}
}
