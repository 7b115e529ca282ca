/*
 * Reads a media item's JSON attribute text and answers queries about its sections: "meta" for the
 * caption, "publish" for the share key and password, "video_links" for URLs per mimetype, and
 * "exif" for camera and capture data. The constructor parses the text once into root, which every
 * getter reads and setCaption changes in place, so toString shows an updated caption. Text shorter
 * than three characters leaves root null; then the getters return null and setCaption returns
 * false. getAsExifInfo collects the private exif helpers into one ExifInfo and adds coordinates
 * taken from a MediaFileInfo.
 */
package fi.bralanor.commons.domain;

import android.graphics.Point;
import android.util.Log;

import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for checking for the data in a media items attr field
 * 
 */
public class MediaFileAttributes {
	public static final String TAG = "MediaFileAttributes";

	protected String attrs;
	/**
	 * Parsed attributes, or null when the text was too short to hold a member; every query checks
	 * it first.
	 */
	protected JSONObject root = null;

	/**
	 * A null argument is rejected. Text that does not parse prints the JSON error and fails as
	 * IllegalArgumentException, while "{}" or anything shorter skips parsing and leaves root null.
	 */
	public MediaFileAttributes(String attr) throws IllegalArgumentException {
		if (attr == null) {
			throw new IllegalArgumentException("attr cannot be null");
		}
		// must be more than empty structure: '{}'
		if (attr.length() >= 3) {
			try {
				root = new JSONObject(attr);
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("Bad encoding of JSON");
			}
		}
	}

	/**
	 * optString yields an empty string for a missing key, so a missing "meta" section and an empty
	 * description both give null. A non-object "meta" value prints the exception and logs and
	 * returns null.
	 */
	public String getDescription() {
		String description = null;
		if (root != null) {
			try {
				if (!root.has("meta")) {
					return null;
				}
				JSONObject meta = root.getJSONObject("meta");
				description = meta.optString("description");
				if (description.length() == 0) {
					return null;
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			Log.i(TAG, "getDescription() = " + description);
		}

		return description;
	}

	/**
	 * Get share key if any, null otherwise
	 * 
	 * @return
	 */
	public String getPublishKey() {
		// A missing "publish" section, a non-object value there or a missing "key" all give null
		// without any logging.
		String key = null;

		try {

			if (root != null && root.has("publish")) {
				JSONObject publish = root.getJSONObject("publish");
				key = publish.getString("key");

			}
		} catch (JSONException ex) {
			// no key
		}

		return key;
	}

	/**
	 * Filled by getPublishInfo, which sets only key and staticKey; password and description stay
	 * null.
	 */
	public static class PublishInfo {
		public String key;
		public String staticKey;
		public String password;
		public String description;
	}

	/**
	 * Unlike getPublishKey, each failure is logged as an error: a non-object "publish" value
	 * returns at once, and a missing password leaves null.
	 */
	public String getPassword() {
		String password = null;

		if (root != null && root.has("publish")) {
			JSONObject publish;
			try {
				publish = root.getJSONObject("publish");
			} catch (JSONException e) {
				Log.e(TAG, "No publish info");
				return password;
			}
			try {
				password = publish.getString("password");
			} catch (JSONException e) {
				Log.e(TAG, "No pw for share ");
			}
		}
		return password;
	}

	/**
	 * Gives null only when root is null. Otherwise a missing section, "key" or "static_key" is
	 * printed and the object comes back with whatever was set before the failure, e.g. key filled
	 * and staticKey null when only "key" exists.
	 */
	public PublishInfo getPublishInfo() {
		PublishInfo pi = new PublishInfo();

		try {

			if (root == null) {
				pi = null;
			} else {

				JSONObject publish = root.getJSONObject("publish");
				pi.key = publish.getString("key");
				pi.staticKey = publish.getString("static_key");
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return pi;
	}

	/**
	 * Get video URL for the specified type
	 * 
	 * @return
	 */
	public String getVideoUrl(String mimetype) {
		// The "video_links" object must exist; when it is absent the exception is printed and null
		// is returned, and a present object without the given mimetype key also gives null.
		String resultUrl = null;

		try {

			if (root != null) {
				JSONObject videoLinks = root.getJSONObject("video_links");
				if (videoLinks.has(mimetype)) {
					String vu = videoLinks.getString(mimetype);
					resultUrl = vu;
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return resultUrl;
	}

	/**
	 * Shared lookup for the public exif getters. A missing "exif" section gives null silently,
	 * while a missing key or a non-object section is logged as an error.
	 */
	private String exifGetString(String key) {
		String result = null;
		if (root != null && root.has("exif")) {
			try {
				JSONObject exif = root.getJSONObject("exif");
				result = exif.getString(key);
			} catch (JSONException e) {
				Log.e(TAG, "Error retrieving exif field: " + key + " "
						+ e.getMessage());
			}
		}
		return result;
	}

	private String getCameraMake(JSONObject exif) {
		String make = null;
		try {
			make = exif.getString("IFD0:Make");
		} catch (JSONException e) {
			// no camera
		}

		return make;
	}

	private String getCameraModel(JSONObject exif) {
		String model = null;

		try {
			model = exif.getString("IFD0:Model");
		} catch (JSONException e) {
			// no model
		}

		return model;
	}

	/**
	 * Get camera make + model
	 * 
	 * @return
	 */
	public String getCamera() {
		// Joins make and model with one space only when both exist, e.g. "Canon" and "EOS 5D" give
		// "Canon EOS 5D"; with one of them, that one is returned alone. An "exif" section holding
		// neither gives an empty string, but a missing or non-object section gives null.
		String camera = null;

		if (root != null && root.has("exif")) {
			JSONObject exif = null;

			try {
				exif = root.getJSONObject("exif");
			} catch (JSONException e) {
				// no exif exists
				return camera;
			}

			String make = getCameraMake(exif);
			String model = getCameraModel(exif);

			camera = "";

			if (make != null) {
				camera = make;
			}

			if (model != null) {
				if (make != null) {
					camera += " ";
				}
				camera += model;
			}
		}
		return camera;
	}

	/**
	 * Get creation date
	 * 
	 * @return
	 */
	public String getCreationDate() {
		return exifGetString("ExifIFD:CreateDate");
	}

	/**
	 * Get original date and time
	 * 
	 * @return
	 */
	public String getDateTime() {
		return exifGetString("ExifIFD:DateTimeOriginal");
	}

	/**
	 * Get image orientation
	 * 
	 * @return
	 */
	public String getOrientation() {
		return exifGetString("IFD0:Orientation");
	}

	/**
	 * Get caption - if any
	 * 
	 * @return
	 */
	public String getCaption() {
		// Reads the same field as getDescription but returns an empty stored description as it is
		// instead of turning it into null.
		String caption = null;

		if (root != null && root.has("meta")) {
			JSONObject meta = null;
			try {
				meta = root.getJSONObject("meta");
			} catch (JSONException e) {
				// no meta exists
				return caption;
			}
			try {
				caption = meta.getString("description");
			} catch (JSONException e) {
				// no desc
			}
		}

		return caption;
	}

	/**
	 * Replace caption. This assumes that JSONObject is capable of keeping
	 * description, if it does currently.
	 * 
	 * @param caption
	 *            Caption string
	 * @return True if caption was replaced, false o/w
	 */
	public boolean setCaption(String caption) {
		// Never creates the "meta" section: without it, or when it is not an object, false is
		// returned and root is unchanged. With org.json, putting a null caption removes the key.
		boolean ok = false;

		if (root != null && root.has("meta")) {

			try {
				JSONObject meta = root.getJSONObject("meta");
				meta.put("description", caption);
				ok = true;
			} catch (JSONException e) {
				// no meta exists
			}
		}

		return ok;
	}

	/**
	 * IFD0:Orientation text is matched on "Rotate 90", "Rotate 180" and "Rotate 270" prefixes;
	 * Composite:Rotation is tried only when that key is absent, matched on bare "90", "180" and
	 * "270". Both paths give 6, 3 or 8 in that order, e.g. a rotation of "270" gives 8, and any
	 * unmatched value, including an unmatched IFD0 text, keeps the default 1.
	 */
	private int getOrientation(JSONObject exif) {
		int orientation = 1;

		String ort = null;
		try {
			ort = exif.getString("IFD0:Orientation");
		} catch (JSONException e) {
			// no orientation
		}
		if (ort == null) {
			try {
				ort = exif.getString("Composite:Rotation");
			} catch (JSONException e1) {
				// no rotation
			}
			if (ort != null) {
				if (ort.startsWith("90")) {
					orientation = 6;
				} else if (ort.startsWith("180")) {
					orientation = 3;
				} else if (ort.startsWith("270")) {
					orientation = 8;
				}
			}

		} else {
			if (ort.startsWith("Rotate 90")) {
				orientation = 6;
			} else if (ort.startsWith("Rotate 180")) {
				orientation = 3;
			} else if (ort.startsWith("Rotate 270")) {
				orientation = 8;
			}
		}
		return orientation;
	}

	/**
	 * Takes the part before the first "x", so "4000x3000" gives 4000; a missing size or a
	 * non-numeric part gives 0.
	 */
	private Integer getImageWidth(JSONObject exif) {
		String size = null;
		try {
			size = exif.getString("Composite:ImageSize");
		} catch (JSONException e) {
			// no size
		}
		if (size == null) {
			return 0;
		}
		String[] wh = size.split("x");
		if (wh.length > 0 && wh[0] != null) {
			try {
				return Integer.parseInt(wh[0]);
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Takes the part after the first "x", so "4000x3000" gives 3000; unlike the width, a missing
	 * size, a missing second part or a non-numeric part gives null.
	 */
	private Integer getImageHeight(JSONObject exif) {
		String size = null;
		try {
			size = exif.getString("Composite:ImageSize");
		} catch (JSONException e) {
			// no size
		}
		if (size == null) {
			return null;
		}
		String[] wh = size.split("x");
		if (wh.length > 1 && wh[1] != null) {
			try {
				return Integer.parseInt(wh[1]);
			} catch (Exception e) {
			}
		}
		return null;
	}

	private String getAperture(JSONObject exif) {
		String aperture = null;
		try {
			aperture = exif.getString("Composite:Aperture");
		} catch (JSONException e) {
			// no aperture
		}
		return aperture;
	}

	private String getShutterSpeed(JSONObject exif) {
		String shutterSpeed = null;
		try {
			shutterSpeed = exif.getString("Composite:ShutterSpeed");
		} catch (JSONException e) {
			// no shutter speed
		}
		return shutterSpeed;
	}

	private String getISO(JSONObject exif) {
		String iso = null;
		try {
			iso = exif.getString("ExifIFD:ISO");
		} catch (JSONException e) {
			// no iso
		}
		return iso;
	}

	private String getLens(JSONObject exif) {
		String lens = null;
		try {
			lens = exif.getString("Composite:LensID");
		} catch (JSONException e) {
			// no lens
		}
		return lens;
	}

	/**
	 * Keeps the text before the first space, so "50.0 mm" becomes 50.0; a missing key gives null.
	 */
	private Double getFocalLength(JSONObject exif) {
		String lengthMM = null;
		try {
			lengthMM = exif.getString("ExifIFD:FocalLength");
		} catch (JSONException e) {
			// no value
		}
		if (lengthMM != null) {
			String[] value = lengthMM.split(" ");
			if (value.length != 0 && value[0] != null) {
				return Double.parseDouble(value[0]);
			}
		}
		return null;
	}

	private Double getFocalLength35mm(JSONObject exif) {
		String lengthMM = null;
		try {
			lengthMM = exif.getString("ExifIFD:FocalLength35efl");
		} catch (JSONException e) {
			// no value
		}
		if (lengthMM != null) {
			String[] value = lengthMM.split(" ");
			if (value.length != 0 && value[0] != null) {
				return Double.parseDouble(value[0]);
			}
		}
		return null;
	}

	private String getExposureMode(JSONObject exif) {
		String exposureMode = null;
		try {
			exposureMode = exif.getString("ExifIFD:ExposureMode");
		} catch (JSONException e) {
			// no exposure mode
		}
		return exposureMode;
	}

	private String getExposureProgram(JSONObject exif) {
		String exposureProgram = null;
		try {
			exposureProgram = exif.getString("ExifIFD:ExposureProgram");
		} catch (JSONException e) {
			// no exposure program
		}
		return exposureProgram;
	}

	private String getWhiteBalance(JSONObject exif) {
		String whiteBalance = null;
		try {
			whiteBalance = exif.getString("ExifIFD:WhiteBalance");
		} catch (JSONException e) {
			// no white balance mode
		}
		return whiteBalance;
	}

	/**
	 * getDouble accepts a number or numeric text, so both 0.3 and "0.3" read as 0.3; any other
	 * value gives null.
	 */
	private Double getExposureBias(JSONObject exif) {
		Double exposureBias = null;
		try {
			exposureBias = exif.getDouble("ExifIFD:ExposureBias");
		} catch (JSONException e) {
			// no exposure bias
		}
		return exposureBias;
	}

	/**
	 * Transform the textual "Flash" value to its numeric EXIF code.
	 * 
	 * @param exif
	 * @return
	 */
	private Integer getFlash(JSONObject exif) {
		String flash = null;
		try {
			flash = exif.getString("ExifIFD:Flash");
		} catch (JSONException e) {
			// no flash info
		}
		// ExifIFD:Flash takes precedence; IFD0:Flash is only a fallback, and with neither key the
		// result is 0.
		if (flash == null) {
			try {
				flash = exif.getString("IFD0:Flash");
			} catch (JSONException e) {
				// no flash info
			}
		}
		if (flash == null) {
			return 0;
		}
		// Prefixes are tried in order, and each longer phrase comes before a shorter one it starts
		// with, e.g. "Off, Did not fire, Return not detected" before "Off, Did not fire". Moving a
		// shorter prefix up would make it capture the longer texts. Unmatched text gives 0.
		if (flash.equals("No Flash")) {
			return 0x0000;
		} else if (flash.startsWith("Fired, Return not detected")) {
			return 0x0005;
		} else if (flash.startsWith("Fired, Return detected")) {
			return 0x0007;
		} else if (flash.startsWith("No flash function")) {
			return 0x0020;
		} else if (flash.startsWith("Fired, Red-eye reduction, Return not detected")) {
			return 0x0045;
		} else if (flash.startsWith("Fired, Red-eye reduction, Return detected")) {
			return 0x0047;
		} else if (flash.startsWith("Fired, Red-eye reduction")) {
			return 0x0041;
		} else if (flash.startsWith("On, Did not fire")) {
			return 0x0008;
		} else if (flash.startsWith("On, Fired")) {
			return 0x0009;
		} else if (flash.startsWith("On, Return not detected")) {
			return 0x000d;
		} else if (flash.startsWith("On, Return detected")) {
			return 0x000f;
		} else if (flash.startsWith("Off, Did not fire, Return not detected")) {
			return 0x0014;
		} else if (flash.startsWith("Off, Did not fire")) {
			return 0x0010;
		} else if (flash.startsWith("Auto, Did not fire, Red-eye reduction")) {
			return 0x0058;
		} else if (flash.startsWith("Auto, Fired, Red-eye-reduction, Return not detected")) {
			return 0x005d;
		} else if (flash.startsWith("Auto, Fired, Red-eye-reduction, Return detected")) {
			return 0x005f;
		} else if (flash.startsWith("Auto, Fired, Red-eye reduction")) {
			return 0x0059;
		}
		return 0;
	}

	/**
	 * The value must be plain numeric text; a missing key, text with units or any other failure
	 * gives null.
	 */
	private Double getDuration(JSONObject exif) {
		String durationStr = null;
		try {
			durationStr = exif.getString("QuickTime:Duration");
		} catch (Exception ex) {
		}
		if (durationStr != null) {
			try {
				return Double.parseDouble(durationStr);
			} catch (Exception ex) {
			}
		}
		return null;
	}

	private Double getFrameRate(JSONObject exif) {
		String frameRateStr = null;
		try {
			frameRateStr = exif.getString("Track1:VideoFrameRate");
		} catch (Exception ex) {
		}
		if (frameRateStr != null) {
			try {
				return Double.parseDouble(frameRateStr);
			} catch (Exception ex) {
			}
		}
		return null;
	}

	private String getBitRate(JSONObject exif) {
		String bitrate = null;
		try {
			bitrate = exif.getString("Composite:AvgBitrate");
		} catch (Exception ex) {
		}
		return bitrate;
	}

	private String getMimeType(JSONObject exif) {
		try {
			if (exif.has("File:MIMEType")) {
				return exif.getString("File:MIMEType");
			}
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Unlike the public getDateTime(), falls back from ExifIFD:DateTimeOriginal to
	 * QuickTime:CreateDate and then to QuickTime:ModifyDate; the first key present wins.
	 */
	private String getDateTime(JSONObject exif) {
		String datetime = null;
		try {
			if (exif.has("ExifIFD:DateTimeOriginal")) {
				datetime = exif.getString("ExifIFD:DateTimeOriginal");
			} else if (exif.has("QuickTime:CreateDate")) {
				datetime = exif.getString("QuickTime:CreateDate");
			} else if (exif.has("QuickTime:ModifyDate")) {
				datetime = exif.getString("QuickTime:ModifyDate");
			}
		} catch (JSONException e) {
		}
		return datetime;
	}

	/**
	 * A missing "exif" section gives null. Because the width helper returns 0 instead of null, the
	 * result depends on the height: "4000x3000" gives (4000, 3000), and a size without a numeric
	 * height gives null.
	 */
	public Point getImageSize() {
		JSONObject exif = null;
		if (root != null) {
			try {
				exif = root.getJSONObject("exif");
			} catch (JSONException e) {
			}
		}

		if (exif != null) {
			Integer width = getImageWidth(exif);
			Integer height = getImageHeight(exif);

			if (width != null && height != null) {
				return new Point(width, height);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Gives null when root is null or has no "exif" key. pinfo's lat and lng are read whenever
	 * that key exists, even if the section is not an object and nothing else was filled, so pinfo
	 * must not be null then. Video fields are read only when the MIME type contains "video". Flash
	 * is stored as the raw ExifIFD:Flash text, and the date is set only when one of the three date
	 * keys yields a value.
	 */
	public ExifInfo getAsExifInfo(MediaFileInfo pinfo) {
		ExifInfo info = new ExifInfo();

		if (root != null && root.has("exif")) {
			JSONObject exif = null;
			try {
				exif = root.getJSONObject("exif");
			} catch (JSONException e) {
				// ignore
			}
			if (exif != null) {
				info.setOrientation((short) getOrientation(exif));

				Integer width = getImageWidth(exif);
				Integer height = getImageHeight(exif);

				info.setImageWidth(width);
				info.setImageLength(height);

				info.setMake(getCameraMake(exif));
				info.setModel(getCameraModel(exif));

				info.setAperture(getAperture(exif));
				info.setIso(getISO(exif));
				info.setExposureTime(getShutterSpeed(exif));
				info.setLens(getLens(exif));
				info.setWhiteBalance(getWhiteBalance(exif));
				info.setFocalLength35mm(getFocalLength35mm(exif));
				info.setExposureMode(getExposureMode(exif));
				info.setExposureProgram(getExposureProgram(exif));
				info.setExposureBias(getExposureBias(exif));
				String mimeType = getMimeType(exif);
				info.setMimeType(mimeType);
				if (mimeType != null && mimeType.contains("video")) {
					info.setDuration(getDuration(exif));
					info.setFrameRate(getFrameRate(exif));
					info.setBitRate(getBitRate(exif));
				}
				try {
					String flash = exif.getString("ExifIFD:Flash");
					info.setFlash(flash);
				} catch (JSONException e) {
					// no flash
				}

				info.setFocalLength(getFocalLength(exif));

				String datetime = getDateTime(exif);
				info.setDateTimeOriginal(datetime);

				if (datetime != null) {
					info.setDate(ExifUtils.convertDateTime(datetime));
				}
			}
			info.setLat(pinfo.lat);
			info.setLng(pinfo.lng);
		} else {
			info = null;
		}
		return info;
	}

	/**
	 * Serialises the current root, so changes made by setCaption appear here; with no root the
	 * result is empty.
	 */
	@Override
	public String toString() {
		return root != null ? root.toString() : "";
	}
}
