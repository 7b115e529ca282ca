/*
 * Declares the base service contract: credential storage and selection, locale and
 * unauthenticated-method tables, device identity, response format, API URL selection and automatic
 * reauthentication hooks. The four determine methods return base URLs as strings, and initialize
 * takes a string-to-string configuration map.
 */
package fi.bralanor.api;

import fi.bralanor.api.responses.SyveRioAuthResponse;

import java.util.Map;

public interface ISyveRioServiceBase {
	/**
	 * Fields in an interface are implicitly static and final, so this locale string is one
	 * constant shared by every implementation.
	 */
	public final String DEFAULT_LOCALE = "en_US";
	public void onAutomaticReauthFailure(SyveRioApiError error);
	public boolean isUnrecoverableError(SyveRioApiError apierror);
	public SyveRioAuthResponse checkForReauth();
	/**
	 * Credentials are kept in a map keyed by string, and setCurrentCredential picks one by
	 * username.
	 */
	public Map<String, SyveRioCredential> getCredentials();
	public SyveRioCredential getCurrentCredential();
	public void setCredentials(Map<String, SyveRioCredential> credentials);
	public void setCurrentCredential(String username);
	public void addCredential(SyveRioCredential credential, boolean storeUserPass);
	public Map<String, Boolean> getSupportedLocales();
	public void setSupportedLocales(Map<String, Boolean> supportedLocales);
    public Map<String, Boolean> getUnauthenticatedApiMethods();
    public void setUnauthenticatedApiMethods(Map<String, Boolean> unauthenticatedApiMethods);
	public Map<String, String> getApiOptions();
	public String getDeviceMACAddress();
	public void setDeviceMACAddress(String deviceMACAddress);
	public long getDeviceType();
	public void setDeviceType(long deviceType);
	public String getResponseFormat();
	public void setResponseFormat(String format);
	public String determineApiUrl();
	public String determineBulkApiUrl();
	public String determineV3ApiUrl();
	public String determineV3ApiOAuthUrl();
	public void setValid(boolean isValid);
	public boolean isValid();
	public void initialize(Map<String, String> config);
	public void removeAllAuthTokens();
	/**
	 * The listener type is nested in SyveRioServiceBase, so implementations are tied to that class.
	 */
	public void setTokenRefreshListener(SyveRioServiceBase.TokenRefreshListener tokenRefreshListener);
}
