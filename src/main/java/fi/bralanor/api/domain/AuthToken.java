/*
 * Wraps the single auth token string read from a JSON response.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthToken extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private String auth_token; // Used in Json

	public AuthToken() {
	}
	
	public String getAuthToken() {
		return auth_token;
	}

	public void setAuthToken(String authToken) {
		this.auth_token = authToken;
	}
	
	/**
	 * auth_token is required; when it is missing, getString throws and any token stored earlier
	 * stays in place.
	 */
	public void setFromJson(JSONObject fromJson) throws JSONException {
		try {
			setAuthToken(fromJson.getString("auth_token"));
		} catch(JSONException e) {
			throw e;
		}
	}
}
