/*
 * Wraps a library media item, inherited as mediaItem from BasicMediaItem, and forwards most
 * getters to it, adding a locally held MIME type and a few derived values. getSize reads the file
 * on disk, getDescription parses the item's attribute string, and setDescription writes the
 * caption back to the library item.
 */
package com.syverio.android.mobi.domain;

import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.media.ServerException;

import java.io.File;

public class MediaItem extends BasicMediaItem {
    public String mimeType;
    /**
     * Set only through setHasGeo and read only by toString; hasGeo() computes its answer from the
     * coordinates instead.
     */
    private boolean hasGeo;
    /**
     * getDateReallyTaken returns the library item's value, not this field.
     */
    public long dateReallyTaken;
    
    @Override
    public String toString() {
        String toString = "- Media Item -";
        toString += "  path:"+getPath();
        toString += "  size:"+getSize();
        toString += "  hasGeo:"+hasGeo+" lat:"+getLatitude()+" lng:"+getLongitude();
        return toString;
    }

    public MediaItem(fi.bralanor.commons.media.MediaItem mediaItem) {
        super(mediaItem);
    }
    
    final public String getPath() {
        return mediaItem.getDeviceResFile();
    }
    /**
     * With force the thumbnail path is returned even when the item does not report it cached;
     * otherwise null unless it is cached.
     */
    final public String getThumbPath(boolean force) {
        if (force || mediaItem.isThumbnailCached())
            return mediaItem.getThumbnailFile();
        else
            return null;
    }
    final public String getAltFile() {
        return mediaItem.getAltFile();
    }
    
    final public String getPath(boolean needsDownload) {
        if (!needsDownload) 
            return getPath();
        else
            return mediaItem.getDeviceResFile();
    }

    /**
     * Returns -1 when there is no device path, and File.length gives 0 when the path names no
     * existing file.
     */
    final public long getSize() {
        String path = getPath(false);
        if (path!=null) {
            File file = new File(path);
            return file.length();
        }
        return -1;
    }
    
    /**
     * Returns null when the item has no attribute string; otherwise CircAttributes parses it and
     * supplies the description.
     */
    final public String getDescription() {
        String desc = null;
        if (getMediaItem().getAttr() != null) {
            String str = mediaItem.getAttr();
            if (str != null) {
                CircAttributes attr = new CircAttributes(str);
                desc = attr.getDescription();
            }
        }
        return desc;
    }

    /**
     * Server and model errors are printed and swallowed, so the caller gets no sign that the
     * caption was not saved.
     */
    final public void setDescription(String newDescription) {
        try {
            mediaItem.setCaption(newDescription);
        } catch (ServerException e) {
            e.printStackTrace();
        } catch (ModelException e) {
            e.printStackTrace();
        }
    }
    
    final public String getMimeType() {
        return mimeType;
    }

    final public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    final public String getSignature() {
        return mediaItem.getSignature(); 
    }

    final public Double getLatitude() {
        return mediaItem.getLatitude();
    }

    final public Double getLongitude() {
        return mediaItem.getLongitude();
    }
    /**
     * True only when both coordinates are non-null and non-zero; for example, latitude 0.0 with
     * any longitude gives false.
     */
    final public boolean hasGeo() {
        boolean hasGeo = false;
        Double latitude = getLatitude();
        if (latitude != null && latitude != 0.0) {
            Double longitude = getLongitude();
            if (longitude != null && longitude != 0.0) {
                hasGeo = true;
            }
        }
        return hasGeo;
    }

    final public void setHasGeo(boolean value) {
        this.hasGeo = value;
    }

    final public String getName() {
        return mediaItem.getName();
    }

    final public long getDateReallyTaken() {
        return mediaItem.getDateTimeTaken();
    }
    @Override
    final public long getFlags() {
        return mediaItem.getFlags();
    }
    
    final public String getAttr() {
            return mediaItem.getAttr();
    }
}
