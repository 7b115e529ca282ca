package fi.bralanor.api.services.json;

import fi.bralanor.api.services.IDownloadService;

/**
 * Download service.
 */
public class JsonDownloadService extends JsonService implements IDownloadService {

}
