package com.syverio.android.mobi.domain;

import fi.bralanor.commons.SyveRioUpload;

/**
 * Upload record of an upload to the server; adds the state (admin area) found by reverse geocoding
 * next to the city of SyveRioUpload.
 */
public class SyveRioServerUpload extends SyveRioUpload {

	private String state;

	public void setState(String state) {
		this.state = state;
	}
}
