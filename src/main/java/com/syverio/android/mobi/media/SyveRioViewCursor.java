/*
 * MediaCursor subclass that adds nothing: its constructor passes the image and video cursors, sort
 * orders and provider codes unchanged to the parent.
 */
package com.syverio.android.mobi.media;

import android.database.Cursor;

public class SyveRioViewCursor extends MediaCursor  {

    public SyveRioViewCursor(Cursor imageCursor, Cursor videoCursor,
                           String imageOrder, String videoOrder,
                           char imageProvider, char videoProvider
                                    ) {

       super(imageCursor, videoCursor, imageOrder, videoOrder, imageProvider, videoProvider);
    }


}
