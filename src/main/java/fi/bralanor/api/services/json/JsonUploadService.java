/*
 * Runs uploads in two calls against the V3 API. chunk PUTs data from a DigestBufferedInputStream
 * to /upload/chunk.json, with offset, name, size and an optional id in the URL, and turns the JSON
 * reply into an UploadStatus. finish POSTs the file id and an integrity digest to
 * /upload/finish.json, adding a capture time when one is given.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.domain.UploadStatus;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IUploadService;
import fi.bralanor.api.util.DigestBufferedInputStream;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUploadService extends JsonService implements IUploadService {
	public JsonUploadService() {
		super();
	}
	
	@Override
	public UploadStatus chunk(Long fileId, Long offset, Long size, DigestBufferedInputStream FILE) {
		// The name is whatever setFileName last stored on the stream, or null if it was never
		// called.
		String fileName = FILE.getFileName();
		
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("_method", "/upload/chunk.json");
		options.put("offset", String.valueOf(offset));
		options.put("name", fileName);
		options.put("size", String.valueOf(size));
		if (fileId != null) options.put("id", String.valueOf(fileId));
		
		UploadStatus response = new UploadStatus();
		try {
			String url = createV3Url(options);
			JSONObject responseJson = commonV3DigestJson(doPut(url, FILE, "chunk.dat", "FILE"), response);
			// Only a reply that passes isValidResponse fills the status from its JSON; any other
			// reply goes to digestInvalidResponse.
			if (isValidResponse(response, responseJson)) {
				response.setFromJson(responseJson);
			} else {
				digestInvalidResponse(response);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestUploadStatusJson", e, null);
		}
		return response;
	}

	@Override
	public ISyveRioApiResponse finish(Long fileId, String integrityDigest, Long dateInSecs) {
		
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("_method", "/upload/finish.json");
		options.put("id", String.valueOf(fileId));
		options.put("integrity_digest", integrityDigest);
		if (dateInSecs != null)
		{
			SimpleDateFormat formatter;
			try {
				formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			
				// Seconds are multiplied by 1000 for the formatter and written in GMT, e.g. 0
				// gives "1970-01-01T00:00:00+0000". If formatting throws, the trace is printed and
				// date_time_taken is left out.
				options.put("date_time_taken", formatter.format(Long.valueOf(dateInSecs*1000)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		ISyveRioApiResponse response = new SyveRioApiResponse();
		commonV3DigestJson(doPost(createV3Url(options)), response);
		return response;
	}
}
