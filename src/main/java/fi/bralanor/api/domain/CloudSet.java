/*
 * Holds one set parsed from a JSON object; setFromJson fills all twelve fields from keys of the
 * same names, with the setters applied one after another.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSet extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private Long type;
	private String name;
	private Long date;	
	private String description;
	private Long start_date;
	private Long end_date;
	private String media_url;
	private String publish_url;
	private Long file_count;
	private Boolean password_protected;
	private Long generation_id;
	
	public CloudSet() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public Long getStartDate() {
		return start_date;
	}

	public void setStartDate(Long startDate) {
		this.start_date = startDate;
	}

	public Long getEndDate() {
		return end_date;
	}

	public void setEndDate(Long endDate) {
		this.end_date = endDate;
	}

	public String getMediaUrl() {
		return media_url;
	}

	public void setMediaUrl(String mediaUrl) {
		this.media_url = mediaUrl;
	}

	public String getPublishUrl() {
		return publish_url;
	}

	public void setPublishUrl(String publishUrl) {
		this.publish_url = publishUrl;
	}

	public Long getFileCount() {
		return file_count;
	}

	public void setFileCount(Long fileCount) {
		this.file_count = fileCount;
	}

	public Boolean getPasswordProtected() {
		return password_protected;
	}

	public void setPasswordProtected(Boolean passwordProtected) {
		this.password_protected = passwordProtected;
	}

	public Long getGenerationId() {
		return generation_id;
	}

	public void setGenerationId(Long generationId) {
		this.generation_id = generationId;
	}

	/**
	 * Every key is required. start_date and end_date are read with getLong and stored as given,
	 * without the string parsing Album uses for its dates. If any key is missing or of the wrong
	 * type, getLong, getString or getBoolean throws and the fields assigned before it keep their
	 * new values; a missing publish_url, for example, leaves id through media_url set and
	 * file_count onward unchanged.
	 */
	public void setFromJson(JSONObject fromJson) throws JSONException {
		try {
			setId(fromJson.getLong("id"));
			setType(fromJson.getLong("type"));
			setName(fromJson.getString("name"));
			setDate(fromJson.getLong("date"));
			setDescription(fromJson.getString("description"));
			setStartDate(fromJson.getLong("start_date"));
			setEndDate(fromJson.getLong("end_date"));
			setMediaUrl(fromJson.getString("media_url"));
			setPublishUrl(fromJson.getString("publish_url"));
			setFileCount(fromJson.getLong("file_count"));
			setPasswordProtected(fromJson.getBoolean("password_protected"));
			setGenerationId(fromJson.getLong("generation_id"));
		} catch(JSONException e) {
			throw e;
		}
	}		
}
