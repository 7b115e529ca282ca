/*
 * Pairs IProfilesService with JsonService's inherited request and response handling, adding
 * nothing.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.services.IProfilesService;

public class JsonProfilesService extends JsonService implements
		IProfilesService {

}
