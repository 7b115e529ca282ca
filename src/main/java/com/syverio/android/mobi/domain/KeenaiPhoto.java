/*
 * Holds an original-image reference, a thumbnail reference and a Rect size; toString prints the
 * width and height, so size must be non-null when it is called.
 */
package com.syverio.android.mobi.domain;

import android.graphics.Rect;

public class KeenaiPhoto {

    public String origImage;
    public String thumb;

    public Rect size;

    public KeenaiPhoto(String orig, String thumb, Rect size) {
        this.origImage = orig;
        this.thumb = thumb;
        this.size = size;
    }

    @Override
    public String toString() {
        return "orig: " + origImage + ", thumb: " + thumb + ", size: " + size.width() + " X " + size.height();
    }
}
