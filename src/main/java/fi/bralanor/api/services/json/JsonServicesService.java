/*
 * Pairs IServicesService with JsonService's inherited request and response handling, adding
 * nothing.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.services.IServicesService;

public class JsonServicesService extends JsonService implements
		IServicesService {

}
