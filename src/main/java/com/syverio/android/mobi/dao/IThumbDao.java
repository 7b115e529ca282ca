/*
 * Declares storage of thumbnail Bitmaps addressable by either a long identifier or a signature,
 * with writes given as raw ContentValues or as typed fields.
 */
package com.syverio.android.mobi.dao;

import android.content.ContentValues;
import android.graphics.Bitmap;

public interface IThumbDao extends IDao {

    /*=========================================================================*/

	public boolean exists(long id);
	public Bitmap getThumb(String signature);
	public Bitmap getThumb(long id);
	public boolean update(String signature, ContentValues values);
	public boolean update(long id, ContentValues values);
	public boolean insert(ContentValues values);
	public boolean insert(long id, Bitmap thumb, long createdOn, String signature, String path);
	/**
	 * Takes raw bytes rather than a key and turns stored thumbnail data into a Bitmap.
	 */
	public Bitmap getThumbBitmap(byte[] thumb);
	public boolean updateThumb(long id, Bitmap image);
	public boolean delete(long id);

    /*=========================================================================*/

}

// EOF
