/*
 * Reads a service form description from JSON, using CircAttributes for parsing and keeping its
 * root as serviceDetails. Lookups read either plain string keys or {label, value} objects, and
 * getPrivacy turns the "Privacy" array into the Privacy objects that CircService holds.
 */
package com.syverio.android.mobi.domain;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircServiceFormDetails extends CircAttributes {
    public static final String TAG = "CircServiceFormDetails";
	
    /**
     * Same object as the inherited root, so it is null for input under three characters; the
     * lookups below need a full JSON object passed to the constructor.
     */
    JSONObject serviceDetails = null;
    
	public CircServiceFormDetails(final String _jsonString) throws IllegalArgumentException {
		super (_jsonString);
		serviceDetails = super.root;		
	}
	public static class Privacy {
		public String label;
		public int value;
		public boolean selected;		
	}
	
	public String getValue(final String _key) {
		String val = null;
    	try {
    		val = serviceDetails.getString(_key);
    	} catch (JSONException e) {
    		Log.e(TAG, "key: " + _key + " not available");
    	}
    	
    	return val;
	}
	
	/**
	 * Always returns a two-element array: a missing key leaves both entries null, and a found
	 * "label" without a "value" leaves only index 1 null.
	 */
	public String[] getLabelValue(final String _key) {
		String[] keyval = {null, null};
    	try {
    		JSONObject keyobj = serviceDetails.getJSONObject(_key);
    		keyval[0] = keyobj.getString("label");
    		keyval[1] = keyobj.getString("value");
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	return keyval;
	}
	
	public String getWebauthUrl() {
		return getValue("WebauthUrl");
	}
	
	public String getLogoutUrl() {
		return getValue("LogoutUrl");
	}
	
	/**
	 * Replaces the meta lookup of CircAttributes. It returns Description's value only when
	 * AddDescription's value is the string "0": AddDescription {"value":"0"} with Description
	 * {"value":"Hi"} gives "Hi", while "1" gives null.
	 */
	@Override
	public String getDescription() {
		String description = null;
		
		String[] addDesc = getLabelValue("AddDescription");
		String[] desc = getLabelValue("Description");
		
		if (addDesc != null && addDesc[1] != null) {
			if (addDesc[1].equals("0") && desc != null) {
				description = desc[1];
			}
		}
		
		return description;
	}
	
	public List<Privacy> getPrivacy() {
		List<Privacy> items = new ArrayList<Privacy>();

		try {
			// A JSONException on any element ends the loop, and the items already added are still
			// returned.
			JSONArray privacy = serviceDetails.getJSONArray("Privacy");
			for (int i = 0; i < privacy.length(); i++) {
				JSONObject jobj = privacy.getJSONObject(i);
				if (jobj != null) {
					Privacy priv = new Privacy();
					priv.label = jobj.getString("label");
					priv.value = jobj.getInt("value");
					if (jobj.has("selected")) {
						// Only an explicit 1 selects; 0, any other number or a missing key leave
						// the item unselected.
						priv.selected = (jobj.getInt("selected") == 1);
					} else {
						priv.selected = false;
					}
					
					items.add(priv);					
				}
			}
		} catch (JSONException je) {
			je.printStackTrace();			
		}		
		return items;
	}	
}
