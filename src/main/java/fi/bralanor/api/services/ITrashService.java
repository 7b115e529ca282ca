package fi.bralanor.api.services;

import fi.bralanor.api.responses.ISyveRioApiResponse;

/**
 * Defines the API methods for the Trash API.
 *
 */
public interface ITrashService extends ISyveRioSubService
{
	/**
	 * Empty the trash
	 *
     * @return Returns a success response.
	 */
    public ISyveRioApiResponse empty();
	
	/**
	 * Restore collection/trash
	 *
     * @return Returns a success response.
	 */
    public ISyveRioApiResponse restore();
    
    /**
	 * Restore a file in trash
	 *
	 * @param fileId the id of the file to be restored.
	 * 
     * @return Returns a success response.
	 */
    public ISyveRioApiResponse restore(long fileId);
}
