/*
 * Declares how a bitmap is produced for a view. Implementations open a buffered stream for a path,
 * decode a media item with a rotation matrix or build a bitmap sized to the view with retries, and
 * report a midpoint. A load can be cancelled.
 */
package com.syverio.android.mobi.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;

import com.syverio.android.mobi.domain.MediaItem;

import java.io.BufferedInputStream;

public interface IBitmapGenerator  {
    
    public BufferedInputStream setupInputStream(String path);
    
    public Bitmap getBitmap(View view,
            MediaItem mediaItem,
            Matrix rotateMatrix,
            boolean reuse);

    public Bitmap createOrGetBitmap(View view,
            boolean showDeletion,
            BitmapFactory.Options bitmapOptions,
            int maxRetries,
            float viewWidth,
            float viewHeight);
    
    PointF getMidPoint();
    
    public void cancel();

}
