/*
 * Requests sync data from the V3 API and returns it as a raw SyveRioHTTPInput from doGetFile
 * rather than a digested response. full asks for /sync/full.json, and incremental adds a
 * last_txn_id option to /sync/incremental.json.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.services.AbstractService;
import fi.bralanor.api.services.ISyncService;
import fi.bralanor.api.services.http.SyveRioHTTPInput;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSyncService extends JsonService implements ISyncService {
	private final Logger logger = LoggerFactory.getLogger(AbstractService.class);
	
	@Override
	public SyveRioHTTPInput full() {
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("_method", "/sync/full.json");
		
		return doGetFile(createV3Url(options), null);
	}

	@Override
	public SyveRioHTTPInput incremental(Long lastTxnId) {
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("_method", "/sync/incremental.json");
		// String.valueOf on a Long gives "null" for null, so a null id is sent as the text null,
		// while 42 becomes "42".
		options.put("last_txn_id", String.valueOf(lastTxnId));
		
		logger.debug("JsonSyncService: last_txn_id " + lastTxnId);
		
		return doGetFile(createV3Url(options), null);
	}
}
