package com.syverio.android.mobi.camera;

import java.io.Serializable;

/**
 * An instance of a file found in a camera's filesystem.
 *
 */
public class CameraFile implements Serializable {
    /**
     * change if data members change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Full path to the file.
     */
    public String path;

    /**
     * Size of the file.
     */
    public long size;

    /**
     * The camera filename.
     */
    public String name;

    /**
     * Date of the file.
     */
    public long date;

    /**
     * Simple signature of the file.
     */
    public String simpleSig;

    /**
     * Leaves simpleSig null, so readers of that field must allow for null. size and date are
     * adjacent longs, and swapping them still compiles.
     */
    public CameraFile(String path, String name, long size, long date) {
        this.path = path;
        this.size = size;
        this.name = name;
        this.date = date;
    }

    /**
     * Argument order is path, name, size, date, which differs from the order the fields are
     * declared in.
     */
    public CameraFile(String path, String name, long size, long date, String simpleSig) {
        this.path = path;
        this.size = size;
        this.name = name;
        this.date = date;
        this.simpleSig = simpleSig;
    }

    /**
     * simpleSig is left out of this text.
     */
    @Override
    public String toString() {
        return "Name:" + this.name + " path=" + this.path + " sz:" + this.size + " date:" + this.date;
    }
}
