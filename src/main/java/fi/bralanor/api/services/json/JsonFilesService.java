/*
 * Implements the file and tag calls against the v3 API. Each method puts the resource path under
 * the "_method" key of an options map, builds the URL with createV3Url, sends it with the matching
 * HTTP verb and passes the result to commonV3DigestJson, which records any failure on a fresh
 * response object. Methods that return data copy the parsed JSON into that object only when no
 * error was recorded. The others return the bare response, so callers check hasError instead of
 * catching exceptions.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.domain.CloudFileMeta;
import fi.bralanor.api.domain.FileInfo;
import fi.bralanor.api.domain.Tag;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.AbstractService;
import fi.bralanor.api.services.IFilesService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonFilesService extends JsonService implements IFilesService {
	
	/**
	 * Logs under AbstractService's category rather than this class's, so these debug lines appear
	 * alongside other services' output.
	 */
	private final Logger logger = LoggerFactory.getLogger(AbstractService.class);
	
	@Override
	public CloudFileMeta getFile(Long fileId) {
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/files/" + fileId + ".json");
		CloudFileMeta response = new CloudFileMeta();
		try {
			// The two-argument overload expects a body, so a 2xx reply with no body is recorded as
			// error 511 and nothing is parsed.
			JSONObject responseJson = commonV3DigestJson(
					doGetV3(createV3Url(options)), response);
			// isValidResponse looks only at the error recorded on response, not at responseJson.
			if (isValidResponse(response, responseJson)) {
				response.setFromJson(responseJson);
			} else {
				digestInvalidResponse(response);
			}
		} catch (JSONException je) {
			// A setFromJson failure becomes the generic invalid-JSON error 10002 on the response
			// instead of propagating.
			digestInvalidJsonResponse(response, "digestGetFileJson", je, null);
		}
		return response;
	}

	@Override
	public ISyveRioApiResponse favorite(Long fileId) {
		Map<String, String> options = new HashMap<String, String>();
		// Favoriting and unfavoriting share this path; the POST here adds the favorite and the
		// DELETE in unfavorite removes it.
		options.put("_method", "/files/" + fileId + "/favorites.json");
		ISyveRioApiResponse response = new SyveRioApiResponse();
		// hasResponse is false, so the body is never parsed and only the status code decides
		// success.
		commonV3DigestJson(doPost(createV3Url(options)), response, false);
		return response;
	}

	@Override
	public ISyveRioApiResponse unfavorite(Long fileId) {
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/files/" + fileId + "/favorites.json");
		ISyveRioApiResponse response = new SyveRioApiResponse();
		commonV3DigestJson(doDelete(createV3Url(options)), response, false);
		return response;
	}

	@Override
	public ISyveRioApiResponse delete(Long fileId) {
		Map<String, String> options = new HashMap<String, String>();
		// Same path as getFile; only the DELETE verb makes this a removal.
		options.put("_method", "/files/" + fileId + ".json");
		ISyveRioApiResponse response = new SyveRioApiResponse();
		commonV3DigestJson(doDelete(createV3Url(options)), response, false);
		return response;
	}

	@Override
	public ISyveRioApiResponse deleteTag(Long fileId, Long tagId) {
		ISyveRioApiResponse response = new SyveRioApiResponse();
		Map<String, String> options = new HashMap<String, String>();
		// For fileId 5 and tagId 7 this gives "/files/5/tags/7.json".
		options.put("_method", "/files/" + fileId	+ "/tags/"	+ tagId + ".json");			
		commonV3DigestJson(doDelete(createV3Url(options)), response, false);
		return response;
	}

	@Override
	public Tag createTag(String tag) {
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/tags.json");
		Tag response = new Tag();
		try {
			JSONObject json = new JSONObject();
			// The body holds only the name, e.g. tag "trip" is sent as {"name":"trip"}, and the
			// reply is loaded into the returned Tag.
			json.put("name", tag);
			logger.debug("JsonFilesService: " + json.toString());
			// getBytes() with no argument encodes with the platform default charset.
			JSONObject responseJson = commonV3DigestJson(doPost(createV3Url(options), json.toString().getBytes()), response, true);	
			if (isValidResponse(response, responseJson)) {
				response.setFromJson(responseJson);
			} else {
				digestInvalidResponse(response);
			}
		} catch (JSONException je) {
			digestInvalidJsonResponse(response, "digestCreateTagJson", je, null);
		}
		return response;
	}

	@Override
	public ISyveRioApiResponse tag(Long fileId, Long tagId) {
		ISyveRioApiResponse response = new SyveRioApiResponse();
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/files/" + fileId + "/tags.json");
		try {
			JSONObject json = new JSONObject();
			json.put("id", tagId);
			logger.debug("JsonFilesService: " + json.toString());
			// A body is required here even though only the error state is used, so a 2xx reply
			// with an empty body still ends as error 511.
			JSONObject responseJson = commonV3DigestJson(doPost(createV3Url(options), json.toString().getBytes()), response, true);
			if (!isValidResponse(response, responseJson)) {
				digestInvalidResponse(response);
			}			
		} catch (JSONException je) {
			digestInvalidJsonResponse(response, "digestTagJson", je, null);
		}
		return response;
	}

	@Override
	public ISyveRioApiResponse addTags(String tagName, String tagIds) {
		ISyveRioApiResponse response = new SyveRioApiResponse();
		Map<String, String> options = new HashMap<String, String>();
		// This path has no id and no .json suffix; the file ids travel in the body instead.
		options.put("_method", "/files");
		JSONObject json = new JSONObject();
		try {
			json.put("action", "add_tags");
			// tagIds must be a JSON array literal such as "[12,15]"; anything else throws here,
			// and the response returns with error 10002 before any request is sent.
			JSONArray jarr = new JSONArray(tagIds);
			json.put("files",jarr);
			
			JSONObject jarg = new JSONObject();
			jarg.put("name", tagName);
			JSONArray jarr1 = new JSONArray();
			jarr1.put(jarg);
			json.put("tags", jarr1);
						
		} catch (JSONException je) {
			digestInvalidJsonResponse(response, "digestTagJson", je, null);
			return response;
		}
		logger.debug("JsonFilesService: " + json.toString());
		// With hasResponse false responseJson is always null, so only the recorded error matters
		// in the check below.
		JSONObject responseJson = commonV3DigestJson(doPost(createV3Url(options), json.toString().getBytes()), response, false);			
		if (!isValidResponse(response, responseJson)) {
			digestInvalidResponse(response);
		}			
		return response;
	}

	@Override
	public FileInfo rotate(Long fileId, JSONObject json) {
		FileInfo response = new FileInfo();
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/files/" + fileId + "/rotate.json");
		// json is the caller's rotation parameters, sent unchanged; it must not be null, because
		// toString is called on it.
		JSONObject responseJson = commonV3DigestJson(doPost(createV3Url(options), json.toString().getBytes()), response, true);
		// Logged after the call so that the reply can be shown; "none" marks a failed or empty
		// reply.
		logger.debug("JsonFilesService: " + json.toString() + " response: " + (responseJson != null ? responseJson.toString() : "none"));
		try {
			if (isValidResponse(response, responseJson)) {
				response.setFromJson(responseJson);
			} else {
				digestInvalidResponse(response);
			}
		} catch (JSONException je) {
			digestInvalidJsonResponse(response, "digestRotate", je, null);
		}
		return response;
	}

	@Override
	public FileInfo crop(Long fileId, JSONObject json) {
		FileInfo response = new FileInfo();
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/files/" + fileId + "/crop.json");
		JSONObject responseJson = commonV3DigestJson(doPost(createV3Url(options), json.toString().getBytes()), response, true);
		logger.debug("JsonFilesService: " + json.toString() + " response: " + (responseJson != null ? responseJson.toString() : "none"));
		try {
			if (isValidResponse(response, responseJson)) {
				response.setFromJson(responseJson);
			} else {
				digestInvalidResponse(response);
			}
		} catch (JSONException je) {
			digestInvalidJsonResponse(response, "digestCrop", je, null);
		}
		return response;
	}

	@Override
	public FileInfo revert(Long fileId) {
		FileInfo response = new FileInfo();
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/files/" + fileId + "/revert.json");
		// Revert posts with no body; the reply is still required and is parsed into the returned
		// FileInfo.
		JSONObject responseJson = commonV3DigestJson(doPost(createV3Url(options)), response, true);
		logger.debug("JsonFilesService: " + "response: " + (responseJson != null ? responseJson.toString() : "none"));
		try {
			if (isValidResponse(response, responseJson)) {
				response.setFromJson(responseJson);
			} else {
				digestInvalidResponse(response);
			}
		} catch (JSONException je) {
			digestInvalidJsonResponse(response, "digestRevert", je, null);
		}
		return response;
	}

	@Override
	public ISyveRioApiResponse updateDescription(Long fileId, String desc) {
		ISyveRioApiResponse response = new SyveRioApiResponse();
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("description", desc);
		} catch (JSONException e) {
			// If the body cannot be built, the error is reported as 10002 "Invalid arguments" and
			// no request is sent.
			SyveRioApiError error = new SyveRioApiError(10002, "Invalid arguments");
			response.setError(error);
			return response;
		}
		// Delegates to update, so the description goes out as a PUT to the same file resource that
		// getFile reads.
		response = update(fileId, json);
		return response;
	}

	@Override
	public ISyveRioApiResponse update(Long fileId, JSONObject params) {
		Map<String, String> options = new HashMap<String, String>();
		options.put("_method", "/files/" + fileId + ".json");
		ISyveRioApiResponse response = new SyveRioApiResponse();
		// params is sent unchanged as the PUT body and must not be null; the reply body is
		// ignored.
		commonV3DigestJson(doPut(createV3Url(options), params.toString().getBytes()), response, false);
		return response;
	}

}
