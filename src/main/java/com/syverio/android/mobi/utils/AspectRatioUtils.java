/*
 * Turns a width/height ratio into a label such as 16:9 by scanning a table of common ratios for
 * the first entry within 0.05. The three public lookups differ only in what they return when no
 * entry matches: an empty string, null, or a dash. A 0.0 row at the end of the table stops every
 * scan, and a separate continued-fraction helper renders a value as an h/k string.
 */
package com.syverio.android.mobi.utils;

public class AspectRatioUtils
{
	public static final String TAG = "AspectRatioUtils";
	
	/**
	 * One table row: the numeric ratio and its display text.
	 */
	static class Conversion
	{
		public double val;
		public String s;
		
		public Conversion(double ratio, String ratioText)
		{
			val = ratio;
			this.s = ratioText;
		}
	};
	
	// the 0.0 entry terminates the table
	private static final Conversion[] conversionTable = new Conversion[]{
		new Conversion(16.0/9.0, "16:9"),
		new Conversion(9.0/16.0, "9:16"),
		new Conversion(3.0/4.0, "3:4"),
		new Conversion(4.0/3.0, "4:3"),
		new Conversion(3.0/2.0, "3:2"),
		new Conversion(2.0/3.0, "2:3"),
		new Conversion(1.0/1.0, "1:1"),
		new Conversion(7.0/6.0, "7:6"),
		new Conversion(6.0/7.0, "6:7"),
		new Conversion(4.0/5.0, "4:5"),
		new Conversion(5.0/4.0, "5:4"),
		new Conversion(12.0/6.0, "12:6"),
		new Conversion(6.0/12.0, "6:12"),
		new Conversion(16.0/10.0, "16:10"),
		new Conversion(10.0/16.0, "10:16"),
		new Conversion(0.0, "??"),
	};
	
	// continued fraction approximation of val
	private static String decimalToFraction(float val) {
	    // Walks the continued fraction of val, keeping convergent h1/k1 and the one before it in
	    // h2/k2, until the result is within 1% of val.
	    float eps=0.01f;
	    int h1=1;
	    int k1=0;
	    int h2=0;
	    int k2=1;
	    float b=val;

	    do {
	        float a=(float)Math.floor(b);
	        int aux=h1;
	        // Convergent recurrence: each new numerator or denominator is a times the last one
	        // plus the one before it, then b becomes the reciprocal of its fractional part.
	        h1=(int)(h1*a+h2);
	        h2=aux;
	        aux=k1;
	        k1=(int)(k1*a+k2);
	        k2=aux;
	        b=1.0f/(b-a);
	    } while(Math.abs(val-h1/k1)>val*eps);
	    return String.valueOf(h1) + "/" + String.valueOf(k1);
	}
	
	private static boolean fuzzyEquals(double d1, double d2, double tol)
	{
		// Exact equality short-circuits; otherwise the absolute gap must be under tol, e.g. 1.7778
		// differs from 16/9 by about 0.00002 and matches.
		boolean result = d1 == d2 || (d1 == 0.0 && d2 == 0.0);
		if (!result)
		{
			double diff = Math.abs(d1 - d2);
			result = (diff < tol);
		}
		return result;
	}
	
	public static String photoDecToFraction(double ratio)
	{
		// The first row within 0.05 wins, so the table order decides close cases: 1.2 lies 0.033
		// from 7:6 and 0.05 from 5:4, and returns 7:6.
		for (int i=0;conversionTable[i].val!=0.0;i++)
		{
			if (fuzzyEquals(ratio, conversionTable[i].val,0.05f))
			{
				return conversionTable[i].s;
			}
		}
		// Also returned for a ratio of 0.0, because the sentinel row is never compared.
		return "";
	}

	
	public static String getAspectRatioFraction(double ratio)
	{
		int i=0;
		
		// Relies on the 0.0 sentinel to stop; without it the index would run past the end of the
		// table.
		while (conversionTable[i].val!=0.0)
		{
			if (fuzzyEquals(ratio, conversionTable[i].val,0.05f))
			{
				String ratioText = conversionTable[i].s;
				
				if (ratioText.equals("??"))
					return null;
				else
					return ratioText;
			}
			i++;
		}
		return null;
	}

	public static String getAspectRatio(double ratio)
	{
		String message = "getAspectRatio: "+ratio;
		
		for (int i=0;conversionTable[i].val!=0.0;i++)
		{
			if (fuzzyEquals(ratio, conversionTable[i].val, 0.05f))
				return conversionTable[i].s;
		}
		// A dash is the display fallback when no row lies within 0.05 of the ratio.
		return "-";
	}
	
}
