/*
 * Wraps two native image routines from eyefiutils. Each public method returns -1 without calling
 * native code when the library failed to load, and otherwise returns the native result.
 */
package com.syverio.android.mobi.utils;

public class PhotoConversion {
    public static final String TAG = "PhotoConversion";

    static {
        try {
            native_init = true;
            System.loadLibrary("eyefiutils");
        }
        catch (UnsatisfiedLinkError e) {
            native_init = false;
            e.printStackTrace();
        }
    }

    /**
     * Declared without an initializer, so it keeps the value set by the static block above. Adding
     * "= false" here would run after that block and overwrite a successful load.
     */
    static boolean native_init;

    public int nefGetThumb(String src, String dest) {
        int rtn = -1;
        if (native_init) {
            String msg = "Extract from " + src + " to " + dest;
            rtn = nefGetThumbN(src, dest);
        }
        return rtn;
    }

    public int dcraw(String src, String option, String dest) {
        int rtn = -1;
        if (native_init) {
            String msg = "Extract from " + src + " to " + dest;
            rtn = dcrawN(src, option, dest);
        }
        return rtn;
    }

    private native int nefGetThumbN(String src, String dest);
    private native int dcrawN(String src, String option, String dest);

}
