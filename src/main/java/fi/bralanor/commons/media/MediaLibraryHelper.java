/*
 * Platform-side bitmap scaling and decoding, plus a sync-queue check, supplied to the library
 * through setMediaCallback.
 */
package fi.bralanor.commons.media;

import android.graphics.Bitmap;

public interface MediaLibraryHelper {
  Bitmap resizeBitmap(Bitmap bitmap, int width, int height);

  Bitmap createBitmap(String originalFile, int width, int height);
  
  boolean inSyncQueue(long id);
}
