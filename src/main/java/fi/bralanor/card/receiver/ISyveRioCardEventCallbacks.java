package fi.bralanor.card.receiver;

/**
 * Card connection state, for the screens that show it.
 */
public interface ISyveRioCardEventCallbacks {
	void onCardSearching();

	void onCardConnecting();

	void onCardConnected();

	void onCardDisconnected();
}
