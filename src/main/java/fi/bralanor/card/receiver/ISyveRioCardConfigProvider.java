package fi.bralanor.card.receiver;

/**
 * Per-card settings the receiver answers StartSession with; mac is the card's address.
 */
public interface ISyveRioCardConfigProvider {
	/** The card's 32-hex upload key, or null for an unknown card. */
	String getUploadKey(String mac);

	Integer getTransferMode(String mac);

	Long getTransferModeTimestamp(String mac);

	Integer getEndlessMemoryEnable(String mac);

	Integer getEndlessMemoryThreshold(String mac);

	Integer getSyncMode(String mac, Integer syncPolicy);

	void cardProductFeatures(String mac, Integer productFeatures);
}
