package com.dorritix.util;

/**
 * Reports how far a long conversion has got.
 */
public interface OnProgressListener {
    void onProgress(double progress);
}
