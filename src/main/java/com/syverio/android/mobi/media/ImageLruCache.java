/*
 * Bitmap-oriented LruCache whose capacity is counted in bytes, with an optional listener that is
 * handed each value leaving the cache.
 */
package com.syverio.android.mobi.media;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageLruCache<K, V> extends LruCache<K, V> {

    public interface EvictListener<V> {
        void onEviction(V bm);
    }
    
    EvictListener<V>  evictListener;

    int lruCacheSize = 1024 * 1024 * 64;

    public ImageLruCache(int maxSize) {
        super(maxSize);
    }

    public void setEvictListener(EvictListener<V> listener) {
        this.evictListener = listener;
    }

    // Measure item size in bytes rather than units which is more practical
    // for a bitmap
    // cache
    @Override
    protected int sizeOf(K key, V val) {
        // The cast means values must be Bitmaps whatever V is declared as, and maxSize becomes a
        // byte budget.
        return ((Bitmap) val).getByteCount();
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, V oldVal, V newValue) {
        // LruCache calls this for evictions, removals and replacements alike, and the evicted flag
        // is not checked, so the listener hears of all of them.
        if (evictListener != null) {
            evictListener.onEviction(oldVal);
        }
    }
    

}
