package com.syverio.android.mobi.dao;

import android.database.Cursor;
import android.os.Handler;

import com.syverio.android.mobi.domain.Upload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Interface to the upload records.
 */
public interface IServerUploadDao extends IDao {

    /*=========================================================================*/

    /** Decreased priority to be used to bring in imports faster */
    public final int PRIORITY_IMPORT             = 1;

    /** Decreased priority for lowest priority jobs that may never occur. */
    public final int PRIORITY_LOWEST             = 0;

    /** The default (lowest) priority for newly added jobs. */
    public final int PRIORITY_DEVICE_INITIATED_LOW  = 2;

    /** The default priority for newly added jobs. */
    public final int PRIORITY_DEVICE_INITIATED   = 3;

    /** Lowest Elevated priority for newly added jobs. */
    public final int PRIORITY_UPSYNC             = 4;

    /** The priority for new images after the original was uploaded */
    public final int PRIORITY_IMAGE_GEN          = 5;

    /** Lowest Elevated priority for newly added jobs. */
    public final int PRIORITY_SELECTIVE_UPSYNC   = 6;

    /** Elevated priority for newly added get_geo jobs. */
    public final int PRIORITY_GEO                = 7;

    /** Elevated priority for user initiated jobs. */
    public final int PRIORITY_USER_INITIATED     = 8;

    /** Later priority for User synced GEO jobs */
    public final int PRIORITY_USER_SYNC          = 9;

    /** Later priority given to Android Location API GEO jobs */
    public final int PRIORITY_REV_GEO            = 10;

    /*=========================================================================*/

    /** Upsync priority Upsync. */
    public static final int TYPE_UPSYNC = 0;

    /** Upsync priority device upsync. */
    public static final int TYPE_DEVICE_INITIATED = 1;

    /** Upsync priority user upsync. */
    public static final int TYPE_USER_INITIATED = 2;

    /** Upsync priority GEO. */
    public static final int TYPE_GEO = 3;

    /** Upsync priority Import. */
    public static final int TYPE_IMPORT = 4;

    /** Upsync priority Reverse GEO */
    public static final int TYPE_REV_GEO = 5;

    /*=========================================================================*/

    /** Upsync completion_status to signal pending. */
    public static final int STATUS_OK = 0;

    /** Upsync completion_status to signal an error occurred. */
    public static final int STATUS_ERROR = 1;

    /** Upsync status to signal upsync has not yet completed. */
    public static final int UPLOADED_FALSE = 0;

    /** Upsync status to signal upsync has completed. */
    public static final int UPLOADED_TRUE = 1;

    /*=========================================================================*/

    /** The maximum number of times an operation should be retried its failure */
    public static final int MAX_RETRY_COUNT = 20;

    /*=========================================================================*/

    void registerHandler(Handler handler, int what);

    /**
     * Removes a handler added with registerHandler, so it no longer receives change messages.
     */
    void unregisterHandler(Handler handler);

    /**
     * Starts observing changes to the upload queue and posting them to the registered handlers.
     * Pair each call with stopListeningForChanges.
     */
    void startListeningForChanges();

    /**
     * Stops the observing started by startListeningForChanges.
     */
    void stopListeningForChanges();

    /*=========================================================================*/

    /**
     * Adds the upsync entry to the database with the provided <code>signature</code>,
     * the current date and time as an <code>uploadTime</code>, and <code>status</code> as
     * <code>STATUS_OK</code>.
     *
     * @param id the identifier of the upsync entry
     * @param signature the signature from the device
     * @param key the key of the upsync entry (either a signature or path)
     *
     * @return <code>true</code> if the insertion of the upsync entry was successful; otherwise
     *         <code>false</code>
     */
    public boolean addUpload(long id, String key, String signature, String name);

    /**
     * Same as the four-argument addUpload, but also records the source of the media.
     */
    public boolean addUpload(long id, String key, String signature, String name, String source);

    /**
     * Adds the upsync entry to the database with the provided <code>signature</code>,
     * the current date and time as an <code>uploadTime</code>, and <code>status</code> as
     * <code>STATUS_OK</code>.
     *
     * @param id the identifier of the upsync entry
     * @param uploadType the upload type
     * @param signature the signature from the device
     * @param source the source of the media
     * @param profileId the identifier of the profile
     * @param key_mode the key mode of the entry
     * @param priority the priority of the operation
     *
     * @return <code>true</code> if the insertion of the upsync entry was successful; otherwise
     *         <code>false</code>
     */
    public boolean addUpload(long id, int uploadType, String signature, String source, long profileId, boolean key_mode, int priority);

    /**
     * Same as the seven-argument addUpload, but also records the name of the media.
     */
    public boolean addUpload(long id, int uploadType, String signature, String source, long profileId, boolean key_mode, int priority, String name);


    /**
     * Adds the upsync entries to the database starting to upsync in the order they appear in the provided <code>list</code>.
     * the current date and time as an <code>uploadTime</code>, and <code>status</code> as
     * <code>STATUS_OK</code>.
     *
     * @param id the identifier of the upsync entry
     * @param list the list of ids of other upsync entries that should be delayed until this one completes
     * @param type the upload type
     * @param name the name of the media
     * @param completionStatus the flag to set the linked upload pending (<code>STATUS_OK</code>)
     * @param priority the priority of the operation
     * @param source the source of the media
     *
     * @return <code>true</code> if the insertion of the upsync entry was successful; otherwise
     *         <code>false</code>
     */
    public boolean addUpload(long id, List<Integer> list, int type, String name, int completionStatus, int priority, String source);

    /**
     * Same as the list-based addUpload, but also records the signature, street, locality, country,
     * pixel width and height, duration and attributes. duration is a boxed Long, so callers can
     * pass null.
     */
    public boolean addUpload(long id, List<Integer> list, int type, String name, int completionStatus, int priority, String source, String signature, String street, String locality, String country, int width, int height, Long duration, String attr);


    /**
     * Removes the upsync entry from the database.
     *
     * @param uploadId the ID of the upsync entry
     * @param profileId the ID of the profile single profile
     * @param uploadType the upload type TYPE_UPSYNC or other defined above
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean deleteUpload(long uploadId, long profileId, int uploadType);

    /**
     * Same as the three-argument deleteUpload, but without the upload type.
     */
    boolean deleteUpload(long uploadId, long profileId);

    /**
     * Removes the upsync entry from the database.
     *
     * @param row the ID of the upsync entry
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean deleteUpload(long row);

    /**
     * Removes the entry at the given table row.
     */
    public boolean deleteUploadByRow(long row);

    /**
     * Delete whole queue
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    boolean clearUploads();

    /*=========================================================================*/

    /**
     * Returns the tracking records of the given file.
     *
     * @return a cursor representing the tracking records selected
     */
    public Cursor getUploadTrackingEntry(long fileId);

    /**
     * Returns the tracking record of the given file as a TrackingInfo instead of a cursor.
     */
    TrackingInfo getUploadTrackingInfo(long fileId);

    /**
     * Returns a cursor over every tracking record. The caller closes it.
     */
    public Cursor getAllUploadTrackingEntries();

    /**
     * Returns a cursor over the upload file list entries. The caller closes it.
     */
    public Cursor getAllUploadFileListEntries();

    /**
     * Returns the profile identifier recorded in the tracking record of the given file.
     */
    public long getUploadTrackingProfileId(long fileId);

    /**
     * Clear the tracking table
     *
     * @return true if successful
     */
    public boolean clearTracking();

    /*=========================================================================*/

    /**
     * Gets the next mobile upload job that has not yet completed based on priority. The priority takes
     * precedence over job type. The job that is currently in <code>PENDING</code> state is always
     * returned. The order is from highest to lowest.
     * <ul>
     *  <li>Priority: high (<code>PRIORITY_DEVICE_INITIATED</code>)</li>
     *  <li>Priority: normal (<code>PRIORITY_USER_INITIATED</code>)</li>
     *  <li>Priority: low (<code>PRIORITY_DEVICE_INITIATED_LOW</code>)</li>
     * </ul>
     *
     * @return the next upsync job that has not yet completed based on priority; otherwise
     *         <code>null</code> if there is none to return
     */
    public Upload getNextUpload(List<Integer> uploadTypes);

    /**
     * Gets the next desktop upload job that has not yet completed based on priority. The priority takes
     * precedence over job type. The job that is currently in <code>PENDING</code> state is always
     * returned. The order is from highest to lowest.
     * <ul>
     *  <li>Priority: high (<code>PRIORITY_DEVICE_INITIATED</code>)</li>
     *  <li>Priority: normal (<code>PRIORITY_USER_INITIATED</code>)</li>
     *  <li>Priority: low (<code>PRIORITY_DEVICE_INITIATED_LOW</code>)</li>
     * </ul>
     *
     * @return the next upsync job that has not yet completed based on priority; otherwise
     *         <code>null</code> if there is none to return
     */
    public Upload getNextDesktopUpload(List<Integer> uploadTypes);

    /*=========================================================================*/

    /**
     * Returns a set containing the <code>fileIds</code> of all the upsyncs in the queue
     *
     * @return a set containing the <code>fileIds</code> of all the upsyncs in the queue
     */
    public HashSet<Long> getQueuedFiles();

    /**
     * Returns a set containing the <code>fileIds</code> of all the uploads
     *
     * @return a set containing the <code>fileIds</code> of all the uploads
     */
    public HashSet<Long> getUploadedFiles();

    /**
     * Sets the date the media was taken for the given file, profile and upload type.
     *
     * @param fileId file id of upload
     * @param profileId the profile id to search for
     * @param type the upload type
     * @param dateTaken the date the media was taken
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean setDateTaken(long fileId, long profileId, int type, long dateTaken);

    /**
     * Sets the retry count of the upsync entry.
     *
     * @param id the ID of the upsync entry
     * @param retryCount the new retry count
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean setRetryCount(long id, int retryCount);

    /**
     * Sets the retry count on the entry matched by file, profile and upload type, rather than by
     * entry ID. MAX_RETRY_COUNT (20) is the count at which retrying is meant to stop.
     */
    public boolean setRetryCount(long fileId, long profileId, int type, int retryCount);

    /**
     * Sets the signature on the entry matched by file, profile and upload type.
     */
    public boolean setSignature(long fileId, long profileId, int type, String signature);

    /**
     * Sets the signature on the entries matched by file identifier alone.
     */
    public boolean setSignature(long fileId, String signature);

    /**
     * Sets the priority of the given file's entries of the given type. Values are this interface's
     * PRIORITY_* constants, from PRIORITY_LOWEST (0) to PRIORITY_REV_GEO (10). Note that
     * PRIORITY_IMPORT (1) sits below PRIORITY_DEVICE_INITIATED_LOW (2). Do not pass IJobQueueDao
     * priorities here, which reach 255.
     */
    public boolean setPriority(long fileId, int type, int priority);

    /**
     * Sets the priority of the entry at the given table row, on the same 0 to 10 scale.
     */
    public boolean setPriorityByRow(long row, int priority);

    /**
     * Changes the upload type of the entry at the given row to one of the TYPE_* constants,
     * TYPE_UPSYNC (0) to TYPE_REV_GEO (5).
     */
    public boolean setUploadTypeByRow(long row, int type);

    /**
     * Modifies the upsync parameters.
     */
    public boolean modifyUpload(long id, Long fileId, int priority);

    /**
     * Modifies the upsync parameters.
     */
    public boolean modifyUpload(long id, Long fileId, String signature, String path, int priority, long profileId);

    /*=========================================================================*/

    public boolean setStatus(long id, int status);

    /*=========================================================================*/

    public List<Upload> getUploadList(List<Integer> jobTypes, int completionStatus);

    /**
     * Returns a cursor over the import entries with the given state and job type. The caller
     * closes it.
     */
    public Cursor getImports(int state, int job_type);

    /**
     * Raises the priority of the entry with the given ID.
     */
    public boolean promotePriority(long id);

    /**
     * Returns a file identifier allocated for the media at path, using the given priority and
     * status.
     */
    public long allocateFileId(String path, int priority, int status);

    /*=========================================================================*/

    /**
     * hasDesktop Uploads
     *
     * @return <code>true</code> if there are desktop uploads; otherwise <code>false</code>
     */
    public boolean haveDesktopUploads(List<Integer> types);

    /*=========================================================================*/

    /**
     * Get the count of uploads
     *
     * @param statusArray list of allowed completion statuses
     *
     * @return count of uploads
     */
    public int getUploadCount(List<Integer> statusArray);

    /**
     * Get the count of uploads of the given type
     *
     * @param type the upload type
     *
     * @return count of uploads of the given type
     */
    public int getUploadCount(int type);

    /**
     * Get the count of uploads
     *
     * @return count of uploads
     */
    public int getUploadCount();

    /**
     * Set the date if the upload was successful.
     *
     * @param fileId the file Id to search for
     * @param profileId the profile id to search for
     * @param date the date of the upload
     * @param time the time of the upload
     *
     */
    public void setUploadDate(long fileId, long profileId, String date, String time);

    /**
     * Set the date if the upload was successful.
     *
     *
     * @param fileId the file Id to search for
     * @param profileId the profile id to search for
     * @param type the upload type
     * @param date the date the media was uploaded (note: not when it was created)
     * @param time the time that the media was uploaded by the upsync queue
     *
     */
    public void setUploaded(long fileId, long profileId, int type, String date, String time);

    /**
     * Set the last_errno column for this fileId, profile and type.
     *
     * @param fileId The fileId to search for
     * @param profileId The profile to search for
     * @param type The upload type to search for
     * @param error the error to record
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean setLastError(long fileId, long profileId, int type, int error);

    /**
     * Get the last_errno column for this fileId, profile and type
     *
     * @param fileId The fileId to search for
     * @param profileId The profile to search for
     * @param type The upload type to search for
     *
     * @return Value of last_errno column for this fileId, profile and type
     */
    public int getLastError(long fileId, long profileId, int type);

    /**
     * Checks if the upload already exists in the upload queue.
     *
     * @param signature the signature of the media to check
     *
     * @return <code>true</code> if an entry with the same signature already exists in the queue;
     *         otherwise <code>false</code> if no entries match the signature
     */
    public boolean checkInserted(String signature);

    /**
     * Checks if the upload has already exists in the upload queue.
     *
     * @param fileId the file id of the media to check
     *
     * @return <code>true</code> if an entry with the same file id already exists in the queue;
     *         otherwise <code>false</code> if no entries match the file id
     */
    public boolean uploadQueued(long fileId);

    /**
     * Returns the identifiers of the profiles that have entries for the given file.
     */
    public ArrayList<Long> getProfilesByFileId(long fileId);

    /**
     * Returns the name of the given profile.
     */
    String getProfileName(long profileId);

    /**
     * Returns the entries linked under linkId, as strings.
     */
    public ArrayList<String> getLinkUploads(long linkId);

    /**
     * Returns the uploads linked under linkId for one profile. The first argument is a link
     * identifier here but a file identifier in the one-argument overload.
     */
    List<Upload> getUploads(long linkId, long profileId);

    /**
     * Returns the uploads of the given file.
     */
    List<Upload> getUploads(long fileId);

    /**
     * Returns the retry count of the entry with the given ID, for comparison against
     * MAX_RETRY_COUNT (20).
     */
    public int getRetryCount(long id);
}

// EOF
