/*
 * Holds shared constants for the card receiver: byte result codes with 0 for success and negatives
 * for errors, numeric session errors, integer request and upload state values, protocol strings,
 * and regexes that check hex tokens and MAC addresses.
 */
package fi.bralanor.card.utils;

import java.util.regex.Pattern;

/**
 * Common constants used by the card emulator
 *
 */
public final class SyveRioReceiverConstants {

	/**
	 * 128 * 1024 = 131072 bytes.
	 */
	public static final int MIN_EXIF_FILESIZE = 128 * 1024;

	public static final String XML_DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public static final String DOUBLE_CARRIAGE_RETURN_NEW_LINE = "\r\n\r\n";

	public static final String CARRIAGE_RETURN_NEW_LINE = "\r\n";

	public static final byte SYVERIO_CARD_SUCCESS = (byte) 0;

	public static final byte SYVERIO_CARD_ERROR_IOEXCEPTION = -1;

	public static final byte SYVERIO_CARD_ERROR_NO_OUTFILE = -2;

	public static final byte SYVERIO_CARD_ERROR_NO_OUTSTREAM = -3;

	public static final String CONTENT_LENGTH = "Content-Length";

	public static final String SYVERIO_VERSION = "0.0.0.0.1";

	public static final int SYVERIO_RECEIVER_PORT = 59278;

	public static final byte SYVERIO_CARD_ERROR_SEEK_OUT = -4;

	public static final byte SYVERIO_CARD_ERROR_SEEK_IN = -5;

	public static final byte SYVERIO_CARD_ERROR_TAR_HEADER = -6;

	public static final byte SYVERIO_CARD_ERROR_IMAGE_COPY = -7;

	public static final byte SYVERIO_CARD_ERROR_FILE_TOO_SHORT = -8;

	public static final byte SYVERIO_CARD_ERROR_FILE_IO = -9;

	public static final byte SYVERIO_CARD_ERROR_INTEGRITY_CHECK = -10;

	public static final byte SYVERIO_CARD_ERROR_NO_DESTINATION = -11;

	public static final int ERROR_SESSION_NO_NONCE = 1005;

	public static final int ERROR_SESSION_NO_MAC = 1004;

	public static final int ERROR_SESSION_NOT_AUTHORIZED = 1001;

	/**
	 * Kept at -100, apart from the byte error codes that run from -1 to -11.
	 */
	public static final int SYVERIO_ERROR_TIMEOUT = -100;

	// States
	public static final int HTTP_REQUEST_STATE_IDLE = 0;

	public static final int HTTP_REQUEST_STATE_RECEIVING_HEADERS = 1;

	public static final int HTTP_REQUEST_STATE_RECEIVING_BODY = 2;

	public static final int HTTP_REQUEST_STATE_RECEIVING_BODY_MULTIPART = 3;

	public static final int HTTP_REQUEST_STATE_DRAINING = 4;

	public static final int HTTP_REQUEST_STATE_GET_FIRMWARE = 5;

	// UPLOAD STATES
	public static final int UPLOAD_STATE_FAILED = -1;

	/**
	 * Each positive upload state is a distinct single bit (0x01, 0x10, 0x20, 0x40, 0x80), so any
	 * set of them ORs into one int without overlap, e.g. 0x10 | 0x20 = 0x30.
	 */
	public static final int UPLOAD_STATE_INITIALIZE = 0x01;

	public static final int UPLOAD_STATE_TRANSFERRING_DATA = 0x10;

	public static final int UPLOAD_STATE_RECEIVED = 0x20;

	public static final int UPLOAD_STATE_VALIDATED = 0x40;

	public static final int UPLOAD_STATE_COMPLETED = 0x80;

	/**
	 * Signature, cnonce and credential tokens are exactly 32 lowercase
	 * hexadecimal characters.
	 */
	public static final Pattern SIGNATURE_CNONCE_CREDENTIAL_PATTERN = Pattern.compile("^[0-9a-f]{32}$");

	/**
	 * Twelve lowercase hex characters with no separators, with each byte pair captured in groups 1
	 * to 6. "0018562a0b1c" matches, while colon-separated or uppercase forms do not.
	 */
	public static final Pattern MAC_PATTERN = Pattern.compile("^([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})$");
}
