/*
 * Decodes, scales, rotates, crops and writes bitmaps, and builds the derived images
 * (device-resolution copy, alt-resolution copy, small thumbnail, video frame) for media library
 * items. The generateThumbs, createThumb and recreateThumbs entry points pick a path by media
 * type. Photos go to createAlt or createSmallThumb, which run scaleJpegWithBitmap, writeBitmap,
 * findFaceContainer and createThumb, then addToMediaCache. Videos go to createVideoImages, which
 * grabs a frame with MediaMetadataRetriever. Shared static state is a fair two-permit semaphore
 * around scaleJpegWithBitmap, a lock around RAW extraction and a lazily started ImageLoader
 * thread. Many helpers recycle the bitmap passed in when they return a different one, so callers
 * must keep only the returned bitmap.
 */
package com.syverio.android.mobi.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.MediaCache;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.media.OnlineImageLoader;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;
import fi.bralanor.commons.utils.ProviderFile;
import fi.bralanor.commons.utils.VideoInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

/**
 * Stateless helper class apart from the static loader, lock and semaphore; writeOnDrawable and
 * updateMediaInfo are instance methods, so they need an ImageUtils instance while everything else
 * is called statically.
 */
public class ImageUtils {
    public final static String TAG = "ImageUtils";
        
    /**
     * Monitor held around the dcraw call in rawCacheThumb, so only one extraction into the temp
     * image directory runs at a time across threads.
     */
    private static final Object _lock = new Object();

    /**
     * Created on the first getImageLoader call and reused afterwards; reads and writes happen
     * inside that synchronized method.
     */
    private static ImageLoader imageLoader;
    
    public static final float fourByThree = 1.3333334f;

    /**
     * Permit count for semImageGen: at most two scaleJpegWithBitmap calls decode and re-encode
     * full images at the same moment.
     */
    private static final int MAX_IMAGE_GEN = 2;
    
    /**
     * Fair ordering means threads blocked in scaleJpegWithBitmap get permits in arrival order.
     */
    private static final Semaphore semImageGen = new Semaphore(MAX_IMAGE_GEN, true);
            
    /**
     * Installed on the ImageLoader thread by getImageLoader; it logs the thread id, name and
     * message, then prints the stack trace, and does not rethrow.
     */
    private static Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            String msg = "";
            // msg stays empty when the throwable has no message; otherwise it starts with ", ".
            if (ex.getMessage() != null) {
                msg += ", " + ex.getMessage();
            }
            String s = thread.getName()!=null ? thread.getName() : "";
            Log.e(TAG, "Uncaught exception[" + thread.getId() + s + "]: " + msg + " in EventFragment ");
            ex.printStackTrace();
        }

    };
    
    /**
     * The result comes only from scaleToFit with zero variance and aspect ratio kept, so the image
     * is scaled to fit inside the box: 400x300 into 200x200 uses min(0.5, 0.667) = 0.5 and gives
     * 200x150. The input is recycled when a new bitmap is produced.
     */
    public static Bitmap fitImageToView(Bitmap bm, int dstWidth, int dstHeight) {
        Bitmap scaledBm = null;
        
        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
        
        // create a matrix for the manipulation
        Matrix m = new Matrix();
        
        float scale;
        
        if (bmWidth > bmHeight) {
            scale = (float)dstHeight/bmHeight;
        } else {
            scale = (float)dstWidth/bmWidth;
        }
        m.postScale(scale, scale);

        scaledBm = ImageUtils.scaleToFit(TAG, bm, dstWidth, dstHeight, 0.0f);
        
        if (scaledBm!=null) {
            String s = "bm.w="+scaledBm.getWidth()+", bm.h="+scaledBm.getHeight()+", dstW="+dstWidth+", dstH="+dstHeight;
        }
        return scaledBm;
    }
    
    /**
     * Rotates with a filtered matrix copy; for example 90 degrees turns 640x480 into 480x640. The
     * caller must use the return value, because the original is recycled once a distinct copy
     * exists.
     */
    public static Bitmap rotateImage(Bitmap bm, int degrees) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(1f, 1f);
        matrix.postRotate(degrees);
        Bitmap tmpbmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        // createBitmap can hand back the source object itself; in that case bm must not be
        // recycled, since it is also the result.
        if (tmpbmp==null || bm==tmpbmp) {
            Log.e(TAG, "Rotation failed");
        } else {
            bm.recycle();
            bm = tmpbmp;
        }
        String s = "thumb rotated("+degrees+") to: " + bm.getWidth() + " x " + bm.getHeight();
        return bm;
    }
    /**
     * 
     * Decode the thumbnail embedded in the EXIF and scale it. 
     * 
     * @param thumb Original image
     * @param thumbnailWidth Thumbnail width
     * @param thumbnailHeight Thumbnail height
     * @param orient true in case scaled thumbnail should be fixed to fit screen orientation
     * @return Encoded thumbnail
     */
    public static Bitmap getThumbnailBitmap(String thumb, int thumbnailWidth, int thumbnailHeight, boolean orient) {
        // For a non-empty path the method reads the full image size, rejects long/short ratios
        // above 2, decodes the EXIF-embedded thumbnail, optionally rotates it and scales it past
        // the target on one axis, then centre-crops to exactly thumbnailWidth x thumbnailHeight.
        // It returns null when the file is missing, the ratio is too wide or no embedded thumbnail
        // exists.
        ExifInterface exif;
        byte[] thumbData;
        BitmapFactory.Options bfo;
        Bitmap bm = null;
        
        if (thumb!=null && thumb.length() > 0) {
            try {
                bfo = new BitmapFactory.Options();
                bfo.inDither = false;
                bfo.inPreferredConfig = Config.ARGB_8888;
                bfo.inScaled = false;
                bfo.inMutable = false;
                
                // Fills bfo.outWidth/outHeight with the full image size without decoding pixels;
                // false means the file could not be opened.
                if (!getImageBounds(thumb, bfo)) {
                    // info not available
                    return null;
                }
                
                // Ratio is long side over short side, so it is at least 1: 4000x3000 gives 1.333,
                // 1920x1080 gives 1.778, and 4000x1500 gives 2.667, which the next check rejects.
                float ratio;
                if (bfo.outWidth > bfo.outHeight) {
                    ratio = (float)bfo.outWidth / (float)bfo.outHeight;
                } else {
                    ratio = (float)bfo.outHeight / (float)bfo.outWidth;
                }
                
                String s = "aspect ratio: " + ratio + " "+ bfo.outWidth + " x " +bfo.outHeight;
                if (ratio > 2.0f) {
                    // unusual aspect ratos not supported 
                    return null;
                }
                
                exif = new ExifInterface(thumb);
                
                // With no embedded thumbnail bm stays null, and null is what the method returns.
                if (exif.hasThumbnail()) {
                    thumbData = exif.getThumbnail();
                    if (thumbData == null)
                        return null;
                    // Decoding with bfo replaces its outWidth/outHeight with the size of the
                    // decoded thumbnail, so the size read by getImageBounds is put back right
                    // after this line.
                    int srcWidth = bfo.outWidth;
                    int srcHeight = bfo.outHeight;
                    bm = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, bfo);
                    bfo.outWidth = srcWidth;
                    bfo.outHeight = srcHeight;
                    
                    // Orientation tag defaults to 0 when absent, which ExifUtils maps to a
                    // rotation amount used below.
                    int degrees  = ExifUtils.exifDecodeOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
                    
                    int cropsize = 0;
                    if (bm != null) {
                        s = "exif thumb size: " + bm.getWidth() + " x " + bm.getHeight() + " => " + thumbnailWidth + " x " + thumbnailHeight;

                        // if img is 4:3 or 16:9 scale to screen and center crop
                        int sub = 0;
                        // With orient set, the thumbnail is turned upright and the saved source
                        // size is swapped for 90/270 degrees, so later ratios compare like with
                        // like.
                        if (orient) {
                            if (degrees != 0) bm = rotateImage(bm, degrees);
                            if (degrees == 90 || degrees == 270) {
                                bfo.outWidth = srcHeight;
                                bfo.outHeight = srcWidth;
                            }
                            // The 1.35 threshold lets 4:3 (1.333) pass with sub = 0; wider images
                            // such as 16:9 get extra trimming: sub 1 trims width for portrait, sub
                            // 2 trims height for landscape.
                            if (ratio > 1.35) {
                                if (bfo.outWidth < bfo.outHeight) {
                                    sub = 1;
                                } else {
                                    sub = 2;
                                }
                            }
                        } else {
                            // Without orient the width/height comparison is skipped, so any wide
                            // image trims height.
                            if (ratio > 1.35) {
                                sub = 2;
                            }
                        }
                        
                        if (sub!=0) {
                            // resized bitmap dimensions vs original image dimensions
                            float scale = Math.min((float)bm.getWidth()/bfo.outWidth, (float)bm.getHeight()/bfo.outHeight);
                            if (sub==2) {
                                // fix height
                                s = "scale factor is " + scale + " " + bm.getHeight() + " " + bfo.outHeight * scale;
                                cropsize = Math.round(bm.getHeight() - bfo.outHeight * scale);
                            } else {
                                // fix width
                                s = "scale factor is " + scale + " " + bm.getWidth() + " " + bfo.outWidth * scale;
                                cropsize = Math.round(bm.getWidth() - bfo.outWidth * scale);
                            }
                            // Converts the crop amount from embedded-thumbnail pixels to target
                            // pixels; the int compound assignment truncates. Continuing the
                            // example with a 200x200 target: thmScale = max(1.25, 1.667) = 1.667
                            // and cropsize becomes 50.
                            float thmScale = Math.max((float) thumbnailWidth / bm.getWidth(), (float) thumbnailHeight / bm.getHeight());
                            cropsize *= thmScale;
                            s="cropsize = " + String.valueOf(cropsize) + " thmScale " + thmScale;
                            if (cropsize<0) cropsize=0;
                        }
                        
                        // The box is enlarged by cropsize on the trimmed axis, and
                        // aspect-preserving scaling fits inside it. In the example, 200x250 gives
                        // scale 1.25 and 200x150, and centerCrop then leaves it unchanged because
                        // neither side exceeds 200.
                        bm = scaleToFit(TAG, bm, thumbnailWidth + (sub==1?cropsize:0), thumbnailHeight + (sub==2?cropsize:0), 0.0f, true);
                        s = "thumb scaled to: " + bm.getWidth() + " x " + bm.getHeight() + " sub "+ sub + " cropsize " + cropsize;
                        
                        bm = centerCrop(TAG, bm, thumbnailWidth, thumbnailHeight);
                        s = "thumb cropped to: " + bm.getWidth() + " x " + bm.getHeight();
                    } else {
                        Log.i(TAG, "Unable to decode thumb");
                    }
                }

            } catch (OutOfMemoryError e) {
                    Log.e(TAG, "Out of memory, skipping thumb generation");
                    System.gc();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return bm;

    }
    
    /**
     * 
     * Decode the thumbnail embedded in the EXIF and scale it.
     * 
     * @param rxInfo Receive information
     * @return Encoded thumbnail
     */
    public static Bitmap getThumbnailBitmap(RxUploadInfo rxInfo) {
        
        // Falls back to the full upload path when no separate thumbnail path was recorded.
        String thumb = rxInfo.getThumbpath();
        if (thumb==null) thumb = rxInfo.getPath();
        
        // Target size is one gallery cell, and orientation correction is on.
        int gallCellWidth = SyveRioAndroidUtils.galleryCellWidth();
        int gallCellHeight = SyveRioAndroidUtils.galleryCellHeight();
        Bitmap bm = ImageUtils.getThumbnailBitmap(thumb, gallCellWidth, gallCellHeight, true);

        return bm;
    }
    
    /**
     * 
     * Decode the thumbnail embedded in the EXIF and scale it.
     * 
     * @param rxInfo Receive information
     * @param thumbnailWidth width of final thumbnail
     * @param thumbnailHeight height of final thumbnail
     * @return Encoded thumbnail
     */
    public static Bitmap getThumbnailBitmap(RxUploadInfo rxInfo, int thumbnailWidth, int thumbnailHeight) {

        Bitmap bm = null;
        
        String thumb = rxInfo.getThumbpath();
        if (thumb==null) thumb = rxInfo.getPath();
        
        int gallCellWidth = thumbnailWidth;
        int gallCellHeight = thumbnailHeight;
        
        String s = "thumbnailSize = " + gallCellWidth + "x" + gallCellHeight;
        
        // For a ProviderFile the bitmap comes from the media library item matched by signature and
        // its stored thumbnail file. Every other file type goes through the EXIF thumbnail path
        // with the requested size.
        AndroidFile af = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, thumb, false);
        if (af instanceof ProviderFile) {
            MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
            // Null is returned when there is no signature, no local item, no thumbnail file, or
            // the file is absent.
            if (rxInfo.getSignature()!=null) {
                MediaItem mediaItem = mediaLib.getLocalItem(rxInfo.getSignature());
                if (mediaItem!=null) {
                    thumb = mediaItem.getThumbnailFile();
                    if (thumb!=null) {
                        File f = new File(thumb);
                        if (f.exists()) {
                            BitmapFactory.Options bfo = new BitmapFactory.Options();
                            bfo.inDither = false;
                            bfo.inPreferredConfig = Config.ARGB_8888;
                            bfo.inScaled = false;
                            bfo.inMutable = false;
                            // tries = 1 adds 1<<1 = 2 to the computed sample size, so this decode
                            // is coarser than a first attempt would be.
                            bm = createOrGetBitmap(f, bfo, 1, gallCellWidth, gallCellHeight);
                        }
                    }
                }
            }
        } else {
            bm = ImageUtils.getThumbnailBitmap(thumb, gallCellWidth, gallCellHeight, true);
        }

        return bm;
    }
    
    /**
     * Decodes only the image dimensions into bfo.
     */
    public static boolean getImageBounds(String filepath, BitmapFactory.Options bfo) {
        // The caller's inJustDecodeBounds is saved and restored, so the options keep their decode
        // mode once the size has been read.
        boolean decodeState = bfo.inJustDecodeBounds;
        bfo.inJustDecodeBounds = true;
        
        boolean succ = true;
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(filepath), 32768);
            BitmapFactory.decodeStream(is, null, bfo);
        } catch (FileNotFoundException e) {
            succ = false;
            return succ;
        } finally {
            if (is!=null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        bfo.inJustDecodeBounds = decodeState;
        return succ;
    }

    /**
     * Reports true whatever happened; the stream is consumed and neither reset nor closed, so
     * decoding pixels afterwards needs a fresh stream.
     */
    public static boolean getImageBounds(InputStream is, BitmapFactory.Options bfo) {
        boolean decodeState = bfo.inJustDecodeBounds;
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, bfo);
        bfo.inJustDecodeBounds = decodeState;
        return true;
    }

    /**
     * Scales the bitmap to fit the target (width and height swapped for 90/270 degrees, so the
     * rotated result fits), then translates so the mapped rectangle is centred in the view, then
     * rotates about the view centre. Example: 1000x500 bitmap, target 800x400, 90 degrees gives tw
     * 400, th 800, scale 0.4 and 400x200, which becomes 200x400 after rotation.
     */
    public static Matrix fitMatrixToBounds(float targetWidth, float targetHeight, float viewWidth, float viewHeight, Bitmap bm, 
            Matrix matrix, int degrees, PointF pt, PointF midPt) {
        
        PointF midPoint;
        
        // When midPt is given, the pivot is written into the caller's object; otherwise a private
        // PointF is used.
        if (midPt==null) {
            midPoint = new PointF();
        } else {
            midPoint = midPt;
        }
        
        float th = targetHeight;
        if (degrees == 90 || degrees == 270) {
            th = targetWidth;    // swap values if image is rotated 90 or 270 degrees
        }
        
        float tw = targetWidth;
        if (degrees == 90 || degrees == 270) {
            tw = targetHeight;    // swap values if image is rotated 90 or 270 degrees
        }        
            
        float scale = Math.min((float) tw / bm.getWidth(), (float) th / bm.getHeight());
        // A zero scale (for example a zero target) is replaced by 1 so the matrix cannot collapse
        // the image to nothing.
        if (scale==0f) scale = 1f;
        String s = "fitMatrixToBounds: scale="+scale+" degrees="+degrees+" bm.w="+bm.getWidth()+" bm.h="+bm.getHeight()
                  +" bfo.w="+((float)bm.getWidth()*scale)+" bfo.h="+((float)bm.getHeight()*scale)+" sw="+viewWidth+" sh="+viewHeight;

        if (pt==null) {
            midPoint.set(new PointF(bm.getWidth()/2f, bm.getHeight()/2f));
        } else {
            // Copies pt rather than keeping the reference, so later changes to midPoint do not
            // alter the caller's pt.
            midPoint.set(pt);           
        }

        matrix.postScale(scale, scale, midPoint.x, midPoint.y); 
        
        RectF rect = new RectF(0.0f, 0.0f, bm.getWidth(), bm.getHeight());
        matrix.mapRect(rect);

        // Offsets move the mapped rectangle's centre onto the view centre: a 400x200 rect at (0,0)
        // in a 1080x1920 view gives dx = 340 and dy = 860.
        float dy = ((viewHeight - rect.height()) / 2 - rect.top);
        float dx = ((viewWidth - rect.width()) / 2 - rect.left);
        
        matrix.postTranslate(dx, dy);
        
        // Only 90, 180 and 270 rotate; other positive values are ignored, and negative values
        // never reach this branch.
        if (degrees>0 && bm!=null) {
            if (degrees==90 || degrees==270 || degrees==180) {
                matrix.postRotate(degrees, viewWidth/2f, viewHeight/2f); 
            }
        }
        return matrix;
    }

    /**
     * Sets the sample size from the ratio of image size to target. bestImage uses the smaller
     * ratio (more pixels kept); otherwise the larger one, so the result fits. Example: 4000x3000
     * into 1000x1000 gives min 4 or 3 → 3, rounded to 4; max gives 4. The decoder further rounds
     * down to a power of two.
     */
    public static void setMaximumSampleSize(BitmapFactory.Options bfo, float screenWidth, float screenHeight,
            boolean bestImage) {
        if (bestImage) {
            bfo.inSampleSize = (int) Math.min(((float) bfo.outWidth / screenWidth), ((float) bfo.outHeight / screenHeight));
        } else {
            bfo.inSampleSize = (int) Math.max(((float) bfo.outWidth / screenWidth), ((float) bfo.outHeight / screenHeight));
        }
        // round odd sample sizes up to an even value
        if (bfo.inSampleSize > 2 || !bestImage) {
            bfo.inSampleSize += bfo.inSampleSize % 2;
        }
        // An image smaller than the target gives 0, which is raised to 1, meaning full resolution.
        if (bfo.inSampleSize<=0) bfo.inSampleSize = 1; 
    }

    /**
     * Keeps the aspect ratio.
     */
    public static Bitmap scaleToFit(String TAG, Bitmap bm, int dstWidth, int dstHeight, float scaleVariance) {
        return scaleToFit(TAG, bm, dstWidth, dstHeight, scaleVariance, true);
    }
    
    /**
     * Scales so the bitmap fits dstWidth x dstHeight, using one uniform factor (min of both
     * ratios) or separate factors when maintainAspectRatio is false. Scales in [1, 1 +
     * scaleVariance) are skipped: with variance 0.1 a 1.05 upscale returns bm untouched, while
     * with variance 0 a scaled copy is always requested.
     */
    public static Bitmap scaleToFit(String TAG, Bitmap bm, int dstWidth, int dstHeight, float scaleVariance, boolean maintainAspectRatio) {
        
        Bitmap scaledBM = null;
        float scale = Math.min((float) dstWidth / bm.getWidth(), (float) dstHeight / bm.getHeight());
        float scaleW = scale;
        float scaleH = scale;
        if (!maintainAspectRatio) {
            scaleW = (float) dstWidth / bm.getWidth();
            scaleH = (float) dstHeight / bm.getHeight();
        }
        
        if (!maintainAspectRatio || (scale < 1 || scale >= (1 + scaleVariance))) {
            if (!(scaleW < 1 || scaleH < 1 || scaleW >= (1 + scaleVariance) || scaleH >= (1 + scaleVariance))) {
                scaledBM = null;
            } else {

                try {
                    scaledBM = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scaleW),
                            Math.round(bm.getHeight() * scaleH), true);

                } catch (OutOfMemoryError e) {
                    java.lang.System.gc();
                    Log.e("scaleToFit", "out of memory");
                } catch (Exception e) {
                    Log.e("scaleToFit", "created scaled bitmap failed");
                }

                if (scaledBM != null) {
                    // The input is recycled only when a distinct bitmap was produced; callers must
                    // drop their reference to the old one.
                    if (scaledBM != bm) {
                        bm.recycle();
                    }
                    bm = scaledBM;
                }
            }
        }
        return bm;
    }

    /**
     * Keeps the top-left region. When one side is already smaller than the target, createBitmap
     * rejects the region, the exception is caught, and the bitmap comes back uncropped.
     */
    public static Bitmap crop(String TAG, Bitmap bm, int dstWidth, int dstHeight) {
        Bitmap croppedBM = null;
        if (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight) {
            try {
                croppedBM = Bitmap.createBitmap(bm, 0, 0, dstWidth, dstHeight);
            } catch (OutOfMemoryError e) {
                java.lang.System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (croppedBM != null && croppedBM != bm) {
                bm.recycle();
                bm = croppedBM;
            }
        }
        return bm;
    }

    /**
     * Offsets are half the excess, clamped at 0, and each side is limited to what remains, so a
     * smaller side is kept whole. Example: 300x150 to 200x200 gives dx 50, dy -25 → 0 and a
     * 200x150 result.
     */
    public static Bitmap centerCrop(String TAG, Bitmap bm, int dstWidth, int dstHeight) {
        Bitmap croppedBM = null;
        if (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight) {
            int dx = (bm.getWidth() - dstWidth) / 2;
            int dy = (bm.getHeight() - dstHeight) / 2;
            if (dx < 0)
                dx = 0;
            if (dy < 0)
                dy = 0;
            try {
                croppedBM = Bitmap.createBitmap(bm, dx, dy, Math.min(dstWidth, bm.getWidth() - dx), Math.min(dstHeight,
                        bm.getHeight() - dy));

            } catch (OutOfMemoryError e) {
                java.lang.System.gc();
                Log.e(TAG, "out of mem");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (croppedBM != null && croppedBM != bm) {
                bm.recycle();
                bm = croppedBM;
            }
        }
        return bm;
    }

    /**
     * The offset is the distance from the bitmap centre to cropPt, scaled by target/bitmap size
     * and clamped at 0. Example: 400x400 to 200x200 with cropPt (100,300) gives distX 100 and
     * distY -100, then dx 50 and dy 0, so a point right of or below centre yields no offset on
     * that axis.
     */
    public static Bitmap crop(String TAG, Bitmap bm, int dstWidth, int dstHeight, PointF cropPt) {
        Bitmap croppedBM = null;
        if (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight) {
            int midX = bm.getWidth()/2;
            int midY = bm.getHeight()/2;
            int distX = midX - (int) cropPt.x;
            int distY = midY - (int) cropPt.y;
            
            float scaleWidth = (float)dstWidth / bm.getWidth();
            float scaleHeight = (float)dstHeight / bm.getHeight();
             
            int dx = (int)(distX*scaleWidth);
            int dy = (int)(distY*scaleHeight);
            if (dx < 0)
                dx = 0;
            if (dy < 0)
                dy = 0;
            
            Log.i(TAG, "Cropping to w="+dstWidth+", h="+dstHeight+", dx: "+dx+", dy "+dy);
                
            try {
                croppedBM = Bitmap.createBitmap(bm, dx, dy, Math.min(dstWidth, bm.getWidth() - dx), Math.min(dstHeight,
                        bm.getHeight() - dy));

            } catch (OutOfMemoryError e) {
                java.lang.System.gc();
                Log.e(TAG, "out of mem");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (croppedBM != null && croppedBM != bm) {
                bm.recycle();
                bm = croppedBM;
            }
        }
        return bm;
    }
    
    /**
     * Same centred region as centerCrop, but the matrix is applied with filtering, so the output
     * size follows the matrix rather than the region size.
     */
    public static Bitmap centerCrop(String TAG, Bitmap bm, int dstWidth, int dstHeight, Matrix m) {
        Bitmap croppedBM = null;
        if (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight) {
            int dx = (bm.getWidth() - dstWidth) / 2;
            int dy = (bm.getHeight() - dstHeight) / 2;
            if (dx < 0)
                dx = 0;
            if (dy < 0)
                dy = 0;
            
            try {
                String s = "centerCrop to : " + dstWidth + " x " + dstHeight;
                croppedBM = Bitmap.createBitmap(bm, dx, dy, Math.min(dstWidth, bm.getWidth() - dx), Math.min(dstHeight, bm.getHeight() - dy), m, true);

            } catch (OutOfMemoryError e) {
                java.lang.System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (croppedBM != null && croppedBM != bm) {
                bm.recycle();
                bm = croppedBM;
            }
        }
        return bm;
    }

    /**
     * The image id is encoded with the provider type. Type 0 uses the cache from CircUtils and
     * other types a new MediaCache; close() is called on either one after storing the bitmap, and
     * then the app-wide cached-image count is incremented.
     */
    public static void addToMediaCache(long imageid, long dateModified, char providerType, Bitmap bm) {

        long encId = MimeType.encodeFileId(imageid, providerType);
        MediaCache mediaCache;
        if (providerType == 0) {
            mediaCache = CircUtils.getMediaCache(SyveRioAndroid.mContext);
        } else {
            mediaCache = new MediaCache(SyveRioAndroid.mContext);
        }
        mediaCache.cacheImage(encId, dateModified, bm, true);
        mediaCache.close();

        SyveRioAndroid.incrementCachedImageCount();
    }

    /**
     * No bitmap is passed here. The thumbnail is produced by ImageLoader.createSyveRioThumb from a
     * track marked cache-only, with no geo data and date 0.
     */
    public static void addToMediaCache(long imageid, long dateModified, char providerType) {
        ImageTrack imageTrack = new ImageTrack();
        imageTrack.imageid = imageid;
        imageTrack.thumbid = 0;
        imageTrack.loaded = false;
        imageTrack.cacheOnly = true;
        imageTrack.genOnly = false;
        imageTrack.providerType = providerType;
        imageTrack.hasGeo = false;
        imageTrack.date = 0;
        imageTrack.dateModified = dateModified;

        // Thumbnail generation is left entirely to ImageLoader with the track built above; no
        // bitmap is held here.
        ImageLoader.createSyveRioThumb(imageid, imageTrack);
    }

    public static int pdfCacheThumb(long imageId, long dateModified, String photoPath, String photoName) {
        return -1;
    }

    /**
     * Create thumbnail from each RAW photo to be cached.
     * 
     * @param photoPath
     * @param photoName
     * @param exif information array
     * @return Return success/failure
     */
    public static int rawCacheThumb(MediaItem item, long dateModified, String photoPath, String photoName, ExifInfo[] exif) {
        // Returns -1 on failure and 0 when createAlt succeeds. The embedded JPEG is extracted into
        // a temp file named by the item id, and thumbs are built from it with overwrite and
        // orientation on.
        int rc = -1;
        PhotoConversion photoConv = new PhotoConversion();
        SyveRioStorage estor = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
        File thumb = new File(estor.getTempImageDir() + Long.valueOf(item.getId()).toString());
        String srcPath = thumb.getAbsolutePath();

        // extract thumbnail to temporary location 
        synchronized (_lock) {
            // A nonzero result from the extraction returns -1 while still inside the lock, so no
            // thumbnail work is attempted.
            if (photoConv.dcraw(photoPath, "-e", srcPath) != 0) {
                Log.e(TAG, "Unable to extract exif thumb: "+srcPath);
                return rc;  
            }
        }
        
        File f = new File(srcPath);
        if (!f.exists()) {
            Log.e(TAG, "Unable to extract jpeg from raw file");
        } else {
            try {
                String s = "Create thumbs from " + srcPath;
                if (ImageUtils.createAlt(srcPath, item, true, true, true)) {
                    rc = 0;
                    
                }
            } finally {
                // The temp extraction is removed whether createAlt succeeds or throws.
                thumb.delete();
            }
        }
        
        return rc;
    }

    /**
     * Decodes with the fit-inside sample size, rotates if asked, writes a quality-90 JPEG to a
     * unique temp file in the destination directory and renames it into place. The size limit
     * comes only from sampling: 4000x3000 with photoSize 1024 gives max(3.9, 2.9) → 3 → 4 and a
     * 1000x750 image.
     */
    public static String scaleJpeg(File sourceImage, File destImage, int photoSize, int degrees) {
        Bitmap bm = null;
        BitmapFactory.Options bfo;
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        File tempFile = null;

        SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
        String dir = destImage.getParent();
        try {

            bfo = new BitmapFactory.Options();
            if (!ImageUtils.getImageBounds(sourceImage.getAbsolutePath(), bfo)) {
                return null;
            }
            setMaximumSampleSize(bfo, photoSize, photoSize, false);

            String s = "Create standard thumb: sample size = " + bfo.inSampleSize;

            is = new BufferedInputStream(new FileInputStream(sourceImage), 16384);
            bm = BitmapFactory.decodeStream(is, null, bfo);
            if (bm != null) {
                is.close();
                is = null;
            } else {
                return null;
            }

            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(1f, 1f);
                matrix.postRotate(degrees);
                Bitmap tmpBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                if (tmpBm != bm) {
                    bm.recycle();
                    bm = tmpBm;
                }
            }

            // A null unique name means no temp file can be made, so the method gives up with null.
            String dbgPrevPath = st.getUniqueFile(dir, destImage.getName());
            if (dbgPrevPath == null) {
                return null;
            }
            tempFile = new File(dbgPrevPath);
            os = new BufferedOutputStream(new FileOutputStream(tempFile), 16384);
            bm.compress(CompressFormat.JPEG, 90, os);
            os.close();
            os = null;

            // An existing destination is kept and its path returned; the new temp file is deleted
            // in finally.
            if (destImage.exists()) {
                s = "Can't move, image exists: " + destImage.getAbsolutePath();
                return destImage.getAbsolutePath();
            } else if (tempFile.renameTo(destImage)) {
                s = "Created scaled image("+bm.getWidth()+"x"+bm.getHeight()+": " + destImage;
                return destImage.getAbsolutePath();
            } else {
                return null;
            }

        } catch (FileNotFoundException e) {
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory, skipping scale");
            java.lang.System.gc();
            java.lang.System.gc();

        } catch (IOException e) {
            return null;
        }  finally {
            if (bm!=null) bm.recycle();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            // Runs on every exit; after a successful rename the temp path no longer exists, so
            // nothing is removed.
            if (tempFile != null)
                tempFile.delete();
        }
        return null;
    }

    /**
     * Scale a JPEG file.
     * 
     * @param sourceImage Image to scaled
     * @param destImage Scaled file 
     * @param photoSize Scaled photo size
     * @param degrees Rotate by number of degrees 
     * @param quality Compress quality
     * @return Scaled bitmap, or null on failure
     */
    public static Bitmap scaleJpegWithBitmap(File sourceImage, File destImage, int photoSize, int degrees, int quality,
            Options bfo, boolean fitToSize) {
        Bitmap bm = null;
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        File tempFile = null;

        // Interrupts are swallowed and acquisition retried until a permit is held; the outer
        // finally releases only a permit that was acquired.
        boolean acquired = false;
        try {
            while (!acquired) {
                try {
                    semImageGen.acquire();
                    acquired = true;
                } catch (InterruptedException e) {
                }
            }
 
            long stat = SyveRioAndroidUtils.perfStart();
            
            SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
            String dir = destImage.getParent();
            try {
                // The caller's bfo is filled and reused here and left holding this call's sample
                // size and last decoded sizes; createAlt reads those sizes after this returns.
                if (!ImageUtils.getImageBounds(sourceImage.getAbsolutePath(), bfo)) {
                    return null;
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Out of memory, skipping scale operation");
                java.lang.System.gc();
                java.lang.System.gc();
                return null;
            }
            String s = "srcImg " + sourceImage.getName() + " " + bfo.outWidth + " x " + bfo.outHeight + " size constraint: " + photoSize+" degrees "+degrees+" quality "+quality;
            
            // Up to two attempts; a failure from FileNotFoundException, OutOfMemoryError or
            // IOException moves to the next one, and success breaks out.
            final int maxRetries = 2;
            for (int tries=0; tries<maxRetries; tries++) {
                if (bm!=null) {
                    bm.recycle();
                    bm = null;
                }
                
                float maxImageWidth = photoSize;
                float maxImageHeight = photoSize;
                
                try {
                    // fitToSize picks the less aggressive sample (bestImage), so the decoded
                    // bitmap may exceed photoSize and is then shrunk by the matrix below.
                    ImageUtils.setMaximumSampleSize(bfo, maxImageWidth, maxImageHeight, fitToSize);
                    // The second attempt adds 1<<1 = 2 to the sample size to lower memory use.
                    if (tries>0) {
                        // try with bigger scale if failed due to OMM
                        bfo.inSampleSize += 1<<tries;
                    }
                    s = "Create standard thumb: sample size = " + bfo.inSampleSize;
                    is = new BufferedInputStream(new FileInputStream(sourceImage), 16384);
                    bfo.inPreferredConfig = Config.ARGB_8888;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) bfo.inPreferQualityOverSpeed = true;
                    bfo.inDither = false;
                    bfo.inScaled = false;
                    
                    bm = BitmapFactory.decodeStream(is, null, bfo);
                    if (bm != null) {
                        is.close();
                        is = null;
                    } else {
                        return null;
                    }
        
                    // Decoded size can still exceed the limit: 4000x3000 with photoSize 1600 and
                    // fitToSize samples by min(2.5, 1.875) → 2, giving 2000x1500, then scale
                    // min(0.8, 1.07) = 0.8 gives 1600x1200.
                    boolean scaleFactor = bm.getWidth() > photoSize || bm.getHeight() > photoSize;
                    if (degrees!=0 || scaleFactor) {
                        Matrix matrix = new Matrix();
                        matrix.setTranslate(1f, 1f);
                        if (scaleFactor) {
                            float scale = Math.min((float) photoSize / bm.getWidth(), (float) photoSize / bm.getHeight());
                            s = "Scale down "+scale;
                            matrix.postScale(scale, scale);
                        }
                        if (degrees != 0) {
                            matrix.postRotate(degrees);
                            s = "Rotate "+degrees + " degress";
                        }
                        
                        bm.setHasAlpha(true);
                        Bitmap tmpBm = null;
                        try {
                            tmpBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to create bitmap: "+e.getMessage());
                        } 
                        // When the transformed copy cannot be made, the decoded bitmap is recycled
                        // and null returned, releasing the permit through finally.
                        if (tmpBm==null) {
                            Log.e(TAG, "Unable to rotate image");
                            bm.recycle();
                            return null;
                        }
                        if (tmpBm != bm) {
                            bm.recycle();
                            bm = tmpBm;
                        }
                    }
        
                    // Encoded into a unique temp file first, then renamed, so the destination is
                    // never seen half-written.
                    String dbgPrevPath = st.getUniqueFile(dir, destImage.getName());
                    tempFile = new File(dbgPrevPath);
                    os = new BufferedOutputStream(new FileOutputStream(tempFile), 16384);
                    bm.compress(CompressFormat.JPEG, quality, os);
                    os.close();
                    os = null;
        
                    // An existing destination is left in place and the freshly built bitmap is
                    // still returned.
                    if (destImage.exists()) {
                        s = "Image already exists: " + destImage.getAbsolutePath();
                    } else if (!tempFile.renameTo(destImage)) {
                        return null;
                    }
                    
                    s = "Created scaled image("+bm.getWidth()+"x"+bm.getHeight()+": " + destImage;
                    
                    break;

                } catch (FileNotFoundException e) {
                    // try again
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "Out of memory, skipping scale");
                    java.lang.System.gc();
                    java.lang.System.gc();
        
                } catch (IOException e) {
                    Log.e(TAG, "I/O exception");
                }  finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e1) {
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                    // Runs after every attempt; once the rename has succeeded the temp path is
                    // gone, so nothing is lost.
                    if (tempFile != null)
                        tempFile.delete();
                }
            }

            SyveRioAndroidUtils.perfStop(stat, "scaleJpegWithBitmap");
        } finally {
            if (acquired) semImageGen.release();
        }
        return bm;
    }
    
    /**
     * When screen and bitmap share orientation the larger ratio fills the screen (cropping);
     * otherwise the smaller ratio fits it. Example: 1080x1920 screen and 3000x4000 bitmap give
     * max(0.36, 0.48) = 0.48; a 4000x3000 bitmap gives min(0.27, 0.64) = 0.27.
     */
    public static float calcCenterCrop(float screenWidth, float bmWidth, float screenHeight, float bmHeight) {
        float scale;
        if ((screenWidth > screenHeight && bmWidth > bmHeight) || (screenHeight > screenWidth && bmHeight > bmWidth)) {
            scale = Math.max(screenWidth / bmWidth, screenHeight / bmHeight); // matrixes can't be rotated
        } else {
            scale = Math.min(screenWidth / bmWidth, screenHeight / bmHeight);
        }
        return scale;
    }

    /**
     * Decodes the file with a sample size chosen by VM memory size: 128 or more decodes at full
     * size, 32 or more uses the less aggressive sample, and below 32 the fit-inside sample. Each
     * retry adds 1<<tries, so tries 1 adds 2 and tries 2 adds 4. Null is returned when bounds
     * fail, memory runs out or decoding throws.
     */
    public static Bitmap createOrGetBitmap(File imageFile, Options bfo, int tries, float targetWidth, float targetHeight) {

        String filepath = imageFile.getAbsolutePath();
        Bitmap bm = null;
        
        BufferedInputStream is = null;
        try {
            if (!getImageBounds(filepath, bfo)) {
                return null;
            }
    
            long imageSize = bfo.outWidth * bfo.outHeight * 4;

            if (SyveRioAndroid.vmSize>=128) {
                bfo.inSampleSize = 1;
            } else {
                setMaximumSampleSize(bfo, targetWidth, targetHeight, SyveRioAndroid.vmSize>=32);
            }
            if (tries>0) {
                // try with bigger scale if failed due to OMM
                bfo.inSampleSize += 1<<tries;
            }
            Log.i(TAG, "ImageSize="+imageSize+", sample="+bfo.inSampleSize+", tries="+tries);
            String.format("width=%d, height=%d, scale=%2.1f, sample %d", bfo.outWidth, bfo.outHeight, SyveRioAndroid.SCALE, bfo.inSampleSize);

            is = new BufferedInputStream(new FileInputStream(filepath), 16384);
            bm = BitmapFactory.decodeStream(is, null, bfo);

        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is!=null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bm;
    }
    
    /**
     * The resource is copied to a mutable ARGB_8888 bitmap because a Canvas can only draw into a
     * mutable bitmap; the text is black, 20 px, starting at the left edge with its baseline at
     * mid-height.
     */
    public BitmapDrawable writeOnDrawable(int drawableId, String text) {

        Bitmap bm = BitmapFactory.decodeResource(SyveRioAndroid.mContext.getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(20);

        Canvas canvas = new Canvas(bm);
        canvas.drawText(text, 0, bm.getHeight() / 2, paint);

        return new BitmapDrawable(SyveRioAndroid.mContext.getResources(), bm);
    }

    /**
     * Draws straight onto the given bitmap, which must be mutable; the caller's bitmap is changed
     * in place and wrapped, not copied.
     */
    public BitmapDrawable writeOnDrawable(Bitmap bm, String text, int size) {

        Paint paint = new Paint();
        paint.setStyle(Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);

        Canvas canvas = new Canvas(bm);
        canvas.drawText(text, 0, bm.getHeight() / 2, paint);

        return new BitmapDrawable(SyveRioAndroid.mContext.getResources(), bm);
       
    }

    /**
     * The JPEG is written straight to dest. Opening the stream creates dest, so the exists check
     * sets res to true; the buffered data reaches the file when os is closed in finally. False is
     * returned when dest cannot be opened.
     */
    public static boolean writeBitmap(Bitmap bm, File dest, int quality) {
        boolean rc = false;
        BufferedOutputStream os = null;
        boolean res;
        
        SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
        File tempFile = null;
        String dir = dest.getParent();

        try {
            tempFile = new File(st.getUniqueFile(dir, dest.getName()));
            os = new BufferedOutputStream(new FileOutputStream(dest), 16384);
            bm.compress(CompressFormat.JPEG, quality, os);

            if (dest.exists()) {
                String s = "Can't move, image exists: " + dest.getAbsolutePath();
                res = true;
            } else {
                res = tempFile.renameTo(dest);
            }

            if (res)
                rc = true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (tempFile != null)
                tempFile.delete();
            if (os != null)
                try {
                    os.close();
                } catch (Exception e) {
                }
        }

        return rc;
    }

    /**
     * Cache instance for the loader, pointed at the view cache directory rather than the default.
     */
    private static MediaCache newMediaCache(Context context) {
        MediaCache mediaCache = new MediaCache(context);
        SyveRioStorage st = SyveRioStorage.getInstance(context);
        mediaCache.setCacheDir(st.getViewCacheDir());
        return mediaCache;
    }
    
    /**
     * Lazily creates and starts one loader thread per process, guarded by the class lock. new
     * Handler() binds to the calling thread's Looper, so the first call must come from a thread
     * that has one.
     */
    public static synchronized ImageLoader getImageLoader() {
        if (ImageUtils.imageLoader == null) {
            ImageUtils.imageLoader = new OnlineImageLoader(SyveRioAndroid.mContext, new Handler(), 500, 1000);
            
            String s = "ImageLoader priority= " + imageLoader.getPriority();
            imageLoader.setPriority(8);
            imageLoader.setName("ImageLoader");
            imageLoader.setUncaughtExceptionHandler(genExceptionHandler);
            imageLoader.setMediaCache(newMediaCache(SyveRioAndroid.mContext));
            s = "ImageLoader new priority= " + imageLoader.getPriority();
            imageLoader.start();
        }

        return imageLoader;
    }
    
    /**
     * The thumbnail box is THUMB_SIZE on the short side. Long-side multiples of 8 or 4 (capped at
     * 2048) apply for panoramas over ratio 8 or from 4; other images get a box proportional to
     * their shape, for example 1200x800 → THUMB_SIZE by two thirds of it. fitImageToView recycles
     * the input when it scales.
     */
    public static Bitmap createThumb(Bitmap bm, PointF facePt) {
        float w = bm.getWidth();
        float h = bm.getHeight();

        float ratio;
        if (w > h) {
            ratio = w / h;
        } else {
            ratio = h / w;
        }

        int dstWidth = SyveRioAndroidConstants.THUMB_SIZE;
        int dstHeight = SyveRioAndroidConstants.THUMB_SIZE;
        
        if (ratio > 8) {    
            int maxW = Math.min(dstWidth*8, 2048);
            bm = fitImageToView(bm, maxW, dstHeight);
            
        } else if(ratio >= 4) {
            int maxW = Math.min(dstWidth*4, 2048);
            bm = fitImageToView(bm, maxW, dstHeight);
            
        } else {
            if (w > h) {
                bm = fitImageToView(bm, dstWidth, Math.round(dstHeight * h / w));
            } else {
                bm = fitImageToView(bm, Math.round(dstWidth * w / h), dstHeight);
            }
        }
        
        return bm;
    }
    
    /**
     * Draws the original onto a new bitmap of the same size in the requested config; the original
     * is neither changed nor recycled, and null is returned when allocation fails.
     */
    public static Bitmap convert(Bitmap orig, Config newConfig) {
        Bitmap maskBitmap = null;
        try {
            maskBitmap = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), newConfig);
        } catch (OutOfMemoryError e) {
            java.lang.System.gc();
            java.lang.System.gc();
        }
        
        if (maskBitmap == null) {
            // creation failed, possibly out of memory
            maskBitmap = null;
        } else {
            Canvas c = new Canvas();
            c.setBitmap(maskBitmap);
            Paint p = new Paint();
            p.setFilterBitmap(true);
            c.drawBitmap(orig, 0, 0, p);
        }
        
        return maskBitmap;
    }

    /**
     * 
     * Face container location, if found 
     * 
     * @param bm Input bitmap
     * @return Point on screen representing face container location
     */
    public static PointF findFaceContainer(Bitmap bm) {
        // Returns (0,0) when no face is found or detection fails; otherwise the midpoint of the
        // first of up to 10 detected faces, in the bitmap's coordinates. Detection runs on an
        // RGB_565 copy, which FaceDetector requires, and that copy is recycled in finally.
        PointF pt = new PointF(0f,0f);
        Bitmap bm565 = null;

        try {
            bm565 = convert(bm, Bitmap.Config.RGB_565);
            if (bm565!=null) {
                FaceDetector faceme = new FaceDetector(bm565.getWidth(), bm565.getHeight(), 10);
                Face[] faces = new Face[10];
                int noofFaces = faceme.findFaces(bm565, faces);
                String s = "Found "+noofFaces+" faces";
                for (int i=0; i<noofFaces; i++) {
                    PointF point = new PointF();
                    faces[i].getMidPoint(point);
                    s = "Face midpoint: "+point.x+","+point.y+" confidence: "+faces[i].confidence()+" eyeDist: "+faces[i].eyesDistance();
                    if (i==0) pt = point;   
                }
            }
        } catch (Exception e) {
            e.printStackTrace();    
        } finally {
            if (bm565!=null) bm565.recycle();
        }
        return pt;
    }

    public static boolean createAlt(String path, MediaItem item, boolean createThumbToo, boolean overwrite,
            boolean useDegrees) {

        long fileId = item.getId();

        // EXIF rotation is read from the source path before any derived file is written.
        int degrees = ExifUtils.getOrientation(path);
        SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);

        File dest = new File(st.getImageAltDir() + fileId);
        boolean altResExists = dest.exists();

        File thumb = new File(st.getImageCacheDir() + fileId);
        // Without overwrite, existing alt and cache thumbnail files mean nothing is regenerated
        // and success is reported.
        if (!overwrite && dest.exists() && thumb.exists()) {
            return true;
        }

        File destDeviceRes = new File(st.getImageGenDir() + fileId);

        // only rotate once, don't add to the existing rotation
        if (!useDegrees || dest.getAbsolutePath().equals(path) || destDeviceRes.getAbsolutePath().equals(path)) {
            degrees = 0;
        }

        File src = new File(path);

        Options bfo = new BitmapFactory.Options();
        bfo.inScaled = false;
        bfo.inDither = false;
        bfo.inPreferredConfig = Config.ARGB_8888;

        boolean devResExists = destDeviceRes.exists();

        // Device-resolution copy: storage is counted only when the file did not exist before, so
        // regenerating does not add its size twice.
        Bitmap bm = scaleJpegWithBitmap(src, destDeviceRes, SyveRioAndroid.getDeviceResSize(), degrees, 90, bfo, true);
        if (bm != null) {
            String s = "device res is " + bm.getWidth() + "x" + bm.getHeight() + " orientation " + degrees;
            if (!devResExists) {
                st.addStorage(destDeviceRes.length());
            }

            Bitmap saveBM = bm;
            bm.setHasAlpha(true);
            float scale;
            // Scales the long side down to the alt size and never up: a 2048x1536 device-res image
            // with alt size 1024 gives scale 0.5 and 1024x768.
            if (bm.getWidth() > bm.getHeight()) {
                scale = (float) SyveRioAndroid.getAltResSize() / bm.getWidth();
            } else {
                scale = (float) SyveRioAndroid.getAltResSize() / bm.getHeight();
            }
            if (scale < 1f) {
                try {
                    bm = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale),
                            Math.round(bm.getHeight() * scale), true);
                    s = "reduce device res by " + scale + " new size " + bm.getWidth() + " x " + bm.getHeight();
                    if (saveBM != bm)
                        saveBM.recycle();
                } catch (NullPointerException e) {
                    return false;
                } catch (OutOfMemoryError e) {
                    java.lang.System.gc();
                    Log.e(TAG, "Out of memory - creating alt image");
                    return false;
                }
            }

            s = "Write alt image: " + dest.getAbsolutePath();
            // The write result is not checked; storage is counted only for a newly appearing alt
            // file.
            writeBitmap(bm, dest, 90);
            if (!altResExists && dest.exists()) {
                st.addStorage(dest.length());
            }

            
            if (createThumbToo) {
                if (bm != null) {
                    bm.recycle();
                }
                // Image size for the item, swapped for 90/270 so it describes the upright image;
                // it is taken from the bfo left by the device-res call.
                int w = degrees == 0 || degrees == 180 ? bfo.outWidth : bfo.outHeight;
                int h = degrees == 0 || degrees == 180 ? bfo.outHeight : bfo.outWidth;
                File thumbPath = new File(st.getImageCacheDir() + fileId);
                // The thumbnail decode uses the fit-inside sample, then face detection, item
                // update, createThumb and the media cache with provider type 0.
                bm = scaleJpegWithBitmap(src, thumbPath, SyveRioAndroidConstants.THUMB_SIZE, degrees, 90, bfo, false);
                if (bm != null) {
                    PointF pt = findFaceContainer(bm);
                    item.setFacePt(pt);
                    try {
                        item.updateImageInfo(w, h, item.getEncodedFacePt());
                    } catch (ModelException e) {
                        e.printStackTrace();
                    } 
                    bm = createThumb(bm, pt);
                    addToMediaCache(fileId, src.lastModified(), '\0', bm);
                }
            }
                
            // Recycles whichever bitmap remains, the alt copy or the cached thumbnail. True is
            // returned even if the thumbnail step failed, as long as the device-res copy was made.
            if (bm != null) {
                bm.recycle();
            }    

            String thumbPath = dest.getAbsolutePath();
            String derivedPath = destDeviceRes.getAbsolutePath();
            s = "path :" + path + "thumbpath :" + thumbPath + "\n    derivedPath:" + derivedPath;
        } else {
            return false;
        }

        return true;
    }

    /* Updates the item's dimensions from the image bounds */
    public void updateMediaInfo(String path, MediaItem item) {
        // Only the bounds are read; the face point is passed as null, a missing file leaves the
        // item unchanged, and model errors are printed.
        Options bfo = new Options();
        bfo.inScaled = false;
        bfo.inDither = false;
        bfo.inPreferredConfig = Config.ARGB_8888;
        if (getImageBounds(path, bfo)) {
            try {
                item.updateImageInfo(bfo.outWidth, bfo.outHeight, null);
            } catch (ModelException me) {
                me.printStackTrace();
            }
        }
            
    }
    
    /**
     * Builds only the cache thumbnail with the less aggressive sample; there is no device-res or
     * alt copy, no media cache entry and no item update, and the bitmap is discarded once written.
     */
    public static boolean createSmallThumb(String path, MediaItem item, boolean overwrite, boolean useDegrees) {
        
        long fileId = item.getId(); 
        
        int degrees = ExifUtils.getOrientation(path);
        SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
        
        File thumb = new File(st.getImageCacheDir() + fileId);
        // Without overwrite, an existing thumbnail counts as success.
        if (!overwrite && thumb.exists()) {
            return true;
        }

        File src = new File(path);
        
        Options bfo = new BitmapFactory.Options();
        bfo.inScaled = false;
        bfo.inDither = false;
        bfo.inPreferredConfig = Config.ARGB_8888;
        
        Bitmap bm = scaleJpegWithBitmap(src, thumb, SyveRioAndroidConstants.THUMB_SIZE, degrees, 90, bfo, true);
        if (bm != null) {  
            String s = "thumb is " + bm.getWidth() + "x" + bm.getHeight() + " orientation " +degrees;
            if (bm!=null) bm.recycle();
        } else {
            return false;
        }
        
        return true;
    }
    
    /**
     * Looks up the external video matching the exact file path and reads the first row into a
     * VideoInfo. When nothing matches, the defaults are returned after logging. Query errors
     * propagate, and the cursor is closed either way.
     */
    public static VideoInfo queryVideo(String path) throws Exception {
        String shortVideoProj[] = { Video.Media._ID, Video.Media.DATE_TAKEN, Video.Media.DATE_ADDED, Video.Media.MIME_TYPE, Video.Media.DATE_MODIFIED,
                                    Video.Media.LATITUDE, Video.Media.LONGITUDE, 
                                    Video.Media.MINI_THUMB_MAGIC, Video.Media.DURATION, Video.Media.CATEGORY, Video.Media.RESOLUTION, Video.Media.TAGS, Video.Media.DATA };

        ContentResolver cr = SyveRioAndroid.mContext.getContentResolver();
        Cursor c = null;

        VideoInfo vi = new VideoInfo();
        String s = "queryVideo: " + path;
 
        try {
            // look up the video by its file path
            c = cr.query(Video.Media.EXTERNAL_CONTENT_URI, shortVideoProj, "_data=?", new String[] { path }, null);
            if (c!=null && c.moveToNext()!=false) {
                vi.dateTaken = c.getLong(c.getColumnIndex(Video.Media.DATE_TAKEN));
                vi.duration = (double) c.getLong(c.getColumnIndex(Video.Media.DURATION));
                vi.miniThumbMagic = c.getInt(c.getColumnIndex(Video.Media.MINI_THUMB_MAGIC));
                vi.tags = c.getString(c.getColumnIndex(Video.Media.DATE_TAKEN));
                vi.category = c.getString(c.getColumnIndex(Video.Media.CATEGORY));
                vi.resolution = c.getString(c.getColumnIndex(Video.Media.RESOLUTION));
                vi.data = c.getString(c.getColumnIndex(Video.Media.DATA));
                vi.tags = c.getString(c.getColumnIndex(Video.Media.TAGS));
                vi.lat = c.getDouble(c.getColumnIndex(Video.Media.LATITUDE));
                vi.lng = c.getDouble(c.getColumnIndex(Video.Media.LONGITUDE));
                s = "Found video info: " + vi.data;
            } else {
                Log.e(TAG, "Query Video failure");
            }
        } finally {
            if (c!=null) {
                c.close();
            }
        }
        
        return vi;
    }
    
    /**
     * Any Throwable, including errors, yields null instead of propagating.
     */
    public static Bitmap mediaStoreVideoImage(String path) {
        Bitmap bitmap = null;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (Throwable t) {
            t.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
    
    /**
     * Returns false for a null path, a missing file or a zero modification time. Otherwise the old
     * device-res, alt and view-cache files for the id are deleted before a frame is grabbed, so
     * stale images are gone even if extraction fails.
     */
    public static boolean createVideoImages(String path, MediaItem item) {

        boolean rc = false;
        long fileId = item.getId();

        if (path==null) return rc; 
        AndroidFile af = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, path, false);
        if (!af.exists()) {
            Log.e(TAG, "File doesn't seem to exist: "+ path);
            return rc;
        }
        
        long lastModified = af.lastModified();
        if (lastModified==0) {
            Log.e(TAG, "File modification date irregular: 0 value\n");
            return rc;
        }

        Bitmap bm = null;
        MediaMetadataRetriever ammr = null;

        SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
        File dest = new File(st.getImageGenDir() + fileId);
        dest.delete();

        dest = new File(st.getImageAltDir() + fileId);
        dest.delete();

        dest = new File(st.getViewCacheDir() + fileId);
        dest.delete();

        try {
            ammr = new MediaMetadataRetriever();
            ammr.setDataSource(SyveRioAndroid.mContext, Uri.fromFile(af));

            long timeUs = 1000;
            
            // The string is parsed as milliseconds below.
            String sDur = ammr.extractMetadata(9);
            String s = "sDur = "+sDur;

            // for clips shorter than a second take a frame at a quarter of the duration
            if(sDur != null && sDur.length() > 0) {
                // Example: 600 gives 600/4 + 1 = 151, while longer clips keep 1000.
                long dur = Long.parseLong(sDur);
                if (dur<1000) {
                    timeUs = (int)(dur/4.0+1.0); 
                }
            }

            // The value times 1000 is passed as microseconds: the default 1000 becomes 1,000,000
            // µs (one second), and 151 becomes 151,000 µs.
            bm = ammr.getFrameAtTime(timeUs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
            if (bm != null) {
                dest = new File(st.getImageAltDir() + fileId);

                writeBitmap(bm, dest, 80);

                // The frame size is read before createThumb, which may recycle this bitmap and
                // return a smaller one.
                int w = bm.getWidth(); 
                int h = bm.getHeight();

                bm = createThumb(bm, null);
                
                try {
                    item.updateImageInfo(w, h, null);
                } catch (ModelException e) {
                    e.printStackTrace();
                } 

                // Provider type 0, so the thumb goes to the shared cache; rc becomes true even if
                // the alt write above failed.
                addToMediaCache(fileId, lastModified, '\0', bm);
            } else {
                rc = false;
                return rc;
            }
            rc = true;

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory");
            java.lang.System.gc();
            java.lang.System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycles the thumbnail (or the frame when an error hit earlier) and releases the
            // retriever on every exit.
            if (bm != null) {
                bm.recycle();
            }
            if (ammr != null) {
                try {
                    ammr.release();
                } catch (Exception e) {
                }
            }
        }

        return rc;
    }

    public static void generateThumbs(File f, MediaItem item) {
        // The boolean result is dropped.
        generateThumbs(f.getAbsolutePath(), item, true);
    }

    public static boolean generateThumbs(String path, MediaItem item) {
        return generateThumbs(path, item, true);
    }

    public static boolean generateThumbs(File f, MediaItem item, boolean useDegrees) {
        return generateThumbs(f.getAbsolutePath(), item, useDegrees);
    }
    
    /**
     * JPEGs get the full createAlt treatment with thumbnail and overwrite; videos go to
     * createVideoImages; any other type returns false.
     */
    public static boolean generateThumbs(String path, MediaItem item, boolean useDegrees) {

        long fileId = item.getId();

        int mediaType = SyveRioMediaInfo.getEncodedMimeTypeFromPath(path);
        if (mediaType==SyveRioMediaInfo.MEDIA_TYPE_JPEG) { // photo
            String s = "Create thumbs for photo: " + fileId;
            if (!createAlt(path, item, true, true, useDegrees)) {
                return false;
            }
        } else if (mediaType==SyveRioMediaInfo.MEDIA_TYPE_VIDEO) { // video
            String s = "Create thumbs for video: " + fileId;
            return createVideoImages(path, item);
        } else {
            return false;
        }
        
        return true;
    }
    
    /**
     * Generate a small thumb for the media item
     * 
     * @param path
     * @param item
     * @param useDegrees
     * @return true if thumb was created.
     */
    public static boolean createThumb(String path, MediaItem item, boolean useDegrees) {

        // Unlike generateThumbs, photos only get a cache thumbnail through createSmallThumb, while
        // videos still get the full video treatment.
        long fileId = item.getId();
        int mediaType = SyveRioMediaInfo.getEncodedMimeTypeFromPath(path);
        if (mediaType==SyveRioMediaInfo.MEDIA_TYPE_JPEG) { // photo
            String s = "Create thumb for photo: " + fileId;
            if (!createSmallThumb(path, item, true, useDegrees)) {
                return false;
            }
        } else if (mediaType==SyveRioMediaInfo.MEDIA_TYPE_VIDEO) { // video
            String s = "Create thumbs for video: " + fileId;
            return createVideoImages(path, item);
        } else {
            return false;
        }
        
        return true;
    }

    public static boolean recreateThumbs(long fileId, boolean overwrite) {
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
        // An unknown id returns false without touching any files.
        MediaItem mediaItem = mediaLib.getMediaItem(fileId);
        if (mediaItem==null) {
            return false;
        }
        return recreateThumbs(mediaItem, overwrite);
    }
    
    public static boolean recreateThumbs(MediaItem mediaItem, boolean overwrite) {
        // Prefers the original file, then the device-res file when the original is missing; if
        // neither exists, path is null and photo and video both end up false.
        String path = mediaItem.getOriginalFile();
        if (path==null || !new File(path).exists()) {
            // local file deleted
            path = mediaItem.getDeviceResFile();
            String s = "Original not available, using device res: " + path;
            if (path!=null && !new File(path).exists()) {
                path = null;
            }
        } else {
            String s = "recreateThumb path="+ path;    
        }
        
        if (mediaItem.getType()==1) { // photo
            String s = "Create thumbs for photo: " + mediaItem.getId();
            if (path != null) {
                // overwrite is passed through, so without it existing alt and thumbnail files are
                // left alone.
                if (!createAlt(path, mediaItem, true, overwrite, true)) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (mediaItem.getType()==2) { // video
            String s = "Create thumbs for video: " + mediaItem.getId();
            return createVideoImages(path, mediaItem);
        } else {
            return false;
        }
        
        return true;
    }
}
