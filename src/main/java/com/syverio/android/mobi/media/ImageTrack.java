/*
 * Holds per-item state for an image in a scrolling list: ids, list position, selection and load
 * flags, provider and mime type, dates, orientation, geo flag and path. It also holds a callback
 * that asks the adapter whether a position is visible, so loaders can skip items out of view.
 */
package com.syverio.android.mobi.media;

import fi.bralanor.commons.media.MediaItem;

/***
 * Used for faster retrieval of image data to support traversing adjacent list items
 */
public final class ImageTrack implements Cloneable {
    
    /**
     * The values 0, 1 and 2 match the providerType checks made in toString.
     */
    public static final int CONTENT_PROVIDER_ONLINE = 0;
    public static final int CONTENT_PROVIDER_IMAGE = 1;
    public static final int CONTENT_PROVIDER_VIDEO = 2;

    /** Thumbnail imageid */
    public long thumbid;
    /** Full size image imageid */
    public long imageid;

    /** Position in parent list */
    public int position;
    public int selected;
    public boolean uploaded;
    public boolean queued;
    public boolean loaded;
    /** Only used for initializations from cache */
    public boolean cacheOnly;
    public boolean genOnly;
    public MediaItem mediaItem;
    public boolean loadAlt;
    public boolean recycled;
    public Callback cb;
    public int providerType;
    public int mimeType;
    public long date;
    public short orientation;
    public boolean hasGeo;
    public long dateModified;
    public String path;
  

    
    /**
     * Asks the adapter if the given position is in view.
     */
    public interface Callback {
        boolean isInView(int position);

    }

    @Override
    public ImageTrack clone() {
        // Copies field by field; mediaItem, loadAlt and recycled are not copied, so the clone
        // holds null and false for them, while path and cb refer to the same objects.
        ImageTrack it = new ImageTrack();

        it.thumbid = thumbid;
        it.imageid = imageid;
        it.position = position;
        it.selected = selected;
        it.uploaded = uploaded;
        it.queued = queued;
        it.loaded = loaded;
        it.cacheOnly = cacheOnly;
        it.genOnly = genOnly;


        it.providerType = providerType;
        it.mimeType = mimeType;
        it.date = date;
        it.orientation = orientation;
        it.hasGeo = hasGeo;
        it.dateModified = dateModified;
        it.path = path;
        it.cb = cb;

        return it;
    }

    @Override
    public String toString() {
     
        // Provider 1 prints "image" and 2 prints "video"; any other value prints "online" followed
        // by the number, so 0 gives "online0".
        String s = providerType == CONTENT_PROVIDER_IMAGE ? "image" :
             (providerType == CONTENT_PROVIDER_VIDEO ? "video" : "online" + providerType);

        String sb = "thumbid=" + thumbid +
                "," + "imageid=" + imageid +
               "\rpos=" + position +
        "\rsel=" + selected +
                "," + "uploaded=" + uploaded +
                "," + "queued=" + queued +
                "," + "loaded=" + loaded + "\r" +
                "provType=" + s +
                ",mimeType=" + mimeType +
                ",date=" + date +
                ",orient=" + orientation +
                ",geo=" + hasGeo +
                ",datemod=" + dateModified +
                ",path=" + path
                ;

        return sb;
    }
}
