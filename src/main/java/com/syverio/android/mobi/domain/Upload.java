/*
 * Upload record that adds a local path, completion flag, mime type code, upload type, priority,
 * flags, event log path and upsync key to SyveRioServerUpload. The file id held by the base class
 * packs both a file id and a mime type; getFileId and getProviderType unpack them through
 * MimeType, and both return -1 when there is no id.
 */
package com.syverio.android.mobi.domain;

import com.syverio.android.mobi.utils.SyveRioMediaInfo;
import com.syverio.android.mobi.utils.MimeType;

public class Upload extends SyveRioServerUpload {
    private String path;
    private boolean complete = false;
    /**
     * The mime type code starts at 1 and is cast to char before it goes to the SyveRioMediaInfo
     * checks, so only its low 16 bits count there.
     */
    private int mimeType = 1;
    private int uploadType;
    private int priority;
    private int flags;
    private String eventLogPath;
    private String upsyncKey;

    public static final String PHOTO_MIMETYPE_IDENTIFIER = "image";
    public static final String VIDEO_MIMETYPE_IDENTIFIER = "video";

    @Override
    public String toString() {
        char LF = '\n';
        StringBuilder buff = new StringBuilder();
        buff.append("- Upload object -").append(LF);
        buff.append("complete:" + complete).append(LF);
        buff.append("isPhoto:" + isPhoto()).append(LF);
        buff.append("uploadType:" + uploadType).append(LF);
        buff.append("upsyncKey:" + upsyncKey).append(LF);

        return buff.toString();
    }

    public boolean isPhoto() {
        return SyveRioMediaInfo.isPhoto((char)this.mimeType);
    }

    public boolean isVideo() {
        return SyveRioMediaInfo.isVideo((char)this.mimeType);
    }

    public boolean isRAWPhoto(){
        return SyveRioMediaInfo.isRAWPhoto((char)this.mimeType);
    }

    @Override
    public long getFileId() {
        long fileId = super.getFileId();
        // The -1 sentinel from the base class is returned as it is rather than being decoded.
        if (fileId != -1)
            return MimeType.decodeFileId(fileId);
        else
            return -1;
    }

    public long getEncodedFileId() {
        return getFileId();
    }

    public int getProviderType() {
        // Decodes the mime type from the raw base-class id, not from the decoded value that
        // getFileId returns.
        return getFileId() == -1 ? -1 : (int)MimeType.decodeMimeType(super.getFileId());
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getMimeType() {
        return mimeType;
    }

    public void setMimeType(int mimeType) {
        this.mimeType = mimeType;
    }

    public int getUploadType() {
        return uploadType;
    }

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public String getEventLogPath() {
        return eventLogPath;
    }

    @Override
    public void setEventLogPath(String eventLogPath) {
        this.eventLogPath = eventLogPath;
    }

    public String getUpsyncKey() {
        return upsyncKey;
    }

    public void setUpsyncKey(String upsyncKey) {
        this.upsyncKey = upsyncKey;
    }

}
