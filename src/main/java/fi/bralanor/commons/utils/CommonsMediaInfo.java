/*
 * Maps file extensions and MIME strings to small media-type codes and back, checks file headers
 * and names for media kinds, and picks output file names that don't clash. Extension checks either
 * compare strings ignoring case or read the shared mediaMap, which initialize() fills once from
 * vlist, rlist and the photo extensions. getMediaType, isVideo(String) and isRaw call initialize()
 * first when needed. getMimeTypeFromPath runs the is* checks in a fixed order and hands off to
 * getVideoMimetype or getRawMimetype. getExtensionFromMimetype goes the other way through the
 * image and video subtype helpers.
 */
package fi.bralanor.commons.utils;

import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public class CommonsMediaInfo {
    private static final String TAG = CommonsMediaInfo.class.getSimpleName();
    /**
     * Apart from MEDIA_TYPE_OTHER, the codes are distinct powers of two, so they can be OR-ed into
     * masks such as ACCEPTABLE_TYPES and combined with the flag bits below.
     */
    public static final short MEDIA_TYPE_JPEG = 1;

    public static final short MEDIA_TYPE_RAW = 4;
    public static final short MEDIA_TYPE_VIDEO = 2;
    public static final short MEDIA_TYPE_PNG = 8;
    public static final short MEDIA_TYPE_BMP = 16;
    public static final short MEDIA_TYPE_OTHER = 4;

    /**
     * 1 | 2 | 4 gives 7.
     */
    public static final short ACCEPTABLE_TYPES = MEDIA_TYPE_JPEG | MEDIA_TYPE_VIDEO | MEDIA_TYPE_RAW;

    /**
     * (short) 0x8000 is -32768. When encodeMimeType widens it to int, the sign extends, so VIDEO |
     * NOTHUMB there comes out as -32766.
     */
    public static final short MEDIA_TYPE_NOTHUMB = (short) 0x8000;
    /**
     * As an int this is 16384. getMediaType returns it for unmapped extensions.
     */
    public static final short MEDIA_TYPE_INVALID = (short) 0x4000;

    /**
     * Holds each extension twice, once all upper case and once all lower case, mapped to a type
     * code. It stays empty until initialize() runs.
     */
    public final static HashMap<String, Integer> mediaMap = new HashMap<String, Integer>();
    /**
     * Guards initialize() so the map is filled only once. It is set only after every entry is in.
     */
    private static boolean initialized = false;

    /**
     * Extensions that initialize() maps to MEDIA_TYPE_RAW.
     */
    public final static String[] rlist = { "3FR", "ARW", "BAY", "CAP", "CR2", "CRW", "DCR", "DCS",
                                    "DNG", "DRF", "ERF", "FFF", "K25", "KDC", "MEF", "MOS",
                                    "MPO","MRW", "NEF", "NRW", "ORF", "PDF", "PEF", "PTX", 
                                    "PXN", "R3D", "RAF", "RAW", "RW2", "RWL", "SR2", "SRF", 
                                    "SRW", "TIF", "X3F" };
    
    /**
     * Fallback that getRawMimetype returns for raw extensions it does not list.
     */
    public static final String defaultRawMimeType = "image/x-dcraw";
    
    /**
     * Pairs an upper-case extension with a MIME string, for the reverse lookup in
     * getExtensionFromImage.
     */
    public static class FileMimeType {
        public String ext;
        public String mimeType;
        public FileMimeType(String extension, String m) {
            ext = extension;
            mimeType = m;
        }
    }
   
    /**
     * getExtensionFromImage scans this table in order and takes the first match, so order matters.
     * RAW appears three times, and those entries differ only in their MIME string.
     */
    public final static FileMimeType[] fileMimeTypes = {
        new FileMimeType("3FR", "image/x-hasselblad-3fr"),
        new FileMimeType("ARW", "image/x-sony-arw"),
        new FileMimeType("BAY", "x-casio-bay"),
        new FileMimeType("CAP", "x-captureone-cap"),
        new FileMimeType("CR2", "image/x-canon-cr2"),
        new FileMimeType("CRW", "image/x-canon-crw"),
        new FileMimeType("DCR", "image/x-kodak-dcr"),
        new FileMimeType("DCS", "image/x-kodak-dcs"),
        new FileMimeType("DNG", "image/x-adobe-dng"),
        new FileMimeType("DRF", "image/x-kodak-drf"),
        new FileMimeType("ERF", "image/x-epson-erf"),
        new FileMimeType("FFF", "image/x-dcraw"),
        new FileMimeType("K25", "image/x-kodak-k25"),
        new FileMimeType("KDC", "image/x-kodak-kdc"),
        new FileMimeType("MEF", "image/x-mamiya-mef"),
        new FileMimeType("MOS", "image/x-dcraw"),
        new FileMimeType("MPO", "image/x-dcraw"),
        new FileMimeType("MRW", "image/x-minolta-mrw"),
        new FileMimeType("NEF", "image/x-nikon-nef"),
        new FileMimeType("NRW", "image/x-dcraw"),
        new FileMimeType("ORF", "image/x-olympus-orf"),
        new FileMimeType("PDF", "application/pdf"),
        new FileMimeType("PEF", "image/x-pentax-pef"),
        new FileMimeType("PTX", "image/x-dcraw"),
        new FileMimeType("PXN", "image/x-dcraw"),
        new FileMimeType("R3D", "image/x-dcraw"),
        new FileMimeType("RAF", "image/x-fuji-raf"),
        new FileMimeType("RAW", "image/x-panasonic-raw"),
        new FileMimeType("RAW", "image/x-dcraw"),
        new FileMimeType("RAW", "image/x-raw"),
        new FileMimeType("RW2", "image/x-panasonic-rw2"),
        new FileMimeType("RWL", "image/x-dcraw"),
        new FileMimeType("SR2", "image/x-sony-sr2"),
        new FileMimeType("SRF", "image/x-sony-srf"),
        new FileMimeType("SRW", "image/x-dcraw"),
        new FileMimeType("TIF", "image/tiff"),
        new FileMimeType("X3F", "image/x-sigma-x3f") };
    
    /**
     * Extensions that initialize() maps to MEDIA_TYPE_VIDEO.
     */
    public final static String[] vlist = { "ASF", "ASX", "AVI", "3GP", "FLV", "LRV", "M4V", "MOV",
                                            "MP4", "MPG", "MTS", "WMV", "SG2" };

    /**
     * Adds the upper-case form and the lower-case form of each extension, so both "MP4" and "mp4"
     * are keys but "Mp4" is not. Callers that upper-case first (getMediaType, isVideo) are not
     * affected by that.
     */
    public static final void initialize() {
        if (!initialized) {
            for (int i = 0; i < vlist.length; i++) {
                mediaMap.put(vlist[i], (int) MEDIA_TYPE_VIDEO);
                mediaMap.put(vlist[i].toLowerCase(), (int) MEDIA_TYPE_VIDEO);
            }

            for (int i = 0; i < rlist.length; i++) {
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
     * Returns 1 when the first three bytes read are FF D8 FF. It returns 0 when fewer than three
     * bytes come back (rc is -1 for an empty stream) or a byte differs. It returns -2 if the file
     * is not found and -1 on any other read error.
     */
    public static int validJpeg(AndroidFile file) {
        int valid = 1;
        InputStream fis = null;
        try { 
            fis = file.openInputStream();
            byte [] buf = new byte [3];
            int rc = fis.read(buf,0,buf.length);
            if (rc <= 2 || buf[0] != (byte)0xFF || buf[1] != (byte) 0xD8 || buf[2] != (byte)0xFF) {
               valid = 0;
            }
        } catch (FileNotFoundException e) {
            valid = -2;
        } catch (IOException e) {            
            valid = -1;
        } finally {
            // The stream is closed on every path, and close errors are ignored so they can't
            // change the result code.
            if (fis != null) {
                try {
                    fis.close();
                } catch(Exception e) {
                }
            }
        }
        return valid;
    }
    
    /**
     * Same result codes as the AndroidFile overload. Here the stream is closed in the inner
     * finally before the bytes are checked.
     */
    public static int validJpeg(String filePath) {
        int valid = 1;
        File file = new File(filePath);
        try { 
            FileInputStream fis = new FileInputStream(file);
            byte [] buf = new byte [3];
            int rc;
            try {
                rc = fis.read(buf,0,buf.length);
            } finally {
                fis.close();
            }
            if (rc <= 2 || buf[0] != (byte)0xFF || buf[1] != (byte) 0xD8 || buf[2] != (byte)0xFF) {
               valid = 0;
            }
        } catch (FileNotFoundException e) {
            valid = -2;
        } catch (IOException e) {            
            valid = -1;
        }
        return valid;
    }
    
    /**
     * Rejects null and anything shorter than three characters. Two-letter extensions such as "qt"
     * therefore fail every check that uses this, unless the caller makes an exception (see
     * getVideoMimetype).
     */
    private static boolean validateExtension(String ext) {
        if (ext == null || ext.length() < 3) {
            return false;
        }       
        return true;
    }
    
    public static boolean isJpeg(String ext) {
        if (!validateExtension(ext)) {
            return false;
        }    
        return ext.equalsIgnoreCase("JPG") || ext.equalsIgnoreCase("JPEG");
    }

    /**
     * Accepts only JPG, JPEG and PNG, ignoring case. BMP and raw extensions return false here.
     */
    public static boolean isPhoto(String ext) {
        if (!validateExtension(ext))
            return false;
        return ext.equalsIgnoreCase("JPG") || ext.equalsIgnoreCase("PNG")
                || ext.equalsIgnoreCase("JPEG");
    }

    public static boolean isPng(String ext) {
        if (!validateExtension(ext))
            return false;
        return ext.equalsIgnoreCase("PNG");
    }

    public static boolean isPDF(String ext) {
        if (!validateExtension(ext))
            return false;
        return ext.equalsIgnoreCase("PDF");
    }

    public static boolean isBmp(String ext) {
        if (!validateExtension(ext))
            return false;
        return ext.equalsIgnoreCase("BMP");
    }

    /**
     * The short constants fit in char, so they can serve as case labels. JPEG, RAW and PNG count
     * as photos. BMP, video and any other value fall to false.
     */
    public static boolean isPhoto(char media) {
        boolean isMediaTypeBasedOnFileExtension = false;      

        switch(media) {
            case MEDIA_TYPE_JPEG:
            case MEDIA_TYPE_RAW:
            case MEDIA_TYPE_PNG:
                isMediaTypeBasedOnFileExtension = true;
                break;
            case MEDIA_TYPE_VIDEO:            
            default:
                isMediaTypeBasedOnFileExtension = false;
                break;
        }
        return isMediaTypeBasedOnFileExtension;
    }

    /**
     * Only MEDIA_TYPE_VIDEO (2) returns true. Every other code returns false.
     */
    public static boolean isVideo(char media) {
        boolean isMediaTypeBasedOnFileExtension = false;      

        switch(media) {
            case MEDIA_TYPE_VIDEO:
                isMediaTypeBasedOnFileExtension = true;
                break;
            case MEDIA_TYPE_JPEG:
            case MEDIA_TYPE_RAW:
            case MEDIA_TYPE_PNG:
            default:
                isMediaTypeBasedOnFileExtension = false;
                break;
        }
        return isMediaTypeBasedOnFileExtension;
    }
    
    public static boolean isRAWPhoto(char media) {
        return media == MEDIA_TYPE_RAW;
    }
    //This is a subset of acceptable video files that are relevant to MediaStore (e.g. not MTS etc.)    
    public static boolean isMediaStoreVideo(String ext) {
        // Short or null input returns false before any comparison.
        if (!validateExtension(ext))
            return false;
        return ext.equalsIgnoreCase("3GP")
            || ext.equalsIgnoreCase("MP4")
            || ext.equalsIgnoreCase("LRV")
            || ext.equalsIgnoreCase("M4V");
    }
    
    //Check if specified extension is a supported video extension
    public static boolean isSupportedVideo(String ext) {
        if (!validateExtension(ext))
            return false;
        // The same four extensions as isMediaStoreVideo, matched ignoring case.
        String [] extSpec = {"MP4", "3GP", "M4V", "LRV"};        
        for (String s : extSpec) {
            if (s.equalsIgnoreCase(ext)) {
                return true;            
            } 
        }       
        return false;
    }
    
    /**
     * Mixes video and photo extensions. MOV is accepted here although the two video checks above
     * reject it.
     */
    final static String [] circMediaList = {"LRV", "MP4", "3GP", "MOV", "JPG","JPEG","PNG"};
    public static boolean isSupportedCircMedia(String ext) {
        if (!validateExtension(ext))
            return false;
        for (String s : circMediaList) {
            if (s.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Like the equalsIgnoreCase helpers, this lookup ignores case: "MP4", "mp4" and "Mp4" all
     * match. A null ext finds no entry and returns false.
     */
    public static boolean isVideo(String ext) {
        // The lazy fill means callers need not call initialize() first.
        if (!initialized) {
            initialize();
        }
        // The upper-case form is always a key, so upper-casing once is enough. Locale.ROOT keeps
        // the result the same under any default locale.
        Integer mt = mediaMap.get(ext == null ? null : ext.toUpperCase(Locale.ROOT));
        // The Integer is unboxed and compared with the short constant widened to int.
        return mt != null && mt == MEDIA_TYPE_VIDEO;
    }

    /**
     * Also fills the map lazily if needed.
     */
    public static boolean isRaw(String ext) {
        if (!initialized) {
            initialize();
        }
        // Looks the string up unchanged. "CR2" and "cr2" both match, but "Cr2" finds no key and
        // returns false, as does null.
        Integer mt = mediaMap.get(ext);
        return mt != null && mt == MEDIA_TYPE_RAW;
    }

    private static boolean isMediaTypeBasedOnFileExtension(String ext, int mediaType) {
        if (!validateExtension(ext))
            return false;
        if (mediaMap.get(ext) != null) {
            return mediaMap.get(ext) == mediaType;
        }
        return false;
    }

    /**
     * Null or unmapped extensions return MEDIA_TYPE_INVALID, which is 16384 as an int. Lookup
     * ignores case, as in isVideo(String).
     */
    public static int getMediaType(String ext) {
        if (!initialized) {
            initialize();
        }
        Integer mt;
        if (ext != null) {
            // Upper-casing lets mixed-case input such as "Jpg" find the "JPG" entry.
            mt = mediaMap.get(ext.toUpperCase(Locale.ROOT));
        } else {
            mt = null;
        }
        // Unboxes the stored code, or falls back to the invalid flag.
        return mt == null ? MEDIA_TYPE_INVALID : mt;
    }

    /**
     * Returns the text after the last dot, or null. "a.b.jpg" gives "jpg". "noext" gives null.
     * ".hidden" gives "hidden". "a." gives null, because split drops trailing empty pieces and
     * leaves one piece.
     */
    public static String getExtension(String fn) {
        String ext = null;
        if (fn != null) {
            String[] x = fn.split("\\.");
            if (x.length > 1) {
                ext = x[x.length - 1];
            }
        }
        return ext;
    }

    /**
     * Splits at the first dot and joins the remaining pieces with their dots, so "a.tar.gz"
     * gives {"a", "tar.gz"}. Returns null when there is no dot.
     */
    public static String[] parseFilename(String fn) {
        String[] x0 = null;
        if (fn != null) {
            // Trailing empty pieces are dropped by split, so "a." has one piece and returns null.
            String[] x = fn.split("\\.");
            if (x.length > 1) {
                x0 = new String[2];
                x0[0] = x[0];
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < x.length; i++) {
                    if (i > 1) sb.append('.');
                    sb.append(x[i]);
                }
                x0[1] = sb.toString();
            }
        }
        return x0;
    }

    /**
     * The order of checks matters. "PDF" is also in rlist, but isPDF runs before isRaw, so "x.pdf"
     * yields application/pdf. The video check ignores case, so "clip.Mp4" gives video/mp4; the
     * raw check is case-sensitive.
     */
    public static String getMimeTypeFromPath(String fn) {
        if (fn == null) {
            return "unknown/unknown";
        }
        String[] x = fn.split("\\.");
        if (x.length <= 1) {
            return "unknown/unknown";
        }

        // Like getExtension, this takes only the last dot-separated piece, so "a.tar.gz" is
        // checked as "gz".
        final String ext = x[x.length - 1];
        if (x[0] == null || x[1] == null) {
            return "image/unknown";
        }
        
        if(isJpeg(ext)) {
            return "image/jpeg";
        } else if(isPng(ext)) {
            return "image/png";
        } else if(isBmp(ext)) {
            return "image/bmp";
        } else if(isPDF(ext)) {
            return "application/pdf";
        } else if(isVideo(ext)) {
            // isVideo accepts every vlist entry, but getVideoMimetype knows fewer of them.
            // "clip.flv" passes here and returns video/unknown.
            return getVideoMimetype(ext);
        } else if(isRaw(ext)) {
            // A raw extension that getRawMimetype does not list, such as "3fr", gets
            // defaultRawMimeType.
            return getRawMimetype(ext);
        } else {
            return "image/unknown";
        }
    }
    
    /**
     * x is a MIME string split on "/", and x[1] is its subtype. A three-letter subtype is returned
     * lower-cased ("png" gives "png"). "jpeg" becomes "jpg". Anything else goes through the two
     * table scans, which return the table's upper-case extension, so "tiff" gives "TIF". With no
     * subtype, or no match, it returns "".
     */
    public static String getExtensionFromImage(String [] x) {
        if (x.length <= 1) {
            return "";
        }
        final String subtype = x[1];
        if (subtype.length() == 3) {
            return subtype.toLowerCase();
        }
        if (subtype.equalsIgnoreCase("JPEG")) {
            return "jpg";
        }       
        // First pass: the first table entry whose MIME string contains the subtype wins.
        final int len = fileMimeTypes.length;
        for (int i = 0; i < len; i++) {
            if (fileMimeTypes[i].mimeType.contains(subtype)) {
                return fileMimeTypes[i].ext;
            }            
        }
        //Do NOT make .toUpperCase() destructive!        
        final String uppercaseSubtype = subtype.toUpperCase();
        // Second pass: the first extension contained in the upper-cased subtype wins. "x-nef-raw"
        // becomes "X-NEF-RAW", which first contains "NEF".
        for (int i = 0; i < len; i++) {
            if (uppercaseSubtype.contains(fileMimeTypes[i].ext)) {
                return fileMimeTypes[i].ext;
            }
        }
        return "";
    }
    
    /**
     * Like the image helper, a three-letter subtype such as "mp4" is returned lower-cased as is.
     * Longer subtypes go through the fixed list below, and unmatched ones give "".
     */
    public static String getExtensionFromVideo(String [] x) {
        if (x.length <= 1) {
            return "";
        }
        final String subtype = x[1];
        if (subtype.length() == 3) {
            return subtype.toLowerCase();
        }        
        if (subtype.equalsIgnoreCase("3GPP")) {
            return "3gp";
        } else 
        if (subtype.equalsIgnoreCase("MPV2") || subtype.equalsIgnoreCase("mpeg")) {
            return "mp4";
        } else
        if (subtype.equalsIgnoreCase("x-m4v")) {
            return "mp4";
        } else
        if (subtype.equalsIgnoreCase("quicktime")) {
            return "mov";
        } else
        if (subtype.equalsIgnoreCase("x-msvideo") || subtype.equalsIgnoreCase("msvideo")) {
            return "avi";
        } else
        if (subtype.equalsIgnoreCase("x-ms-asf")) {
            return "asf";
        } else
        if (subtype.equalsIgnoreCase("x-sgi-movie")) {
            // This branch returns a five-letter extension, which validateExtension still accepts.
            return "movie";
        } else
        if (subtype.equalsIgnoreCase("x-flv")) {
            return "flv";
        } else
        if (subtype.equalsIgnoreCase("x-ms-wmv")) {
            return "wmv";
        } else        
        if (subtype.equalsIgnoreCase("avchd") || subtype.equalsIgnoreCase("avchd-stream")
            || subtype.equalsIgnoreCase("m2ts") || subtype.equalsIgnoreCase("mp2t") || 
            subtype.equalsIgnoreCase("vnd.dlna.mpeg-tts")){
            return "mts";
        }
        return "";
    }
    
    /**
     * The prefix tests are case-sensitive and need a non-null string. "video/quicktime" gives
     * "mov", and "IMAGE/PNG" gives "".
     */
    public static String getExtensionFromMimetype(String mimeType) {
        if (mimeType.startsWith("image")) {
            final String [] x = mimeType.split("/");
            return getExtensionFromImage(x);
        } else
        if (mimeType.startsWith("video")) {
            final String [] x = mimeType.split("/");
            return getExtensionFromVideo(x);
        } else        
        if (mimeType.startsWith("application/pdf")) {
            return "pdf";
        }
        return "";
    }

    /**
     * "QT" is let through even though it has only two letters, so "qt" maps to video/quicktime.
     * Null fails both tests and returns video/unknown.
     */
    public static String getVideoMimetype(String ext) {        
        if (!validateExtension(ext) && !"QT".equalsIgnoreCase(ext)) {
            return "video/unknown";
        }            
        if (ext.equalsIgnoreCase("3GP")) {
            return "video/3gpp";
        } else if (ext.equalsIgnoreCase("MP4") || ext.equalsIgnoreCase("LRV")) {
            return "video/mp4";
        } else if (ext.equalsIgnoreCase("M4V")) {
            return "video/mp4";
        } else if (ext.equalsIgnoreCase("MPG") || ext.equalsIgnoreCase("MPA")
                || ext.equalsIgnoreCase("MPE") || ext.equalsIgnoreCase("MPV2")) {
            return "video/mpeg";
        } else if (ext.equalsIgnoreCase("MOV") || ext.equalsIgnoreCase("QT")) {
            return "video/quicktime";
        } else if (ext.equalsIgnoreCase("AVI")) {
            return "video/x-msvideo";
        } else if (ext.equalsIgnoreCase("ASF") || ext.equalsIgnoreCase("ASX")
                || ext.equalsIgnoreCase("ASR") || ext.equalsIgnoreCase("LSF")
                || ext.equalsIgnoreCase("LSX")) {
            return "video/x-ms-asf";
        } else if (ext.equalsIgnoreCase("MOVIE")) {
            return "video/x-sgi-movie";
        } else if (ext.equalsIgnoreCase("MTS")) {
            return "video/avchd";
        } else {
            return "video/unknown";
        }
    }

    /**
     * Extensions not listed, such as "SRW" or "3FR", fall through to defaultRawMimeType. "RAW"
     * gets the first of its three MIME strings in fileMimeTypes.
     */
    public static String getRawMimetype(String ext) {        
        if (!validateExtension(ext)) {
            return "image/unknown";
        }       
        if (ext.equalsIgnoreCase("DNG")) {
            return "image/x-adobe-dng";
        } else if (ext.equalsIgnoreCase("CR2")) {
            return "image/x-canon-cr2";
        } else if (ext.equalsIgnoreCase("NEF")) {
            return "image/x-nikon-nef";
        } else if (ext.equalsIgnoreCase("RAF")) {
            return "image/x-fuji-raf";
        } else if ( ext.equalsIgnoreCase("DCR") ) {
            return "image/x-kodak-dcr";
        } else if ( ext.equalsIgnoreCase("K25")) {
            return "image/x-kodak-k25";
        } else if ( ext.equalsIgnoreCase("KDC") ) {
            return "image/x-kodak-kdc";
        } else if ( ext.equalsIgnoreCase("MRW")) {
            return "image/x-minolta-mrw";
        } else if ( ext.equalsIgnoreCase("ORF")) {
            return "image/x-olympus-orf";
        } else if ( ext.equalsIgnoreCase("RAW")) {
            return "image/x-panasonic-raw";
        } else if ( ext.equalsIgnoreCase("PEF")) {
            return "image/x-pentax-pef";
        } else if ( ext.equalsIgnoreCase("X3F")) {
            return "image/x-sigma-x3f";
        } else if ( ext.equalsIgnoreCase("SRF")) {
            return "image/x-sony-srf";
        } else if ( ext.equalsIgnoreCase("SR2")) {
            return "image/x-sony-sr2";
        } else if ( ext.equalsIgnoreCase("ARW")) {
            return "image/x-sony-arw";
        } else if ( ext.equalsIgnoreCase("DCR") ) {
            return "image/x-kodak-dcr";
        } else {
            return defaultRawMimeType;
        }        
    }

    public static String convertMimeType(int mt) {
        switch (mt) {
            case CommonsMediaInfo.MEDIA_TYPE_JPEG:
                return "image/jpeg";
            case CommonsMediaInfo.MEDIA_TYPE_VIDEO:
                return "video/*";
            case CommonsMediaInfo.MEDIA_TYPE_PNG:
                return "image/png";
            case CommonsMediaInfo.MEDIA_TYPE_BMP:
                return "image/bmp";
            case CommonsMediaInfo.MEDIA_TYPE_RAW:
                return "image/unknown";
            default:
                return "image/*";
        }
    }

    /**
     * Plain substring search on the whole string, so any MIME string that contains "png" anywhere
     * matches.
     */
    public static boolean isDisplayablePhoto(String mime) {
        return mime.indexOf("jpeg") != -1 || mime.indexOf("jpg") != -1 || mime.indexOf("png") != -1
                || mime.indexOf("bmp") != -1;
    }

    /**
     * Unlike isPhoto(char), this includes BMP and excludes RAW, since only JPEG, PNG and BMP
     * return true.
     */
    public static boolean isDisplayablePhoto(char mime) {        
        switch(mime) {
            case MEDIA_TYPE_JPEG:
            case MEDIA_TYPE_PNG:
            case MEDIA_TYPE_BMP:
                return true;
            default:
                return false;
        }        
    }

    /**
     * The checks run in order, and the first hit wins. A string containing "jpg" or "jpeg" is JPEG
     * even if it also says "video". Null input keeps MEDIA_TYPE_OTHER.
     */
    public static final int encodeMimeType(String mime) {
        int mt = MEDIA_TYPE_OTHER;
        if (mime != null) {
            if (mime.indexOf("jpg") != -1 || mime.indexOf("jpeg") != -1)
                mt = MEDIA_TYPE_JPEG;
            else if (mime.indexOf("video") != -1) {
                // Video MIME strings carrying this marker also get the no-thumbnail flag.
                if (mime.indexOf("eye-fi") != -1) {
                    mt = MEDIA_TYPE_VIDEO | MEDIA_TYPE_NOTHUMB;
                } else {
                    mt = MEDIA_TYPE_VIDEO;
                }
            } else
                if (mime.indexOf("png") != -1) {
                mt = MEDIA_TYPE_PNG;
            } else if (mime.indexOf("bmp") != -1) {
                mt = MEDIA_TYPE_BMP;
            } else {
                if (mime.indexOf("eye-fi") != -1) {
                    // Eye-Fi files get the no-thumbnail flag
                    mt = MEDIA_TYPE_OTHER | MEDIA_TYPE_NOTHUMB;
                } else {
                    // Other files (unknown type)
                    mt = MEDIA_TYPE_OTHER;
                }
            }
        }
        return mt;
    }

    /**
     * Returns 0 for null or a name with no dot. isPhoto maps PNG to the JPEG code too, so "a.png"
     * gives 1. "a.mov" gives 2, and "a.txt" gives MEDIA_TYPE_OTHER.
     */
    public static int getEncodedMimeTypeFromPath(String fn) {
        int mt = 0;
        if (fn != null) {
            String[] x = fn.split("\\.");
            if (x.length >= 2) {
                final String ext = x[x.length - 1];
                if (ext == null) {
                    mt = MEDIA_TYPE_OTHER;
                } else if (isPhoto(ext)) {
                    mt = MEDIA_TYPE_JPEG;
                } else if (isVideo(ext)) {
                    mt = MEDIA_TYPE_VIDEO;
                } else {
                    mt = MEDIA_TYPE_OTHER;
                }
            }
        }
        return mt;
    }

    /**
     * Always asks for a name that does not exist yet.
     */
    public static final File getUniqueOutputFile(String filedir, String filename) {
        return getUniqueOutputFile(filedir, filename, true);
    }
    
    /**
     * Joins the directory and name with "/" and returns the File only if it already exists,
     * otherwise null.
     */
    public static final File findFile(String filedir, String filename) {
        int lastDot = filename.lastIndexOf('.');
        String fileName, fileExt;
        if (lastDot < 0) {
            fileName = filename;
            fileExt = "";
        } else {
            fileName = filename.substring(0, lastDot);
            fileExt = filename.substring(filename.lastIndexOf('.') + 1);
        }
        final String filePath = filedir + "/" + filename;
        File format = new File(filePath);       
        return format.exists() ? format : null;
    }
    
    /**
     * With unique false, the joined path is returned even if it exists. Otherwise a counter is
     * inserted before the last dot until the name is free. "img.jpg" becomes img_1.jpg, then
     * img_2.jpg. "notes" becomes notes_1. ".cfg" becomes _1.cfg, since the base name is empty.
     */
    public static final File getUniqueOutputFile(String filedir, String filename, boolean unique) {
        int fileCounter = 1;
        int lastDot = filename.lastIndexOf('.');
        String fileName, fileExt;
        if (lastDot < 0) {
            fileName = filename;
            fileExt = "";
        } else {
            fileName = filename.substring(0, lastDot);
            fileExt = filename.substring(filename.lastIndexOf('.') + 1);
        }
        final String filePath = filedir + "/" + filename;
        File format = new File(filePath);
        if (!unique) {
            return format;
        }
        while (format.exists()) {
            format = new File(String.format("%s/%s_%d%s",
                    filedir, fileName, fileCounter++, fileExt.isEmpty() ? "" : "." + fileExt));
        }
        return format;
    }
    
    /**
     * Looks the name up as given in the directory tree, through DocumentFile.findFile.
     */
    public static final DocumentFile findFile(DocumentFile df, String filename) {
        int lastDot = filename.lastIndexOf('.');
        String fileName, fileExt;
        if (lastDot < 0) {
            fileName = filename;
            fileExt = "";
        } else {
            fileName = filename.substring(0, lastDot);
            fileExt = filename.substring(filename.lastIndexOf('.') + 1);
        }
        final String file = filename;
        return df.findFile(file);
    }    

    /**
     * Uses the same numbering scheme as the File version, but each probe is a findFile call on the
     * tree. The MIME type comes from the original filename. If createFile throws, the trace is
     * printed and null is returned.
     */
    public static final DocumentFile getUniqueOutputFile(DocumentFile df, String filename) {
        int fileCounter = 1;
        int lastDot = filename.lastIndexOf('.');
        String fileName, fileExt;
        if (lastDot < 0) {
            fileName = filename;
            fileExt = "";
        } else {
            fileName = filename.substring(0, lastDot);
            fileExt = filename.substring(filename.lastIndexOf('.') + 1);
        }
        String file = filename;
        while (df.findFile(file) != null) {
            file = String.format("%s_%d%s", fileName, fileCounter++, fileExt.isEmpty() ? "" : "." + fileExt);
        }
        // The candidate name keeps the original extension, so the MIME type derived from the
        // original filename still fits the new name.
        final String mimeType = getMimeTypeFromPath(filename);
        DocumentFile result;
        try {
            result = df.createFile(mimeType, file);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } 
        return result;
    }
}
