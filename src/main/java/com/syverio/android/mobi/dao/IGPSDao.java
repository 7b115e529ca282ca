package com.syverio.android.mobi.dao;

import android.database.Cursor;

import com.syverio.android.mobi.utils.GpsInfo;

import java.util.List;

/**
 * Interface to the GPS records.
 */
public interface IGPSDao extends IDao {

    /*=========================================================================*/

    /**
     * Returns all GPS information in the database.
     *
     * @return the Cursor representing the GPS data
     */
    public Cursor getEntries();

    /**
     * Returns the GPS information of the photo.
     *
     * @param photoId the identifier of the media
     * @param orderBy the ordering of the records w.r.t. time
     *
     * @return the GPS information of the photo
     */
    public List<GpsInfo> getFix(long photoId, int orderBy);

    /**
     * Returns the GPS information for the media with the passed identifier recorded between the
     * passed date range.
     *
     * @param photoId the identifier of the media
     * @param orderBy the ordering of the records w.r.t. time
     * @param start the start date of the range in milliseconds
     * @param end the end date of the range in milliseconds
     *
     * @return GPS information for the media with the passed identifier between the passed date
     *         range
     */
    public List<GpsInfo> getFix(long photoId, int orderBy, long start, long end);

    /**
     * Loads the GPS information from the given <code>cursor</code>.
     *
     * @param cursor a cursor that points to a media record
     *
     * @return GPS information from the given <code>cursor</code>
     */
    public GpsInfo loadGpsInfo(Cursor cursor);

    /**
     * Adds the locations with the passed <code>fileId</code> into the database.
     *
     * @param fileId the identifier of the media
     * @param lat the latitude in E6
     * @param lng the longitude in E6
     * @param alt the altitude in meters no E6 formatting
     * @param accuracy the accuracy in meters no E6 formatting
     * @param recordTime the time the location was initially taken (in milliseconds)
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean addEntry(long fileId, double lat, double lng, double alt, double accuracy,
            int recordTime);

    /*=========================================================================*/

    /**
     * Deletes entries in the database with the passed <code>Id</code>.
     *
     * @param id the identifier of the media
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean delEntry(long id);

    /**
     * Deletes entries in the database recorded before the passed <code>date</code>.
     *
     * @param date the (max) date of the records to delete
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean truncateDate(long date);

    /**
     * Trims down the database to include only the most current entries up to <code>size</code>.
     *
     * @param size the (max) number of entries to keep
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean truncateSize(long size);

    /*=========================================================================*/

}

// EOF
