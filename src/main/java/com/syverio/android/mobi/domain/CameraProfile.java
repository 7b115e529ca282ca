/*
 * Holder of one camera settings profile, set once through the constructor and read through
 * getters, with no setters. The camera is identified by mac, make and model; settings holds the
 * stored settings as one string, and defaultProfile marks the default profile.
 */
package com.syverio.android.mobi.domain;

/**
 * A saved set of camera settings for one camera (row of camera_profiles).
 */
public class CameraProfile {

	protected Integer id;
	protected String name;
	protected String mac;
	protected String make;
	protected String model;
	protected String settings;
	protected boolean defaultProfile;

	public CameraProfile(Integer id, String name, String mac, String make, String model, String settings, boolean defaultProfile) {
		this.id = id;
		this.name = name;
		this.mac = mac;
		this.make = make;
		this.model = model;
		this.settings = settings;
		this.defaultProfile = defaultProfile;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMac() {
		return mac;
	}

	public String getMake() {
		return make;
	}

	public String getModel() {
		return model;
	}

	public String getSettings() {
		return settings;
	}

	public boolean isDefaultProfile() {
		return defaultProfile;
	}
}
