/*
 * Calls trash endpoints of the V3 API. empty sends a DELETE to /trash/files.json, and
 * restore(fileId) sends a POST to that file's restore path. Both pass the reply, with a new
 * response, to commonV3DigestJson.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.ITrashService;

import java.util.HashMap;

public class JsonTrashService extends JsonService implements ITrashService {
	public JsonTrashService() {
		super();
	}
	
	@Override
	public ISyveRioApiResponse empty() {
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("_method", "/trash/files.json");
		
		ISyveRioApiResponse response = new SyveRioApiResponse();
		commonV3DigestJson(doDelete(createV3Url(options)), response, false);
		return response;
	}
	
	@Override
	public ISyveRioApiResponse restore() {
		throw new IllegalArgumentException("restore all not implemented");
	}
	
	@Override
	public ISyveRioApiResponse restore(long fileId) {
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("_method", "/trash/files/"+fileId+"/restore.json");
		
		ISyveRioApiResponse response = new SyveRioApiResponse();
		// No body is passed, so the file id travels only in the path, e.g. 7 gives
		// /trash/files/7/restore.json.
		commonV3DigestJson(doPost(createV3Url(options)), response, false);
		return response;
	}
}
