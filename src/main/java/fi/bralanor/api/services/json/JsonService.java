/*
 * Turns raw HTTP results into parsed org.json values or into an error recorded on an
 * ISyveRioApiResponse. Subclasses send a request through HttpService and pass the ApiResult to
 * commonV3DigestJson or commonV3DigestJsonArray. These classify the status by its hundreds digit
 * and try to read a structured error from the body before falling back to a generic one.
 * checkForError recognises the server's error shape, and digestInvalidJsonResponse is the shared
 * way to record error 10002 when JSON cannot be read. The auth overrides let HttpService ask
 * whether a reply means a bad token and obtain ready-made error bodies.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.domain.ApiResult;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.http.HttpService;
import fi.bralanor.api.util.SyveRioApiConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonService extends HttpService {

	private final Logger logger = LoggerFactory.getLogger(JsonService.class);
	
	@Override
	protected boolean isInvalidAuthToken(String result) {
		SyveRioApiError error = getErrorFromResult(result);
		// Only a parsed error whose code equals ACCESS_DENIED counts; a null or three-character
		// result gives no error and so false.
		return error != null && error.getErrorCode() == SyveRioApiConstants.ACCESS_DENIED;
	}

	@Override
	protected String generateAuthFailureResponse() {
		// Written in the relaxed syntax org.json accepts (unquoted keys, single-quoted strings),
		// so new JSONObject can parse it.
		return "{error: {code: 6, message: 'Authentication key is not valid.'}}";
	}

	@Override
	protected String generateAuthFailureResponse(int errorCode) {
		
		String s;
		
		switch (errorCode) {
		
		case SyveRioApiConstants.USER_NOT_FOUND:
			s = "{error: {code: 1, message: 'User not found.'}}";
			break;
		case SyveRioApiConstants.CARD_NOT_FOUND:
			s = "{error: {code: 3, message: 'Card not found.'}}";
			break;
		case SyveRioApiConstants.INVALID_PASSWORD:
			s = "{error: {code: 9, message: 'Invalid password.'}}";
			break;
		case SyveRioApiConstants.INVALID_DOWNSYNCKEY:
			s = "{error: {code: 32, message: 'Invalid downsync key.'}}";
			break;
		case SyveRioApiConstants.ACCESS_DENIED:
			s = "{error: {code: 6, message: 'Authentication key is not valid.'}}";
			break;
		case SyveRioApiConstants.SYVERIO_API_DOWN:
		// API down and no connection share one body.
		case SyveRioApiConstants.SYVERIO_API_NO_CONNECTION:
			s = "{error: {code: 500, message: 'No connection.'}}";
			break;
		// Unlisted codes fall back to the same body as ACCESS_DENIED.
		default:
			s = "{error: {code: 6, message: 'Authentication key is not valid.'}}";
			break;
		}
		return s;
	}
	
	@Override
	protected boolean isInvalidAuthKeyResponse(String result) {
		boolean isInvalidAuthKeyResponse = false;
		SyveRioApiError error = getErrorFromResultV3(result);
		if (error != null && getSyveRioService() != null) {
			// The credential is fetched only when the body parses to an error and a service is
			// attached; the fetched value is unused, and the method returns false on every path.
			getSyveRioService().getCurrentCredential();
		}
		return isInvalidAuthKeyResponse;
	}
	
	/**
	 * Commonly used by v3 method to get result JSONObject
	 * 
	 * @param apiResult
	 * @param apiResponse
	 * @return the parsed result, or null if an error was set on apiResponse
	 */
	protected JSONObject commonV3DigestJson(ApiResult apiResult, ISyveRioApiResponse apiResponse) {
		return commonV3DigestJson(apiResult, apiResponse, true);
	}
	
	/**
	 * Commonly used by v3 method to get result JSONObject
	 * 
	 * @param apiResult
	 * @param apiResponse
	 * @param hasResponse whether a response body is expected and should be parsed
	 * @return the parsed result, or null if none was expected or an error was set on apiResponse
	 */
	protected JSONObject commonV3DigestJson(ApiResult apiResult, ISyveRioApiResponse apiResponse, boolean hasResponse) {
		JSONObject object = null;
		
		int responseCode = apiResult.getResponseCode();
		
		// Integer division groups codes by hundreds: 204 gives 2, 404 gives 4, and 302, 500 or 0
		// fall through to the last branch.
		if ((responseCode / 100) == 2) { // 2xx series
			// A 2xx fails here only when a body is required but absent; getErrorFromResultV3
			// returns null for a null string, so the result is always error 511.
			if (hasResponse && apiResult.getResultStr() == null) {
				SyveRioApiError error = getErrorFromResultV3(apiResult.getResultStr());
				if (error == null) {
					error = new SyveRioApiError(511, "No data from server");
				}
				apiResponse.setError(error);
			}
		}
		else if ((responseCode / 100) == 4) { // 4xx series
			// The server's structured error is preferred; a body that is not JSON or not in that
			// shape becomes an error with the status code as code and the raw body as message.
			SyveRioApiError error = getErrorFromResultV3(apiResult.getResultStr());
			if (error == null) {
				error = new SyveRioApiError(responseCode, apiResult.getResultStr());
			}
			apiResponse.setError(error);
		}
		else {
			// Any other status is treated as a server error
			SyveRioApiError error = getErrorFromResultV3(apiResult.getResultStr());
			if (error == null) {
				error = new SyveRioApiError(responseCode, 
						"Error response API server (" + apiResult.getResultStr() + ")");
			}
			apiResponse.setError(error);
		}
		
		// Parses only when nothing failed so far and a body is wanted; a 2xx body is read as data
		// without checking it for an error object, and a parse failure records error 10002 and
		// leaves object null.
		if (!apiResponse.hasError() && hasResponse) {
			try {
				object = new JSONObject(apiResult.getResultStr());
			} catch (JSONException e) {
				digestInvalidJsonResponse(apiResponse, "commonDigestJson", e, null);
			}
		}
		
		return object;
		
	}
	
	protected JSONArray commonV3DigestJsonArray(ApiResult apiResult, ISyveRioApiResponse apiResponse) {
		
		int responseCode = apiResult.getResponseCode();
		
		// Unlike the object variant, a 2xx with no body is not an error here; the method just
		// returns null.
		if ((responseCode / 100) == 2) { // 2xx series
			// Do nothing
		}
		else if ((responseCode / 100) == 4) { // 4xx series
			SyveRioApiError error = getErrorFromResultV3(apiResult.getResultStr());
			if (error == null) {
				error = new SyveRioApiError(responseCode, apiResult.getResultStr());
			}
			apiResponse.setError(error);
		}
		else {
			// Any other status is treated as a server error
			SyveRioApiError error = getErrorFromResultV3(apiResult.getResultStr());
			if (error == null) {
				error = new SyveRioApiError(responseCode, 
						"Error response API server (" + apiResult.getResultStr() + ")");
			}
			apiResponse.setError(error);
		}
		
		if (!apiResponse.hasError() && apiResult.getResultStr() != null) {
			try {
				logger.debug("commonDigestJsonArray result = " + apiResult.getResultStr());
				return new JSONArray(apiResult.getResultStr());
			} catch (JSONException e) {
				digestInvalidJsonResponse(apiResponse, "commonV3DigestJsonArray", e, null);
			}
		}
		
		return null;
		
	}

	protected JSONObject commonDigestJson(ApiResult apiResult, ISyveRioApiResponse apiResponse) {
		return commonV3DigestJson(apiResult, apiResponse, true);
	}

	protected JSONObject commonDigestJson(ApiResult apiResult, ISyveRioApiResponse apiResponse, boolean getResponse) {
		return commonV3DigestJson(apiResult, apiResponse, getResponse);
	}
	
	/**
	 * responseJson is ignored; validity means only that no error has been recorded.
	 */
	protected boolean isValidResponse(ISyveRioApiResponse apiResponse, JSONObject responseJson) {
		return !apiResponse.hasError();
	}

	private SyveRioApiError checkForError(JSONObject rootJson) {
		
		SyveRioApiError error = null;
		
		// An empty object such as {} has no keys and is treated as error 500.
		boolean hasKeys = rootJson.keys().hasNext();
		if (!hasKeys
				|| (rootJson.has("Code") && rootJson.has("Status"))) {
			
			// appears an error has occurred.
			// {"Code": ..., "Message": ..., "Status": ...}
			// Status 401 with Code 1 means the authentication key is no longer valid
			
			// No keys means no data, which should not happen
			if (!hasKeys) {
				error = new SyveRioApiError(500);
			} else {
				try {
					int statusCode = rootJson.getInt("Status");
					String msg = rootJson.getString("Message");
					int code = rootJson.getInt("Code");
					// The expired-key case keeps only status 401 and the message; every other
					// error also carries the server's Code.
					if (statusCode == 401 && code == 1) {
						error = new SyveRioApiError(401, msg);
					}
					else {
						error = new SyveRioApiError(statusCode, msg, code, msg);
					}
					
				} catch (JSONException e) {
					// A missing or mistyped Status, Message or Code field becomes error 10002,
					// taken from a throwaway response.
					ISyveRioApiResponse apiResponse = new SyveRioApiResponse();
					digestInvalidJsonResponse(apiResponse, "checkForError", e, null);
					error = apiResponse.getError();
				}
			}
			
		}
		
		return error;
	}

	private SyveRioApiError getErrorFromResult(String result) {
		SyveRioApiError error = null;
		if (result != null) {
			try {
				if (result.length() != 3) { // Three-character results are not checked
					error = checkForError(new JSONObject(result));
				}
			} catch (JSONException e) {
				// Unlike the V3 variant, text that is not JSON yields error 10002 here instead of
				// null.
				ISyveRioApiResponse apiResponse = new SyveRioApiResponse();
				digestInvalidJsonResponse(apiResponse, "getErrorFromResult: " + result, e, null);
				error = apiResponse.getError();
			}
		}
		return error;
	}

	private SyveRioApiError getErrorFromResultV3(String result) {
		SyveRioApiError error = null;
		if (result != null) {
			try {
				if (result.length() > 3) { // Results of three characters or fewer are not checked
					error = checkForError(new JSONObject(result));
				}
			} catch (JSONException e) {
				// Parse failures are logged and dropped, so callers fall back to their own
				// status-based error.
				logger.error("getErrorFromResultV3: '" + result + "'");
				error = null;
			}
		}
		return error;
	}
	
	protected void digestInvalidJsonResponse(ISyveRioApiResponse apiResponse, String logMessage, JSONException e, String errorMessage){
		if (logger.isWarnEnabled()) {
			logger.warn(logMessage, e);
		}
		// With errorMessage null the message is "Invalid Json Response"; the exception reaches
		// only the warning log, not the error.
		SyveRioApiError error = new SyveRioApiError(10002);
		error.setErrorMessage(errorMessage == null ? "Invalid Json Response" : errorMessage);
		apiResponse.setError(error);
	}

}
