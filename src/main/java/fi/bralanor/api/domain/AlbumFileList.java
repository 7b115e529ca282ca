/*
 * Collects the file ids of an album from a JSON array of objects.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumFileList extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private List<Long> files;
	
	public AlbumFileList() {
	}

	public void setFiles(List<Long> files) {
		this.files = files;
	}

	public List<Long> getFiles() {
		return files;
	}
	
	/**
	 * Each call replaces the list, so [{"id":5},{"id":9}] yields [5, 9] and an empty array yields
	 * an empty list; an element without an id throws after the earlier ids were added.
	 */
	public void setFromJson(JSONArray jarr) throws JSONException {
		try {
			files = new ArrayList<Long>();
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject json = jarr.getJSONObject(i);
				files.add(json.getLong("id"));
			}
		} catch(JSONException e) {
			throw e;
		}		
	}		
}
