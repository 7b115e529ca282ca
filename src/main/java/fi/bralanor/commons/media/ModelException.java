package fi.bralanor.commons.media;

/**
 * Failure of a media library or model operation; the message says what failed.
 */
public class ModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public ModelException(String message) {
		super(message);
	}
}
