package fi.bralanor.card.receiver;

/**
 * Keeps two connections from receiving the same file at once.
 */
public interface ISyveRioCardDuplicateThreadResponder {
	String checkForDuplicateThreads(int thread, String fileSignature);
}
