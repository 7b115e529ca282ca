package com.syverio.android.mobi.dao;

import android.database.Cursor;

import com.syverio.android.mobi.domain.BasicMediaFileInfo;

import fi.bralanor.commons.domain.MediaFileInfo;

import java.util.List;

/**
 * Interface to the media records.
 */
public interface IPhotoDao extends IDao {

    /*=========================================================================*/

    /** Flag representing sorting photos w.r.t. upload date */
    public static final int SORTING_UPLOAD_DATE = 1;

    /** Flag representing sorting photos w.r.t. when it was taken */
    public static final int SORTING_DATE_TAKEN = 2;

    /*=========================================================================*/

    public static final int STATUS_ERROR    = 0;
    /**
     * STATUS_ERROR is 0 here. IJobQueueDao and IServerUploadDao use 0 for STATUS_OK and 1 for
     * STATUS_ERROR, so these result codes must not be mixed with theirs.
     */
    public static final int STATUS_OK       = 1;
    /**
     * Separates a write that added a new record from one that changed an existing record
     * (STATUS_UPDATED).
     */
    public static final int STATUS_INSERTED = 2;
    public static final int STATUS_UPDATED  = 3;

    /*=========================================================================*/

    /** Media generation identifier */
    public static final String KEY_FILE_GEN_ID       = "generation_id";

    /** Media name attribute */
    public static final String KEY_FILE_NAME         = "name";

    /** Media signature attribute */
    public static final String KEY_FILE_SIGNATURE    = "signature";

    /** Media country attribute */
    public static final String KEY_FILE_COUNTRY      = "country";

    /** Media state attribute */
    public static final String KEY_FILE_STATE        = "state";

    /** Media city attribute */
    public static final String KEY_FILE_CITY         = "city";

    /** Media duration attribute */
    public static final String KEY_FILE_DURATION     = "duration";

    /** Media latitude attribute */
    public static final String KEY_FILE_LAT          = "lat";

    /** Media longitude attribute */
    public static final String KEY_FILE_LNG          = "lng";

    /** Media type attribute */
    public static final String KEY_FILE_TYPE         = "type";

    /** Media creation attribute */
    public static final String KEY_FILE_CREATED      = "_created_on";

    /** Media attribute */
    public static final String KEY_FILE_ATTR         = "attr";

    /** Media date time taken attribute */
    public static final String KEY_FILE_DATE_TAKEN   = "date_time_taken";

    /** Media flags attribute */
    public static final String KEY_FILE_FLAGS        = "flags";

    /** Media point of interest attribute */
    public static final String KEY_FILE_PT_INTEREST = "point_of_interest";

    /*=========================================================================*/

    /**
     * Returns <code>true</code> if the row with the provided fileId
     * exists in the database; <code>false</code> otherwise.
     *
     * @param pid the photo identifier
     *
     * @return <code>true</code> if the row with the provided fileId
     * exists in the database; <code>false</code> otherwise
     */
    public boolean contains(String pid);

    /**
     * Returns the media information for the media with the passed identifier.
     *
     * @param fileId the fileId to search for in the database
     *
     * @return the media information with the passed identifier
     */
    public MediaFileInfo getPhotoInfo(long fileId);

    /**
     * Returns the media information for the media with the passed identifier.
     *
     * @param id the identifier of the media to search for
     *
     * @return the media information with the passed identifier; otherwise <code>null</code>
     */
    public MediaFileInfo getPhotoInfo(String id);

    /**
     * Returns the media information for the media with the passed row
     *
     * @param row the row of the media to search for
     *
     * @return the media information at the specified row; otherwise <code>null</code>
     */
    public MediaFileInfo getPhotoInfoByRow(long row);

    /**
     * Returns the media information for the media with the passed server id (server_id).
     *
     * @param id the identifier of the media to search for
     *
     * @return the media information with the passed id; otherwise <code>null</code>
     */
    public MediaFileInfo getPhotoInfoByServerId(long id);

    /*=========================================================================*/

    public List<MediaFileInfo> getPhotoSet(long profileId, int sorting);

    /**
     * Same as getPhotoSet(profileId, sorting) but returns at most limit records. sorting is
     * SORTING_UPLOAD_DATE (1) or SORTING_DATE_TAKEN (2).
     */
    public List<MediaFileInfo> getPhotoSet(long profileId, int sorting, int limit);

    /**
     * Cursor form of getPhotoSet. The caller closes the returned cursor.
     */
    public Cursor getPhotoSetCursor(long profileId, int sorting);

    public Cursor getPhotoSetCursor(long profileId, int sorting, int limit);

    /**
     * Returns the media with identifiers between firstId and lastId, ordered by sorting.
     */
    public List<MediaFileInfo> getPhotoRange(long firstId, long lastId, int sorting);

    /**
     * Same range as getPhotoRange, returned as BasicMediaFileInfo instead of MediaFileInfo.
     */
    public List<BasicMediaFileInfo> getBasicPhotoInfoByRange(long firstId, long lastId, int sorting);

    public int getPhotoCount(int dbFilter, int sorting, int filter);
    /**
     * Video counterpart of getPhotoCount, taking the same arguments.
     */
    public int getVideoCount(int dbFilter, int sorting, int filter);

    /**
     * Arguments follow SQLiteDatabase.query. Values go in selectionArgs and are bound to the ?
     * placeholders in selection. limit is a string such as "20".
     */
    public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit);

    /**
     * Runs the given SQL with selectionArgs bound to its ? placeholders. The caller closes the
     * returned cursor.
     */
    public Cursor rawPhotoQuery(String query, String[] selectionArgs);

    /**
     * Same as the query above, but with no limit.
     */
    public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder);

    public int totalMedia();
    public int needsUpdating(long updatedAfter, long addedAfter);
    public int needsUpdating(long updatedAfter, long addedAfter, int media);
    public boolean setUpdated(boolean updated);
    public boolean updateAttr(long fileId, String attr);
    /**
     * Sets or clears the favorite mark of the given media.
     */
    public boolean updateFavorite(long fileId, boolean favorite);
    public boolean updateFavorites();
    public boolean updateImagesRetrieved(long fileId, int features);

    /**
     * Inserts a media information to the database.
     *
     * @param photo the media information to insert
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     *
     * @see #update
     */
    public boolean insert(MediaFileInfo photo);

    /**
     * Replace the existing media information with the given one or inserts new record if needed.
     *
     * @param photo the media information to atomically update or insert
     *
     * @return the row id if it was successful; otherwise -1 (SQLite)
     *
     * @see #update
     */
    public int replace(MediaFileInfo photo);

    /**
     * Replace the existing media information with the given one.
     *
     * @param photo the media information to replace
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     *
     * @see #replace
     */
    public boolean update(MediaFileInfo photo);

    /**
     * Sets the media information for which an thumbnail is returned.
     *
     * @param photoId the identifier of the photo record
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean mark(long photoId);

    public boolean delete(long photoId);

    /*=========================================================================*/

}

// EOF
