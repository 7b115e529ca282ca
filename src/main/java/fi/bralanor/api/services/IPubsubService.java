package fi.bralanor.api.services;

import fi.bralanor.api.domain.PubsubToken;
import fi.bralanor.api.responses.ISyveRioApiResponse;

/**
 * Defines the Pub Sub API calls.
 * 
 *
 */
public interface IPubsubService extends ISyveRioSubService
{
    /**
     * Check a given subscription token for validity
     * @param userId Required parameter.
     * @param token Required parameter.
     *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse checkToken(Long userId, String token);

    /**
     * Request a pubsub subscription token
     *
     * @return Returns a subscription token.
     */
    public PubsubToken get();

}
