/*
 * Holds one status update for display: a headline, three status lines, a progress value, a
 * thumbnail path, an encoded file id and an update-thumbnail byte. It can be copied with clone or
 * passed through a Parcel. A new instance has every text field null, progress 0, encodedFileId -1
 * and updateThumb 0. writeToParcel and readFromParcel must keep the same eight-field order.
 */
package com.syverio.android.mobi;

import android.os.Parcel;
import android.os.Parcelable;

public final class StatusMsg implements Parcelable,  Cloneable {
    public String headline,status1, status2, status3;
    public int progress;
    public String thumbpath;
    public long encodedFileId;
    public byte updateThumb;

    public StatusMsg() {
        headline = null;
        status1 = null;
        status2 = null;
        status3 = null;
        progress = 0;
        thumbpath = null;
        encodedFileId = -1;
        updateThumb = 0;
    }

    // make a copy of this status message
    public StatusMsg clone() {
        // Builds the copy through the constructor rather than Object.clone. Because Strings are
        // immutable, copying the text fields or sharing thumbpath gives the same visible result.
        StatusMsg sm = new StatusMsg();
        sm.headline = this.headline != null ? new String(this.headline) : null;
        sm.status1 = this.status1 != null ? new String(this.status1) : null;
        sm.status2 = this.status2 != null ? new String(this.status2) : null;
        sm.status3 = this.status3 != null ? new String(this.status3) : null;
        sm.progress = this.progress;
        sm.thumbpath = this.thumbpath;
        sm.encodedFileId = this.encodedFileId;
        sm.updateThumb = this.updateThumb;
        return sm;
    }

    // recreate StatusMsg from Parcel
    private StatusMsg(Parcel in) {
        // Reads the fields in the order writeToParcel wrote them, ending with the updateThumb
        // byte.
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // flatten StatusMsg instance data to a Parcel
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(headline);
        out.writeString(status1);
        out.writeString(status2);
        out.writeString(status3);
        out.writeInt(progress);
        out.writeString(thumbpath);
        out.writeLong(encodedFileId);
        // Written last as a single byte, so readFromParcel must read it last with readByte to stay
        // aligned.
        out.writeByte(updateThumb);
    }

    // unflatten a Parcel to recreate instance data for a StatusMsg instance
    public void readFromParcel(Parcel in) {
        headline = in.readString();
        status1 = in.readString();
        status2 = in.readString();
        status3 = in.readString();
        progress = in.readInt();
        thumbpath = in.readString();
        encodedFileId = in.readLong();
        updateThumb = in.readByte();
    }

    //   creates StatusMsg instances from a Parcel
    public static final Parcelable.Creator<StatusMsg> CREATOR =
            new Parcelable.Creator<StatusMsg>() {
                @Override
                public StatusMsg createFromParcel(Parcel in) {
                    return new StatusMsg(in);
                }
                @Override
                public StatusMsg[] newArray(int size) {
                    return new StatusMsg[size];
                }
            };
}
