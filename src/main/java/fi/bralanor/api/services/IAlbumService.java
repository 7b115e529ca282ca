package fi.bralanor.api.services;

import fi.bralanor.api.domain.Album;
import fi.bralanor.api.domain.AlbumFileList;
import fi.bralanor.api.domain.AlbumList;
import fi.bralanor.api.domain.ShareUrl;
import fi.bralanor.api.responses.ISyveRioApiResponse;

import java.util.List;

/**
 * Defines the API methods for the Albums APIs.
 *
 */
public interface IAlbumService extends ISyveRioSubService
{

    /**
     * Adds a file to an album.
     *
     * @param albumId Required field. The albumId value for the album.
     * @param fileId Required field: The fileId of the file in Eye-Fi Cloud.
     *
     * @return The response title, description and state of the API call.
     */
    public ISyveRioApiResponse addFile(Long albumId, Long fileId);

    /**
     * Adds multiple files to an album.
     * Multiple files are added at the same time as a comma-separated string.
     *
     * @param albumId Required field: The albumId of the album.
     * @param fileIds A list of comma separated file IDs.
     *
     * @return The response title, description and state of the API call.
     */
    public ISyveRioApiResponse addFiles(Long albumId, String fileIds);

    /**
     * Creates an album.
     *
     * @param name Required field.
     * @param description Optional field: If not defined, will be filled from API
     *        defaults.
     *
     * @return Returns an object representing the newly created album.
     */
    public Album createAlbum(String name, String description);

    /**
     * Deletes an album.
     *
     * @param albumId Required field: The albumId of the album to delete.
     *
     * @return The response title, description and state of the API call.
     */
    public ISyveRioApiResponse deleteAlbum(Long albumId);

    /**
     * Gets the albums and their properties for an account.
     *
     * @return The album details.
     */
    public AlbumList getAlbums();

    /**
     * Gets the file ids for an album.
     *
     * @param albumId Required field: The albumId of the album to fetch files for.
     *
     * @return The files of the album.
     */
    public AlbumFileList getAlbumFiles(Long albumId);

    /**
     * Temporarily share file in Eye-Fi Cloud to general public.
     * Sharing is temporary with a live time and available only when the
     * provided shorturl string is known.
     * The returned url is to a web page and file is available to any user knowing
     * this url.
     *
     * @param fileIds Required field: A list of fileIds in Eye-Fi Cloud.
     * @param type Optional field. How long the shared files stay available.
     * @param password Optional field: Password to use for protecting the shared URL.
     * @param message Optional field: Message to include with the shared URL.
     *
     * @return ShareUrl object including the sharing url short once sharing completes succesfully.
     */
    public ShareUrl getLink(List<Long> fileIds, String type, String password, String message);

    /**
     * Removes a file from an album.
     *
     * @param albumId Required field: The albumId of an associated album.
     * @param fileId Required field: The fileId of the file in the album. This can also be setId.
     *
     * @return The response title, description and state of the API call.
     */
    public ISyveRioApiResponse removeFile(Long albumId, Long fileId);

    /**
     * Changes the name of an album.
     *
     * @param albumId Required field. The id of the album.
     * @param name Required field.
     *
     * @return The response title, description and state of the API call.
     */
    public ISyveRioApiResponse rename(Long albumId, String name);

    /**
     * Share album with specified email address.
     *
     * @param albumId Required field: The albumId of the album.
     * @param access  Optional field:     Type of access. read/write
     * @param message Optional field: Message to attach.
     * @param emails  List of emails to whom the album will be shared.
     *
     * @return The response title, description and state of the API call.
     */
    public ISyveRioApiResponse shareAlbum(Long albumId, String access, String message, List<String> emails);

    /**
     * Returns the shareable url for the album.
     *
     * @param albumId Required field: The albumId of the album.
     * @param type Optional field: Type of access url is intended for. read/write
     *
     * @return The shareable url of the album.
     */
    public ShareUrl shareAlbum(Long albumId, String type);

    /**
     * Creates a new album and immediately return link to it.
     *
     * @param name Optional field
     * @param message Optional field
     * @param emails Optional list of emails to whom the album will be shared.
     * @param fileIds Optional list of fileIds for the images to be included in the album.
     *
     * @return An object containing the returned name, description,
     * albumId, albumUrl, albumUrlShort and fileCount.
     */
    public ShareUrl shareAdhoc(String name, String message, List<String> emails, List<Long> fileIds);

    /**
     * Removes sharing from an album.
     *
     * @param albumId Required field: The albumId of the album.
     *
     * @return The response title, description and state of the API call.
     */
    public ISyveRioApiResponse unshareAlbum(Long albumId);
}
