/*
 * Decodes, scales, rotates, crops and saves Android bitmaps as JPEG files. getImageBounds reads
 * only the image header into BitmapFactory.Options, and setMaximumSampleSize turns those
 * dimensions into a sample size that scaleJpeg then uses for the real decode. getThumbnailBitmap
 * chains EXIF thumbnail decoding, rotateImage, scaleToFit and centerCrop. Each bitmap transform
 * follows the same rule: when it produces a new bitmap, it recycles the input and returns the new
 * one, so callers must keep the returned reference and drop the old one. Many failures, such as
 * out of memory or I/O errors, are caught inside and reported as a false, null or unchanged return
 * value.
 */
package fi.bralanor.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonsImageUtils {
	public static final String TAG = "CommonImageUtils";
	/**
	 * The ratio 4:3 as a float, about 1.3333.
	 */
	public static final float fourByThree = (float) (4.0 / 3.0);
	/**
	 * Writes bmp to dst as a JPEG at the given quality. True means the file opened and compress
	 * returned without an exception; the boolean that compress itself returns is not used.
	 */
	public static boolean writeBitmap(Bitmap bmp, File dst, int quality) {
		BufferedOutputStream output = null;
		boolean rc = false;
		try {
			output = new BufferedOutputStream(new FileOutputStream(dst), 16384);
			String msg = "writeBitmap: " + dst.getAbsolutePath() + " " + bmp.getWidth() + " x " + bmp.getHeight();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
			rc = true;
		} catch (final FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (final IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (output != null) {
				try {
					// Closing the buffered stream flushes its last bytes to the file. A close
					// failure is ignored, so rc keeps the value set in the try block.
					output.close();
				} catch (final Exception ioe) {
					// fail silently
				}
			}
		}
		return rc;
	}
	private static Object _lock = new Object();
	/**
	 * Writes a reduced copy of srcfile whose longer edge is near maxLongEdge, rotated by rotation
	 * degrees, as a JPEG at quality 90. Returns dstfile's absolute path, or null if the bounds
	 * can't be read, decoding yields nothing, or a missing-file, I/O or out-of-memory error
	 * occurs. Example: a 4000x3000 source with maxLongEdge 1000 gets sample size max(4.0, 3.0) = 4
	 * and decodes to about 1000x750.
	 */
	public static String scaleJpeg(File srcfile, File dstfile, int maxLongEdge, int rotation) {
		Bitmap bmp = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		String imagePath = null;

		try {
			try {
				BitmapFactory.Options bfo = new BitmapFactory.Options();
				// The path overload restores inJustDecodeBounds afterwards, so it is still false
				// here and the decode below reads pixels.
				if (CommonsImageUtils.getImageBounds(srcfile.getAbsolutePath(), bfo)) {
					CommonsImageUtils.setMaximumSampleSize(bfo, maxLongEdge, maxLongEdge, false);
					final String msg = "Create standard thumb: sample size = " + bfo.inSampleSize;
					in = new BufferedInputStream(new FileInputStream(srcfile), 16384);
					// A second stream is opened because the bounds pass used and closed its own
					// stream.
					bmp = BitmapFactory.decodeStream(in, null, bfo);
					if (bmp != null) {
						// Closed and nulled as soon as decoding is done, so the finally block does
						// not close it again.
						in.close();
						in = null;
						if (rotation != 0) {
							// Rotate bitmap by the given degrees.
							final Matrix mtx = new Matrix();
							mtx.setTranslate(1, 1);
							mtx.postRotate(rotation);
							final Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
							// createBitmap can hand back the source object itself, so the source
							// is recycled only when a distinct bitmap came back.
							if (rotated != bmp) {
								bmp.recycle();
								bmp = rotated;
							}
						}

						out = new BufferedOutputStream(new FileOutputStream(dstfile), 16384);
						bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
						// Closed and nulled here so the finally block skips it.
						out.close();
						out = null;
						final String sizeMsg = "Created scaled image(" + bmp.getWidth() + "x" + bmp.getHeight() + ": " + dstfile;
						imagePath = dstfile.getAbsolutePath();
					}
				}
			} catch (final FileNotFoundException fnfe) {
				imagePath = null;
			} catch (final OutOfMemoryError oome) {
				Log.e("CommonImageUtils", "Out of memory, skipping scale");
				System.gc();
				System.gc();
				imagePath = null;
			} catch (final IOException ioe) {
				imagePath = null;
			}
		} finally {
			// The bitmap is always recycled, because the caller receives only the file path, never
			// the bitmap.
			if(bmp != null)
				bmp.recycle();
			bmp = null;
			if (in != null) {
				try {
					in.close();
				} catch (final IOException ioe) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException iox) {
				}
				out = null;
			}
		}

		return imagePath;
	}
	
	/**
	 * Scales so the source's shorter edge matches the matching destination edge, then cuts a
	 * centred square whose side is the source's shorter edge, with the scale applied in the same
	 * createBitmap call. Example: 400x300 into 150x150 gives scale 0.5, a 300x300 crop from x =
	 * 50, and a 150x150 result. A square input does not enter centerCrop's crop branch, so it
	 * comes back unscaled.
	 */
	public static final Bitmap fitImageToView(Bitmap bm, final int dstWidth, final int dstHeight) {
		final int bmWidth = bm.getWidth();
		final int bmHeight = bm.getHeight();
		final Matrix m = new Matrix();
		// Scale by the shorter edge and crop a centered square
		if (bmWidth > bmHeight) {
			final float scale = (float) dstHeight / bmHeight;
			m.postScale(scale, scale);
			return centerCrop("CommonImageUtils", bm, bmHeight, bmHeight, m);
		} else {
			final float scale = (float) dstWidth / bmWidth;
			m.postScale(scale, scale);
			return centerCrop("CommonImageUtils", bm, bmWidth, bmWidth, m);
		}
	}
	
	/**
	 * Only enlarges, and only when either edge is below the target. Taking the larger ratio makes
	 * both edges reach at least the target: 100x50 into 200x200 gives max(2, 4) = 4 and a result
	 * of 400x200. If the resize fails, the original bitmap is returned.
	 */
	public static final Bitmap scaleUp(String TAG, Bitmap bm, final int dstWidth, final int dstHeight) {
		// Image is smaller than view
		if (bm.getWidth() < dstWidth || bm.getHeight() < dstHeight) {
			final float scale = Math.max((float) dstWidth / bm.getWidth(), (float) dstHeight / bm.getHeight());
			Bitmap scaledBM = null;
			try {
				scaledBM = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*scale), (int)(bm.getHeight()*scale), true);
			} catch (final OutOfMemoryError oome) {
				System.gc();
			} catch (final Exception ex) {
				// I don't care
			}
			if (scaledBM != null) {
				if (scaledBM != bm) {
					bm.recycle();
					bm = scaledBM;
				}
			}
		}
		return bm;
	}
	
	/**
	 * Keeps the aspect ratio by passing true.
	 */
	public static final Bitmap scaleToFit(String TAG, Bitmap bm, final int dstWidth, final int dstHeight, final float maxScale) {
		return scaleToFit(TAG, bm, dstWidth, dstHeight, maxScale, true);
	}
	
	/**
	 * With aspectRatio set, both axes use the larger ratio, so the result covers the target and
	 * may shrink the bitmap. Without it, each axis is scaled on its own to the exact target. The
	 * resize is skipped when the factors lie in [1, 1 + maxScale). Example: 200x100 into 100x100
	 * gives max(0.5, 1.0) = 1.0, which with maxScale 0.2 leaves the bitmap unchanged.
	 */
	public static final Bitmap scaleToFit(String TAG, Bitmap bm, final int dstWidth, final int dstHeight, final float maxScale, boolean aspectRatio) {
		float scale = Math.max((float) dstWidth / bm.getWidth(), (float) dstHeight / bm.getHeight());
		float scaleW, scaleH;
		if (aspectRatio) {
			scaleW = scale;
			scaleH = scale;
		} else {
			scaleW = (float) dstWidth / bm.getWidth();
			scaleH = (float) dstHeight / bm.getHeight();
		}
		// Skip scaling when the upscale stays within the allowed variance
		if (!(aspectRatio && scale >= 1.0F && scale < (1.0F + maxScale))
			&& !(scaleW >= 1.0F && scaleH >= 1.0F && scaleW < (1.0F + maxScale) && scaleH < (1.0F + maxScale))) {
			// Reached when the factors fall outside that range. With maxScale 0 the range is
			// empty, so a resize is always attempted.
			Bitmap scaledBM = null;
			try {
				scaledBM = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*scaleW), (int)(bm.getHeight()*scaleH), true);
			} catch (final OutOfMemoryError oome) {
				System.gc();
				Log.e("scaleToFit", "out of memory");
			} catch (final Exception ex) {
				Log.e("scaleToFit", "created scaled bitmap failed");
			}
			if (scaledBM != null) {
				if (scaledBM != bm) {
					bm.recycle();
					bm = scaledBM;
				}
			}
		}
		return bm;
	}
	
	/**
	 * Keeps the top-left dstWidth x dstHeight region. If either target edge exceeds the bitmap,
	 * createBitmap throws IllegalArgumentException, which is caught here, and the original is
	 * returned.
	 */
	public static final Bitmap crop(String TAG, Bitmap bm, final int dstWidth, final int dstHeight) {
		// Image is bigger than view - crop in
		if (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight) {
			Bitmap croppedBM = null;
			try {
				croppedBM = Bitmap.createBitmap(bm, 0, 0, dstWidth, dstHeight);
			} catch (final OutOfMemoryError oome) {
				System.gc();
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			if (croppedBM != null && croppedBM != bm) {
				bm.recycle();
				bm = croppedBM;
			}
		}
		return bm;
	}
	
	public static final Bitmap centerCrop(String TAG, Bitmap bm, final int dstWidth, final int dstHeight) {
		// Image is bigger than view - crop in
		if (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight) {
			int dx, dy;
			// Half the excess on each axis centres the crop. A negative offset means that axis is
			// already smaller than the target, so it is clamped to 0 and the min below keeps that
			// axis at full size. Example: 300x200 into 150x250 gives dx 75, dy 0 and a 150x200
			// result.
			dx = (bm.getWidth() - dstWidth) / 2;
			dy = (bm.getHeight() - dstHeight) / 2;
			if (dx < 0)
				dx = 0;
			if (dy < 0)
				dy = 0;
			Bitmap croppedBM = null;
			try {
				croppedBM = Bitmap.createBitmap(bm, dx, dy, Math.min(dstWidth, bm.getWidth() - dx), Math.min(dstHeight, bm.getHeight() - dy));
			} catch (final OutOfMemoryError oome) {
				System.gc();
				Log.e(TAG, "out of mem");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			if (croppedBM != null && croppedBM != bm) {
				bm.recycle();
				bm = croppedBM;
			}
		}
		return bm;
	}
	
	/**
	 * The crop rectangle is measured in unscaled source pixels, and m is applied to the cropped
	 * region afterwards.
	 */
	public static final Bitmap centerCrop(String TAG, Bitmap bm, final int dstWidth, final int dstHeight, Matrix m) {
		// Image is bigger than view - crop in
		if (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight) {
			int dx, dy;
			dx = (bm.getWidth() - dstWidth) / 2;
			dy = (bm.getHeight() - dstHeight) / 2;
			if (dx < 0)
				dx = 0;
			if (dy < 0)
				dy = 0;
			Bitmap croppedBM = null;
			try {
				croppedBM = Bitmap.createBitmap(bm, dx, dy, Math.min(dstWidth, bm.getWidth() - dx), Math.min(dstHeight, bm.getHeight() - dy), m, true);
			} catch (final OutOfMemoryError oome) {
				System.gc();
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			if (croppedBM != null && croppedBM != bm) {
				bm.recycle();
				bm = croppedBM;
			}
		}
		return bm;
	}
	
	/**
	 * Uses the smaller ratio so the whole bitmap fits inside the view. Example: view 100x100 and
	 * bitmap 200x50 give min(0.5, 2) = 0.5.
	 */
	public static float calcCenterInside(float viewWidth, float bmWidth, float viewHeight, float bmHeight) {
		float scale;
		scale = Math.min((float) viewWidth / bmWidth, (float) viewHeight / bmHeight);
		return scale;
	}
	
	/**
	 * Uses the larger (filling) ratio only when the view and the bitmap are both strictly
	 * landscape or both strictly portrait. Otherwise, including any square case, it uses the
	 * smaller ratio. Example: view 200x100 and bitmap 400x300 give max(0.5, 0.333) = 0.5.
	 */
	public static float calcCenterCrop(float viewWidth, float bmWidth, float viewHeight, float bmHeight) {
		float scale;
		if ((viewWidth > viewHeight && bmWidth > bmHeight) || (viewHeight > viewWidth && bmHeight > bmWidth))
			scale = Math.max((float) viewWidth / bmWidth, (float) viewHeight / bmHeight);
		else
			scale = Math.min((float) viewWidth / bmWidth, (float) viewHeight / bmHeight);
		return scale;
	}
	
	/**
	 * Expects outWidth and outHeight to be filled by getImageBounds. The ratio is truncated, odd
	 * values are raised to the next even number, and values of zero or below become 1. Example: a
	 * 3000x2000 image for an 800x800 view gives max(3.75, 2.5) = 3, then 4; with bigger set it
	 * gives min = 2, which stays 2.
	 */
	public static final void setMaximumSampleSize(final BitmapFactory.Options bfo, final float viewWidth, final float viewHeight, final boolean bigger) {
		if (bigger) {
			// Calculate minimal downscaling (result is bigger than display)
			bfo.inSampleSize = (int) Math.min(bfo.outWidth / viewWidth, bfo.outHeight / viewHeight);
		} else {
			bfo.inSampleSize = (int) Math.max(bfo.outWidth / viewWidth, bfo.outHeight / viewHeight);
		}
		bfo.inSampleSize += (bfo.inSampleSize % 2);
		if (bfo.inSampleSize <= 0)
			bfo.inSampleSize = 1;
	}
	
	/**
	 * thumb is an image file path. Only an embedded EXIF thumbnail is decoded, so an image without
	 * one, or with an aspect ratio above 2, gives null.
	 */
	public static Bitmap getThumbnailBitmap(String thumb, final int dstWidth, final int dstHeight, boolean doRotate) {
		Bitmap bm = null;		
		if (thumb != null && thumb.length() > 0) {
			try {
				final BitmapFactory.Options bfo = new BitmapFactory.Options();
				bfo.inMutable = true;
				bfo.inDither = false;
				bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bfo.inScaled = false;
				// The bounds pass restores inJustDecodeBounds to false, so the same options later
				// decode the thumbnail's pixels as a mutable ARGB_8888 bitmap.
				getImageBounds(thumb, bfo);
				
				final float outAspectRatio;
				// Measured before the thumbnail decode, so this is the file's own ratio, long edge
				// over short edge. Examples: 4000x3000 gives 1.33, which needs no crop adjustment;
				// 4000x2250 gives 1.78, which gets one; 6000x2000 gives 3.0, which is rejected.
				if (bfo.outWidth > bfo.outHeight) {
					outAspectRatio = (float) bfo.outWidth / (float) bfo.outHeight;
				} else {
					outAspectRatio = (float) bfo.outHeight / (float) bfo.outWidth;
				}
				final String aspectMsg = "aspect ratio: " + outAspectRatio + " " + bfo.outWidth + " x " + bfo.outHeight;
				if (outAspectRatio > 2.0F) {
					// Extreme aspect ratios (panoramas etc.) get no thumbnail
					bm = null;
				} else {
					final ExifInterface exif = new ExifInterface(thumb);
					if (exif.hasThumbnail()) {
						// Decode the embedded EXIF thumbnail
						final byte[] thumbData = exif.getThumbnail();
						bm = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, bfo);
						final int orientation = ExifUtils.exifDecodeOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
						
						// Scale to correct size
						if (bm == null) {
							Log.i("CommonImageUtils", "Unable to decode thumb");
						} else {
							final String msg = "exif thumb size: " + bm.getWidth() + " x " + bm.getHeight() + " => " + dstWidth + " x " + dstHeight;
							//*** Correct orientation if needed ***
							int adjustObservedSize = 0, cropsize = 0;
							if (doRotate) {
								if (orientation != 0) {
									bm = rotateImage(bm, orientation);
								}
								if (outAspectRatio > 1.35) {
									// Picks width dominance (1) when exactly one holds: the
									// orientation is 90 or 270, or the bfo bounds are portrait.
									// Otherwise it picks height dominance (2).
									if ((orientation == 90 || orientation == 270) != (bfo.outWidth < bfo.outHeight)) {
										adjustObservedSize = 1; // Dominance on Width-scale for portrait (meaning:
										// croppable image area is horizontal band)
									} else {
										adjustObservedSize = 2; // Dominance on Height-scale for landscape (meaning:
										// croppable image area is vertical band)
									}
								}
							} else {
								if (outAspectRatio > 1.35) {
									adjustObservedSize = 2;
								}
							}
							
							// cropsize is the difference between bm's edge and the matching bfo
							// edge scaled by scaleFactor, converted to target pixels by
							// thumbScaleFactor and clamped at zero. The compound multiply
							// truncates the result back to an int.
							if (adjustObservedSize != 0) {
								final float scaleFactor = Math.min((float) bm.getWidth() / (float) bfo.outWidth, (float) bm.getHeight()
									/ (float) bfo.outHeight);
								if (adjustObservedSize == 2) {
									final String msg1 = "scale factor is " + scaleFactor + " " + bm.getHeight() + " " + bfo.outHeight * scaleFactor;
									cropsize = (int) (bm.getHeight()
										- bfo.outHeight * scaleFactor);
								} else {
									final String msg1 = "scale factor is " + scaleFactor + " " + bm.getWidth() + " " + bfo.outWidth * scaleFactor;
									cropsize = (int) (bm.getWidth()
										- bfo.outWidth * scaleFactor);
								}
								final float thumbScaleFactor = Math.max((float) dstWidth / (float) bm.getWidth(), (float) dstHeight / (float) bm.getHeight());
								cropsize *= thumbScaleFactor;
								final String cropMsg = "cropsize = " + cropsize + " thmScale " + thumbScaleFactor;
								if (cropsize < 0)
									cropsize = 0;
							}
							
							// Enlarge the adjusted edge by the crop size so the crop fills the target
							final int width = adjustObservedSize == 1 ? (dstWidth + cropsize) : dstWidth;
							final int height = adjustObservedSize == 2 ? (dstHeight + cropsize) : dstHeight;
							
							// maxScale 0 makes scaleToFit always attempt the resize to the
							// enlarged size.
							bm = CommonsImageUtils.scaleToFit("CommonsImageUtils", bm, width, height, 0);
							final String scaledDownMsg = "thumb scaled to: " + bm.getWidth() + " x " + bm.getHeight() + " sub " + adjustObservedSize + " cropsize " + cropsize;
							
							// Trims the result to the exact target size, taken from the centre.
							bm = CommonsImageUtils.centerCrop("CommonImageUtils", bm, dstWidth, dstHeight);
							String msg1 = "thumb cropped to: " + bm.getWidth() + " x " + bm.getHeight();
							
						}
					}
				}
			} catch (final OutOfMemoryError oome) {
				// bm keeps whatever value it held when the error struck, so a decoded but
				// unrotated or unscaled thumbnail can be returned.
				Log.e("CommonsImageUtils", "Out of memory, skipping thumb generation");
				System.gc();
			} catch (final IOException ioe) {
				// Raised when the EXIF data can't be read; bm is still null at that point.
				Log.e("CommonImageUtils", "*** No exif thumbnail! *** - " + ioe.getMessage());
			}
		}
		return bm;
	}
	
	/**
	 * Returns a new bitmap rotated by degrees and recycles src, or returns src and logs when
	 * createBitmap gives back the same object. Example: 90 degrees turns 160x120 into 120x160.
	 * Exceptions from createBitmap are not caught here.
	 */
	public static Bitmap rotateImage(Bitmap src, int degrees) {
		final Matrix mtx = new Matrix();
		mtx.setTranslate(1, 1);
		mtx.postRotate(degrees);
		final Bitmap rotbmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mtx, true); // Can
		// fail
		if (rotbmp != null && src != rotbmp) {
			src.recycle(); // Attempt to recycle unused bmp
			src = rotbmp;
		} else {
			Log.e("CommonImageUtils", "Rotation failed");
		}
		final String sizeMsg = "thumb rotated(" + degrees + ") to: " + src.getWidth() + " x " + src.getHeight();
		return src;
	}
	
	/**
	 * Only read image bounds. Does not handle EXIF rotation.
	 * 
	 * @param filepath
	 * @param bfo
	 */
	public static boolean getImageBounds(String filepath, BitmapFactory.Options bfo) {
		// Opens the file, delegates to the stream overload and always closes the stream. A missing
		// file gives false.
		boolean decodestatus = false;
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(filepath), 32768);
			decodestatus = getImageBounds(input, bfo);
		} catch (final FileNotFoundException fnfe) {
			decodestatus = false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (final IOException ioe) {
				}
			}
		}
		return decodestatus;
	}
	
	/**
	 * Only read image bounds. Does not handle EXIF rotation.
	 * 
	 * @param af
	 *            File to read the bitmap from
	 * @param bfo
	 *            BitmapFactory.Options to place results
	 */
	public static boolean getImageBounds(AndroidFile af, BitmapFactory.Options bfo) {
		// Same as the path overload, but the stream comes from af.openInputStream().
		boolean decodestatus = false;
		BufferedInputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(af.openInputStream(), 32768);
			decodestatus = getImageBounds(inputStream, bfo);
		} catch (final FileNotFoundException fnfe) {
			decodestatus = false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final IOException ioe) {
				}
			}
		}
		return decodestatus;
	}
	
	/**
	 * Only read image bounds. Does not handle EXIF rotation.
	 * 
	 * @param is
	 *            Stream for bitmap
	 * @param bfo
	 *            BitmapFactory.Options to place results
	 */
	public static boolean getImageBounds(InputStream is, BitmapFactory.Options bfo) {
		// The caller's flag is saved and restored, so bfo can be reused for a full decode. With
		// the flag set, decodeStream fills only outWidth and outHeight and loads no pixels. True
		// only when both are positive.
		final boolean decodeState = bfo.inJustDecodeBounds;
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, bfo);
		bfo.inJustDecodeBounds = decodeState;
		return bfo.outWidth > 0 && bfo.outHeight > 0;
	}
	
	/**
	 * Unlike writeBitmap, returns compress's own result at quality 90, and reports false if the
	 * flush or close fails, so true means the bytes reached the file stream.
	 */
	public static boolean storeBitmap(Bitmap bm, File f) {
		boolean saved = false;
		BufferedOutputStream output = null;
		try {
			try {
				output = new BufferedOutputStream(new FileOutputStream(f), 16384);
				saved = bm.compress(Bitmap.CompressFormat.JPEG, 90, output);
				final String msg = "storeBitmap: " + f.getAbsolutePath() + " " + bm.getWidth() + " x " + bm.getHeight();
			} catch (final IOException ioe) {
				Log.e("CommonImageUtils", "save failed for image " + f.getAbsolutePath());
			} catch (final OutOfMemoryError oome) {
				Log.e("CommonImageUtils", "save failed - out of memory" + f.getAbsolutePath());
				System.gc();
				System.gc();
			}
		} finally {
			if (output != null) {
				try {
					// Flushed separately so a write error is caught and recorded before close.
					output.flush();
				} catch (final IOException ign) {
					saved = false;
				}
				try {
					output.close();
				} catch (final IOException ign) {
					saved = false;
				}
			}
		}
		return saved;
	}
}
