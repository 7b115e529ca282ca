package fi.bralanor.card.receiver;

import fi.bralanor.card.SyveRioCardUpload;

/**
 * Storage of the card upload records, keyed by file signature.
 */
public interface ISyveRioCardUploadDao {
	boolean spaceAvailable(long tarFileSize);

	SyveRioCardUpload getUpload(String fileSignature);

	boolean addUpload(SyveRioCardUpload upload);

	void updateUpload(SyveRioCardUpload upload);
}
