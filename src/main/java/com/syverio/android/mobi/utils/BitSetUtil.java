package com.syverio.android.mobi.utils;

import java.util.BitSet;

public class BitSetUtil {
	
	public static BitSet intToBitSet(BitSet bitset, int offset,  int noofBits, int value)
	{
		// sets the bits of value (shifted right by offset) into bitset,
		// starting at index offset up to (excluding) index noofBits
		int val = value >>> offset;
		for (int i = offset; i < noofBits; i++)
		{
			if (((val & 0x1) == 1)) 
			{
				bitset.set(i);
			} 
			val >>>= 1;
		}
		
		return bitset;
	}
	
	public static int bitsetToInt(BitSet bitset)
	{
		int result = 0;
		for (int i = 0; i < 32; i ++)
		{
			if (bitset.get(i))
			{
				result |= (0x1 << i);
			}
		}
		
		return result;
	}
	
	

}
