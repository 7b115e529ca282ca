/*
 * Holds a card's MAC, access point name and activation code as read from a JSON object.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Card extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String mac;
	private String apName;
	private String activationCode;
	private Long id;
	
	public Card() {
		
	}
	
	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getMac() {
		return mac;
	}
	
	public void setApName(String apName) {
		this.apName = apName;
	}

	public String getApName() {
		return apName;
	}
	
	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getActivationCode() {
		return activationCode;
	}
	
	/**
	 * Each key is optional: isNull treats an absent key and a JSON null alike, so such a field
	 * keeps its earlier value, and an empty object leaves the card untouched.
	 */
	public void setFromJson(JSONObject fromJson) throws JSONException {
		try {
			if (!fromJson.isNull("mac"))
				setMac(fromJson.getString("mac"));
			if (!fromJson.isNull("ap_name"))
				setApName(fromJson.getString("ap_name"));
			if (!fromJson.isNull("activation_code"))
				setActivationCode(fromJson.getString("activation_code"));
		} catch(JSONException e) {
			throw e;
		}
	}
}
