/*
 * Obtains OAuth access tokens by posting form-encoded requests to a token URL: getAccessToken uses
 * the password grant and refreshAccessToken the refresh-token grant. Each opens a connection
 * through getHttpURLConnection, encodes the body with getQuery, checks the status class, reads the
 * body with getResult and parses it as JSON. The credentials must be supplied first through
 * setUsername and setPassword, or setRefreshToken, because the calls read those fields. Each token
 * call also clears and refills the args map that generateSignature hashes, so a signature reflects
 * the most recent token call.
 */
package fi.bralanor.api.oauth;

import com.squareup.okhttp.OkUrlFactory;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import fi.bralanor.api.services.http.HttpService;
import fi.bralanor.api.util.SyveRioApiConstants;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyveRioOAuth implements SyveRioOAuthInterface {
    private String apiKey;
    private String apiSecret;
    /**
     * Sorted by key, so generateSignature concatenates entries in alphabetical order regardless of
     * insertion order, e.g. client_id, grant_type, password, username for the password grant.
     */
    private Map<String, String> args = new TreeMap<>();
    private String username;
    private String password;
    private String refreshToken;
    private String url = SyveRioApiConstants.SYVERIO_V3_API_DEFAULT_OAUTH_URL;
    private String userAgent;

    /**
     * Raw text of the last token response body, overwritten by each call that gets a 2xx reply.
     */
    private String jsonString;
    private String apiSig;

    private final Logger logger = LoggerFactory.getLogger(SyveRioOAuth.class);
    
    /**
     * url is the token endpoint both grant requests post to, and userAgent is sent as the
     * User-Agent header of every connection.
     */
    public SyveRioOAuth(String api_key, String api_secret, String url, String userAgent) {
        this.apiKey = api_key;
        this.apiSecret = api_secret;
        this.url = url;
        this.userAgent = userAgent;
    }

    private String determineUserAgentHeader() {
        return "Syverio Android OAuth Client/1.3";
    }
    
    /** Helper method to create a HTTPUrlConnection object. */
    public HttpURLConnection getHttpURLConnection(String urlStr, String method) 
    		throws IllegalArgumentException, IOException {
        URL url;
		// A malformed address becomes an IllegalArgumentException, the same exception type callers
		// get for a bad method.
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			throw new IllegalArgumentException("Bad URL: " + urlStr);
		}

		HttpURLConnection conn = null;
		try {
			// Connections come from the shared OkHttp client in HttpService, so its connection
			// pool and settings apply; opening does not contact the server yet, that happens when
			// the body or response is first requested.
			conn = new OkUrlFactory(HttpService.okClient).open(url);
	        conn.setReadTimeout(60000);
		    conn.setConnectTimeout(40000);
		    // An unrecognised method name raises ProtocolException here, which is rethrown as
		    // IllegalArgumentException.
		    conn.setRequestMethod(method);
		    conn.setDoInput(true);
		    conn.setRequestProperty("User-Agent", this.userAgent);
		    // Matches the body getQuery builds; JSON is requested because both callers parse the
		    // reply with JSONObject.
		    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		    conn.setRequestProperty("Accept","application/json");
		    conn.setRequestProperty("Cache-Control", "no-transform");
		} catch (ProtocolException pe) {
			pe.printStackTrace();
			throw new IllegalArgumentException("Bad method: " + method);
		}
	    return conn;
    }

    /**
     * Joins the pairs in list order as name=value separated by &, URL-encoding names and values as
     * UTF-8; grant_type=refresh_token plus refresh_token "a b" yields
     * grant_type=refresh_token&refresh_token=a+b, and an empty list yields an empty string.
     */
    private String getQuery(List<NameValuePair> params)	throws UnsupportedEncodingException {
        final StringBuilder result = new StringBuilder();
        boolean first = true;
        for (final NameValuePair pair : params) {
            if (first) {
                first = false;
            }
            else {
                result.append("&");
            }
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    public void setUsername(String username) { 
        this.username = username;
    }

    public void setPassword(String password) { 
        this.password = password;
    }

	@Override
	public JSONObject getAccessToken() throws ClientProtocolException,
			IOException, IllegalArgumentException {
		HttpURLConnection post = getHttpURLConnection(this.url, "POST");
	    // The signature map is rebuilt per call; it holds the client id, grant type and user
	    // credentials but not the client secret, which generateSignature prepends instead.
	    this.args.clear();
        this.args.put("client_id", this.apiKey);
        this.args.put("grant_type", "password");
        this.args.put("username", this.username);
        this.args.put("password", this.password);
        
        // The form body sent to the server additionally carries client_secret, in this fixed
        // order.
        final List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        urlParameters.add(new BasicNameValuePair("client_id", this.apiKey));
        urlParameters.add(new BasicNameValuePair("client_secret", this.apiSecret));
        urlParameters.add(new BasicNameValuePair("grant_type", "password"));
        urlParameters.add(new BasicNameValuePair("username", username));
        urlParameters.add(new BasicNameValuePair("password", password));
        
        this.logger.debug("getAccessToken: " + this.url);
        this.logger.debug("  getAccessToken: " + urlParameters.size() + " parameters");
        String params = "";
        try {
        	params = getQuery(urlParameters);
		} catch (UnsupportedEncodingException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("getAccessToken: " + e);
			}
			else {
				logger.error("getAccessToken exception: " + e.getMessage());
			}
			throw new IllegalArgumentException("Unsupported url parameters");
		}
        
       	post.setDoOutput(true);
	    // The encoded body is pure ASCII, so its byte count equals its character count and
	    // writeBytes, which writes one byte per char, sends exactly the declared fixed length;
	    // setDoOutput must come before getOutputStream.
	    post.setFixedLengthStreamingMode(params.getBytes().length);
	    DataOutputStream wr = new DataOutputStream(post.getOutputStream());
	    wr.writeBytes(params);
	    wr.flush();
	    wr.close();
        
        int statusCode = post.getResponseCode();
        logger.debug("getAccessToken: statusCode " + statusCode);
		// Status classes come from integer division: 503 gives 5 and an IOException("503"), while
		// 401 gives 4 and an IllegalArgumentException("401"); 3xx codes also take the
		// IllegalArgumentException path.
		if (statusCode / 100 != 2 ) {
			if (statusCode / 100 == 5) {
                logger.error("getAccessToken connection error" + statusCode + "): " + post.getResponseMessage());
                post.disconnect();
                throw new IOException(String.valueOf(statusCode));
			}
            logger.error("getAccessToken error("+ statusCode + "): " + post.getResponseMessage());
            post.disconnect();
            throw new IllegalArgumentException(String.valueOf(statusCode));
 		}

        // Reached only for 2xx responses; the body is read whole and the stream closed before
        // parsing.
        InputStream is = post.getInputStream();
        this.jsonString = getResult(is);
        if (logger.isTraceEnabled()) {
			logger.trace("getAccessToken: " + this.jsonString.length() + " chars");
		}
		is.close();

        logger.debug("  result: " + this.jsonString.length() + " chars");
    	// A body that is not a JSON object is logged and null is returned, so callers must check
    	// for null as well as catch the thrown exceptions.
    	JSONObject jObject = null;
		try {
			jObject = new JSONObject(this.jsonString);
	        logger.debug("  jObject: " + jObject.length() + " keys");
		} catch (JSONException e) {
	        logger.debug("  jsonException: " + e.getMessage());
			if (logger.isTraceEnabled()) {
				logger.trace("getAccessToken: " + e);
			}
			else {
				logger.error("getAccessToken exception: " + e.getMessage());
			}
		}
		return jObject;
	}
	
	/**
	 * Must be called before refreshAccessToken, which sends this value as the refresh_token field.
	 */
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	
	@Override
	public JSONObject refreshAccessToken() throws IOException,
			IllegalArgumentException, ClientProtocolException {
		HttpURLConnection post = getHttpURLConnection(this.url, "POST");
	    // args here holds client_id, grant_type and refresh_token, so a later signature covers
	    // those three, while the form body below carries only grant_type and refresh_token.
	    this.args.clear();
        this.args.put("client_id", this.apiKey);
        this.args.put("grant_type", "refresh_token");
        this.args.put("refresh_token", refreshToken);
        logger.debug("attempt refreshAccessToken()");
        final List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        urlParameters.add(new BasicNameValuePair("grant_type", "refresh_token"));
        urlParameters.add(new BasicNameValuePair("refresh_token", refreshToken));
        String params = "";
        try {
        	params = getQuery(urlParameters);
		} catch (UnsupportedEncodingException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("getAccessToken: " + e);
			}
			else {
				logger.error("getAccessToken exception: " + e.getMessage());
			}
			throw new IllegalArgumentException("Unsupported url parameters");
		}
        
       	post.setDoOutput(true);
	    post.setFixedLengthStreamingMode(params.getBytes().length);
	    DataOutputStream wr = new DataOutputStream(post.getOutputStream());
	    wr.writeBytes(params);
	    wr.flush();
	    wr.close();
        
        // Status handling mirrors getAccessToken: 5xx becomes IOException, any other non-2xx
        // becomes IllegalArgumentException, both with the numeric code as message; a parse failure
        // below likewise yields null.
        int statusCode = post.getResponseCode();
        logger.debug("getAccessToken: statusCode " + statusCode);
		if (statusCode / 100 != 2) {
			if (statusCode / 100 == 5) {
                logger.error("response connection error" + statusCode + "): " + post.getResponseMessage());
                post.disconnect();
                throw new IOException(String.valueOf(statusCode));
			}
            logger.error("response error(" + statusCode + "): " + post.getResponseMessage());
            post.disconnect();
            throw new IllegalArgumentException(String.valueOf(statusCode));

 		}
        InputStream is = post.getInputStream();
        this.jsonString = getResult(is);
        logger.debug("getAccessToken: json " + this.jsonString.length() + " chars");
		is.close();

    	JSONObject jObject = null;
		try {
			jObject = new JSONObject(this.jsonString);
	        logger.debug("refreshAccessToken: " + jObject.length() + " keys");
		} catch (JSONException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("refreshAccessToken: ", e);
			}
			else {
				logger.error("refreshAccessToken exception: " + e.getMessage());
			}
		}
		return jObject;
	}

	/**
	 * A null stream yields the text "Invalid response", which callers then fail to parse and turn
	 * into null. readLine drops line terminators, so a multi-line body comes back joined without
	 * separators; an IOException mid-read is logged and whatever was read so far is returned.
	 */
	public String getResult(InputStream response) {
		if (response == null) {
			return "Invalid response";
		}
		StringBuffer result = new StringBuffer();

		try {
	        BufferedReader rd = new BufferedReader(new InputStreamReader(response));
	        String line = "";
	        while ((line = rd.readLine()) != null) {
	            result.append(line);
	        }
	        rd.close();
		} catch (IOException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("getResult: ", e);
			}
			else {
				logger.error("getResult exception: " + e.getMessage());
			}
		}
	    return result.toString();
	}

    /**
     * Appends each key directly followed by its value in sorted key order and hashes the secret
     * prefixed to that text; secret s with args {client_id=k, grant_type=refresh_token,
     * refresh_token=r} hashes "sclient_idkgrant_typerefresh_tokenrefresh_tokenr". With args empty,
     * only the secret is hashed.
     */
    public String generateSignature() {
        String data = "";
        for (Map.Entry<String, String> entry : args.entrySet()) {
            data += entry.getKey() + entry.getValue();
        }
        String md5String = this.apiSecret + data;

        this.apiSig = md5(md5String);
        return this.apiSig;
    }

    /**
     * Hashes the UTF-8 bytes of input and renders the 16-byte digest as 32 lowercase hex digits;
     * both checked exceptions are rethrown unchecked, since a standard Java platform must provide
     * MD5 and UTF-8.
     */
    public String md5(String input) {
        byte[] hash;
		String USE_ENCODING = "UTF-8";
        try {
            hash = MessageDigest.getInstance("MD5").digest(
                    input.getBytes(USE_ENCODING));
    	} catch (NoSuchAlgorithmException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("md5: ", e);
			}
			else {
				logger.error("md5 exception: " + e.getMessage());
			}
            throw new RuntimeException("MD5 should be supported.", e);
        } catch (UnsupportedEncodingException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("md5: ", e);
			}
			else {
				logger.error("md5 exception: " + e.getMessage());
			}
            throw new RuntimeException(USE_ENCODING + " should be supported.", e);
        }
        final StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking turns the signed byte into 0 to 255, so byte -1 becomes 255 and prints as
            // ff; values below 16, such as 10, get a leading zero and print as 0a.
            final int i = (b & 0xFF);
            if (i < 0x10)
                hex.append('0');
            hex.append(Integer.toHexString(i));
        }
        return hex.toString();
    }

}
