/*
 * Sends the client's REST calls over HttpURLConnection connections opened through one shared
 * OkHttp client, builds query URLs from option maps, and wraps each reply's status and body in an
 * ApiResult. Before opening a connection, most request methods make sure an auth token exists and
 * call tryAuth to reauthenticate when it does not. getHttpURLConnection then copies the current
 * token into a Bearer header, so the token check must come first. A 401 reply clears the stored
 * token and rebuilds the URL without _auth_token, and the next pass of the loop reauthenticates
 * and replays the call. When reauthentication fails, the URL becomes the empty string and the
 * caller returns an auth-failure body built from the shared lastErrorCode.
 */
package fi.bralanor.api.services.http;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;

import fi.bralanor.api.SyveRioCredential;
import fi.bralanor.api.domain.ApiResult;
import fi.bralanor.api.responses.SyveRioAuthResponse;
import fi.bralanor.api.services.AbstractService;
import fi.bralanor.api.util.DigestBufferedInputStream;
import fi.bralanor.commons.utils.CommonsUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.ClosedChannelException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpService extends AbstractService {

	private static final String httpProtocolKey = "http.protocol.version";
	private static final String httpUserAgentKey = "http.useragent";
	private static final String httpSocketTimeoutKey = "http.socket.timeout";
	private static Pattern httpPattern;
	private static Pattern clientAuthEndpoints; // endpoints that authenticate with the client's basic auth
	/**
	 * One client is shared by every instance. Each getHttpURLConnection call wraps it in a new
	 * OkUrlFactory, so all requests made through that method use its connection pool and the write
	 * timeout set below.
	 */
	public static final OkHttpClient okClient = new OkHttpClient();
	static {
		// Two minutes bounds how long writing a request body may take. Read and connect timeouts
		// are set per connection in getHttpURLConnection.
		okClient.setWriteTimeout(2L, TimeUnit.MINUTES);
		httpPattern = Pattern.compile("/upload/query|/upload/chunk|/upload/finish|/test/echo");
		clientAuthEndpoints = Pattern.compile("/users.json");
	}
	private final Logger logger= LoggerFactory.getLogger(HttpService.class);
	/**
	 * Holds the code from the last failed tryAuth on this instance. Each request method reads it
	 * right after a token check returns "" so it can build the auth-failure response.
	 */
	private int lastErrorCode;
	/**
	 * Set to "2" by the v2 URL builders through parseVersionAndEndpoint and to "3" by createV3Url,
	 * so it reflects whichever builder ran last on this instance.
	 */
	private String apiVersion = "";
	/**
	 * recalculateUrl searches for this marker to find where the method path starts inside an
	 * existing v3 URL.
	 */
	public static final String apiVersionMatch = "3/";

	/**
	 * Returns the bulk URL unchanged.
	 */
	private String switchBulkUrl(String bulkUrl) {
		return bulkUrl;
	}

	/**
	 * Returns the URL unchanged. Every request method passes its URL through here before the first
	 * pass.
	 */
	private String switchUrl(String url) {
		return url;
	}

	/**
	 * Builds base URL + _method + "?" + the encoded options. For example, with _method
	 * "/users.json" and option a="x y", the result is the v2 base followed by
	 * "/users.json?&a=x+y". An option with a null value is dropped from the query entirely.
	 */
	@Override
	public String createUrl(final Map<String, String> options) {
		// Defaults are added to the map before the loop, so they are encoded into the query along
		// with the caller's options.
		addDefaultOptions(options);
		final StringBuffer sb = new StringBuffer(250);
		String url = getSyveRioService().determineApiUrl();
		// The url argument is ignored; this call only sets apiVersion to "2".
		parseVersionAndEndpoint(url);

		sb.append(url);

		// _method is appended directly after the base URL, so it must carry its own leading slash,
		// as in "/users.json".
		String method = options.get("_method");
		sb.append(method);

		sb.append("?");

		for(Map.Entry<String, String> option : options.entrySet()) {
			String key = option.getKey();

			// Skip the required _method parameter
			if(!"_method".equals(key)) {
				String value = option.getValue();
				if(value != null) {
					// Every included parameter is preceded by "&", so the query starts "?&". The
					// server side evidently tolerates the empty first pair.
					sb.append("&");
					sb.append(key).append("=");
					String val = null;
					try {
						val = URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						if(logger.isTraceEnabled()) logger.trace("createUrl",e);
					}
					sb.append(val);
				}
			}
		}

		url = sb.toString();

		return url;
	}

	/**
	 * Builds a v3 URL in the same way as createUrl but with the v3 base and v3 defaults, and with
	 * no leading "&". For example, options a=1 and b=2 give ".../users.json?a=1&b=2", although the
	 * order follows the map's iteration order. recalculateUrl relies on this method to rebuild
	 * URLs after a token change.
	 */
	@Override
	public String createV3Url(final Map<String, String> options) {
		addDefaultOptionsV3(options);
		StringBuffer sb = new StringBuffer(250);
		String url = getSyveRioService().determineV3ApiUrl();
		// Records that the last URL built on this instance was a v3 URL.
		apiVersion = "3";

		sb.append(url);

		String method = options.get("_method");
		sb.append(method);

		sb.append("?");

		int count = 0; // no & before the first parameter
		for (Map.Entry<String, String> option : options.entrySet()) {

			String key = option.getKey();

			// Skip the required _method parameter
			if (!"_method".equals(key)) {
				String value = option.getValue();

				if (value != null) {
					String val = null;
					try {
						val = URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						if(logger.isTraceEnabled()) logger.trace("createUrl",e);
					}
					// The separator is written only after the first counted option, so the query
					// begins "?a=..." rather than "?&a=...".
					if(count>0) sb.append("&");
					sb.append(key).append("=");
					sb.append(val);
				}
				count++; 
			}
		}
		url = sb.toString();

		if(logger.isDebugEnabled()) logger.debug("createV3Url "+url);
		return url;
	}
	
	/**
	 * Builds a URL exactly as createUrl does, except that it uses the bulk API base URL. It also
	 * sets apiVersion to "2" in the same way.
	 */
	public String createBulkUrl(final Map<String, String> options) {
		addDefaultOptions(options);
		final StringBuffer sb = new StringBuffer(250);
		String url = getSyveRioService().determineBulkApiUrl();
		parseVersionAndEndpoint(url);
		sb.append(url);
		String method = options.get("_method");
		sb.append(method);

		sb.append("?");

		for(Map.Entry<String, String> option : options.entrySet()) {
			String key = option.getKey();

			// Skip the required _method parameter
			if(!"_method".equals(key)) {
				String value = option.getValue();
				if(value != null) {
					sb.append("&");
					sb.append(key).append("=");
					String val = null;
					try {
						val = URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						if(logger.isTraceEnabled()) logger.trace("createUrl",e);
					}
					sb.append(val);
				}
			}
		}
		url = sb.toString();
		return url;
	}

	/**
	 * Sets HTTP Basic credentials from the api_key and api_secret options. For example, key "k"
	 * and secret "s" encode "k:s" to give "Basic azpz". String.getBytes uses the platform default
	 * charset.
	 */
	private void addBasicAuth(HttpURLConnection conn, Map<String, String> options) {
		String id = options.get("api_key");
		String sec = options.get("api_secret");
		String authString = id+":"+sec;
		byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
		String authEncString = new String(authEncBytes);
		logger.debug("addBasicAuth");
		// setRequestProperty replaces the Bearer header that getHttpURLConnection already set, so
		// this request authenticates with the client's key pair instead of the token.
		conn.setRequestProperty("Authorization", "Basic " + authEncString);
	}

	/**
	 * Final, so every GET made through this class goes through the v3 retry loop.
	 */
	@Override
	public final ApiResult doGet(String url) {
		return doGetV3(url);
	}

	/**
	 * Issues a GET and retries up to three passes while replies are 401. Only a 2xx body is stored
	 * as the result string; for other codes only the status is recorded.
	 */
	@Override
	public ApiResult doGetV3(final String url) {
		// The 511 stays as the response code if no pass reaches getResponseCode.
		ApiResult apiResult = new ApiResult(511);
		String urlStr = switchUrl(url);
		InputStream is = null;
		int rc = 511;
		long start = 0;
		if(logger.isDebugEnabled()) {
			start = CommonsUtils.perfStart();
		}
		try{
			for(int ii=3; ii > 0; ii--){
				// special case for device firmware update
				if(urlStr.indexOf("firmare.json") == -1 && urlStr.indexOf("firmware/latest.json")==-1){
					// Firmware URLs are fetched without the token check, so they skip
					// reauthentication even when no token is held.
					urlStr = ensureV3RequestHasAuthToken(urlStr);
				}
				// An empty URL means tryAuth failed, so the call stops here without opening a
				// connection.
				if("".equals(urlStr)) {
					apiResult.setResultStr(generateAuthFailureResponse(lastErrorCode));
					return apiResult;
				}
				// The Bearer header is filled in now, so it carries the token that the check above
				// just ensured.
				HttpURLConnection conn=getHttpURLConnection(urlStr, "GET");
				if(logger.isTraceEnabled()) logger.trace("API::out::doGet "+urlStr);
				// The code is reset on each pass so that a failed getResponseCode reports 511
				// rather than the previous pass's status.
				rc = 511;
				try {
					rc = conn.getResponseCode();
				} catch (Exception e) {
					logger.error("Unable to get response code");
				}
				apiResult.setResponseCode(rc);
				final String str=String.valueOf(rc);
				logger.info("API::in::doGet "+str);
				String resultStr = str;
				if(rc/100==2){
					is = conn.getInputStream();
					resultStr = convertStreamToString(is);
					apiResult.setResultStr(resultStr);
				}
				if(logger.isTraceEnabled()) logger.info("API::in::doGet "+resultStr);
				// A 401 clears the token, so the next pass's token check triggers
				// reauthentication. On the third pass the loop simply ends, keeping the 401.
				if(rc == HttpStatus.SC_UNAUTHORIZED) {
					urlStr = removeAuthTokenFromUrl(urlStr);
				} else {
					break;
				}
			}
			if(logger.isDebugEnabled()) {
				long diff = CommonsUtils.perfStop(start, null);
				logger.debug("API::doGet completed ("+diff+"ms) "+urlStr);
			}

		}	catch (ClosedChannelException cce){
			// ClosedChannelException and ClientProtocolException are both IOExceptions, so they
			// must be caught before the general IOException case. A dropped channel is reported as
			// 500.
			logger.debug("doGetV3 disconnected");
			apiResult.setResponseCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}catch (ClientProtocolException ex) {
			logger.debug("doGetV3",ex);
		}catch (IOException e) {
			if(logger.isTraceEnabled()) logger.trace("doGetV3",e);
		}catch (IllegalStateException ise) {
			if(logger.isTraceEnabled()) logger.trace("doGetV3",ise);
		}catch (IllegalArgumentException ae) {
			if(logger.isTraceEnabled()) {
				logger.trace("doGetV3"," fatal error ");
			}
			// getHttpURLConnection raises IllegalArgumentException for a malformed URL or an
			// unknown method name.
			apiResult.setResponseCode(499); // 499 Client Closed Request
		} finally{
			// Closes the last pass's stream. convertStreamToString has normally closed it already,
			// and a second close is harmless.
			if(is!=null)
				try {
					is.close();

				} catch (IOException e) {
					//ignore
				}
		}
		return apiResult;
	}

	/**
	 * True only when a current credential exists and both its auth id and auth key are non-empty
	 * strings.
	 */
	private boolean haveCredentials() {
		boolean rc = false;
		SyveRioCredential ec = getSyveRioService().getCurrentCredential();
		if(ec!=null){
			String tmp = ec.getAuthId();
			if(tmp!=null && tmp.length()!=0){
				tmp = ec.getAuthKey();
				if(tmp!=null && tmp.length()!=0){
					rc = true;
				}
			}
		}
		return rc;
	}

	/**
	 * POSTs a JSON body and retries for up to three passes. Three endpoint families are handled
	 * specially. For users.json, cards.json and users/password.json the up-front token check is
	 * skipped. users.json is sent with Basic auth. cards.json switches from the token to Basic
	 * auth when no credentials are held or after a 403.
	 */
	@Override
	public ApiResult doPost(String urlStr, final byte[] bytes){
		ApiResult apiResult = new ApiResult(511);
		urlStr = switchUrl(urlStr);

		InputStream is = null;
		int rc;
		long start = 0;
		if(logger.isDebugEnabled()) {
			start = CommonsUtils.perfStart();
		}
		try {
			int lastResult=0;
			loop1: for(int ii=3; ii>0; ii--){
				// authentication endpoints go without an auth token
				if(urlStr.indexOf("users.json")!=-1 || urlStr.indexOf("cards.json") !=-1 || urlStr.indexOf("users/password.json")!=-1) {
					// do nothing
				}else {
					// Only endpoints outside the three authentication paths need a token at this
					// point.
					urlStr = ensureV3RequestHasAuthToken(urlStr);
				}
				if("".equals(urlStr)) {
					apiResult.setResultStr(generateAuthFailureResponse(lastErrorCode));
					return apiResult;
				}
				logger.debug("API:doPost: "+urlStr);
				HttpURLConnection conn = null;
				// Credentials decide whether cards.json can use the token path at all.
				boolean haveCred = haveCredentials();
				if(urlStr.indexOf("cards.json")!=-1){
					// For example, if pass 1 sends cards.json with a token and gets 403, the token
					// is removed, and pass 2 sees lastResult == 403 and sends Basic auth instead.
					if(!haveCred || lastResult==HttpStatus.SC_FORBIDDEN) {
						logger.debug("no cred");
						conn=getHttpURLConnection(urlStr, "POST");
						addBasicAuth(conn, getSyveRioService().getApiOptions());
					}else{
						logger.debug("have cred");
						// cards.json was exempt from the check at the top of the loop, so on this
						// branch the token is ensured here instead.
						urlStr = ensureV3RequestHasAuthToken(urlStr);
						if("".equals(urlStr)) {
							apiResult.setResultStr(generateAuthFailureResponse(lastErrorCode));
							return apiResult;
						}
						conn=getHttpURLConnection(urlStr, "POST");
					}
				}else if(clientAuthEndpoints.matcher(urlStr).find()){
					// Endpoints matching clientAuthEndpoints, such as "/users.json", always
					// authenticate with the client's key pair instead of a token.
					conn=getHttpURLConnection(urlStr, "POST");
					addBasicAuth(conn, getSyveRioService().getApiOptions());
				}else{
					conn=getHttpURLConnection(urlStr, "POST");
				}
				// Overrides the form-encoded default that getHttpURLConnection sets.
				conn.setRequestProperty("Content-Type", "application/json");
				if(logger.isTraceEnabled()) logger.trace("API::out::doPost "+urlStr);

				// A null body sends the POST with no output stream and no Content-Length.
				if(bytes!=null){
					conn.setDoOutput(true);
					if(logger.isTraceEnabled()) logger.trace("API::out::doPost send bytes: "+bytes.length);
					// Fixed-length streaming sends Content-Length equal to bytes.length and writes
					// straight to the socket without buffering the whole body.
					conn.setFixedLengthStreamingMode(bytes.length);
					OutputStream os = conn.getOutputStream();
					os.write(bytes);
					os.flush();
					os.close();
				}
				final String str;
				try{
					is = conn.getInputStream();
				} catch(FileNotFoundException fe) {
					// HttpURLConnection throws FileNotFoundException here for a missing resource.
					// Catching it lets the status still be read below.
					logger.error("doPost: no input stream");
				}

				rc=511; //default
				try {
					rc = conn.getResponseCode();
				} catch (Exception e) {
					logger.error("Unable to get response code");
				}
				apiResult.setResponseCode(rc);
				str=String.valueOf(rc);
				logger.info("API::in::doPost "+str);
				String resultStr = str;
				// Kept across passes so the cards.json branch can see a 403 from the previous
				// pass.
				lastResult = rc;
				// An empty 2xx body leaves the result string untouched, and only the response code
				// reports success.
				if(rc/100==2){
					if(is!=null) {
						String text = convertStreamToString(is);
						if(text!=null && !text.isEmpty()){
							apiResult.setResultStr(text);
							resultStr = text;
						}
					}
				} else {
					// A null error stream becomes "" through convertStreamToString, so the result
					// string is never null on this path.
					resultStr = convertStreamToString(conn.getErrorStream());
					if(logger.isTraceEnabled())logger.info("API::in::doPost error msg: "+resultStr);
					apiResult.setResultStr(resultStr);
				}
				if(logger.isTraceEnabled()) logger.info("API::in::doPost return "+resultStr);
				
				// A 401 is retried only for token-authenticated endpoints. A 403 from cards.json
				// is also retried, so the next pass can fall back to Basic auth. Any other code
				// ends the loop.
				if(rc == HttpStatus.SC_UNAUTHORIZED && urlStr.indexOf("users.json")==-1 && urlStr.indexOf("cards.json") ==-1 && urlStr.indexOf("users/password.json")==-1 ) {
					urlStr = removeAuthTokenFromUrl(urlStr);
				} else if(rc == HttpStatus.SC_FORBIDDEN && urlStr.indexOf("cards.json") !=-1) {
					urlStr = removeAuthTokenFromUrl(urlStr);
				} else {
					break loop1;
				}				
			}
			if(logger.isDebugEnabled()) {
				long diff = CommonsUtils.perfStop(start, null);
				logger.debug("API::doPost completed ("+diff+"ms) "+urlStr);
			}
		}	catch (ClosedChannelException cce){
			logger.debug("doPost disconnected");
			apiResult.setResponseCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}catch (ClientProtocolException ex) {
			ex.printStackTrace();
			logger.debug("doPost: "+ex);
		} catch (IOException ie){
			if(logger.isTraceEnabled()) logger.trace("doPost i/o ",ie);
		}catch (IllegalArgumentException ae) {
			if(logger.isTraceEnabled()) {
				logger.trace("doPost"," fatal error ");
				apiResult.setResponseCode(499); // 499 Client Closed Request
			}
		}finally{
			if(is!=null)
				try {
					is.close();
				} catch (IOException e) {
					//ignore
				}
		}
		return apiResult;
	}
	
	/**
	 * Always throws, so any caller must use a different upload method.
	 */
	public ApiResult doPost(String urlStr, final byte[] bytes, String fileName, String fileIdentifier){
		throw new IllegalArgumentException("This method has been deprecated!");
	}
	
	/**
	 * Always throws.
	 */
	@Override
	public ApiResult doPost(String url, DigestBufferedInputStream in, String fileName, String fileIdentifier) {
		throw new IllegalArgumentException("This method has been deprecated!");
	}

	/**
	 * Opens a connection with this client's defaults: a 120 s read timeout, a 40 s connect
	 * timeout, a JSON Accept header, the client User-Agent, and a Bearer token read at this
	 * moment. A malformed URL or an unsupported method name is turned into
	 * IllegalArgumentException, which the request methods catch.
	 */
	public HttpURLConnection getHttpURLConnection(String urlstr, String methodName) throws IllegalArgumentException, IOException {
		URL url;
		try {
			url = new URL(urlstr);
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			throw new IllegalArgumentException("Bad URL: "+urlstr);
		}

		try {
			// Uses the shared okClient, so the two-minute write timeout applies.
			HttpURLConnection conn=(HttpURLConnection)new OkUrlFactory(okClient).open(url);
			conn.setReadTimeout(120000);
			conn.setConnectTimeout(40000);
			conn.setRequestMethod(methodName);
			conn.setDoInput(true);
			conn.setRequestProperty("User-Agent", determineUserAgentHeader());
			// Form encoding is only the default. The JSON methods replace it after the connection
			// is opened.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Cache-Control", "no-transform");
			// The token is read when the connection is created, so any reauthentication must
			// happen before this call. If no token is held, the header reads "Bearer null".
			conn.setRequestProperty("Authorization", String.format("Bearer %s", getAuthToken()));
			return conn;
		} catch (ProtocolException pe) {
			pe.printStackTrace();
			throw new IllegalArgumentException("Bad method: "+methodName);
		}
	}
	

	/**
	 * POSTs with no body and retries up to three passes on 401. Unlike the body-carrying overload,
	 * it always runs the token check and makes no endpoint exceptions.
	 */
	@Override
	public ApiResult doPost(String urlStr) {
		ApiResult apiResult = new ApiResult(511);
		urlStr = switchUrl(urlStr);

		InputStream is = null;
		int rc;
		long start = 0;
		if(logger.isDebugEnabled()) {
			start = CommonsUtils.perfStart();
		}
		try {
			for(int ii=3; ii>0; ii--){
				urlStr = ensureV3RequestHasAuthToken(urlStr);

				if("".equals(urlStr)) { 
					apiResult.setResultStr(generateAuthFailureResponse(lastErrorCode));
					return apiResult;
				}
				HttpURLConnection conn=getHttpURLConnection(urlStr, "POST");
				if(logger.isTraceEnabled()) logger.trace("API::out::doPost "+urlStr);

                // Asking for the input stream sends the request. A missing resource is logged, and
                // the status is read on the next step.
                try{
                	is = conn.getInputStream();
                } catch(FileNotFoundException fe) {
                	logger.error("doPost: no input stream");
                }
				rc = 511;
				try {
					rc = conn.getResponseCode();
				} catch (Exception e) {
					logger.error("Unable to get response code");
				}
				apiResult.setResponseCode(rc);
				final String str=String.valueOf(rc);
				logger.info("API::in::doPost "+str);
				String resultStr = str;
				// Only a 2xx body becomes the result string.
				if(rc/100==2){
					resultStr = convertStreamToString(is);
					apiResult.setResultStr(resultStr);
				}
				if(logger.isTraceEnabled()) logger.info("API::in::doPost "+resultStr);
				if(rc == HttpStatus.SC_UNAUTHORIZED) {
					urlStr = removeAuthTokenFromUrl(urlStr);
				} else {
					break;
				}
			}
			if(logger.isDebugEnabled()) {
				long diff = CommonsUtils.perfStop(start, null);
				logger.debug("API::doPost completed ("+diff+"ms) "+urlStr);
			}
		}	catch (ClosedChannelException cce){
			logger.debug("doPost disconnected");
			apiResult.setResponseCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}catch (ClientProtocolException ex) {
				logger.debug("doPost",ex);
		}catch (IOException e) {
				if(logger.isTraceEnabled()) logger.trace("doPost",e);
		}catch (IllegalArgumentException ae) {
			if(logger.isTraceEnabled()) {
				logger.trace("doPost"," fatal error ");
				apiResult.setResponseCode(499); // 499 Client Closed Request
			}
		}finally{
			if(is!=null)
				try {
					is.close();
				} catch (IOException e) {
					//ignore
				}
		}
		return apiResult;
	}

	/**
	 * PUTs a file body from a DigestBufferedInputStream and retries up to three passes on 401. The
	 * users/password.json endpoint goes without a token and is not retried. For non-2xx replies
	 * the error stream's text is stored as the result.
	 */
	@Override
	public ApiResult doPut(String urlStr, DigestBufferedInputStream in, final String fileName, final String fileIdentifier){
		ApiResult apiResult = new ApiResult(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		InputStream is = null;
		urlStr = switchUrl(urlStr);
		boolean isDbg= logger.isDebugEnabled();
		int rc;
		long start = 0;
		if(isDbg) {
			start = CommonsUtils.perfStart();
		}
		try {
			// Each pass sends the body from here, as a 401 pass has already read it.
			in.mark(0);
			for(int ii=3; ii>0; ii--){
				// the password endpoint goes without an auth token
				if(urlStr.indexOf("users/password.json")==-1) {
					urlStr = ensureV3RequestHasAuthToken(urlStr);
				}


				if("".equals(urlStr)) {
					apiResult.setResultStr(generateAuthFailureResponse(lastErrorCode));
					return apiResult;
				}
				HttpURLConnection conn=getHttpURLConnection(urlStr, "PUT");
				if(logger.isTraceEnabled()){
					logger.trace("API::out::doPut "+urlStr);
					logger.trace("API::out::doPut len = "+ in.getMaxReadLength());
				}

				DigestFileBody fbody;
				// The body's content length drives the fixed-length mode, so the server receives
				// an exact Content-Length.
				fbody = new DigestFileBody(in, fileName);
				// The content length is passed as a long, as setFixedLengthStreamingMode(long)
				// takes.
				conn.setFixedLengthStreamingMode(fbody.getContentLength());
				OutputStream os = conn.getOutputStream();
				fbody.writeTo(os);
				os.flush();
				os.close();
				// The code is reset on each pass so that a failure in getResponseCode reports 511.
				rc = 511;
				try {
					rc = conn.getResponseCode();
				} catch (Exception e) {
					logger.error("Unable to get response code");
				}
				apiResult.setResponseCode(rc);
				final String str=String.valueOf(rc);
				String resultStr;
				if(rc/100==2){
					is = conn.getInputStream();
					resultStr = convertStreamToString(is);
					if(isDbg)logger.debug("API::in::doPut "+str);
					apiResult.setResultStr(resultStr);
				}else {
					// Reading the error body is guarded separately, so a failure here still lets
					// the retry decision below run.
					try {
						resultStr = convertStreamToString(conn.getErrorStream());
						logger.info("API::in::doPut "+resultStr);
						apiResult.setResultStr(resultStr);
					} catch(Throwable ttt) {
						logger.error("API::in::doPut could not get error message");
					}
					// From here on resultStr holds just the status, for the trace log.
					resultStr = str;
				}
				
				if(logger.isTraceEnabled())logger.info("API::in::doPut "+resultStr);
				// The password endpoint is exempt from retry because it was sent without a token
				// in the first place.
				if(rc == HttpStatus.SC_UNAUTHORIZED && urlStr.indexOf("users/password.json")==-1) {
					urlStr = removeAuthTokenFromUrl(urlStr);
					// Rewinds the stream to the mark set before the loop, so the next pass sends
					// the whole body again.
					in.reset();
				} else {
					break;
				}
			}
			if(isDbg) {
				long diff = CommonsUtils.perfStop(start, null);
				logger.debug("API::doPut completed ("+diff+"ms) "+urlStr);
			}

		}	catch (ClosedChannelException cce){
			logger.debug("doPut disconnected");
			apiResult.setResponseCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}catch (ClientProtocolException ex) {
			logger.debug("doPut",ex);
		}catch (IOException e) {
			if(logger.isTraceEnabled()) logger.trace("doPut",e);
		}catch (IllegalArgumentException ae) {
			if(logger.isTraceEnabled()) {
				logger.trace("doPut"," fatal error ");
				apiResult.setResponseCode(499); // 499 Client Closed Request
			}
		}finally{
			if(is!=null)
				try {
					is.close();

				} catch (IOException e) {
					//ignore
				}
		}
		return apiResult;
	}
	
	/**
	 * PUTs a JSON body and retries up to three passes on 401. A 2xx reply returns at once with its
	 * body as the result. Other codes are logged but not stored as the result string.
	 */
	@Override
	public ApiResult doPut(String urlStr, final byte[] bytes){
		ApiResult apiResult = new ApiResult(511);
		urlStr = switchUrl(urlStr);
		InputStream is = null;
		boolean isDbg= logger.isDebugEnabled();
		int rc;
		long start = 0;
		if(isDbg) {
			start = CommonsUtils.perfStart();
		}
		try {
			for(int ii=3; ii>0; ii--){
				urlStr = ensureV3RequestHasAuthToken(urlStr);
				if("".equals(urlStr)) {
					apiResult.setResultStr(generateAuthFailureResponse(lastErrorCode));
					return apiResult;
				}
				HttpURLConnection conn=getHttpURLConnection(urlStr, "PUT");
				// Overrides the form-encoded default.
				conn.setRequestProperty("Content-Type", "application/json");
				if(logger.isTraceEnabled()) logger.trace("API::out::doPut "+urlStr);

				if(bytes!=null){
					conn.setDoOutput(true);
					if(logger.isTraceEnabled()) logger.trace("API::out::doPut send bytes");
					conn.setFixedLengthStreamingMode(bytes.length);
					OutputStream os = conn.getOutputStream();
					os.write(bytes);
					os.flush();
					os.close();
				}
				rc = 511;
				try {
					rc = conn.getResponseCode();
				} catch(Exception ex) {
					logger.error("Unable to get response code");
				}
				apiResult.setResponseCode(rc);
				final String str=String.valueOf(rc);
				logger.info("API::in::doPut "+str);
				if(rc/100==2){
					is = conn.getInputStream();
					String resultStr = convertStreamToString(is);
					if(logger.isTraceEnabled())logger.info("API::in::doPut convert input stream to string");
					apiResult.setResultStr(resultStr);
					// Returning here skips the completion timing log, but the finally block still
					// closes the stream.
					return apiResult; // done
				}else {
					// The error text is only logged. apiResult keeps just the code on this path.
					final String resultStr = convertStreamToString(conn.getErrorStream());
					logger.info("API::in::doPut "+resultStr);
					if(logger.isTraceEnabled())logger.info("API::in::doPut "+str);
				}
				if(rc == HttpStatus.SC_UNAUTHORIZED) {
					urlStr = removeAuthTokenFromUrl(urlStr);
				} else {
					break;
				}
			}
			if(isDbg) {
				long diff = CommonsUtils.perfStop(start, null);
				logger.debug("API::doPut completed ("+diff+"ms) "+urlStr);
			}
		}	catch (ClosedChannelException cce){
			logger.debug("doPut disconnected");
			apiResult.setResponseCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}catch (ClientProtocolException ex) {
			logger.debug("doPut",ex);
		}catch (IOException e) {
			if(logger.isTraceEnabled()) logger.trace("doPut",e);
		}catch (IllegalArgumentException ae) {
			if(logger.isTraceEnabled()) {
				logger.trace("doPut"," fatal error ");
				apiResult.setResponseCode(499); // 499 Client Closed Request
			}
		}finally{
			if(is!=null)
				try {
					is.close();

				} catch (IOException e) {
					//ignore
				}
		}
		return apiResult;
	}

	/**
	 * Sends a DELETE and retries up to three passes on 401. Only an error body is stored as the
	 * result string.
	 */
	@Override
	public ApiResult doDelete(String urlStr){
		ApiResult apiResult = new ApiResult(511);
		urlStr = switchUrl(urlStr);
		InputStream is = null;
		long start = 0;
		if(logger.isDebugEnabled()) {
			start = CommonsUtils.perfStart();
		}
		try {
			for (int ii = 3; ii > 0; ii--) {
				urlStr = ensureV3RequestHasAuthToken(urlStr);
				if ("".equals(urlStr)) {
					apiResult.setResultStr(generateAuthFailureResponse(lastErrorCode));
					return apiResult;
				}
				HttpURLConnection conn = getHttpURLConnection(urlStr, "DELETE");
				conn.setRequestProperty("Content-Type", "application/json");
				if (logger.isTraceEnabled()) logger.trace("API::out::doDelete " + urlStr);
				// connect is explicit, but getResponseCode would also open the connection if it
				// were not yet open.
				conn.connect();
				int rc = 511;
				try {
					rc = conn.getResponseCode();
				} catch (Exception ex) {
					logger.error("Unable to get response code");
				}
				apiResult.setResponseCode(rc);
				String str = null;
				str = String.valueOf(rc);
				logger.info("API::in::doDelete " + str);
				String resultStr = str;
				// A 2xx body is read and discarded, so success leaves only the status in the result.
				if (rc / 100 != 2) {
					// A null error stream yields "", so the stored result string is never null.
					resultStr = convertStreamToString(conn.getErrorStream());
					logger.info("API::in::doDelete " + resultStr);
					apiResult.setResultStr(resultStr);
					resultStr = str;
				} else {
					convertStreamToString(conn.getInputStream());
				}
				if (logger.isTraceEnabled()) logger.info("API::in::doDelete " + resultStr);
				if (rc == HttpStatus.SC_UNAUTHORIZED) {
					urlStr = removeAuthTokenFromUrl(urlStr);
				} else {
					break;
				}
			}
			if(logger.isDebugEnabled()) {
				long diff = CommonsUtils.perfStop(start, null);
				logger.debug("API::doDelete completed ("+diff+"ms) "+urlStr);
			}

		} catch (ClosedChannelException ioe) {
			logger.debug("doDelete disconnected");
			// This method reports a closed channel as 511, where the other request methods report
			// 500.
			apiResult.setResponseCode(511);
		}catch (ClientProtocolException ex) {
			logger.debug("doDelete", ex);
		} catch (IOException e) {
			if (logger.isTraceEnabled()) logger.trace("doDelete", e);
		}catch (IllegalArgumentException ae) {
			if(logger.isTraceEnabled()) {
				logger.trace("doDelete"," fatal error ");
				apiResult.setResponseCode(499); // 499 Client Closed Request
			}
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					//ignore
				}
		}
		return apiResult;
	}
	
	/**
	 * Always throws.
	 */
	@Override
	public String doPostFile(String url, File image){
		throw new IllegalArgumentException("This method has been deprecated!");
	}
	
	/**
	 * Opens a download stream for the URL, making a single attempt with no retry. It returns null
	 * when reauthentication fails, the status is not 2xx, the expected header is absent, or an
	 * exception occurs. On success the returned stream keeps its connection open, and the caller
	 * must close it.
	 */
	@Override
	public SyveRioHTTPInput doGetFile(String url, long startingOffset) {
		SyveRioHTTPInput is = null;
		HttpURLConnection ucon = null;
		long start = 0;
		boolean isDbg= logger.isDebugEnabled();
		if(isDbg) {
			start = CommonsUtils.perfStart();
		}
		try {
			url = switchUrl(url);
			url = ensureV3RequestHasAuthToken(url);
			// An empty URL means reauthentication failed, so null is returned.
			if("".equals(url)) return is;
			if(logger.isTraceEnabled()) logger.trace("API::out::doGetFile "+url);
			URL oUrl = new URL(url);
			// This connection comes from URL.openConnection rather than okClient, so it sets its
			// own timeouts, 30 s connect and 180 s read, and its own headers below.
			ucon = (HttpURLConnection)oUrl.openConnection();
			ucon.setRequestProperty("User-Agent", determineUserAgentHeader());
			ucon.setConnectTimeout(30000);
			ucon.setReadTimeout(180000);
			ucon.setRequestProperty("Accept", "*/*");
			ucon.setRequestProperty("Http-version", "HTTP/1.1");
			ucon.setRequestProperty("Cache-Control","no-transform");
			ucon.setRequestProperty("Authorization", String.format("Bearer %s", getAuthToken()));
			int responseCode = ucon.getResponseCode();
			// Both a 2xx status and the header checked by checkConnectionForSyveRioHeader are
			// required. Otherwise only a warning is logged and null is returned.
			if(!commonCheckResponseCode(responseCode) || !checkConnectionForSyveRioHeader(ucon)){
				if(logger.isWarnEnabled())logger.warn("doGetFile was expecting a 200 response code but received "+responseCode);
			}else{
				int count = ucon.getContentLength();
				// When the server gives no Content-Length (-1), the length is taken from
				// SyveRioHTTPInput.getSyveRioContentLength.
				if(count == -1) {
					count = SyveRioHTTPInput.getSyveRioContentLength(ucon);
				}

				// A 32 KB buffer sits over the body stream.
				BufferedInputStream bis = new BufferedInputStream(ucon.getInputStream(), 32*1024);
				SyveRioHTTPInput.dumpHeaders(ucon, "doGetFile");
				is = new SyveRioHTTPInput(bis);
				is.contentLength = count;
				// The connection is handed over with the stream and is not disconnected here.
				is.ucon = ucon;
				if(logger.isTraceEnabled())logger.info("API::in::doGetFile");
			} 
			if(isDbg) {
				long diff = CommonsUtils.perfStop(start, null);
				logger.debug("API::doGetFile completed ("+diff+"ms) "+url);
			}
		} catch(MalformedURLException aio){ 
			logger.debug("doGetFile",aio);
		}catch(IllegalStateException ise) { 
			logger.debug("doGetFile",ise);
		}catch(IOException aio){ 
			if(logger.isTraceEnabled()) logger.trace("doGetFile",aio);
		}
		return is;
	}

	/**
	 * Sends a GET that may carry a body and returns a SyveRioHTTPInput. The result is never null:
	 * on success it wraps the body stream, and otherwise its stream is null and responseCode holds
	 * the status. responseCode is 511 when reauthentication fails or an exception occurs.
	 */
	@Override
	public SyveRioHTTPInput doGetFile(String url, final byte[] bytes) {
		SyveRioHTTPInput is = new SyveRioHTTPInput(null);
		is.responseCode=511;
		HttpURLConnection conn = null;
		boolean isDbg= logger.isDebugEnabled();
		long start = 0;
		if(isDbg) {
			start = CommonsUtils.perfStart();
		}
		try{
			// Two passes allow one replay after a 401. If both passes get 401, the loop ends with
			// responseCode 401 and no stream.
			for(int ii=2; ii>0; ii--){
				url = switchUrl(url);
				url = ensureV3RequestHasAuthToken(url);
				
				if("".equals(url)) return is;
				if(logger.isTraceEnabled()) logger.trace("API::out::doGetFile "+url);
				logger.debug("API::out::doGetFile "+url);
				new URL(url); // rejects a malformed url
				conn = getHttpURLConnection(url, "GET");
				conn.setRequestProperty("Accept", "application/octet-stream");
				conn.setRequestProperty("Content-Type", "application/json");
				// Asks the server to close the connection after this response.
				conn.setRequestProperty("connection", "close");
				// The read timeout is set to 200000 ms, replacing the 120 s default from
				// getHttpURLConnection.
				conn.setReadTimeout(2 * 100000);

				if(bytes!=null){
					conn.setDoOutput(true);
					logger.debug("API::out::doGetFile send bytes: "+bytes.length);
					conn.setFixedLengthStreamingMode(bytes.length);
					OutputStream os = conn.getOutputStream();
					os.write(bytes);
					os.flush();
					os.close();
				}
				int responseCode = conn.getResponseCode();
				is.responseCode = responseCode;
				if(is.responseCode==HttpStatus.SC_UNAUTHORIZED){
					url = removeAuthTokenFromUrl(url);
					// The token has just been cleared, so the next pass reauthenticates before
					// resending.
					continue;
				} else if(commonCheckResponseCode(responseCode)){
					int count = conn.getContentLength();
					if(count == -1) {
						count = SyveRioHTTPInput.getSyveRioContentLength(conn);
						logger.info("API::in::doGetFile syverio content len "+count);
					}
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), 32*1024);
					SyveRioHTTPInput.dumpHeaders(conn, "doGetFile");
					is = new SyveRioHTTPInput(bis);
					is.contentLength = count;
					is.ucon = conn;
					is.responseCode = responseCode;
					if(logger.isTraceEnabled())logger.info("API::in::doGetFile");
				}else{
					if(logger.isWarnEnabled()) {
						logger.warn("doGetFile was expecting a 200 response code but received "+responseCode);
					}
					is = new SyveRioHTTPInput(null);
					is.responseCode = responseCode;
				}
				break; // done
			}
			if(isDbg) {
				long end = CommonsUtils.perfStop(start, null);
				logger.debug("API::doGetFile completed ("+end+"ms) "+url);
			}
		}catch(MalformedURLException aio){ 
			logger.debug("doGetFile",aio);
		}catch(IllegalStateException ise) { 
			logger.debug("doGetFile",ise);
		}catch(IOException aio){ 
			if(logger.isTraceEnabled()) logger.trace("doGetFile",aio);
		}
		return is;
	}

    private String determineUserAgentHeader() {
        // Provide the current version if it can be found in the Api Options.
        String version = "Syverio Android Java Client/";
        String ver = "0.1";
        // Without SYVERIO_CLIENT_VERSION the header reads "Syverio Android Java Client/0.1".
        if(getSyveRioService().getApiOptions().containsKey("SYVERIO_CLIENT_VERSION")) {
            ver = getSyveRioService().getApiOptions().get("SYVERIO_CLIENT_VERSION");
        }
        version += ver;
        return version;
    }

    /**
     * True only for 200–299. For example, 204 / 100 == 2, while 302 / 100 == 3.
     */
    private boolean commonCheckResponseCode(int responseCode) {
		if(responseCode / 100 == 2) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Walks the response headers by index until both key and value are null. It returns true when
	 * one header's name and value match the expected pair, ignoring case.
	 */
	private boolean checkConnectionForSyveRioHeader(HttpURLConnection ucon) {
		int index=0;
		boolean found = false;
		while(true) {
			final String key = ucon.getHeaderFieldKey(index);
			final String val = ucon.getHeaderField(index);
			index++;
			// Both null marks the end of the header list.
			if(key==null && val==null) {
				break;
			}
			// Index 0 is commonly the status line, with a null key but a value, so entries with a
			// null key are skipped rather than ending the scan.
			if(key!=null && val!=null) {
				if(key.equalsIgnoreCase("X-Eye-Fi")){
					if(val.equalsIgnoreCase("Eye-Fi")){
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Reads the whole stream as text and always closes it. A null stream gives "".
	 */
	private String convertStreamToString(final InputStream is) {
		String text;
		if(is==null){
			text = "";
		}else{
			// InputStreamReader without a charset decodes with the platform default.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
			StringBuilder sb = new StringBuilder(1024);
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					// Every line, including the last, is followed by "\n", so a one-line body "ok"
					// becomes "ok\n" and any "\r\n" is normalised.
					sb.append(line).append("\n");
				}
			} catch (IOException e) {
				if(logger.isDebugEnabled()) logger.debug("convertStreamToString",e);
				// A read failure replaces any partial text with "501".
				sb = new StringBuilder("501");
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					if(logger.isTraceEnabled()) logger.trace("convertStreamToString", e);
				}
			}
			text = sb.toString();
		}
		return text;
	}

	/**
	 * The url is not consulted. A request counts as valid whenever a token is currently held.
	 */
	private boolean isValidRequest(String url) {
		String at = getAuthToken();
		return at != null;
	}

	/**
	 * Rebuilds a v3 URL from its own path and query, dropping _api_sig and every key in remove.
	 * The URL must contain "?"; without it, substring receives -1 and throws.
	 */
	private String recalculateUrl(String url, final Map<String, String> remove) {
		// create a new options and based on the new url recreate the request
		Map<String, String> options = new HashMap<String, String>();

		// Points at the slash that follows the first "3/" in the path. For ".../3/users.json?a=1" the method
		// becomes "/users.json". This is the same form createV3Url appends after the base URL.
		int firstIndex = url.indexOf(apiVersionMatch, url.indexOf("/", url.indexOf("//")+2))+apiVersionMatch.length()-1;
		String method = url.substring(firstIndex, url.indexOf("?"));
		options.put("_method", method);
		logger.debug("method="+method);

		String debugInfo = url.substring(url.indexOf("?") + 1);
		logger.debug("url=" + debugInfo);

		String queryStringNvPairs[] = debugInfo.split("&");
		logger.debug("noof query pairs: " + queryStringNvPairs.length);
		loop:for (int ii = 0; ii < queryStringNvPairs.length; ii++) {
			// Splitting on "=" turns "a=" into ["a"], which the check below stores with an empty
			// value.
			String nvPairs[] = queryStringNvPairs[ii].split("=");
			// a parameter without a value
			if(nvPairs.length<2) {
				if(nvPairs.length==1) {
					options.put(nvPairs[0], "");
					continue;
				}
				if(logger.isDebugEnabled()) logger.debug("Invalid query string");
				break loop;
			}
			String key = nvPairs[0]; // param names
			// The one-argument decode uses the platform default charset. It turns "a+b" into "a
			// b", and createV3Url encodes it again.
			String value = URLDecoder.decode(nvPairs[1]);

			// _api_sig and every key listed in remove are dropped, so the rebuilt URL omits them.
			if ("_api_sig".equals(key) || remove.containsKey(key)) continue;

			options.put(key, value);
		}
		// createV3Url adds the v3 defaults again and resets apiVersion to "3".
		return createV3Url(options);
	}

	/**
	 * Forgets the current token and strips _auth_token from the URL. Because the token is now
	 * null, the next isValidRequest returns false, and the following pass reauthenticates.
	 */
	private String removeAuthTokenFromUrl(String urlStr) {
		if(getSyveRioService().getCurrentCredential()!=null) {
			getSyveRioService().getCurrentCredential().setAuthToken(null);
		}
		Map<String, String> remove = new HashMap<String, String>();
		remove.put("_auth_token", "true");
		return recalculateUrl(urlStr, remove);
	}

	/**
	 * Synchronized, so concurrent requests on this instance reauthenticate one at a time. A
	 * non-zero return is the failure code: 404 when no response came back, or else the error code
	 * from the response. Callers turn a non-zero value into an empty URL.
	 */
	private synchronized int tryAuth(String urlStr){
		int rc=0;
		if(getSyveRioService().isValid()) {
			logger.debug("Attempting automatic reauthentication as "+urlStr+" caused an auth failure");

			String tmp = ""; // for debugging only
			SyveRioAuthResponse resp = getSyveRioService().checkForReauth();
			// A null response is treated as a 404-style failure.
			if(resp==null || resp.hasError()) {
				rc = 404;
				if(resp!=null) {
					tmp = resp.getError().toString();
					rc = resp.getError().getErrorCode();
				}
				if(logger.isWarnEnabled()) logger.warn("tryAuth failed reason:"+tmp+ " code:"+rc);
				// The branches below only choose which warning to log. The code is returned
				// unchanged in every case.
				if(rc == 404 || rc == 500) {
					if(logger.isWarnEnabled()) logger.warn("tryAuth failed because the API server did not respond");
				}else if(rc==401 || rc==1 || rc == 9 || rc == 8) {
					if(logger.isWarnEnabled())
						logger.warn("marking the API client as invalid as error code is "+rc);
				}else if(rc==32) {
					if(getSyveRioService()!=null && getSyveRioService().getCurrentCredential()!=null) {
						if(getSyveRioService().getCurrentCredential().isDeviceBasedCredential()) {
							if(logger.isWarnEnabled())
							logger.warn("marking the API client as invalid as error code is "+rc);
						}
					}
				}
				return rc;
			}else {
				logger.debug("Successful automatic reauthentication. Will replay previous API call.");
				// Marks the service valid again, so later calls may reauthenticate too.
				getSyveRioService().setValid(true);
			}
		} else {
			// the last reauthentication attempt failed
			if(logger.isWarnEnabled())
				logger.warn("tryAuth failed as previous attempt to reauthenticate failed.");
		}
		return rc;
	}

	/**
	 * Reauthenticates when no token is held, appends the new token as _auth_token, and rebuilds
	 * the URL through recalculateUrl. It returns "" when reauthentication fails.
	 */
	private String ensureRequestHasAuthToken(String urlStr){
		boolean validReq = isValidRequest(urlStr);
		if(!validReq){
			 String ustr = urlStr;
			 lastErrorCode = tryAuth(ustr);
			if(lastErrorCode!=0){
				urlStr = "";
			} else {
				if(getSyveRioService().getCurrentCredential()!=null)
					urlStr += ("&_auth_token=" + getSyveRioService().getCurrentCredential().getAuthToken());
				urlStr = recalculateUrl(urlStr, new HashMap<String, String>());
			}
		} 
		return urlStr;
	}

	/**
	 * Unlike ensureRequestHasAuthToken, this leaves the URL unchanged on success. The token
	 * reaches the server through the Bearer header set when the connection is opened. It returns
	 * "" after a failed reauthentication.
	 */
	private String ensureV3RequestHasAuthToken(String urlStr){
		boolean validReq = isValidRequest(urlStr);
		if(!validReq){
			String ustr = urlStr;
			lastErrorCode = tryAuth(ustr);
			if(lastErrorCode!=0) {
				urlStr = "";
			}
		}
		return urlStr;
	}

	/**
	 * Only sets apiVersion to "2". The url argument is not read.
	 */
	private void parseVersionAndEndpoint(String url){
		apiVersion = "2";
	}

	/**
	 * True for any non-null three-character string, such as "401".
	 */
	private boolean isHttpCodeResponse(String urlStr) {
		return (urlStr!=null && urlStr.length() == 3);
	}
}
