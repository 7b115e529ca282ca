/*
 * Flattens a view's annotation layer onto the view's rendered image, saves the result as a JPEG in
 * the cache directory and returns a new gallery image for that file. If the view yields no bitmap
 * or writing throws an IOException, the caller gets the original image back. The view's
 * annotations are cleared as soon as they are drawn, before the file is written.
 */
package com.renriro.input.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.renriro.composer.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ImageCompositor {
    private final File cacheDir;
    private final ImageLoader imageLoader;

    ImageCompositor(File cacheDir, ImageLoader imageLoader) {
        this.cacheDir = cacheDir;
        this.imageLoader = imageLoader;
    }

    /**
     * The annotation bitmap is scaled into the view bitmap's full bounds: a 500x500 annotation
     * layer drawn onto a 1000x800 view bitmap stretches to cover all 1000x800.
     */
    GalleryImage compositeAnnotationsOntoImage(AnnotatedImageView annotatedImageView, GalleryImage galleryImage) {
        Bitmap bitmap = annotatedImageView.getAnnotationsBitmap();
        Bitmap bitmapFromView = this.imageLoader.getBitmapFromView(annotatedImageView);
        if (bitmapFromView == null) {
            return galleryImage;
        }
        // Canvas draws only into a mutable bitmap, so a mutable copy is made and the view's own
        // bitmap stays as it was.
        Bitmap copy = bitmapFromView.copy(bitmapFromView.getConfig(), true);
        new Canvas(copy).drawBitmap(bitmap, rectForBitmap(bitmap), rectForBitmap(bitmapFromView), null);
        // Clearing comes before the save, so if saving fails the annotations are gone even though
        // the original image is returned.
        annotatedImageView.clear();
        FileOutputStream fileOutputStream = null;
        try {
            // The timestamp keeps repeated saves of one image distinct; createTempFile also adds
            // its own characters, so the stored fileName is only a prefix of the real file name.
            String fileName = galleryImage.getFileName() + "_anno_" + System.currentTimeMillis();
            File tempFile = File.createTempFile(fileName, ".jpg", this.cacheDir);
            fileOutputStream = new FileOutputStream(tempFile);
            copy.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            // Dimensions, file size and MIME type are copied from the source image, not read from
            // the new JPEG.
            GalleryImage compositedImage = new GalleryImage.Builder().withAttribution(galleryImage.getAttribution()).withImageWidth(galleryImage.getImageWidth()).withImageHeight(galleryImage.getImageHeight()).withFileSize(galleryImage.getFileSize()).withMimeType(galleryImage.getMimeType()).withPath(tempFile.getAbsolutePath()).withFileName(fileName).withPreviewPath(galleryImage.getPreviewPath()).build();
            if (fileOutputStream == null) {
                return compositedImage;
            }
            try {
                fileOutputStream.close();
                return compositedImage;
            } catch (IOException e) {
                Log.e("Intercom", "Couldn't close stream: " + e.getMessage());
                return compositedImage;
            }
        } catch (IOException e2) {
            Log.e("Intercom", "Couldn't composite images: " + e2.getMessage());
            if (fileOutputStream == null) {
                return galleryImage;
            }
            try {
                fileOutputStream.close();
                return galleryImage;
            } catch (IOException e3) {
                Log.e("Intercom", "Couldn't close stream: " + e3.getMessage());
                return galleryImage;
            }
        } catch (Throwable th) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e("Intercom", "Couldn't close stream: " + e.getMessage());
                }
            }
            throw th;
        }
    }

    private static Rect rectForBitmap(Bitmap bitmap) {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
