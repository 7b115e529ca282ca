/*
 * Classifies files by extension or MIME string into the short MEDIA_TYPE_* codes and maps codes
 * and extensions back to MIME strings. Extension checks work in two ways. The is* helpers compare
 * with equalsIgnoreCase after validateExtension has rejected null or short input. isVideo(String),
 * isRaw and getMediaType instead read the static mediaMap, which initialize fills on first use.
 * getMimeTypeFromPath and getEncodedMimeTypeFromPath split a filename on dots and pass the last
 * part through those helpers.
 */
package fi.bralanor.commons.utils;

import java.util.HashMap;
import java.util.Locale;

public class MediaInfo {
	/**
	 * Codes are bit values so that they can be ORed with MEDIA_TYPE_NOTHUMB, as encodeMimeType
	 * does.
	 */
	public static final short MEDIA_TYPE_JPEG  = 0x01;
	public static final short MEDIA_TYPE_VIDEO = 0x02;
	public static final short MEDIA_TYPE_RAW = 0x04;
	public static final short MEDIA_TYPE_OTHER = 0x04;
	public static final short MEDIA_TYPE_PNG = 0x08;
	public static final short MEDIA_TYPE_BMP = 0x10;
	
	/**
	 * As a short this is -32768, and it sign-extends when ORed; for example, VIDEO | NOTHUMB gives
	 * the int -32766.
	 */
	public static final short MEDIA_TYPE_NOTHUMB = (short)0x8000;
	
	/**
	 * JPEG | VIDEO, which is 0x03.
	 */
	public static final short ACCEPTABLE_TYPES = MEDIA_TYPE_JPEG | MEDIA_TYPE_VIDEO;
	
	/**
	 * Maps extensions, stored in both upper and lower case, to codes; the map stays empty until
	 * initialize runs.
	 */
	public static final HashMap<String,Integer> mediaMap = new HashMap<String,Integer>();
	
	private static boolean initialized = false;
	
	public final static String [] rlist = { "3FR", "ARW", "BAY", "CAP" ,"CR2" ,"DCR" ,"DCS" ,"DNG" ,"DRF" ,"ERF" ,"FFF" ,
		            "K25", "KDC" ,"MEF" , "MOS" ,  "MPO" , "MRW" , "NEF", "NRW" ,
		            "ORF" , "PDF" , "PEF" , "PTX" , "PXN" , "R3D" , "RAF" , "RAW" , "RW2" , "RWL" , "SR2" , "SRF" , "SRW" , "TIF" , "X3F" };
	public final static String [] vlist = { "ASF", "ASX", "AVI","3GP", "FLV", "M4V", "MOV", "MP4", "MPG","MTS" , "WMV" };
	
	/**
	 * Stores each extension both as listed (upper case) and lowercased, so a key hits only if it
	 * is all upper or all lower case; getMediaType and isVideo(String) uppercase the key first,
	 * isRaw does not. PDF and TIF are in rlist, so they map to MEDIA_TYPE_RAW.
	 */
	public final static void initialize() {
		if (!initialized) {
			for (int i = 0; i < vlist.length;i++) {
				mediaMap.put(vlist[i], Integer.valueOf(MediaInfo.MEDIA_TYPE_VIDEO));
				mediaMap.put(vlist[i].toLowerCase(), Integer.valueOf(MediaInfo.MEDIA_TYPE_VIDEO));
			}
			
			for (int i = 0; i < rlist.length;i++) {
				mediaMap.put(rlist[i], Integer.valueOf(MediaInfo.MEDIA_TYPE_RAW));
				mediaMap.put(rlist[i].toLowerCase(), Integer.valueOf(MediaInfo.MEDIA_TYPE_RAW));
			}
			
			mediaMap.put("JPG", Integer.valueOf(MediaInfo.MEDIA_TYPE_JPEG));
			mediaMap.put("JPEG", Integer.valueOf(MediaInfo.MEDIA_TYPE_JPEG));
			mediaMap.put("PNG", Integer.valueOf(MediaInfo.MEDIA_TYPE_PNG));
			mediaMap.put("BMP", Integer.valueOf(MediaInfo.MEDIA_TYPE_BMP));
			
			mediaMap.put("jpg", Integer.valueOf(MediaInfo.MEDIA_TYPE_JPEG));
			mediaMap.put("jpeg", Integer.valueOf(MediaInfo.MEDIA_TYPE_JPEG));
			mediaMap.put("png", Integer.valueOf(MediaInfo.MEDIA_TYPE_PNG));
			mediaMap.put("bmp", Integer.valueOf(MediaInfo.MEDIA_TYPE_BMP));
			
			initialized = true;
		}
	}
	
	/**
	 * Rejects null and anything shorter than three characters, so two-letter extensions such as
	 * "QT" fail every check that calls this.
	 */
	private static boolean validateExtension(String fileExtension) {
		boolean status = true;
		if (fileExtension == null || fileExtension.length() < 3)
			status = false;
		return status;
	}
	
    public static boolean isJpeg(String fileExtension) {
		if (validateExtension(fileExtension))
		    if (fileExtension.equalsIgnoreCase("JPG") || fileExtension.equalsIgnoreCase("JPEG"))
		        return true;
		    else
		    	return false;
		else
			return false;
	}
	
	public static boolean isPhoto(String fileExtension) {
		if ( validateExtension(fileExtension) )
		    if ( fileExtension.equalsIgnoreCase("JPG") || fileExtension.equalsIgnoreCase("PNG") || 
		    		fileExtension.equalsIgnoreCase("JPEG"))
		        return true;
		    else
		    	return false;
		else
			return false;
	}
	
	public static boolean isPng(String fileExtension) {
		if ( validateExtension(fileExtension) )
		    if ( fileExtension.equalsIgnoreCase("PNG"))
		        return true;
		    else
		    	return false;
		else
			return false;
	}
	
	public static boolean isPDF(String fileExtension) {
		if (validateExtension(fileExtension))
		    if (fileExtension.equalsIgnoreCase("PDF"))
		        return true;
		    else
		    	return false;
		else
			return false;
	}
	
	public static boolean isBmp(String fileExtension) {
		if (validateExtension(fileExtension))
		    if (fileExtension.equalsIgnoreCase("BMP"))
		        return true;
		    else
		    	return false;
		else
			return false;
	}
	
	/**
	 * Takes a char, so callers holding an int code must cast. The switch needs an exact value, so
	 * a code ORed with NOTHUMB matches no case.
	 */
	public static boolean isPhoto(char mediaType) {
		boolean mediaResult = false;
		switch (mediaType) {
		     case MEDIA_TYPE_JPEG : 
		     case MEDIA_TYPE_RAW : 
		     case MEDIA_TYPE_PNG : {
			          mediaResult = true;
		     }
		}
		return mediaResult;
	}
	
	public static boolean isVideo(char mediaType) {
		boolean mediaResult = false;
		switch (mediaType) {
		     case MEDIA_TYPE_VIDEO : {
			          mediaResult = true;
		     }
		}
		return mediaResult;
	}
	
	public static boolean isRAWPhoto(char mediaType) {
		boolean mediaResult = false;
		switch (mediaType) {
		     case MEDIA_TYPE_RAW : {
			          mediaResult = true;
		     }
		}
		return mediaResult;
	}
	
	public static boolean isMediaStoreVideo(String fileExtension) {
		if (validateExtension(fileExtension))
		    if (fileExtension.equalsIgnoreCase("3GP") || fileExtension.equalsIgnoreCase("MP4") ||
		    		fileExtension.equalsIgnoreCase("M4V")) 
		        return true;
		    else
		    	return false;
		else
			return false;
	}
	
	public static boolean isSupportedVideo(String fileExtension) {
		if(false == validateExtension(fileExtension)) {
			return false;
		}
		
		// This local array shadows the static vlist, so only these three extensions count, unlike
		// isVideo(String), which uses the full list.
		String[] vlist = { "MP4", "3GP", "M4V"};
		for (String element:vlist) {
			if (element.equalsIgnoreCase(fileExtension)) {
				return true;
			}
		}
		
		return false;
	}
	
	static final String[] circMediaList = 
		{"MP4", "3GP", "MOV", "JPG", "JPEG", "PNG"};
	
	public static boolean isSupportedCircMedia(String fileExtension) {
		if(false == validateExtension(fileExtension)) {
			return false;
		}
		
		for (String e: circMediaList) {
			if (e.equalsIgnoreCase(fileExtension)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike the is* methods above, this lookup skips validateExtension.
	 */
	public static boolean isVideo(String fileExtension) {
		if ( !initialized )  MediaInfo.initialize();
		// Uppercasing with Locale.ROOT lets "mov", "Mov" and "MOV" all hit. A null key makes
		// HashMap.get return null, giving false.
		Integer mtype = mediaMap.get(fileExtension == null ? null : fileExtension.toUpperCase(Locale.ROOT));
		if ( mtype != null) {
			if ( mtype.intValue() == MEDIA_TYPE_VIDEO )
				return true;
			else
				return false;
		}
		else
			return false;
	}	
	
	public static boolean isRaw(String fileExtension) {
		if ( !initialized )  MediaInfo.initialize();
		// The key is looked up as given, so "nef" and "NEF" match but "Nef" returns false.
		Integer mtype = mediaMap.get(fileExtension);
		if ( mtype != null) {
			if ( mtype.intValue() == MEDIA_TYPE_RAW )
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Reads mediaMap without calling initialize, so it returns false for every input until some
	 * other lookup has filled the map.
	 */
	private static boolean isMediaTypeBasedOnFileExtension(String fileExtension, int mediaType) {
		if ( validateExtension(fileExtension) ) {
			Integer mtype = mediaMap.get(fileExtension);
			if ( mtype != null) {
				if ( mtype.intValue() == mediaType )
					return true;
				else
					return false;
			}
			else
				return false;
	    }
		else
			return false;
	}
	
	public static int getMediaType(String fileExtension) {
		// Default for null or unlisted extensions; for example, "txt" stays MEDIA_TYPE_OTHER,
		// while "nef" is uppercased and gives MEDIA_TYPE_RAW.
		int result = MEDIA_TYPE_OTHER;
		if ( !initialized )  MediaInfo.initialize();
		if ( fileExtension != null) {
		     Integer mtype = mediaMap.get(fileExtension.toUpperCase(Locale.ROOT));
		     if ( mtype != null ) result = mtype.intValue();
		}
		return result;
	}
	
	/**
	 * Returns the text after the last dot, or null. String.split drops trailing empty parts, so
	 * "photo.jpg" and ".jpg" give "jpg", while "photo" and "photo." both give null.
	 */
	public static String getExtension(String filename) {
		String ext = null;
		if (filename != null) {
			String[] fileParts = filename.split("\\.");
			if (fileParts.length > 1)
				ext = fileParts[fileParts.length-1];
		}
		return ext;
	}
	
	/**
	 * "a.b.jpg" gives {"a", "b.jpg"}. A name with no dot gives null.
	 */
	public static String[] parseFilename(String filename) {
		String[] fileParts = null;
		if (filename != null) {
			// As in getExtension, trailing empty parts are dropped, so "a." yields a single part
			// and returns null.
			String[] parts = filename.split("\\.");
			if (parts.length > 1) {
				fileParts = new String[2];
				fileParts[0] = parts[0];
				// Remaining parts are joined with the dots
				StringBuilder notLast = new StringBuilder();
				for (int i = 1; i <parts.length;i++) {
					if (i > 1) notLast.append('.');
					notLast.append(parts[i]);
				}
				fileParts[1] = notLast.toString();
			}
		}
		return fileParts;
	}
	
	// Guesses the MIME type from the file extension
	public static String getMimeTypeFromPath(String filename) {
		String ext = null;
		if (filename != null) {
			// Only the last part is tested, in this order: JPEG, PNG, BMP, PDF, then video through
			// the map. For example, "clip.MOV" fails the image checks, passes isVideo and becomes
			// "video/quicktime", while "scan.nef" matches nothing and yields "image/unknown".
			String[] fileParts = filename.split("\\.");
			if (fileParts.length > 1) {
				ext = fileParts[fileParts.length-1];
				if (fileParts[0] != null && fileParts[1] != null) {
					if (MediaInfo.isJpeg(ext))
						return "image/jpeg";
					else if (MediaInfo.isPng(ext))
						return "image/png";
					else if (MediaInfo.isBmp(ext))
						return "image/bmp";
					else if (MediaInfo.isPDF(ext))
						return "application/pdf";
					else if (MediaInfo.isVideo(ext))
						return MediaInfo.getVideoMimetype(ext);
					else 
						return "image/unknown";
				}
				else
					return null;
			}
			else
				return null;	
		} 
		else
			return null;
	}
	
	public static String getVideoMimetype(String fileExtension) {
		// Null and short extensions give "unknown", except "QT", which passes through to the
		// QuickTime branch. Unlisted extensions such as "FLV" fall through to "video/unknown".
		if (!MediaInfo.validateExtension(fileExtension) && !"QT".equalsIgnoreCase(fileExtension))
			return "unknown";
		else if (fileExtension.equalsIgnoreCase("3GP"))
			return "video/3gpp";
		else if (fileExtension.equalsIgnoreCase("MP4"))
		    return "video/mp4";
		else if (fileExtension.equalsIgnoreCase("M4V"))
			return "video/mp4";
		else if (fileExtension.equalsIgnoreCase("MPG") || fileExtension.equalsIgnoreCase("MPA") || 
				fileExtension.equalsIgnoreCase("MPE") || fileExtension.equalsIgnoreCase("MPV2"))
			return "video/mpeg";
		else if (fileExtension.equalsIgnoreCase("MOV") || fileExtension.equalsIgnoreCase("QT"))
			return "video/quicktime";
		else if (fileExtension.equalsIgnoreCase("AVI"))
			return "video/x-msvideo";
		else if (fileExtension.equalsIgnoreCase("ASF") || fileExtension.equalsIgnoreCase("ASX") || 
				fileExtension.equalsIgnoreCase("ASR") ||	fileExtension.equalsIgnoreCase("LSF") || 
				fileExtension.equalsIgnoreCase("LSX"))
			return "video/x-ms-asf";
		else if (fileExtension.equalsIgnoreCase("MOVIE"))
			return "video/x-sgi-movie";
		else
			return "video/unknown";
	}
	
	public static String convertMimeType(int mimeType) {
		switch(mimeType) {
		case MEDIA_TYPE_JPEG:
			return "image/jpeg";
		case MEDIA_TYPE_PNG:
		    return "image/png";
		case MEDIA_TYPE_BMP:
			return "image/bmp";
		case MEDIA_TYPE_VIDEO:
			return "video/*";
		case MEDIA_TYPE_OTHER:
		    return "image/unknown";
		default:
			return "image/*";
		}
	}

	//
	// Returns true if MimeType is convertable to Bitmap and is/can be displayed in the GUI
	//
	public static boolean isDisplayablePhoto(String mimeType) {
		// Substring test on a MIME string, which must not be null; for example, "image/png" gives
		// true and "video/mp4" gives false.
		if (mimeType.indexOf("jpeg") != -1 || mimeType.indexOf("jpg") != -1 || 
			mimeType.indexOf("png") != -1 || mimeType.indexOf("bmp") != -1)
			return true;
		else
			return false;
	}
	
	/**
	 * Unlike isPhoto(char), BMP counts here and RAW does not.
	 */
	public static boolean isDisplayablePhoto(char mimeType) {
		boolean mediaResult = false;
		switch (mimeType) {
		     case MEDIA_TYPE_JPEG : 
		     case MEDIA_TYPE_BMP :
		     case MEDIA_TYPE_PNG : {
			          mediaResult = true;
		         }
		    }	
		return mediaResult;
	}
	
	
	public final static int encodeMimeType(String type) {
		
		// Substrings are checked in order: jpg or jpeg first, then video, png and bmp. So
		// "image/png" gives 0x08, "video/mp4" gives 0x02, and a video type containing "eye-fi"
		// gives VIDEO | NOTHUMB, the int -32766. Null or unmatched strings give MEDIA_TYPE_OTHER.
		int mimeCode=0;
		String mtype = type;
		if ( mtype != null) {
			if ( mtype.indexOf("jpg") != -1 || mtype.indexOf("jpeg") != -1)
				mimeCode = MEDIA_TYPE_JPEG;
			else 
				if ( mtype.indexOf("video") != -1 ) 
					if ( mtype.indexOf("eye-fi") != -1 ) // special Eye-Fi mime type
						 mimeCode = MEDIA_TYPE_VIDEO | MEDIA_TYPE_NOTHUMB;
					else
			             mimeCode = MEDIA_TYPE_VIDEO;
				else { 
					if ( mtype.indexOf("png") != -1 )
					    mimeCode = MEDIA_TYPE_PNG;
					else if ( mtype.indexOf("bmp") != -1 )
						mimeCode = MEDIA_TYPE_BMP;
					else  // don't know, send as RAW (JPEG attempted first)
						if ( mtype.indexOf("eye-fi") != -1 ) // special Eye-Fi mime type
						    mimeCode = MEDIA_TYPE_OTHER | MEDIA_TYPE_NOTHUMB;
					    else
					        mimeCode = MEDIA_TYPE_OTHER;
				}
		}
		else // unknown type
			mimeCode = MEDIA_TYPE_OTHER;
		return mimeCode;
	}
	
	/**
	 * Returns 0 for null or a name without a dot, which is distinct from MEDIA_TYPE_OTHER. Any
	 * extension that isPhoto accepts, PNG included, is reported as MEDIA_TYPE_JPEG; for example,
	 * "a.png" gives 0x01, "a.mp4" gives 0x02 and "a.txt" gives OTHER.
	 */
	public static int getEncodedMimeTypeFromPath(String filename) {
		String ext = null;
		if (filename != null) {
			String[] fileParts = filename.split("\\.");
			if (fileParts.length >= 2) {
				ext = fileParts[fileParts.length-1];
				if (ext == null)
					return MEDIA_TYPE_OTHER;
				else if (MediaInfo.isPhoto(ext))
					return MEDIA_TYPE_JPEG;
				else if (MediaInfo.isVideo(ext))
					return MEDIA_TYPE_VIDEO;
				else
					return MEDIA_TYPE_OTHER;
			} 
		}	
		return 0;
	}
	
}
