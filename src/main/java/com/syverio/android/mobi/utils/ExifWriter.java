/*
 * Rewrites the EXIF block of a JPEG file in place without re-encoding the image. Callers build an
 * ExifValues map from tag to value, either directly or through setExifBasics and setImageSize.
 * update merges that map into the file's existing EXIF set, or into a fresh empty set when STOP is
 * true. The result is written losslessly to dst, which is then moved over src, so src ends up with
 * the new metadata and dst serves only as a staging file. convertToRational turns decimal camera
 * readings into fixed-denominator rationals before they go into the map.
 */
package com.syverio.android.mobi.utils;

import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.SyveRioStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ExifWriter {
    public static final String TAG = "ExifWriter";
    
    /**
     * Image whose metadata is rewritten; after a successful move it holds the staged output.
     */
    File src; 
    /**
     * Staging file that receives the rewritten JPEG before it is moved onto src.
     */
    File dst;
    
    public ExifWriter(File src, File dst) {
        this.src = src;
        this.dst = dst;
    }
    
    /**
     * Takes dst from shared storage: getUniqueFile in the media temp directory, keyed on src's
     * file name. A null path means no staging file could be chosen, and construction fails.
     */
    public ExifWriter(File src) {
        this.src = src;
        SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
        String f = st.getUniqueFile(st.getMediaTempDir(), src.getName());
        if (f == null) {
            throw new IllegalArgumentException("Unable to create temp file ");
        }
        this.dst = new File(f);
    }

    @SuppressWarnings({ "deprecation" })
    private RationalNumber convertRatioToRational( String ratio) {
        RationalNumber rat = new RationalNumber(0,0);
        try {
            if (ratio.contains("/")) {
                String[] r = ratio.split("/");
                if (r.length == 2) {
                    rat = new RationalNumber((int) Math.round(Double.parseDouble(r[0])), (int) Math.round(Double.parseDouble(r[1])));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return (RationalNumber)null;
    }
    
    public boolean update(ExifValues values, final boolean STOP) throws IOException, ImageReadException,
    ImageWriteException {
        OutputStream os = null;
        IImageMetadata metadata;

        TiffOutputSet outputSet = null;

        metadata = Sanselan.getMetadata(src);
        JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
        // When STOP is true, the existing EXIF is not read, so the output holds only the supplied
        // tags. A JPEG without EXIF also falls through here with outputSet still null.
        if (STOP == false && null != jpegMetadata) {
            TiffImageMetadata exif = jpegMetadata.getExif();
            if (null != exif) {
                outputSet = exif.getOutputSet();
            }
        }

        if (outputSet == null) {
            outputSet = new TiffOutputSet();
        }
        // if file does not contain any exif metadata, we create an empty set
        // of exif metadata. Otherwise, we keep all of the other existing tags.

        {
            // All new fields go into the EXIF sub-directory, which is created when the set has
            // none.
            final TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
            final Set<Map.Entry<TagInfo, Object>> set = values.valueSet();
            Iterator<Map.Entry<TagInfo, Object>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<TagInfo, Object>i = it.next();
                TagInfo tagInfo = (TagInfo) i.getKey();
                Object o = i.getValue();
                // Null values are skipped, so a tag already in the file stays untouched.
                // setExifBasics relies on this for readings that are missing, such as a null
                // aperture.
                if (o != null )
                {
                    // Rationals are written as their decimal quotient; for example, 450/100
                    // becomes the Double 4.5.
                    if (o instanceof RationalNumber) {
                        TiffOutputField tof;
                        (new StringBuilder()).append("Modify rational: ").append(tagInfo).toString();
                        RationalNumber rat = values.getAsRational(tagInfo);
                        if (rat != null)  { 
                            tof = TiffOutputField.create(tagInfo, outputSet.byteOrder, new Double((double)rat.numerator / (double)rat.divisor) );
                            // Removing the tag first keeps a single field per tag, since a merged
                            // set may already contain it.
                            exifDirectory.removeField(tagInfo);
                            exifDirectory.add(tof);
                        }
                    } else if (o instanceof Number) {
                        (new StringBuilder()).append("Modify exif field: ").append(tagInfo).toString();
                        // Integer, Short, Byte, Long, Float and Double values take this branch.
                        // Boolean values and byte arrays match none of these branches and are not
                        // written.
                        TiffOutputField tof = TiffOutputField.create(tagInfo, outputSet.byteOrder, (Number)o);
                        exifDirectory.removeField(tagInfo);
                        exifDirectory.add(tof);
                    } else if (o instanceof String) {
                        (new StringBuilder()).append("Modify exif field: ").append(tagInfo).toString();
                        TiffOutputField tof = TiffOutputField.create(tagInfo, outputSet.byteOrder, (String)o);
                        exifDirectory.removeField(tagInfo);
                        exifDirectory.add(tof);
                    }   else {
                        (new StringBuilder()).append("Unknown exif value(").append(tagInfo).append(") - not number or rational").toString();
                    }
                }
            }

            try {
                {
                    // The output goes to dst rather than src because the rewriter still reads src
                    // while it writes.
                    os = new FileOutputStream(dst);
                    os = new BufferedOutputStream(os);
                    String writeMessage = "Write data to file: " + dst.getAbsolutePath();

                    new ExifRewriter().updateExifMetadataLossless(src, os,
                        outputSet);
                    // Closing before the move flushes the buffer, so the moved file is complete.
                    // Clearing os stops the finally block from closing the stream a second time.
                    os.close();
                    os = null;

                    String moveMessage = "Move file: " + dst.getAbsolutePath() + " ==> " + src.getAbsolutePath();
                    // A failed move is only logged: src keeps its old metadata, and update still
                    // returns true.
                    if (!SyveRioAndroidUtils.moveFile(dst, src)) {
                        Log.e(TAG, "Move failed: " + dst.getAbsolutePath() + " ==> " + src.getAbsolutePath());
                    }
                }
            } finally {
                // os is non-null here only when writing threw, so the stream is closed before the
                // exception propagates.
                if (null != os)
                {
                    os.close();
                }
            }
        }
        // Every normal return is true; failures surface as exceptions instead.
        return true;
    }

    /**
     * Mutable map from EXIF tag to value that update consumes; the typed put overloads limit what
     * callers can store.
     */
    public static class ExifValues {
        HashMap<TagInfo, Object> _values;
        /**
         * Shares the given instance's map rather than copying it, so a change made through either
         * object is visible in both.
         */
        public ExifValues(ExifValues values) {
            _values = values._values;
        }
        
        public ExifValues() {
            _values = new HashMap<TagInfo, Object>();
        }
        
        public ExifValues(int size) {
            _values = new HashMap<TagInfo, Object>(size);
        }
        
        /**
         * Returns null both when the key is absent and when its value has another type, and logs
         * an error only in the second case.
         */
        public RationalNumber getAsRational(TagInfo key) {
            RationalNumber val = null;
            Object o = get(key);
            if (o == null) {
                

            } else {
                if (o instanceof RationalNumber) {
                    val =  (RationalNumber)o;
                } else {
                    Log.e(TAG, "Not a rational number");
                }
            }
            
            return val;
        }
        
        public Object get(TagInfo key) {
            return _values.get(key);
        }
        
        public void put(TagInfo key, RationalNumber val) {
            _values.put(key, val);
        }
        
        public void put(TagInfo key, String val) {
            _values.put(key, val);
        }
        
        public void put(TagInfo key, Integer val) {
            _values.put(key, val);
        }

        public void put(TagInfo key, Byte val) {
            _values.put(key, val);
        }

        public void put(TagInfo key, Long val) {
            _values.put(key, val);
        }

        public void put(TagInfo key, byte[] val) {
            _values.put(key, val);
        }

        public void put(TagInfo key, Short val) {
            _values.put(key, val);
        }
        public void put(TagInfo key, Boolean val) {
            _values.put(key, val);
        }
        
        public void put(TagInfo key, Double val) {
            _values.put(key, val);
        }
        
        public void put(TagInfo key, Float val) {
            _values.put(key, val);
        }
        
        public void putAll(ExifValues values) {
            
        }
        
        public int size() {
            return _values.size();
        }
 
        public void remove(TagInfo key) {
            _values.remove(key);
        }
        
        public void clear() {
            _values.clear();
        }
        
        public boolean containsKey(TagInfo key) {
            return (_values.containsKey(key));
        }
 
        /**
         * Returns a live entry view of the map. update iterates it directly, so the map must not
         * be modified while update runs, or HashMap's iterator fails.
         */
        public Set<Map.Entry<TagInfo, Object>> valueSet() {
            return _values.entrySet();
        }
    }

    /**
     * Builds a fraction whose denominator is 10^precision. The numerator is the value scaled by
     * that denominator and truncated toward zero, with the sign restored. For example, 4.5 at
     * precision 2 gives 450/100, and -0.5 at precision 5 gives -50000/100000. A null number yields
     * null.
     */
    public static RationalNumber convertToRational(Double number, final int precision) {
        RationalNumber n;
        if (number == null) {
            n = null;
        } else {
            long sign = 1;
            if (number < 0) {
                sign = -1;
                number = -number;
            }
            // Precision 2 gives SECOND_MULTIPLIER_MAX 10 and FIRST_MULTIPLIER_MAX 100; precision 5
            // gives 10000 and 100000.
            final long SECOND_MULTIPLIER_MAX = (long) Math.pow(10, precision - 1);
            final long FIRST_MULTIPLIER_MAX = SECOND_MULTIPLIER_MAX * 10;
            final double ERROR = Math.pow(10, -precision - 1);
            long firstMultiplier = 1;
            long truncatedNumber = number.longValue();
            n = new RationalNumber((int) ((sign * number) * FIRST_MULTIPLIER_MAX), (int) FIRST_MULTIPLIER_MAX);
            double error = number - truncatedNumber;
            out:
                while (error >= ERROR && firstMultiplier <= FIRST_MULTIPLIER_MAX) {
                    long secondMultiplier = 1;
                    firstMultiplier *= 10;
                    while (secondMultiplier <= SECOND_MULTIPLIER_MAX && secondMultiplier < firstMultiplier) {
                        double difference = (number * firstMultiplier) -
                                (number * secondMultiplier);
                        truncatedNumber = (long) difference;
                        error = difference - truncatedNumber;
                        if (error < ERROR) {
                            break out;
                        }
                        secondMultiplier *= 10;
                    }
                }
        }
        return n;
    }

    /**
     * Writes a standard set of capture tags to src through update, with STOP choosing whether
     * existing EXIF tags are kept. Checked exceptions are printed and turn into a false return.
     */
    public boolean setExifBasics(final boolean STOP, String dateTime, String make, String model, int imageWidth, int imageHeight, 
            Double aperture, Double focalLength, Double shutterSpeed, 
            Integer iso, Integer orientation) {

        boolean ret = false;

        // Aperture and focal length keep hundredths, and shutter speed keeps five decimal places;
        // for example, a 0.5 s exposure becomes 50000/100000.
        RationalNumber apertureRat   = convertToRational(aperture, 2);
        RationalNumber focalLengthRat = convertToRational(focalLength, 2);
        RationalNumber shutterSpeedRat = convertToRational(shutterSpeed, 5);

        (new StringBuilder()).append(
            "setExif: ").append(
                " dateTime: ").append(dateTime).append(" make: ").append(make).append(" model: ").append(model).append('\n').append(
                    " imagesize: ").append(imageWidth).append(" x ").append(imageHeight).append(" aperture: ").append(aperture).append(
                        apertureRat != null ? ("(" + apertureRat.toString() + ")") : "").append(" focalLength: ") .append(focalLength).append(
                            focalLengthRat != null ? ("(" + focalLengthRat.toString() + ")") : "" ). append(" shutterSpeed: ").append(shutterSpeed).append(
                                shutterSpeedRat != null ? ("(" + shutterSpeedRat.toString() + ")") : "" ). append(" iso: ").append(iso).append('\n').append(
                                    " orientation: ").append(orientation).toString();

        {
            final ExifValues values = new ExifValues();
            // The same timestamp fills both the original-date and create-date tags.
            values.put (TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL, dateTime);
            values.put (TiffConstants.EXIF_TAG_CREATE_DATE, dateTime);
            values.put (TiffConstants.EXIF_TAG_MAKE, make);
            values.put (TiffConstants.EXIF_TAG_MODEL, model);
            // The int width and height autobox to Integer, so they go through update's Number
            // branch.
            values.put (TiffConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, imageWidth);
            values.put (TiffConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, imageHeight);

            // These values are null when the matching reading was null; update skips null values,
            // so such a tag is simply not written.
            values.put (TiffConstants.EXIF_TAG_APERTURE_VALUE, apertureRat);
            values.put (TiffConstants.EXIF_TAG_FOCAL_LENGTH, focalLengthRat);
            values.put (TiffConstants.EXIF_TAG_SHUTTER_SPEED_VALUE, shutterSpeedRat);

            if (iso != null) {
                values.put (TiffConstants.EXIF_TAG_ISO, iso);
            }
            // A missing orientation is written as 1 rather than left out, so an older orientation
            // value in the file is overwritten.
            if (orientation != null) {
                values.put (TiffConstants.EXIF_TAG_ORIENTATION, orientation);
            } else {
                values.put (TiffConstants.EXIF_TAG_ORIENTATION, 1);
            }

            try {
                ret = update(values, STOP);
            } catch (IOException e) {
                    e.printStackTrace();
            } catch (ImageReadException e) {
                    e.printStackTrace();
            } catch (ImageWriteException e) {
                    e.printStackTrace();
            }

        }
        return ret;
    }

    /**
     * Updates only the two EXIF dimension tags and keeps the other existing tags, since STOP is
     * passed as false. Errors are printed and give a false return.
     */
    public boolean setImageSize(int imageWidth, int imageHeight) {

        boolean ret = false;

        String message =  "setExif: imagesize: " + imageWidth + " x " + imageHeight;

        {
            final ExifValues values = new ExifValues();
            values.put (TiffConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, imageWidth);
            values.put (TiffConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, imageHeight);

            try {
                ret = update(values, false);
            } catch (IOException e) {
                    e.printStackTrace();
            } catch (ImageReadException e) {
                    e.printStackTrace();
            } catch (ImageWriteException e) {
                    e.printStackTrace();
            }

        }
        return ret;
    }
}
