package fi.bralanor.api.services;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.commons.SyveRioDigestUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for Api Services the underlying functionality.
 * 
 */
public abstract class AbstractService implements ISyveRioSubService
{
    /**
     * Set through setSyveRioService; every helper below dereferences it, so it must be set before
     * any request is built.
     */
    private ISyveRioService           syveRioService;

    private final Logger            logger = LoggerFactory.getLogger(AbstractService.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public ISyveRioService getSyveRioService()
    {
        return syveRioService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthToken()
    {
        return getSyveRioService().getCurrentCredential().getAuthToken();
    }

    /**
     * Returns the refresh token of the current credential.
     * 
     * @return the refresh token.
     */
    public String getRefreshToken() {
        return getSyveRioService().getCurrentCredential().getRefreshToken();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSyveRioService(ISyveRioService syveRioService)
    {
        this.syveRioService = syveRioService;
    }

    /**
     * Helper method to add a set of default options to a given options Map.
     * 
     * @param options Options map where the defaults are added.
     */
    protected void addDefaultOptions(Map<String, String> options)
    {
        options.put("_api_key", getSyveRioService().getApiOptions().get("api_key"));

        // The auth token is added only for methods not listed as unauthenticated, and only when a
        // credential exists.
        if ((getSyveRioService() != null) && !getSyveRioService().getUnauthenticatedApiMethods().containsKey(options.get("_method")) && (getSyveRioService().getCurrentCredential() != null))
        {
            options.put("_auth_token", getSyveRioService().getCurrentCredential().getAuthToken());
        }
        options.put("_format", getSyveRioService().getResponseFormat());
        // The signature must stay the last entry added: it covers every option present at this
        // point, so later additions go unsigned.
        options.put("_locale", determineLocale());

        // Adds the General API Signature
        options.put("_api_sig", calculateApiSignature(options));

    }

    /**
     * Helper method to add the default options used by the v3 API, which only consist of the
     * locale.
     * 
     * @param options Options map where the defaults are added
     */
    protected void addDefaultOptionsV3(Map<String, String> options)
    {
        // Unlike addDefaultOptions, no API key, auth token or signature is added for v3 requests.
        options.put("_locale", determineLocale());

    }

    /**
     * Calculates the MD5 Signature required in each API request from the API secret followed by
     * the sorted key/value pairs of the options.
     * 
     * @param options Complete options Map being used for the request.
     * @return Calculated signature for the request.
     */
    protected String calculateApiSignature(Map<String, String> options)
    {
        // Example: secret "s" with options {_format=json, _api_key=k} hashes
        // "s_api_keyk_formatjson"; a null value appends as "null".
        StringBuffer sb = new StringBuffer();
        sb.append(getSyveRioService().getApiOptions().get("api_secret"));

        // Sort the keys of the options Map
        TreeSet<String> sortedKeys = new TreeSet<String>(options.keySet());

        // Remove API Signature and Methods parameters
        sortedKeys.remove("_api_sig");
        // Removing _api_sig lets a map that already holds a signature be signed again with the
        // same result.
        sortedKeys.remove("_method");

        // Append key/value pairs to the signature
        for (String key : sortedKeys)
        {
            sb.append(key);
            sb.append(options.get(key));
        }

        return SyveRioDigestUtils.md5Hex(sb.toString());
    }

    /**
     * Determines the locale for the request. If a locale was set in the API options, it will use
     * that, else it will default to the locale of the JVM. Unsupported locales are mapped to a
     * supported one where possible, otherwise "en_US" is used.
     *
     * @return Locale for the request.
     */
    private String determineLocale()
    {
        // The JVM default is used only when the API options hold no "locale" key.
        String locale = Locale.getDefault().toString();

        if (getSyveRioService().getApiOptions().containsKey("locale"))
        {
            locale = getSyveRioService().getApiOptions().get("locale");
        }

        // Unsupported values map case-insensitively: "FR_ch" becomes "fr_FR", "ja" becomes
        // "ja_JP". The mapped result is not checked against the supported list again.
        if (!getSyveRioService().getSupportedLocales().containsKey(locale))
        {
            String tmpLocale = locale;

            if (locale.equalsIgnoreCase("en"))
            {
                locale = "en_US";
            }
            else if (locale.equalsIgnoreCase("fr_ch") || locale.equalsIgnoreCase("fr"))
            {
                locale = "fr_FR";
            }
            else if (locale.equalsIgnoreCase("de_ch") || locale.equalsIgnoreCase("de"))
            {
                locale = "de_DE";
            }
            else if (locale.equalsIgnoreCase("ja"))
            {
                locale = "ja_JP";
            }

            // No mapping applied, so the value is blanked and falls back to en_US below; e.g. an
            // unsupported "es_ES" gives "en_US".
            if (tmpLocale.equalsIgnoreCase(locale))
            {
                locale = "";
            }
        }

        // Also catches an empty "locale" option.
        if ("".equals(locale))
        {
            locale = "en_US";
        }

        return locale;
    }

    /**
     * Digests the extra error conditions in case no response was received or the client has been
     * invalidated.
     * 
     * @param syveRioApiResponse {@link ISyveRioApiResponse} that cant be processed.
     */
    protected void digestInvalidResponse(ISyveRioApiResponse syveRioApiResponse)
    {
        // An error already set by the caller is kept; the 500 default is added only when none
        // exists.
        if (!syveRioApiResponse.hasError())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("digestInvalidResponse", "Empty response from the API " + "server. Setting default 500 error in the API response");
            }

            SyveRioApiError error = new SyveRioApiError(500, "Empty response from API server.");
            syveRioApiResponse.setError(error);
        }

        // Invalidity is only logged here; the response is not changed by it.
        if (!getSyveRioService().isValid() && logger.isDebugEnabled())
        {
            logger.debug("digestInvalidResponse", "API Client has been marked as invalid.");
        }
    }

    /**
     * Generates a response string that serves to invalidate the client in case there is an invalid
     * API token, API key or login name/password provided.
     * 
     * @return a JSON string that serves to invalidate the client.
     */
    protected abstract String generateAuthFailureResponse();

    /**
     * Generates a response string that serves to invalidate the client in case there is an invalid
     * API token, API key or login name/password provided.
     * 
     * @param errorCode Error code to pass into the Error object.
     *
     * @return a JSON string that serves to invalidate the client.
     */
    protected abstract String generateAuthFailureResponse(int errorCode);

    /**
     * Determines if the user has provided an invalid API key.
     * 
     * @param response Raw response string.
     * @return TRUE, if the user has providedan invalid API key, FALSE otherwise.
     */
    protected abstract boolean isInvalidAuthKeyResponse(String response);

    /**
     * Determines if the user has provided an invalid API token. Provides implementation that can be
     * used to normalise the exception responses between the REST and RPC implementations.
     * 
     * @param response Raw response from the service.
     * @return TRUE, if authorization issue was detected. FALSE, otherwise.
     */
    protected abstract boolean isInvalidAuthToken(String response);
}
