package fi.bralanor.card.receiver;

import java.io.InputStream;

/**
 * A firmware image: its open stream (closed by the reader) and its length in bytes.
 */
public class FirmwareInfo {
	private final InputStream firmware;
	private final int length;

	public FirmwareInfo(InputStream firmware, int length) {
		this.firmware = firmware;
		this.length = length;
	}

	public InputStream getFirmware() {
		return firmware;
	}

	public int getLength() {
		return length;
	}
}
