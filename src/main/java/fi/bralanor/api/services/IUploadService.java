package fi.bralanor.api.services;

import fi.bralanor.api.domain.UploadStatus;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.util.DigestBufferedInputStream;

/**
 * Interface for Uploads API.
 *
 */
public interface IUploadService extends ISyveRioSubService
{

	/**
	 * Upload file as chunks using direct Google Cloud Storage upload, firstly uploading a file chunk
	 * and once all chunks uploaded one must mark the upload as finished.
	 * 
	 * @param uploadId Required field. UploadId, produced by saving metadata
	 * @param offset Required field. Chunk offset [bytes]
	 * @param size Required field. Chunk size should be rounded to 1KB-256KB
	 * @param chunk Required field. Chunk file
	 *
     * @return Returns an object representing an uploaded file
	 */
    public UploadStatus chunk(Long uploadId, Long offset, Long size, DigestBufferedInputStream chunk);

    /**
	 * Finish an upload. This marks the upload source as ready to copy
	 * 
	 * @param uploadId Required field. UploadId, produced by saving metadata
	 * @param md5 Required field. MD5 hash of the blob.
	 * @param size Required field. File size
	 *
     * @return Returns a success response
	 */
    public ISyveRioApiResponse finish(Long uploadId ,String md5 ,Long size);

}
