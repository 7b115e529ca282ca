/*
 * A plain public-field holder for a media file's ids, name, type, signature, date and duration.
 */
package com.syverio.android.mobi.domain;

public class BasicMediaFileInfo {
	public long dateTaken;
	public int duration;
	public String name;
	public long id;
	public long rowId;
	public int type;
	public String signature;
}
