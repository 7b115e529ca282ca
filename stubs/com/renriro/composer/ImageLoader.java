package com.renriro.composer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

// Stand-in for the messaging SDK's composer image loader (the SDK's internals aren't served): it renders a view into a bitmap.
public class ImageLoader {
    /** Null while the view has no size. */
    public Bitmap getBitmapFromView(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
