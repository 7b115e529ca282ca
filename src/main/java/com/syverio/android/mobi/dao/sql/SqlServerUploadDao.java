/*
 * Keeps the queue of pending uploads in the SQLite table uploadFileList, using the read and write
 * database handles that SqlBaseDao supplies. The insert paths work out a priority from the upload
 * type, then either reset an existing row for the same file, profile and type or insert a new row.
 * The list, count and next-item queries take only rows with non-negative priority, skip the
 * priority values the caller excludes, and order by priority, retry count and date taken. One
 * shared mapper turns each row into a ServerUpload, so any query that feeds it must select the
 * full column list. Held rows carry a negative priority until promotePriority negates it, and only
 * then can the queue queries see them.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.TrackingInfo;
import com.syverio.android.mobi.domain.ServerUpload;
import com.syverio.android.mobi.domain.Upload;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Every method that reads rows opens its own cursor and closes it before it returns. The
 * exceptions are the methods that return a Cursor, and their callers must close it.
 */
public class SqlServerUploadDao extends SqlBaseDao implements IServerUploadDao {
    private static final String TAG = "SqlServerUploadDao";

    private static final String PROFILE_ENTRY_ALIAS = "pf";
    private static final String UPLOAD_TRACKER_ALIAS = "ut";
    private static final String UPLOAD_TRACKING_FILE_LIST_ALIAS = "fl";
    /**
     * Leaves out rows of type 3, which is the type the geo addUpload overloads write.
     */
    private static final String queuedFileListQuery = "SELECT uploadFileList.fileid, uploadFileList.type FROM uploadFileList WHERE uploadFileList.type != 3";
    private static final String uploadListFullQuery = "uploadFileList fl";
    /**
     * This clause ends in a bare fl.priority, so each caller must add a predicate after it. Every
     * caller here adds NOT IN with one placeholder per excluded value. The result reads
     * fl.priority >= 0 AND fl.priority NOT IN (?,? ), so rows with a negative priority never
     * match.
     */
    private static final String uploadListWhereClause = UPLOAD_TRACKING_FILE_LIST_ALIAS + ".priority >= 0 AND " + UPLOAD_TRACKING_FILE_LIST_ALIAS  + ".priority";
    /**
     * Highest priority comes first. Ties go to the row with fewer retries, and after that to the
     * one taken most recently.
     */
    private static final String uploadListOrderByClause = UPLOAD_TRACKING_FILE_LIST_ALIAS + ".priority DESC , " + UPLOAD_TRACKING_FILE_LIST_ALIAS + ".retry_count ASC , " + UPLOAD_TRACKING_FILE_LIST_ALIAS + ".date_taken DESC ";
    /**
     * The number is placed right after this text, for example fl.priority = 5. getUploadCount(int)
     * joins the int into the string instead of binding it.
     */
    public static final String uploadListByPriority = UPLOAD_TRACKING_FILE_LIST_ALIAS + ".priority = ";

    /**
     * The Handler and message code are set by registerHandler and reset by unregisterHandler.
     */
    private Handler mEventNotifier;
    private int mEventNotifierVal;
    private Boolean mListening = false;

    @Override
    protected String getTableName() {
        return "uploadFileList";
    }

    /**
     * Builds the bound arguments in the same order as the placeholders: one per excluded value,
     * then the limit if it is above zero. It must run after generateTypeExcludesParam has added -1
     * to an empty list, so that the one slot kept for excludes is filled. Example: excludes [2,5]
     * with limit 1 gives {"2","5","1"}, and an empty list with limit 0 gives {"-1"}.
     */
    private String[] generateParamList(List<Integer> excludes, Integer limit) {
        excludes.size();
        String[] args = new String[(excludes.size() == 0 ? 1 : excludes.size()) + (limit == 0 ? 0 : 1)];
        int i = 0;
        for(; i < excludes.size(); i++)
            args[i] = excludes.get(i).toString(); // generate not param list

        if( limit > 0 ) // the limit argument follows the excluded values
            args[i] = limit.toString();

        return args;
    }

    // Return a cursor over the import table
    @Override
    public Cursor getImports(int offset, int howmany) {
        // Import rows are the ones whose fileid is -1. LIMIT ?,? takes the offset first and then
        // the count, so offset 20 and howmany 10 return rows 21 to 30. The open cursor passes to
        // the caller, and a failed query returns null.
        Cursor cursor = null;
        StringBuilder listQuery = new StringBuilder(512);
        listQuery.append("SELECT _id, fileid, signature, path, date_taken ");
        listQuery.append("from  uploadFileList ");
        listQuery.append("where fileid=-1 ");
        listQuery.append("LIMIT ?,?");
        try {
            cursor = getMyReadDB().rawQuery(listQuery.toString(), new String[] { String.valueOf(offset), String.valueOf(howmany) });
        } catch (SQLiteException e) {
            Log.e(TAG, "getUploadList: failed: " + e.getMessage());
        }
        return cursor;
    }


    /**
     * Returns the queue in dispatch order, at most limit entries. A limit of 0 means no cap. On an
     * SQL error it returns the rows mapped so far, or an empty list.
     */
    @Override
    public List<Upload> getUploadList(List<Integer> excludes, int limit) {
        String limitParam = limit == 0 ? "" : " LIMIT ?";

        List<Upload> uploadList = new ArrayList<Upload>();
        Cursor cursor = null;

        StringBuilder listQuery = new StringBuilder(450);

        listQuery.append("SELECT ");
        listQuery.append(generateQueryList());
        listQuery.append(" FROM ");
        listQuery.append(uploadListFullQuery);
        listQuery.append(" WHERE ");
        listQuery.append(uploadListWhereClause);
        listQuery.append(" NOT IN ");
        listQuery.append(generateTypeExcludesParam(excludes));
        listQuery.append(" ORDER BY ");
        listQuery.append(uploadListOrderByClause);
        listQuery.append(" ");
        listQuery.append( limitParam );

        // Example: excludes [2,5] and limit 3 build "... NOT IN (?,? ) ORDER BY ... LIMIT ?" and
        // bind 2, 5 and 3.
        String[] args = generateParamList(excludes, limit);

        try {
            cursor = getMyReadDB().rawQuery(listQuery.toString(), args);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Upload upload = generateUploadFromCursor(cursor);
                    uploadList.add(upload);
                }
            }

        } catch (SQLiteException e) {
            Log.e(TAG, "getUploadList: failed: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return uploadList;
    }

    /**
     * Counts the rows that getUploadList would return with no cap. A limit of 0 keeps the argument
     * array to the exclude placeholders only. The result is -1 on an SQL error.
     */
    @Override
    public int getUploadCount(List<Integer> excludes) {
        int count = 0;
        StringBuilder listQuery = new StringBuilder(450);

        listQuery.append("SELECT COUNT(*) ");
        listQuery.append(" FROM ");
        listQuery.append(uploadListFullQuery);
        listQuery.append(" WHERE ");
        listQuery.append(uploadListWhereClause);
        listQuery.append(" NOT IN ");
        listQuery.append(generateTypeExcludesParam(excludes));

        String[] args = generateParamList(excludes, 0);

        Cursor cursor = null;
        try {
            cursor = getMyReadDB().rawQuery(listQuery.toString(), args);
            // COUNT(*) gives exactly one row. So 0 stays only if the cursor is null or empty, and
            // -1 means that row could not be reached.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
                else count = -1;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "getUploadCount: failed: " + e.getMessage());
            count = -1;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Counts rows with exactly this priority. There is no non-negative filter, so passing -5
     * builds fl.priority = -5 and counts held rows.
     */
    @Override
    public int getUploadCount(int priority) {
        int count = 0;
        StringBuilder listQuery = new StringBuilder(450);

        listQuery.append("SELECT COUNT(*) ");
        listQuery.append(" FROM ");
        listQuery.append(uploadListFullQuery);
        listQuery.append(" WHERE ");
        listQuery.append(uploadListByPriority + priority);

        Cursor cursor = null;
        try {
            cursor = getMyReadDB().rawQuery(listQuery.toString(), null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
                else count = -1;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "getUploadCount:failed!! "+e.getMessage()+" _show_notif");
            count = -1;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Counts every row whatever its priority or type. It returns -1 on an SQL error.
     */
    @Override
    public int getUploadCount() {
        int count = 0;
        StringBuilder listQuery = new StringBuilder(450);

        listQuery.append("SELECT COUNT(*) ");
        listQuery.append(" FROM ");
        listQuery.append(uploadListFullQuery);

        Cursor cursor = null;
        try {
            cursor = getMyReadDB().rawQuery(listQuery.toString(), null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
                else count = -1;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "getUploadCount:failed!! "+e.getMessage()+" _show_notif");
            count = -1;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }    

    /**
     * Works like getUploadList but also drops rows whose flags share a set bit with a fixed mask.
     */
    public List<Upload> getDesktopUploadList(List<Integer> excludes, int limit) {
        String limitParam = limit == 0 ? "" : " LIMIT ?";

        List<Upload> uploadList = new ArrayList<Upload>();
        Cursor cursor = null;

        StringBuilder listQuery = new StringBuilder(450);

        int notMask = 32221;
        listQuery.append("SELECT ");
        listQuery.append(generateQueryList());
        listQuery.append(" FROM ");
        listQuery.append(uploadListFullQuery);
        listQuery.append(" WHERE ");
        listQuery.append(uploadListWhereClause);
        listQuery.append(" NOT IN ");
        listQuery.append(generateTypeExcludesParam(excludes));
        // SQLite applies & before > and NOT last. The clause therefore reads NOT ((fl.flags &
        // mask) > 0), so only rows with none of the mask bits set remain.
        listQuery.append(" AND NOT ");
        listQuery.append( UPLOAD_TRACKING_FILE_LIST_ALIAS + ".flags");
        listQuery.append(" & "+notMask + " > 0");
        listQuery.append(" ORDER BY ");
        listQuery.append(uploadListOrderByClause);
        listQuery.append(" ");
        listQuery.append( limitParam );

        String[] args = generateParamList(excludes, limit);

        try {
            cursor = getMyReadDB().rawQuery(listQuery.toString(), args);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Upload upload = generateUploadFromCursor(cursor);
                    uploadList.add(upload);
                }

            }

        } catch (SQLiteException e) {
            Log.e(TAG, "getDesktopUploadList: failed: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return uploadList;
    }

    /**
     * A limit of 1 fetches at most one row, which is enough to answer whether any row exists.
     */
    @Override
    public boolean haveDesktopUploads(List<Integer> excludes) {
        List<Upload> upl = getDesktopUploadList(excludes, 1);
        if (upl != null && upl.size() > 0) return true;
        return false;
    }


    /**
     * Returns the top row of the desktop ordering, or null when nothing matches.
     */
    @Override
    public Upload getNextDesktopUpload( List<Integer> excludes) {
        Upload upl = null;
        List<Upload> uploadList = getDesktopUploadList(excludes, 1);
        if (uploadList != null && uploadList.size() > 0) {
            upl = uploadList.remove(0);
        }
        return upl;
    }

    /**
     * Returns the row that getUploadList would put first, or null when the queue has nothing
     * eligible.
     */
    @Override
    public Upload getNextUpload(List<Integer> excludes) {
        Upload upl = null;
        List<Upload> uploadList = getUploadList(excludes, 1);
        if (uploadList != null && uploadList.size() > 0) {
            upl = uploadList.remove(0);
        }
        return upl;
    }

    /**
     * An id of -1 is refused before any write. A null fileId leaves the fileid column as it is,
     * while the path, size, signature and date are always overwritten.
     */
    @Override
    public boolean modifyUpload(long id, Long fileId, String path, String signature, int photoSize, long dateTaken) {
        if (id == -1)
            return false;
        boolean rc = false;

        ContentValues values = new ContentValues();
        if (fileId != null)
            values.put("fileid", fileId);

        values.put("path", path);
        values.put("photo_size", photoSize);
        values.put("signature", signature);
        values.put("date_taken", dateTaken);

        try {
            // update returns the number of rows changed, so the result is true even when no row
            // has this id. Only an SQLiteException leaves it false.
            rc = (getMyDB().update("uploadFileList", values, "_id = " + id, null) != -1);
            if (!rc) {
                Log.e(TAG, "UPDATE uploadFileList failed for rowId="+id);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "modifyUpload: failed: " + e.getMessage());
        }
        return rc; 
    }


    /**
     * A null fileId writes NULL into fileid, because ContentValues keeps a null value for the key.
     */
    @Override
    public boolean modifyUpload(long id, Long fileId, int priority) {
        if (id == -1)
            return false;
        boolean rc = false;

        ContentValues values = new ContentValues();
        values.put("fileid", fileId);
        values.put("priority", priority);

        try {
            rc = (getMyDB().update("uploadFileList", values, "_id = " + id, null) != -1);
            if (!rc) {
                Log.e(TAG, "UPDATE uploadFileList failed for rowId="+id);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "modifyUpload: failed: " + e.getMessage());
        }
        return rc; 
    }


    /**
     * Queues one entry per profile id, stopping at the first -1. Each profile either resets its
     * existing row for the same file and type or gets a new row. An empty profile list writes
     * nothing and returns true.
     */
    @Override
    public boolean addUpload(long fileId, List<Integer> profileIds, int mediaType, String thumbnailFile, int mediaFlags, int uploadType, String mac, String path, String setName, String tags, String desc, int privacy, int photoSize, Long datetaken, String signature) {

        boolean rc = true;

        // Example: uploadType TYPE_DEVICE_INITIATED with mediaType 4 gives
        // PRIORITY_DEVICE_INITIATED_LOW, and that value is written on both the update and the
        // insert path.
        int priority = priorityForType(uploadType, mediaType);

        rc = true;

        if (rc) {
            for (Integer profileid : profileIds) {
                if (profileid == -1)  // -1 ends the profile list
                    break;
                Cursor cursor = null;
                // With fileId -1 the lookup is skipped and the cursor stays null, so every profile
                // gets a new row.
                if( fileId != -1 )
                    cursor = getUploadFileListEntry(fileId, profileid, uploadType);
                try {
                    if (cursor != null) {
                        // Requeues the existing row by clearing uploaded and retry_count and
                        // applying the new priority, type, flags and mac. A null optional field
                        // keeps its stored value.
                        ContentValues values = new ContentValues();
                        values.put("uploaded", UPLOADED_FALSE);
                        values.put("retry_count", 0);
                        values.put("priority", priority);
                        values.put("type", uploadType);
                        values.put("flags", mediaFlags);
                        values.put("mac", mac);
                        if( path != null) values.put("path", path);
                        if( setName != null) values.put("set_name", setName);
                        if( desc != null) values.put("description", desc);
                        if( tags != null) values.put("tags", tags);
                        if( datetaken != null) values.put("date_taken", datetaken);
                        if( signature != null) values.put("signature", signature);
                        values.put("photo_size", photoSize);
                        values.put("privacy", privacy);

                        // This update's result is not assigned to rc. Only a failed insert can end
                        // the loop early.
                        updateUploadFileListEntry(fileId, profileid, uploadType, values);

                    } else {
                        long encId = -1;
                        // The null is stored as event_log_path and the signature goes into the
                        // signature column. The tar_size is -1.
                        rc = addNewUploadFileListEntry(fileId, profileid, null, signature, mac, encId, priority, uploadType, thumbnailFile, mediaFlags, path, setName, tags, desc, privacy, photoSize, datetaken);
                    }
                } catch (SQLiteException sqe) {
                    // An SQLiteException is printed and the loop moves on to the next profile,
                    // with rc unchanged.
                    sqe.printStackTrace();
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                // Rows already written for earlier profiles stay in place when the loop stops.
                if (!rc)
                    break;
            }
        }
        return rc;
    }

    /**
     * Passes nulls for every optional share field, so a new row gets no path, set name, tags,
     * description or date_taken. Privacy and photo_size are 0.
     */
    @Override
    public boolean addUpload(long fileId, List<Integer> profileIds, int mediaType, String thumbnailFile, int mediaFlags, int uploadType, String mac) {
        return addUpload(fileId, profileIds, mediaType, thumbnailFile, mediaFlags, uploadType, mac, null, null, null, null, 0, 0, null, null);
    }


    /**
     * Same as the overload below, with no path.
     */
    @Override
    public boolean addUpload(long fileId, int mediaType, String signature, String mac, long size, boolean isGeo, int mediaFlags) {
        return addUpload(fileId, mediaType, signature, mac, size, isGeo, mediaFlags, null);
    }


    /**
     * Inserts one row with profile -1, priority 4, type 0, no payload, and size as tar_size.
     * mediaType and isGeo appear only in the log lines. date_taken is written as 0 through the
     * 16-argument insert.
     */
    @Override
    public boolean addUpload(long fileId, int mediaType, String signature, String mac, long size, boolean isGeo, int mediaFlags, String altPath) {
        boolean rc = addNewUploadFileListEntry(fileId, -1, null, signature, mac, size, 4, 0, null, mediaFlags, altPath, null, null, null, 0, 0);
        if (rc) {
            Log.i(TAG, " INSERTED UPSYNC uploadFileList: fileId " + fileId + " mimeType " + mediaType + " signature "
                    + signature + " mac " + mac + " tarFileSize "
                    + size + " geoPending " + isGeo + " flags " + mediaFlags+" path "+altPath);

        } else {
            Log.e(TAG, " ERROR INSERT UPSYNC uploadFileList: entry fileId " + fileId + " mimeType " + mediaType + " signature "
                    + signature + " mac " + mac + " tarFileSize "
                    + size + " geoPending " + isGeo + " flags " + mediaFlags);
        }
        return rc;

    }


    /**
     * The value named signature goes to event_log_path and filename goes to the signature column.
     * The row gets profile -1, tar_size -1, priority 7 and type 3. generateUploadFromCursor later
     * reads that column back as the file name.
     */
    @Override
    public boolean addUpload(long fileId, String mac, String signature, String filename) {
        boolean rc = false;

        rc = true;
        if (rc) {
            rc = addNewUploadFileListEntry(fileId, -1,  signature, filename, mac, -1, 7, 3, null, 0);
        }

        if (rc) {
            Log.i(TAG, " INSERTED GEO uploadFileList: fileId " + fileId + " mac " + mac + " eventLogPath " + signature + " fileName " + filename);

        } else {
            Log.e(TAG, " ERROR INSERT GEO uploadFileList: fileId " + fileId + " mac " + mac + " eventLogPath " + signature + " fileName " + filename);
        }

        return rc;
    }


    /**
     * Same geo row as the overload above, plus the path column. date_taken is 0 and privacy and
     * photo_size are 0.
     */
    @Override
    public boolean addUpload(long fileId, String mac, String signature, String filename, String altPath) {
        boolean rc = false;

        rc = addNewUploadFileListEntry(fileId, -1,  signature, filename, mac, -1, 7, 3, null, 0, altPath, null, null, null, 0, 0);

        if (rc) {
            Log.i(TAG, " INSERTED GEO uploadFileList: fileId " + fileId + ", mac " + mac + ", eventLogPath " + signature + ", fileName " + filename+", path "+altPath);

        } else {
            Log.e(TAG, " ERROR INSERT GEO uploadFileList: fileId " + fileId + ", mac " + mac + ", eventLogPath " + signature + ", fileName " + filename+", path "+altPath);
        }

        return rc;
    }

    /**
     * Returns every row for this file and profile in ascending priority order. On an SQL error it
     * keeps what was read so far.
     */
    @Override
    public List<Upload> getUploads(long fileId, long profileId) {
        List<Upload> uploads = new ArrayList<Upload>();
        String list = generateQueryList();
        Cursor c = null;
        String orderBy = " ORDER BY fl.priority";
        try {
            c = getMyReadDB().rawQuery("SELECT "+list+" from uploadFileList "+"fl"+" where fileid=? AND profileid=? "+orderBy,
                    new String[] {String.valueOf(fileId), String.valueOf(profileId)});
            while (c != null && c.moveToNext()) {
                uploads.add(generateUploadFromCursor(c));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return uploads;
    }

    /**
     * Same as above across all profiles of the file.
     */
    @Override
    public List<Upload> getUploads(long fileId) {
        List<Upload> uploads = new ArrayList<Upload>();
        String list = generateQueryList();
        Cursor c = null;
        String orderBy = " ORDER BY fl.priority";
        try {
            c = getMyReadDB().rawQuery("SELECT "+list+" from uploadFileList "+"fl"+" where "+
                    "fileid=? "+orderBy, 
                    new String[] {String.valueOf(fileId)});
            while (c != null && c.moveToNext()) {
                uploads.add(generateUploadFromCursor(c));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return uploads;
    }

    /**
     * True when any row of any type or priority has this fileid. An SQLiteException is not caught
     * here and reaches the caller.
     */
    @Override
    public boolean uploadQueued(long fileId) {
        Cursor cursor = null;
        try {
            cursor = getMyReadDB().rawQuery("SELECT COUNT(1) from uploadFileList where "+
                    "fileid=?", 
                    new String[] { String.valueOf(fileId) });
            if (cursor != null  && cursor.moveToNext()) {
                int c = cursor.getInt(0);
                return c > 0;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }


    /**
     * Only matches rows stored with profileid -1, which is the profile used by the single-row
     * addUpload overloads.
     */
    @Override
    public boolean setPriority(long fileId, int uploadType, int priority) {
        ContentValues values = new ContentValues();

        values.put("priority", priority);
        return updateUploadFileListEntry(fileId, -1, uploadType, values);

    }

    /**
     * Always returns true unless the update throws, even when no row has this id.
     */
    @Override
    public boolean setPriorityByRow(long rowId, int priority) {
        boolean rc = false;

        ContentValues values = new ContentValues();
        values.put("priority", priority);

        try {
            rc = (getMyDB().update("uploadFileList", values, "_id = " + rowId, null) != -1);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rc;
    }


    @Override
    public boolean setUploadTypeByRow(long rowId, int type) {
        boolean rc = false;

        ContentValues values = new ContentValues();
        values.put("type", type);

        try {
            rc = (getMyDB().update("uploadFileList", values, "_id = " + rowId, null) != -1);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rc;
    }


    /**
     * Negates the priority only when it is negative, so -5 becomes 5 and the row becomes eligible
     * for getUploadList again. A row that already has a non-negative priority is left alone.
     * execSQL returns no count, so the result is true whenever no exception occurs.
     */
    @Override
    public boolean promotePriority(long rowId) {
        boolean rc = false;
        try {
            // a negative priority marks a held entry; flip it back to positive
            StringBuilder promoteQuery = new StringBuilder(128);
            promoteQuery.append("UPDATE uploadFileList SET ");
            promoteQuery.append("priority=");
            promoteQuery.append("-priority WHERE _id=" + rowId + " AND priority<0");

            getMyDB().execSQL(promoteQuery.toString());
            Log.i(TAG, promoteQuery.toString());
            rc = true;
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rc;
    }


    /**
     * Each delete variant builds its WHERE text from numeric arguments and passes it to
     * doDeleteUpload.
     */
    @Override
    public boolean deleteUploadByRow(long rowId) {
        return doDeleteUpload("_id = " + rowId);
    }

    @Override
    public boolean deleteUpload(long fileId) {
        return doDeleteUpload("fileid = " + fileId);
    }


    @Override
    public boolean deleteUpload(long fileId, long profileId) {
        return doDeleteUpload("fileid = " + fileId + " AND profileid = " + profileId);
    }


    @Override
    public boolean deleteUpload(long fileId, long profileId, int type) {
        return doDeleteUpload("fileid=" + fileId + " AND profileid = " + profileId +
                " AND type = " + type);
    }

    /**
     * Returns the mac of each row not yet uploaded under profile -4. If the query throws, null is
     * returned, because the list is created only after rawQuery succeeds.
     */
    @Override
    public ArrayList<String> getLinkUploads(long fileId) {
        ArrayList<String> uploadList  = null;
        String list = "fl.fileid, fl.profileid, fl.uploaded, fl.mac";

        // link uploads are queued under profile id -4
        String linkQuery = "SELECT "+list+" FROM uploadFileList fl WHERE fl.fileid = "+fileId+ " AND fl.uploaded = 0 AND fl.profileid = -4";

        Cursor cursor = null;
        try {
            cursor = getMyReadDB().rawQuery(linkQuery, null);
            uploadList =  new ArrayList<String>();
            while (cursor.moveToNext()) {
                uploadList.add(cursor.getString(cursor.getColumnIndex("mac")));
            }

        } catch (SQLiteException e) {
            Log.e(TAG, " getLinkUploads: error on query");
        } finally {
            if (cursor != null) cursor.close();
        }
        return uploadList;
    }

    /**
     * Adds one profileid per row not yet uploaded, so a profile with rows of several types appears
     * more than once. The result is null if the query throws.
     */
    @Override
    public ArrayList<Long> getProfilesByFileId(long fileId) {
        ArrayList<Long> uploadList  = null;
        String list = "fl.fileid, fl.profileid, fl.uploaded";

        String profQuery = "SELECT "+list+" FROM uploadFileList fl WHERE fl.fileid = "+fileId+ " AND fl.uploaded = 0";

        Cursor cursor = null;
        try {
            cursor = getMyReadDB().rawQuery(profQuery, null);
            uploadList =  new ArrayList<Long>();
            while (cursor.moveToNext()) {
                uploadList.add(cursor.getLong(cursor.getColumnIndex("profileid")));
            }

        } catch (SQLiteException e) {
            Log.e(TAG, " getProfilesByFileId: error on query");
        } finally {
            if (cursor != null) cursor.close();
        }
        return uploadList;
    }


    @Override
    public void setUploaded(long fileId, long profileId, int status, String signature, String mac) {
    }


    @Override
    public void setUploadDate(long fileId, long encId, String folderPrefix, String filename) {
    }


    @Override
    public void startListeningForChanges() {
        mListening = true;
    }


    @Override
    public void stopListeningForChanges() {
        mListening = false;
    }

    /**
     * Only one handler is kept, and a later call replaces the earlier one.
     */
    @Override
    public void registerHandler(Handler h, int what) {
        mEventNotifier = h;
        mEventNotifierVal = what;
    }


    /**
     * Clears the stored handler whether or not h is the one that was registered.
     */
    @Override
    public void unregisterHandler(Handler h) {
        mEventNotifier = null;
        mEventNotifierVal = 0;
    }


    /**
     * Matches on file, profile and type together, so rows of other types for the same file keep
     * their signature.
     */
    @Override
    public boolean setSignature(long fileId, long profileId, int type, String signature) {
        ContentValues values = new ContentValues();
        values.put("signature", signature);
        return updateUploadFileListEntry(fileId, profileId, type, values);
    }


    /**
     * Targets a single row by its _id.
     */
    @Override
    public boolean setSignature(long rowId, String signature) {
        ContentValues values = new ContentValues();
        values.put("signature", signature);
        return updateUploadFileListEntry(rowId, values);
    }


    @Override
    public boolean setDateTaken(long fileId, long profileId, int type, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put("date_taken", dateTaken);
        return updateUploadFileListEntry(fileId, profileId, type, values);
    }


    /**
     * Resets or sets the retry counter used as the second sort key of the queue.
     */
    @Override
    public boolean setRetryCount(long fileId, long profileId, int type, int retryCount) {
        ContentValues values = new ContentValues();
        values.put("retry_count", retryCount);
        return updateUploadFileListEntry(fileId, profileId, type, values);
    }

    @Override
    public boolean setRetryCount(long rowId, int retryCount) {
        ContentValues values = new ContentValues();
        values.put("retry_count", retryCount);
        return updateUploadFileListEntry(rowId, values);
    }


    /**
     * Returns -1 when no row has this id. The helper's cursor is already on the first row and is
     * closed here.
     */
    @Override
    public int getRetryCount(long rowId) {
        int retry = -1;
        Cursor c = getUploadFileListEntry(rowId);
        if(c != null) {
            retry = c.getInt(c.getColumnIndex("retry_count"));
            c.close();
        }
        return retry;
    }


    @Override
    public boolean setLastError(long fileId, long profileId, int type, int lastError) {
        ContentValues values = new ContentValues();
        values.put("last_error", lastError);
        return updateUploadFileListEntry(fileId, profileId, type, values);
    }


    /**
     * Returns -1 when no row matches the file, profile and type.
     */
    @Override
    public int getLastError(long fileId, long profileId, int type) {
        int lastErr = -1;
        Cursor c = getUploadFileListEntry(fileId, profileId, type);
        if(c != null) {
            lastErr = c.getInt(c.getColumnIndex("last_error"));
            c.close();
        }
        return lastErr;
    }


    @Override
    public HashSet<Long> getUploadedFiles() {
        return null;
    }


    @Override
    public boolean setStatus(long fileId, int isUploaded) {
        return false;
    }


    @Override
    public Cursor getAllUploadTrackingEntries()
    {
        return null;
    }


    @Override
    public boolean clearTracking() {
        return false;
    }

    /**
     * Removes every queued row through clearUploads.
     */
    @Override
    public boolean clearAll() {
        return clearUploads();
    }

    @Override
    public long getUploadTrackingProfileId(long encId) {
        return 0L;
    }


    @Override
    public TrackingInfo getUploadTrackingInfo(long encId) {
        return null;
    }

    @Override
    public Cursor getUploadTrackingEntry(long uploadTrackingId) {
        return null;
    }

    /**
     * Looks the name up in the profiles table by _id. It returns null when the row is missing or
     * the query fails. The finally block closes the cursor after the name has been read.
     */
    @Override
    public String getProfileName(long profileid) {
        Cursor profileCursor = null;
        try {
            StringBuilder profileQuery = new StringBuilder();
            profileQuery.append("SELECT ");
            profileQuery.append("profile_name,_id");
            profileQuery.append(" FROM ");
            profileQuery.append("profiles");
            profileQuery.append(" WHERE _id=" + profileid + " ");
            try {
                profileCursor = getMyReadDB().rawQuery(profileQuery.toString(), null);
                if (profileCursor != null) {
                    if (profileCursor.moveToNext()) {
                        return profileCursor.getString(profileCursor.getColumnIndex("profile_name"));
                    }
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "getUploadList: failed: " + e.getMessage());
            }
        } finally {
            if (profileCursor != null) 
                profileCursor.close();
        }
        return null;
    }

    /**
     * The cursor covers all columns of every row ordered by fileid and passes to the caller. It is
     * null on error.
     */
    @Override
    public Cursor getAllUploadFileListEntries()
    {
        Cursor cursor = null;
        try {
            cursor = getMyReadDB().rawQuery("SELECT * FROM uploadFileList fl ORDER BY fl.fileid",
                    null);
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        }
        return cursor;
    }



    @Override
    public boolean clearUploads() {
        boolean result = false;
        try {
            // delete returns a row count, so any delete that completes counts as success. Only an
            // SQLiteException gives false.
            result = (getMyDB().delete("uploadFileList", "", null) != -1);
        } catch (SQLiteException e) {
            Log.e(TAG, "clearUploads: failed: " + e.getMessage());
        }
        return result;

    }

    /**
     * Maps the current cursor row to a ServerUpload by column name. The cursor must carry every
     * column in generateQueryList, as getUploadList and getUploads select.
     */
    private Upload generateUploadFromCursor(Cursor cursor) {

        ServerUpload upload = new ServerUpload();

        upload.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        upload.setFileId(cursor.getLong(cursor.getColumnIndex("fileid")));
        upload.setProfileId(cursor.getLong(cursor.getColumnIndex("profileid")));
        upload.setEventLogPath(cursor.getString(cursor.getColumnIndex("event_log_path")));
        upload.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
        upload.setMac(cursor.getString(cursor.getColumnIndex("mac")));
        // tar_size is read as a long and cast to int, so values beyond the int range wrap.
        upload.setFileSize((int)cursor.getLong(cursor.getColumnIndex("tar_size")));
        upload.setPayload(cursor.getString(cursor.getColumnIndex("payload")));
        upload.setMediaType(1); // default to photo; refined from the path below
        // The mime type is copied before the path is examined, so it stays 1 even when the path
        // changes the media type.
        upload.setMimeType(upload.getMediaType());
        upload.setFlags(cursor.getInt(cursor.getColumnIndex("flags")));
        upload.setUploadType(cursor.getInt(cursor.getColumnIndex("type")));
        upload.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
        upload.setLastError(cursor.getInt(cursor.getColumnIndex("last_error")));
        upload.setDateTaken(cursor.getLong(cursor.getColumnIndex("date_taken")));
        String path = cursor.getString(cursor.getColumnIndex("path"));

        if( path != null ) {
            upload.setAltFilePath(path);
            // A stored path overrides the default media type with the type derived from the path.
            int mtype = SyveRioMediaInfo.getEncodedMimeTypeFromPath(path);
            upload.setMediaType(mtype);
        }
        String setname = cursor.getString(cursor.getColumnIndex("set_name"));
        if( setname != null )
            upload.setShareSetName(setname);

        String tags = cursor.getString(cursor.getColumnIndex("tags"));
        if( tags != null )
            upload.setShareTags(tags);

        String desc =cursor.getString(cursor.getColumnIndex("description"));
        if( desc != null )
            upload.setShareDesc(desc);

        upload.setSharePrivacy(cursor.getInt(cursor.getColumnIndex("privacy")));
        upload.setSharePhotoSize(cursor.getInt(cursor.getColumnIndex("photo_size")));


        // entries with an event log path keep their file name in the signature column
        if( upload.getEventLogPath() != null )
            upload.setFileName(upload.getSignature());

        return upload;
    }


    @Override
    public long allocateFileId(String signature, int fileType, int uploadType)
    {
        return -1L;
    }


    /**
     * Writes one new row. The parameter named signature fills event_log_path and filename fills
     * the signature column. uploaded is false and retry_count is 0. Null path, set name,
     * description, tags and date are omitted so the table's defaults apply. It succeeds when
     * insert returns a row id other than -1.
     */
    private boolean addNewUploadFileListEntry(long fileId, long profileid, String signature, String filename, String mac, long tarsize, int priority, int type, String payload, int flags, String path, String setname, String tags, String desc, int privacy, int photoSize, Long datetaken) {
        boolean rc = false;

        ContentValues values = new ContentValues();
        values.put("fileid", fileId);
        values.put("profileid", profileid);
        values.put("uploaded", UPLOADED_FALSE);
        values.put("event_log_path", signature);
        values.put("retry_count", 0);
        values.put("signature", filename);
        values.put("mac", mac);
        values.put("tar_size", tarsize);
        values.put("priority", priority);
        values.put("type", type);
        values.put("payload", payload);
        values.put("flags", flags);

        if( path != null) values.put("path", path);
        if( setname != null) values.put("set_name", setname);
        if( desc != null) values.put("description", desc);
        if( tags != null) values.put("tags", tags);

        if (datetaken != null) values.put("date_taken", datetaken);

        values.put("photo_size", photoSize);
        values.put("privacy", privacy);

        try {
            long insrc = getMyDB().insert("uploadFileList", null, values);
            rc = (insrc != -1);
        } catch (SQLiteException e) {
            Log.e(TAG, "addNewUploadFileListEntry: failed: " + e.getMessage());
            rc = false;
        }
        return rc;
    }


    /**
     * Always writes date_taken as 0.
     */
    private boolean addNewUploadFileListEntry(long fileId, long profileid, String signature, String filename, String mac, long tarsize, int priority, int type, String payload, int flags, String path, String setname, String tags, String desc, int privacy, int photoSize) {
        return addNewUploadFileListEntry(fileId, profileid, signature, filename, mac, tarsize, priority, type, payload, flags, path, setname, tags, desc, privacy, photoSize, Long.valueOf(0));
    }
    

    /**
     * Writes no path or share fields, with privacy and photo_size 0 and date_taken 0.
     */
    private boolean addNewUploadFileListEntry(long fileId, long profileid, String signature, String filename, String mac, long tarsize, int priority, int type, String payload, int flags) {
        return addNewUploadFileListEntry(fileId, profileid, signature, filename, mac, tarsize, priority, type, payload, flags, null, null, null, null, 0, 0);
    }


    /**
     * Returns a cursor already on the first matching row, or null when none exists or the query
     * fails. The caller must close it. last_error is selected so that getLastError can read it.
     */
    private Cursor getUploadFileListEntry(long fileId, long profileId, int type) {
        Cursor cursor = null;
        String[] colnames = { "_id", "fileid", "profileid", "uploaded",
                "event_log_path", "retry_count", "signature",
                "mac", "tar_size", "priority",
                "type", "payload", "last_error"};

        try {
            cursor = getMyReadDB().query(true, "uploadFileList", colnames, "fileid = " + fileId + " AND profileid = " +profileId + " AND "
                    + "type = " + type, null, null, null, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "Error querying table");
        }

        if ((cursor == null) || (cursor.getCount() == 0)) {
            Log.i(TAG, "getUploadFileListEntry: Entry not found");
            if (cursor != null)
                cursor.close();
            cursor = null;
        } else {
            // move the cursor to the first row
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Looks up a row by _id and returns it positioned like the overload above. This column list
     * has no last_error.
     */
    private Cursor getUploadFileListEntry(long rowId) {
        Cursor cursor = null;
        String[] colnames = { "_id", "fileid", "profileid", "uploaded",
                "event_log_path", "retry_count", "signature",
                "signature", "tar_size", "priority",
                "type", "payload"};

        try {
            cursor = getMyReadDB().query(true, "uploadFileList", colnames, "_id" + " = " + rowId, null, null, null, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "Error querying table");
        }

        if ((cursor == null) || (cursor.getCount() == 0)) {
            Log.i(TAG, "getUploadFileListEntry: Entry not found");
            if (cursor != null)
                cursor.close();
            cursor = null;
        } else {
            // move the cursor to the first row
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Collects the distinct fileids of all rows except type 3. Several rows for one file collapse
     * into one entry. An empty set is returned on an SQL error.
     */
    @Override
    public HashSet<Long>getQueuedFiles()
    {
        Cursor cursor = null;
        try {
            cursor = getMyReadDB().rawQuery(queuedFileListQuery, null);
            if (cursor != null) {
                HashSet<Long> qlist = new HashSet<Long>(cursor.getCount());
                while( cursor.moveToNext() ) {
                    long fileid = cursor.getLong(0);
                    if( !qlist.contains( fileid ) ) {
                        qlist.add(fileid);
                    }
                }
                cursor.close();
                return qlist;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, e.toString());
        } finally {
            if( cursor != null )
                cursor.close();
        }
        return new HashSet<Long>();
    }

    /**
     * Updates every row matching file, profile and type. The result is true unless the update
     * throws, even when nothing matched.
     */
    private boolean updateUploadFileListEntry(long fileId, long profileId, int type, ContentValues values) {
        boolean rc;
        try {
            rc = (getMyDB().update("uploadFileList", values, "fileid = " + fileId + " AND profileid = " + profileId + " AND "
                    + "type = " + type, null) != -1);
            if (!rc) {
                Log.e(TAG, "UPDATE uploadFileList failed for "+ fileId + " profileId=" + profileId);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }

    private boolean updateUploadFileListEntry(long rowId, ContentValues values) {
        boolean rc;
        try {
            rc = (getMyDB().update("uploadFileList", values, "_id = " + rowId, null) != -1);
            if (!rc) {
                Log.e(TAG, "UPDATE uploadFileList failed for "+ rowId);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }

    /**
     * Logs the WHERE clause and then deletes. Only an SQLiteException gives false.
     */
    private boolean doDeleteUpload(String whereClause) {
        boolean result = false;
        Log.i(TAG, "deleteUpload: " + whereClause);
        try {
            result = (getMyDB().delete("uploadFileList", whereClause, null) != -1);
        } catch (SQLiteException e) {
            Log.e(TAG, "doDeleteUpload failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Every query feeding generateUploadFromCursor uses this list with the fl alias, so a new
     * mapped column must be added here as well.
     */
    private String generateQueryList() {
        return "fl._id, fl.fileid, fl.profileid, fl.uploaded, fl.event_log_path, fl.retry_count, fl.signature, fl.mac, fl.tar_size, fl.priority, fl.type, fl.payload, fl.flags, fl.path, fl.set_name, fl.tags, fl.description, fl.privacy, fl.photo_size, fl.date_taken, fl.last_error";
    }

    /**
     * Builds a literal value list, for example [2,5] becomes "( 2, 5 )". Like the placeholder
     * version, it adds -1 to an empty caller list.
     */
    private String generateTypeExcludesList(List<Integer> excludes) {
        StringBuilder notClause = new StringBuilder(20);
        notClause.append("(");
        if( excludes.size() == 0 )
            excludes.add(-1);
        for(int i = 0, l = excludes.size(); i < l; i++) {
            notClause.append(" ");
            notClause.append(excludes.get(i));
            if(i != l -1)
                notClause.append(",");
        }
        notClause.append(" )");
        return notClause.toString();
    }


    /**
     * Builds one placeholder per value, for example two values give "(?,? )". An empty list gets
     * -1 added to it first, because SQL does not allow an empty IN list. The change is visible in
     * the caller's list.
     */
    private String generateTypeExcludesParam(List<Integer> excludes) {
        StringBuilder notClause = new StringBuilder(20);
        notClause.append("(");
        if( excludes.size() == 0 )
            excludes.add(-1);
        for(int i = 0, l = excludes.size(); i < l; i++) {
            notClause.append("?");
            if(i != l -1)
                notClause.append(",");
        }
        notClause.append(" )");
        return notClause.toString();
    }

    /**
     * A negative type is mirrored first, so -3 is handled like 3. For device-initiated uploads,
     * media type 1 gets the normal priority, 4 the low one, and any other type the lowest. A type
     * that matches no case gives priority 0.
     */
    private int priorityForType(int type, int mediaType) {
        int priority = 0;
        switch( type < 0 ? type * -1 : type) {
        case TYPE_UPSYNC:
            priority = PRIORITY_UPSYNC;
            break;
        case TYPE_DEVICE_INITIATED:
            if( mediaType == 1 )
                priority = PRIORITY_DEVICE_INITIATED;
            else if( mediaType == 4 )
                priority = PRIORITY_DEVICE_INITIATED_LOW;
            else
                priority = PRIORITY_LOWEST;
            break;
        case TYPE_USER_INITIATED:
            priority = PRIORITY_USER_INITIATED;
            break;
        case TYPE_GEO:
            priority = PRIORITY_GEO;
            break;
        case TYPE_IMPORT:
            priority = PRIORITY_IMPORT;
            break;
        }
        return priority;
    }

    /**
     * True only when exactly one row has this signature. Zero rows, duplicates or an SQL error
     * give false.
     */
    @Override
    public boolean checkInserted(String signature) {
        Cursor cursor = null;
        try {
            int c;
            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(*) from ");
            query.append("uploadFileList");
            query.append(" where signature=?");

            try {
                cursor = getMyReadDB().rawQuery(query.toString(), new String[] { signature });
                if (cursor != null) {
                    if( cursor.moveToNext() ) {
                        c = cursor.getInt(0);
                    } else return false; 
                } else return false; 
            } catch (SQLiteException e) {
                Log.e(TAG, "checkInserted sqlerror: " + e.getMessage());
                return false;
            }
            if( c != 1 )
                return false;
            return true;
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }

}
