/*
 * Parses a dotted version string into major, minor and build integers and orders two parsed
 * versions. The major number is the final character of the first dot-separated part, while the
 * minor and build numbers keep only the digits of the second and third parts. Any parse failure is
 * printed and stops parsing, so that field and every later one stays 0. For example, "W3.00.01"
 * gives major 3, minor 0 and build 1.
 */
package com.syverio.android.mobi.camera.flashair.utils;

public class FlashAirVersion {
	public static final String TAG = "FlashAirVersion";
	
	
	/**
	 * All three fields default to 0, which is the value kept when a part is missing, empty of
	 * digits or fails to parse.
	 */
	int major, minor, build;
	
	/**
	 * Keeps the digits in order and drops everything else, so "v12a3" gives "123" and a string
	 * with no digits gives "".
	 */
	public static final String getNumber(String str)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++)
		{
			if (Character.isDigit(str.charAt(i)))
			{
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}
	
	public FlashAirVersion(String versionStr)
	{
		if (versionStr == null)
			throw new IllegalArgumentException("Version string is null");
		
		try
		{
			String m = "Version string: " + versionStr;
			// The dot is escaped because split takes a regular expression; "3.1" gives two parts
			// and "" gives one empty part.
			String[] vers = versionStr.split("\\.");
			if (vers.length > 0)
			{
				//  the major is the last character of the first part.
				String str = vers[0].substring(vers[0].length()-1, vers[0].length());
				// A last character that is not a digit makes parseInt throw, which skips minor and
				// build too; an empty first part throws from substring instead.
				if (str.length() > 0)
				{
					major = Integer.parseInt(str);
				}
				m = "major: " + major;
			}
			if (vers.length > 1)
			{
				//  strip out non-digits from the minor.
				String str = getNumber(vers[1]);
				if (str.length() > 0)
				{
					minor = Integer.parseInt(str);
				}
				m = "minor: " + minor;
			}
			if (vers.length > 2)
			{
				//  strip out non-digits from the build.
				String str = getNumber(vers[2]);
				if (str.length() > 0)
				{
					build = Integer.parseInt(str);
				}
				m = "build: " + build;
			}
		}
		catch (Exception e)
		{
			// The exception is swallowed, so the constructor always returns an object whatever the
			// input.
			e.printStackTrace();
		}
	}
	
	public int getMajor()
	{
		return major;
	}
	
	public int getMinor()
	{
		return minor;
	}
	
	public int getBuild()
	{
		return build;
	}
	
	/**
	 * Returns -1, 0 or 1, deciding on the first field that differs in the order major, minor,
	 * build; for example 3.0.9 against 3.1.0 gives -1 because the minors differ.
	 */
	public int compareTo(FlashAirVersion v) 
	{
		int retVal = 0;
		int oMajor = v.getMajor();
		int oMinor = v.getMinor();
		int oBuild = v.getBuild();
		
		if ((major != oMajor) ||
			(minor != oMinor) ||
			(build != oBuild))
		{
			if (major < oMajor)
				retVal = -1;
			else if (major > oMajor)
				retVal = 1;
			else if (minor < oMinor)
				retVal = -1;
			else if (minor > oMinor)
				retVal = 1;
			else if (build < oBuild)
				retVal = -1;
			else if (build > oBuild)
				retVal = 1;
		}
		return retVal;
	}
}
