package com.syverio.android.mobi.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.util.Map;

/**
 * Loads bitmaps for views described by an ImageTrack. loadImage works against a caller-supplied
 * map from view to cached object and uses the given decode options.
 */
public interface IImageLoader {


    /**
     *  Attempts to load Bitmap image given the parms.
     * @param cache
     * @param viewTrack holds the list of images, etc.
     * @param alt indicates use of alternate (gives up to ImageLoader)
     */
    boolean loadImage(Map<View, ImageLoader.CacheObj> cache,
                      Long pos,
                      View imgView,
                      ImageTrack viewTrack,
                      boolean alt,
                      BitmapFactory.Options options);
        
    
    
    void post(View imgView, Bitmap bitmap);
    
    boolean addImage(ImageTrack viewTrack, View imgView);

    boolean addImageToCache(ImageTrack viewTrack, View imgView);

    Bitmap getImage(ImageTrack viewTrack);

    void clearList();
    
    void close();
    
}
