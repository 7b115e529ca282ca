/*
 * Plain mutable holder for one card's stored fields; nothing is validated or derived, and every
 * field stays null or 0 until its setter runs.
 */
package fi.bralanor.commons.domain;

/**
 * A card as stored in the device table: address, name, type, upload key and its soft AP.
 */
public class SyverioCard {
	private String mac;
	private String name;
	private long type;
	private String uploadKey;
	/**
	 * Write-only here: it is set through setSsid, and this class has no getter for it.
	 */
	private String ssid;
	private String passphrase;

	/**
	 * Callers build an empty card and fill it in through the setters.
	 */
	public SyverioCard() {
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public String getUploadKey() {
		return uploadKey;
	}

	public void setUploadKey(String uploadKey) {
		this.uploadKey = uploadKey;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
}
