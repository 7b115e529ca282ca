/*
 * Declares what an upload worker needs from its host: a Context, the API service and a way to
 * clear it, a list of integer excludes, wakeup scheduling, locks keyed by an int type, a paused
 * state and an upload-continue callback. It also receives progress events for sessions and single
 * uploads, including an update variant that carries an API error, plus thread-exit and error
 * notices.
 */
package com.syverio.android.mobi.services;

import android.content.Context;

import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.domain.ServerUpload;
import com.syverio.android.mobi.domain.Upload;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.IUploadContinueCallback;

import java.util.List;

public interface IUploaderListener {
    List<Integer> determineListOfExcludes();

    public Context getContext();

    public ISyveRioService getApiService();

    public void clearApiService();

    public void scheduleServiceWakeup();

    public void onThreadExit();

    public IUploadContinueCallback getUploadContinueCallback();

    public void acquireLock(int type);
    public void releaseLock(int type);

    public void setPausedState(int paused);
    public int getPausedState();

    public void onUploadStateChange(int state, RxUploadInfo info);


    public boolean waitToWork(Upload up);

    void onSessionComplete(boolean success, RxUploadInfo rxUploadInfo);

    void onSessionStart(RxUploadInfo rxUploadInfo);

    void onStartUpload(ServerUpload serverUpload, RxUploadInfo rxUploadInfo);

    void onUploadComplete(ServerUpload abstractUpload, RxUploadInfo rxUploadInfo);

    void onUploadUpdate(ServerUpload serverUpload, RxUploadInfo rxUploadInfo);
    void onUploadUpdate(ServerUpload serverUpload, SyveRioApiError err, RxUploadInfo rxUploadInfo);

    public void uploadError();

}
