/*
 * Lets a ServerUpload travel between Android components as a Parcelable, carrying only its file
 * id, path, file name, mime type and alternate path. Other fields come back as the ServerUpload
 * constructor defaults.
 */
package com.syverio.android.mobi.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareDetails extends ServerUpload implements android.os.Parcelable {
    public ShareDetails() {
    }
    
    public ShareDetails(Parcel in) {
        readFromParcel(in);
    }
    
    public boolean isShareable() {
        return isPhoto() || isVideo();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // The write order must match readFromParcel exactly: long, string, string, int, string.
        dest.writeLong(getFileId());
        dest.writeString(getPath());
        dest.writeString(getFileName());
        dest.writeInt(getMimeType());
        dest.writeString(getAltFilePath());
    }

    private void readFromParcel(Parcel in) {
        setFileId(in.readLong());
        setPath(in.readString());
        setFileName(in.readString());
        setMimeType(in.readInt());
        setAltFilePath(in.readString());
    }
	

    public static final Parcelable.Creator<ShareDetails> CREATOR = new Parcelable.Creator<ShareDetails>() {
        public ShareDetails createFromParcel(Parcel in) {
            return new ShareDetails(in);
        }
 
        public ShareDetails[] newArray(int size) {
            return new ShareDetails[size];
        }
    };
}
