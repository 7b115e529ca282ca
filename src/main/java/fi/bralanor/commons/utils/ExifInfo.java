/*
 * Carries one file's metadata in boxed fields, so anything unknown reads as null, with plain
 * getters and setters for most of it. A few getters derive values instead of storing them.
 * getCamera joins make and model through ExifUtils, and getCreateDate returns the original date.
 * getApertureValue, getIsoValue and getShutterSpeedValue turn text such as "2.8" or "1/60" into
 * numbers through parseNumber. ISO and shutter speed values set explicitly take priority over the
 * parsed text.
 */
package fi.bralanor.commons.utils;

/**
 * The EXIF and media facts of one file, as read by ExifUtils, MetadataExtract or from the cloud
 * attributes. Unknown values stay null.
 */
public class ExifInfo {
	private String mediaName;
	private String mimeType;
	/**
	 * Boxed so an unknown size is null; setSize, like setDate, setOrientation and setAlt, takes a
	 * primitive, so once set these fields cannot be put back to null through the setters.
	 */
	private Long size;
	private Long date;
	private String dateTimeOriginal;
	private String modifyDate;
	private Short orientation;
	private Integer imageWidth;
	private Integer imageLength;
	private String make;
	private String model;
	private String lens;
	private String aperture;
	private String iso;
	/**
	 * When null, getIsoValue parses the iso text instead.
	 */
	private Integer isoValue;
	private String exposureTime;
	private String shutterSpeed;
	/**
	 * When set, getShutterSpeedValue returns it without looking at shutterSpeed or exposureTime.
	 */
	private Double shutterSpeedValue;
	private String exposureMode;
	private String exposureProgram;
	private Double exposureBias;
	private String whiteBalance;
	private String flash;
	private Double focalLength;
	private Double focalLength35mm;
	private Double lat;
	private Double lng;
	private Double alt;
	/**
	 * Primitive, so it reads 0 rather than null until setAltRef is called.
	 */
	private int altRef;
	private String gpsDate;
	private String gpsTime;
	private String gpsProcessingMethod;
	private Double duration;
	private Double frameRate;
	private String bitRate;
	private String thumbpath;

	public ExifInfo() {
	}

	public String getMediaName() {
		return mediaName;
	}

	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getDateTimeOriginal() {
		return dateTimeOriginal;
	}

	public void setDateTimeOriginal(String dateTimeOriginal) {
		this.dateTimeOriginal = dateTimeOriginal;
	}

	/**
	 * The create date is written as the original date (see ExifWriter.setExifBasics).
	 */
	public String getCreateDate() {
		return dateTimeOriginal;
	}

	/**
	 * Null: no reader fills the modify date yet.
	 */
	public String getModifyDate() {
		return modifyDate;
	}

	public Short getOrientation() {
		return orientation;
	}

	public void setOrientation(short orientation) {
		this.orientation = orientation;
	}

	public Integer getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(Integer imageWidth) {
		this.imageWidth = imageWidth;
	}

	public Integer getImageLength() {
		return imageLength;
	}

	public void setImageLength(Integer imageLength) {
		this.imageLength = imageLength;
	}

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * The camera name that ExifUtils.createDBInfo stores as "camera" (the camera filter matches it);
	 * empty when make and model are both unknown.
	 */
	public String getCamera() {
		return ExifUtils.getMakeModel(make, model);
	}

	public String getLens() {
		return lens;
	}

	public void setLens(String lens) {
		this.lens = lens;
	}

	/**
	 * The f-number as text, e.g. "2.8".
	 */
	public String getAperture() {
		return aperture;
	}

	public void setAperture(String aperture) {
		this.aperture = aperture;
	}

	/**
	 * The APEX aperture value (2 * log2 of the f-number), or null when the f-number is unknown.
	 */
	public Double getApertureValue() {
		Double fNumber = parseNumber(aperture);
		// A missing or unparsable f-number gives null, and so does zero or a negative value, whose
		// logarithm would be negative infinity or NaN.
		if (fNumber == null || fNumber <= 0) {
			return null;
		}
		// log(f)/log(2) is log2(f); for "4" this gives 2 * 2 = 4.0, and for "2.8" about 2 * 1.485
		// = 2.97.
		return 2 * Math.log(fNumber) / Math.log(2);
	}

	public String getIso() {
		return iso;
	}

	public void setIso(String iso) {
		this.iso = iso;
	}

	/**
	 * The ISO as a number: the one set, else the ISO text parsed.
	 */
	public Integer getIsoValue() {
		// An explicit value wins even when the iso text says something else.
		if (isoValue != null) {
			return isoValue;
		}
		Double value = parseNumber(iso);
		// intValue truncates toward zero, so "100.7" gives 100 and "1/3" gives 0; text with
		// letters such as "ISO 200" fails to parse and gives null.
		return value == null ? null : Integer.valueOf(value.intValue());
	}

	public void setIsoValue(Integer isoValue) {
		this.isoValue = isoValue;
	}

	public String getExposureTime() {
		return exposureTime;
	}

	public void setExposureTime(String exposureTime) {
		this.exposureTime = exposureTime;
	}

	public String getShutterSpeed() {
		return shutterSpeed;
	}

	public void setShutterSpeed(String shutterSpeed) {
		this.shutterSpeed = shutterSpeed;
	}

	/**
	 * The APEX shutter speed value: the one set, else -log2 of the exposure time in seconds
	 * ("1/60" or "0.5"), from the shutter speed text or the exposure time.
	 */
	public Double getShutterSpeedValue() {
		if (shutterSpeedValue != null) {
			return shutterSpeedValue;
		}
		// The shutter speed text is used whenever it is non-null, even if it then fails to parse;
		// exposureTime is read only when shutterSpeed is null.
		Double seconds = parseNumber(shutterSpeed != null ? shutterSpeed : exposureTime);
		// A zero or negative time has no real logarithm and gives null.
		if (seconds == null || seconds <= 0) {
			return null;
		}
		// This is -log2(seconds): "1/60" is about 0.01667 s and gives about 5.91, "0.5" gives 1.0,
		// and a time longer than a second, such as "2", gives -1.0.
		return -Math.log(seconds) / Math.log(2);
	}

	public void setShutterSpeedValue(Double shutterSpeedValue) {
		this.shutterSpeedValue = shutterSpeedValue;
	}

	public String getExposureMode() {
		return exposureMode;
	}

	public void setExposureMode(String exposureMode) {
		this.exposureMode = exposureMode;
	}

	public String getExposureProgram() {
		return exposureProgram;
	}

	public void setExposureProgram(String exposureProgram) {
		this.exposureProgram = exposureProgram;
	}

	public Double getExposureBias() {
		return exposureBias;
	}

	public void setExposureBias(Double exposureBias) {
		this.exposureBias = exposureBias;
	}

	public String getWhiteBalance() {
		return whiteBalance;
	}

	public void setWhiteBalance(String whiteBalance) {
		this.whiteBalance = whiteBalance;
	}

	public String getFlash() {
		return flash;
	}

	public void setFlash(String flash) {
		this.flash = flash;
	}

	public Double getFocalLength() {
		return focalLength;
	}

	public void setFocalLength(Double focalLength) {
		this.focalLength = focalLength;
	}

	public Double getFocalLength35mm() {
		return focalLength35mm;
	}

	public void setFocalLength35mm(Double focalLength35mm) {
		this.focalLength35mm = focalLength35mm;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public Double getAlt() {
		return alt;
	}

	public void setAlt(double alt) {
		this.alt = alt;
	}

	public void setAltRef(int altRef) {
		this.altRef = altRef;
	}

	public void setGpsDate(String gpsDate) {
		this.gpsDate = gpsDate;
	}

	public void setGpsTime(String gpsTime) {
		this.gpsTime = gpsTime;
	}

	public void setGpsProcessingMethod(String gpsProcessingMethod) {
		this.gpsProcessingMethod = gpsProcessingMethod;
	}

	public Double getDuration() {
		return duration;
	}

	public void setDuration(Double duration) {
		this.duration = duration;
	}

	public Double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(Double frameRate) {
		this.frameRate = frameRate;
	}

	public String getBitRate() {
		return bitRate;
	}

	public void setBitRate(String bitRate) {
		this.bitRate = bitRate;
	}

	public String getThumbpath() {
		return thumbpath;
	}

	public void setThumbpath(String thumbpath) {
		this.thumbpath = thumbpath;
	}

	/**
	 * Parses "a/b" or a decimal; null when absent or not a number.
	 */
	private static Double parseNumber(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Trimming first lets " 1/60 " parse; each side of the slash is trimmed again, so "1 /
			// 60" works too.
			String s = text.trim();
			int slash = s.indexOf('/');
			// A slash at index 0, as in "/2", is not read as a fraction; the whole text then goes
			// to parseDouble, which throws, so the result is null.
			if (slash > 0) {
				double den = Double.parseDouble(s.substring(slash + 1).trim());
				// A zero denominator gives null instead of an infinite quotient; "1/250" gives
				// 0.004.
				return den == 0 ? null : Double.parseDouble(s.substring(0, slash).trim()) / den;
			}
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
