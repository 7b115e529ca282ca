/*
 * Calls the echo endpoint through the non-V3 helpers createUrl and commonDigestJson, then returns
 * the response they were given.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.ITestService;

import java.util.HashMap;

public class JsonTestService extends JsonService implements ITestService {
	public JsonTestService() {
		super();
	}
	
	@Override
	public ISyveRioApiResponse echo(String data, Double delay) {
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("_method", "/test/echo");
		// data and delay are added only when non-null, and a delay of 1.5 is sent as "1.5".
		if (data != null) options.put("data", data);
		if (delay != null) options.put("delay", String.valueOf(delay));
		
		ISyveRioApiResponse response = new SyveRioApiResponse();
		commonDigestJson(doGet(createUrl(options)), response, false);
		return response;
	}
}
