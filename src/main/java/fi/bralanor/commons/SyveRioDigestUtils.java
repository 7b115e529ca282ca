/*
 * Static helpers for MD5 and SHA1 hex strings, conversion between bytes and lowercase hex, and an
 * integrity digest over part of a file. That digest reads the file from a given offset in chunks
 * and takes the Internet checksum of each 512-byte block. It then feeds each complemented 16-bit
 * sum, high byte first, into a FileMessageDigest whose type the caller has already set.
 */
package fi.bralanor.commons;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SyveRioDigestUtils
{
    private static final Logger logger = LoggerFactory.getLogger(SyveRioDigestUtils.class);

    private SyveRioDigestUtils()
    {
    }

    public static String md5Hex(String inputString)
    {
        // String.getBytes uses the platform default charset, so non-ASCII input can hash
        // differently on different platforms.
        return md5Hex(inputString.getBytes());
    }

    public static String md5Hex(byte[] name)
    {
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex)
        {
            logger.error("md5Hex NoSuchAlgorithmException", ex);
            // Returns an empty string instead of throwing when the algorithm is unavailable.
            return "";
        }
        digest.reset();
        return SyveRioDigestUtils.toHex(digest.digest(name));
    }

    public static String sha1Hex(String s)
    {
        return sha1Hex(s.getBytes());
    }

    public static String sha1Hex(byte[] name)
    {
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException ex)
        {
            logger.error("md5Hex NoSuchAlgorithmException", ex);
            return "";
        }
        digest.reset();
        return SyveRioDigestUtils.toHex(digest.digest(name));
    }

    private static final char hexDigits[] =
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static String toHex(byte[] digest)
    {
        // Hex character count -> byte count * 2
        int byteCount = digest.length;
        // Two hex characters per byte, so a 20-byte SHA1 gives 40 characters.
        char[] tempCharacters = new char[byteCount << 1];

        int byteCounter = 0;

        for (int byteIndex = 0; byteIndex < digest.length; byteIndex++)
        {
            byte b = digest[byteIndex];
            // Masking before the shift avoids sign extension: byte 0xA5 (-91) & 0xf0 is 0xA0,
            // shifted gives 10, which is 'a', and the low nibble gives '5'.
            tempCharacters[byteCounter++] = hexDigits[(b & 0xf0) >>> 4];
            tempCharacters[byteCounter++] = hexDigits[b & 0x0f];
        }

        return new String(tempCharacters);
    }

    public static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        // Expects an even count of hex digits; each pair makes one byte.
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2)
        {
            // Example: "a5" gives (10 << 4) + 5 = 165, stored as byte -91.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    public static boolean calcIntegrityDigest(FileInputStream mystream, long startingOffset, long len, FileMessageDigest digest)
    {
        INETChecksum summer = new INETChecksum();
        long startingLength = len;
        long start = 0;
        long finish = 0;
        try
        {
            // Fast forward to starting position
            FileChannel chan = mystream.getChannel();
            // A FileInputStream shares its position with its channel, so later reads from mystream
            // start at startingOffset.
            chan.position(startingOffset);

        } catch (FileNotFoundException ex)
        {
            logger.error("calcIntegrityDigest FileNotFoundException", ex);
            return false;
        } catch (IOException ex)
        {
            logger.error("calcIntegrityDigest IOException", ex);
            return false;
        }
        if (logger.isDebugEnabled())
        {
            start = System.currentTimeMillis();
            logger.debug("Starting checksum of " + mystream.hashCode());
        }

        // The result is true whenever positioning succeeded, however many bytes were actually
        // digested.
        calcPartialIntegrityDigest(mystream, len, summer, digest);

        if (logger.isDebugEnabled())
        {
            finish = System.currentTimeMillis();
            logger.debug("Finished checksum of " + mystream.hashCode());
        }
        if (logger.isDebugEnabled())
        {
            // Bytes per millisecond, which is roughly KB per second.
            float rate = (float) startingLength / (float) (finish - start);
            logger.debug("Checksum computed " + startingLength + " at rate " + rate + " KB/s");
        }
        return true;
    }

    public static void calcPartialIntegrityDigest(InputStream mystream, long len, INETChecksum summer, FileMessageDigest digest)
    {
        int bytesRead;

        // TODO Is this  size optimal?
        long maxChunkSize = 8192;
        // The buffer is reallocated only when the chunk size changes, which happens on the last
        // shortened chunk.
        byte[] buffer = null;
        byte[] bb = new byte[2];
        byte[] ckbuffer = new byte[512];

        // Only while at least 512 bytes remain; a shorter tail is never read or digested.
        while (len >= 512)
        {

            // Example: len 20000 gives chunks of 8192, 8192 and then 3616.
            if (maxChunkSize > len)
            {
                maxChunkSize = len;
            }
            if (buffer == null || maxChunkSize != buffer.length)
            {
                buffer = new byte[(int) maxChunkSize];
            }

            // A read may return fewer bytes than the buffer holds, so len drops by the actual
            // count.
            bytesRead = readBytes(mystream, buffer);

            len -= bytesRead;

            // A read under 512 bytes, including 0 at end of stream or on error, ends the whole
            // loop.
            if (bytesRead >= 512)
            {

                int bufferCounter = 0;
                int sum = 0;

                if (!summer.isNative())
                {

                    // Each full 512-byte block is copied, summed, complemented and written
                    // big-endian. For example, sum 0x1234 becomes 0xEDCB, giving bb {0xED, 0xCB}.
                    // A partial block at the end of a read is not digested.
                    do
                    {

                        System.arraycopy(buffer, bufferCounter, ckbuffer, 0, 512);
                        sum = summer.checksum(ckbuffer, 0, 512);
                        sum = ~sum & 0xFFFF;
                        bb[1] = (byte) (sum & 0xFF);
                        bb[0] = (byte) ((sum >>> 8) & 0xFF);
                        digest.update(bb);
                        bufferCounter += 512;

                    } while (bufferCounter + 512 <= bytesRead);

                } else
                {

                    // Two bytes of checksum per started 512 byte block
                    byte[] sums16 = new byte[(int) (((maxChunkSize + 511) / 512) * 2)];

                    // Since bytesRead never exceeds maxChunkSize, this runs once, and the native
                    // code writes two sum bytes per started block. Example: 3616 bytes gives (3616
                    // + 511) / 512 = 8 blocks, which is 16 bytes.
                    do
                    {

                        summer.calcSum16Array(buffer, 0, (int) maxChunkSize, sums16);
                        digest.update(sums16);

                        bufferCounter += maxChunkSize;

                    } while (bufferCounter < bytesRead);

                }
            } else
            {
                break;
            }
        }
    }

    private static int readBytes(InputStream mystream, byte[] buffer)
    {
        // Maps both end of stream and IOException to 0 so the caller's size check stops the loop.
        int readbytes = 0;
        try
        {
            if ((readbytes = mystream.read(buffer)) == -1)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("calcIntegrityDigest Unable read additional bytes");
                }
                readbytes = 0;
            }
        } catch (FileNotFoundException ex)
        {
            logger.error("readBytes FileNotFoundException", ex);
            readbytes = 0;
        } catch (IOException ex)
        {
            logger.error("readBytes IOException", ex);
            readbytes = 0;
        }
        return readbytes;
    }

}
