/*
 * Base for upload progress listeners: it ties one Upload to a report interval and leaves
 * statusReport, which receives the number of bytes sent, to subclasses.
 */
package com.syverio.android.mobi.domain;

public abstract class UploadStatusCallback {

    protected int reportInterval;

    protected Upload upload;

    public UploadStatusCallback(Upload upload, int interval) {
        this.upload = upload;
        setReportInterval(interval);
    }

    public UploadStatusCallback(Upload upload) {
        this(upload, 0);
    }

    public void setReportInterval(int newInterval) {
        // Zero is replaced by the default of 2000; negative values are kept as given.
        if ( newInterval == 0 )
            reportInterval = 2000;
        else
            reportInterval = newInterval;
    }

    public abstract void statusReport(long bytesSent);

}
