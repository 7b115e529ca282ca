/*
 * Token pair from a login or refresh reply; the fields use the reply's snake_case key names while
 * the accessors use camel case, and both tokens stay null until set.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

/**
 * OAuth reply of IAuthService.login/refresh; JsonAuthService fills it from "access_token" and
 * "refresh_token".
 */
public class AccessToken extends SyveRioApiResponse implements Serializable {
	/**
	 * Fixed, so serialized tokens stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String access_token;
	private String refresh_token;

	public AccessToken() {
	}

	public String getAccessToken() {
		return access_token;
	}

	public void setAccessToken(String accessToken) {
		this.access_token = accessToken;
	}

	public String getRefreshToken() {
		return refresh_token;
	}

	public void setRefreshToken(String refreshToken) {
		this.refresh_token = refreshToken;
	}
}
