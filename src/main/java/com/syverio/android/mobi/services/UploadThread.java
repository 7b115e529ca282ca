/*
 * Drains a persisted upload queue on a worker thread. run opens the SQL DAO, checks that the
 * server is reachable, takes CPU and Wi-Fi locks, and loops on checkForNextUploadInQueue until it
 * returns false, wifi-only mode meets a mobile network, or an interrupt is seen. Reverse-geocode
 * rows are resolved locally. File rows are validated by findUpload, sent in chunks by
 * uploadToServer, then finalized with their MD5 digest and capture date. The listener from
 * setUploaderListener must be set before start and receives the progress, error and session
 * callbacks, while rxInfo, errorCount and interruptUpload carry state between steps.
 */
package com.syverio.android.mobi.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.domain.AppRater;
import com.syverio.android.mobi.domain.SyveRioAccount;
import com.syverio.android.mobi.domain.ServerUpload;
import com.syverio.android.mobi.domain.Upload;
import com.syverio.android.mobi.utils.LockManager;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.domain.UploadStatus;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.util.DigestBufferedInputStream;
import fi.bralanor.api.util.SyveRioApiConstants;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.ExifUtils;
import fi.bralanor.commons.utils.ProviderFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadThread extends Thread  {
    public static final String TAG = "UploadThread";
    private static final String NOTIF = " _up_notif";

    // local upload error codes that are retried without reporting
    private static final int DC_CANT_ACQUIRE_MD5_FOR_OFFSET_1 = 11001;
    private static final int DC_IO_FAILURE = 11002;
    private static final int DC_FILE_CHANGED = 11003;
    
    /**
     * Upload API used by doUpload. It is filled from the listener in setUploaderListener and not
     * reassigned here, while handleUploadError consults the listener's current service instead.
     */
    ISyveRioService apiService;
    /**
     * Listener that supplies the context, locks, pause state and callbacks; run throws
     * IllegalArgumentException if it is still null.
     */
    IUploaderListener icb;
    /**
     * Rows and bytes completed in the current run. They are reset when run finds work, raised in
     * checkForPendingUploads, and read by the watchdog report and the batch stats.
     */
    protected int uploadFileCount;
    protected long uploadFileBytes;
    IServerUploadDao serverUploadDao;
    /**
     * Stream of the upload in progress, published by uploadToServer so terminate, called from
     * another thread, can close it.
     */
    DigestBufferedInputStream ebis=null;
    /**
     * Watchdog handler on the main looper; it and its task are created in run and armed only
     * inside the chunk loop.
     */
    private Handler mThreadWatcher;
    private Runnable threadWatcherTask;
    MediaLibrary circLibrary = SyveRioAndroid.getCircLibrary();
    
    /**
     * Stores the listener and immediately asks it for the API service, so the listener must be
     * able to supply one at this point; call before start.
     */
    public void setUploaderListener(IUploaderListener cb) {
        icb=cb;
        apiService=getSyveRioApiService();
    }
    String uploadThreadTag=null;
    /**
     * Builds the log tag once from the thread id, which does not change, and caches it.
     */
    private String tagId() {
        if (uploadThreadTag==null) {
            uploadThreadTag=TAG+"("+this.getId()+")";
        }
        return uploadThreadTag;
    }
    
    @Override
    public void interrupt() {
        super.interrupt();
        Log.i(tagId(),"new imports, interrupt upload");
        
        interruptUpload=true;
         
        terminate();
    }
    
    /**
     * Closing runs on the AsyncTask thread pool rather than on the caller's thread, which for the
     * watchdog is the main thread; nothing happens before the first upload has published a stream.
     */
    public void terminate() {
        if (ebis!=null) {
            new AsyncTerm().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ebis);
        }
    }
    
    /**
     * Static, so the task holds no reference to the thread; it closes both the input and the
     * output side of the stream passed as its only argument.
     */
    static class AsyncTerm extends AsyncTask<Object, Void, Void> {
        protected Void doInBackground(Object... objs) {
            DigestBufferedInputStream ebis = (DigestBufferedInputStream) objs[0];
            if (ebis!=null) {
                ebis.close();
                ebis.closeOutput();
            }
            return null;
        }

    }
    
    private void setEbis(DigestBufferedInputStream ebis) {
        this.ebis=ebis;
    }
    
    /**
     * Multiplies before dividing so whole percents survive: 500,000 of 2,000,000 bytes gives
     * 50,000,000 / 2,000,000 = 25.0. The division is in double, so a zero filesize yields NaN or
     * Infinity rather than an exception.
     */
    private double calcPercentComplete(long filesize,long bytesReceived) {
        return (((double) (100L * bytesReceived) / filesize));
    }
    
    /**
     * Synchronized on the thread object; returns whatever service the listener currently holds.
     */
    private synchronized ISyveRioService getSyveRioApiService() {
        return icb.getApiService();
    }
    
    
    /**
     * Used when doUpload returns null; the cast means the row must be a ServerUpload.
     */
    private void deleteUpload(Upload activeUpload) {

        serverUploadDao.deleteUploadByRow(((ServerUpload) activeUpload).getRowId());
    }    
    
    /**
     * Only 4xx codes below 499 other than 404 touch the stored row: a code equal to one of the
     * three constants in the switch deletes it, and any other bumps its retry count. Every code
     * then goes through indicateErrorState. Returns true only when the row was deleted. Example:
     * 400 passes the filter (400/100 is 4), 404 and 499 do not, and 500 only reaches
     * indicateErrorState.
     */
    private boolean checkRetryCountPostFailedUpload(long rowId,
                                                    long fileId,
                                                    long profileId,
                                                    int uploadType,
                                                    int error_code) {
        int retryCount;
        boolean removeIt = false;
        boolean uploadDeleted = false;

        Log.i(TAG,"checkRetryCount: errorCode="+error_code);
        
        if (error_code/100==4 && error_code < 499 && error_code != 404) {
            retryCount = serverUploadDao.getRetryCount(rowId);
            switch(error_code) {
            case SyveRioApiConstants.UNSUPPORTED_FILE_TYPE:
            case SyveRioApiConstants.UNSUPPORTED_FILE_FORMAT:
            case SyveRioApiConstants.FILE_SIZE_ZERO:
                removeIt=true;
                break;
            }
        
            if (removeIt) {
                Log.e(TAG, "Upload: fileId=" + fileId + " profileId=" + profileId + " has exceeded the max retries.");
                if (serverUploadDao.deleteUploadByRow(rowId))
                {
                    Log.e(TAG, "Deleted the upload fileId=" + fileId + " profileId=" + profileId);
                    uploadDeleted = true;
                } else {
                    Log.e(TAG, "Failed to delete the upload fileId=" + fileId + " profileId=" + profileId);
                }
            } else {
                // Pre-increment, so the stored count is the value read above plus one.
                if (serverUploadDao.setRetryCount(rowId, ++retryCount)) {
                    String message = "Bumped the max retries for row=" + rowId + " fileId=" + fileId + " profileId=" + profileId + " to " + retryCount;
                } else {
                    Log.e(TAG, "Failed to bump the max retries for fileId=" + fileId + " profileId " + profileId);
                }
            }
        }
        
        indicateErrorState(rowId, fileId, profileId);
        
        return uploadDeleted;
    }

    /**
     * A fileId of -1, the same sentinel uploadToServer tests, leaves everything untouched;
     * otherwise the uploaded fields are cleared to -1 and null and the status is set to 1.
     */
    private void indicateErrorState(long rowId, long fileId, long profileId) {
        if (fileId!=-1) {
            serverUploadDao.setUploaded(fileId,profileId,-1,null,null);
            serverUploadDao.setStatus(fileId,1);
        }
        
    }

    private void finishGeoUpload(long rowId, long fileId) {
        if (!serverUploadDao.deleteUploadByRow(rowId)) {
            String message="Couldn't delete geo job "+rowId;
        }
        serverUploadDao.promotePriority(fileId);
    }
    
    private String dumpUploadDetails(ServerUpload serverUpload) {
        serverUpload.getIntegrityDigest();
        return 
               " serverid="+serverUpload.getFileId()+
               " fileSize="+serverUpload.getFileSize()+
               " fileName="+serverUpload.getFileName()+" fileName="+serverUpload.getAltFilePath()+
               "\n   sig="+serverUpload.getSignature()+
               " uploadType="+serverUpload.getUploadType()+
               " priority="+serverUpload.getPriority();
    }
    private String dumpShortUploadDetails(ServerUpload serverUpload) {
        serverUpload.getIntegrityDigest();
        return 
               " serverid="+serverUpload.getFileId()+
               " fileSize="+serverUpload.getFileSize()+
               " fileName="+serverUpload.getFileName();
    }
    /**
     * Progress and status record passed to the listener callbacks. getNextPieceOfWork and
     * handleUploadError write its status code, and checkForNextUploadInQueue replaces it with a
     * new instance at each session start.
     */
    RxUploadInfo rxInfo=new RxUploadInfo();
    /*
     * an error either recoverable or the upload has stopped.
     */
    private void handleUploadError(SyveRioApiError error,String logmsg,ServerUpload upload) {
        
        // The three local codes return before anything is reported; checkForPendingUploads retries
        // those rows silently. Other errors go to SyveRioAccount.processApiError, are stored as
        // complete in rxInfo and are sent to the listener with state change 5 before the
        // recoverable or unrecoverable handling below.
        if (error.getErrorCode()==DC_IO_FAILURE || 
            error.getErrorCode()==DC_FILE_CHANGED ||
            error.getErrorCode()==DC_CANT_ACQUIRE_MD5_FOR_OFFSET_1) {
            return;
        }
        if (logmsg==null) {
            logmsg="";
        }
        Log.i(tagId(),"An upload resulted in an error:"+dumpUploadDetails(upload)+" message="+logmsg+" code="+error.getErrorCode()+" subcode="+error.getSubErrorCode());

        
        int error_code = error.getErrorCode();
        String message;
        SyveRioAccount.processApiError(icb.getContext(),error);
        rxInfo.setStatusCode(error_code);
        rxInfo.setComplete(true);
        if (icb!=null) {
            icb.onUploadUpdate(upload , error, rxInfo);
            icb.onUploadStateChange(5,rxInfo);
        }
        // Whether an error is unrecoverable is decided by the listener's current API service. For
        // such errors the queue row is deleted unless the code is 9, and a service wakeup is
        // scheduled.
        if (icb.getApiService().isUnrecoverableError(error)) {
            Log.e(tagId(), "Unrecoverable error: " + error_code+" - "+error.getErrorMessage());
       
            switch(error_code) {
                        
                case 9 :
                    break;
                default:
                    tagId();
                    message="Need to do something with photo here: "+upload.getPath();
                    serverUploadDao.deleteUploadByRow( upload.getRowId() );
                    break;
            }
            icb.scheduleServiceWakeup();
        } else {
            message = "Recoverable error: " + error_code+" - "+error.getErrorMessage();
            // Codes 500 and 511 raise errorCount, which a successful chunk lowers and a finished
            // upload resets. Once it exceeds 6, for example at the seventh such error from zero
            // with no successful chunk between, a connectivity check is requested and the listener
            // is paused with state 3 unless it is in state 1.
            switch(error_code) {
                case 500:
                case 511:
                    errorCount++;
                    if (errorCount>6) {
                        ConnectivityTask.requestConnectivityCheck(icb.getContext());
                    
                        if (icb.getPausedState()!=1) {
                            icb.setPausedState(3);
                        }
                    }
                    break;
                // 401, 403 and 8 also pause with state 3 unless the listener is in state 1, and
                // make the listener clear its API service.
                case 401:
                case 403:
                case 8: // reauth 
                    if (icb.getPausedState()!=1) {
                        icb.setPausedState(3);
                    }
                    icb.clearApiService();
                    break;
            }
        }
        // Independent of recoverability, codes 8, 32, 401 and 500 schedule a service wakeup.
        switch(error_code) {
        case 8:// need to reauth later
        case 32:
        case 401:
        case 500:// server error
            icb.scheduleServiceWakeup();
            break;
        }
        
    }

    /**
     * Deletes the item through the media library; a ModelException is only printed, so callers
     * carry on either way.
     */
    private void ejectMedia(MediaItem mediaItem) {
        String message;

        message = "Ejecting media item "+mediaItem.getName();
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
        try {
            mediaLib.deleteFile(mediaItem);
        } catch (ModelException me) {
            me.printStackTrace();
        }
    }

    /**
     * Finishes a fully sent upload. The local media item is looked up by signature, and only one
     * whose original is cached proceeds; otherwise the response gets error 415. After flushTrash
     * the capture time is resolved and sent with the digest to the finish call, whose response
     * becomes the result. On success the raw or video original may be deleted as the settings
     * allow and the backup is removed; on failure the item may be ejected from the library.
     */
    private ISyveRioApiResponse finalizeUpload(ServerUpload serverUpload,ISyveRioApiResponse response, long serverId,
            ISyveRioService apiService) {
        {
            MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
            MediaItem mediaItem = mediaLib.getLocalItem(serverUpload.getSignature());
            if (mediaItem!=null && mediaItem.isOriginalCached()) {
                mediaLib.flushTrash(apiService,mediaItem,  serverId);
                String originalPath;
                Long dateTime=null;
                boolean isVideo=false;
                // type bit 2 marks a video
                if ((mediaItem.getType() & 2)>0) {
                    isVideo=true;
                } else {
                    dateTime = mediaItem.getDateTimeTaken();
                }
                originalPath = mediaItem.getOriginalFile();
                AndroidFile originalFile=null;
                if (originalPath!=null) {
                    originalFile = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext,originalPath,false);
                }
                // Fallbacks apply only to photos without a taken date: first the date of the first
                // media set returned for the item, else the original file's last-modified time.
                // Videos reach finish with a null date.
                if ((!isVideo) && 
                    (dateTime==null || dateTime==0)) {
                    List<MediaSet> mediaSetsByItemId = mediaLib.getMediaSets(mediaItem.getId() , 1, 0);
                    if (mediaSetsByItemId.size()==0) {
                        if (originalPath==null) {
                            // With no media set and no original path there is nothing to date the
                            // photo by, so the upload fails with 415 before finish is called.
                            Log.e(UploadThread.TAG, "Media item not found: "+serverUpload.getSignature()+" "+serverId);
                            response.setError(new SyveRioApiError(415,"Media item not in database"));
                            return response;
                        } else {
                            if (originalFile.exists()) {
                                // Shifts the last-modified time by the default zone's offset at
                                // that instant, then rounds to seconds: 10,000,500 ms plus a
                                // 7,200,000 ms offset is 17,200,500 ms, or 17,200.5 s, rounded to
                                // 17,201. If the file is missing, dateTime keeps its null or zero
                                // value.
                                long tz = TimeZone.getDefault().getOffset(originalFile.lastModified());
                                dateTime = Math.round( ( originalFile.lastModified()+tz)/1000.0);
                                String message = "Using lastmodified: "+dateTime;
                            }
                        }
                    } else {
                        dateTime = mediaSetsByItemId.get(0).getDate();
                    }
                } else {
                    String message = "dateTime=" + dateTime;
                }
                // serverId is the id returned by the last chunk, and the digest is the one set
                // from the stream in uploadToServer.
                response = apiService.getUploadService().finish(serverId, serverUpload.getIntegrityDigest(), dateTime);
                if (!response.hasError()) {
                    if (mediaItem!=null) {
                        String message = "type: "+(int) mediaItem.getType() +
                        		" deleteRaw: "+SyveRioAndroid.deleteRawEnabled() +
                        		" origPath: "+originalPath +
                        		" flags: "+Long.toHexString(mediaItem.getFlags());
                    }
                    // flag 0x40 marks a raw file
                    if (originalFile!=null && ( 
                            ((mediaItem.getFlags() & MediaItem.FLAG_RAW_PRESENT)>0 && SyveRioAndroid.deleteRawEnabled()) ||
                            ((mediaItem.getType() & 2)>0 && SyveRioAndroid.deleteVideoEnabled())
                            
                            )) {
                        // Reached only when a file object was resolved and either the raw flag is
                        // set with raw deletion enabled or the video type bit is set with video
                        // deletion enabled; the delete result changes nothing else.
                        Log.i(UploadThread.TAG,"Remove raw/video file: "+originalFile.getName());

                        boolean delRc = originalFile.delete();
                        if (delRc) {
                            String message = originalPath+" deleted";
                        }
                    }
                    // Runs after every successful finish, whether or not the original was deleted.
                    SyveRioAndroidUtils.deleteBackup(mediaItem.getId());
                    
                } else {
                    // On a failed finish the item is ejected when it is a video rejected as an
                    // unsupported format, or when it has no original file.
                    if (mediaItem.getType()==MediaItem.MEDIA_TYPE_VIDEO && response.getError().getErrorCode()==SyveRioApiConstants.UNSUPPORTED_FILE_FORMAT) {
                        ejectMedia( mediaItem );
                    }
                    if (mediaItem.getOriginalFile()==null) {
                        ejectMedia( mediaItem );
                    }
                }
              
            } else {
                Log.e(UploadThread.TAG, "Media item not found: "+serverUpload.getSignature()+" "+serverId);
                response.setError(new SyveRioApiError(415,"Media item not in database"));
            }
        }
        return response;
    }
    
    /**
     * Sends one file in chunks and returns the last response. Nothing is sent unless the
     * listener's waitToWork allows it; otherwise the result carries DC_FILE_CHANGED, which callers
     * retry silently. The file is read through a DigestBufferedInputStream that tracks position
     * and MD5. Each pass of the loop sends at most one chunk and stops on a pause state other than
     * 0, an interrupt, an error response, or completion, which hands off to finalizeUpload.
     */
    public ISyveRioApiResponse uploadToServer(String logId,ServerUpload serverUpload, ISyveRioService apiService) {
     
        String filePath;
        
        ISyveRioApiResponse respReference;
        // Rows without a server file id (-1) but with an alternate path are read from that path;
        // all others use getPath.
        if (serverUpload.getFileId()==-1 && serverUpload.getAltFilePath()!=null) { 
            filePath=serverUpload.getAltFilePath();
            String message="!! using ALT Res!! "+serverUpload.getAltFilePath();
        } else {
            filePath=serverUpload.getPath();
        }
        
        String message="uploadToServer: "+filePath;
        Log.i(logId,"query: "+serverUpload.getFileName()+" "+serverUpload.getFileSize()+" "+serverUpload.getSignature()+" "+serverUpload.getMac()+" "+serverUpload.getDateTaken());
        // Starts as a fresh upload: no server id, offset 0 and a 4,194,304-byte chunk ceiling, so
        // the first chunk is limited by the local chunk size instead. Later ids and offsets come
        // from each chunk response.
        UploadStatus respUploadResp1 = new UploadStatus();
        respReference=respUploadResp1;
        respUploadResp1.setFileId(null);
        respUploadResp1.setOffset(0L);
        respUploadResp1.setMaxChunkSize(4L*1024*1024);
        Long serverId=null;
        if (icb.waitToWork(serverUpload)) {
            
            icb.onStartUpload(serverUpload,rxInfo);
            Log.i(logId,"Uploading"+dumpUploadDetails(serverUpload)+" resp offset: "+respUploadResp1.getOffset()+NOTIF);
            
            AndroidFile file = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext,filePath,false);
            InputStream fin;
            try {
                // A null stream is treated like a missing file. Both give error 10003, which is
                // outside the silently retried codes and so reaches handleUploadError in doUpload.
                fin = file.openInputStream();
                if (fin==null) {
                    throw new FileNotFoundException("bad file "+filePath);
                }
            } catch (FileNotFoundException e2) {
                UploadStatus respError = new UploadStatus();
                respReference = respError;
                respError.setError(new SyveRioApiError(10003,"Local file I/O error"));
                Log.e(logId,respError.getError().getErrorMessage());
                e2.printStackTrace();
                return respError;
            }
            // 64K buffer
            DigestBufferedInputStream ebis ; 
            try {
                // Provider-backed files give the stream their document file; others get a plain
                // java.io.File for the same path.
                if (file instanceof ProviderFile) {
                    ebis = new DigestBufferedInputStream(((ProviderFile) file).getDocumentFile(), fin, 64*1024); 
                } else {
                    ebis = new DigestBufferedInputStream(new File(filePath), fin, 64*1024);
                }
            } catch (NoSuchAlgorithmException e1) {
                // Raised when the stream cannot create its digest; reported with the same 10003
                // code, and the input opened above is closed here.
                UploadStatus respError = new UploadStatus();
                respReference = respError;
                respError.setError(new SyveRioApiError(10003,"Local file I/O error"));
                Log.e(logId,respError.getError().getErrorMessage());
                e1.printStackTrace();
                if (fin!=null) {
                    try {
                        fin.close();
                    } catch (IOException ignore) {}
                }
                return respError;
            }
            // Published before the first chunk so interrupt and terminate can close it mid-upload.
            setEbis(ebis);
            ebis.setFileName(serverUpload.getFileName());
            ebis.setPosition(respUploadResp1.getOffset());
            ebis.setContinueCheckCallback(icb.getUploadContinueCallback());
            // The size stored in the row drives offsets and percentages; checkForPendingUploads
            // may have corrected it to the real length beforehand.
            int fileSize =serverUpload.getFileSize();
            serverId = respUploadResp1.getFileId();
            int percentComplete = (int) calcPercentComplete( fileSize,respUploadResp1.getOffset());
            message = "Starting"+dumpShortUploadDetails(serverUpload)+NOTIF;
            
            int pausedState;

            int chunkSize;
            // Chunks are 1,048,576 bytes on Wi-Fi with errorCount at most 2, otherwise 393,216
            // bytes.
            if (ConnectivityTask.isWifiConnected(icb.getContext()) && errorCount<=2)
                {
                  chunkSize = 1024*1024;
                }
                else
                {
                  chunkSize = 384*1024;
                }
            // Loops only while the listener's pause state is 0 and no interrupt was requested; the
            // last state read is kept in pausedState.
            while ((pausedState=icb.getPausedState())==0 && !interruptUpload) {
                // Rearmed on every pass: the old post is removed before a new one, so the watchdog
                // fires only if one pass, mainly the chunk call, takes more than 240,000 ms.
                mThreadWatcher.removeCallbacks(threadWatcherTask);
                mThreadWatcher.postDelayed(threadWatcherTask, 240000L);
         
                // Errors counted during this file drop later chunks to 393,216 bytes; later
                // successes lower errorCount but do not restore the larger size within this call.
                if (errorCount>2) {
                    chunkSize=384*1024;
                  }

                // The chunk is the smaller of the local size and the server's maximum, clipped to
                // the bytes left. Example: fileSize 2,500,000 at offset 2,097,152 with a 1,048,576
                // local size and a 4,194,304 server maximum gives 1,048,576, clipped to the
                // 402,848 bytes left.
                long offset = respUploadResp1.getOffset();
                long bytesLeft = fileSize -offset;
                long chunkLength;
                if (respUploadResp1.getMaxChunkSize()>chunkSize) {
                    chunkLength=chunkSize;
                } else {
                    chunkLength=respUploadResp1.getMaxChunkSize();
                }
                if (chunkLength>bytesLeft) {
                    chunkLength = bytesLeft; 
                }
               Log.i(logId,String.format("   id=%d, offset=%d, percent=%d, chunksize=%d, respMaxChunk=%d", respUploadResp1.getFileId(), offset, percentComplete,chunkLength,respUploadResp1.getMaxChunkSize()));
                // Caps how many bytes the chunk call may pull from the stream for this request.
                ebis.resetReadLength();
                ebis.setMaxReadLength((int)chunkLength);
                ISyveRioApiResponse respUploadResp = apiService.getUploadService().chunk( serverId,offset, (long) fileSize, ebis);
                respReference = respUploadResp;
                // An error response leaves the loop with respReference holding it for the caller.
                if (respUploadResp.hasError()) {
                    break;
                }
                // A response without an error is cast to UploadStatus; its offset and file id
                // drive the next pass.
                respUploadResp1 = (UploadStatus) respUploadResp;
                
                long nextOffset = respUploadResp1.getOffset();
                serverId=respUploadResp1.getFileId();
                serverUpload.setServerId(serverId);
                
                // Not finished yet. If the server's offset is not where the local read ended, the
                // stream is moved to it so the next chunk resends from there: after sending bytes
                // 0 to 1,048,576, a reported offset of 524,288 moves the stream back to 524,288.
                if (nextOffset<fileSize) {
                    if (offset+chunkLength!=nextOffset) {
                        message="Reset ebis to "+nextOffset;
                        ebis.setPosition(nextOffset);
                    }
                    
                    offset = respUploadResp1.getOffset();
                    // Inside this branch offset is below fileSize, so the row is marked incomplete
                    // here.
                    boolean isUploadComplete =(serverUpload.getFileSize()==offset);
                    message = "isUploadComplete?:"+isUploadComplete+"   "+offset+"/"+fileSize;
                    serverUpload.setComplete(isUploadComplete);
                    percentComplete = (int) calcPercentComplete( serverUpload.getFileSize(),respUploadResp1.getOffset());
                    serverUpload.setPercent(percentComplete);
                    if (icb!=null)
                        icb.onUploadUpdate(serverUpload, rxInfo);
                    Log.i(logId,"Chunk Uploaded (not YET complete) : serverId="+respUploadResp1.getFileId()+NOTIF);
                    // Each successful chunk lowers errorCount by one, down to zero.
                    if (errorCount>0) {
                        errorCount--;
                    }
                    continue;
                }
                // The server has every byte; the row is marked 100 percent and given the stream's
                // MD5 hex before finalizeUpload runs.
                serverUpload.setComplete(true);
                serverUpload.setPercent(100);
                serverUpload.setIntegrityDigest(ebis.md5Hex());     
                Log.i(logId,"Complete Upload has been sent to the server:"+dumpUploadDetails(serverUpload)+NOTIF);
                respReference=finalizeUpload(serverUpload, respReference, serverId, apiService);
                serverUpload.setPercent(100);
                // Status 0 is set only when the finish call succeeded; either way the loop ends
                // here.
                if (!respReference.hasError()) {
                    rxInfo.setStatusCode(0);
                    serverUpload.setComplete(true);
                } 
                break;
            }
            // Disarmed after the loop so the watchdog cannot fire between files.
            mThreadWatcher.removeCallbacks(threadWatcherTask);
            // A paused and interrupted upload gets one final update with rxInfo marked complete.
            if (icb.getPausedState()>0 && serverUpload!=null && interruptUpload) {
                rxInfo.setComplete(true);
                icb.onUploadUpdate(serverUpload,rxInfo);
            }
            if( ebis != null )
              {
                ebis.close();
              }
            return respReference;
            
        } else {
            // waitToWork declined: the DC_FILE_CHANGED result makes checkForPendingUploads retry
            // the row without counting an error.
            UploadStatus respError = new UploadStatus();
            respReference = respError;
            respError.setError(new SyveRioApiError(DC_FILE_CHANGED,"Retrieve server id: "+serverId));
            Log.i(TAG,"Requested exit");
            return respError;
        }
    }
    
    /**
     * Volatile because interrupt writes it from other threads, such as the watchdog on the main
     * thread, while this thread reads it in its loops.
     */
    public volatile boolean interruptUpload=false;
    /**
     * Failure counter shared across files: 500 and 511 raise it, each successful chunk lowers it,
     * and a completed upload resets it. Above 2 it shrinks chunks; above 6 it triggers a
     * connectivity check and a pause.
     */
    int errorCount=0;
    
    /**
     * Performs one queue row and returns its response, or null. Reverse-geocode rows are resolved
     * locally; TYPE_GEO rows do nothing and return null, which makes checkForPendingUploads delete
     * them; other rows are uploaded only when they carry a non-empty mac. Errors other than the
     * three local codes go through handleUploadError, and success notifies the listener and resets
     * errorCount.
     */
    private ISyveRioApiResponse doUpload(String logid, Upload activeUpload) {
        ISyveRioApiResponse respReference = null;

        if (activeUpload.getUploadType()==IServerUploadDao.TYPE_REV_GEO) {
            ServerUpload serverUpload=(ServerUpload) activeUpload;
            UploadStatus respUploadResp1 = new UploadStatus();
            respReference = respUploadResp1;
            try {
                // Throttles lookups: lastReverseGeo is set 2,500 ms past each lookup, and a row
                // arriving before then sleeps a full 2,500 ms rather than only the remainder. An
                // interrupt during the sleep is ignored.
                long curr = System.currentTimeMillis();
                if (curr < lastReverseGeo) {
                    Thread.sleep(2500);
                }
            } catch (InterruptedException e) {}
            SyveRioApiError error = new SyveRioApiError();
            Geocoder gc = new Geocoder(SyveRioAndroid.mContext,Locale.getDefault());
            try {
                String lat = serverUpload.getLatitude();
                String lng = serverUpload.getLongitude();
                // Rows without both coordinates or with fileId -1 skip the lookup but are still
                // marked complete. Unparseable coordinates raise NumberFormatException, a subclass
                // of IllegalArgumentException, and are skipped by the catch below like
                // out-of-range ones.
                if (lat!=null && lng!=null && activeUpload.getFileId()!=-1) {
                    String message;
                    
                    Double dlat = Double.parseDouble(lat);
                    Double dlng = Double.parseDouble(lng);
                    List<Address> addressList = gc.getFromLocation(dlat, dlng, 1);
                    if (addressList!=null && addressList.size()>0) {
                        Address addr = addressList.get(0);
                        String loc = addr.getLocality();
                        String area = addr.getAdminArea();
                        // City and state are set only when a locality is found; the admin area may
                        // be null.
                        if (loc!=null) {
                            message="Found "+loc;
                            activeUpload.setCity(loc);
                            activeUpload.setState(area);
                        }
                        
                        message = "Locality: "+addr.getLocality()+
                                  "\n  feature: "+addr.getFeatureName()+"\n  "+
                                  "adminArea: "+addr.getAdminArea();
                    }
                }
                
            } catch (IllegalArgumentException iae) {
                // invalid coordinates are skipped
            } catch (IOException e) {
                
                String message = "Geo lookup exception: "+e.getMessage();
                
                // A geocoder I/O failure returns error -1, which is not one of the local codes, so
                // checkForPendingUploads treats it as an upload error.
                error.setErrorCode(-1);
                respReference.setError(error);
                return respReference;
            } finally {
                // Runs on every path, including the error return, so the throttle window always
                // restarts.
                lastReverseGeo = System.currentTimeMillis() + 2500;
                
            }
            // Marked complete so checkForPendingUploads counts the row and deletes it.
            activeUpload.setComplete(true);
        } else if (activeUpload.getUploadType()!=IServerUploadDao.TYPE_GEO) {
            
            ServerUpload serverUpload  = (ServerUpload) activeUpload;
            if (serverUpload.getMac()!=null && !serverUpload.getMac().equals("")) {
                respReference = uploadToServer(tagId(),serverUpload, apiService);
                if( respReference == null )
                  return( null );

                if (respReference.hasError()) {
                    
                    if (respReference.getError().getErrorCode()!=DC_IO_FAILURE &&
                        respReference.getError().getErrorCode()!=DC_FILE_CHANGED &&
                        respReference.getError().getErrorCode()!=DC_CANT_ACQUIRE_MD5_FOR_OFFSET_1) {
                        handleUploadError(respReference.getError(),
                                "Error Querying the upload "+respReference.getError().getErrorCode()+
                                " msg: "+respReference.getError().getErrorMessage(),serverUpload);
                    }
                } else {
                    icb.onUploadComplete(serverUpload,rxInfo);
                    errorCount=0;
                }
            } else {
                // Rows without a mac are not uploaded; code 10004 is reported through
                // handleUploadError instead.
                Log.e(TAG,"Skipping"+dumpUploadDetails(serverUpload)+" as no mac available ");
                String mac = SyveRioAndroidUtils.getMacAddressOfAndroidDevice(icb.getContext());
                String message = "getMacAddressOfAndroidDevice "+mac;
                respReference = new SyveRioApiResponse();
                SyveRioApiError error = new SyveRioApiError(10004,"No mac address available");
                handleUploadError(error,"No mac address available",serverUpload);
                
            }
        }
        
        return respReference;
    }

    /**
     * Validates a file row and fills in what it lacks, returning the same object or null. Only
     * rows with an alternate path qualify, and that path becomes the read path. The file must
     * exist; a non-positive stored size is replaced by the real length and anything under 16,384
     * bytes is rejected. The modified time, a missing signature (also saved to the DAO) and a
     * missing taken date are filled, and the signature must match a media library item, whose name
     * becomes the file name.
     */
    private ServerUpload findUpload(String logid,ServerUpload upload) {
        
        String signature,path;
        long  fileid = upload.getFileId();
        ServerUpload rc=upload;
        String message;
        
        if (upload.getAltFilePath()!=null) {
            if (fileid!=-1) {
                
                path = upload.getAltFilePath();
            } else {
                path = upload.getAltFilePath();
            }
            upload.setPath(path);
            if (upload.getMac()==null) {
                // A missing mac is replaced with this device's mac, which doUpload requires to be
                // non-empty.
                upload.setMac(SyveRioAndroidUtils.getMacAddressOfAndroidDevice(icb.getContext()));
            }
            message = "file: "+path+", size: "+upload.getFileSize();
            
            AndroidFile ifile = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext,path,false);
            if (!ifile.exists()) {
                Log.e(TAG, "file doesn't exist");
                rc=null;
                return rc;
            }
            if (upload.getFileSize()<=0){

                int fsize = (int) ifile.length();
                upload.setFileSize( fsize );
                message="New recomputed file size:"+fsize;
                // Example: a row stored with size 0 whose file is 10,000 bytes gets size 10,000
                // and is then rejected.
                if (fsize<16384) {
                    Log.e(UploadThread.TAG,"File too small: "+fsize);
                    rc=null;
                    return rc;
                }
                
            }
            
            // Stored in seconds; lastModified is in milliseconds.
            upload.setDateModified( ifile.lastModified() / 1000L );
            if (upload.getSignature() == null) {
                try {
                signature = MediaFileInfo.computeFileSignature(ifile.openInputStream() , 262144L);
                } catch (Exception e) {
                    Log.e(logid, "Unable to compute file signature on first 64k");
                    e.printStackTrace();
                    rc = null;
                    return rc;
                } 
                message = "file signature: "+signature;
                upload.setSignature(signature);
                serverUploadDao.setSignature(  upload.getRowId(), upload.getSignature() );
                
            }
            
            if (upload.getDateTaken() == 0L)
            {
          upload.setDateTaken( ExifUtils.getDateTakenMillis(path) / 1000L );
              // dates before 1990-01-01 are treated as unknown
              if (upload.getDateTaken() < 631152000L )
              {
            upload.setDateTaken( 0L );
              }
            }
            
            MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
            MediaItem mediaItem = mediaLib.getLocalItem(upload.getSignature());
            // A null result here makes checkForPendingUploads delete the row.
            if (mediaItem==null) {
                Log.e(TAG, "Item  not in database, delete.");
                rc=null;
            } else {
                message = "Using mediaItem name: "+mediaItem.getName();
                upload.setFileName(mediaItem.getName());
                Log.i(logid, "findUpload: " +
                        "filename="+upload.getFileName()+
                        " size="+upload.getFileSize()+
                        " modified="+upload.getDateModified()+
                        " signature="+upload.getSignature()+
                        "\n     fileId="+upload.getFileId()+
                        " uploadType="+upload.getUploadType() +
                        " priority="+upload.getPriority()+
                        " altPath="+upload.getAltFilePath());

            }
            
        } else rc = null;
        
        return rc;
    }
    
    /**
     * Returns the next queue row, or null, and sets rxInfo's status code along the way. A row is
     * fetched, passing the listener's exclusion list, only when the pause state is 0 and neither a
     * wifi transfer device nor a card transfer is active; those blocks set -18, -17, or -11 or -12
     * by pause state. With the server unreachable, a found row is held back with -12 and upsync
     * marked pending. An empty queue clears pending and sets -11 when wifi-only mode is on a
     * mobile network, else 0.
     */
    private Upload getNextPieceOfWork(String logid) {
        Upload rc=null;
        String message;
        boolean syverioCardConnected = ConnectivityTask.isWifiTransferDeviceConnected(icb.getContext());
        boolean isCardXfer = ConnectivityTask.isCardTransferInProgress();
        if (icb.getPausedState()==0 && !syverioCardConnected && !isCardXfer) {
            rc = serverUploadDao.getNextUpload(icb.determineListOfExcludes());
            if (!ConnectivityTask.isServerAccessible()) {
                if (rc!=null) {
                    SyveRioAndroid.xferStatus.upsync.pending=true;
                }
                rc=null;
                rxInfo.setStatusCode(-12);
            } else if (rc==null) {
                
                SyveRioAndroid.xferStatus.upsync.pending=false;
                if (SyveRioAndroid.getEnableWifiOnly() && ConnectivityTask.isConnectedMobileNetwork()) {
                    rxInfo.setStatusCode(-11);
                } else {
                    rxInfo.setStatusCode(0);
                }
            } else {
                rxInfo.setStatusCode(0);
            }
        } else {
            if (syverioCardConnected) {
                rxInfo.setStatusCode(-18);
            } else if (isCardXfer)  {
              rxInfo.setStatusCode(-17);
            } else {
                if (icb.getPausedState()==-11) {
                    rxInfo.setStatusCode(-11);
                } else {
                    rxInfo.setStatusCode(-12);
                    
                }
            }
        }
        String uploadInfo=null;
        if (rc!=null) {
            uploadInfo = rc.toString();
        }
        message = "getNextPieceOfWork() "+uploadInfo+NOTIF;
    
        return rc;
    }
    
    /**
     * Runs one step of the queue and returns whether the caller should keep looping. With no
     * active upload it pulls rows until one is usable, deleting rows findUpload rejects and rows
     * whose file is missing or empty; a geo or reverse-geo row ends the search without becoming
     * the active upload. The chosen row goes through doUpload: a null result deletes it, a pause
     * state of 4 or an interrupt just asks for another pass, and otherwise the response decides
     * between retry, stop and removal.
     */
    protected boolean checkForPendingUploads(String tag, Upload activeUpload) {
      boolean repeatCallFlag = false;

    final String logTag = tag;
    if (serverUploadDao == null) {
      //Nothing added to queue. All done, clean up service and return.
      repeatCallFlag = false;
    } else {
      if (activeUpload == null) {
        //No Upload is active so find the next one.
        Upload work;
        while (true) {
          work = getNextPieceOfWork(logTag);
          // An empty or blocked queue ends the step with false.
          if (work == null) return false;
          if ((work.getUploadType() == IServerUploadDao.TYPE_GEO) ||
                  (work.getUploadType() == IServerUploadDao.TYPE_REV_GEO))
          {
              break;
          } 

          //We got a potential upload, see if it's available for retrieval.
          ServerUpload serverUpload = (ServerUpload) work;
          activeUpload = findUpload(logTag, serverUpload);
          
          if (activeUpload == null) {
            //The image is no longer available in the DB so delete this row
            Log.e(logTag, "File"+dumpUploadDetails(serverUpload)+ ") not found in the MediaStore. Removing this upload from the work queue.");
            serverUploadDao.deleteUploadByRow(serverUpload.getRowId());
          } else {
            String message = "File"+dumpUploadDetails(serverUpload)+") next in line for upload "+activeUpload.getSignature()+" "+activeUpload.getFileName();
            // make sure the file is still there
            AndroidFile ifile = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext,activeUpload.getPath(),false);
            boolean fileExists = ifile.exists();
            // Only a file that exists with a nonzero length is kept; otherwise the row is deleted
            // below.
            if (!(!fileExists || ifile.length() == 0)) {
              // A stored size that differs from the real length is corrected on the row object
              // before upload, so a stored 1,000,000 against a real 1,000,400 becomes 1,000,400.
              if (ifile.length() != activeUpload.getFileSize()) {
                message = "ERROR-MISMATCH sizes: Real file size == "+ifile.length()+", stored size= "+activeUpload.getFileSize();
                activeUpload.setFileSize((int)ifile.length());
              }
              break;
            }
            Log.e(logTag, "File"+dumpUploadDetails(serverUpload)+ ") " + ((!fileExists) ? "not found" : ("too small "+ifile.length())) + " Removing this upload from the work queue.");
            //Remove this upload from the work queue    
            serverUploadDao.deleteUploadByRow(serverUpload.getRowId());
          }
        }
      } 
      if (activeUpload != null) {
        ISyveRioApiResponse respReference;
        respReference = doUpload(logTag,  activeUpload);
        if( respReference == null )
          {
            deleteUpload(activeUpload);
            repeatCallFlag = true;
          }
        else
          {
            ServerUpload serverUpload  = (ServerUpload) activeUpload;
            int pausedState = icb.getPausedState();
            if (pausedState!=4 && !interruptUpload) {
                if (respReference.hasError()) {
                    SyveRioApiError error = respReference.getError();
                    // The three local codes are retried on the next pass without notifying the
                    // listener or touching the retry count.
                    if( ( error.getErrorCode() == DC_IO_FAILURE ) ||
                        ( error.getErrorCode() == DC_FILE_CHANGED ) ||
                        ( error.getErrorCode() == DC_CANT_ACQUIRE_MD5_FOR_OFFSET_1 ) )
                      {
                        repeatCallFlag = true;
                      }
                    else
                      {
                        icb.uploadError();
                        // An unrecoverable error stops the loop by returning false.
                        if (icb.getApiService().isUnrecoverableError(error)) {
                            Log.e(logTag, "Unrecoverable error: " + error.getErrorMessage()+" code "+error.getErrorCode());
                            repeatCallFlag = false;
                        } else {
                            // Recoverable errors update the stored retry count and mark the file
                            // as errored before the row is tried again.
                            checkRetryCountPostFailedUpload(serverUpload.getRowId(), serverUpload.getEncodedFileId(), serverUpload.getProfileId(), serverUpload.getUploadType(), error.getErrorCode());
                            //Recoverable error, retry this one again.
                            repeatCallFlag = true;
                        }
                      }
                } else {
                  // Completed rows are counted toward the run totals and removed from the queue;
                  // incomplete ones stay for the next pass.
                  if( activeUpload.isComplete() )
                    {
                      uploadFileCount++;
                      uploadFileBytes += activeUpload.getFileSize();
                      serverUploadDao.deleteUploadByRow(serverUpload.getRowId());
                      //Check for more files to upload.
                      repeatCallFlag = true;
                    }
                  else
                    {
                      repeatCallFlag = true;
                    }
                }
            } 
            else
              {
                repeatCallFlag = true;
              }
          }

      } else {
        //No more pending uploads.
        if (repeatCallFlag == false) {
          //Nothing added to queue. All done, clean up service and return.
          repeatCallFlag = false;
        } else {
          repeatCallFlag = false;
          if (serverUploadDao != null) {
              icb.onSessionComplete(true,rxInfo);
              startedUploading=false;
          }
        }
      }
    }
    return repeatCallFlag;
    }
    
    
    /**
     * True from onSessionStart until the session ends, so the start callback fires once per
     * session.
     */
    private boolean startedUploading=false;
    /**
     * Earliest time, in milliseconds, a reverse-geocode lookup may run without sleeping.
     */
    long lastReverseGeo=0L;
    /**
     * Starts or continues a session and runs one queue step. The first row found while idle marks
     * upsync active, creates a fresh rxInfo and calls onSessionStart. File rows are validated with
     * findUpload first; a null result is passed on, which makes checkForPendingUploads search the
     * queue itself. When no row is available, including when paused or the server is unreachable,
     * the session is closed with onSessionComplete.
     */
    private boolean checkForNextUploadInQueue(String logid) {
        boolean rc=false;
        Upload nextInLine = getNextPieceOfWork(logid);
        if (nextInLine!=null) {
            if (!startedUploading) {
                SyveRioAndroid.xferStatus.upsync.active=true;
                rxInfo=new RxUploadInfo();
                icb.onSessionStart(rxInfo);
            }
            startedUploading=true;
            if ((nextInLine.getUploadType() != IServerUploadDao.TYPE_GEO) &&
                (nextInLine.getUploadType() != IServerUploadDao.TYPE_REV_GEO))
            {
                ServerUpload serverUpload = (ServerUpload) nextInLine;
                nextInLine = findUpload(logid,serverUpload);
            }
            rc = checkForPendingUploads(logid,nextInLine);
            if (rc) {
                SyveRioAndroid.xferStatus.upsync.pending=true;
            }
        } else {
            
            SyveRioAndroid.xferStatus.upsync.active=false;
            rc=false;
            startedUploading=false;
            icb.onSessionComplete(true,rxInfo);
        }
        
        return rc;
    }

    
    /**
     * Entry point of the thread. It requires the listener, builds the watchdog and opens the DAO,
     * then either schedules a wakeup when the server is unreachable or, if work exists, holds CPU
     * and Wi-Fi locks while looping over the queue. After a run that completed rows it updates the
     * stored batch stats and triggers follow-up work. The finally block tells the listener the
     * thread is exiting and closes the DAO.
     */
    @Override
    public void run() {
        long start = System.currentTimeMillis();
        tagId();
      
        if (icb==null)
            throw new IllegalArgumentException("Listener not setup");

        // The watchdog handler posts to the main Looper, because this thread never runs its own
        // loop. Looper.prepare may be called only once per thread.
        Looper.prepare();
        mThreadWatcher = new Handler(Looper.getMainLooper());
        // Runs on the main thread when a chunk pass overruns: it interrupts this upload through
        // the overridden interrupt and tracks an event with the run's row count and bytes, plus
        // bytes divided by 1000.
        threadWatcherTask = new Runnable() {
          @Override
          public void run() {
            Log.i(TAG,"Uploader task timeout - interrupting");
            
            UploadThread.this.interrupt();
            JSONObject properties = new JSONObject();
            try {
              properties.put("count", uploadFileCount);
              properties.put("type", "thread watcher");
              properties.put("Num Items", uploadFileCount);
              properties.put("Size", uploadFileBytes);
              properties.put("Size KB", uploadFileBytes/1000L);
              properties.put("error", "thread watcher");
            } catch (JSONException e) {
            }
            SyveRioAndroid.mixPanel.track("Upload Interrupted", properties);
          }};
              
        // A new DAO for each run; it is closed in the finally block.
        serverUploadDao = new SqlServerUploadDao();
        serverUploadDao.initialize(icb.getContext());
        try {
        // With the server unreachable nothing is attempted; a wakeup is scheduled and the finally
        // block still runs.
        if (!ConnectivityTask.isServerAccessible()) {
            tagId();

            icb.scheduleServiceWakeup();
            return;
        }
        // Checked first so the locks are taken only when there is work; the row itself is fetched
        // again by checkForNextUploadInQueue.
        Upload firstWork = getNextPieceOfWork(tagId());
        if (firstWork !=null) {
            tagId();
            start = System.currentTimeMillis();
            uploadFileCount=0;
            uploadFileBytes=0;
            // CPU lock then Wi-Fi lock, released in reverse order after the loop.
            icb.acquireLock(LockManager.LOCK_TYPE_CPU);
            icb.acquireLock(LockManager.LOCK_TYPE_WIFI);
            while (checkForNextUploadInQueue(tagId() )) {
                // Cleared after each step, so an interrupt already handled inside that step does
                // not end the loop.
                interruptUpload=false;
                // Wi-Fi-only mode on a mobile network ends the run even with work left.
                if (SyveRioAndroid.getEnableWifiOnly() && ConnectivityTask.isConnectedMobileNetwork()) {
                    break;
                }
                if (interruptUpload)  {
                    break;
                }
            }
            icb.releaseLock(LockManager.LOCK_TYPE_WIFI);
            icb.releaseLock(LockManager.LOCK_TYPE_CPU);
            // Stats are kept only for runs that completed at least one row.
            if (uploadFileCount>0) {
                SharedPreferences mPrefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                // Totals not yet reported accumulate in the "syverio" preferences across runs.
                int unsent_numBatches = mPrefs.getInt("numBatches", 0);
                int unsent_numItems = mPrefs.getInt("numItems", 0);
                long unsent_szFileBytes = mPrefs.getLong("fileBytes", 0);
                long unsent_runtime = mPrefs.getLong("runtime", 0);
                long unsent_lastbatch = mPrefs.getLong("lastbatchsent", 0);
                
                unsent_numBatches++;
                long dateDiff            = System.currentTimeMillis() - start;
                unsent_numItems+=uploadFileCount;
                unsent_szFileBytes+=uploadFileBytes;
                unsent_runtime+=dateDiff;
                
                // report the accumulated stats at most once a day
                if ((unsent_lastbatch + (1000L * 60 * 60 * 24)) < System.currentTimeMillis()) {
                    // With no earlier report lastbatchsent is 0, so the first run with uploads
                    // reports at once; later ones report once 86,400,000 ms have passed.
                    JSONObject props = new JSONObject();
                    try {
                        props.put("report period", (System.currentTimeMillis()-unsent_lastbatch));
                        props.put("num batches", unsent_numBatches );
                        props.put("num items", unsent_numItems );
                        props.put("size", unsent_szFileBytes );
                        props.put("size kb", unsent_szFileBytes/1024 );
                        props.put("runtime (secs)", String.valueOf(unsent_runtime/1000));
                    } catch (JSONException ignore) {}
                    SyveRioAndroid.mixPanel.trackUploadCompleteBatch(null, uploadFileCount, props );
                    unsent_lastbatch=System.currentTimeMillis();
                    // After a report the totals restart from zero; otherwise the grown totals are
                    // written back for the next run.
                    unsent_numBatches=unsent_numItems=0;
                    unsent_szFileBytes=0;
                    unsent_runtime=0;
                }
                AppRater.uploadPhoto();
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putInt("numBatches", unsent_numBatches);
                edit.putInt("numItems", unsent_numItems);
                edit.putLong("fileBytes", unsent_szFileBytes);
                edit.putLong("szFileKBytes", unsent_szFileBytes/1024L);
                edit.putLong("runtime", unsent_runtime);
                edit.putLong("lastbatchsent", unsent_lastbatch);
                // apply commits the edits in memory and writes them to storage asynchronously.
                edit.apply();
                tagId();
                SyveRioAndroid.doPushPull(0x01);
                Intent intent = new Intent("com.syverio.android.mobi.CHECK_CACHE_SIZE");
                // sendBroadcastSync dispatches to any matching local receivers on this thread
                // before returning.
                LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcastSync(intent);
            }
            
        }
            } finally {
                // Runs on every exit from the try block, including the early return when the
                // server is unreachable.
                icb.onThreadExit();
                
                serverUploadDao.close();
                tagId();
                Log.i(tagId(), "terminate");
            }
    }
    
}
