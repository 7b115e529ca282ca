/*
 * Stores and reads thumbnail images in ThumbTable through the shared database that SqlThumbBaseDao
 * opens, so initialize must have run first or getMyDB returns null. Bitmaps become PNG bytes
 * through getBitmapBlob on the way in and are decoded back by getThumbBitmap on the way out. Rows
 * are found either by the _id file id or by the signature string. Each database call catches
 * SQLiteException and reports failure as false or a null bitmap rather than throwing.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syverio.android.mobi.dao.IThumbDao;

import java.io.ByteArrayOutputStream;

/**
 * Class manages the thumbnails stored in the DB.
 * 
 * 
 */
public class SqlThumbDao extends SqlThumbBaseDao implements IThumbDao
{
    public static final String TAG = "SqlThumbDao";

    public SqlThumbDao()
    {
    }

    @Override
    protected String getTableName()
    {
        // The inherited helpers such as clearAll, unmarkAll and removeNonUpdated work on the table
        // named here.
        return "ThumbTable";
    }

    @Override
    public Bitmap getThumbBitmap(byte[] blob)
    {
        // bm stays null when decoding fails or blob is null. A null blob throws a
        // NullPointerException on blob.length, which the catch of Exception absorbs.
        Bitmap bm = null;
        try
        {
            // decode the stored bytes into a bitmap
            bm = BitmapFactory.decodeByteArray(blob, 0, blob.length);
        }
        catch (Exception e){e.printStackTrace();}

        return bm;
    }

    @Override
    public Bitmap getThumb(long fileId)
    {
        Cursor cs = null;
        try
        {
            // Only the first matching row is used, and thm_small holds the PNG bytes written by
            // insert or updateThumb. The cursor is closed in finally even on the early return.
            String sql = "select thm_small from ThumbTable where _id=?";

            cs = getMyDB().rawQuery(sql,
                    new String[] { String.valueOf(fileId) });
            if (cs != null && cs.moveToNext())
            {
                return getThumbBitmap(cs.getBlob(0));
            }
        }
        catch (SQLiteException e){e.printStackTrace();}
        finally
        {
            if (cs != null)
            {
                cs.close();
            }
        }
        return null;
    }
    
    @Override
    public Bitmap getThumb(String filesig)
    {
        Cursor cs = null;
        try
        {
            // Same lookup as getThumb(long), but keyed by the signature column.
            String sql = "select thm_small from ThumbTable where signature=?";

            cs = getMyDB().rawQuery(sql,
                    new String[] { filesig });
            if (cs != null && cs.moveToNext())
            {
                return getThumbBitmap(cs.getBlob(0));
            }
        }
        catch (SQLiteException e){e.printStackTrace();}
        finally
        {
            if (cs != null)
            {
                cs.close();
            }
        }
        
        return null;
    }

    @Override
    public boolean insert(ContentValues cv)
    {
        boolean rc = false;
        try
        {
            // The caller's ContentValues are written unchanged. insert reports errors as -1, so rc
            // is true only when a row id came back.
            rc = getMyDB().insert(getTableName(), null, cv) != -1;
        } 
        catch (SQLiteException e){e.printStackTrace();}

        return rc;
    }
    
    @Override
    public boolean insert(long fileId, Bitmap thumb, long dateTaken, 
        String signature, String fileName)
    {
        boolean rc = false;

        // Compression happens before any database work. A null result, such as from a null thumb
        // or a failed compress, ends the insert with false.
        byte[] thumbbyte = getBitmapBlob(thumb,70);
        if (thumbbyte == null)
        {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("_id", fileId);
        cv.put("signature", signature);
        cv.put("file_name", fileName);
        cv.put("thm_small"   , thumbbyte);
        cv.put("date_taken"   , dateTaken);
        try
        {
            rc = getMyDB().insert(getTableName(), null, cv) != -1;
        } 
        catch (SQLiteException e){e.printStackTrace();}

        return rc;
    }
    
    public byte[] getBitmapBlob(Bitmap thumb, int quality)
    {
        byte[] thumbbyte = null;

        try {
            // The PNG output goes into an in-memory stream. Any exception, including a
            // NullPointerException for a null thumb, leaves the result null, which callers treat
            // as failure.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.PNG, quality, stream);
            thumbbyte = stream.toByteArray();

        } catch (Exception ioe) {ioe.printStackTrace();}
        
        return thumbbyte;
    }

    @Override
    public boolean updateThumb(long fileId, Bitmap thumb)
    {
        // Unlike insert, this passes 100 as quality. The row to change is located by _id through
        // update(long, ContentValues).
        byte[] thumbbyte = getBitmapBlob(thumb,100);
        if (thumbbyte == null){
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("fileid", fileId);
        cv.put("thm_small"   , thumbbyte);
        return update(fileId, cv);
    }

    @Override
    public boolean update(long id, ContentValues cv)
    {
        boolean rc = false;
        try
        {
            // Only a -1 result means an error; updating zero rows counts as success.
            long result = getMyDB().update(getTableName(), cv, "_id=?",
                    new String[] { String.valueOf(id) } );

            rc = (result != -1);
        }
        catch (SQLiteException e){e.printStackTrace();}

        return rc;
    }
    
    @Override
    public boolean update(String filesig, ContentValues cv)
    {
        boolean rc = false;
        try
        {
            // Only a -1 result means an error; updating zero rows counts as success.
            long result = getMyDB().update(getTableName(), cv, "signature=?",
                    new String[] { filesig } );

            rc = (result != -1);
        }
        catch (SQLiteException e){e.printStackTrace();}

        return rc;
    }

    @Override
    public boolean exists(long fileId)
    {
        // Count the rows with this id
        String sql = "SELECT count(*) from ThumbTable where _id=?";
        Cursor cs = null;
        try
        {
            cs = getMyReadDB().rawQuery(sql,
                    new String[] { String.valueOf(fileId) });

            // count(*) yields one row, so the getCount check only guards against an empty cursor.
            // A count of 0 returns false and any larger count returns true.
            if (cs != null && cs.getCount() == 1 && cs.moveToFirst())
            {
                // We found this file
                return (0 < cs.getInt(0));
            }
        } catch (SQLiteException e)
        {
            e.printStackTrace();
        } 
        finally
        {
            if (cs != null)
            {
                cs.close();
            }
        }
        return false;
    }
    
    @Override
    public boolean delete(long id)
    {
        boolean rc = false;
        try
        {
            long result = getMyDB().delete(getTableName(), "_id=?",
                    new String[] { String.valueOf(id) } );

            // Deleting a missing id still gives a result other than -1, so this returns true even
            // when nothing was removed.
            rc = (result != -1);
        }
        catch (SQLiteException e){e.printStackTrace();}

        return rc;
    }
}
