/*
 * Describes and creates the job_queue SQLite table. Each row holds a job for a file and profile,
 * along with its retry count, signature, priority, job type, media type, flags, path and photo
 * size. Table creation and upgrade both go through the same create-if-missing statement.
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;

public class JobQueueTbl implements IDBTable {
    public static final String TAG                    = "JobQueueTbl";

    public static final String KEY_ID = "_id";
    public static final String KEY_FILEID = "fileid";
    public static final String KEY_PROFILEID = "profileid";
    public static final String KEY_UPLOADED = "completed";
    public static final String KEY_RETRY_COUNT = "retry_count";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_JOB_TYPE = "job_type";
    public static final String KEY_MEDIA_TYPE = "media_type";
    public static final String KEY_FLAGS = "flags";
    public static final String KEY_PATH = "path";
    public static final String KEY_PHOTO_SIZE = "photo_size";

    /* Calling upon the job queue. */
    public static final String JOB_QUEUE_TABLE_NAME = "job_queue";
    /**
     * Because _id uses autoincrement, row ids are not reused after rows are deleted. When omitted,
     * priority and job_type default to -1, and retry_count, flags and photo_size default to 0. The
     * fileid, profileid and completion_status columns must always be supplied.
     */
    public static final String JOB_QUEUE_TABLE_DEF =
            JOB_QUEUE_TABLE_NAME + " ( "
            +     KEY_ID              + "              integer             primary key autoincrement,"
            +     KEY_FILEID          + "           integer             not null, "
            +     KEY_PROFILEID       + "        integer             not null, "
            +     "completion_status integer             not null, "
            +     KEY_RETRY_COUNT     + "      integer default '0' not null, "
            +     KEY_SIGNATURE       + "        char(32), "
            +     KEY_PRIORITY        + "         integer default '-1' null, "
            +     KEY_JOB_TYPE        + "         integer default '-1' null, "
            +     KEY_MEDIA_TYPE      + "       integer, "
            +     KEY_FLAGS           + "            integer default '0' not null,"
            +     KEY_PATH            + "             varchar(255), "
            +     KEY_PHOTO_SIZE      + "       integer default '0' not null );";
    
    @Override
    public String getTableDefinition() {
        return JOB_QUEUE_TABLE_DEF;
    }

    @Override
    public String getTableName() {
        return JOB_QUEUE_TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase pDatabase) {
        // The definition string starts with the table name, so prefixing it yields a complete
        // statement, and "if not exists" makes repeated calls harmless.
        pDatabase.execSQL("create table if not exists "
                        + JOB_QUEUE_TABLE_DEF);
    }

    // TODO check if this is ok to do
    @Override
    public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
        // Recreates the table only if it is missing; existing rows and columns are not migrated
        // here.
        onCreate(pDatabase);
    }

}
