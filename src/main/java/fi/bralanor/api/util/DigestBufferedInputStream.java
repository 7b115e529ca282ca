package fi.bralanor.api.util;

import android.support.v4.provider.DocumentFile;

import fi.bralanor.api.IUploadContinueCallback;
import fi.bralanor.commons.FileMessageDigest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DigestBufferedInputStream Extended InputStream which calculates SHA1 digest on data read
 * and allows write to OutputStream. Mainly used for uploading data.
 * 
 * Supports limiting amount of data written with setMaxReadLength method.<br>
 * Supports resetting this with resetReadLength method.
 * 
 */
public final class DigestBufferedInputStream extends BufferedInputStream {
	private final Logger logger = LoggerFactory.getLogger(DigestBufferedInputStream.class);

	/**
	 * The last stream given to writeAvailable, kept only so that closeOutput can close it.
	 */
	private OutputStream outstream = null;

	/**
	 * The count of valid bytes in buffer. The value -1 marks the end or a short load, and later
	 * reads then return -1.
	 */
	int readBytes;
	
	DocumentFile mInputFileDf;
	
	File mInputFile;
	
	private String fileName;
	
	long		mFileSize;
	
	FileInputStream		mInputStream;
	FileChannel			mInputChannel;
	
	/**
	 * totalReadBytes counts bytes handed out since the last resetReadLength. maxReadBytes caps
	 * that count.
	 */
	int totalReadBytes;
	int maxReadBytes;

	FileMessageDigest digest;

	/**
	 * This is a separate buffer from the one in BufferedInputStream. All data is loaded here
	 * through the file channel. position is the next unread index.
	 */
	byte		buffer[];
	int			position;

	/**
	 * The file offset just past the bytes loaded into buffer, not the offset of the next byte
	 * handed out.
	 */
	long curOffset;
	
	IUploadContinueCallback iucc;
	
	/** 
	 * Creates a new instance. use setMaxReadLength to limit read length
	 * resetReadLength to reset
	 * 
	 * @param file
	 *            The file for which digest calculated
	 * @param in
	 *            File input stream of the file
	 * @param size
	 *            Size of the internal buffer
	 * @throws NoSuchAlgorithmException 
	 * 
	 * @see #setMaxReadLength
	 * @see #resetReadLength
	 */
	public DigestBufferedInputStream(DocumentFile file,
			InputStream in, int size) throws NoSuchAlgorithmException {
		super(in, size);
		mInputFileDf = file;
		// in must be a FileInputStream, or the cast throws ClassCastException. Its channel is
		// positioned explicitly before every chunk.
		mInputStream = (FileInputStream)in;
		mInputChannel = mInputStream.getChannel();
		
		mFileSize = mInputFileDf.length();
		
		digest = new FileMessageDigest();
		digest.setDigestType("SHA1");
		
		buffer = new byte[size];
		
		position = 0;
		curOffset = 0;
		
		// The default limit equals the buffer size, so without setMaxReadLength only one buffer of
		// data can be read.
		maxReadBytes = size;
		totalReadBytes = 0;
	}
	
	/** 
	 * Creates a new instance. use setMaxReadLength to limit read length
	 * resetReadLength to reset
	 * 
	 * @param file
	 *            The file for which digest calculated
	 * @param in
	 *            File input stream of the file
	 * @param size
	 *            Size of the internal buffer
	 * @throws NoSuchAlgorithmException 
	 * 
	 * @see #setMaxReadLength
	 * @see #resetReadLength
	 */
	public DigestBufferedInputStream(File file,
			InputStream in, int size) throws NoSuchAlgorithmException {
		super(in, size);
		mInputFile = file;
		mInputStream = (FileInputStream)in;
		mInputChannel = mInputStream.getChannel();
		
		mFileSize = mInputFile.length();
		
		digest = new FileMessageDigest();
		digest.setDigestType("SHA1");
		
		buffer = new byte[size];
		
		position = 0;
		curOffset = 0;
		
		maxReadBytes = size;
		totalReadBytes = 0;
	}

	public final void setDigestCalc(boolean enable)
	{
		
	}

	/** 
	 * Set callback interface which can request termination of
	 * any reads  
	 * 
	 * @param cb
	 *            Reference to termination interface
	 * 
	 */
	public void setContinueCheckCallback(IUploadContinueCallback cb)
	{
		iucc = cb;
	}
	
	/** 
	 * Close stream
	 */
	public final void close() {
		// Only the file stream is closed. The output stream needs closeOutput.
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
		} catch (IOException ioe) {
			logger.error("close IOException", ioe);
		}
	}
	
	/** 
	 * Closes the output stream last used by writeAvailable
	 * 
	 * @see #writeAvailable
	 */
	public final void closeOutput() {
		try {
			if (outstream != null)
				outstream.close();
		} catch (IOException ioe) {
			logger.error("closeOutput IOException", ioe);
		}
	}
	
	/** 
	 * Returns current offset of unread data in channel and stream
	 * 
	 */
	public final long getOffset() {
		return curOffset;
	}
	
	/** 
	 * Returns number of bytes available for reading
	 * 
	 * @see #read
	 */
	public final int available() {
		// readBytes is -1 after a failed load, so the result is kept at 0 or above.
		return Math.max(0, readBytes-position);
	}
	
	public final long skip(long n) throws IOException {
		// Skips only within buffered data and never loads more. It returns the number of bytes
		// skipped, and they count toward the read limit.
		if (position+n>readBytes) {
			throw new IOException("Not enough bytes to skip");
		}
		position += n;
		totalReadBytes += n;
		return n;
	}
	
	/** 
	 * Returns Maximum available bytes for reading, which is
	 * usually bounded with setMaxReadLength or DigestBufferedInputStream 
	 * buffer length 
	 * 
	 * @see #setMaxReadLength
	 */
	public final int maxAvailable() {
		return maxReadBytes-totalReadBytes;
	}
	
	/** 
	 * Writes DigestBufferedInputStream internal buffer to given 
	 * OutputStream. If no bytes are available when this is 
	 * called will throw IOException.
	 * The OutputStream is kept so that closeOutput can close it.
	 * 
	 * @param out
	 *            The output stream where buffered data is written
	 * 
	 * @throws IOException
	 *             if no bytes available for write, write to stream fails
	 * 
	 * @see #closeOutput
	 */
	public final int writeAvailable(OutputStream out) throws IOException {
		// Writes only what is already buffered, so call load first. The written bytes count toward
		// totalReadBytes.
		if (readBytes-position<=0) 
			throw new IOException("Invalid number of bytes to write");
		
		// The callback can stop the upload here, before anything is written.
		if (iucc!=null && !iucc.continueOrThrow())
			throw new IOException("Request to terminate");
		
		outstream = out;
		
		int writeBytes = readBytes-position;
		
		logger.debug(String.format("writeBytes %d, position %d, totalReadBytes %d",writeBytes, position, totalReadBytes));
		
		out.write(buffer, position, writeBytes);

		totalReadBytes += writeBytes;
		position += writeBytes;
		
		return writeBytes;
	}
	
	/** 
	 * Reset read length. This is useful especially after
	 * setting read limit with setMaxReadLength.
	 * 
	 * @see #setMaxReadLength
	 */
	public void resetReadLength() {
		// curOffset, the buffer and the digest are left unchanged.
		totalReadBytes = 0;
	}

	public long getMaxReadLength() {
		return maxReadBytes;
	}

	/** 
	 * Returns underlying File used by this stream.
	 * 
	 * @return file
	 *            File object of underlying file
	 */
	public File getFile() {
		return mInputFile;
	}

	/** 
	 * Returns digest hash of all read bytes so far.  
	 * 
	 * @return digest as hex string
	 */
	public String md5Hex() {
		// The constructors set the digest type to SHA1.
		return digest.getDigestHex();
	}

	public FileMessageDigest getDigest() {
		return digest;
	}

	public boolean setPosition(long newFilePosition)
	{
		// The digest is rebuilt from the start of the file, then it also covers the chunk loaded
		// below. With a 4096-byte buffer and newFilePosition 10000, the rebuild reads 4096, 4096
		// and 1808 bytes. The load then reads bytes 10000 to 14095, leaving curOffset at 14096. A
		// position of 0 skips the rebuild and returns false.
		digest.reset();
		boolean rc = false;

		if (logger.isDebugEnabled())
			logger.debug("setPosition(" + newFilePosition + ")");

		if (newFilePosition > 0)
		{
			rc = recalculateFile(newFilePosition);
			if (!rc)
				logger.error("Unable to recalc digest");
			
			if (curOffset != newFilePosition)
			{
				logger.error("new offset " + curOffset + " != expected " + newFilePosition );
			}
		}

		curOffset = newFilePosition;

		// buffer
		try {
			readBytes = getChunkBytes(curOffset, buffer.length, 0);
		} catch (IOException e) {
			// Nothing is loaded, so the next read loads again and throws the error.
			readBytes = 0;
		}
		position = 0;
		if (readBytes > 0)
			curOffset += readBytes;

		if (logger.isDebugEnabled())
			logger.debug("setPosition: curOffset: " + curOffset);

		return rc;
	}

	/** 
	 * Sets maximum number of bytes to read. After
	 * max number is reached, read returns -1
	 * 
	 * @param maxReadLength
	 *            The number of maximum bytes which read. 
	 */
	public void setMaxReadLength(int maxReadLength) {
		this.maxReadBytes = maxReadLength;
	}
	
	/** 
	 * Reads a single byte from this stream and returns it as an integer in 
	 * the range from 0 to 255. Returns -1 if the end of the stream has been 
	 * reached.
	 * 
	 * @return the byte read not signed
	 *            The byte read, or -1 if the end of the stream was reached.
	 * 
	 * @throws IOException if the stream is closed or another IOException occurs.
	 */
	public synchronized int read() throws IOException {	
		if (iucc!=null && !iucc.continueOrThrow())
			throw new IOException("Request to terminate");

		// Returns -1 once the end is marked or the read limit is reached.
		if (readBytes<0 || totalReadBytes>=maxReadBytes)
			return -1;
		
		int value = -1;
		
		if (position<readBytes) {
			value = buffer[position] & 0xff;
			position++;
		} else {
			// The refill is capped by the remaining limit, so it never loads past maxReadBytes.
			if ((maxReadBytes-totalReadBytes)<buffer.length)
				readBytes = (maxReadBytes-totalReadBytes);
			else
				readBytes = buffer.length;

			readBytes = getChunkBytes(curOffset, readBytes, 0);

			if (readBytes==-1 || readBytes==0) return value;

			curOffset += readBytes;

			// Byte 0 is returned now, so the next read starts at index 1.
			position = 1; 
			value = buffer[0] & 0xff;
		}
		++totalReadBytes;
		return value;
	}

	/** 
	 * Loads maximum amount of data to memory from the input file 
	 * and returns number of bytes loaded.
	 * 
	 * @return size of loaded data
	 *            Number of bytes, or -1 if the read limit was reached.
	 * 
	 * @throws IOException if the channel is closed or another IOException occurs.
	 */
	public final synchronized long load() throws IOException {
		// Returns -1 when the read limit is reached, otherwise the number of valid bytes in
		// buffer.
		long byteCount = Math.min(maxReadBytes-totalReadBytes, buffer.length);

		if (logger.isDebugEnabled())
			logger.debug("load(): byteCount= " + byteCount);
		
		if (byteCount<=0)
			return -1;
		
		// Everything has been consumed, so new data starts again at index 0.
		if (position>=readBytes) {
			position = 0;
			readBytes = 0;

			if (logger.isDebugEnabled())
				logger.debug("load(): reload buffer");
		}
		
		if (readBytes-position<byteCount) {
			int skip = readBytes-position;
			System.arraycopy(buffer, position, buffer, 0, skip);
			position = 0;
			readBytes = skip;
			int newBytes = getChunkBytes(curOffset, 
					Math.min(buffer.length-skip, maxReadBytes-totalReadBytes-skip), skip);
			
			curOffset += newBytes;
			readBytes += newBytes;
			
			if (logger.isDebugEnabled())
				logger.debug("load(): skip=" + skip + ", newBytes" + newBytes + ", available=" + readBytes + ", curOffset=" + curOffset);
		}
		
		return readBytes;
	}

	/** 
	 * Reads up to byteCount bytes of data from this stream into the 
	 * byte array bytebuf starting at offset.
	 * 
	 * @param bytebuf
	 *            The byte array in which the data has to be stored.
	 * @param offset
	 *            The offset into the bytebuf whereto the data has
	 *            to be stored.
	 * @param byteCount
	 *            The maximum number of bytes stored in bytebuf.
	 * @return The actual number of bytes read, or -1 if the end of the stream 
	 *            has been reached.
	 * @throws IOException if the stream is closed or another IOException occurs.
	 */
	public final synchronized int read(byte[] bytebuf, int offset,
			int byteCount) throws IOException {
		
		if (iucc!=null && !iucc.continueOrThrow())
			throw new IOException("Request to terminate");
		
		if (logger.isDebugEnabled())
			logger.debug("read(" + offset + "," + byteCount + ") ");
		
		// The request is clamped to the remaining limit. If nothing remains, -1 is returned.
		if (byteCount>maxReadBytes-totalReadBytes) {
			byteCount = maxReadBytes-totalReadBytes;
			
			if (logger.isDebugEnabled())
				logger.debug("read(): limit bytes to " + byteCount);
		}
		
		if (byteCount == 0 || readBytes<0) {
			return -1;
		}

		if (logger.isDebugEnabled())
			logger.debug("read(): readBytes=" + readBytes 
					+ ", pos=" + position 
					+ ", offset=" + offset
					+ ", byteCount=" + byteCount);
			
		if (readBytes-position<byteCount) {
			int skip = readBytes-position;
			logger.debug("read(): copyBytes=" + skip);
			
			if (skip>0) {
				System.arraycopy(buffer, position, bytebuf, offset, skip);
				offset += skip;
				byteCount -= skip;
				position += skip;
			} else {
				skip = 0;
			}
				
			// byteCount here is what is left after copying the buffered bytes, and it must be
			// smaller than the buffer.
			if (byteCount>=buffer.length) {
				// Reading more than the buffer holds is not supported
				throw new IOException();
			} else {
				int bytesToRead = Math.min(buffer.length, 
						maxReadBytes-totalReadBytes-skip);
				
				readBytes = getChunkBytes(curOffset, bytesToRead, 0);
				
				// After a failed refill, only the bytes copied from the old buffer are returned,
				// possibly 0. readBytes is set to -1 so the next call returns -1.
				if (readBytes<=0) {
					if (logger.isDebugEnabled())
						logger.error("read(): failed readBytes=" + readBytes);
					byteCount = skip;
					readBytes = -1;
				} else {
					if (readBytes<byteCount)
						byteCount = readBytes;
					
					curOffset += readBytes;

					System.arraycopy(buffer, 0, bytebuf, offset, byteCount);
					// Refilled bytes not copied out stay in the buffer for the next read.
					position = byteCount;
					byteCount += skip;
				} 
			}
		} else {
			if (logger.isDebugEnabled())
				logger.error("read(): bytes available, just copy " + byteCount + " bytes");

			System.arraycopy(buffer, position, bytebuf, offset, byteCount);
			position += byteCount;
		}
		
		totalReadBytes += byteCount;
		return byteCount;
	}
	
	/** 
	 * Repositions this stream to the position at the time the mark() method 
	 * was last called on this stream.
	 * 
	 * @throws IOException when the stream is closed.
	 */
	private long markOffset = 0;
	private int markTotal = 0;

	/** 
	 * Marks the file offset of the next unread byte and the current read count.
	 */
	@Override
	public synchronized void mark(int readlimit) {
		markOffset = readBytes<0 ? curOffset : curOffset-(readBytes-position);
		markTotal = totalReadBytes;
	}

	@Override
	public synchronized void reset() throws IOException {
		if (!setPosition(markOffset) && markOffset > 0)
			throw new IOException("Unable to reset");
		totalReadBytes = markTotal;
	}

	/** 
	 * recalculate digest to given offset
	 * 
	 * return true on success and false in failure
	 */
	public final boolean recalculateFile(long offset)
	{
		long len;
		int rc;
		long computed = 0;

		if (logger.isDebugEnabled())
			logger.debug(String.format("recalc file to %d", offset));

		while (offset > 0) {
			if (buffer.length > offset)
			{
				len = (int)offset;
			}
			else
				len = buffer.length;

			// Reuse memory array buffer
			try {
				rc = getChunkBytes(computed, (int)len, 0);
			} catch (IOException e) {
				rc = -1;
			}
			// getChunkBytes never returns 0, so each pass either moves forward or fails.
			if (rc < 0)
			{
				logger.error("Recalc failed: rc = " + rc);
				return false;
			}

			offset -= rc;

			computed += rc;
		}

		curOffset = computed;

		if (logger.isDebugEnabled())
			logger.debug("curOffet now at " + curOffset);
		
		return true;
	}
	
	private final void digestUpdate(byte[]buffer, int position, int length)
	{
		digest.update(buffer, position, length);
	}
	
	/**
	 * Reads exactly min(inputlen, bytes left in file) at offset into buffer[bufpos..] and adds
	 * them to the digest. It returns -1, never 0, at end of file or on a short read, and throws
	 * an I/O error. Reading the same bytes twice adds them to the digest twice unless it is reset
	 * first.
	 */
	private final int getChunkBytes(long offset, int inputlen, int bufpos) throws IOException
	{
		int result;
		long bytesLeft;
		long readlen = 0;
		
		if (inputlen <= 0)
		{
			if (logger.isDebugEnabled())
				logger.debug("getChunkBytes(): inputlen <= 0");
			
			return -1;
		}

		if (logger.isDebugEnabled())
			logger.debug("getChunkBytes(): offset= " + offset + ", inputlen=" + inputlen + ", bufpos=" + bufpos);
		
		try {
			// The channel shares its position with mInputStream, so the read below starts at
			// offset.
			mInputChannel.position(offset);
			
			// mFileSize is taken at construction, so data added to the file later is never read.
			bytesLeft = mFileSize - offset;
			
			if (inputlen < bytesLeft)
				readlen = inputlen;
			else
				readlen = bytesLeft;

			// A short read is treated as a failure, not as partial data.
			if (readlen > 0 && (readlen == mInputStream.read(buffer, bufpos, (int)readlen)))
			{
				if (logger.isDebugEnabled())
					logger.debug("getChunkBytes READ: readlen= " + readlen + ", offset=" + offset + ", inputlen=" + inputlen + ", bufpos: " + bufpos);
				
				digestUpdate(buffer, bufpos, (int)readlen);
				result = (int)readlen;
			}
			else
			{
				result = -1;
				logger.error("getChunkBytes not enough data available: readlen= " + readlen + ", offset=" + offset + ", inputlen=" + inputlen);
			}
			
		} catch (IndexOutOfBoundsException ie) {
			if (logger.isDebugEnabled())
				logger.debug("inputfile len=" + (mInputFile!=null?mInputFile.length():mInputFileDf.length()) + " chunk len=" + buffer.length + " length = " + readlen);
			result = -1;

			logger.error("getChunkBytes IndexOutOfBoundsException", ie);
		} catch (FileNotFoundException e) {
			logger.error("getChunkBytes FileNotFoundException", e);
			throw e;
		} catch (IOException e) {
			logger.error("getChunkBytes IOException", e);
			throw e;
		}
	
		return result;
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
