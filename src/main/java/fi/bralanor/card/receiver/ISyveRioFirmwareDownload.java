package fi.bralanor.card.receiver;

import java.io.DataOutputStream;

/**
 * Firmware the phone offers a card in StartSession and serves on GET /api/firmware/{mac}.
 */
public interface ISyveRioFirmwareDownload {
	String getFirmwareVersion(String macAddress, String currentVersion);

	FirmwareInfo getFirmware(String macAddress);

	DataOutputStream getOutputStream();

	void onFirmwareDownloadComplete(String macAddress);
}
