/*
 * Reads and checks pubsub tokens using the non-v3 URL builder and GET helper, createUrl and doGet.
 * Status and error handling still match the v3 calls, because commonDigestJson delegates to
 * commonV3DigestJson.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.domain.PubsubToken;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IPubsubService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPubsubService extends JsonService implements IPubsubService {

	@Override
	public ISyveRioApiResponse checkToken(Long userId, String pubsubToken) {
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method",  "/pubsub/check_token");
		// The user id and token go into the options map next to the method path; a null userId
		// becomes the text "null".
		options.put("user_id",  String.valueOf(userId));
		options.put("pubsub_token", pubsubToken);
		ISyveRioApiResponse response = new SyveRioApiResponse();
		// Only the status decides the outcome; the reply body is not parsed.
		commonDigestJson(doGet(createUrl(options)), response, false);
		return response;
	}
	
	@Override
	public PubsubToken get() {
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method",  "/pubsub/get");
		PubsubToken response = new PubsubToken();
		try {
			// The reply must carry a body, which setFromJson loads into the returned token when no
			// error was recorded.
			JSONObject responseJson = commonDigestJson(doGet(createUrl(options)), response, true);
			if (isValidResponse(response, responseJson)) {
				response.setFromJson(responseJson);
			} else {
				digestInvalidResponse(response);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, 
					"digestPubsubTokenJson", e, null);
		}
		return response;
	}
}
