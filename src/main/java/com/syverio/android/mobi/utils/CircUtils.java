package com.syverio.android.mobi.utils;

import android.content.Context;

import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.MediaCache;

public class CircUtils {

  /**
   * Creates a media cache that uses the storage's view cache directory.
   *
   * @param context the context
   * @return the media cache instance
   */
  public static MediaCache getMediaCache(Context context) {
    // Each call builds a new instance; nothing is shared between callers.
    MediaCache mediaCache = new MediaCache(context);
    SyveRioStorage st = SyveRioStorage.getInstance(context);
    mediaCache.setCacheDir(st.getViewCacheDir());
    return mediaCache;
  }
}
