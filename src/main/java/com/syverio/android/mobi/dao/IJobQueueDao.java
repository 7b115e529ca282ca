package com.syverio.android.mobi.dao;

import android.os.Handler;

import com.syverio.android.mobi.domain.Upload;

import java.util.List;

/**
 * Interface to the job queue records. Its constants are a separate scale from those of
 * IServerUploadDao. Priorities here run from PRIORITY_LOWEST (0) up to PRIORITY_MAX (0xFF, 255),
 * while IServerUploadDao stops at 10. Job types here start at 1, not 0. A constant from one
 * interface must therefore never be passed to the other. Fields declared in an interface are
 * implicitly static and final, so the priorities written without static are still constants.
 * STATUS_OK and UPLOADED_FALSE are both 0, but they belong to different columns and are not
 * interchangeable. A priority of -1 asks setPriorityByRow and modifyJob to use the default. The
 * queue column behind it also defaults to -1.
 */
public interface IJobQueueDao extends IDao {

    /*=========================================================================*/

    /** Decreased priority for lowest priority jobs that may never occur. */
    public final int PRIORITY_LOWEST             = 0;

    /** The default (lowest) priority for newly added jobs. */
    public final int PRIORITY_DEVICE_INITIATED_LOW  = 8;

    /** The default priority for newly added jobs. */
    public final int PRIORITY_DEVICE_INITIATED   = 10;

    /** Elevated priority for user initiated jobs. */
    public final int PRIORITY_USER_INITIATED     = 100;

    /**
     * Priority for user sync jobs. It is 10 above PRIORITY_USER_INITIATED (100) and 10 below
     * PRIORITY_GEO (120), so it sits strictly between the two.
     */
    public final int PRIORITY_USER_SYNC          = 110;

    /**
     * Highest named priority. It still leaves 135 steps below PRIORITY_MAX (255), which is the
     * ceiling that promotion can raise a job to.
     */
    public final int PRIORITY_GEO                = 120;

    /** Maximum priority value to which priorities can be promoted to. */
    public final int PRIORITY_MAX                = 0xFF;

    /*=========================================================================*/

    /** Upload priority Upload. */
    public static final int JOB_TYPE_UPLOAD = 1;

    /** Upload priority GEO. */
    public static final int JOB_TYPE_GEO = 2;

    /** Upload priority Reverse GEO */
    public static final int JOB_TYPE_REV_GEO = 3;

    /** Upload priority WebP */
    public static final int JOB_TYPE_IMAGE_GEN = 4;

    /*=========================================================================*/

    /** Upload completion_status to signal pending. */
    public static final int STATUS_OK = 0;

    /** Upload completion_status to signal an error occurred. */
    public static final int STATUS_ERROR = 1;

    /** Upload status to signal upload has not yet completed. */
    public static final int UPLOADED_FALSE = 0;

    /** Upload status to signal upload has completed. */
    public static final int UPLOADED_TRUE = 1;

    /*=========================================================================*/

    /** The maximum number of times an operation should be retried its failure. */
    public static final int MAX_RETRY_COUNT = 20;

    /*=========================================================================*/

    /**
     * Register a handler for updates to the job queue.
     * @param handler the Handler that will be called on all changes
     * @param interestType the message type to be sent.
     */
    void registerHandler(Handler handler, int interestType);

    /**
     * Unregister a handler so that it no longer gets called.
     * @param handler the Handler to unregister
     */
    void unregisterHandler(Handler handler);

    /**
     * Start listening to ContentProvider changes so that any changes to the
     * JobQueue will posts messages to all Handlers previously registered.
     */
    void startListeningForChanges();

    /**
     * Stop listening for ContentProvider changes.
     */
    void stopListeningForChanges();

    /*=========================================================================*/

    /**
     * Gets the next upload job that has not yet completed based on priority. The priority takes
     * precedence over job type. The job that is currently in <code>PENDING</code> state is always
     * returned. The order is from highest to lowest.
     * <ul>
     *  <li>Priority: high (<code>PRIORITY_DEVICE_INITIATED</code>)</li>
     *  <li>Priority: normal (<code>PRIORITY_USER_INITIATED</code>)</li>
     *  <li>Priority: low (<code>PRIORITY_DEVICE_INITIATED_LOW</code>)</li>
     * </ul>
     *
     * @param types array of upload types
     *
     * @return the next upload job that has not yet completed based on priority; otherwise
     *         <code>null</code> if there is none to return
     */
    public Upload getNextJob(List<Integer> types);

    /*=========================================================================*/

    /**
     * Adds the upload entry to the database with the provided <code>signature</code>,
     * the current date and time as an <code>uploadTime</code>, and <code>status</code> as
     * <code>STATUS_OK</code>.
     *
     * @param jobType the type of operation of this job entry
     * @param profileId the identifier of the profile
     * @param fileId the identifier of the media
     * @param storageServers the storage servers of the job
     * @param signature the signature from the device
     * @param mediaType whether the media is an IMAGE or VIDEO
     * @param priority the priority of the operation
     *
     * @return <code>true</code> if the insertion of the upload entry was successful; otherwise
     *         <code>false</code>
     */
    public boolean addJob(int jobType, Integer profileId, long fileId, List<Integer> storageServers, String signature, Integer mediaType, int priority);


    /**
     * Removes the upload entry.
     *
     * @param id the ID of the upload entry to delete
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean deleteJob(long id);

    /**
     * Delete whole queue
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    boolean clearJobs();

    /**
     * Tracks the number of times a job has been retried after failures
     *
     * @param id  the ID of the job entry
     * @param fileId  the file id for the job to change
     * @param type TYPE_UPSYNC, etc
     * @param retryCount  the count to set for all the jobs for the file
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    boolean setRetryCount(long id,long fileId, int type, int retryCount);

    /**
     * Returns the retry count of a job.
     *
     * @param id the ID of the job entry
     *
     * @return the current retry count of the job
     */
    int getRetryCount(long id);

    /**
     * Set the status of a job entry
     *
     * @param id the ID of the job entry
     * @param status the new status of this detail
     *
     * @return true if the status is changed
     */
    boolean setStatus(long id,int status);

    /**
     * promotePriority for a job entry
     *
     * @param id the ID of the job entry
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean promotePriority(long id);

    /**
     * Set the priority of the job entry at the given row.
     *
     * @param row the row of the job entry
     * @param priority the new priority (or "-1" to use default)
     *
     * @return <code>true</code> if the modification was successful; otherwise <code>false</code>
     */
    public boolean setPriorityByRow(long row, int priority);

    /**
     * Modifies the upload parameters.
     *
     * @param id the ID of the upload entry to modify
     * @param fileId the new identifier of the media
     * @param signature the new signature from the card
     * @param path the new path of the media
     * @param priority the new priority (or "-1" to use default)
     *
     * @return <code>true</code> if the modification was successful; otherwise <code>false</code>
     */
    public boolean modifyJob(long id, Long fileId, String signature, String path, int priority);
}

// EOF
