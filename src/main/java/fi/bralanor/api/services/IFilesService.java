package fi.bralanor.api.services;

import fi.bralanor.api.domain.CloudFileMeta;
import fi.bralanor.api.domain.FileInfo;
import fi.bralanor.api.domain.Tag;
import fi.bralanor.api.responses.ISyveRioApiResponse;

import org.json.JSONObject;

/**
 * Defines the Files API calls.
 *
 */
public interface IFilesService extends ISyveRioSubService
{
	/**
	 * Add tag(s) to files
	 * @param fileIds Required field. File's ID(s). Commas to separate.
	 * @param tags Required field. Tag(s) name. Commas to separate.
	 *
     * @return Returns a success response.
	 */
    public ISyveRioApiResponse addTags(String fileIds, String tags);

    /**
     * Create a new tag for then tagged to files
     * @param name Optional field
	 *
     * @return Returns a tag
     */
    public Tag createTag(String name);
    
    /**
     * Crop a file
     * @param fileId Required field. File's ID.
	 * @param options Another {@link JSONObject} with the given property
	 * 				  <ul>
	 *                <li>left - x1</li>
	 *                <li>top - y1</li>
	 *                <li>right - x2</li>
	 *                <li>bottom - y2</li>
	 *                </ul>
	 *
     * @return Returns a file object
     */
    public FileInfo crop(Long fileId, JSONObject options);
    
    /**
     * Delete a file
     * @param fileId Required field. File's ID.
     *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse delete(Long fileId);

    /**
     * Delete a tag for an image
     * @param fileId Required field. File's ID.
     * @param tagId Required field. Tag's ID.
	 *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse deleteTag(Long fileId, Long tagId);
    
    /**
     * Favorite a file
     * @param fileId Required field. File's ID.
     *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse favorite(Long fileId);
    
    /**
     * Get a file
     * @param fileId Required field. File's ID.
     *
     * @return Returns a cloud file
     */
    public CloudFileMeta getFile(Long fileId);
    
    /**
     * Revert a file
     * @param fileId Required field. File's ID.
     *
     * @return Returns a file object
     */
    public FileInfo revert(Long fileId);
    
    /**
     * Rotate a file
     * @param fileId Required field. File's ID.
	 * @param options Another {@link JSONObject} with the given property
	 * 				  <ul>
	 *                <li>rotateDegrees -90 = CCW 90 | 90 = CW 90</li>
	 *                <li>flipH * true | false | undefined</li>
	 *                <li>flipV * true | false | undefined</li>
	 *                </ul>
	 *
     * @return Returns a file object
     */
    public FileInfo rotate(Long fileId, JSONObject options);
    
    /**
     * Tag an image
     * @param fileId Required field. File's ID.
     * @param tagId Required field. Tag's ID.
	 *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse tag(Long fileId,Long tagId);

    /**
     * UnFavorite a file
     * @param fileId Required field. File's ID.
	 *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse unfavorite(Long fileId);
    
    /**
     * Update file meta-information
     * @param fileId Required field. File's ID.
	 * @param data Another {@link JSONObject} with the given property
	 * 				  <ul>
	 *                <li>latitude</li>
	 *                <li>longitude</li>
	 *                <li>description</li>
	 *                </ul>
	 *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse update(Long fileId, JSONObject data);

    /**
     * add a file description
     * @param fileId Required field. File's ID.
     * @param description Required field. new nodes description
     *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse updateDescription(Long fileId, String description);
}
