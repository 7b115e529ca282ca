package fi.bralanor.card;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpMultipart {

	private static final Logger logger = LoggerFactory.getLogger(HttpMultipart.class);
	

	private String boundaryString;
	/**
	 * Takes everything after "boundary=" to the end of Content-Type and keeps it for
	 * getMultipartOffsets(byte[], int), which must run after this.
	 */
	public String getBoundaryString(Hashtable<String,String> headers) {
		String contentType = headers.get("Content-Type");
		int lenPlusEquals = "boundary=".length();
		int boundaryIndex = contentType.indexOf("boundary=");
		byte[] boundary = contentType.substring(boundaryIndex + lenPlusEquals).getBytes();
		return boundaryString = new String(boundary);
	}
	
	/**
	 * Find start of each multipart offset. Unused entries stay zero.
	 * @return the offsets, or null if fewer than three parts were found
	 */
	public int[] getMultipartOffsets(byte [] buffer, int len) {
		String s = new String(buffer, 0, len, StandardCharsets.ISO_8859_1);  // one big chunk
		int[] offsets = new int[7];
		// split takes a regular expression, so the boundary is quoted to match literally.
		String[] result = s.split(Pattern.quote(boundaryString));
		if (result.length < 3) {
			offsets = null;
		} else {
			for (int i=0; i<result.length; i++) {
				String chunk = result[i];
				// need to find "pos" for this string
				int localOffset = s.indexOf(chunk);
				int trueOffset = localOffset;

				// Zero marks an unused slot, so a part at index 0 is not recorded; after seven
				// offsets, further ones are dropped.
				if (trueOffset != 0) {
					for (int j=0; j<offsets.length; j++) {
						if (offsets[j] == 0) {
							offsets[j] = trueOffset;
							break;
						}
					}
				}
			}
		}
		return offsets;
	}
	
	public int findTarOffset(byte[] buffer, int len) {
		int tarOffset = 0;
		int[] offsets = getMultipartOffsets(buffer, len);
		if (offsets == null || offsets[2] == 0) {
			tarOffset = 0;
		} else {
			// Keeps the last CRLF after the third offset, scanning only the len bytes read;
			// the tar data starts right after it.
			for (int i=offsets[2]; i<len - 1; i++) {
				if (buffer[i] == '\r' && buffer[i+1] == '\n') {
					tarOffset = i+2;
				}
			}
		}
		return tarOffset;
	}
	
	// only call me once!!!
	public static int findTarOffset(FileInputStream inputStream, int startingOffset) {
		// Reads up to 1024 bytes from startingOffset and returns the offset just past the last
		// CRLF in them, relative to that start. Returns 0 on error or if the file ends before 1024
		// bytes are read. The channel position moves with this call.
		FileChannel inputChannel = inputStream.getChannel();
		
		ByteBuffer oneKBuffer = ByteBuffer.allocate(1024);
		int tarOffset = 0;
		
		if (startingOffset >= 0) {
			try {
				inputChannel.position(startingOffset);
			} catch (IOException e) {
				if (logger.isDebugEnabled()) logger.debug("io exception tryting to set position in input channel", e);
				return 0;
			}
		}

		while (oneKBuffer.hasRemaining()) {
			try {
				if (inputChannel.read(oneKBuffer) == -1)	{
					if (logger.isDebugEnabled()) logger.debug("Done reading oneKBuffer: tarOffset=" + tarOffset);
					tarOffset = 0;
					return tarOffset;
				}
			} catch (IOException e) {
				if (logger.isDebugEnabled()) logger.debug("io exception trying to read from input channel", e);
				tarOffset = 0;
				return tarOffset;
			}
			byte [] byteArray = oneKBuffer.array();
			// look for \r\n in stream - this works OK - do NOT make more clever or more complex
			for (int i=0; i<byteArray.length - 1; i++) {
				if (byteArray[i] == '\r' && byteArray[i+1] == '\n') {
		    		tarOffset = i+2;	// tarHeader starts
				}
			}
		}
		if (logger.isDebugEnabled()) logger.debug("Tar offset = " + tarOffset);
		return tarOffset;

	}
	
	/**
	 * This method returns an array containing offsets to the multipart content.
	 * 
	 * @param stream
	 * @param minOffsets  We expect and look for <minOffsets> number of offsets... may miss.
	 * @param boundaryString
	 * @return array of offsets 
	 * @throws IOException
	 */
	public int[] getMultipartOffsets(FileInputStream stream, int minOffsets, String boundaryString) throws IOException {
		/** 
		 * Always return a fixed size array.
		 */
		int[] offsets = new int[7];
		
		int numChunksRead = 0;
		String previousChunk = null;
		
		// PERFORMANCE NOTE: this size may not be optimal
		int numBytesToRead = 4*1024*10;
		byte[] buffer = new byte[numBytesToRead];
		
		int numBytesRead;
		while ((numBytesRead = stream.read(buffer)) != -1) {
			
			numChunksRead++;
			
			String currentChunk = new String(buffer, 0, numBytesRead, StandardCharsets.ISO_8859_1);
	
			// use string buffer to contain current/previous chunk
			StringBuilder pieceToProcess = new StringBuilder();
			int baseOffset = 0;	// this value will be added to offset calculation later
			
			// Each pass splits the previous and current chunk together, so a boundary cut across
			// two reads is still found.
			if (numChunksRead > 1) {
				pieceToProcess.append(previousChunk);
				if (numChunksRead > 2) {
					baseOffset = (numChunksRead - 2) * numBytesToRead;
				}
			}
			
			pieceToProcess.append(currentChunk);
			String pieceAsString = pieceToProcess.toString();
			previousChunk = currentChunk;
			String[] result;
			
			result = pieceAsString.split(Pattern.quote(boundaryString));
			
			if (result.length < 2) {
				continue;
			}
			
			int numBoundariesSeen = result.length - 1;
			
			for (int i=0; i<result.length; i++) {
				String chunk = result[i];
				int localOffset = pieceAsString.indexOf(chunk);
				int trueOffset = localOffset + baseOffset;
				
				if (trueOffset != 0) {
					for (int j=0; j<offsets.length; j++) {
						if (offsets[j] == 0) {
							offsets[j] = trueOffset;
							break;
						}
					}
				}
				
			}
			
			// Stops once a single window shows at least minOffsets boundaries; offsets from all
			// passes stay in the array.
			if (numBoundariesSeen >= minOffsets) {
				// we have seen at least <minOffset> boundaries
				// so we found all the offsets we really want
				break;
			}

		}
		
		return offsets;

	}


}
