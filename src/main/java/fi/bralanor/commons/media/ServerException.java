/*
 * Model exception that also holds the server's numeric error code and message, which the single
 * constructor sets and the getters return.
 */
package fi.bralanor.commons.media;

public class ServerException extends ModelException {
	private static final long serialVersionUID = 7929050519653131518L;
	private int code = 0;
	private String srvrMsg = null;

	public ServerException(String message, int err, String srvrMsg) {
		super(message);
		this.code = err;
		this.srvrMsg = srvrMsg;
	}

	public int getErrorCode() {
		return code;
	}

	public String getErrorMessage() {
		return srvrMsg;
	}
}
