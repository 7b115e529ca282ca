/*
 * Reads one 512-byte block from a file stream at a given offset and returns it as a byte array, or
 * null if seeking or reading fails.
 */
package fi.bralanor.card;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyveRioTarProcessor {
	
	private static final Logger logger = LoggerFactory.getLogger(SyveRioTarProcessor.class);

	
		public static byte[] getTarBytes(FileInputStream inputStream, int startingOffset)	{
			byte[] bs = null;
			FileChannel inputChannel = inputStream.getChannel();
			
			ByteBuffer halfKBuffer = ByteBuffer.allocate(512);
			
			// A negative offset reads from the channel's current position instead of seeking.
			if (startingOffset >= 0) {
				try {
					inputChannel.position(startingOffset);
				} catch (IOException e) {
					logger.error("getTarBytes IOException", e);
					return bs;
				}
			}

			try {
				// A single read may fill fewer than 512 bytes; the unfilled tail stays zero and is
				// still returned.
				if (inputChannel.read(halfKBuffer) == -1)	{
					if (logger.isDebugEnabled()) logger.debug("Error reading tar header");
					return bs;
				}
			} catch (IOException e) {
				logger.error("io exception trying to read from input channel ", e);
				return bs;
			}
			
			if (logger.isDebugEnabled()) logger.debug("Read tar header");

			// Returns the whole backing array, not just the bytes read.
			bs = halfKBuffer.array();
			
			return bs;
		}

	private static Object  copyJpegOutOfTar(FileInputStream inputStream, String filename, int jpegOffset, int len, long date)	{
		return null;
	}
}
