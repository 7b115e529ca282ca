/*
 * Image loader that keys its cache by file id plus provider type and keeps cache files in the
 * storage's view cache directory. addImage() shows a cached bitmap right away; on a miss it clears
 * the view and queues a request for it.
 */
package com.syverio.android.mobi.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.syverio.android.mobi.activities.UpdateView;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.MediaCache;
import com.syverio.android.mobi.utils.MimeType;

import fi.bralanor.commons.media.MediaItem;

public class OnlineImageLoader extends ImageLoader {
  public static final String TAG = "OnlineImageLoader";

  public OnlineImageLoader(Context ctx, Handler callerHandler, int cacheSize, int workQueueSize) {
    super(ctx, callerHandler, cacheSize, workQueueSize);
  }

  protected MediaCache newMediaCache() {
    MediaCache mc = new MediaCache(context);
    SyveRioStorage efs = SyveRioStorage.getInstance(context);
    mc.setCacheDir(efs.getViewCacheDir());
    return mc;
  }

  public void close() {
    super.close();
  }

  public boolean addImageToCache(ImageTrack imageTrack, View vo) {
    return super.addImageToCache(imageTrack, vo);
  }

  public Bitmap getImage(ImageTrack imageTrack) {
    return super.getImage(imageTrack);
  }

  /**
   * True when flag bit 4 is clear or the original is cached. Flags 2 gives true, while flags 6
   * depends on isOriginalCached().
   */
  public final boolean imageAvailable(MediaItem mediaItem) {
    return (mediaItem.getFlags() & 4L) == 0
            || mediaItem.isOriginalCached();
  }

  public boolean addImage(ImageTrack imageTrack, View vo) {
    // Adding the provider type to the key keeps equal ids from different providers apart.
    long imageid = MimeType.encodeFileId(imageTrack.imageid, (char) imageTrack.providerType);

    // Requests already pending for this view are dropped, so a reused view ends up with only this
    // track.
    if (imageMap.containsKey(vo)) {
      imageMap.remove(vo);
    }

    if (videoMap.get(vo) != null) {
      videoMap.remove(vo);
    }

    if ((addCache.get(imageid)) != null) {
      addCache.remove(imageid);
    }

    Bitmap bm = null;

    synchronized (imageCache) {
      bm = imageCache.get(imageid);
    }

    // The filmstrip and graybox placeholders count as misses, so the real image still gets loaded.
    // vo must be an OverlayImageView, or these casts throw.
    if (bm != null && bm != ImageLoader.filmstrip && bm != ImageLoader.graybox) {
      ((OverlayImageView) vo).setOrientation((short) 0);
      ((ImageView) vo).setImageBitmap(bm);

      if (imageTrack.position == 0) {
        position0Bitmap = bm;
      }

      ((OverlayImageView) vo).setFade(false);
      UpdateView.updateView((OverlayImageView) vo, imageTrack);
    } else {
      ((ImageView) vo).setImageBitmap(null);
      ((OverlayImageView) vo).setFade(false);
      // A miss is queued under the view, and wake() is called to get it handled.
      imageMap.put(vo, new CacheObj(imageTrack, vo));
      wake();
    }

    return true;
  }

  public void sendToFileCache(long imageid, ImageTrack imageTrack, Bitmap bitmap) {
  }

  public void post(View vo, Bitmap bitmap) {
    super.post(vo, bitmap);
  }

  public void clearList() {
    super.clearList();
  }

}
