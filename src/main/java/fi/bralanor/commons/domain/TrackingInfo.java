/*
 * Plain mutable holder of one tracking record: profile, encoded file id, upload flag and time, and
 * media type.
 */
package fi.bralanor.commons.domain;

public class TrackingInfo {

    public String mac;
    public String profileName;
    public long profileId;
    public long encodedFileId;
    public boolean uploaded;
    public long uploadDate;
    public int mediaType;

}
