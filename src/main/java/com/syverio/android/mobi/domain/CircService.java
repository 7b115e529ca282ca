/*
 * Carries a service's id, name, privacy choices and sign-in and sign-out URLs as public fields,
 * and toString renders them on one line for logs. The getters and setJsonDetails here return fixed
 * values (null, an empty list, true) and read none of the fields, so code that needs the stored
 * values reads the fields directly.
 */
package com.syverio.android.mobi.domain;

import fi.bralanor.api.json.JsonSyveRioService;

import java.util.ArrayList;
import java.util.List;

public class CircService {
    public static final String TAG = "CircService";

	public long serviceId;
	public String name;
	/**
	 * May be null; toString treats null as an empty array.
	 */
	public CircServiceFormDetails.Privacy[] privacy;
	public String webauthUrl;
	public String logoutUrl;
	public String serviceDetails;
	

	public CircService() {
	}
	
	public boolean setJsonDetails(final String _jsonString) {
        return true;
	}

	@Override
	public String toString() {
		String result = "";

        result = "service: " + name + ", id: " + serviceId
                + ", webauthUrl: " + webauthUrl + ", logoutUrl: " + logoutUrl
                + ", Privacy: ";

        // A null privacy array appends nothing after "Privacy: ". Each
        // entry is appended as "{label:value},", trailing comma included.
        for (CircServiceFormDetails.Privacy priv : privacy != null ? privacy : new CircServiceFormDetails.Privacy[0]) {
            result += "{" + priv.label + ":" + priv.value + "},";
        }

		return result;
	}

	public List<CircServiceFormDetails.Privacy> getPrivacy() {
		return null;
	}


	public String getDescription() {
		return null;
	}


	public String getLogoutUrl() {
		return null;
	}

	public String getWebauthUrl() { return null; }

	public static List<CircProfile> getServiceForms(final JsonSyveRioService _service) {
        return new ArrayList<CircProfile>();
	}
}
