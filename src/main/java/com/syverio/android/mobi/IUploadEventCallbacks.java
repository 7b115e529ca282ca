/*
 * Declares notifications from two sources, the card-upload receiver service and the shared media
 * uploader service. Each source reports its start, stop, error and session completion, plus
 * per-upload start, progress, finish and interruption events that carry an RxUploadInfo. The
 * receiver also reports queued media, card arrival and loss, body start and alternate-image
 * completion.
 */
package com.syverio.android.mobi;

/**
 * Card-upload receiver and Shared Media Uploader event notifications 
 */
public interface IUploadEventCallbacks {
    public void onMediaQueued();
    public void onCardAvailable(int status, String tag);
    public void onCardGone();
    public void onReceiverServiceStart();
    public void onReceiverServiceStop();
    public void onReceiverServiceUploadSessionComplete();
    public void onReceiverServiceError();
    public void onReceiverServiceStartUpload(RxUploadInfo uploadInfo);
    public void onReceiverServiceProgressUpload(RxUploadInfo uploadInfo);
    public void onReceiverServiceFinishUpload(RxUploadInfo uploadInfo);
    public void onReceiverServiceStartBody(RxUploadInfo uploadInfo);
    public void onReceiverServiceAltImageComplete(RxUploadInfo uploadInfo);
    public void onReceiverServiceInterruptedUpload(RxUploadInfo uploadInfo);

    public void onUploaderServiceStart();
    public void onUploaderServiceStop();
    /**
     * Uploader session events carry an int profile, while the receiver's session-complete event
     * takes no argument.
     */
    public void onUploaderServiceUploadSessionStart(int profile);
    public void onUploaderServiceUploadSessionComplete(int profile);
    public void onUploaderServiceError();
    public void onUploaderServiceStartUpload(RxUploadInfo uploadInfo);
    public void onUploaderServiceProgressUpload(RxUploadInfo uploadInfo);
    public void onUploaderServiceFinishUpload(RxUploadInfo uploadInfo);
    public void onUploaderServiceInterruptedUpload(RxUploadInfo uploadInfo);

}
