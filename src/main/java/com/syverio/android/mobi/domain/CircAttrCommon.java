/*
 * Presents a media item's attributes through the CircAttributes accessors. Each getter reads one
 * key from the item, prefixing "meta." or "exif." for metadata and EXIF fields; a ModelException
 * becomes null. getCamera prefers a stored camera value and otherwise builds one from the EXIF
 * make and model. getAsExifInfo gathers orientation, size, camera, exposure, focal length,
 * original date and the item's coordinates into an ExifInfo, turning textual EXIF values into
 * numbers where that type needs them.
 */
package com.syverio.android.mobi.domain;

import android.util.Log;

import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;

public class CircAttrCommon extends CircAttributes {
	public static final String TAG = "CircAttrCommon";

	public static final String CIRC_ATTR_DESC = "meta.description";
	public static final String CIRC_ATTR_PUBLISH_KEY = "publish.key";
	public static final String CIRC_ATTR_PUBLISH_PASSWORD = "password.meta.description";

	public static final String CIRC_ATTR_META = "meta.";
	public static final String CIRC_ATTR_EXIF = "exif.";

	public static final String CIRC_ATTR_IFD0_MAKE = "IFD0:Make";
	public static final String CIRC_ATTR_IFD0_MODEL = "IFD0:Model";
	public static final String CIRC_ATTR_IFD_IMAGE_SIZE = "Composite:ImageSize";
	public static final String CIRC_ATTR_IFD_ORIENTATION = "IFD0:Orientation";
	public static final String CIRC_ATTR_IFD_ROTATION = "Composite:Rotation";
	public static final String CIRC_ATTR_IFD_DATE_TIME_ORIG = "ExifIFD:DateTimeOriginal";
	public static final String CIRC_ATTR_IFD_CREATE_DATE = "ExifIFD:CreateDate";
	public static final String CIRC_ATTR_IFD_FLASH = "ExifIFD:Flash";
	public static final String CIRC_ATTR_APERTURE = "Composite:Aperture";
	public static final String CIRC_ATTR_IFD_SHUTTER_SPEED = "Composite:ShutterSpeed";
	public static final String CIRC_ATTR_IFD_FOCAL_LEN = "Composite:FocalLength";
	public static final String CIRC_ATTR_IFD_ISO = "ExifIFD:ISO";

	public static final String CIRC_ATTR_IFD0_FLASH = "IFD0:Flash";


	/**
	 * Every attribute read goes through this item; the constructor also hands its getAttr() result
	 * to the superclass.
	 */
	private fi.bralanor.commons.media.MediaItem mediaItem;

	public CircAttrCommon(fi.bralanor.commons.media.MediaItem mediaItem) {
		super(mediaItem.getAttr());
		this.mediaItem = mediaItem;
	}

	/**
	 * A failed read and a missing attribute both come back as null, so callers cannot tell them
	 * apart.
	 */
	private String getAttr(String attr) {
		String ret;
		try {
			ret = mediaItem.getAttribute(attr);
		} catch(ModelException me) {
			me.printStackTrace();
			ret = null;
		}
		return ret;
	}

	@Override
	public String getDescription() {
		String v = getAttr(CIRC_ATTR_DESC);
		Log.i(TAG, "getDescription() = " + v);
		return v;
	}

	@Override
	public String getPublishKey() {
		String v = getAttr(CIRC_ATTR_PUBLISH_KEY);
		Log.i(TAG, "getPublishKey() = " + v);
		return v;
	}

	@Override
	public String getPassword() {
		String v = getAttr(CIRC_ATTR_PUBLISH_PASSWORD);
		// Only the call is logged, not the password value.
		Log.i(TAG, "getPublishPassword()");
		return v;
	}

	@Override
	public PublishInfo getPublishInfo() {
		CircAttributes.PublishInfo pi = new CircAttributes.PublishInfo();
		pi.key = getPublishKey();
		pi.password = getPassword();
		pi.description = getDescription();
		return pi;
	}

	/**
	 * Field names carry their own group prefix, so the looked-up key becomes, for example,
	 * "exif.IFD0:Make".
	 */
	private String exifGetString(String field) {
		String ret = getAttr(CIRC_ATTR_EXIF + field);
		Log.i(TAG, "exifGetString(" + field + ") = " + ret);
		return ret;
	}

	private String metaGetString(String field) {
		String ret = getAttr(CIRC_ATTR_META + field);
		Log.i(TAG, "metaGetString(" + field + ") = " + ret);
		return ret;
	}

	private String getCameraMake() {
		String v = exifGetString(CIRC_ATTR_IFD0_MAKE);
		Log.i(TAG, "getCameraMake() = " + v);
		return v;
	}

	private String getCameraModel() {
		String v = exifGetString(CIRC_ATTR_IFD0_MODEL);
		Log.i(TAG, "getCameraModel() = " + v);
		return v;
	}

	@Override
	public String getCamera() {
		String cameraInfo = null;
		cameraInfo = metaGetString("camera");
		// For example, make "Canon" with model "EOS 5D" gives "Canon EOS 5D", a model alone gives
		// just the model, and neither gives "" rather than null.
		if(cameraInfo == null) {
			// Fall back to "make model", skipping whichever part is missing
			String createDevice = getCameraMake();
			String createModel = getCameraModel();
			cameraInfo = "";
			if(createDevice != null) {
				cameraInfo = createDevice;
			}
			if(createModel != null) {
				if(createDevice != null) {
					cameraInfo += " ";
				}
				cameraInfo += createModel;
			}
		}
		return cameraInfo;
	}

	@Override
	public String getCreationDate() {
		return exifGetString(CIRC_ATTR_IFD_CREATE_DATE);
	}

	@Override
	public String getDateTime() {
		return exifGetString(CIRC_ATTR_IFD_DATE_TIME_ORIG);
	}

	@Override
	public String getCaption() {
		return getDescription();
	}

	// Maps the textual orientation/rotation to the EXIF orientation value
	private int getOrientationInt() {
		// 1 is the default when neither tag is present or the text matches no rotation.
		// Orientation text is tried first, then Rotation: "Rotate 90 CW" gives 6 and a Rotation of
		// "180" gives 3.
		int ret = 1;
		String s = exifGetString(CIRC_ATTR_IFD_ORIENTATION);
		if(s == null) {
			s = exifGetString(CIRC_ATTR_IFD_ROTATION);
			if(s != null) {
				if(s.startsWith("90")) ret = 6;
				if(s.startsWith("180")) ret = 3;
				if(s.startsWith("270")) ret = 8;
			}
		} else {
			if(s.startsWith("Rotate 90")) ret = 6;
			if(s.startsWith("Rotate 180")) ret = 3;
			if(s.startsWith("Rotate 270")) ret = 8;
		}
		return ret;
	}

	private Integer getImageWidth() {
		// The size text is split on "x", so "4000x3000" gives a width of 4000. A missing value, or
		// a first token that does not parse, gives 0.
		String s = exifGetString(CIRC_ATTR_IFD_IMAGE_SIZE);
		if(s == null) return 0;
		String[] toks = s.split("x");
		if(toks.length > 0 && toks[0] != null) {
			try {
				String logMsg = "Found width of " + toks[0];
				return Integer.parseInt(toks[0]);
			} catch (Exception e) {
			}
		}
		return 0;
	}

	private Integer getImageHeight() {
		// For "4000x3000" the height is 3000. A missing attribute returns 0, while a missing or
		// unparsable second token returns null.
		String s = exifGetString(CIRC_ATTR_IFD_IMAGE_SIZE);
		if(s == null) return 0;
		String[] toks = s.split("x");
		if(toks.length > 1 && toks[1] != null) {
			try {
				String logMsg = "Found height of " + toks[1];
				return Integer.parseInt(toks[1]);
			} catch (Exception e) {
			}
		}
		return null;
	}

	private String getAperture() {
		return exifGetString(CIRC_ATTR_APERTURE);
	}

	private String getShutterSpeed() {
		return exifGetString(CIRC_ATTR_IFD_SHUTTER_SPEED);
	}

	private String getISO() {
		return exifGetString(CIRC_ATTR_IFD_ISO);
	}

	private Double getFocalLength() {
		// Only the number before the first space is parsed, so "5.0 mm" gives 5.0; a missing or
		// non-numeric value gives null.
		String foc = exifGetString(CIRC_ATTR_IFD_FOCAL_LEN);
		if(foc != null) {
			String[] toks = foc.split(" ");
			if(toks.length != 0 && toks[0] != null) {
				try {
					return Double.parseDouble(toks[0]);
				} catch (NumberFormatException e) {
				}
			}
		}
		return null;
	}

	// Maps the textual flash description to the EXIF Flash tag value
	private Integer getFlash() {
		// The ExifIFD tag is tried before IFD0, and absent or unknown text gives 0. Longer
		// prefixes must be tested before the shorter ones they begin with: "Fired, Red-eye
		// reduction, Return detected" gives 71, while plain "Fired, Red-eye reduction" falls
		// through to 65.
		Integer ret = null;
		String flashStatus = exifGetString(CIRC_ATTR_IFD_FLASH);
		if(flashStatus == null)
			flashStatus = exifGetString(CIRC_ATTR_IFD0_FLASH);
		if(flashStatus == null){
			ret = 0;
		} else if(flashStatus.equals("No Flash")){
			ret = 0;
		} else if(flashStatus.startsWith("Fired, Return not detected")){
			ret = 5;
		} else if(flashStatus.startsWith("Fired, Return detected")){
			ret = 7;
		} else if(flashStatus.startsWith("No flash function")){
			ret = 32;
		} else if(flashStatus.startsWith("Fired, Red-eye reduction, Return not detected")){
			ret = 69;
		} else if(flashStatus.startsWith("Fired, Red-eye reduction, Return detected")){
			ret = 71;
		} else if(flashStatus.startsWith("Fired, Red-eye reduction")){
			ret = 65;
		} else if(flashStatus.startsWith("On, Did not fire")){
			ret = 8;
		} else if(flashStatus.startsWith("On, Fired")){
			ret = 9;
		} else if(flashStatus.startsWith("On, Return not detected")){
			ret = 13;
		} else if(flashStatus.startsWith("On, Return detected")){
			ret = 15;
		} else if(flashStatus.startsWith("Off, Did not fire, Return not detected")){
			ret = 20;
		} else if(flashStatus.startsWith("Off, Did not fire")){
			ret = 16;
		} else if(flashStatus.startsWith("Auto, Did not fire, Red-eye reduction")){
			ret = 88;
		} else if(flashStatus.startsWith("Auto, Fired, Red-eye-reduction, Return not detected")){
			ret = 93;
		} else if(flashStatus.startsWith("Auto, Fired, Red-eye-reduction, Return detected")){
			ret = 95;
		} else if(flashStatus.startsWith("Auto, Fired, Red-eye reduction")){
			ret = 89;
		}else ret = 0;
		return ret;
	}

	@Override
	public ExifInfo getAsExifInfo(MediaFileInfo pinfo) {
		// The file info argument is not consulted; the result depends only on the item's
		// attributes.
		return getAsExifInfo();
	}

	public ExifInfo getAsExifInfo() {
		ExifInfo exifInfo = new ExifInfo();
		exifInfo.setOrientation((short) getOrientationInt());
		Integer imageWidth = getImageWidth();
		Integer imageHeight = getImageHeight();
		exifInfo.setImageWidth(imageWidth);
		exifInfo.setImageLength(imageHeight);
		exifInfo.setMake(getCameraMake());
		exifInfo.setModel(getCameraModel());
		exifInfo.setAperture(getAperture());
		exifInfo.setIso(getISO());
		exifInfo.setExposureTime(getShutterSpeed());
		exifInfo.setFocalLength(getFocalLength());

		String s = getDateTime();
		// The date is set only when DateTimeOriginal exists, and it is converted by ExifUtils;
		// CreateDate is not used here.
		if (s != null) {
			exifInfo.setDate(ExifUtils.convertDateTime(s));
		}
		// Coordinates come from the media item itself rather than from EXIF attributes.
		exifInfo.setLat(mediaItem.getLatitude());
		exifInfo.setLng(mediaItem.getLongitude());
		return exifInfo;
	}
}
