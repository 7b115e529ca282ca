/*
 * Serializable bean for one transfer record, grouping the file's identity, its source card,
 * capture details such as location and time taken, and progress such as percent, status and
 * transfer times. Every field starts at its Java default (0, false or null), and each accessor
 * only reads or writes one field with no checks, so callers must keep the values consistent.
 */
package fi.bralanor.commons;

import java.io.Serializable;

/**
 * Record of one file being transferred (from a card to the phone, or from the phone to the
 * server): what the file is, where it came from, and how far the transfer has got.
 */
public class SyveRioUpload implements Serializable {
	/**
	 * Fixed serial version: records saved earlier deserialize only while the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * fileId is kept apart from id; both are longs that read 0 until set.
	 */
	private long fileId;
	private String fileName;
	/**
	 * An int, so the largest size it holds is 2147483647 bytes, just under 2 GiB.
	 */
	private int fileSize;
	private int flags;
	private String mac;
	private String signature;
	private String integrityDigest;
	private int mediaType;
	private int orientation;
	/**
	 * Stored as given; nothing here keeps it within 0 to 100.
	 */
	private int percent;
	/**
	 * complete and inProgress are separate flags, and nothing here stops both from being true at
	 * once.
	 */
	private boolean complete;
	private boolean inProgress;
	/**
	 * statusCode and statusMessage are set independently, so one can change without the other.
	 */
	private int statusCode;
	private String statusMessage;
	private int syncStatus;
	private int queuedDestinations;
	/**
	 * The four times are longs starting at 0; their unit is left to callers.
	 */
	private long startTime;
	private long takenTime;
	private long transferStartTime;
	private long transferEndTime;
	/**
	 * Coordinates are kept as strings, so no numeric range is checked here.
	 */
	private String latitude;
	private String longitude;
	private String city;
	private String country;
	/**
	 * A path string only; this class neither opens nor checks the file.
	 */
	private String eventLogPath;
	/**
	 * One string for all thumbnails; its format is up to callers.
	 */
	private String thumbnails;

	public SyveRioUpload() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Takes an int, so a long file size must be narrowed before it is passed in.
	 */
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getIntegrityDigest() {
		return integrityDigest;
	}

	public void setIntegrityDigest(String integrityDigest) {
		this.integrityDigest = integrityDigest;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public int getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}

	public int getQueuedDestinations() {
		return queuedDestinations;
	}

	public void setQueuedDestinations(int queuedDestinations) {
		this.queuedDestinations = queuedDestinations;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getTakenTime() {
		return takenTime;
	}

	public void setTakenTime(long takenTime) {
		this.takenTime = takenTime;
	}

	public long getTransferStartTime() {
		return transferStartTime;
	}

	public void setTransferStartTime(long transferStartTime) {
		this.transferStartTime = transferStartTime;
	}

	public long getTransferEndTime() {
		return transferEndTime;
	}

	public void setTransferEndTime(long transferEndTime) {
		this.transferEndTime = transferEndTime;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getEventLogPath() {
		return eventLogPath;
	}

	public void setEventLogPath(String eventLogPath) {
		this.eventLogPath = eventLogPath;
	}

	public String getThumbnails() {
		return thumbnails;
	}

	public void setThumbnails(String thumbnails) {
		this.thumbnails = thumbnails;
	}
}
