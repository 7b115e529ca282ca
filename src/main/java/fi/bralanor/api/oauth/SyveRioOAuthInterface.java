/*
 * Declares the two token operations, password grant and refresh grant, each returning the parsed
 * JSON token response, as SyveRioOAuth implements them.
 */
package fi.bralanor.api.oauth;

import cz.msebera.android.httpclient.client.ClientProtocolException;

import java.io.IOException;

import org.json.JSONObject;

public interface SyveRioOAuthInterface {
	public JSONObject getAccessToken() throws IOException, ClientProtocolException, IllegalArgumentException;
	public JSONObject refreshAccessToken() throws IOException, ClientProtocolException, IllegalArgumentException;
}
