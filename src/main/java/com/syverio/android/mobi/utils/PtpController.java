/*
 * Drives a device over PTP through the native bsptp library, using an int instance handle. init
 * allocates the handle and sets it up for one of the manufacturer constants, open or connect then
 * reach a device, and discover, getNumFiles, getFiles and transferFile work on it. close releases
 * the handle and zeroes it. Most calls return -1 or null when the library did not load.
 */
package com.syverio.android.mobi.utils;

import android.util.Log;

import java.util.List;

public class PtpController {
    public static final String TAG = "PtpController";
    
    /**
     * Manufacturer ids that init passes on to the native side.
     */
    public static final int NIKON      = 1;
    public static final int CANON      = 2;
    public static final int SONY       = 3;
    public static final int OLYMPUS    = 4;
    public static final int PENTAX     = 5;
    public static final int FUJI       = 6;
    public static final int PANASONIC  = 7;
    public static final int RICOH      = 8;

    /** false when libbsptp is absent: then no camera is found (connect, open and listing fail, discover finds none). */
    static boolean loaded;

    static {
        try {
            System.loadLibrary("bsptp");
            loaded = true;
        }
        catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Unable to load library");
        }
    }
    
    protected boolean open = false;
    /**
     * Native handle: it is 0 before init, after close, when the library never loaded, or when
     * allocation failed.
     */
    protected int instance;
    
    public void init(int manufacturerId) throws IllegalStateException {
        if (!loaded) return;
        instance = allocN();
        // A zero handle from the native allocator means allocation failed, so init throws instead
        // of initialising it.
        if (instance == 0) {
            throw new IllegalStateException ("Unable to alloc instance");
        }
        initN(instance, manufacturerId);
    }
    
    public void close() {
        if (!loaded) return;
        // closeN runs before freeN on the same handle, and the field is zeroed afterwards so the
        // released value is not kept.
        closeN(instance);
        freeN(instance);
        instance = 0;
    }
    
    public int open() {
        return loaded ? openN(instance) : -1;
    }
    
    public String discover() {
        return loaded ? discoverN(instance) : null;
    }
    
    public int connect(String ipAddr, int port) {
        return loaded ? connectN(instance, ipAddr, port) : -1;
    }
    
    public Object getDeviceInfo() {
        return getDeviceInfoN(instance);
    }
    
    public int getNumFiles(int imageFormat) {
        return loaded ? getNumFilesN(instance, imageFormat) : -1;
    }
    
    /**
     * The caller's list of PtpFileEntry objects is handed to the native side, and the int result
     * is returned unchanged, or -1 without the library.
     */
    public int getFiles(int imageFormat, List<PtpFileEntry> fileList) {
        return loaded ? getFilesN(instance, imageFormat, fileList) : -1;
    }
    
    public int transferFile(int imageFd, String destDir) {
        return transferFileN(instance, imageFd, destDir);
    }
    
    private native int allocN();
    private native void initN(int instance, int manufacturerId);
    private native void closeN(int instance);
    private native void freeN(int instance);
    private native int openN(int instance);
    private native String discoverN(int instance);
    private native int connectN(int instance, String ipAddr, int port);
    private native Object getDeviceInfoN(int instance);
    private native int getNumFilesN(int instance, int imageFormat);
    private native int getFilesN(int instance, int imageFormat, List fileList);
    private native int transferFileN(int instance, int imageFd, String destDir);
}
