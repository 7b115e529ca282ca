/*
 * Plain public-field record of a media item's id, date taken, orientation, provider type, MIME
 * type and position.
 */
package com.syverio.android.mobi.domain;

public class PositionInfo {
	public long id;
	public long dateTaken;
	public short orient;
	public char providerType;
	public String mimeType;
	public int realPosition;


}
