/*
 * Holder of the token pair from a reauthentication; both start null and change only through the
 * setters, which store any value, null included.
 */
package fi.bralanor.api.responses;

/**
 * Result of a reauthentication (ISyveRioServiceBase.checkForReauth): the new tokens, or the error.
 */
public class SyveRioAuthResponse extends SyveRioApiResponse
{
    /**
     * Named authToken here, where AccessToken calls it the access token.
     */
    private String authToken;
    private String refreshToken;

    public SyveRioAuthResponse()
    {
    }

    public String getAuthToken()
    {
        return authToken;
    }

    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken)
    {
        this.refreshToken = refreshToken;
    }
}
