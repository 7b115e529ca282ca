/*
 * Reads typed values from one JSON object through an id-to-entry map: each getter looks up the
 * numeric id, then fetches that entry's string key from the JSON. A missing id, a missing key or a
 * non-numeric value yields null instead of an exception, so callers must null-check. Only getInt
 * logs the cause.
 */
package com.syverio.android.mobi.camera.gopro;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoproItem {
    public static class JsonItem {
		public String key;
		public int id;
		public String doc;
		public JsonItem(String key, int id, String doc) {
			this.key = key;
			this.id = id;
			this.doc = doc;
		}
	}
	JSONObject json;
	/**
	 * The constructor keeps the caller's map reference, and subclasses pass static maps, so every
	 * instance shares the same entries.
	 */
	Map<Integer, JsonItem> jsonItems;

	public GoproItem(Map<Integer, JsonItem> jsonItems, JSONObject json) {
		this.json = json;
		this.jsonItems = jsonItems;
	}

	Double getDouble(int key) {
		JsonItem jsonItem = jsonItems.get(key);
		Double d = null;
		if (jsonItem != null) {
			try {
				d = json.getDouble(jsonItem.key);
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
		return d;
	}

	Integer getInt(int key) {
		JsonItem jsonItem = jsonItems.get(key);
		Integer i = null;
		if (jsonItem != null) {
			try {
				i = json.getInt(jsonItem.key);
			} catch (JSONException je) {
				Log.e("GoproItem", "getInt: Exception");
				je.printStackTrace();
			}
		} else {
			Log.e("GoproItem", "getInt: no setting found");
		}
		return i;
	}

	private Boolean getBoolean(int key) {
		JsonItem jsonItem = jsonItems.get(key);
		Boolean b = null;
		if (jsonItem != null) {
			try {
				Integer i = json.getInt(jsonItem.key);
				// Any int other than 1, including 0 or 2, gives false; an absent entry gives null.
				b = (i == 1);
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
		return b;
	}
}
