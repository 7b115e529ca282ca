package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of GET /users/me/credits.json; the body is kept as received.
 */
public class Credit extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private String credits;

	public Credit() {
	}

	public void setFromJson(JSONObject fromJson) throws JSONException {
		credits = fromJson.toString();
	}
}
