/*
 * Holds a media item's local data in public fields, filled directly or copied from a MediaItem by
 * createFrom, and derives further values from them. The path and AndroidFile computeFileSignature
 * overloads open a stream, and all three overloads hash through the InputStream one into a hex
 * SHA-1 digest of the first len bytes. The setFacePt overloads pack the face point into one Long
 * that getFacePt unpacks. The aspect ratio class is recomputed from width and height on each call.
 */
package fi.bralanor.commons.domain;

import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;

import fi.bralanor.commons.SyveRioDigestUtils;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.utils.AndroidFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This holds a media items basic media data in local form
 * 
 */
public class MediaFileInfo {
	public long id;
	public long seq;
	public long type;
	public long flags;
	public int aspectRatio;
	public int orient;
	public int width;
	public int height;
	public String signature;
	public long dateTaken; // UNIX time (seconds) of date image was taken
	public String name;
	public String ptInterest;
	public Float duration;

	public String city;
	public String state;
	public String country;

	public long created;
	public int insert;
	public boolean favorite;

	public long genId;

	public String attr; // JSON encoded attributes - if any

	public Double lat;
	public Double lng;

	public long updated;
	public Long mediastoreId;
	public String originalPath; // Full path to original media
	public Uri originalUri; // original media URI
	public int imagesRetrieved; // Bit flags
	public String mediaUrl; // URL to media
	public Long facePt; // x in the upper and y in the lower 32 bits

	public static final int BASIC_THUMBNAIL_PRESENT = 1;
	public static final int HIRES_THUMBNAIL_PRESENT = 2;
	public static final int EXIF_THUMBNAIL_PRESENT = 1;
	public static final int ALT_THUMBNAIL_PRESENT = 4;
	/**
	 * Combines the basic and hi-res thumbnail bits into the value 3.
	 */
	public static final int THUMBNAIL_PRESENT_MASK = BASIC_THUMBNAIL_PRESENT
	        | HIRES_THUMBNAIL_PRESENT;
	public static final int ORIGINAL_IMAGE_PRESENT = 2;
	public static final int HIRES_IMAGE_PRESENT = 8;
	public static final int DERIVED_IMAGES_PRESENT = 4;

	public static final int VIDEO_STREAM_PRESENT = 32;

	public static final int MEDIA_TYPE_PHOTO = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	@Override
	public String toString() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// dateTaken is in seconds, so it is scaled to milliseconds before formatting.
		cal.setTimeInMillis(dateTaken * 1000L);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM.dd @ HH:mm");
		return "id=" + id + " name:" + name + " sig: " + signature + " type:"
		        + type + " flags:" + flags

				+ " duration:" + duration + " dateTaken:" + dateTaken + " "
				+ formatter.format(cal.getTime()) + "\r" + " lat:" + lat
				+ " lng:" + lng + " city:" + city + " state:" + state
				+ " country:" + country + " ptInterest:" + ptInterest
				+ "\r attr:" + attr + "\r genId: " + genId + " updated: "
				+ updated + " favorite: " + favorite + " imagesRetrieved: "
				+ imagesRetrieved + " mediastoreId: " + mediastoreId
				+ "\r originalPath: " + originalPath + " mediaUrl: " + mediaUrl
				+ " aspectRatio: " + getAspectRatio() + " width: " + width + " height: " + height;
	}

	public MediaFileInfo() {

	}

	private final static String SHA1_ALG_NAME = "SHA1";

	/**
	 * Compute file signature. Note that the signature does not contain the
	 * length of the file.
	 * 
	 * @param filename
	 * @return
	 */
	public static String computeFileSignature(String filename, long len)
	        throws Exception {
		// The stream is opened here and closed in finally whether hashing returns or throws; a
		// missing file throws before the try.
		BufferedInputStream fis = new BufferedInputStream(new FileInputStream(
		        filename));

		try {
			return computeFileSignature(fis, len);
		}

		finally {
            if (fis != null) {
            	 fis.close();
            }                 
		}

	}

	/**
	 * An android variant of computeFileSignature
	 * 
	 * @param file
	 * @param len
	 * @return
	 * @throws Exception
	 */
	public static String computeFileSignature(AndroidFile file, long len)
	        throws Exception {

		// Wraps the stream in an 8 KB buffer and swallows any failure while closing, so the
		// hashing result or its exception is what reaches the caller.
		InputStream is = null;
		try {
			is = new BufferedInputStream(file.openInputStream(), 8192);
			return computeFileSignature(is, len);

		}

		finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					// shall not happen
				}
			}
		}

	}

	/**
	 * Actual signature compute
	 * 
	 * @param is
	 * @param len
	 * @return
	 * @throws Exception
	 */
	public static String computeFileSignature(InputStream is, long len)
	        throws Exception {

		// Does not close is; the caller owns the stream.
		int BLOCK_SIZE = 4 * 1024;
		byte[] buffer = new byte[BLOCK_SIZE];
		MessageDigest md = MessageDigest.getInstance(SHA1_ALG_NAME);

		md.reset();
		int nread = 0;

		int totalBytes = 0;

		// Digests at most len bytes from 4 KB reads: with full reads, len 10000 hashes 4096, 4096
		// and then 1808 bytes of the third block. The read comes before the len check, so one more
		// block is read and dropped once len reaches 0. A len of 0 or less gives the digest of no
		// bytes.
		while (((nread = is.read(buffer)) != -1) && len > 0) {

			int digestBytes = (int) Math.min(nread, len);
			md.update(buffer, 0, digestBytes);
			len -= digestBytes;
			totalBytes += digestBytes;

		}

		byte[] mdbytes = md.digest();

		// Get a HEX encoded signature for it
		String sig = SyveRioDigestUtils.toHex(mdbytes);
		String msg = "computeFileSignature(" + totalBytes + ")";
		return sig;
	}

	public Point getFacePt() {
		if (facePt != null) {
			Point pt = new Point();
			// The unsigned shift and the masks separate the halves, and the int casts turn each
			// stored 32-bit pattern back into a signed value, so an x of -1 survives a round trip.
			pt.x = (int) ((facePt >>> 32) & 0xFFFFFFFFL);
			pt.y = (int) (facePt & 0xFFFFFFFFL);

			return pt;
		} else {

			// An unset point reads as (0, 0).
			return new Point(0, 0);
		}
	}

	public void setFacePt(PointF pt) {
		// Coordinates are rounded to whole numbers, then masked to 32 bits so a negative y cannot
		// spread its sign bits into x's half; e.g. (3, 5) packs to 0x0000000300000005.
		long x = Math.round(pt.x) & 0xFFFFFFFFL;
		long y = Math.round(pt.y) & 0xFFFFFFFFL;

		facePt = (x << 32) | y;
	}
	
	/**
	 * Same packing without rounding.
	 */
	public void setFacePt(Point pt) {
		long x = pt.x  & 0xFFFFFFFFL;
		long y = pt.y & 0xFFFFFFFFL;

		facePt = (x << 32) | y;
	}


	/**
	 * max/min is never below 1, so only the upper bound of the nearly-square test matters.
	 * Examples: 1000x1000 gives 5, 4000x3000 gives 1.33 and class 1, 1920x1080 gives 1.7778 and
	 * class 2, 900x100 gives 9 and class 4. Portrait shapes under 4:1 give 0, and so does a zero
	 * side.
	 */
	private final int computeAspectRatio() {
		int aspectRatio = 0;

		if (width == 0 || height == 0) {
			return aspectRatio;
		}

		int max = Math.max(width, height);
		int min = Math.min(width, height);

		float aspectRatioF = (float) max / min;

		// Nearly square
		if ((aspectRatioF > 0.95f) && (aspectRatioF < 1.05f)) {
			aspectRatio = 5;
		}

		// Very elongated
		else if (aspectRatioF > 8) {

			aspectRatio = 4;
		}
		else if (aspectRatioF >= 4) {

			aspectRatio = 3;
		}

		// Landscape photos equal or wider than 16/9
		else if (aspectRatioF >= 1.7777778f) {
			aspectRatio = (width > height) ? 2 : 0;
		} else {
			aspectRatio = width > height ? 1 : 0;
		}
		return aspectRatio;
	}

	/**
	 * Recomputes from width and height on every call; the aspectRatio field is not read here.
	 */
	public int getAspectRatio() {
		return computeAspectRatio();
	}

	/**
	 * Copies the MediaItem's values field by field; seq, aspectRatio, orient, insert, attr,
	 * originalUri and imagesRetrieved are not set and keep their defaults.
	 */
	public static final MediaFileInfo createFrom(MediaItem mediaItem) {
		MediaFileInfo mfi = new MediaFileInfo();
		mfi.id = mediaItem.getId();
		mfi.type = mediaItem.getType();
		mfi.flags = mediaItem.getFlags();
		mfi.signature = mediaItem.getSignature();
		mfi.dateTaken = mediaItem.getDateTimeTaken();
		mfi.name = mediaItem.getName();
		mfi.ptInterest = mediaItem.getPtInterest();

		mfi.duration = mediaItem.getDuration();

		mfi.city = mediaItem.getCity();
		mfi.state = mediaItem.getState();
		mfi.country = mediaItem.getCountry();

		mfi.created = mediaItem.getCreated();
		mfi.favorite = mediaItem.isFavorite();
		mfi.genId = mediaItem.getGenerationId();

		mfi.lat = mediaItem.getLatitude();
		mfi.lng = mediaItem.getLongitude();

		mfi.updated = mediaItem.getUpdated();
		mfi.mediastoreId = mediaItem.getMediaStoreId();

		mfi.originalPath = mediaItem.getOriginalFile();
		mfi.mediaUrl = mediaItem.getStreamingURL();

		mfi.setFacePt(mediaItem.getFacePt());
		
		mfi.width = mediaItem.getWidth();
		mfi.height = mediaItem.getHeight();
		
		
		return mfi;

	}
}
