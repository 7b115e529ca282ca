package fi.bralanor.api.services;

/**
 * Interface for the Services API calls.
 * 
 *
 */
public interface IServicesService extends ISyveRioSubService
{

}
