package fi.bralanor.api.responses;

import fi.bralanor.api.SyveRioApiError;

/**
 * Response handler for the {@link SyveRioService} API requests.
 * 
 */
public interface ISyveRioApiResponse
{
    /**
     * Returns any Error object that was returned as part of the Response. See also
     * {@link #hasError()}
     * 
     * @return Returns an error if one was set. Null otherwise.
     */
    public SyveRioApiError getError();

    /**
     * Returns true if the response contains an Error.
     * 
     * @return True, an error has occurred. Otherwise false.
     */
    public boolean hasError();

    /**
     * Set the error object for the response.
     * 
     * @param error Error to be set.
     */
    public void setError(SyveRioApiError error);
}
