/*
 * Phone-side handler for one card connection. Each block of raw request bytes goes to
 * processRawReceivedData, and its returned text is the reply to send. The collaborators it relies
 * on (upload records, media recipient, card settings, connection events and the duplicate check)
 * are plugged in through setter pairs, and getUploadState reports its state as an int.
 */
package fi.bralanor.card.receiver;

/**
 * Card side of one connection: raw request bytes in, response text out; the callbacks are set
 * before use.
 */
public interface ISyveRioCardReceiver {
	void setUploadId(int uploadId);

	void cleanup();

	void finish();

	void initialize();

	String processRawReceivedData(byte[] receiveData, int receiveLength);

	ISyveRioCardUploadDao getCardUploadDao();

	void setCardUploadDao(ISyveRioCardUploadDao cardUploadDao);

	ISyveRioCardMediaRecipient getCardMediaRecipient();

	void setCardMediaRecipient(ISyveRioCardMediaRecipient cardMediaRecipient);

	ISyveRioCardConfigProvider getCardConfigProvider();

	void setCardConfigProvider(ISyveRioCardConfigProvider cardConfigProvider);

	ISyveRioCardConnection getCardConnection();

	void setCardConnection(ISyveRioCardConnection cardConnection);

	ISyveRioCardDuplicateThreadResponder getDuplicateThreadResponder();

	void setDuplicateThreadResponder(ISyveRioCardDuplicateThreadResponder duplicateThreadResponder);

	int getUploadState();
}
