package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of POST /tags.json: the server id of the created tag.
 */
public class Tag extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	public Tag() {
	}

	public Long getId() {
		return id;
	}

	/**
	 * A missing "id" throws, and the previous id is kept.
	 */
	public void setFromJson(JSONObject fromJson) throws JSONException {
		id = fromJson.getLong("id");
	}
}
