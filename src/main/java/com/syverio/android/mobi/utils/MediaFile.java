/*
 * A File that also carries a MIME type string, set and read by the caller.
 */
package com.syverio.android.mobi.utils;

import java.io.File;

public class MediaFile extends File {

    private static final long serialVersionUID = 1L;

    public MediaFile(File fileDirectory, String path) {
        super(fileDirectory, path);
    }

    public MediaFile(String fileDirectory) {
        super(fileDirectory);
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Hashing and equality come from File alone, so two instances with the same path but different
     * MIME types compare equal.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    private String mimeType;

}
