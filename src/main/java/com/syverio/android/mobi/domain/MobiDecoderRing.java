package com.syverio.android.mobi.domain;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobiDecoderRing
{
	private static final String TAG = "MobiDecoderRing";

	// Order in which the bits are swizzled
	static char[] swizzleOrder = {};

	String activationCode;
	boolean decoded = false;

	String thering = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	String macAddress;
	long entropyBits;

	public MobiDecoderRing()
	{
	}

	/* Make certain the key is valid before trying to decode it */
	public int decodeKey(String key)
	{
		long codeBits = 0;
		long dataBits = 0;

		// Keep the code as a string
		activationCode = key;

		if (key.length() != 10)
		{
			return -1; // Illegal key
		}

		Pattern p = Pattern.compile("");
		Matcher m = p.matcher(key);
		if (m.matches() == false)
		{
			return -2;
		}

		// Now look for each character in the ring and construct a
		// 50 bit number
		char[] keyArray = key.toCharArray();

		for (int i = 0; i < keyArray.length; i++)
		{
			char theChar = keyArray[i];
			int index = thering.indexOf(theChar);

			codeBits = codeBits << 5;
			codeBits |= index;
		}

		/* Now unswizzle */

		for (int i = 0; i < swizzleOrder.length; i++)
		{
			if (((codeBits >>> swizzleOrder[i]) & 1L) == 1)
			{
				dataBits = dataBits | (1L << i);
			}
		}

		// Now run the LFSR to compute the checksum

		int seed = 31; // 31 is the start of the CRC
		for (int i = 5; i < 50; i++)
		{
			// Get the incoming bit from the data
			int shiftIn = (int) (dataBits >>> (i) & 0x01);

			// Shift in first, then compute feedback
			shiftIn = shiftIn << 4;
			shiftIn = shiftIn & 0xff; // Deal with java ignorance
			seed = seed ^ shiftIn;
			seed = seed << 1;

			// MSB is feedback, feed in polynomial vector
			if ((seed & 0x20) > 0)
			{
				seed = seed ^ 0x15;
				seed = seed & 0xff; // Deal with java ignorance
			}
		}

		// Get the last 5 bits of data bits, and see if the computed
		// seed matches the bits we got
		// The data is, after all, framed as 5 bits of checksum followed
		// by 45 bits of "information"
		long inputChecksum = (0x1f & dataBits);

		if ((seed & 0x1f) != inputChecksum)
		{
			return -3; // Checksum mismatch
		}

		// Now take the data bits vector and break it into the input
		// fields, accounting for the fact that the first 5 bits
		// were the checksum
		entropyBits = (dataBits >>> 5) & 0x1fffff;

		// Finally, pull out the mac address
		dataBits = dataBits >>> (20 + 6);

		int macByte1 = (int) ((dataBits >> 16) & 0xff);
		int macByte2 = (int) ((dataBits >> 8) & 0xff);
		int macByte3 = (int) ((dataBits) & 0xff);
		macAddress = String.format("", macByte1, macByte2, macByte3);
		return 0;
	}

	public String getMac()
	{
		return macAddress;
	}

	public long getEntropy()
	{
		return entropyBits;
	}

}
