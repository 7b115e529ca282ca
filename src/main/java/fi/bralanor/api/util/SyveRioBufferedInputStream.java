/*
 * Serves a file's bytes from its own chunk buffer and feeds each chunk it fetches into an MD5
 * digest, or through an integrity checksum in agent mode. Every fetch goes through getChunkBytes.
 * In upsync mode, getChunkBytes maps logical offsets 0 to 511 to a generated tar header, then to
 * the file content, then to zero padding up to the read limit. The read methods, skip, load and
 * writeAvailable share position, readBytes, curOffset and totalReadBytes, and maxReadBytes caps
 * the count. setPosition resumes at a logical offset by clearing the digest and re-reading from
 * offset zero.
 */
package fi.bralanor.api.util;

import fi.bralanor.api.IUploadContinueCallback;
import fi.bralanor.commons.SyveRioDigestUtils;
import fi.bralanor.commons.SyveRioTarHeader;
import fi.bralanor.commons.FileMessageDigest;
import fi.bralanor.commons.INETChecksum;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads, skip and available use this class's buffer rather than BufferedInputStream's.
 */
public final class SyveRioBufferedInputStream extends BufferedInputStream {

    private final Logger logger = LoggerFactory.getLogger(SyveRioBufferedInputStream.class);

    /**
     * Last stream given to writeAvailable; closeOutput is its only other user.
     */
    private OutputStream outstream = null;

    File mInputFile;
    FileInputStream mInputStream;
    /**
     * Channel taken from mInputStream, so positioning it also moves the stream's read position,
     * which getChunkBytes relies on before calling mInputStream.read.
     */
    FileChannel mInputChannel;
    FileMessageDigest digest;
    /**
     * Valid unread data lies between position and readBytes.
     */
    byte[] buffer;
    int position;
    /**
     * Logical source offset just past the data already fetched into buffer, not the consumer's
     * position; in upsync mode it includes the 512 header offsets.
     */
    long curOffset;
    /**
     * Cap on bytes consumed since the last resetReadLength; it starts at the buffer size, so
     * setMaxReadLength must raise it before more than one buffer can be read.
     */
    int maxReadBytes;
    /**
     * Bytes consumed by read, skip and writeAvailable; load and setPosition fetch without adding
     * to it.
     */
    int totalReadBytes;

    boolean agentMode;
    INETChecksum summer;

    /**
     * Turns on the tar-framed view in getChunkBytes.
     */
    boolean isUpsync;

    private String fileName;

    /**
     * Count of valid bytes in buffer; -1 marks a failed or exhausted fetch, after which read calls
     * return -1.
     */
    int readBytes;
    /**
     * Checked before each read and writeAvailable; a false answer makes the call throw
     * IOException.
     */
    IUploadContinueCallback iucc;

    public SyveRioBufferedInputStream(File f,
                                    InputStream in,
                                    int size) throws NoSuchAlgorithmException {
        super (in, size);
        mInputFile = f;
        // A stream that is not a FileInputStream fails here with ClassCastException.
        mInputStream = (FileInputStream)in;
        mInputChannel = mInputStream.getChannel();
        digest = new FileMessageDigest();
        digest.setDigestType("MD5");
        buffer = new byte[size];
        position = 0;
        curOffset = 0;
        maxReadBytes = size;
        totalReadBytes = 0;
    }

    public void setContinueCheckCallback(IUploadContinueCallback cb) {
        this.iucc = cb;
    }

    @Override
    public final void close() {
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch(IOException ioe) {
            logger.error("close IOException", ioe);
        }
    }

    public final void closeOutput() {
        try {
            if (this.outstream != null) {
                this.outstream.close();
            }
        } catch(IOException ioe) {
            logger.error("closeOutput IOException", ioe);
        }
    }

    public final long getOffset() {
        return curOffset;
    }

    public final void setAgentMode(boolean mode) {
        this.agentMode = mode;
        // A fresh checksum is made on each switch into agent mode; summer stays null otherwise,
        // and digestUpdate only uses it in agent mode.
        if (this.agentMode) {
            this.summer = new INETChecksum();
        }
    }

    @Override
    public final int available() {
        // Counts only bytes left in this buffer, never the file beyond it; clamped at 0 because
        // readBytes may be -1.
        return Math.max(0, readBytes - position);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public final long skip(long n) throws IOException {
        // Skips only within the current buffer and never fetches, so skipping past readBytes
        // throws instead of reading ahead.
        if (position + n > readBytes) {
            throw new IOException("Not enough bytes to skip");
        }
        position += n;
        // Skipped bytes count against maxReadBytes as if read.
        totalReadBytes += n;
        return n;
    }

    public final void setDigestCalc(boolean enable) {
    }

    public final int maxAvailable() {
        return maxReadBytes - totalReadBytes;
    }

    /**
     * Writes every unconsumed buffered byte to out in one call and marks it consumed; since load
     * fills without consuming, load followed by writeAvailable moves one chunk.
     */
    public final int writeAvailable(OutputStream out) throws IOException {
        if (readBytes - position <= 0)
             throw new IOException("Invalid number of bytes to write");
        if ((iucc != null) && (! iucc.continueOrThrow())) {
            throw new IOException("Request to terminate");
        }
        outstream = out;
        int writeBytes = readBytes - position;
        out.write(this.buffer,position,writeBytes);
        totalReadBytes += writeBytes;
        position += writeBytes;
        return writeBytes;
    }

    public void setUpsync(boolean upsync) {
        this.isUpsync = upsync;
    }

    /**
     * Allows another maxReadBytes bytes to be consumed; buffer and offsets are untouched.
     */
    public void resetReadLength() {
        totalReadBytes = 0;
    }

    public long getMaxReadLength() {
        return maxReadBytes;
    }

    public File getFile() {
        return mInputFile;
    }

    public String md5Hex() {
        return digest.getDigestHex();
    }

    public FileMessageDigest getDigest() {
        return digest;
    }

    public boolean setPosition(long newFilePosition) {
        // The digest is cleared and recalculateFile re-reads logical bytes 0 up to
        // newFilePosition, so the digest matches a stream read from the start.
        digest.reset();
        boolean rc = false;
        // For zero or negative positions no recalculation runs and the method returns false.
        if (newFilePosition > 0) {
            // do digest update
            rc = recalculateFile(newFilePosition);
            if (! rc) {
                logger.error("Unable to recalc digest");
            }
            if (curOffset != newFilePosition) {
                logger.error("new offset " + curOffset +
                                  " != expected " + newFilePosition);
            }
        }
        // Set here as well because a failed recalculation leaves curOffset where it was.
        curOffset = newFilePosition;
        // default the bytes read to a bufferfull
        readBytes = getChunkBytes(curOffset, buffer.length, 0);
        // A failed fetch leaves readBytes at -1, so later read calls return -1.
        if (readBytes > 0) {
            curOffset += readBytes;
        }
        // assume that we always reset position to start of buf
        position = 0;
        return rc;
    }

    public void setMaxReadLength(int maxReadLength) {
        maxReadBytes = maxReadLength;
    }


    /*
     * (non-Javadoc)
     *
     * @see java.io.BufferedInputStream#read()
     */
    @Override
    public synchronized int read() throws IOException {
        // Returns -1 once readBytes is negative or the read limit is reached.
        int b = -1;
        if ((iucc != null) && (! iucc.continueOrThrow())) {
            throw new IOException("Request to terminate");
        }
        if (readBytes >= 0) {
            if (totalReadBytes < maxReadBytes) {
                if (position < readBytes) {
                    // Masking keeps values 0 to 255 so a 0xFF byte is not mistaken for -1.
                    b = buffer[position] & 0xff;
                    position++;
                } else {
                    // Refill size is the smaller of the remaining allowance and the buffer; 300
                    // left with a 1024 buffer fetches 300.
                    if (maxReadBytes - totalReadBytes < buffer.length) {
                        readBytes = maxReadBytes - totalReadBytes;
                    } else {
                        readBytes = buffer.length;
                    }
                    readBytes = getChunkBytes(curOffset, readBytes, 0);
                    // Nothing is counted when the fetch yields nothing; a -1 result stays in
                    // readBytes so later calls return -1 at once.
                    if ((readBytes == -1) || (readBytes == 0))
                        return b;
                    curOffset += readBytes;
                    // Byte 0 is returned now, so the next read starts at index 1.
                    position = 1;
                    b = buffer[0] & 0xff;
                }
                totalReadBytes += 1;
            }
        }
        return b;
    }


    /**
     * Tops up the buffer without consuming: unread bytes move to the front and new bytes are
     * fetched behind them. It returns the count now buffered from index 0, or -1 when the read
     * limit is used up.
     */
    public final synchronized long load() throws IOException {
        long byteCount = Math.min(maxReadBytes - totalReadBytes,
                                  buffer.length);

        if (byteCount <= 0) {
            return -1;
        }

        // A fully consumed buffer is treated as empty so all of it is free.
        if (position >= readBytes) {
            position = 0;
            readBytes = 0;
        }
        // Example with a 1024 buffer, position 1000, readBytes 1024 and 5000 allowed: 24 bytes
        // move to the front and min(1000, 4976) = 1000 are fetched, giving readBytes 1024.
        if (readBytes - position < byteCount) {
            int skipBytes     = readBytes - position;
            System.arraycopy(buffer, position, buffer, 0, skipBytes);
            position = 0;
            readBytes = skipBytes;
            // The carried bytes are subtracted from the allowance because they are not yet in
            // totalReadBytes.
            int newBytes      = getChunkBytes(curOffset,
                                              Math.min(buffer.length-skipBytes,
                                                       maxReadBytes - totalReadBytes - skipBytes),
                                              skipBytes);
            // A failed fetch leaves only the carried bytes, so the result can be smaller than
            // asked.
            if (newBytes > 0) {
                curOffset        += newBytes;
                readBytes        += newBytes;
            }
        }

        return readBytes;

    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.BufferedInputStream#read(byte[], int, int)
     */
    @Override
    public final synchronized int read(byte[]bytebuf, int offset, int byteCount) throws IOException {
        int rc = -1;
        if ((iucc != null) && (! iucc.continueOrThrow())) {
            throw new IOException("Request to terminate");
        }
        // Requests are clamped to the remaining allowance; a request clamped to 0 returns -1, not
        // 0.
        if (byteCount > maxReadBytes - totalReadBytes) {
            byteCount = maxReadBytes - totalReadBytes;
        }

        if (byteCount != 0) {
            if (readBytes >= 0) {
                int copyBytes = 0;

                // Not enough buffered: drain what is left, then refill once from the buffer start.
                if (readBytes - position < byteCount) {
                    copyBytes = readBytes - position;
                    if (copyBytes > 0) {
                        System.arraycopy(buffer, position, bytebuf, offset, copyBytes);
                        offset += copyBytes;
                        byteCount -= copyBytes;
                        position += copyBytes;
                    } else {
                        copyBytes = 0;
                    }

                    // Only one refill happens per call, so a remainder of a full buffer or more
                    // throws IOException.
                    if (byteCount >= buffer.length) {
                        throw new IOException();
                    }
                    // Example: buffer 1024, position 1000, readBytes 1024, request 100; 24 are
                    // drained, the refill fetches up to 1024 at curOffset, 76 come from its start,
                    // position becomes 76 and 100 is returned.
                    readBytes = getChunkBytes(curOffset,
                                              Math.min(buffer.length,
                                                       maxReadBytes -
                                                       totalReadBytes - copyBytes),
                                              0);
                    // On a failed refill the drained bytes are still returned, and readBytes -1
                    // makes the next call return -1.
                    if (readBytes <= 0) {
                        byteCount = copyBytes;
                        readBytes = -1;
                        if (copyBytes == 0) {
                            return -1;
                        }
                    } else {
                        if (readBytes < byteCount) {
                            byteCount = readBytes;
                        }

                        curOffset += readBytes;
                        System.arraycopy(buffer, 0, bytebuf, offset, byteCount);
                        position = byteCount;
                        byteCount += copyBytes;
                    }
                } else {
                    System.arraycopy(buffer, position, bytebuf, offset, byteCount);
                    position += byteCount;
                }
                totalReadBytes += byteCount;
                rc = byteCount;
            }
        }
        return rc;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
    }


    /**
     * Recalculates the digest over the first bytes of the file, up to the given
     * file position, and moves the current offset there.
     *
     * @param recalcLength How many bytes to recalculate
     * @return true on success, false if reading failed
     */
    public final boolean recalculateFile(long recalcLength) {
        // Starts at logical offset zero and fetches buffer-sized chunks through getChunkBytes,
        // which digests each one and overwrites buffer.
        long ofs = 0;
        long toRead = recalcLength;

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("recalc file to %d", recalcLength));
        }
        while (toRead > 0) {
            int bytesToRead;
            // Example: buffer 1024 and recalcLength 2500 fetch 1024, 1024, then 452.
            if (this.buffer.length > toRead) {
                bytesToRead = (int)toRead;
            } else {
                bytesToRead = this.buffer.length;
            }

            int bytesRead = getChunkBytes(ofs, bytesToRead, 0);
            if (bytesRead < 0) {
                logger.error("Recalc failed: rc = " + bytesRead);
                return false;
            }

            toRead -= bytesRead;
            ofs += bytesRead;
        }

        // Only reached when every chunk succeeded; a failure returns false with curOffset
        // unchanged.
        curOffset = ofs;
        if (logger.isDebugEnabled()) {
            logger.debug("curOffet now at " + this.curOffset);
        }
        return true;
    }


    private final void digestUpdate(byte[] buffer, int offset, int inputlen) {
        // Agent mode passes the bytes to SyveRioDigestUtils with both the checksum and the digest;
        // otherwise only the MD5 digest is updated.
        if (agentMode) {
            ByteArrayInputStream stream = new ByteArrayInputStream(buffer, offset, inputlen);
            SyveRioDigestUtils.calcPartialIntegrityDigest(stream, inputlen, summer, digest);
        } else {
            digest.update(buffer, offset, inputlen);
        }
    }

    /**
     * Fills buffer from bufpos with up to inputlen bytes at a logical offset, digests them and
     * returns the count, or -1 on failure or non-positive inputlen.
     */
    private final int getChunkBytes(long offset, int inputlen, int bufpos) throws IllegalStateException {
        int rc;

        if (inputlen <= 0) {
            rc = -1;
        } else {
            long length = 0;

            try {
                if (this.isUpsync) {
                    // Below 512 the bytes come from a header built for the file, and the rest of
                    // the header from offset onward is returned whatever inputlen is.
                    if (offset < 512) {
                        SyveRioTarHeader tarHeader = new SyveRioTarHeader();
                        tarHeader.setName(getFileName());
                        // 0644 is an octal literal.
                        tarHeader.setMode(0644);
                        tarHeader.setUid(99);
                        tarHeader.setGid(99);
                        tarHeader.setSize(mInputFile.length());
                        // The local time-zone offset is added to the last-modified milliseconds
                        // before converting to seconds.
                        tarHeader.setMtime((mInputFile.lastModified() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000);
                        tarHeader.setCtime(tarHeader.getMtime());
                        tarHeader.setAtime(tarHeader.getMtime());
                        tarHeader.setUname("nobody");
                        tarHeader.setGname("nobody");
                        tarHeader.setTypeflag((byte)0x30);

                        byte[] tarBytes = tarHeader.getBytes();
                        // Fake bytes for tar header - copy header bytes to buffer
                        rc = (int)(tarBytes.length - offset);
                        System.arraycopy(tarBytes, (int)offset, buffer, bufpos, rc);
                        this.digestUpdate(buffer, bufpos, rc);
                        return rc;
                    } else if ((offset - 512) >= mInputFile.length()) {
                        // Tar padding detected.
                        rc = maxReadBytes - totalReadBytes - bufpos;
                        if (rc > buffer.length - bufpos) {
                            // We got bigger buffer than one which already was allocated..
                            rc = buffer.length - bufpos;
                        }
                        // Past the end of the file in upsync mode, chunks are zeros only, as many
                        // as the read limit still allows, capped at the space left in the buffer.
                        for (int k = bufpos + rc - 1; k >= bufpos; k--) {
                            buffer[k] = 0;
                        }

                        this.digestUpdate(buffer, bufpos, rc);
                        return rc;
                    } else {
                        // Maps a logical offset past the header to a file offset.
                        offset -= 512;
                    }
                }

                mInputChannel.position(offset);
                int padlen = 0;
                // Example in upsync mode: a 1000-byte file, offset 900 and inputlen 256 read 100
                // file bytes and pad 156 zeros if the allowance permits, returning 256; outside
                // upsync it returns 100.
                if (inputlen < (mInputFile.length() - offset)) {
                    length = inputlen;
                } else {
                    length = mInputFile.length() - offset;
                    // Do not read more from file than file is long. fill with zeros remaining part.
                    // If "caller" has set maxReadBytes less than actual content inside file,
                    // digest becomes invalid. It's caller's responsibility to set max read length.
                    int maxbasedpadlen = (int) (maxReadBytes - totalReadBytes - length);
                    padlen = (int) (inputlen - length);
                    if (padlen > maxbasedpadlen) {
                        padlen = maxbasedpadlen;
                    }
                    if (padlen < 0) {
                        padlen = 0;
                    }
                }

                // A short read counts as failure, as does a zero length at or past end of file.
                if ((length > 0) && (mInputStream.read(buffer, bufpos, (int) length) == length)) {
                    if (this.isUpsync) {
                        int padStart = (int) (bufpos + length);
                        length += padlen;
                        for (int k = padStart; k < bufpos + length; k++) {
                            buffer[k] = 0;
                        }
                    }

                    this.digestUpdate(buffer, bufpos, (int) length);
                    rc = (int) length;
                } else {
                    rc = -1;
                }
            } catch (IndexOutOfBoundsException ie) {
                if (logger.isDebugEnabled()) {
                    logger.debug("inputfile len=" + mInputFile.length() + " chunk len=" + buffer.length + " length = " + length);
                }
                logger.error("getChunkBytes IndexOutOfBoundsException", ie);
                rc = -1;
            } catch (FileNotFoundException e) {
                logger.error("getChunkBytes FileNotFoundException", e);
                rc = -1;
            } catch (IOException e) {
                logger.error("getChunkBytes IOException", e);
                rc = -1;
            }
        }
        return rc;
    }

    /**
     * In upsync mode this name goes into the generated tar header.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
