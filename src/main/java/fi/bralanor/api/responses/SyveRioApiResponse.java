/*
 * Stores one error per API response; hasError only checks that field, so passing null to setError
 * clears the error.
 */
package fi.bralanor.api.responses;

import fi.bralanor.api.SyveRioApiError;

/**
 * Root of the response handlers.
 * 
 */
public class SyveRioApiResponse implements ISyveRioApiResponse
{
    /**
     * Null until setError is called, so new responses report no error.
     */
    private SyveRioApiError error = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public SyveRioApiError getError()
    {
        return error;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setError(SyveRioApiError error)
    {
        this.error = error;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasError()
    {
        return (error != null);
    }
}
