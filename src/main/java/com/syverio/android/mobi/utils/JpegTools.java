/*
 * Rotates and crops JPEG files through native methods, which are only called once both native
 * libraries loaded during class initialization. If loading failed, each public wrapper returns -99
 * without touching native code.
 */
package com.syverio.android.mobi.utils;

import android.util.Log;

public class JpegTools {
    /**
     * Set true only after both loadLibrary calls succeed; a failure on either one leaves it false.
     */
    static boolean native_init = false;
    
    static {
        try {
            System.loadLibrary("jpeg");
            System.loadLibrary("jpegtools");
            native_init = true;
        } catch (final UnsatisfiedLinkError e) {
            Log.e("Exif", "Unable to load library");
            native_init = false;
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the instance, so calls through one JpegTools object run one at a time.
     */
    public synchronized int rotate(final String fileName, final String dest, final int degrees) {
        if (native_init) {
            return rotateN(fileName, dest, degrees);
        } else {
            return -99;
        }
    }

    private native int rotateN(String fileName, String dest, int degrees);

    public synchronized int crop(final String fileName, final String dest, final String cropSpec) {
        if (native_init) {
            return cropN(fileName, dest, cropSpec);
        } else {
            return -99;
        }
    }

    private native int cropN(String fileName, String dest, String cropSpec);

}
