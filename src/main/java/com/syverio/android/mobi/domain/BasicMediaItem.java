/*
 * Wraps a MediaItem and forwards most getters to it. It also keeps its own position, real
 * position, orientation and provider-type fields. getOrientation and getProviderType do not read
 * the orient and providerType fields; they take their values from the wrapped item and a constant
 * instead. setFavorite and removeMediaItem turn the wrapped item's checked ServerException and
 * ModelException into RuntimeException.
 */
package com.syverio.android.mobi.domain;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.media.ServerException;

public class BasicMediaItem {
    /**
     * Most getters and toString dereference this reference, so it must be non-null before they are
     * used.
     */
    protected MediaItem mediaItem;

    /**
     * getProviderType returns CONTENT_PROVIDER_ONLINE (0) whatever the providerType field holds.
     */
    public final static int CONTENT_PROVIDER_ONLINE = 0;
    public final static int CONTENT_PROVIDER_IMAGE = 1;
    public final static int CONTENT_PROVIDER_VIDEO = 2;
    /**
     * position and realPosition are plain values held only by this wrapper. The wrapped MediaItem
     * does not supply or update them.
     */
    public int position;
    public int realPosition;
    public short orient; // orientation
    public int providerType;


    public BasicMediaItem(MediaItem mi) {
        mediaItem = mi;
    }

    public String toString() {
        // Builds a multi-line summary. The thumb id part always prints 0, and the id and aspect
        // ratio parts need the wrapped item.
        String buff = "- BasicMediaItem -\n " + " id:" + getId() + "\n"
                + "  position:" + getPosition() + " " + " orient:"
                + getOrientation() + " " + " thumbid:" + getThumbId() + "\n"
                + "  aspectRatio:" + getAspectRatio();
        return buff;
    }

    public void copy(BasicMediaItem source) {
        // Only the MediaItem reference is shared with the source. Position, real position,
        // orientation and provider type keep this object's own values.
        this.setMediaItem(source.getMediaItem());
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public void setMediaItem(MediaItem mi) {
        this.mediaItem = mi;
    }

    public long getId() {
        return mediaItem.getId();
    }

    public long getDateTaken() {
        return mediaItem.getDateTimeTaken();
    }

    public long getDateAdded() {
        // Date added here and date modified below both return the date taken.
        return mediaItem.getDateTimeTaken();
    }

    public long getDateModified() {
        return mediaItem.getDateTimeTaken();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getRealPosition() {
        return realPosition;
    }

    public void setRealPosition(int position) {
        realPosition = position;
    }

    public short getOrientation() {
        // Reads the wrapped item and narrows the value to short. The orient field written by
        // setOrientation is not consulted.
        return (short) mediaItem.getOrientation();
    }

    public void setOrientation(short orient) {
        this.orient = orient;
    }

    public short getProviderType() {
        // Returns the int constant 0 as a short.
        return CONTENT_PROVIDER_ONLINE;
    }

    public short getMtype() {
        return mediaItem.getType();
    }
    
    public long getFlags() {
        return mediaItem.getFlags();
    }

    public int getThumbId() {
        // The thumbnail id is a fixed 0.
        return 0;
    }

    public int getAspectRatio() {
        return mediaItem.getAspectRatio();
    }

    public double getRawAspectRatio() {
        return mediaItem.getRawAspectRatio();
    }

    public int getWidth() {
        return mediaItem.getWidth();
    }

    public int getHeight() {
        return mediaItem.getHeight();
    }

    public boolean isFavorite() {
        return mediaItem.isFavorite();
    }

    /**
     * Server and model errors are rethrown as unchecked exceptions, so callers can tell whether the
     * change was applied.
     */
    public void setFavorite(boolean favorite) {
        try {
            mediaItem.setFavorite(favorite);
        } catch (ServerException e) {
            throw new RuntimeException(e);
        } catch (ModelException e) {
            throw new RuntimeException(e);
        }
    }

    public float getDuration() {
        return mediaItem.getDuration();
    }

    /**
     * Failures are rethrown as unchecked exceptions, as in setFavorite. The wrapper keeps its
     * MediaItem either way.
     */
    public void removeMediaItem() {
        try {
            mediaItem.remove();
        } catch (ServerException e) {
            throw new RuntimeException(e);
        } catch (ModelException e) {
            throw new RuntimeException(e);
        }
    }

}
