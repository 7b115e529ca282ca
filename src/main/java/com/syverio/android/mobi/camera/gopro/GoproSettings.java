/*
 * Holds the profile choices for one camera: the chosen model number, the mode and submode objects
 * set by callers, and the last status read back from the camera. setCameraModel stores the model's
 * "value", and getCameraModel turns that number back into a name/value object, so setCameraModel
 * must run first. The option-listing methods return null at this level. setCurrentSettings parses
 * a full status reply into a GoproStatus.
 */
package com.syverio.android.mobi.camera.gopro;

import android.content.res.Resources;

import com.syverio.android.mobi.camera.CameraProfileSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class GoproSettings implements CameraProfileSettings {
	/**
	 * Zero until setCameraModel runs, and zero matches no case in getCameraModel, which then
	 * throws.
	 */
	protected int selectedModel;

	public static final String CAMERA_MODE = "mode";
	public static final String CAMERA_SUBMODE = "submode";

	/**
	 * Key names for the video, photo and multi-shot setting groups declared below.
	 */
	public static final String VIDEO_SETTINGS = "videoSettings";
	public static final String VIDEO_RESOLUTION = "videoResolution";
	public static final String VIDEO_FRAME_RATE = "framerate";
	public static final String VIDEO_FIELD_OF_VIEW = "fov";
	public static final String VIDEO_TL_INTERVAL = "timelapseInterval";
	public static final String VIDEO_LOOPING_INTERVAL = "loopingInterval";
	public static final String VIDEO_PHOTO_INTERVAL = "photoInterval";
	public static final String LOW_LIGHT = "lowLight";
	public static final String SPOT_METER = "spotMeter";
	public static final String PROTUNE = "protune";
	public static final String WHITE_BALANCE = "whiteBalance";
	public static final String COLOR = "color";
	public static final String ISO_MIN = "isoMin";
	public static final String ISO_LIMIT_MAX = "isoLimitMax";
	public static final String SHARPNESS = "sharpness";
	public static final String EV_COMP = "evcomp";

	public static final String PHOTO_SETTINGS = "photoSettings";
	public static final String PHOTO_RESOLUTION = "photoResolution";
	public static final String CONTINUOUS_RATE = "continuousRate";
	public static final String SHUTTER = "shutter";

	public static final String MULTI_SETTINGS = "multiSettings";
	public static final String MULTI_RESOLUTION = "multiResolution";
	public static final String MULTI_SHUTTER = "multiShutter";
	public static final String MULTI_BURST_RATE = "multiBurstRate";
	public static final String MULTI_TIMELAPSE = "multiTimelapse";
	public static final String MULTI_NIGHTLAPSE = "multiNightLapse";

	protected Resources res;
	protected JSONObject ntscPalSetting;
	protected JSONObject submodeSetting;
	protected JSONObject modeSetting;
	protected JSONObject evCompSetting;
	protected JSONObject videoResSetting;
	protected JSONObject multiResSetting;
	protected JSONObject photoResSetting;
	protected JSONObject fovSetting;
	protected JSONObject framerateSetting;
	protected JSONObject lowLightSetting;
	protected JSONObject spotMeterSetting;
	protected JSONObject protuneSetting;
	protected JSONObject colorSetting;
	protected JSONObject sharpnessSetting;
	protected JSONObject isoLimitSetting;
	protected JSONObject continuousSetting;
	protected JSONObject shutterSetting;

	/**
	 * Replaced whole by each successful setCurrentSettings call, and null before the first one.
	 */
	protected GoproStatus retrievedCurrentSettings;


	protected JSONObject settingsBase;

	protected GoproSettings(Resources res) {
		this.res = res;
	}

	/**
	 * Replaces any cached base with a new empty object on every call and returns it.
	 * getSettingsBase calls it only while no base exists.
	 */
	protected synchronized JSONObject buildSettingsBase() {
		settingsBase = new JSONObject();

		return settingsBase;
	}

	/**
	 * Builds lazily on first use. Later calls return the same cached object, so changes made to it
	 * persist.
	 */
	public JSONObject getSettingsBase() {
		return settingsBase != null ? settingsBase : buildSettingsBase();
	}

	@Override
	public JSONObject getModeOptions() {
		return null;
	}

	@Override
	public JSONObject getSubmodeOptions(JSONObject mode) throws JSONException {
		return null;
	}

	@Override
	public JSONObject getConfigurableOptions(JSONObject mode, JSONObject submode) throws JSONException {
		return null;
	}

	@Override
	public void setCameraModel(JSONObject model) throws JSONException {
		// getInt throws JSONException when "value" is absent or not numeric, and the previous
		// model then stays in place.
		int cm = model.getInt("value");
		selectedModel = cm;
	}


	@Override
	public JSONObject getCameraModel() throws JSONException {
		JSONObject r = null;
		// Only these five values are recognised. For example, after setCameraModel with value
		// 327682, the result is a new object holding that value and its name. Each call builds a
		// fresh object.
		switch (selectedModel) {
			case 262145:
				r = new JSONObject("{ 'name' : 'Hero4 Session', 'value' : 262145}");
				break;
			case 262146:
				r = new JSONObject("{ 'name' : 'Hero4 Silver', 'value' : 262146}");
				break;
			case 262147:
				r = new JSONObject("{ 'name' : 'Hero4 Black', 'value' : 262147}");
				break;
			case 327682:
				r = new JSONObject("{ 'name' : 'Hero5 Black', 'value' : 327682}");
				break;
			case 327681:
				r = new JSONObject("{ 'name' : 'Hero5 Session', 'value' : 327681}");
				break;
			// This branch is also reached when no model has been set, since selectedModel is then
			// 0.
			default:
				throw new IllegalStateException("Invalid camera model: " + selectedModel);
		}
		return r;
	}

	@Override
	public JSONObject getModelOptions() {
		return null;
	}

	@Override
	public void setMode(JSONObject mode) {
		modeSetting = mode;
	}

	@Override
	public void setSubmode(JSONObject submode) {
		submodeSetting = submode;
	}

	@Override
	public void setCurrentSettings(JSONObject out) {
		// Throws IllegalArgumentException if the reply lacks a "status" or "settings" object, and
		// the previous value is kept.
		retrievedCurrentSettings = new GoproStatus(out);
	}

}
