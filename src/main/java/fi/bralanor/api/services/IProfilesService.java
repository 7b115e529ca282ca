package fi.bralanor.api.services;

/**
 * Defines the API methods for the Profiles API.
 * 
 *
 */
public interface IProfilesService extends ISyveRioSubService
{

	
	
}
