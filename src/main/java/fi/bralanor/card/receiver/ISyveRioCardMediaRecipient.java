/*
 * Storage side of a card transfer: per-card spool and output files, delivery of a spooled event
 * log with or without its media file, and reading an EXIF thumbnail from a received tar.
 */
package fi.bralanor.card.receiver;

import fi.bralanor.card.SyveRioCardUpload;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.File;

/**
 * Where received media is spooled, written and delivered.
 */
public interface ISyveRioCardMediaRecipient {
	boolean takeDelivery(SyveRioCardUpload cardUpload, String mediaFileSpoolPath, String eventLogFileSpoolPath, int flags);

	boolean takeDelivery(SyveRioCardUpload cardUpload, String eventLogFileSpoolPath, int flags);

	ExifInfo extractEXIFThumbnail(String tarFilePath);

	File getOutputFileForUpload(String macAddress, String fileName);

	File getSpoolFileForUpload(String macAddress, String signature);
}
