/*
 * Holds a device's properties from an API response and fills them from a JSON object through
 * setFromJson, which copies ten keys into the matching fields via their setters. The getters and
 * setters are plain accessors, so callers can also build or edit an instance directly.
 * firmwareVersion is set only through its own setter, not through setFromJson.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Device extends SyveRioApiResponse implements Serializable 
{
	private static final long serialVersionUID = 2134234234L;
	public static final int CARD_DEVICE = 1;


	private String mac;
	private Long type;
	private String brand;
	private String name;
	private Long endless_memory;
	private String soft_ap_ssid;
	private String soft_ap_passphrase;
	private Long registered;
	private Long mode;
	private Long upload_policy;
	private String firmwareVersion;


	public String getMac() { return mac; }
	public void setMac(String mac) { this.mac = mac; }

	public Long getType() { return type; }
	public void setType(Long type) { this.type = type; }
	
	public String getBrand() { return brand; }
	public void setBrand(String brand) { this.brand = brand; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public Long getEndlessMemory() { return endless_memory; }
	public void setEndlessMemory(Long endlessMemory) { this.endless_memory = endlessMemory; }

	public String getSoftApSsid() { return soft_ap_ssid; }
	public void setSoftApSsid(String softApSsid) { this.soft_ap_ssid = softApSsid; }

	public String getSoftApPassphrase() { return soft_ap_passphrase; }
	public void setSoftApPassphrase(String softApPassphrase) { this.soft_ap_passphrase = softApPassphrase; }

	public Long getRegistered() { return registered; }
	public void setRegistered(Long registered) { this.registered = registered; }
	
	public Long getMode() { return mode; }
	public void setMode(Long mode) { this.mode = mode; }

	public Long getUploadPolicy() { return upload_policy; }
	public void setUploadPolicy(Long uploadPolicy) { this.upload_policy = uploadPolicy; }
	
	public String getFirmwareVersion() { return firmwareVersion; }
	public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }


	/**
	 * Reads the keys in the order shown. If one is missing or has the wrong type, the
	 * JSONException reaches the caller. The fields set before that key keep their new values and
	 * the later ones keep their old values, so a failed call can leave the object half updated.
	 */
	public void setFromJson(final JSONObject json) throws JSONException {
		try
		{
			setMac(json.getString("mac"));
			// Numeric keys are read with getLong and then boxed, so these fields hold values, not
			// null, after a successful call.
			setType(json.getLong("type"));
			setBrand(json.getString("brand"));
			setName(json.getString("name"));
			setEndlessMemory(json.getLong("endless_memory"));
			setSoftApSsid(json.getString("soft_ap_ssid"));
			setSoftApPassphrase(json.getString("soft_ap_passphrase"));
			setRegistered(json.getLong("registered"));
			setMode(json.getLong("mode"));
			setUploadPolicy(json.getLong("upload_policy"));
		}
		catch(JSONException e){
			throw e;
		}
	}
}
