/*
 * Holds only a package-private int requestId, with no methods.
 */
package fi.bralanor.card.utils;

public class CardResponse {

	int requestId;

	
}
