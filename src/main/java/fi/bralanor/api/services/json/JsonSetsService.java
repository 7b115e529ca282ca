/*
 * Builds JSON request bodies for event, tag and saved-search endpoints and sends them through the
 * inherited V3 helpers. Each method puts the endpoint path under "_method" in an options map and
 * turns it into a URL with createV3Url. It then sends the body as bytes by PUT or POST and passes
 * the reply, with a fresh SyveRioApiResponse, to commonV3DigestJson. If the body cannot be built,
 * update, rename and renameTag return error 10002 before any request is made. The share and create
 * methods instead hand a JSONException to digestInvalidJsonResponse with a method label.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.domain.SearchParams;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.AbstractService;
import fi.bralanor.api.services.ISetsService;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSetsService extends JsonService implements ISetsService {
	private final Logger logger = LoggerFactory.getLogger(AbstractService.class);
	
	@Override
	public ISyveRioApiResponse update(Long setId, Long generationId, String params, 
			String description, Long date, Boolean publish, String password) {
		
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("_method", "/events/"+setId+".json");
		
		ISyveRioApiResponse response;
		JSONObject json;
		
		response = new SyveRioApiResponse();
		try {
			// Parsing params checks that it is a JSON object, so a malformed string returns error
			// 10002 and no PUT is sent. What is sent is the parsed object written back out by
			// toString.
			json = new JSONObject(params);
		} catch (JSONException e) {
			SyveRioApiError error = new SyveRioApiError(10002, "Invalid arguments");
			response.setError(error);
			return response;
		}
		
		commonV3DigestJson(doPut(createV3Url(options), json.toString().getBytes()), response, false);
		
		return response;
	}
	
	@Override
	public ISyveRioApiResponse rename(Long setId, String name) {
		
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("_method", "/events/"+setId+".json");
		
		ISyveRioApiResponse response;
		JSONObject json;
		
		response = new SyveRioApiResponse();
		try {
			json = new JSONObject();
			json.put("name", name);
		} catch (JSONException e) {
			SyveRioApiError error = new SyveRioApiError(10002, "Invalid arguments");
			response.setError(error);
			return response;
		}
		
		commonV3DigestJson(doPut(createV3Url(options), json.toString().getBytes()), response, false);
		
		return response;
	}
	
	@Override
	public ISyveRioApiResponse renameTag(Long setId, String name) {
		
		HashMap<String, String> options = new HashMap<String, String>();
		// Same flow as rename, but the path is under /tags/ instead of /events/, e.g. 5 gives
		// /tags/5.json.
		options.put("_method", "/tags/"+setId+".json");
		
		ISyveRioApiResponse response;
		JSONObject json;
		
		response = new SyveRioApiResponse();
		try {
			json = new JSONObject();
			json.put("name", name);
		} catch (JSONException e) {
			SyveRioApiError error = new SyveRioApiError(10002, "Invalid arguments");
			response.setError(error);
			return response;
		}
		
		commonV3DigestJson(doPut(createV3Url(options), json.toString().getBytes()), response, false);
		
		return response;
	}
	
	@Override
	public ISyveRioApiResponse shareSmartview(Long setId, String subject, String message, List<String> emails) {
		
		ISyveRioApiResponse response = new SyveRioApiResponse();
		JSONObject json;
		
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("_method", "/search/saved/"+setId+"/share/email.json");
		try {
			JSONArray jarr = new JSONArray();
			// emails must not be null, because a NullPointerException here is not caught by the
			// JSONException handler. Addresses keep list order, e.g. [a, b] gives
			// "emails":["a","b"].
			for (int i=0; i<emails.size(); i++) {
				String email = emails.get(i);
				jarr.put(email);
			}
			
			// A null message is sent as an empty string, while subject is put as given.
			String s = message == null ? "" : message;
			
			json = new JSONObject();
			json.put("emails", jarr);
			json.put("subject", subject);
			json.put("message", s);
			
			logger.debug("JsonShareSetsService: " + json.toString());
			
			commonV3DigestJson(doPost(createV3Url(options), json.toString().getBytes()), response, false);
			
		} catch (JSONException je) {
			digestInvalidJsonResponse(response, "digestShareSmartviewJson", je, null);
		}
		return response;
	}

	@Override
	public ISyveRioApiResponse createSmartview(String searchName, SearchParams params) {
		
		ISyveRioApiResponse response = new SyveRioApiResponse();
		JSONObject json;
		
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("_method", "/search/saved.json");
		try {
			json = new JSONObject();
			
			// Only non-null fields are added, so params holding just the query "cat" gives the
			// body {"q":"cat"}. params itself must not be null.
			if (params.getQuery() != null) json.put("q", params.getQuery());
			if (params.getEdited() != null) json.put("edited", params.getEdited());
			if (params.getHasGeo() != null) json.put("has_geodata", params.getHasGeo());
			if (params.getRaw() != null) json.put("raw", params.getRaw());
			if (params.getCamera() != null) json.put("camera", params.getCamera());
			if (params.getAperture() != null) json.put("aperture", params.getAperture());
			if (params.getShutterSpeed() != null) json.put("shutter_speed", params.getShutterSpeed());
			if (params.getExposureMode() != null) json.put("exposure_mode", params.getExposureMode());
			if (params.getInTrash() != null) json.put("in_trash", params.getInTrash());
			
			logger.debug("JsonCreateSmartview: " + json.toString());
			
			commonV3DigestJson(doPost(createV3Url(options), json.toString().getBytes()), response, false);
			
		} catch (JSONException je) {
			digestInvalidJsonResponse(response, "digestCreateSmartviewJson", je, null);
		}
		return response;
	}
	
}
