/*
 * Wraps a native EXIF library. A static initializer tries once to load it, and each public method
 * checks the shared native_init flag: if set, it calls its private native counterpart with the
 * same arguments, otherwise it takes a fallback. Only getGeoTag has a Java fallback, which
 * delegates to ExifUtils. The others return a fixed value instead: 1 for setGeoTag, -99 for
 * rotate, setImageSize and setExifBasics, and null for getDateTimeOriginal, so callers must check
 * return values rather than expect exceptions.
 */
package fi.bralanor.commons.utils;

import android.util.Log;

public class ExifData {
	
	/**
	 * Set once by the static block and false after an UnsatisfiedLinkError; that error is caught
	 * and logged, so the class still loads without the library.
	 */
	static boolean native_init = false;
	static  { 
		 try { 
		      System.loadLibrary("exiflib");
		      native_init = true;
		    } catch (UnsatisfiedLinkError e) { 
		      Log.e("Exif", "Unable to load library");
		      native_init = false;
		      e.printStackTrace();
		    } 
		}
	
	/**
	 * Without the library this returns 1, not the -99 that the other setters return.
	 */
	public int setGeoTag(String filename, double lat, double lng) {
		if ( native_init )
			return setGeoTagN(filename,lat,lng);
		else
			// Java impl not implemented
			return 1;
	}
	
	public GeoTag getGeoTag(String filename) {
		if ( native_init )	
			return getGeoTagN(filename);
		else
			return ExifUtils.getExifGpsInfo(filename);
	}
	
	public int rotate(String filename, int degrees) {
		if ( native_init )	
			return rotateN(filename,degrees);
		else
			// Java impl not implemented
			return -99;
	}
	
	public int setImageSize(String filename, int width, int height) {
		if ( native_init )	
			return setImageSizeN(filename,width,height);
		else
			// Java impl not implemented
			return -99;
	}
	
	public int setExifBasics(String filename, 
			String dateTime, 
			String make, 
			String model, 
			int width,
			int height,
			double aperture,
			double focalLength,
			double shutterSpeed,
			int iso) {
		if ( native_init )	
			return setExifBasicsN(filename,dateTime,make,model,width,height,aperture,focalLength,shutterSpeed,iso);
		else
			// Java impl not implemented
			return -99;
	}
	
	private native int setGeoTagN(String filename, double lat, double lng);
	
	private native GeoTag getGeoTagN(String filename);
	
	private native int rotateN(String filename,int degrees);
	
	private native int setImageSizeN(String filename,int width, int height);
		
	private native int setExifBasicsN(String filename, 
						String dateTime, 
						String make, 
						String model, 
						int width,
						int height,
						double aperture,
						double focalLength,
						double shutterSpeed,
						int iso);
	
	private native String getDateTimeOriginalN(String filename);
	
	 public String getDateTimeOriginal(String filename) {
		 if ( native_init )	
			 return getDateTimeOriginalN(filename);
		 else
			 // Java impl not implemented
			 return null;
	 }
}
