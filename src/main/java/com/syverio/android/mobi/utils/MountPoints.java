/*
 * Looks up mount points through the native eyefiutils library, which is loaded once when the class
 * initialises. getMountPoints returns the native array, or null when the library failed to load or
 * the native method cannot be linked, so callers must handle null.
 */
package com.syverio.android.mobi.utils;

import android.util.Log;

public class MountPoints {
    static boolean native_init = false;

    static {
        try {
            System.loadLibrary("eyefiutils");
            native_init = true;
        }
        catch (UnsatisfiedLinkError e) {
            Log.e("Exif", "Unable to load library");
            native_init = false;
            e.printStackTrace();
        }
    }


    private native String[] getMountPointsN(String fileSystemType);
    
    public String[] getMountPoints(String fileSystemType) {
        String[] rtn = null;
        if (native_init) {
            try {
                rtn = getMountPointsN(fileSystemType);
            }
            catch (UnsatisfiedLinkError ule) {
                Log.e("MountPoints", "Unable to access lib to get mount points");
            }
        }
        return rtn;
    }

}
