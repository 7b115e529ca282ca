package fi.bralanor.api.services;

/**
 * Interface for the Photo Download API calls.
 *
 */
public interface IDownloadService extends ISyveRioSubService
{

}
