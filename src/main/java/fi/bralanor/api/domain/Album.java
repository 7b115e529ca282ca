/*
 * Holds one album parsed from a JSON object. setFromJson copies the id, name and counts, turns the
 * optional start and end date strings into epoch seconds, and reads the thumbnail URL from a
 * nested object if there is one. A missing required key throws a JSONException to the caller,
 * while bad dates and a missing thumbnail object are tolerated.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Album extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String url;	
	private String name;
	private String shareUrl;
	private Long startDate;
	private Long endDate;
	private Long fileCount;
	private Long privacy;
	
	public Album() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public Long getStartDate() {
		return startDate;
	}

	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}

	public Long getEndDate() {
		return endDate;
	}

	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}

	public Long getFileCount() {
		return fileCount;
	}

	public void setFileCount(Long fileCount) {
		this.fileCount = fileCount;
	}

	public Long getPrivacy() {
		return privacy;
	}

	public void setPrivacy(Long privacy) {
		this.privacy = privacy;
	}
	
	/**
	 * Fields are set in order, so a JSONException from a required key such as file_count leaves
	 * the earlier fields already filled.
	 */
	public void setFromJson(JSONObject fromJson) throws JSONException {
		try {
			setId(fromJson.getLong("id"));
			setName(fromJson.getString("name"));
			
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// leaves shareUrl as it was.
			if (!fromJson.isNull("share_url")) {
				setShareUrl(fromJson.getString("share_url"));
			}
			
			if (!fromJson.isNull("start_date")) {
				String timeStr = fromJson.getString("start_date");
				try {
					SimpleDateFormat formatter =
				        new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ");
				    Long timestamp = formatter.parse(timeStr).getTime();
				    // Date.getTime gives milliseconds, and integer division keeps whole seconds,
				    // so 1433160000123 is stored as 1433160000. An unparseable string only prints
				    // a stack trace and leaves the field unchanged.
				    setStartDate(timestamp / 1000);
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
			}

			if (!fromJson.isNull("end_date")) {
				String timeStr = fromJson.getString("end_date");
				try {
					SimpleDateFormat formatter =
				        new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ");
				    Long timestamp = formatter.parse(timeStr).getTime();
				    setEndDate(timestamp / 1000);
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
			}
			
			setFileCount(fromJson.getLong("file_count"));
			setPrivacy(fromJson.getLong("privacy"));
		} catch(JSONException e) {
			throw e;
		}
		
		// getJSONObject throws when thumbnails is absent or not an object, and the catch below
		// turns that into a no-op.
		try {
			JSONObject jobj = fromJson.getJSONObject("thumbnails");
			if (jobj != null && !jobj.isNull("url")) {
				setUrl(jobj.getString("url"));
			}
		} catch(JSONException e) {
			// Do nothing. It's ok not to have thumbnails
		}
	}
}
