/*
 * Reads and writes EXIF metadata of image files on Android: orientation, capture date, GPS
 * position, camera make and model, and a JSON summary for storage. The methods are static helpers
 * that hold no state between calls; each call opens its own ExifInterface or ExifData on the path
 * it is given. GPS rationals read from EXIF pass through convertToDecimal and convertGpsStrings
 * into an ExifInfo, and getExifInfo merges them with ExifData's geotag or the platform getLatLong
 * fallback. Date strings from getDateTaken become UTC milliseconds in convertDateTime.
 * createDBInfo turns an ExifInfo into JSON, taking the camera name from refineCameraMakeAndModel.
 */
package fi.bralanor.commons.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.metadata.MetadataExtract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static utility class with no instance state; every public method takes a file path or an
 * ExifInfo and works on it directly.
 */
public class ExifUtils {
    /**
     * Log tag used for every error message this class writes.
     */
    public static final String TAG = "ExifUtils";

    public static boolean setGeoLocation(String filename, Location spot)
    {
    	ExifData ed = new ExifData();
    	String s;
    
    	s = "Set geo location: " + spot.getLatitude() + "," + spot.getLongitude();
        // ExifData.setGeoTag signals success with 0, so any other code makes this method return
        // false.
        if (ed.setGeoTag(filename, spot.getLatitude(), 
        		spot.getLongitude()) != 0) {
        	return false;
        }
        
        return true;
    }
    
    /**
     * Geolocate
     */

    public static GeoTag getGeoLocation(String filename)
    {
    	ExifData ed = new ExifData();
    
        return ed.getGeoTag(filename);
    }
    

    /**
     * Converts latitude/longitude to rational format accepted by 
     * exif interface routines.
     */
    private static String makeLatLongString(double d) {
    	int degree, minutes, milli_sec;
    	double remainder, min_remainder;
    	
    	double abs = Math.abs(d);
    	
    	degree = (int)abs;
    	remainder = abs - degree;
    	minutes = (int)(remainder * 60);
    	min_remainder = (remainder * 60) - minutes;
    	milli_sec = (int)(60 * min_remainder * 1000);
    	
        return degree + "/1," + minutes + "/1," + milli_sec + "/1000";
    } 


    /**
     * Rotates exif orientation. Rotation is defined in range 0..360 degrees.
     * Note destination file overwritten!
     */
    public static int rotateImage(String filename, String dstFile, int degrees)
    {
    	int rc = 0;
    	
    	File src = new File(filename);
    	File dst = new File(dstFile);
    	
    	// The source is copied first and only the copy is rotated, so the original file stays as
    	// it was. Any copy failure returns 0.
    	if (!CommonsUtils.copyFile(src, dst)) {
    		Log.e(TAG, "Failed to copy file from " + filename + " to " + dstFile);
    	} else {
    		String s = "Copied file from " + filename + " ==> " + dstFile;
    		
    		src = new File(dstFile);
    			
    		// Checks that the destination really exists after a copy that reported success, before
    		// ExifData opens it.
    		if (!src.exists()) {
    			Log.e(TAG, "Copy failed: ");
    		} else {
    			ExifData ed = new ExifData();
    		    
    			// Accepts the rotate result only when it lies in 1..8, the range of the
    			// ExifInterface orientation constants. Errors and out-of-range values are logged
    			// and turned into 0, so callers treat 0 as failure.
    			if ((rc = ed.rotate(dstFile, degrees)) <= 0 || rc > 8) {
    				Log.e(TAG, "rotate failed: " + dstFile + " " + degrees + " err: " + rc);
    				rc = 0;
    			}
    		}
    	}
    	
    	return rc;
    }
    
    /**
     * Rotates orientation of image file
     * @param Name of image file to rotate
     * @param degrees (90, 180, 270 etc)
     */

    public static int rotateImage(String filename, int degrees)
    {
    	int rc = 0;
    	
    	ExifData ed = new ExifData();
    		    
    	// Same 1..8 check as the copying overload, but the file is changed in place and failures
    	// are not logged.
    	if ((rc = ed.rotate(filename, degrees)) <= 0 || rc > 8) {
    		rc = 0;
    	}
    	
    	return rc;
    }

    /**
     * Rotates orientation of image file (left / right direction)
     * @param Name of image file to rotate
     * @param Right hand rotateion flag
     */

    public static int rotateImage(String filename, boolean rightRotation)
    {
    	int rc = 0;
    	
    	ExifData ed = new ExifData();
    		    
    	// A right turn is 90 degrees, and a left turn is 270, the same as -90 within the 0..360
    	// range.
    	if ((rc = ed.rotate(filename, rightRotation ? 90 : 270)) <= 0 || rc > 8) {
    		rc = 0;
    	}
    	
    	return rc;
    }
    
    /**
     * Maps exif encoded orientation to degrees
     */

    public static int exifDecodeOrientationToDegrees(int exifEncodedOrientation)
    {
    	// Mirrored, transposed and unknown codes fall through to default and keep 0, which is the
    	// same result as ORIENTATION_NORMAL. For example, ORIENTATION_ROTATE_90 (6) maps to 90 and
    	// ORIENTATION_FLIP_HORIZONTAL maps to 0.
    	int orientation = 0;
    	
    	switch (exifEncodedOrientation) {
    		case ExifInterface.ORIENTATION_NORMAL:
    			orientation = 0;
    			break;
    		
    		case ExifInterface.ORIENTATION_ROTATE_90:
    			orientation = 90;
    			break;
    			
    		case ExifInterface.ORIENTATION_ROTATE_180:
    			orientation = 180;
    			break;
    			
    		case ExifInterface.ORIENTATION_ROTATE_270:
    			orientation = 270;
    			break;
    			
    		default:
    			break;
    	}
    	
    	return orientation;
    }
    
    /**
     * Sets orientation of Exif photo
     */
    
    public static int setOrientation(String filename, Integer orient)
    {
        ExifInterface exif = null;
        
        try {
            exif = new ExifInterface(filename);
        } catch (IOException e1) {
        	Log.e(TAG, "Error loading EXIF for " + filename);
        	return 0; 
        }

        String s = "new orient=" + orient;
        		
    	// orient must be non-null because it is written as its decimal string. Nothing reaches the
    	// file until saveAttributes succeeds.
    	exif.setAttribute(ExifInterface.TAG_ORIENTATION, orient.toString());
    	
    	try {
			exif.saveAttributes();
		} catch (IOException e) {
			Log.e(TAG, "Error saving EXIF for " + filename); 
			return 0;
		}
    	
        
    	// Returns the orientation code that was written, or 0 when loading or saving failed. A
    	// caller that writes 0 therefore cannot tell success from failure.
    	return orient;
    }
    
    /**
     * Orientation of exif photo
     */
    
    public static int getOrientation(String filename)
    {
    	int orientation = 0;
    	int exifEncodedOrientation = 0;
    	ExifInterface ei = null;

        try {
            ei = new ExifInterface(filename);
        } catch (IOException e1) {

        	Log.e(TAG, "Error loading EXIF for " + filename);
        	return orientation; 
        }
    	
        // A missing tag counts as ORIENTATION_NORMAL, so both an unreadable file and an untagged
        // file give 0 degrees.
        exifEncodedOrientation = ei.getAttributeInt (ExifInterface.TAG_ORIENTATION, 
        		ExifInterface.ORIENTATION_NORMAL);
        
        orientation = exifDecodeOrientationToDegrees(exifEncodedOrientation);
    	
    	return orientation;
    }
    
    /**
     * Return date when photo was taken
     */
    public static String getDateTaken(String filename) {
        // Default returned for a null path, a missing file or no date tag. convertDateTime turns
        // it into 0 ms.
        String rc = "1970:01:01 00:00:00";
        String exifDateTime = null;
        
        if (filename == null || !(new File(filename)).exists()) {
        	Log.e(TAG, "Invalid filename/path EXIF for " + filename);
        	return rc;
        }
                
        ExifData edata = new ExifData();
        
        // Tries ExifData's original-capture date first. The platform TAG_DATETIME is read only
        // when that returns null.
        exifDateTime = edata.getDateTimeOriginal(filename);
        
        if (exifDateTime == null) {
        	/* Call android specific method here */
        	ExifInterface ei = null;
        	
        	try {
        		ei = new ExifInterface(filename);
        		exifDateTime = ei.getAttribute(ExifInterface.TAG_DATETIME);
        	} catch (IOException e1) {
         	   Log.e(TAG, "Error loading EXIF for " + filename);
         	   return rc;
        	}
        }

        if (exifDateTime != null) {
        	rc = exifDateTime;
        }

        return rc;
    }

    /**
     * Converts exif style date/time to milliseconds
     */
    public static long convertDateTime(String dateTime) {
        // A new pair of formatters on every call, because SimpleDateFormat is not thread-safe. The
        // first pattern takes compact "yyyyMMdd HHmmss.SSS" strings and the second takes EXIF
        // "yyyy:MM:dd HH:mm:ss" strings.
        SimpleDateFormat[] formatter = new SimpleDateFormat[] {
        	new SimpleDateFormat("yyyyMMdd HHmmss.SSS", Locale.US),
        	
        	new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
        }; 
    	    	
    	Date d =null; 
    	
    	// The loop never breaks, so it tries both patterns. A later pattern that parses replaces
    	// d, and a later failure keeps an earlier result. Both are read as GMT, so "1970:01:01
    	// 00:00:02" gives 2000.
    	for (int i = 0; i < formatter.length; i++) {
    		try {
    			formatter[i].setTimeZone(TimeZone.getTimeZone("GMT"));
    			d = formatter[i].parse(dateTime);
    		} catch (ParseException e) {
    			
    			continue;
    		} catch (Exception ee) {

    			continue;
    		}
    	}
    	
    	// 0 means the string matched neither pattern. It is the same value as a real epoch date.
    	if (d == null) {
    		return 0;
    	}
    	
    	return d.getTime();
    }

    /**
     * Converts milliseconds to Exif date representation (for GPS).
     */
    
    public static String convertToExifDateTimeString(long dateTime) {
    	
    	// Uses the default locale, unlike convertDateTime, and formats in GMT so the result
    	// round-trips through convertDateTime. For example, 0 gives "1970:01:01 00:00:00".
    	SimpleDateFormat dt = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss"); 
        dt.setTimeZone(TimeZone.getTimeZone("GMT"));
     		
    	return dt.format(dateTime);
    	
    }

    
    /**
     * Parses date of photo (from Exif).
     * 
     * @param filename of media item
     */
    public static long getDateTakenMillis(String filename) {
    	
        // dt and the Calendar below only build a display string. The returned value is the
        // convertDateTime result, which is 0 when no date is found.
        SimpleDateFormat dt = new SimpleDateFormat("MMM dd yyyy"); 
        dt.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        String dateTaken = ExifUtils.getDateTaken(filename);
    	long date = convertDateTime(dateTaken);
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeZone(TimeZone.getTimeZone("GMT"));
    	cal.setTimeInMillis(date);
    	
    	String d = dt.format(cal.getTime());
    	
    	String s = "Found exif date: " + dateTaken + " ==> " +  date + "(" + d + ")";
       
    	return date;
    }

    /**
     * Converts a single latlong string to decimal
     * @param String s
     * @return Double
     */

    public static Double convertToDecimal (String s)
    {
    	String[] fracs;
    	
    	Double rc = null;
    	
    	// Expects exactly three comma-separated "num/den" rationals for degrees, minutes and
    	// seconds. Any other shape returns null, and s must not be null.
    	fracs = s.split(",",3);
    	if (fracs != null && fracs.length == 3)
    	{
    		Double result[] = new Double[3];
    		  for (int i = 0; i<fracs.length; i++) 
    		  {
    		    String[] pair;
    		    
    		    pair = fracs[i].split("/",2);
    		    
    		    if (pair == null || pair.length != 2) {
    		    	return rc;
    		    }
    		    
    		    double num;
    		    double dnom;
    		    try {
    		        num = Double.valueOf(pair[0]);
    		        dnom = Double.valueOf(pair[1]);
    		    } catch (NumberFormatException e) {
    		        return rc;
    		    }
    		    result[i] = num/dnom;
    		  }

    		 // Example: "51/1,30/1,4500/100" gives 51, 30 and 45. The result is 51 + 30/60 +
    		 // 45/3600 = 51.5125.
    		 rc = result[0] + result[1]/60 + result[2]/3600;
    		 
    		 return rc;
    	}

    	return rc;
    }

    /**
     * Converts latitude and long to decimal format
     * @param String lat
     * @param String lng
     */
    public static boolean convertGpsStrings (ExifInfo exifInfo, 
    		String lat, String lng, String latRef, String lngRef)
    {
    	Double dLat;
    	Double dLng;
    	
    	Double myLat;
    	Double myLng;
    	
    	// exifInfo is changed only when all four strings are present and both coordinates parse.
    	// Otherwise its previous lat/lng are left as they were and false is returned.
    	if (lat != null && lng != null && latRef != null && lngRef != null)
    	{
    		dLat = convertToDecimal(lat);
    		dLng = convertToDecimal(lng);
    		
    		if (dLat != null && dLng != null)
    		{
    			// Only exactly "N" and "E" keep the sign. Any other reference, including
    			// lowercase, negates the value, so "S" with 33.5 gives -33.5.
    			myLat = (latRef.equals("N")) ? dLat : 0.0 - dLat;
    			myLng = (lngRef.equals("E")) ? dLng : 0.0 - dLng;
    			
    			exifInfo.setLat(myLat);
    			exifInfo.setLng(myLng);
    			
    			return true;	
    		}
    	}
    	
    	return false;
    }
    
    public static GeoTag getExifGpsInfo(String filename)
    {
    	ExifInterface exif = null;
    	ExifInfo exifInfo = null;
    	
    	GeoTag rc = null;
    	
        try {
            exif = new ExifInterface(filename);
        } catch (IOException e1) {
        	Log.e(TAG, "Error loading EXIF for " + filename);
        	return rc; 
        }

        exifInfo = new ExifInfo();
    
        String gpsLatitude;
        String gpsLongitude;
        String gpsLatitudeRef;
        String gpsLongitudeRef;
        
        gpsLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        gpsLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        gpsLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        gpsLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        
        // The boolean result is ignored; success is detected below by checking that both
        // coordinates were set on the fresh ExifInfo.
        ExifUtils.convertGpsStrings(exifInfo, gpsLatitude, gpsLongitude, 
        		gpsLatitudeRef, gpsLongitudeRef);

        // A GeoTag is returned only when both coordinates are present. Otherwise the result is
        // null.
        if (exifInfo.getLat() != null && exifInfo.getLng() != null)  {
     	   rc = new GeoTag();
    	   
        	rc.lng = exifInfo.getLng();
        	rc.lat = exifInfo.getLat();
        }
    	
    	
        return rc;
    }
    
    /**
     * Collects exif from the media file and creates database entry 
     */
     public static ExifInfo getExifInfo(String filename)
    {	    	
    	ExifInterface exif = null;

		File f = new File(filename);
	    
        try {
            // Any exception from opening returns null. The file's existence is checked only after
            // ExifInterface has loaded.
            exif = new ExifInterface(filename);
        } catch (Exception e1) {
        	Log.e(TAG, "Error loading EXIF for " + filename + " " + e1.getMessage());
        	return null; 
        }

        ExifInfo exifInfo = new ExifInfo();
    
        if (!f.exists()) {
        	
        	exifInfo = null;
        	
        } else {
        	
        	exifInfo.setMediaName(f.getName());
        	exifInfo.setSize(f.length());
        	
        	// Stores the raw EXIF orientation code (1..8), not degrees. A missing tag gives
        	// ORIENTATION_NORMAL.
        	exifInfo.setOrientation((short) exif.getAttributeInt
	    			(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
	    	
	    	exifInfo.setImageWidth(exif.getAttributeInt
	    			(ExifInterface.TAG_IMAGE_WIDTH,0));

	    	exifInfo.setImageLength(exif.getAttributeInt
	    			(ExifInterface.TAG_IMAGE_LENGTH,0));
	    	
	    	exifInfo.setMake(exif.getAttribute(ExifInterface.TAG_MAKE));
	    	exifInfo.setModel(exif.getAttribute(ExifInterface.TAG_MODEL));
	    	
	    	
	    	// Flash and white balance are stored as decimal strings of their numeric codes, with
	    	// "0" when the tag is absent.
	    	exifInfo.setWhiteBalance
	    	  (String.valueOf(exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE,0)));
	    	
	    	exifInfo.setFlash
	    	  (String.valueOf(exif.getAttributeInt(ExifInterface.TAG_FLASH,0)));
	    	
	    	String gpsLatitude;
	    	String gpsLongitude;
	    	String gpsLatitudeRef;
	    	String gpsLongitudeRef;
	    	
	    	gpsLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
	    	gpsLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
	    	gpsLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
	    	gpsLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
	    	
	    	// First GPS source: the EXIF rational strings. The ExifData geotag or getLatLong
	    	// result below can overwrite these values.
	    	convertGpsStrings(exifInfo, gpsLatitude, gpsLongitude, 
	    		gpsLatitudeRef, gpsLongitudeRef);

	    	String toDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
	    	
	    	if (toDate != null) {
	    		// TAG_DATETIME is converted as GMT. An unparseable value stores 0.
	    		exifInfo.setDate(convertDateTime(toDate));
	    	}
	    	
	        ExifData edata = new ExifData();
	    
	        String s = "grab exif from " + filename;
	        
	        // ExifData's geotag takes priority. The platform getLatLong fills lat/lng only when it
	        // returns null and the platform finds a position.
	        GeoTag geo = edata.getGeoTag(filename);
	        
	        if (geo != null) {
	        	exifInfo.setLat(geo.lat);
	        	exifInfo.setLng(geo.lng);
	        } else {
	        
	        	float[] geoInfo = new float[2];
	
	        	/* Call android specific method here */
      
	        	if (exif.getLatLong(geoInfo)) {
	        	   exifInfo.setLat((double) geoInfo[0]);
	        	   exifInfo.setLng((double)geoInfo[1]);
	        	}
	        }
	        
	        /* If Android 2.2 or later get the following information */ 
	        if (android.os.Build.VERSION.SDK_INT >= 8) {
	        	Double focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0);
	        	// Rounds to one decimal place. For example, 4.25 becomes 42.5, rounds to 43, and
	        	// is stored as 4.3.
	        	focalLength = (double) Math.round(focalLength*Math.pow(10,1)) / Math.pow(10,1);	        	
	        	
	        	exifInfo.setFocalLength(focalLength);
	        	exifInfo.setGpsDate(exif.getAttribute (ExifInterface.TAG_GPS_DATESTAMP));
	        	exifInfo.setGpsTime (exif.getAttribute (ExifInterface.TAG_GPS_TIMESTAMP));
	        	exifInfo.setGpsProcessingMethod (
	        			exif.getAttribute (ExifInterface.TAG_GPS_PROCESSING_METHOD));
	        	
	        }

	        /* If Android 2.3 or later get the following information */ 
	        if (android.os.Build.VERSION.SDK_INT >= 9) {
	        	exifInfo.setAlt(exif.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE,
	        			0.0));
	        	exifInfo.setAltRef(exif.getAttributeInt(ExifInterface.TAG_GPS_ALTITUDE_REF,
	        			0));
	        }
	        
	        /* If Android 3.0 or later get the following information */
	        if (android.os.Build.VERSION.SDK_INT >= 11) {	   	       
	        	exifInfo.setExposureTime(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
	        	exifInfo.setAperture(exif.getAttribute(ExifInterface.TAG_F_NUMBER));
	        	exifInfo.setIso(exif.getAttribute(ExifInterface.TAG_ISO));
	        }
	        
        }
        
        return exifInfo;
    }
    
    /**
     * Copies up to 128 KiB starting at offset of the given file into a temp
     * file and reads thumbnail presence and orientation from it.
     * @param thmpath
     * @param offset
     * @param tempDir
     */
    
    public static ExifInfo processExif(String thmpath,
     			int offset, String tempDir) {
     	// Fields stay unset when any IOException occurs, so the caller still receives an ExifInfo
     	// with partial or no data.
     	ExifInfo einfo = new ExifInfo();
         FileInputStream hin = null;
         FileOutputStream hot = null;
         File _tmpFile = null;
         boolean keepTmp = false;
         
         try {  
            try {
         	   // The temp file is created in tempDir, so that directory must exist and be
         	   // writable.
         	   _tmpFile = File.createTempFile("eyefilm_thm_", ".jpg", new File(tempDir));  
         	   hot = new FileOutputStream(_tmpFile, true);
         	   FileChannel houtc2 = hot.getChannel();
         		   
         	   File h = new File(thmpath);
         		
         	   hin = new FileInputStream(h);
         		
         	   FileChannel hinc2 = hin.getChannel();
         	   // Copies at most 128 KiB starting at offset. A shorter file copies fewer bytes, and
         	   // an offset past the end copies none.
         	   long size = hinc2.transferTo(offset, 128 * 1024, houtc2);

         	   String s = "Wrote " + size + " bytes for exif processing";

         	   hot.flush();         	   
         	   // Both streams are closed and nulled before ExifInterface reads the temp file, so
         	   // the data is complete on disk and the finally block does not close them again.
         	   hot.close(); hot = null;
         	   hin.close(); hin = null;
         	   
               ExifInterface exif = new ExifInterface(_tmpFile.getPath());
              
               if (exif.hasThumbnail()) {
          	       // The temp file path is stored only when a thumbnail exists. Otherwise the
          	       // temp file is deleted.
          	       einfo.setThumbpath(_tmpFile.getPath());
          	       // When a thumbnail exists the temp file is kept, and the caller owns it through
          	       // the stored thumbpath and must delete it.
          	       keepTmp = true;
               }
      			   
               // Defaults to 0 here, not ORIENTATION_NORMAL, so a missing tag stores 0.
               einfo.setOrientation((short) exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
            
            } catch (IOException e) {
         	   e.printStackTrace(); 
            }
         } finally {
             // Closes only streams that an exception left open. Close errors are ignored so that
             // the temp cleanup below still runs.
             try {
               if (hot != null) {
            	   hot.close();
               }
             } catch (IOException e1) {
             
             }
             
             try {
                 if (hin != null) {
                	 hin.close();
                 }
             } catch (IOException e1) {
             
             }
         }
         
         // Deletes the temp file unless a thumbnail kept it, including after a failure partway
         // through.
         if (_tmpFile != null && !keepTmp) {
             _tmpFile.delete();
         }
         
         return einfo;
     }             	

    /**
     * Adds geotag to the media store. Updates geolocation and filesize fields
     * 
     * @param Uri 
     * @param MediaItem
     * @param Content resolver
     * @param double longitude
     * @param double latitude
     */
    
    public static boolean updateMediaStorePostGeotagging
	  (Uri contentUri, MediaItem item, ContentResolver contentResolver,
		double longitude, double latitude)
	{
    	boolean successfullyUpdated = false;
    
	    ContentValues values = new ContentValues();
	    // Writes to the MediaStore "longitude", "latitude" and "_size" columns of the row whose
	    // _id matches item.getId().
	    values.put("longitude", longitude);
	    values.put("latitude", latitude);
	
	    /* Update file size as well */
	    
	    File f = null;
	    String filename = item.getOriginalFile();
	     
	    if (filename != null) f = new File(filename);
	    if (f != null)
	    {
	    	// File.length returns 0 for a missing file, so a bad path writes a size of 0 instead
	    	// of skipping the column.
	    	values.put("_size", f.length());
	    }

	    
	    int rc = contentResolver.update(contentUri, values, 
	       	"_id=?", new String[] {String.valueOf(item.getId())});
	       	     	       
	       // Success means exactly one row changed. Observers are notified only in that case.
	       if (rc == 1) {
	       	   contentResolver.notifyChange(contentUri, null);
	       	   successfullyUpdated  = true;
	           
	       }
     	        	
	    return successfullyUpdated;
    }

	/**
	 * Creates a clean name from input name.
	 */
	public static String refineCameraMakeAndModel(String make, String model) {
	
		String res;
		
	    // Returns "" only when both inputs are null. Otherwise the result is built from whichever
	    // parts are present.
	    if (make == null && model == null) {
	    	
	    	return "";
	    }
	    
	    /* Removes make part if already present in the model string */
	    if (make != null && model != null) {
	    	// make is dropped when any of its whitespace-separated words occurs in the model. For
	    	// make "NIKON CORPORATION" and model "NIKON D70", "nikon" matches and only the model
	    	// remains. Leading or doubled whitespace in make produces an empty token, which
	    	// matches any model and so also drops make.
	    	String amake[] = make.toLowerCase().split("\\s");
	    	
	    	String lmodel = model.toLowerCase();
	    	
	    	for (int i = 0; i < amake.length; i++) {
	    		if (lmodel.indexOf(amake[i]) != -1) {
	    			make = null;
	    			break;
	    		}
	    	}
	    }
	    
	    if (model != null) {
            Pattern pattern;
            
            // Cuts the model at the first slash or comma and drops the spaces before it, so
            // "PowerShot A70 / X" becomes "PowerShot A70". A model without either character stays
            // unchanged.
            pattern = Pattern.compile("^(.*?)\\s*[/,].*$"); 
	    	
    		Matcher m = pattern.matcher(model);
    		
    		if (m.find()) {
    			model = m.group(1);
    		}
	    } else {
	    	model = "";
	    }
    		
		if (make != null) {
			res = make + " " + model;
		} else {
			res = model;
		}
		
		
        // Words in capitals of five letters or more, plus SONY, become title case, so "NIKON D70"
        // becomes "Nikon D70". appendReplacement is safe here because the replacement holds only
        // letters.
        Pattern p = Pattern.compile("\\b(?:[A-Z]{5,}|SONY)\\b");
        Matcher m = p.matcher(res);
        StringBuffer sb = new StringBuffer();
       
        while (m.find()) {
            String s = m.group();
            s = Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
            m.appendReplacement(sb, s);
        }
        m.appendTail(sb);
            
        res = sb.toString();
        
        String s = "New camera name: " +  res;
        
		// Patterns are removed one after another in this order, so an earlier removal can change
		// what a later one matches. "camera, inc." is handled before bare commas are stripped, and
		// the lookbehind keeps "General Imaging" intact.
		final String badWordsRegex[] = {"(?i)computer", 
			"(?i)corporation", "(?i)international\\s+inc\\.",
			"(?i)camera, \\s*inc\\.", "(?i)microsystems",
			"(?i)hewlett-packard", "(?i)ventures\\s+company", 
			"(?i)made\\s+by",  "(?i)techwin", "(?i)(digital|video)\\s+camera",
 			"(?i)electr(?:ic|onics)", "(?i)(?<!general)\\s+imaging",
 			"(?i)co(rp)?\\.","(?i)ltd\\.", ",", 
 			"^<", "^\\s+", "(?i)([0-9a-f]{2}){8,}",
 			"(?i)company", "(?i)eastman", "(?i)\\b(?:DSC|DSLR|HDR)-"}; 
		
        // Example: make "SONY" and model "DSC-W55" first give "Sony DSC-W55". The "DSC-" pattern
        // then removes the prefix, leaving "Sony W55".
        for (int i = 0; i < badWordsRegex.length; i++) {
          	res = res.replaceAll(badWordsRegex[i], "");
        }
        
        s = "Bad names removed: " + res;
        
        // Collapses the gaps left by removed words, and trim then removes the trailing space that
        // appears when a make is joined to an empty model.
        res = res.replaceAll("\\s+", " ");
   
        s = "Multispace removed: " + res;
        
        res = res.trim();
        
        s = "trimmed and final: " + res;
        
   		return res;
	}

	/**
	 * Generate make and model names in human readable from Exif
	 * @param String make
	 * @param String model
	 */
	public static String getMakeModel(String make, String model)
	{
		return ExifUtils.refineCameraMakeAndModel(make, model);
	}
	
	/**
	 * Use metadata extractor for indexing
	 */

	public static ExifInfo createExifFromExtractor(String filename) {
		ExifInfo exifInfo;
		MetadataExtract mextract = new MetadataExtract();
		// When the extractor cannot load the file, an empty ExifInfo is used so that size and name
		// are still filled in. A missing file gives a size of 0.
		if (!mextract.load(new AndroidFile(filename))) {
			exifInfo = new ExifInfo();
		} else {
			exifInfo = mextract.getExifInfo();
		}
		
		File f = new File(filename);
		
	    exifInfo.setSize(f.length());
	    exifInfo.setMediaName(f.getName());
	    
		return exifInfo;
	}

	public static ExifInfo createExifFromExtractor(AndroidFile file) {
		ExifInfo exifInfo;
		MetadataExtract mextract = new MetadataExtract();
		// Same fallback as the path overload, with size and name taken from the given file.
		if (!mextract.load(file)) {
			exifInfo = new ExifInfo();
		} else {
			exifInfo = mextract.getExifInfo();
		}

		exifInfo.setSize(file.length());
		exifInfo.setMediaName(file.getName());

		return exifInfo;
	}

	/**
	 * Builds the JSON description from exifInfo when the metadata extractor
	 * cannot load the file; otherwise returns an empty JSON object.
	 * 
	 * @param exifInfo
	 * @param filename
	 */
	public static String createDBInfo (ExifInfo exifInfo, String filename) {
		String rc = "{}";
		
		MetadataExtract mextract = new MetadataExtract();
		
		// The result depends only on whether the extractor loads the file. When it loads, the
		// caller receives "{}" and exifInfo is not read.
		boolean success = mextract.load(new AndroidFile(filename));
		
		if (!success) {
			rc = createDBInfo (exifInfo);
			String s = "json: " + rc;
		}
		
		return rc;
	}
	
	/**
     * Creates JSON metadata description of the exif info
     * @param exifInfo
     */
     public static String createDBInfo (ExifInfo exifInfo) {
		
		// Output shape is {"meta":{"camera":...},"exif":{...}}. A null exifInfo or a JSONException
		// returns "{}", because rc is set only after the whole object is built.
		String rc = "{}";
		
		JSONObject jroot = null;
		JSONObject jobj = null;
		JSONObject camera = null;
		
		try {
			jobj = new JSONObject();
			jroot = new JSONObject();
			camera = new JSONObject();
			
			if (exifInfo != null) {
			
				// The camera value is the cleaned name from refineCameraMakeAndModel, and the raw
				// make and model also go into IFD0:Make and IFD0:Model below.
				camera.put("camera", 
				  ExifUtils.getMakeModel(exifInfo.getMake(), exifInfo.getModel()));
				
				jroot.put("meta", camera);
				
				boolean isVideo = false;
				
				jobj = new JSONObject();

				Integer imageWidth = exifInfo.getImageWidth();
				Integer imageHeight = exifInfo.getImageLength();

		     	String mtype = exifInfo.getMimeType();
	        	if (mtype != null && mtype.contains("video")) {
	        		isVideo = true;
	        	}

	        	// Each key is added only when its getter returns non-null, so absent fields do not
	        	// appear in the JSON.
	        	if (exifInfo.getLens() != null) {
				   jobj.put("Composite:LensID", exifInfo.getLens());
				}

		    	if (imageWidth != null) 
					jobj.put("ExifIFD:ExifImageWidth", imageWidth);

				if (imageHeight != null) 
					jobj.put("ExifIFD:ExifImageHeight", imageHeight);

				if (imageWidth != null && imageHeight != null) {
					jobj.put("Composite:ImageSize", imageWidth + "x" + imageHeight);
				}		
				
				if ( exifInfo.getFlash() != null) 
					jobj.put("ExifIFD:Flash", exifInfo.getFlash());
				
				if ( exifInfo.getIso() != null) 
					jobj.put("ExifIFD:ISO", exifInfo.getIso());
				
				if ( exifInfo.getFocalLength() != null) 
					jobj.put("ExifIFD:FocalLength", exifInfo.getFocalLength() + " mm");

				if ( exifInfo.getFocalLength35mm() != null) 
					jobj.put("ExifIFD:FocalLength35efl", exifInfo.getFocalLength35mm() + " mm");

				if ( exifInfo.getAperture() != null) 
					jobj.put("Composite:Aperture", exifInfo.getAperture());

				if ( exifInfo.getShutterSpeed() != null) 
					jobj.put("Composite:ShutterSpeed", exifInfo.getShutterSpeed());
				 
				if ( exifInfo.getMake() != null) 
					jobj.put("IFD0:Make", exifInfo.getMake());

				if ( exifInfo.getModel() != null) 
				   jobj.put("IFD0:Model", exifInfo.getModel());

				if ( exifInfo.getExposureMode() != null) 
					jobj.put("ExifIFD:ExposureMode", exifInfo.getExposureMode());

				if ( exifInfo.getExposureProgram() != null) 
					jobj.put("ExifIFD:ExposureProgram", exifInfo.getExposureProgram());

				if ( exifInfo.getExposureBias() != null) 
					jobj.put("ExifIFD:ExposureBiasValue", exifInfo.getExposureBias());

				if ( exifInfo.getWhiteBalance() != null) 
					jobj.put("Composite:WhiteBalance", exifInfo.getWhiteBalance());

				if ( exifInfo.getDateTimeOriginal() != null) {
					jobj.put("ExifIFD:DateTimeOriginal", exifInfo.getDateTimeOriginal());
					// For videos this also copies the create date. org.json removes a key when it
					// is given null, so a null create date adds nothing here.
					if (isVideo)
					   jobj.put("QuickTime:CreateDate", exifInfo.getCreateDate());
				}
					
				if ( exifInfo.getModifyDate() != null ) {
					jobj.put("IFD0:ModifyDate", exifInfo.getModifyDate());
				}

				if ( exifInfo.getCreateDate() != null ) 
					jobj.put("ExifIFD:CreateDate", exifInfo.getCreateDate());

				// Uses the same key as the shutter speed above, so when both are present the
				// exposure time replaces it.
				if ( exifInfo.getExposureTime() != null ) 
					jobj.put("Composite:ShutterSpeed", exifInfo.getExposureTime());

				if (exifInfo.getMimeType() != null) {
					jobj.put("File:MIMEType", exifInfo.getMimeType());
				}
				
				// For video files

				if (exifInfo.getDuration() != null) {
					
					// Before platform level 9 the rounding mode stays at DecimalFormat's default
					// HALF_EVEN. With HALF_UP, 12.34567 formats as "12.346".
					DecimalFormat df = new DecimalFormat("#.###");
					
					if (android.os.Build.VERSION.SDK_INT >= 9) {
						df.setRoundingMode(RoundingMode.HALF_UP);
					}

					jobj.put("QuickTime:Duration", df.format(exifInfo.getDuration()));
				}
				
				if (exifInfo.getFrameRate() != null) {
					// Two decimals, so a frame rate of 29.97002997 becomes "29.97".
					DecimalFormat df = new DecimalFormat("#.##");
					
					if (android.os.Build.VERSION.SDK_INT >= 9) {
						df.setRoundingMode(RoundingMode.HALF_UP);
					}
					
					jobj.put("Track1:VideoFrameRate", df.format(exifInfo.getFrameRate()));
				}

				if (exifInfo.getBitRate() != null) {
					jobj.put("Composite:AvgBitrate", exifInfo.getBitRate());
				}

				Short x;
				
				x = exifInfo.getOrientation();
				if (x != null) {
				  
				   String orientString;
					
				   // Unboxes the Short and maps the EXIF code to a readable label. 0, as stored by
				   // processExif for a missing tag, and any unknown code fall to "Horizontal
				   // (normal)".
				   switch (x) {
			 	   		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: orientString = "Mirror horizontal"; break;
			 	   		case ExifInterface.ORIENTATION_ROTATE_180: orientString = "Rotate 180"; break;
			 	   		case ExifInterface.ORIENTATION_FLIP_VERTICAL: orientString = "Mirror vertical"; break;
			 	   		case ExifInterface.ORIENTATION_TRANSPOSE: orientString = "Mirror horizontal and rotate 270 CW"; break;
			 	   		case ExifInterface.ORIENTATION_ROTATE_90: orientString = "Rotate 90 CW"; break;
			 	   		case ExifInterface.ORIENTATION_TRANSVERSE: orientString = "Mirror horizontal and rotate 90 CW"; break;
			 	   		case ExifInterface.ORIENTATION_ROTATE_270: orientString = "Rotate 270 CW"; break;	
			 				
			 	   		case ExifInterface.ORIENTATION_NORMAL:
			 	   		default:
			 	   			orientString = "Horizontal (normal)";
			 	   		    break;
			 	    }
			 				
					jobj.put("IFD0:Orientation", orientString);

					
				}
			 			
				jroot.put("exif", jobj);
			 			
				rc = jroot.toString();
			 			
				String s = "json: " + rc;
				
			}
 		
		} catch (JSONException je) {
			// The error is only printed; the method still returns "{}".
			je.printStackTrace();
		}
		
		return rc;
	
	}
}
