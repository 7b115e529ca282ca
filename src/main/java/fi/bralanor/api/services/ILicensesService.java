/*
 * Declares no methods of its own beyond those inherited from ISyveRioSubService.
 */
package fi.bralanor.api.services;

public interface ILicensesService extends ISyveRioSubService
{
    
}
