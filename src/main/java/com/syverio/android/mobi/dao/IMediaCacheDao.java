/*
 * Declares access to cached media images keyed by a long identifier, with reads returned as
 * Cursors or a String and writes taking Bitmap thumbnails.
 */
package com.syverio.android.mobi.dao;

import android.database.Cursor;
import android.graphics.Bitmap;

public interface IMediaCacheDao extends IDao {

    /*=========================================================================*/

    public Cursor getImages(long id, long millisecs);

    public String  getImage(long id);

    public boolean addImage(long id, long terminalId, long millisecs, Bitmap thumb);

    public boolean delImage(long id, long terminalId, long millisecs, Bitmap thumb);

    public boolean updateImage(long id, Bitmap thumb);

    /**
     * The two sort orders are offered as separate methods rather than through a sorting argument.
     */
    public Cursor getImagesSortedByDateAdded();

    public Cursor getImagesSortedByDateTaken();

    /*=========================================================================*/

}

// EOF
