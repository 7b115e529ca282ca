/*
 * Gets OAuth access tokens either by password login or by exchanging a refresh token. Both paths
 * read the api_key and api_secret entries from the service's API options, fetch the OAuth URL and
 * a user-agent string, build a new SyveRioOAuth for that one call, and turn its exceptions into
 * numbered errors on the returned AccessToken. When a JSON reply comes back, access_token is
 * required and refresh_token is optional. The four-argument login passes straight to the
 * two-argument one, and logout sends nothing.
 */
package fi.bralanor.api.services.json;

import cz.msebera.android.httpclient.client.ClientProtocolException;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.domain.AccessToken;
import fi.bralanor.api.oauth.SyveRioOAuth;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.AbstractService;
import fi.bralanor.api.services.IAuthService;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication service.
 */
public class JsonAuthService extends JsonService implements IAuthService {
    /**
     * The logger is keyed to AbstractService rather than this class, so its output shows up under
     * that category.
     */
    private final Logger logger = LoggerFactory.getLogger(AbstractService.class);

    /**
     * Determines the user agent header.
     * 
     * @return version string.
     */
    private String determineUserAgentHeader() {
        // SYVERIO_CLIENT_VERSION overrides the default. Set to 2.1 it gives "Syverio Android Java
        // Client/2.1"; when absent, ".../0.1".
        String version = "0.1";
        // The options are read on every call rather than cached, and the key's presence is checked
        // before its value is used.
        return "Syverio Android Java Client/"+(getSyveRioService().getApiOptions().containsKey("SYVERIO_CLIENT_VERSION") ? getSyveRioService().getApiOptions().get("SYVERIO_CLIENT_VERSION") : version);
    }
    
    /**
     * Login with the given login and password.
     * @param login The user id.
     * @param password The user password.
     * @return The access token or an SyveRioApiError.
     */
    @Override
    public AccessToken login(String login, String password) {
        AccessToken at = new AccessToken();
        // The key and secret are passed on as given, including null when an entry is absent.
        Map<String, String> options = getSyveRioService().getApiOptions();
        String apikey = options.get("api_key");
        String apisecret = options.get("api_secret");
        String apioauthUrl = getSyveRioService().determineV3ApiOAuthUrl();
        String userAgent = determineUserAgentHeader();
        
        // Create SyveRioOAuth which contains logic to get and refresh access-tokens
        SyveRioOAuth oauth = new SyveRioOAuth(apikey, apisecret, apioauthUrl, userAgent);
        oauth.setUsername(login);
        oauth.setPassword(password);
        
        JSONObject jObject = null;
        try {
            // ClientProtocolException extends IOException, so its catch must stay ahead of the
            // IOException one or it would be unreachable. Each catch returns at once, so no
            // parsing runs after a failure; codes are 1001 for protocol errors, 8 for rejected
            // credentials and 500 for I/O.
            jObject = oauth.getAccessToken();
        } catch (ClientProtocolException cpe) {
            if(logger.isTraceEnabled()) {
                logger.trace("JsonAuthService", cpe);
            }
            logger.error("Access token: "+"Unknown error: "+cpe.getMessage());
            SyveRioApiError error = new SyveRioApiError(1001, cpe.getMessage());
            at.setError(error);
            return at;
        } catch (IllegalArgumentException iae) {
            if(logger.isTraceEnabled()) {
                logger.trace("JsonAuthService", iae);
            }
            logger.error("Access token: "+"Invalid login: "+iae.getMessage());
            SyveRioApiError error = new SyveRioApiError(8, iae.getMessage());
            at.setError(error);
            return at;
        } catch (IOException io) {
            if(logger.isTraceEnabled()) {
                logger.trace("JsonAuthService", io);
            }
            logger.error("Access token: "+"I/O error: "+io.getMessage());
            SyveRioApiError error = new SyveRioApiError(500, io.getMessage());
            at.setError(error);
            return at;
        }

        if (jObject != null) {
            try {
                // getString throws when the key is missing, which lands in the outer catch with
                // error 10002. An empty token takes the inner branch with the same code, and the
                // refresh token is still read afterwards.
                String atoken = jObject.getString("access_token");
                if (atoken == null || atoken.length() == 0) {
                    logger.error("No token: " + atoken);
                    SyveRioApiError error = new SyveRioApiError(10002, "Invalid json object.");
                    at.setError(error);
                } else {
                    if(logger.isTraceEnabled()) {
                        logger.trace("Access token received");
                    }
                    at.setAccessToken(atoken);
                }//if
                
                try {
                    // A missing refresh_token is only logged, so a login can succeed with an
                    // access token and no refresh token.
                    String refresh_token = jObject.getString("refresh_token");
                    at.setRefreshToken(refresh_token);
                } catch (JSONException ije) {
                    logger.error("Access token: not found in response");
                }
            } catch (JSONException je) {
                // The whole reply object is built into the log argument, which may include any
                // token fields it carries.
                logger.error("digestInvalidResponse", "Invalid json object: " + jObject);
                SyveRioApiError error = new SyveRioApiError(10002, "Invalid json object.");
                at.setError(error);
            }//try/catch
            
        } else {
            // A null reply with no exception is reported as 500 with an empty-response message.
            logger.error("digestInvalidResponse", "Failed to login");
            SyveRioApiError error = new SyveRioApiError(500, "Empty response from API server.");
            at.setError(error);
        }
                
        return at;
    }
    
    /**
     * Refresh the access token with the given refresh token.
     * @param refreshToken The refresh token.
     * @return The new access token or an SyveRioApiError.
     */
    @Override
    public AccessToken refresh(String refreshToken) {
        AccessToken at = new AccessToken();
        Map<String, String> options = getSyveRioService().getApiOptions();
        String apikey = options.get("api_key");
        String apisecret = options.get("api_secret");
        String apioauthUrl = getSyveRioService().determineV3ApiOAuthUrl();
        String userAgent = determineUserAgentHeader();
        
        // Create SyveRioOAuth which contains logic to get and refresh access-tokens
        SyveRioOAuth oauth = new SyveRioOAuth(apikey, apisecret, apioauthUrl, userAgent);
        // Only the refresh token is set here; no username or password is given to SyveRioOAuth on
        // this path.
        oauth.setRefreshToken(refreshToken);
        
        JSONObject jObject = null;
        try {
            // The catches mirror login with two differences: an IllegalArgumentException maps to
            // 12 instead of 8, and a protocol error is traced but not logged as an error.
            jObject = oauth.refreshAccessToken();
        } catch (ClientProtocolException cpe) {
            if(logger.isTraceEnabled()) {
                logger.trace("JsonAuthService", cpe);
            }
            SyveRioApiError error = new SyveRioApiError(1001, cpe.getMessage());
            at.setError(error);
            return at;
        } catch (IllegalArgumentException iae) {
            if(logger.isTraceEnabled()) {
                logger.trace("JsonAuthService", iae);
            }
            SyveRioApiError error = new SyveRioApiError(12, iae.getMessage());
            at.setError(error);
            return at;
        } catch (IOException io) {
            if(logger.isTraceEnabled()) {
                logger.trace("JsonAuthService", io);
            }
            logger.error("refresh: "+"I/O error: "+io.getMessage());
            SyveRioApiError error = new SyveRioApiError(500, io.getMessage());
            at.setError(error);
            return at;
        }

        if (jObject != null) {
            try {
                // The reply is parsed as in login, so a server that issues a fresh refresh token
                // has it stored on the result. If the server omits refresh_token, the returned
                // token has no refresh token even though the caller had one.
                String atoken = jObject.getString("access_token");
                if (atoken == null || atoken.length() == 0) {
                    logger.error("No token: " + atoken);
                    SyveRioApiError error = new SyveRioApiError(10002, "Invalid json object.");
                    at.setError(error);
                } else {
                    if(logger.isTraceEnabled()) {
                        logger.trace("Access token received");
                    }
                    at.setAccessToken(atoken);
                }//if
                
                try {
                    String refresh_token = jObject.getString("refresh_token");
                    at.setRefreshToken(refresh_token);
                } catch (JSONException ije) {
                    logger.error("refreshToken: not found in response");
                }
            } catch (JSONException je) {
                logger.error("digestInvalidResponse", "Invalid json object: " + jObject);
                SyveRioApiError error = new SyveRioApiError(10002, "Invalid json object.");
                at.setError(error);
            }//try/catch
            
        } else {
            logger.error("digestInvalidResponse: Failed to login");
            SyveRioApiError error = new SyveRioApiError(500, "Empty response from API server.");
            at.setError(error);
        }
                
        return at;
    }
    
    /**
     * Login with the given login and password; mac and type are ignored.
     * @param login
     * @param password
     * @param mac
     * @param type
     * @return The access token or an SyveRioApiError.
     */
    @Override
    public AccessToken login(String login, String password, String mac, Long type) {
        // mac and type are dropped, so both login overloads send the same request.
        return login(login, password);
    }

    /**
     * Logout of the api.
     * @return Success only.
     */
    @Override
    public ISyveRioApiResponse logout() {
        // No request is made and nothing is cleared; a new response object is returned without an
        // error being set.
        return new SyveRioApiResponse();
    }

}
