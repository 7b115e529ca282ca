/*
 * Wraps a MessageDigest and caps how many bytes it will hash at maxFileLength, counting accepted
 * bytes in currentFileLength. setDigestType must succeed before update, digest or getDigestHex is
 * called, because the wrapped digest is null until then. Each update overload trims its input to
 * the room left under the cap, and any bytes past the cap are silently dropped.
 */
package fi.bralanor.commons;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMessageDigest
{
    private final Logger logger = LoggerFactory.getLogger(FileMessageDigest.class);

    private MessageDigest digest;
    private long maxFileLength;
    private long currentFileLength;

    public FileMessageDigest()
    {
        maxFileLength = Long.MAX_VALUE;
        currentFileLength = 0;
    }

    public FileMessageDigest(long maxLength)
    {
        maxFileLength = maxLength;
        currentFileLength = 0;
    }

    public boolean setDigestType(String digestType)
    {
        boolean status = false;
        try
        {
            // On an unknown algorithm name, digest is set to null and false is returned, so
            // callers should check the result before hashing.
            digest = MessageDigest.getInstance(digestType);
            digest.reset();
            status = true;
        } catch (NoSuchAlgorithmException ex)
        {
            logger.error("setDigestType NoSuchAlgorithmException", ex);
            digest = null;
            status = false;
        }
        return status;

    }

    // delegate
    public void reset()
    {
        digest.reset();
    }

    public void update(byte input)
    {
        // Once the cap is reached, single bytes are ignored rather than rejected.
        if (currentFileLength + 1 <= maxFileLength)
        {
            currentFileLength += 1;
            digest.update(input);
        }

    }

    public void update(byte[] input)
    {
        int len = input.length;
        // Example: max 10, current 8, a 5-byte array: len is trimmed to 2, current becomes 10, and
        // only the first two bytes are hashed.
        if (currentFileLength + len > maxFileLength)
        {
            len = (int) (maxFileLength - currentFileLength);
        }
        currentFileLength += len;
        digest.update(input, 0, len);
    }

    public void update(byte[] input, int offset, int inputLen)
    {
        int len = inputLen;
        if (currentFileLength + len > maxFileLength)
        {
            len = (int) (maxFileLength - currentFileLength);
        }
        currentFileLength += len;
        digest.update(input, offset, len);
    }

    public String getDigestHex()
    {
        // MessageDigest.digest completes the hash and resets it, so calling getDigestHex and then
        // digest() gives the second result for empty input.
        return SyveRioDigestUtils.toHex(digest.digest());
    }

    public byte[] digest()
    {
        return digest.digest();
    }

    public MessageDigest getDigest()
    {
        return digest;
    }

    public void setMaxLength(long maxLength)
    {
        this.maxFileLength = maxLength;
    }

    public long getCurrentFileLength()
    {
        return currentFileLength;
    }

    /**
     * reset() leaves currentFileLength alone; set it here to restart or preset the count against
     * the cap.
     */
    public void setCurrentFileLength(long currentFileLength)
    {
        this.currentFileLength = currentFileLength;
    }
}
