/*
 * Plain mutable holder for one file's upload-tracking values for a profile.
 */
package com.syverio.android.mobi.dao;

public class TrackingInfo
{
	public long profileId;
	public long encodedFileId;
	public int mediaType;
	public long uploadDate;
	public boolean uploaded;
	public String mac;
	public String profileName;
}
