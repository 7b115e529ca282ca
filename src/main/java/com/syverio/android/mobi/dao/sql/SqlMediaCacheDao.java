/*
 * Maps the mediaCache table name for the base DAO and answers the media cache interface with fixed
 * results, holding no state of its own.
 */
package com.syverio.android.mobi.dao.sql;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.syverio.android.mobi.dao.IMediaCacheDao;

/**
 * Unimplemented stub: every operation does nothing and returns false or null.
 */

public class SqlMediaCacheDao extends SqlBaseDao implements IMediaCacheDao
{

	/**
	 * Holds a cache key, two dates and a bitmap for one cached image.
	 */
	static class MediaCacheItem
	{
		long key;
		long dateAdded;
		long dateTaken;
		Bitmap bm;
	}

	@SuppressWarnings("unused")
	private final static String TAG = "SqlMediaCacheDao";

	@Override
	protected String getTableName()
	{
		return "mediaCache";
	}

	@Override
	public boolean addImage(long key, long dateAdded, long dateTaken, Bitmap bm)
	{
		return false;
	}

	@Override
	public boolean delImage(long key, long dateAdded, long dateTaken, Bitmap bm)
	{
		return false;
	}

	@Override
	public boolean updateImage(long key, Bitmap bm)
	{
		return false;
	}

	@Override
	public String getImage(long key)
	{
		return null;
	}

	@Override
	public Cursor getImages(long startDate, long endDate)
	{
		return null;
	}

	@Override
	public Cursor getImagesSortedByDateTaken()
	{
		return null;
	}

	@Override
	public Cursor getImagesSortedByDateAdded()
	{
		return null;
	}

}
