/*
 * Callback reporting success, or failure with a file name and a directory number.
 */
package com.syverio.android.mobi.utils;

public interface PermissionCallback {
    public void onSuccess();
    public void onFailed(String filename, int whichdir);
}
