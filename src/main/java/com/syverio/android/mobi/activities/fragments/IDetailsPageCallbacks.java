/*
 * A single callback, onCreateAlbum, that a details page host implements.
 */
package com.syverio.android.mobi.activities.fragments;

public interface IDetailsPageCallbacks {

    public void onCreateAlbum();

}
