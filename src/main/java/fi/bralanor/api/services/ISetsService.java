package fi.bralanor.api.services;

import fi.bralanor.api.domain.SearchParams;
import fi.bralanor.api.responses.ISyveRioApiResponse;

import java.util.List;

/**
 * Defines the API methods for the Sets API.
 *
 */
public interface ISetsService extends ISyveRioSubService
{

    /**
     * Create a new smartview given the json specification
     * 
     * @param name Required field. Smartview name, not unique.
     * @param options Required field.
     *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse createSmartview(String name, SearchParams options);

    /**
     * Rename a set (folder or smartview)
     *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse rename(Long setId, String name);

    /**
     * Rename a tag
     *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse renameTag(Long tagId, String name);

    /**
     * Share smartview with specified email address
     *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse shareSmartview(Long setId, String type, String message, List<String> email);

    /**
     * Update set properties
     *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse update(Long setId, Long parentId, String type, String description, Long copyFromId
    		, Boolean includeKvs, String orderBy);

}
