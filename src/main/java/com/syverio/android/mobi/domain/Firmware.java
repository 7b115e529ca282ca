package com.syverio.android.mobi.domain;

/**
 * A card firmware image downloaded for one device (row of firmwarelist).
 */
public class Firmware {

	private String mac;
	private String version;
	private String filepath;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
}
