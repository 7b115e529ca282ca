/*
 * Pairs ILicensesService with JsonService's inherited request and response handling, adding
 * nothing.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.services.ILicensesService;

public class JsonLicensesService extends JsonService implements
		ILicensesService {

}
