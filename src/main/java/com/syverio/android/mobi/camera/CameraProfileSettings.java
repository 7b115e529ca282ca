package com.syverio.android.mobi.camera;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings for a specific camera model.
 *
 */
public interface CameraProfileSettings {
	
	/**
	 * -1 lies outside every positive model ID below, so it never collides with a real camera.
	 */
	int CAMERA_UNKNOWN =  -1;

	/**
	 * The high 16 bits match the HERO number in the name and the low 16 the variant. For example,
	 * 0x00030002 splits into 0x0003 and 0x0002, so masking with 0xFFFF0000 groups one generation
	 * together.
	 */
	int GP_HERO3_WHITE   = 0x00030001;
	int GP_HERO3_SILVER  = 0x00030002;
	int GP_HERO3_BLACK   = 0x00030003;

	/**
	 * Every HERO4 variant here shares the high half 0x0004.
	 */
	int GP_HERO4_SESSION = 0x00040001;
	int GP_HERO4_SILVER  = 0x00040002;
	int GP_HERO4_BLACK   = 0x00040003;

	/**
	 * Every HERO5 variant here shares the high half 0x0005.
	 */
	int GP_HERO5_SESSION = 0x00050001;
	int GP_HERO5_BLACK   = 0x00050002;

	/**
	 * The high half here is 0x0010, which stays clear of the HERO generations 3 to 5 under the
	 * same 0xFFFF0000 mask.
	 */
	int GP_KARMA = 0x00100001;

	/**
	 * Returns the mode settings of the camera.
	 * @return JSONObject of the mode layout.
	 */
	JSONObject getModeOptions();
	
	/**
	 * Returns the model settings of the camera.
	 * @return JSONObject of the model layout.
	 */
	JSONObject getModelOptions();
	
	/**
	 * Returns the submode settings for a mode.
	 * @param modeSettingsMode - mode settings for the specific mode
	 * @return JSONObject of the submode layout.
	 * @throws org.json.JSONException In case an parsing error occurred - malformed submode data.
	 */
	JSONObject getSubmodeOptions( JSONObject modeSettingsMode ) throws JSONException;
	 
	/**
	 * Returns the configurable settings of the camera.
	 * @param configurableOptions
	 * @param submodeSettings
	 * @return JSONObject of the actual configurable settings
	 * @throws org.json.JSONException In case an parsing error occurred.
	 */
	JSONObject getConfigurableOptions(JSONObject configurableOptions, JSONObject submodeSettings) throws JSONException;
	
	/**
	 * Gets the camera model settings.
	 * @return the current camera model settings as a JSONObject.
	 * @throws org.json.JSONException In case an parsing error occurred - malformed model data.
	 */
	JSONObject getCameraModel() throws JSONException;
	
	/**
	 * Sets the entire camera model settings.
	 * @param model the entire camera model settings to be set.
	 * @throws org.json.JSONException In case an parsing error occurred.
	 */
	void setCameraModel(JSONObject model) throws JSONException;
	
	/**
	 * Sets the current settings of the camera.
	 * @param data the current settings and their values.
	 */
	void setCurrentSettings(JSONObject data);

	/**
	* Used to set the current mode to filter and config.
	* @param mode the current mode to be set
	*/
	void setMode( JSONObject mode );

	/**
	 * Used to set the current submode to filter and config.
	 * @param submodeInfo the current selected submode
	 */
	void setSubmode(JSONObject submodeInfo);
	
}
