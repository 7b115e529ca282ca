/*
 * Carries the id of one set, read from the set_id key of a JSON response.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSetId extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long set_id;
	
	public CloudSetId() {
	}

	public Long getSetId() {
		return set_id;
	}

	public void setSetId(Long setId) {
		this.set_id = setId;
	}

	/**
	 * set_id is required; without it getLong throws and the stored id is unchanged.
	 */
	public void setFromJson(JSONObject fromJson) throws JSONException {
		try {
			setSetId(fromJson.getLong("set_id"));
		} catch(JSONException e) {
			throw e;
		}
	}		
}
