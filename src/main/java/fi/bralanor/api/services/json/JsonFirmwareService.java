/*
 * Handles card records and their firmware versions on the v3 API. Each call builds a card-scoped
 * path with the mac string inserted unchanged, sends it through the inherited HTTP helpers, and
 * lets commonV3DigestJson or its array variant record failures on the object it returns. Reads
 * copy JSON into domain objects only when no error was recorded. Writes return a plain response
 * whose error state is their only result.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.domain.Card;
import fi.bralanor.api.domain.CardList;
import fi.bralanor.api.domain.FirmwareVersion;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.AbstractService;
import fi.bralanor.api.services.IFirmwareService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonFirmwareService extends JsonService implements
		IFirmwareService {

	/**
	 * Logs under AbstractService's category, matching the other JSON services.
	 */
	private final Logger logger = LoggerFactory.getLogger(AbstractService.class);

	@Override
	public FirmwareVersion getLatest(String mac) {
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/cards/" + mac + "/firmware/latest.json");
		ISyveRioApiResponse response = new SyveRioApiResponse();
		// After any recorded error or parse failure json is null; the error stays on this local
		// response, which is not returned.
		JSONObject json = commonV3DigestJson(doGetV3(createV3Url(options)), response, true);
		FirmwareVersion fv;
		if (json == null) {
			// Callers get null rather than an object carrying the error, so they must null-check
			// the result.
			fv = null;
		} else {
			fv = new FirmwareVersion();
			try {
				fv.setFromJson(json);
			} catch (JSONException je) {
				logger.error("Json error: " + je.getMessage());
				// The error is stored on fv itself, so fv is returned with error 10002 set.
				digestInvalidJsonResponse(fv, "JsonFirmwareService.get()", je, null);
			}
		}
		return fv;
	}

	@Override
	public ISyveRioApiResponse setCurrentVersion(String mac, String version) {
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/cards/" + mac + "/firmware.json");
		JSONObject json = new JSONObject();
		try {
			json.put("version", version);
		} catch (JSONException je) {
			// If building the body fails, only a log line is written; the PUT is still sent with
			// whatever the object holds.
			logger.error("Json error: " + je.getMessage());
		}
		ISyveRioApiResponse response = new SyveRioApiResponse();
		commonV3DigestJson(doPut(createV3Url(options),json.toString().getBytes()), response, false);
		return response;
	}

	@Override
	public FirmwareVersion get(String mac) {
		Map<String, String> options = new HashMap<String, String>();
		// Same path as setCurrentVersion; GET reads the version and PUT writes it.
		options.put("_method", "/cards/" + mac + "/firmware.json");
		FirmwareVersion response = new FirmwareVersion();
		try {
			JSONObject responseJson = commonV3DigestJson(doGetV3(createV3Url(options)), response, true);
			if (isValidResponse(response, responseJson)) {
				response.setFromJson(responseJson);
			} else {
				digestInvalidResponse(response);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, 
					"digestFirmwareVersionsJson", e, null);
		}
		return response;
	}

	@Override
	public CardList getCards() {
		CardList response = new CardList();
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/cards.json");
		try {
			// The card list arrives as a top-level JSON array, hence the array variant; a 2xx
			// reply with no body yields null, and the CardList is returned untouched and without
			// an error.
			JSONArray responseJson = commonV3DigestJsonArray(doGetV3(createV3Url(options)), response);
			if (responseJson != null) {
				response.setFromJson(responseJson);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, 
					"digestFirmwareVersionsJson", e, null);
		}
		return response;
	}

	@Override
	public Card getCard(String mac) {
		Card response = new Card();
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/cards/" + mac + ".json");
		try {
			JSONObject responseJson = commonV3DigestJson(doGetV3(createV3Url(options)), response, true);
			if (isValidResponse(response, responseJson)) {
				response.setFromJson(responseJson);
			} else {
				digestInvalidResponse(response);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, 
					"digestFirmwareVersionsJson", e, null);
		}
		return response;
	}

	@Override
	public ISyveRioApiResponse addCard(String mac, String entropyBits) {
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/cards.json");
		JSONObject json = new JSONObject();
		try {
			json.put("mac", mac);
			// entropyBits is sent as a string under the key "entropy", next to the mac.
			json.put("entropy", entropyBits);
		} catch (JSONException je) {
			logger.error("Json error: " + je.getMessage());
		}
		logger.debug("json : " + json.toString());
		ISyveRioApiResponse response = new SyveRioApiResponse();		
		// A reply body is required, so a 2xx with none becomes error 511 even though the body's
		// content is not used.
		JSONObject responseJson = commonV3DigestJson(doPost(createV3Url(options), json.toString().getBytes()), response, true);	
		if (!isValidResponse(response, responseJson)) {
			digestInvalidResponse(response);
		}
		return response;
	}

	@Override
	public ISyveRioApiResponse removeCard(String mac) {
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/cards/" + mac + ".json");
		ISyveRioApiResponse response = new SyveRioApiResponse();
		commonV3DigestJson(doDelete(createV3Url(options)), response, false);
		return response;
	}

	@Override
	public ISyveRioApiResponse updateName(String mac, String name) {
		Map<String, String> options = new HashMap<String, String>();
		// Same resource as getCard and removeCard; the PUT with a name field renames the card.
		options.put("_method", "/cards/" + mac + ".json");
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
		} catch (JSONException je) {
			logger.error("Json error: " + je.getMessage());
		}
		
		ISyveRioApiResponse response = new SyveRioApiResponse();
		commonV3DigestJson(doPut(createV3Url(options), json.toString().getBytes()), response, false);
		return response;
	}

}
