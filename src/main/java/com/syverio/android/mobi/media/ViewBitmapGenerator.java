/*
 * Bitmap generator that passes every call to BitmapGenerator, except that createOrGetBitmap()
 * forces its boolean argument to false.
 */
package com.syverio.android.mobi.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;

import com.syverio.android.mobi.domain.MediaItem;

import java.io.BufferedInputStream;

public class ViewBitmapGenerator extends BitmapGenerator {
    String TAG;

    public ViewBitmapGenerator(Context context, String TAG, MediaItem mediaItem, String url, float width, float height) {
        super(context, TAG, mediaItem, url, width, height);
    }

    public synchronized void cancel() {
        super.cancel();
    }

    public synchronized BufferedInputStream setupInputStream(String url) {
        return super.setupInputStream(url);
    }

    // never allows a thumbnail to be used
    public Bitmap createOrGetBitmap(View vo, boolean b, BitmapFactory.Options bfo, int max, float width, float height) {
        // Whatever b holds, false is passed to the superclass.
        return super.createOrGetBitmap(vo, false, bfo, max, width, height);
    }

    public Bitmap getBitmap(View vo, MediaItem mediaItem, Matrix matrix, boolean addImage) {
        return super.getBitmap(vo, mediaItem, matrix, addImage);
    }
}
