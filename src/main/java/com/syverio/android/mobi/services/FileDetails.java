/*
 * Plain mutable holder for a file's ids, coordinates, name, caption and address; toString prints
 * only fileId, genId and caption.
 */
package com.syverio.android.mobi.services;

public class FileDetails {
    public long mFileId;
    public long mGenId;
    public double mLatidude;
    public double mLongitude;
    public String mName;
    public String mCaption;
    public String mAddress;

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("fileId=").append(mFileId).append(" genId=").append(mGenId).append(" caption=").append(mCaption);
        return buff.toString();
    }

}
