/*
 * Classifies media files by extension, MIME type string or numeric type code, and builds output
 * locations for them. Extension checks either compare strings directly or look them up in
 * mediaMap, which isVideo and isRaw fill lazily through initialize on first use. Type codes are
 * bit values, so some results combine a base type with MEDIA_TYPE_NOTHUMB. The output helpers get
 * a per-type directory from the SyveRioStorage instance, may add a date subfolder chosen from a
 * GMT timestamp, and create the directory or file before returning it.
 */
package com.syverio.android.mobi.utils;

import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.SyveRioStorage;

import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.CommonsMediaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class SyveRioMediaInfo {
	private static final String TAG = "SyveRioMediaInfo";

	// Media file types
	public static final short MEDIA_TYPE_INVALID = 0x4000; //dflt for nothing
	public static final short MEDIA_TYPE_NOTHUMB = (short)0x8000; //use default thumbnail
	/**
	 * MEDIA_TYPE_OTHER has the same value, 0x0004, as MEDIA_TYPE_RAW, so every switch or
	 * comparison here treats the two codes as one.
	 */
	public static final short MEDIA_TYPE_OTHER = 0x0004;
	public static final short MEDIA_TYPE_VIDEO = 0x0002;
	public static final short MEDIA_TYPE_JPEG = 0x0001;
	public static final short MEDIA_TYPE_PNG = 0x0008;
	public static final short MEDIA_TYPE_RAW = 0x0004;
	public static final short MEDIA_TYPE_BMP = 0x0010;
	/**
	 * Evaluates to 0x0001 | 0x0004 | 0x0002 = 7.
	 */
	public static final short ACCEPTABLE_TYPES = MEDIA_TYPE_JPEG | MEDIA_TYPE_RAW | MEDIA_TYPE_VIDEO;

	/**
	 * Filled only by initialize; until then it is empty, and lookups through isVideo and isRaw
	 * trigger the fill first.
	 */
	public static final HashMap<String, Integer> mediaMap = new HashMap<String, Integer>(64);	
	private static boolean initialized=false;


	/**
	 * Every name here maps to MEDIA_TYPE_RAW, including PDF, TIF and MPO, so isRaw("pdf") returns
	 * true.
	 */
	public static final String rlist[] = {
		"3FR", "ARW", "BAY", "CAP", "CR2", "DCR", "DCS", "DNG", "DRF", "ERF", "FFF", "K25", 
		"KDC", "MEF", "MOS", "MPO", "MRW", "NEF", "NRW", "ORF", "PDF", "PEF", "PTX", "PXN", "R3D",
		"RAF", "RAW", "RW2", "RWL", "SR2", "SRF", "SRW", "TIF", "X3F"
	};
	public static final String vlist[] = {
		"ASF", "ASX", "AVI", "3GP", "FLV", "LRV", "M4V", "MOV", "MP4", "MPG", "MTS", "WMV", "SG2"
	};
	/**
	 * Initialize the HashMap<String, Integer> for all Media Types
	 */
	public static void initialize(){
		// The flag stops a second pass from repeating the puts; each extension is stored in both
		// upper and lower case, so lookups with mixed case such as "Mov" miss unless the caller
		// uppercases first.
		if(!initialized){
			int i;
			for(i=0; i<vlist.length; i++){
				mediaMap.put(vlist[i], (int) MEDIA_TYPE_VIDEO);
				mediaMap.put(vlist[i].toLowerCase(), (int) MEDIA_TYPE_VIDEO);
			}
			for(i=0; i<rlist.length; i++){
				mediaMap.put(rlist[i], (int) MEDIA_TYPE_RAW);
				mediaMap.put(rlist[i].toLowerCase(), (int) MEDIA_TYPE_RAW);
			}
			mediaMap.put("JPG", (int) MEDIA_TYPE_JPEG);
			mediaMap.put("JPEG", (int) MEDIA_TYPE_JPEG);
			mediaMap.put("PNG", (int) MEDIA_TYPE_PNG);
			mediaMap.put("BMP", (int) MEDIA_TYPE_BMP);
			mediaMap.put("jpg", (int) MEDIA_TYPE_JPEG);
			mediaMap.put("jpeg", (int) MEDIA_TYPE_JPEG);
			mediaMap.put("png", (int) MEDIA_TYPE_PNG);
			mediaMap.put("bmp", (int) MEDIA_TYPE_BMP);
			initialized = true;
		}
	}


	/**
	 * Do a basic check to see if the file is JPEG
	 * @param file the JPEG file
	 * @return -2 if file not found / -1 if check JPEG failed / 0 if not a valid JPEG / 1 is JPEG 
	 */
	public static int validJpeg(AndroidFile file) {
		int rc; 
		InputStream ins = null;
		try { 
			// Returns 1 only if the first three bytes are FF D8 FF, the JPEG start-of-image marker
			// followed by the first byte of the next marker.
			ins=file.openInputStream();
			byte b[] = new byte[3];
			rc = ins.read(b, 0, b.length);
			// rc is -1 at end of stream or below 3 for a short read; either way the file counts as
			// not JPEG (0).
			if(rc <= 2 || b[0] != (byte)0xff || b[1] != (byte)0xd8 || b[2] != (byte)0xff) return 0;
		} catch (FileNotFoundException e1) {
			String message = "File not found: " + file.getName();
			return-2;
		} catch (IOException e) {
			String message = "IOException: " +  file.getName();
			return -1;
		} finally {
			// Closing happens on every path, including the early returns, and any error from close
			// is dropped.
			if(ins != null) {
				try{ ins.close(); }catch ( Exception ex){} 
			}
		} 
		return 1;
	}

	/**
	 * Do a basic check to see if the file is JPEG
	 * @param uri File Path of the JPEG
	 * @return -2 if file not found / -1 if check JPEG failed / 0 if not a valid JPEG / 1 is JPEG 
	 */
	public static int validJpeg(String uri) {
		File jpeg;
		int rc; 
		FileInputStream fin;
		jpeg = new File(uri);
		try { 
			fin=new FileInputStream(jpeg);
			byte b[] = new byte[3];
			// Same three-byte signature test as the AndroidFile overload, reading through a plain
			// FileInputStream.
			rc = fin.read(b, 0, b.length);
			fin.close();
			if(rc <= 2 || b[0] != (byte)0xff || b[1] != (byte)0xd8 || b[2] != (byte)0xff) return 0;
		} catch (FileNotFoundException e1) {
			return -2;
		} catch (IOException e) {
			return -1;
		} 
		return 1;
	}


	private static boolean validExtension(String ext) {
		if(ext != null) {
			// Any non-null string of three or more characters passes; two-letter extensions such
			// as "QT" fail every check that calls this.
			if(ext.length() >= 3) return true;
		}
		return false;
	}

	/** 
	 * Whether the extension is a JPEG extension (JPG or JPEG)
	 */
	public static boolean isJpeg(String ext) {
		if(validExtension(ext)) {
			if(ext.equalsIgnoreCase("JPG") ||
					ext.equalsIgnoreCase("JPEG")) return true;
		}
		return false;
	}

	/**
	 * Any photo formats - JPEG + PNG
	 */
	public static boolean isPhoto(String ext) {
		if(validExtension(ext)) {
			if(ext.equalsIgnoreCase("JPG") ||
					ext.equalsIgnoreCase("PNG") ||
					ext.equalsIgnoreCase("JPEG")) return true;
		}
		return false;
	}

	public static boolean isPng(String ext) {
		if(validExtension(ext)) {
			if(ext.equalsIgnoreCase("PNG")) return true;
		}
		return false;
	}
	public static boolean isPDF(String ext){
		if(validExtension(ext)) {
			if(ext.equalsIgnoreCase("PDF")) return true;
		}
		return false;
	}

	public static boolean isBmp(String ext) {
		if(validExtension(ext)) {
			if(ext.equalsIgnoreCase("BMP"))
				return true;
		}
		return false;
	}

	/**
	 * Takes a type code rather than an extension; JPEG, PNG and the shared OTHER/RAW value 0x0004
	 * count as photos.
	 */
	public static boolean isPhoto(char type) {
        switch(type) {
		case MEDIA_TYPE_JPEG:
		case MEDIA_TYPE_PNG:
		case MEDIA_TYPE_OTHER:
			return true;
		}
		return false;
	}
	
	public static boolean isVideo(char type) {
        switch(type) {
		case MEDIA_TYPE_VIDEO:
			return true;
		}
		return false;
	}
	
	public static boolean isRAWPhoto(char type) {
        // True for 0x0004, which is both MEDIA_TYPE_OTHER and MEDIA_TYPE_RAW.
        return type==MEDIA_TYPE_OTHER;
	}

	public static boolean isMediaStoreVideo(String ext) {
		if(validExtension(ext)) {
			//"3GP", "MP4", "LRV", "M4V"
			if(ext.equalsIgnoreCase("3GP") ||
					ext.equalsIgnoreCase("MP4") ||
					ext.equalsIgnoreCase("LRV") ||
					ext.equalsIgnoreCase("M4V"))
				return true;
		}
		return false;
	}

	/**
	 * Accepts the same four extensions as isMediaStoreVideo, case-insensitively.
	 */
	public static boolean isSupportedVideo(String ext) {
		if(validExtension(ext)) {
			String v[] = {"MP4", "3GP", "M4V", "LRV"};
			for(String s : v) {
				if(s.equalsIgnoreCase(ext))
					return true;
			}
		}
		return false;
	}
	
	static final String circMediaList[] = {
		"MP4", "3GP", "MOV", "LRV",
		"JPG", "JPEG", "PNG"
	};
	
	public static boolean isSupportedCircMedia(String ext) {
		if(validExtension(ext)) {
			for(String s : circMediaList) {
				if(s.equalsIgnoreCase(ext))
					return true;
			}
		}
		return false;
	}

	public static boolean isVideo(String ext) {
		if(!initialized)
			initialize();
		// The ROOT-locale uppercase lets any casing hit the uppercase keys; a null extension looks
		// up the null key, finds nothing and returns false.
		Integer type = mediaMap.get(ext == null ? null : ext.toUpperCase(Locale.ROOT));
		if(type != null) {
			// The Integer is unboxed for the comparison with the short constant widened to int.
			if(type == MEDIA_TYPE_VIDEO)
				return true;
		}
		return false;
	}

	public static boolean isRaw(String ext) {
		if(!initialized)
			initialize();
		Integer type = mediaMap.get(ext == null ? null : ext.toUpperCase(Locale.ROOT));
		if(type != null) {
			if(type == MEDIA_TYPE_RAW)
				return true;
		}
		return false;
	}

	private static boolean isMediaTypeBasedOnFileExtension(String ext, int mediaType){
		// Looks up the extension exactly as given, so only all-upper or all-lower forms match
		// stored keys.
		if(validExtension(ext) && mediaMap.get(ext) != null){
			return (mediaMap.get(ext) == mediaType);
		}
		return false;
	}

	public static int getMediaType(String ext){
		return CommonsMediaInfo.getMediaType(ext);
	}

	public static String getExtension(String path) {
		String ext = null;
		if(path != null) {
			// Splits on every dot: "archive.tar.gz" gives "gz", ".bashrc" gives "bashrc", and
			// "file." or "noext" give null because split drops trailing empty parts.
			String parts[] = path.split("\\.");
			if(parts.length > 1) {
				ext = parts[parts.length - 1];
			}
		}
		return ext;
	}

	public static String [] parseFilename(String path) {
		String fileSegments[] = null;
		if(path != null) {
			String parts[] = path.split("\\.");
			if(parts.length > 1) {
				fileSegments = new String[2];
				// The text before the first dot becomes the name and the remaining parts are
				// joined without dots, so "a.b.c" yields {"a", "bc"}.
				fileSegments[0] = parts[0];
				StringBuilder sb = new StringBuilder();
				for(int i=1; i<parts.length; i++)
					sb.append(parts[i]);
				fileSegments[1] = sb.toString();
			}
		}	
		return fileSegments;
	}

	public static String getMimeTypeFromPath(String path) {
		String mimeType = null;
		if(path != null) {
			String parts[] = path.split("\\.");
			if(parts.length > 1) {
				String type = parts[parts.length - 1];
				String typeMessage = "Type of file : " + type;
				if(parts[0] == null || parts[1] == null) return mimeType;
				// Known image and PDF extensions are checked before video; anything else that
				// reaches the final branches becomes "image/" plus the lowercased extension, e.g.
				// "scan.CR2" gives "image/cr2".
				if(isJpeg(type)) {
					mimeType = "image/jpeg";
				} else if(isPng(type)) {
					mimeType = "image/png";
				} else if(isBmp(type)) {
					mimeType = "image/bmp";
				} else if(isPDF(type)){
					mimeType = "application/pdf";
				} else if(isVideo(type)) {
					mimeType = getVideoMimetype(type);
				} else if(type != null) {
						mimeType = "image/" + type.toLowerCase();
				} else{
					String unknownMessage = "Unknown mimetype for " + path;
					mimeType = "image/unknown";
				}
			}
		}
		return mimeType;
	}


	/**
	 * Get Video Mimetype from the video file extension
	 * @param ext video file extension
	 * @return mimetype as string
	 */
	public static String getVideoMimetype(String ext) {
		// Extensions shorter than three characters return "unknown" without the "video/" prefix.
		if(!validExtension(ext)) return "unknown";
		if(ext.equalsIgnoreCase("3GP")) return "video/3gpp";
		else if(ext.equalsIgnoreCase("MP4") ||
				ext.equalsIgnoreCase("LRV")) return "video/mp4";
		else if(ext.equalsIgnoreCase("M4V")) return "video/mp4";
		else if(ext.equalsIgnoreCase("MPG") || 
				ext.equalsIgnoreCase("MPA") ||
				ext.equalsIgnoreCase("MPE") ||
				ext.equalsIgnoreCase("MPV2")) return "video/mpeg";
		else if(ext.equalsIgnoreCase("MOV") ||
				ext.equalsIgnoreCase("QT")) return "video/quicktime";
		else if(ext.equalsIgnoreCase("AVI")) return "video/x-msvideo";
		else if(ext.equalsIgnoreCase("ASF") || 
				ext.equalsIgnoreCase("ASX") ||
				ext.equalsIgnoreCase("ASR") || 
				ext.equalsIgnoreCase("LSF") ||
				ext.equalsIgnoreCase("LSX")) return "video/x-ms-asf";
		else if(ext.equalsIgnoreCase("MOVIE")) return "video/x-sgi-movie";
		return "video/unknown";
	}

	public static String convertMimeType(int type){
		switch(type){
		case MEDIA_TYPE_JPEG:
			return "image/jpeg";
		case MEDIA_TYPE_VIDEO:
			return "video/*";
		case MEDIA_TYPE_RAW:
			return "image/unknown";
		case MEDIA_TYPE_PNG:
			return "image/png";
		case MEDIA_TYPE_BMP:
			return "image/bmp";
		}
		return "image/*";
	}
	public static boolean isDisplayablePhoto(String mimeType){
		// Plain substring search, so "image/x-png" also counts; mimeType must be non-null.
		if(mimeType.indexOf("jpeg") != -1 || mimeType.indexOf("jpg") != -1 
				|| mimeType.indexOf("png") != -1 || mimeType.indexOf("bmp") != -1){
			return true;

		}
		return false;
	}

	public static boolean isDisplayablePhoto(char type){
		switch(type){
		case MEDIA_TYPE_JPEG:
		case MEDIA_TYPE_BMP:
		case MEDIA_TYPE_PNG:
			return true;
		}
		return false;
	}

	/**
	 *  Encode the mimeType based on the MEDIA_TYPE
	 * @param mimeType MimeType as a String of the format "image/pdf" or "video/3gpp"
	 * @return MEDIA_TYPE
	 */
	public static int encodeMimeType(String mimeType){
		// The JPEG default only survives when mimeType is non-null and mentions jpg or jpeg; a
		// null input yields OTHER.
		int type = MEDIA_TYPE_JPEG;
		String mtype = mimeType;
		if(mtype != null){
			if(mtype.indexOf("jpg") != -1)
				type = MEDIA_TYPE_JPEG;
			else if(mtype.indexOf("jpeg") != -1)
				type = MEDIA_TYPE_JPEG;
			else if(mtype.indexOf("video") != -1){
				// NOTHUMB is a negative short, so the OR is done in int with sign extension:
				// 0x0002 | 0xFFFF8000 gives -32766.
				if(mtype.indexOf("eye-fi") != -1) 
					type = MEDIA_TYPE_VIDEO | MEDIA_TYPE_NOTHUMB;
				else type = MEDIA_TYPE_VIDEO;
			}
			else if(mtype.indexOf("png") != -1) type = MEDIA_TYPE_PNG;
			else if(mtype.indexOf("bmp") != -1) type = MEDIA_TYPE_BMP;
			else{
				// Unrecognised types such as "image/gif" become OTHER (4), or OTHER | NOTHUMB
				// (-32764) when marked eye-fi.
				if(mtype.indexOf("eye-fi") != -1) type = MEDIA_TYPE_OTHER | MEDIA_TYPE_NOTHUMB;
				else type = MEDIA_TYPE_OTHER;
			}
		}
		else type = MEDIA_TYPE_OTHER;
		return type;
	}
	
	public static int getEncodedMimeTypeFromPath(String path) {
		// Stays 0, which matches none of the type constants, when path is null or contains no dot.
		int mimeType=0;
		if(path != null) {
			String parts[] = path.split("\\.");
			if(parts.length >= 2) {
				String type = parts[parts.length - 1];
				if(type == null) {
					mimeType = MEDIA_TYPE_OTHER;
				} else if(isPhoto(type)) {
					mimeType = MEDIA_TYPE_JPEG;
				} else if(isVideo(type)) {
					mimeType = MEDIA_TYPE_VIDEO;
				} else {
					mimeType = MEDIA_TYPE_OTHER;
				}
			}
		}
		return mimeType;
	}
	
	/**
	 * Get a unique filename
	 * @param filepath, path where the file needs to be checked for uniqueness
	 * @param filename , name of the file
	 * @return File that is unique
	 * note: try to use AndroidFile
	 */
	public static File getUniqueOutputFile(String filepath, String filename){
		String fileName;
		String fileExtension;
		// filename must be non-null; only the last dot separates the extension, so "a.b.jpg" keeps
		// "a.b" as the base name.
		int last_dot = filename.lastIndexOf('.');
		
		if (last_dot < 0) {
			fileName = filename;
			fileExtension = "";
		} else {
			fileName = filename.substring(0, last_dot);
			fileExtension = filename.substring(filename.lastIndexOf('.') + 1);
		}
		int postfix = 1;
		String path = filepath + "/" + filename;
		File outputFile = null;

		outputFile = new File(path);
		// Probes numbered names until one is free: with photo.jpg and photo_1.jpg present, the
		// result is photo_2.jpg, and "notes" becomes "notes_1". Nothing is created on disk.
		while (outputFile.exists()) {
			path = String.format(Locale.US, "%s/%s_%d%s", filepath, fileName, postfix++, fileExtension.isEmpty() ? "" : "." + fileExtension);
			outputFile = new File(path);
		}
		return outputFile;
	}

	public static DocumentFile getUniqueOutputFile(DocumentFile df, String filename){
		return CommonsMediaInfo.getUniqueOutputFile(df, filename);		
	}	

	public static String getOutputFilePath(int mediaType, long dateStamp){
		SyveRioStorage estor=SyveRioStorage.getInstance(SyveRioAndroid.mContext);

		String filePath;
		switch(mediaType) {
		case MEDIA_TYPE_JPEG:
			filePath=estor.getImageDir();
			break;
		case MEDIA_TYPE_VIDEO:
			filePath=estor.getVideoDir();
			break;
		case MEDIA_TYPE_RAW:
			filePath=estor.getRawDir();
			break;
		default:
			Log.i("getOutputFilePath","Unknown media type " + mediaType + ", use photo directory");
			filePath=estor.getMediaDir();
		}

		// A non-positive dateStamp skips the date subfolder entirely.
		if (dateStamp>0) {
			// Add the date as sub-directory
			Calendar cal=Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The calendar is moved to ten years before now; timestamps newer than that are used
			// as given, older ones are replaced by the current date by adding the ten years back.
			cal.add(Calendar.YEAR, -10);
			long cur=cal.getTimeInMillis();
			if (cur<dateStamp) {
				cal.setTimeInMillis(dateStamp);
			} else {
				// use current date
				cal.add(Calendar.YEAR, 10);
			}

			// The "yyyy-M-d" pattern does not zero-pad month or day and uses the default locale,
			// unlike the V5 variant, which fixes Locale.US.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-M-d");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String datestr=sdf.format(cal.getTime());
			filePath = filePath + "/" + datestr;
		}
		
		// Make sure the directory exists
		SyveRioAndroidUtils.makeDir(filePath);

		return filePath;
	}

	
	public static DocumentFile getOutputFilePathV5(int mediaType, long dateStamp){
		SyveRioStorage estor=SyveRioStorage.getInstance(SyveRioAndroid.mContext);

		DocumentFile df;
		switch(mediaType) {
		case MEDIA_TYPE_JPEG:
			df=estor.getImageDirV5();
			break;
		case MEDIA_TYPE_VIDEO:
			df=estor.getVideoDirV5();
			break;
		case MEDIA_TYPE_RAW:
			df=estor.getRawDirV5();
			break;
		default:
			Log.i("getOutputFilePathV5","Unknown media type " + mediaType + ", use photo directory");
			df=estor.getMediaDirV5();
		}

		if (dateStamp>0) {
			// Add the date as sub-directory
			Calendar cal=Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.add(Calendar.YEAR, -10);
			long cur=cal.getTimeInMillis();
			if (cur<dateStamp) {
				cal.setTimeInMillis(dateStamp);
			} else {
				// use current date
				cal.add(Calendar.YEAR, 10);
			}

			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-M-d",Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String datestr=sdf.format(cal.getTime());
			
			// getName() returns the date string unchanged because it contains no separator; the
			// result is a subfolder under the chosen directory.
			df=AndroidFileUtils.makeDir(df, new File(datestr).getName());
		}
		return df;
	}

	
	/**
	 * Return a unique output file for the given input file name
	 * @return new output file, or null on failure
	 * @param inFilename Name of the input file
	 * @param date  GMT time of original file
	 */
	public static MediaFile getOutputFile(String inFilename, long date, boolean makeDateDir){
		String mimeType;
		if(inFilename == null) return null;
		String outFilename = new File(inFilename).getName();
		String parts[] = outFilename.split("\\.");
		MediaFile file;
		// Names without a dot return null before any directory or file is touched.
		if(parts.length <= 1) return null;
		String type = parts[parts.length - 1];
		if(parts[0] == null || parts[1] == null) return null;
		new StringBuilder().append("Checking extension: ").append(type).toString();
		String filepath = SyveRioAndroidUtils.getBaseStoragePath(false);
		// Each branch below appends the same "Mobi" folder; the branches differ only in the MIME
		// type stored on the result, and extensions outside the four media-store videos and the
		// JPEG, PNG and BMP images get "image/unknown".
		if(filepath == null) return null;;
		if(isMediaStoreVideo(type)){
			filepath += "/" + "Mobi";
			mimeType = SyveRioMediaInfo.getVideoMimetype(type);
		} else if(isJpeg(type)) {
			filepath += "/" + "Mobi";
			mimeType = "image/jpeg";
		} else if(isPng(type)) {
			filepath += "/" + "Mobi";
			mimeType = "image/png";
		} else if(isBmp(type)) {
			filepath += "/" + "Mobi";
			mimeType = "image/bmp";
		} else {
			filepath += "/" + "Mobi";
			mimeType = "image/unknown";
			Log.i("getOutputFile","Filename type not recognized: " + inFilename);
		}

		if(makeDateDir){
			Calendar cal=Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.add(Calendar.YEAR, -10);
			long cur=cal.getTimeInMillis();
			if (cur<date) {
				// Use the date of the original file
				cal.setTimeInMillis(date);
			} else {
				// use current date
				cal.add(Calendar.YEAR, 10);
			}

			// Unlike getOutputFilePath, this pattern zero-pads and orders month, day and year, and
			// the same ten-year cutoff decides between the file's date and today.
			SimpleDateFormat sdf=new SimpleDateFormat("MM_dd_yyyy",Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String datestr = sdf.format(cal.getTime());
			filepath += "/" + datestr;
		}

		// The directory must exist before exists(), createNewFile or createTempFile can work in
		// it.
		SyveRioAndroidUtils.makeDir(filepath);	
		file = new MediaFile(filepath + "/" + outFilename );

		file.setMimeType(mimeType);
		// File.createTempFile needs a prefix of three or more characters. The prefix is the name
		// without its dots, padded with '_' to three characters, plus random digits, e.g.
		// "my.photo.jpg" gives "myphoto<digits>.jpg".
		if (file.exists()){
			Log.i("getOutputFile",filepath + " exists, adding random digits");
			File tfile = null;
			try { 
				StringBuilder fname =new StringBuilder(100);
				for(int p=0; p < parts.length-1; p++) 
					fname.append(parts[p]);
				while (fname.length() < 3)
					fname.append('_');
				tfile = File.createTempFile(fname.toString(),  "." + type, new File(filepath));
				file = new MediaFile(tfile.getPath());
				String message = "Create output file: " + file.getPath();
			} 
			catch (IOException e) {
				// Any IOException turns the result into null, which callers must handle.
				file = null;
				new StringBuilder().append("Unable to create file: ").append(filepath).toString();
			}				
		}
		else {
			try{
				file.createNewFile();
				String message = "Create output file: " + file.getPath();
			}
			catch(IOException e){ 
				file = null; 
				new StringBuilder().append("Unable to create file: ").append(filepath).toString();
			}
		}
		return file;
	}
	
	/**
	 * Return the filename (including path) for the raw full image file
	 * @param fileId internal file-id
	 * @return path including filename for raw green-bits image
	 */
	public static String getRawFullImage(long fileId) {
		SyveRioStorage estor=SyveRioStorage.getInstance(SyveRioAndroid.mContext);
		// getRawThumbImage builds the identical path, so full image and thumbnail share one file
		// name.
		return estor.getImageGenDir()+fileId;
	}
	
	/**
	 * Return the filename (including path) for the raw thumbnail file
	 * @param fileId internal file-id
	 * @return path including filename for the raw thumbnail image
	 */
	public static String getRawThumbImage(long fileId) {
		SyveRioStorage estor=SyveRioStorage.getInstance(SyveRioAndroid.mContext);
		return estor.getImageGenDir()+fileId;
	}
	
	/**
	 * Delete all generated images for a given file (thumbnails)
	 * @param encId Encoded Identifier (Date)
	 * @return always true
	 */
	public static boolean rawDeleteImage(long encId) {
		SyveRioStorage estor=SyveRioStorage.getInstance(SyveRioAndroid.mContext);
		// Only the file named by getImageGenDir() plus encId is targeted; delete results are
		// ignored and true is returned even if nothing was removed.
		String filename = estor.getImageGenDir()+encId;
		File out = new File(filename);
		if (out.exists()) {
			out.delete();
		}
		out = new File(filename);
		if (out.exists()) {
			out.delete();
		}
		return true;
	}

}
