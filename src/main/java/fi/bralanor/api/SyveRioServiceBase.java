/*
 * Holds the state shared by the API client. This includes option-driven URL lookup, a table of
 * methods that need no login, a table of supported locales, credentials keyed by auth id with one
 * marked current, and device details. checkForReauth renews the current credential's tokens, first
 * by a refresh-token exchange and, failing that, by tryReauth, which refreshes or logs in again
 * through the subclass's getAuthService. New tokens are written back into the credential. After a
 * refresh they are reported to the credential's listener; after a re-login they go to the token
 * listener.
 */
package fi.bralanor.api;

import fi.bralanor.api.domain.AccessToken;
import fi.bralanor.api.responses.SyveRioAuthResponse;
import fi.bralanor.api.services.IAuthService;
import fi.bralanor.api.util.SyveRioApiConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SyveRioServiceBase implements ISyveRioServiceBase {

    /**
     * Every subclass logs under SyveRioService's name.
     */
    protected final Logger logger = LoggerFactory.getLogger(SyveRioService.class);
    /**
     * initialize and setApiOptions replace this map as a whole rather than merging into it. The
     * URL lookups fall back to their defaults when it is null.
     */
    private Map<String, String> apiOptions = new HashMap<String, String>();
    /**
     * Starts empty and nothing here adds to it, so isUnrecoverableError returns false until
     * setUnrecoverableErrorCodes supplies codes or the set returned by getUnrecoverableErrorCodes
     * is filled.
     */
    private Set<Integer> unrecoverableErrorCodes = new HashSet<Integer>();
    private Map<String, Boolean> unauthenticatedApiMethods = new HashMap<String, Boolean>();
    private Map<String, Boolean> supportedLocales = new HashMap<String, Boolean>();
    /**
     * Keyed by each credential's getAuthId(); adding a second credential with the same id replaces
     * the first.
     */
    private Map<String, SyveRioCredential> credentials = new HashMap<String, SyveRioCredential>();
    private SyveRioCredential currentCredential;
    private String responseFormat = "json";
    private boolean valid = true;
    private String deviceMACAddress = null;
    private long deviceType = 3;
    /**
     * Package-private; checkForReauth calls it only after the re-login path, never after a
     * successful refresh.
     */
    TokenRefreshListener tokenListener;

    public SyveRioServiceBase() {
    }

    public SyveRioServiceBase(final Map<String, String> apiOptions) {
        initialize(apiOptions);
    }

    /**
     * err must be non-null. Its code is boxed and looked up, so a code of 401 counts as
     * unrecoverable only if the set holds 401.
     */
    @Override
    public boolean isUnrecoverableError(SyveRioApiError err) {
        return getUnrecoverableErrorCodes().contains(err.getErrorCode());
    }

    /**
     * Adds entries to the existing tables instead of replacing them. A second call therefore
     * leaves the same keys set to true and keeps any entries added earlier.
     */
    @Override
    public void initialize(final Map<String, String> apiOptions) {
        setApiOptions(apiOptions);
        unauthenticatedApiMethods.put("/auth/login", true);
        unauthenticatedApiMethods.put("/account/request_password_reset", true);
        unauthenticatedApiMethods.put("/account/add", true);
        unauthenticatedApiMethods.put("/download/get", true);
        unauthenticatedApiMethods.put("/test/echo", true);

        supportedLocales.put("af_AF", true);
        supportedLocales.put("en_US", true);
        supportedLocales.put("en_GB", true);
        supportedLocales.put("fr_CA", true);
        supportedLocales.put("fr_FR", true);
        supportedLocales.put("de_DE", true);
        supportedLocales.put("ja_JP", true);
        supportedLocales.put("es_ES", true);
        supportedLocales.put("it_IT", true);
        supportedLocales.put("ko_KR", true);
        supportedLocales.put("zn_rCN", true);
        supportedLocales.put("zn_rTW", true);
    }

    @Override
    public void setTokenRefreshListener(TokenRefreshListener listener) {
        tokenListener = listener;
    }

    /**
     * A null id leaves the current credential unchanged. An id missing from the map sets it to
     * null, after which tryReauth throws IllegalArgumentException.
     */
    @Override
    public void setCurrentCredential(String credential) {
        if (credential != null) {
            currentCredential = credentials.get(credential);
        }
    }

    @Override
    public SyveRioCredential getCurrentCredential() {
        return currentCredential;
    }

    /**
     * Stores the credential under its auth id and makes it current. If getAuthId() is null, the
     * credential is stored under the null key, but setCurrentCredential ignores null, so the
     * previous current credential stays.
     */
    @Override
    public void addCredential(final SyveRioCredential credential, final boolean isCurrent) {
        credentials.put(credential.getAuthId(), credential);
        setCurrentCredential(credential.getAuthId());
    }

    /**
     * Clears only the auth tokens and keeps the refresh tokens. The next checkForReauth then skips
     * its first refresh attempt, which needs both tokens, and tryReauth still refreshes with the
     * kept token before logging in.
     */
    @Override
    public void removeAllAuthTokens() {
        for (String key : credentials.keySet()) {
            credentials.get(key).setAuthToken(null);
        }
    }

    @Override
    public void setDeviceMACAddress(String deviceMACAddress) {
        this.deviceMACAddress = deviceMACAddress;
    }

    @Override
    public String getDeviceMACAddress() {
        return deviceMACAddress;
    }

    @Override
    public void setDeviceType(long deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public long getDeviceType() {
        return deviceType;
    }

    /**
     * With both tokens present and a refresh that succeeds, the credential gets the new pair, its
     * listener hears of it, and the refresh response is returned. With no credential, a missing
     * token or a failed refresh, control falls through to tryReauth, which throws
     * IllegalArgumentException if there is no current credential.
     */
    @Override
    public SyveRioAuthResponse checkForReauth() {
        SyveRioAuthResponse authResponse = null;
        SyveRioCredential credential = getCurrentCredential();
        if (credential != null && credential.getRefreshToken() != null && credential.getAuthToken() != null) {
            logger.debug("Attempt to refresh the auth token");
            authResponse = tryRefresh();
            // tryRefresh always returns a new response object, so hasError can be read without a
            // null check.
            if (!authResponse.hasError()) {
                credential.setAuthToken(authResponse.getAuthToken());
                credential.setRefreshToken(authResponse.getRefreshToken());
                if (logger.isDebugEnabled()) logger.debug("Refresh successful");
                if (credential.credListener != null) {
                    credential.credListener.onCredChange(authResponse.getAuthToken());
                }
                return authResponse;
            }
        }

        if (logger.isDebugEnabled()) logger.debug("Try re-logging in to get new auth token");
        authResponse = tryReauth();

        // The current credential is read again instead of reusing the earlier local, so the tokens
        // go to whichever credential is current after tryReauth. They are copied without checking
        // hasError, and tokenListener is told either way.
        credential = getCurrentCredential();
        if (credential != null) {
            credential.setAuthToken(authResponse.getAuthToken());
            credential.setRefreshToken(authResponse.getRefreshToken());

            if (tokenListener != null) tokenListener.updateTokens(authResponse.getAuthToken(),
                    authResponse.getRefreshToken());
        }

        return authResponse;
    }

    /**
     * Synchronized on this instance, like tryRefresh, so the two never overlap on one service;
     * checkForReauth itself is not synchronized. It uses the refresh token first and logs in with
     * id and key if that token is absent or the refresh reports an error. After a failed
     * tryRefresh, this repeats the refresh once before logging in.
     */
    private synchronized SyveRioAuthResponse tryReauth() {
        if (logger.isDebugEnabled())
            logger.debug("An API request resulted in an auth failure. Trying to automatically " + "reauthenticate.");
        SyveRioAuthResponse authResponse = new SyveRioAuthResponse();
        SyveRioCredential credential = getCurrentCredential();
        if (credential == null) {
            throw new IllegalArgumentException("No Eye-Fi Credential");
        }

        AccessToken token = null;
        if (credential.getRefreshToken() != null) {
            token = getAuthService().refresh(credential.getRefreshToken());
            if (token.hasError()) {
                token = getAuthService().login(credential.getAuthId(), credential.getAuthKey());
            }
        }
        else {
            token = getAuthService().login(credential.getAuthId(), credential.getAuthKey());
        }

        authResponse.setAuthToken(token.getAccessToken());
        authResponse.setRefreshToken(token.getRefreshToken());
        authResponse.setError(token.getError());

        return authResponse;
    }

    /**
     * Expects a refresh token; checkForReauth calls it only when the current credential has one.
     */
    private synchronized SyveRioAuthResponse tryRefresh() {
        if (logger.isDebugEnabled())
            logger.debug("An API request resulted in an auth failure. Trying to automatically " + "reauthenticate.");
        SyveRioAuthResponse authResponse = new SyveRioAuthResponse();
        SyveRioCredential credential = getCurrentCredential();
        if (credential == null) {
            throw new IllegalArgumentException("No Eye-Fi Credential");
        }

        AccessToken token = getAuthService().refresh(credential.getRefreshToken());
        authResponse.setAuthToken(token.getAccessToken());
        authResponse.setRefreshToken(token.getRefreshToken());
        authResponse.setError(token.getError());

        return authResponse;
    }

    /**
     * Only logs. A null error is ignored, and no state changes.
     */
    @Override
    public void onAutomaticReauthFailure(SyveRioApiError error) {
        if (logger.isDebugEnabled()) {
            if (error != null) logger.debug("onAutomaticReauthFailure", error);
        }
    }

    /**
     * Returns the api_url option when set, else the default constant. determineV3ApiUrl reads the
     * same key and default, so both return the same URL.
     */
    @Override
    public String determineApiUrl() {
        String apiUrl = SyveRioApiConstants.SYVERIO_V3_API_DEFAULT_URL;
        if (apiOptions != null) {
            if (apiOptions.get("api_url") != null) {
                apiUrl = apiOptions.get("api_url");
            }
        }

        return apiUrl;
    }

    @Override
    public String determineV3ApiOAuthUrl() {
        String apiUrl = SyveRioApiConstants.SYVERIO_V3_API_DEFAULT_OAUTH_URL;
        if (apiOptions != null) {
            if (apiOptions.get("api_oauth_url") != null) {
                apiUrl = apiOptions.get("api_oauth_url");
            }
        }

        return apiUrl;
    }

    @Override
    public String determineV3ApiUrl() {
        String apiUrl = SyveRioApiConstants.SYVERIO_V3_API_DEFAULT_URL;
        if (apiOptions != null) {
            if (apiOptions.get("api_url") != null) {
                apiUrl = apiOptions.get("api_url");
            }
        }

        return apiUrl;
    }

    @Override
    public String determineBulkApiUrl() {
        String apiUrl = SyveRioApiConstants.SYVERIO_V3_API_DEFAULT_BULK_URL;
        if (apiOptions != null) {
            if (apiOptions.get("api_bulk_url") != null) {
                apiUrl = apiOptions.get("api_bulk_url");
            }
        }

        return apiUrl;
    }

    @Override
    public Map<String, String> getApiOptions() {
        return apiOptions;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to it affect the URL lookups
     * and any clone that shares it.
     */
    public void setApiOptions(Map<String, String> apiOptions) {
        this.apiOptions = apiOptions;
    }

    public interface TokenRefreshListener {
        void updateTokens(String authToken, String refreshToken);
    }

    /**
     * Returns the live set, so adding codes to it changes what isUnrecoverableError reports.
     */
    public Set<Integer> getUnrecoverableErrorCodes() {
        return unrecoverableErrorCodes;
    }

    public void setUnrecoverableErrorCodes(Set<Integer> unrecoverableErrorCodes) {
        this.unrecoverableErrorCodes = unrecoverableErrorCodes;
    }

    @Override
    public Map<String, Boolean> getUnauthenticatedApiMethods() {
        return unauthenticatedApiMethods;
    }

    @Override
    public void setUnauthenticatedApiMethods(Map<String, Boolean> unauthenticatedApiMethods) {
        this.unauthenticatedApiMethods = unauthenticatedApiMethods;
    }

    @Override
    public Map<String, Boolean> getSupportedLocales() {
        return supportedLocales;
    }

    @Override
    public void setSupportedLocales(Map<String, Boolean> supportedLocales) {
        this.supportedLocales = supportedLocales;
    }

    @Override
    public String getResponseFormat() {
        return responseFormat;
    }

    @Override
    public void setResponseFormat(String responseFormat) {
        this.responseFormat = responseFormat;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public Map<String, SyveRioCredential> getCredentials() {
        return credentials;
    }

    @Override
    public void setCredentials(Map<String, SyveRioCredential> credentials) {
        this.credentials = credentials;
    }

    /**
     * Must return a non-null service whenever tryReauth or tryRefresh runs, since both call it for
     * every refresh and login.
     */
    public abstract IAuthService getAuthService();
}
