/*
 * Computes the 16-bit one's-complement sum of big-endian byte pairs. The class first tries a
 * native library loaded once per class, and falls back to a Java loop when that library is missing
 * or a native call fails. The cksum field holds the latest result: checksum replaces it, update
 * adds to it, and getValue and checksum return it masked to 16 bits. The offset/length entry
 * points reject odd lengths with -1. calcSum16Array only does work when the native library is
 * present.
 */
package fi.bralanor.commons;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculate the standard Internet checksum of 16-bit words.
 */
public class INETChecksum
{
    private static final String SYVERIO_CHECKSUM_LIBRARY_IDENTIFIER = "cksum";

    private static final Logger logger = LoggerFactory.getLogger(INETChecksum.class);

    /**
     * Shared by all instances; calcSum16 clears it after a failed native call, so every instance
     * uses the Java loop from then on.
     */
    private static boolean nativeLoaded = false;

    private static final int MAX_UNSIGNED_SHORT = 65535;

    private int cksum;

    static
    {
        try
        {
            System.loadLibrary(SYVERIO_CHECKSUM_LIBRARY_IDENTIFIER);
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError le)
        {
            logger.error("UnsatisfiedLinkError during static initialization of INETChecksum", le);
            nativeLoaded = false;
        }
    }

    public native int calcSum16N(byte[] bits, int offset, int len);

    public native int calcSum16ArrayN(byte[] bits, int offset, int len, byte[] sums);

    public final int calcSum16Array(byte[] bits, int offset, int len, byte[] sums)
    {
        // Only done natively; sums is left untouched otherwise
        if (nativeLoaded)
        {
        	calcSum16ArrayN(bits, offset, len, sums);
        }
        // Returns 0 in every case; results exist only in sums, which the native code fills.
        return 0;
    }

    public boolean isNative()
    {
        return nativeLoaded;
    }

    private int calcSum16(byte[] bits, int offset, int len)
    {
        int sum = 0;
        if (!nativeLoaded)
        {
            sum = calcSum16Slow(bits, offset, len);
        } else
        {
            try
            {
                sum = calcSum16N(bits, offset, len);
            } catch (UnsatisfiedLinkError le)
            {
                logger.error("UnsatisfiedLinkError when tring to invoke calcSum16", le);
                nativeLoaded = false;
                sum = calcSum16Slow(bits, offset, len);
            }
        }
        return sum;
    }

    public int checksum(byte[] bits, int offset, int len)
    {
        // Odd lengths return -1 and leave cksum unchanged.
        if ((len & 1) > 0)
        {
            return -1;
        }
        cksum = calcSum16(bits, offset, len);
        return cksum & MAX_UNSIGNED_SHORT;
    }

    public int update(byte[] bits, int offset, int len)
    {
        if ((len & 1) > 0)
        {
            return -1;
        }
        // The added sums are not folded again, so cksum can pass 16 bits: 0xFFFF plus 0x0002 gives
        // 0x10001, and getValue then keeps only 0x0001.
        cksum += calcSum16(bits, offset, len);
        return cksum;
    }

    public int getValue()
    {
        return cksum & MAX_UNSIGNED_SHORT;
    }

    public void reset()
    {
        cksum = 0;
    }

    /**
     * This overload has no odd-length check, so a trailing odd byte is skipped by the loop.
     */
    public int checksum(byte[] bits)
    {
        cksum = calcSum16(bits, 0, bits.length);
        return cksum & MAX_UNSIGNED_SHORT;
    }

    private int calcSum16Slow(byte[] bits, int offset, int len)
    {

        int sum = 0;
        int val = 0;
        int i = offset;
        // limit is the last index, so pairs are read only while both bytes lie in range. Example:
        // offset 0, len 4 gives limit 3 and pairs at 0 and 2.
        int limit = len + offset - 1;
        int b1, b2;
        while (i < limit)
        {
            b1 = bits[i] & 0xff;
            b2 = bits[i + 1] & 0xff;
            val = (b1 << 8 | b2);
            i = i + 2;
            sum += val & 0xffff;
        }
        // Folds carries back into the low 16 bits: 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
        while ((sum & ~0xffff) > 0)
        {
            sum = (sum & 0xffff) + ((sum >>> 16) & 0xffff);

        }

        return sum;

    }

    /**
     * Sums the odd-indexed low bytes and the even-indexed high bytes separately. It carries the
     * low total's overflow into the high total, then rebuilds a 16-bit value and folds it as
     * calcSum16Slow does.
     */
    private int calcSum16opt(byte[] bits, int offset, int len)
    {
        int sumLow = 0, lowCarry = 0, sumHigh = 0, highCarry = 0, sum = 0;
        int i = offset + 1;
        int limit = len + offset - 1;
        while (i < limit + 1)
        {
            sumLow += bits[i] & 0xff;
            i = i + 2;
        }
        lowCarry = (sumLow >> 8) & 0xffff;
        sumLow = sumLow & 0xff;
        sumHigh = lowCarry;
        i = offset;
        while (i < limit)
        {
            sumHigh += bits[i] & 0xff;
            i = i + 2;
        }
        highCarry = (sumHigh >> 8) & 0xffff;
        sum = ((sumHigh & 0xff) << 8) + (sumLow + highCarry);
        while ((sum & ~0xffff) > 0)
        {
            sum = (sum & 0xffff) + ((sum >>> 16) & 0xffff);

        }
        return sum;
    }

    public int getCksum()
    {
        return cksum;
    }

    public void setCksum(int cksum)
    {
        this.cksum = cksum;
    }

}
