package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of GET /cards/{mac}/firmware.json and /firmware/latest.json: the "version" that
 * setCurrentVersion also sends.
 */
public class FirmwareVersion extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private String version;

	public FirmwareVersion() {
	}

	/**
	 * A missing "version" throws, and the previous value is kept.
	 */
	public void setFromJson(JSONObject fromJson) throws JSONException {
		version = fromJson.getString("version");
	}
}
