/*
 * Callbacks for one card connection: a StartSession error status, a credential mismatch for a card
 * address, a job size for timing, and each stage of an upload.
 */
package fi.bralanor.card.receiver;

import fi.bralanor.card.SyveRioCardUpload;

/**
 * Events of one card connection and its upload.
 */
public interface ISyveRioCardConnection {
	void setProcessingTime(long jobSize);

	void onErrorFromStartSession(int status);

	void credentialMismatch(String mac);

	void onStartUpload(SyveRioCardUpload cardUpload);

	void onStartUploadBody(SyveRioCardUpload cardUpload);

	void onUpdateUpload(SyveRioCardUpload cardUpload);

	void onFinishUpload(SyveRioCardUpload cardUpload, boolean successful);
}
