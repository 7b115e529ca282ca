package fi.bralanor.api.services;

import fi.bralanor.api.domain.AccessToken;
import fi.bralanor.api.responses.ISyveRioApiResponse;

/**
 * Defines the methods for Authentication API.
 *
 */
public interface IAuthService extends ISyveRioSubService
{
    /**
     * Logs client in and provides the auth and refresh tokens for it. This method can be used
     * instead of individual login methods.
     * 
     * @param login the Eye-Fi Cloud username.
     * @param password the Eye-Fi Cloud password.
     * @param cardId the serial number of your camera. This is only required if you want to get a MAC address-restricted token.
     * @param macAddress MAC address of your camera. This is only required if you want to get a MAC address-limited token.
     *
     * @return an {@link AccessToken} containing a valid AuthToken and refresh token for use in further connections with the API.
     */
    public AccessToken login(String login, String password, String cardId, Long macAddress);

    /**
     * Logs client in and provides the auth and refresh tokens for it based on the given username and password.
     * This method can be used instead of individual login methods.
     * 
     * @param login the Eye-Fi Cloud username.
     * @param password the Eye-Fi Cloud password
     *
     * @return an {@link AccessToken} containing a valid AuthToken and refresh token for use in further connections with the API.
     */
    public AccessToken login(String login, String password);

    /**
     * Invalidates an authentication token.
     *
     * @return The response title, description and state of the API call.
     */
    public ISyveRioApiResponse logout();

    /**
     * Refresh an Authentication token and generate a new refresh token.
     *
     * @param refreshToken refresh token used to obtain the new tokens.
     *
     * @return an {@link AccessToken} containing the new AuthToken and refresh token.
     */
    public AccessToken refresh(String refreshToken);

}
