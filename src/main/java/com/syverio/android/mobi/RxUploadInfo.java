/*
 * Extends the card library's upload record with Android-side fields (MIME type, notification id,
 * thumbnail path, profile, priority, upload type, transaction status and mixed-mode counters) and
 * makes it Parcelable, so it can be passed in Intents or Bundles. An instance can be built empty,
 * copied from a SyveRioCardUpload, built from an Upload, or rebuilt from a Parcel through CREATOR.
 * writeToParcel and readFromParcel must keep the same field order. Only part of the inherited data
 * is written, so fields such as city, coordinates and signature are not carried across a parcel
 * round trip.
 */
package com.syverio.android.mobi;

import android.os.Parcel;
import android.os.Parcelable;

import com.syverio.android.mobi.domain.StatusNotificationMgr;
import com.syverio.android.mobi.domain.Upload;

import fi.bralanor.card.SyveRioCardUpload;

/**
 * Parcelable extension of the SyveRioCardUpload library class used by the GUI
 * sections of this Android app. Adds some extra items relevant to Android.
 *
 */
public class RxUploadInfo extends SyveRioCardUpload implements Parcelable {
    public String mimeType;             // file/upload/metadata param
    public int notifyId;
    public String thumbpath;
    private long profileId;
    private int priority;
    private int uploadType;
    /**
     * Written in place of an ordinal when transactionStatus is null; real ordinals start at 0, so
     * -1 cannot clash with one.
     */
    private final int UNDEFINED_TRASACTION_STATUS = -1;
    /**
     * Parceled by ordinal, so the writing and reading sides must see the same TransactionStatus
     * constant order.
     */
    public StatusNotificationMgr.TransactionStatus transactionStatus = null;

    public int originalQueueSize = 0;    //   num of original images uploaded or downloaded, applicable to mixed-mode
    public int devresQueueSize = 0;      //   num of devres images uploaded or downloaded, applicable to mixed-mode
    public int isDevRes = 0;             //   applicable to mixed mode: 0 -original, 1 - devres

    public RxUploadInfo() {
        // An empty instance carries file id -1; the copy and Parcel constructors overwrite it.
        setFileId(-1);
    }

    // recreate RxUploadInfo from Parcel
    private RxUploadInfo(Parcel in) {
        // The superclass part comes from its no-argument constructor, then the fields are read in
        // the exact order writeToParcel wrote them.
        readFromParcel(in);
    }

    // constructor to populate RxUploadInfo from SyveRioCardUpload data
    public RxUploadInfo(SyveRioCardUpload cardUpload) {
        // Copies field by field through the setters; mimeType, profileId, priority, uploadType,
        // transactionStatus and the mixed-mode counters are not copied and keep their defaults.
        super();
        setCity(cardUpload.getCity());
        setComplete(cardUpload.isComplete());
        setCountry(cardUpload.getCountry());
        setEventLogPath(cardUpload.getEventLogPath());
        setFileId(cardUpload.getFileId());
        setFileName(cardUpload.getFileName());
        setFileSize(cardUpload.getFileSize());
        setFlags(cardUpload.getFlags());
        setId(cardUpload.getId());
        setInProgress(cardUpload.isInProgress());
        setIntegrityDigest(cardUpload.getIntegrityDigest());
        setLatitude(cardUpload.getLatitude());
        setLongitude(cardUpload.getLongitude());
        setMac(cardUpload.getMac());
        setMediaType(cardUpload.getMediaType());
        setOrientation(cardUpload.getOrientation());
        setPath(cardUpload.getPath());
        setPercent(cardUpload.getPercent());
        setQueuedDestinations(cardUpload.getQueuedDestinations());
        setSignature(cardUpload.getSignature());
        setStartTime(cardUpload.getStartTime());
        setSyncStatus(cardUpload.getSyncStatus());
        setTakenTime(cardUpload.getTakenTime());
        setTransferStartTime(cardUpload.getTransferStartTime());
        setTransferEndTime(cardUpload.getTransferEndTime());
        setStatusCode(cardUpload.getStatusCode());
        setStatusMessage(cardUpload.getStatusMessage());
        String thumbs = cardUpload.getThumbnails();
        // A null thumbnails value leaves thumbpath as it was, which is null for a new instance.
        if (thumbs != null) setThumbpath(thumbs);
        // The upload id is narrowed to int for the notification id, so large ids wrap; for example
        // 4294967301 (2^32 + 5) becomes 5.
        setNotifyId((int) cardUpload.getId());
    }

    // constructor to populate RxUploadInfo from Upload data
    public RxUploadInfo(Upload upload) {
        // Sets only the file id, from the encoded file id, plus media type and path; every other
        // field keeps its default.
        super();
        setFileId(upload.getEncodedFileId());
        setMediaType(upload.getMimeType());
        setPath(upload.getPath());
    }

    /**
     * Builds a one-line summary ending in a newline; a null status, file name or thumbnail path
     * prints as "null".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("RxUploadInfo :: ");
        sb.append("TRstatus:").append(transactionStatus).append(' ');
        sb.append("statusCode:").append(getStatusCode()).append(' ');
        sb.append("file:").append(getFileName()).append(' ');
        sb.append("thumbPath:").append(thumbpath).append('\n');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    // flatten RxUploadInfo instance data to a Parcel
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the parcel format: readFromParcel reads the same 21 values in the same
        // sequence, so a new field must be added at the same position in both methods.
        out.writeLong(getFileId());
        out.writeString(getFileName());
        out.writeString(getPath());
        out.writeString(mimeType);
        out.writeInt(getMediaType());
        out.writeInt(getFileSize());
        out.writeInt(getPercent());
        out.writeInt(notifyId);
        out.writeString(getStatusMessage());
        // The boolean is stored as 1 or 0; the reader treats only 1 as true.
        out.writeInt(isComplete() ? 1 : 0);
        out.writeInt(getStatusCode());
        out.writeString(thumbpath);
        out.writeInt(getFlags());
        out.writeLong(profileId);
        out.writeInt(priority);
        out.writeInt(getOrientation());
        out.writeInt(uploadType);
        // A null status is written as -1; otherwise its ordinal is written, for example 2 for the
        // third constant.
        out.writeInt(transactionStatus != null ? transactionStatus.ordinal() : UNDEFINED_TRASACTION_STATUS);
        out.writeInt(originalQueueSize);
        out.writeInt(devresQueueSize);
        out.writeInt(isDevRes);
    }

    // unflatten a Parcel to recreate instance data for a RxUploadInfo instance
    public void readFromParcel(Parcel in) {
        setFileId(in.readLong());
        setFileName(in.readString());
        setPath(in.readString());
        mimeType = in.readString();
        setMediaType(in.readInt());
        setFileSize(in.readInt());
        setPercent(in.readInt());
        notifyId = in.readInt();
        setStatusMessage(in.readString());
        setComplete((in.readInt() == 1) ? true : false);
        setStatusCode(in.readInt());
        thumbpath = in.readString();
        setFlags(in.readInt());
        profileId = in.readLong();
        priority = in.readInt();
        setOrientation(in.readInt());
        uploadType = in.readInt();
        int trOrdinal = in.readInt();
        // On -1 the field is left unchanged, which is null for an instance built from a Parcel; an
        // ordinal past the end of values() throws ArrayIndexOutOfBoundsException.
        if (trOrdinal != UNDEFINED_TRASACTION_STATUS) {
            this.transactionStatus = StatusNotificationMgr.TransactionStatus.values()[trOrdinal];
        }
        originalQueueSize = in.readInt();
        devresQueueSize = in.readInt();
        isDevRes = in.readInt();
    }

    // creates RxUploadInfo instances from a Parcel
    public static final Parcelable.Creator<RxUploadInfo> CREATOR =
            new Parcelable.Creator<RxUploadInfo>() {
                @Override
                public RxUploadInfo createFromParcel(Parcel in) {
                    // Delegates to the private Parcel constructor, which reads every field in
                    // order.
                    return new RxUploadInfo(in);
                }

                @Override
                public RxUploadInfo[] newArray(int size) {
                    // Returns an array of the requested size with every slot null.
                    return new RxUploadInfo[size];
                }
            };

    public final String getMimeType() {
        return mimeType;
    }

    public final int getNotifyId() {
        return notifyId;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public final String getThumbpath() {
        return thumbpath;
    }

    public final void setThumbpath(String thumbpath) {
        this.thumbpath = thumbpath;
    }

    public final long getProfileId() {
        return profileId;
    }

    public final void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public int getUploadType() {
        return uploadType;
    }

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

}
