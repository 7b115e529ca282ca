package fi.bralanor.api.services;

import fi.bralanor.api.responses.ISyveRioApiResponse;

/**
 * Defines the Test API calls.
 * 
 *
 */
public interface ITestService extends ISyveRioSubService
{
    /**
     * Get a response from the Service
	 * 
	 * @param echoString Required parameter.
	 * @param echoNumber Required parameter.
	 *
     * @return Returns a success response.
	 */
    public ISyveRioApiResponse echo(String echoString, Double echoNumber);
    
}
