/*
 * Reads and writes media file records across two SQLite schemas: main holds local_files,
 * local_files_mapping and local_sets, syncdb holds files, files_mapping and sets, and a file_info
 * table is joined to both. Merged set queries join up to three UNION ALL branches: sync rows
 * mapped to the set, local rows with no sync counterpart there, and sync files referenced only by
 * a local mapping. Cursor methods hand back an open cursor for the caller to close, while list and
 * count methods close theirs in finally. insert, replace and both update methods set updated to 1,
 * getUpdatedPhotos lists flagged rows, and setUpdated resets the flag on all rows.
 */
package fi.bralanor.commons.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import fi.bralanor.commons.dao.FilesTbl;
import fi.bralanor.commons.dao.IPhotoDao;
import fi.bralanor.commons.domain.MediaFileInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlPhotoDao extends SqlBaseDao implements IPhotoDao {
    private static final String TAG = "SqlPhotoDao";

    /**
     * Counts sync files of one type plus local files of the same type whose signature matches no
     * sync file. Both placeholders take the type, and the two result rows are added by
     * totalSyncMedia(int).
     */
    public static final String countAllFiles = "SELECT COUNT(1)  from syncdb.files  WHERE syncdb.files.type=?  UNION ALL  SELECT COUNT(1)  from main.local_files  LEFT JOIN syncdb.files on (syncdb.files.signature=main.local_files.signature)  WHERE main.local_files.type=? AND syncdb.files._id IS null ";
    /**
     * Yields three count rows for one set, one per branch of the merged set listing, and all seven
     * placeholders take the same set id. The ifnull subquery turns a sync set id into the local
     * set with the same signature, or keeps the id unchanged when no such local set exists, so one
     * id reaches both schemas.
     */
    public static final String countAllFilesInSet = "SELECT COUNT(1)  from syncdb.files_mapping  WHERE syncdb.files_mapping.set_id=?  UNION ALL SELECT COUNT(1)  from main.local_files, main.local_files_mapping  LEFT JOIN syncdb.files_mapping on (syncdb.files_mapping.set_id=?)  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature ),?)  AND syncdb.files_mapping.file_id=main.local_files_mapping.file_id  AND syncdb.files_mapping.set_id is null  UNION ALL  select COUNT(1)  from local_files_mapping  LEFT JOIN syncdb.files_mapping on  (syncdb.files_mapping.file_id=local_files_mapping.file_id AND syncdb.files_mapping.set_id=?)  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature),?)  AND syncdb.files_mapping.set_id is null ";
    /**
     * Same three counts as countAllFilesInSet, but each branch keeps only files that the filter
     * set also maps, through the IN subqueries. The ten placeholders alternate between the set id
     * and the filter id in the order bound by totalSyncMediaForSet.
     */
    public static final String countAllFilesInSetForSet = "SELECT COUNT(1)  from syncdb.files_mapping  WHERE syncdb.files_mapping.set_id=? AND syncdb.files_mapping.file_id IN  (SELECT file_id from syncdb.files_mapping sfm WHERE sfm.set_id=?)  UNION ALL SELECT COUNT(1)  from main.local_files_mapping  LEFT JOIN syncdb.files_mapping on (syncdb.files_mapping.set_id=?)  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature ),?)  AND syncdb.files_mapping.set_id is null  AND main.local_files_mapping.file_id IN (SELECT file_id from main.local_files_mapping lfm WHERE lfm.set_id=?)  UNION ALL  select COUNT(1)  from local_files_mapping  LEFT JOIN syncdb.files_mapping on (syncdb.files_mapping.set_id=?)  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature),?)  AND syncdb.files_mapping.set_id is null  AND main.local_files_mapping.file_id IN (SELECT file_id from main.local_files_mapping lfm WHERE lfm.set_id=?) ";
    /**
     * ORDER BY clauses for the merged set queries, sorting by the sync sequence and then the local
     * sequence. The cursor builders write the same text inline.
     */
    public static final String filesInSetAsc = " ORDER BY syncdb.files_mapping.sequence ASC, main.local_files_mapping.sequence ASC ";
    public static final String filesInSetDesc = " ORDER BY syncdb.files_mapping.sequence DESC, main.local_files_mapping.sequence DESC ";
    /**
     * Merged set listing with a %s slot in each of its three branches for extra conditions.
     * getSyncPhotoSetCursorLike fills the slots with files., local_files. and files. LIKE tests.
     * Placeholders then run: set id, first branch patterns, three set ids, second branch patterns,
     * three set ids, third branch patterns. Every branch returns the same eleven leading columns
     * followed by file_info.*.
     */
    public static final String filterAllFilesInSet = "SELECT files._id, files.signature, files.name, files.type, files.flags, files.duration, files.date_time_taken,  files.lat, files.lng, files.generation_id, files_mapping.sequence,  file_info.*  from syncdb.files, syncdb.files_mapping  left join file_info on (file_info._id=syncdb.files._id)  WHERE syncdb.files_mapping.set_id=? AND syncdb.files_mapping.file_id=syncdb.files._id  AND %s  UNION ALL  SELECT local_files._id, local_files.signature, local_files.name, local_files.type, local_files.flags, local_files.duration,  local_files.date_time_taken, local_files.lat, local_files.lng, local_files.generation_id,  local_files_mapping.sequence, file_info.*  from main.local_files, main.local_files_mapping  LEFT JOIN file_info on (file_info._id=main.local_files._id)  LEFT JOIN syncdb.files on (syncdb.files.signature=main.local_files.signature)  LEFT JOIN syncdb.files_mapping on (syncdb.files_mapping.file_id=syncdb.files._id AND syncdb.files_mapping.set_id=?)  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature),?)  AND main.local_files_mapping.file_id=main.local_files._id  AND %s  AND syncdb.files_mapping.file_id is null  UNION ALL  select files._id, files.signature, files.name, files.type, files.flags, files.duration, files.date_time_taken,  files.lat, files.lng, files.generation_id, local_files_mapping.sequence,  file_info.*  from syncdb.files, local_files_mapping  left join file_info on (file_info._id=syncdb.files._id)  LEFT JOIN syncdb.files_mapping on       (syncdb.files_mapping.file_id=syncdb.files._id AND syncdb.files_mapping.set_id=?)  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature),?)  AND main.local_files_mapping.file_id = syncdb.files._id  AND %s  AND syncdb.files_mapping.set_id is null ";
    /**
     * Joins sync files, their mapping, local files with the same signature and file_info for one
     * sync set id, which is the only placeholder.
     */
    public static final String findSyncedFiles = "select files.*, files_mapping.*, local_files.*, file_info.* from syncdb.files, syncdb.files_mapping left join main.local_files on (syncdb.files.signature=main.local_files.signature) left join file_info on (file_info._id=syncdb.files._id) where syncdb.files_mapping.set_id=? ";
    /**
     * Lists all files of a set across both schemas. Branch one takes files mapped in
     * syncdb.files_mapping. Branch two takes local files whose signature has no sync file mapped
     * to the set, through the LEFT JOIN with IS NULL. Branch three takes sync files that only the
     * local mapping references. Columns 0 to 10 are the same in each branch, which
     * generateSyncMediaFileInfo relies on, and all seven placeholders take the set id.
     */
    public static final String selectAllFilesInSet = "SELECT files._id, files.signature, files.name, files.type, files.flags, files.duration, files.date_time_taken,  files.lat, files.lng, files.generation_id, files_mapping.sequence,  file_info.*  from syncdb.files, syncdb.files_mapping  left join file_info on (file_info._id=syncdb.files._id)  WHERE syncdb.files_mapping.set_id=? AND syncdb.files_mapping.file_id=syncdb.files._id  UNION ALL  SELECT local_files._id, local_files.signature, local_files.name, local_files.type, local_files.flags, local_files.duration,  local_files.date_time_taken, local_files.lat, local_files.lng, local_files.generation_id,  local_files_mapping.sequence, file_info.*  from main.local_files, main.local_files_mapping  LEFT JOIN file_info on (file_info._id=main.local_files._id)  LEFT JOIN syncdb.files on (syncdb.files.signature=main.local_files.signature)  LEFT JOIN syncdb.files_mapping on (syncdb.files_mapping.file_id=syncdb.files._id AND syncdb.files_mapping.set_id=?)  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature),?)  AND main.local_files_mapping.file_id=main.local_files._id  AND syncdb.files_mapping.file_id is null  UNION ALL  select files._id, files.signature, files.name, files.type, files.flags, files.duration, files.date_time_taken,  files.lat, files.lng, files.generation_id, local_files_mapping.sequence,  file_info.*  from syncdb.files, local_files_mapping  left join file_info on (file_info._id=syncdb.files._id)  LEFT JOIN syncdb.files_mapping on       (syncdb.files_mapping.file_id=syncdb.files._id AND syncdb.files_mapping.set_id=?)  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature),?)  AND main.local_files_mapping.file_id = syncdb.files._id  AND syncdb.files_mapping.set_id is null ";
    /**
     * Same three branches as selectAllFilesInSet, each narrowed by an IN subquery to files the
     * filter set also maps, so the result is the intersection of two sets. Placeholders two, six
     * and ten take the filter id, and the rest take the set id.
     */
    public static final String selectAllFilesInSetForSet = "SELECT files._id, files.signature, files.name, files.type, files.flags, files.duration, files.date_time_taken,  files.lat, files.lng, files.generation_id, files_mapping.sequence,  file_info.*  from syncdb.files, syncdb.files_mapping  left join file_info on (file_info._id=syncdb.files._id)  WHERE syncdb.files_mapping.set_id=? AND syncdb.files_mapping.file_id=syncdb.files._id  AND syncdb.files._id IN (select syncdb.files_mapping.file_id from syncdb.files_mapping        WHERE syncdb.files_mapping.set_id=?)  UNION ALL  SELECT local_files._id, local_files.signature, local_files.name, local_files.type, local_files.flags, local_files.duration,  local_files.date_time_taken, local_files.lat, local_files.lng, local_files.generation_id,  local_files_mapping.sequence, file_info.*  from main.local_files, main.local_files_mapping  LEFT JOIN file_info on (file_info._id=main.local_files._id)  LEFT JOIN syncdb.files on (syncdb.files.signature=main.local_files.signature)  LEFT JOIN syncdb.files_mapping on (syncdb.files_mapping.file_id=syncdb.files._id  AND syncdb.files_mapping.set_id=? )  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature),?)  AND main.local_files_mapping.file_id=main.local_files._id  AND syncdb.files_mapping.file_id is null  AND main.local_files._id IN (select main.local_files._id from main.local_files, main.local_files_mapping        WHERE main.local_files_mapping.set_id=? AND main.local_files_mapping.file_id=main.local_files._id)  UNION ALL  select files._id, files.signature, files.name, files.type, files.flags, files.duration, files.date_time_taken,  files.lat, files.lng, files.generation_id, local_files_mapping.sequence,  file_info.*  from syncdb.files, local_files_mapping  left join file_info on (file_info._id=syncdb.files._id)  LEFT JOIN syncdb.files_mapping on       (syncdb.files_mapping.file_id=syncdb.files._id AND syncdb.files_mapping.set_id=?)  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature),?)  AND main.local_files_mapping.file_id = syncdb.files._id  AND syncdb.files_mapping.set_id is null  AND syncdb.files._id IN (select syncdb.files._id from syncdb.files, main.local_files_mapping         WHERE main.local_files_mapping.set_id=? and syncdb.files._id=main.local_files_mapping.file_id) ";
    /**
     * Variant of selectAllFilesInSet that keeps only rows whose local file has a non-null
     * orig_path. It appends local_files.orig_path after file_info.*, where
     * generateSyncMediaFileInfo(c, true) reads it. All seven placeholders take the set id.
     */
    public static final String selectAllFilesInSetWithOriginal = "SELECT files._id, files.signature, files.name, files.type, files.flags, files.duration, files.date_time_taken,  files.lat, files.lng, files.generation_id, files_mapping.sequence,  file_info.*,  local_files.orig_path  from syncdb.files, syncdb.files_mapping  left join file_info on (file_info._id=syncdb.files._id)  left join local_files on (local_files.signature=syncdb.files.signature)  WHERE syncdb.files_mapping.set_id=? AND syncdb.files_mapping.file_id=syncdb.files._id  AND local_files.signature=files.signature AND local_files.orig_path IS NOT null  UNION ALL  SELECT local_files._id, local_files.signature, local_files.name, local_files.type, local_files.flags, local_files.duration,  local_files.date_time_taken, local_files.lat, local_files.lng, local_files.generation_id,  local_files_mapping.sequence, file_info.*,  local_files.orig_path  from main.local_files, main.local_files_mapping  LEFT JOIN file_info on (file_info._id=main.local_files._id)  LEFT JOIN syncdb.files on (syncdb.files.signature=main.local_files.signature)  LEFT JOIN syncdb.files_mapping on (syncdb.files_mapping.file_id=syncdb.files._id AND syncdb.files_mapping.set_id=?)  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature),?)  AND main.local_files_mapping.file_id=main.local_files._id AND main.local_files.orig_path IS NOT null  AND syncdb.files_mapping.file_id is null  UNION ALL  select files._id, files.signature, files.name, files.type, files.flags, files.duration, files.date_time_taken,  files.lat, files.lng, files.generation_id, local_files_mapping.sequence,  file_info.*,  local_files.orig_path  from syncdb.files, local_files_mapping  left join file_info on (file_info._id=syncdb.files._id)  LEFT JOIN syncdb.files_mapping on       (syncdb.files_mapping.file_id=syncdb.files._id AND syncdb.files_mapping.set_id=?)  left join local_files on (local_files.signature=syncdb.files.signature)  WHERE main.local_files_mapping.set_id=  ifnull((select local_sets._id from syncdb.sets, local_sets  WHERE syncdb.sets._id=? AND syncdb.sets.signature=main.local_sets.signature),?)  AND main.local_files_mapping.file_id = syncdb.files._id AND main.local_files.orig_path IS NOT null  AND syncdb.files_mapping.set_id is null ";
    /**
     * Loads one file by id. The first branch matches a sync file by id, joined to its local twin
     * by signature. The second branch matches a local file by id only when no sync file shares its
     * signature. Both placeholders take the same id, and the column layout files.*, local_files.*,
     * file_info.* is what generateSyncFullMediaFileInfo reads by position.
     */
    public static final String selectSyncFile = "SELECT files.*,local_files.*, file_info.* FROM syncdb.files  LEFT JOIN main.local_files ON (main.local_files.signature=syncdb.files.signature)  LEFT JOIN file_info ON (file_info._id=syncdb.files._id)  WHERE syncdb.files._id=? UNION ALL  select files.*,local_files.*, file_info.* from main.local_files  LEFT JOIN syncdb.files on (main.local_files.signature=syncdb.files.signature)  LEFT JOIN file_info ON (file_info._id=local_files._id)  WHERE main.local_files._id=? AND syncdb.files._id IS null ";
    /**
     * Same shape as selectSyncFile but matched by signature; both placeholders take the signature.
     */
    public static final String selectSyncFileBySig = "SELECT files.*, local_files.*, file_info.* from syncdb.files  LEFT JOIN main.local_files on (syncdb.files.signature=main.local_files.signature)  LEFT JOIN file_info on (file_info._id=syncdb.files._id)  WHERE syncdb.files.signature=?  UNION ALL  SELECT files.*,local_files.*, file_info.* from main.local_files  LEFT JOIN syncdb.files on (main.local_files.signature=syncdb.files.signature)  LEFT JOIN file_info ON (file_info._id=local_files._id)  WHERE main.local_files.signature=? AND syncdb.files._id IS null ";
    /**
     * Lists every sync file with its file_info row in date order. getSyncPhotos builds the same
     * query with a direction and LIMIT added.
     */
    public static final String syncPhotoQuery = "SELECT files.*, file_info.* from files  LEFT JOIN file_info on (file_info._id=files._id) ORDER BY date_time_taken ";
    /**
     * Half-open date range: with start 100 and end 200, a row at 100 counts and a row at 200 does
     * not.
     */
    private static final String where = " where date_time_taken >= ? AND date_time_taken < ? ";

    /**
     * Table that the count, range, query, insert and delete helpers in this class work against.
     */
    @Override
    protected String getTableName() {
        return "local_files";
    }

    /**
     * Counts local_files rows: all of them when type is 0, otherwise only rows of that type. A
     * null cursor, a missing row or an SQLiteException gives 0.
     */
    @Override
    public int totalMedia(int type) {
        Cursor c = null;
        String query;
        if (type == 0)
            query = "SELECT COUNT(1) from " + getTableName();
        else
            query = "SELECT COUNT(1) from " + getTableName() + " WHERE type=?";
        try {
            // The unfiltered query has no placeholder, so no argument array is passed for it.
            c = getMyReadDB().rawQuery(query, (type == 0) ? null : new String[]{String.valueOf(type)});
            if (c == null)
                return 0;
            if (!c.moveToNext())
                return 0;

            int count = c.getInt(0);
            String msg = "noof media: " + count;
            return count;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Counts the mapping rows of one local set, so a file mapped twice to the set counts twice.
     */
    @Override
    public int totalMedia(long setId) {
        Cursor c = null;
        String query = "SELECT COUNT(1) from local_files_mapping WHERE set_id=?";
        try {
            c = getMyReadDB().rawQuery(query, new String[]{String.valueOf(setId)});
            if (c == null)
                return 0;
            if (!c.moveToNext())
                return 0;

            int count = c.getInt(0);
            String msg = "set " + setId + " contains: " + count + " items.";
            return count;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Counts mappings of the first set id whose file also appears in the mapping of the second set
     * id, that is, files the two local sets share.
     */
    final static String totalMediaForSetQuery = "SELECT COUNT(1) from local_files_mapping fm "
            + " WHERE set_id=? AND file_id IN "
            + " (SELECT file_id from local_files_mapping  lfm where lfm.set_id=?)";

    /**
     * Placeholders bind the set first and the filter set second. A missing row or an
     * SQLiteException gives 0.
     */
    @Override
    public int totalMediaForSet(long setId, long forSetId) {
        Cursor c = null;
        try {
            int count = 0;
            c = getMyReadDB().rawQuery(totalMediaForSetQuery,
                    new String[]{String.valueOf(setId), String.valueOf(forSetId)});

            if (c == null)
                return 0;
            if (!c.moveToNext())
                return 0;

            count = c.getInt(0);
            String msg = "set " + setId + " contains: " + count + " items.";

            return count;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Number of files in the merged listing of a set, found by summing the three count rows of
     * countAllFilesInSet.
     */
    @Override
    public int totalSyncMedia(long setId) {
        Cursor c = null;
        try {
            int count = 0;
            String sid = String.valueOf(setId);
            // All seven placeholders receive the same id, and the query maps it to the matching
            // local set itself.
            c = getMyReadDB().rawQuery(countAllFilesInSet, new String[]{sid, sid, sid,
                    sid, sid, sid, sid});

            if (c == null)
                return 0;
            // UNION ALL returns one count per branch, so the loop adds them up. For example, 4
            // sync files, 2 local-only files and 1 locally mapped sync file give 7.
            while (c.moveToNext()) {
                count += c.getInt(0);
            }
            String msg = "set " + setId + " contains: " + count + " items  ";

            return count;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Like totalSyncMedia(long), but counts only the files the filter set shares with the set,
     * again summing one count row per branch.
     */
    @Override
    public int totalSyncMediaForSet(long setId, long forSetId) {
        Cursor c = null;
        try {
            int count = 0;
            String sid = String.valueOf(setId);
            String fid = String.valueOf(forSetId);
            // the filter set id goes to every "lfm/sfm.set_id=?" subquery
            c = getMyReadDB().rawQuery(countAllFilesInSetForSet, new String[]{sid, fid,
                    sid, sid, sid, fid, sid, sid, sid, fid});

            if (c == null)
                return 0;
            while (c.moveToNext()) {
                count += c.getInt(0);
            }
            return count;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Counts sync files of a type plus local files of that type with no sync counterpart, adding
     * the two rows countAllFiles returns.
     */
    @Override
    public int totalSyncMedia(int type) {
        Cursor c = null;
        try {
            int count = 0;
            String typeStr = String.valueOf(type);
            c = getMyReadDB().rawQuery(countAllFiles, new String[]{typeStr, typeStr});

            if (c == null)
                return 0;
            while (c.moveToNext()) {
                count += c.getInt(0);
            }
            return count;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Counts local_files rows whose date_time_taken falls in [startDate, endDate).
     */
    @Override
    public int getPhotoCount(int startDate, int endDate, int sorting) {
        Cursor c = null;
        String query = "SELECT COUNT(1) from " + getTableName() + where;
        String msg = "start=" + String.valueOf(startDate)
                + ", end=" + String.valueOf(endDate);
        try {
            // Dates are passed as decimal strings, matching the two placeholders of where.
            c = getMyReadDB().rawQuery(
                    query,
                    new String[]{Long.valueOf(startDate).toString(),
                            Long.valueOf(endDate).toString()});
            if (c == null)
                return 0;
            if (!c.moveToNext())
                return 0;

            int count = c.getInt(0);
            String msg1 = "noof photos: " + count;
            return count;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Condition appended after the date range in getVideoCount.
     */
    private static final String selectVideos = "type = 2";
    private static final String whereVideos = " ? >= ? AND ? < ? " + " AND " + selectVideos;

    /**
     * Counts local_files rows in [startDate, endDate) whose type is 2. It returns 0 when there is
     * no cursor, no row or an SQLiteException.
     */
    @Override
    public int getVideoCount(int startDate, int endDate, int sorting) {
        Cursor c = null;
        String query = "SELECT COUNT(1) from " + getTableName() + where + " AND " + selectVideos;
        String msg = "start=" + String.valueOf(startDate)
                + ", end=" + String.valueOf(endDate);
        int count = 0;
        try {
            c = getMyReadDB().rawQuery(
                    query,
                    new String[]
                            {
                                    String.valueOf(startDate),
                                    String.valueOf(endDate)
                            });

            if (c == null)
                return count;
            if (c.moveToNext()) {
                count = c.getInt(0);
                return count;
            }

            return count;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return count;
        } finally {
            if (c != null)
                c.close();
        }
    }

    private static final String selectPhotos = "type in (1) ";
    private static final String wherePhotos = " ? >= ? AND ? < ? " + " AND " + selectPhotos;

    /**
     * Maps a local_files row to MediaFileInfo through FilesTbl, so every local list method shares
     * one column mapping.
     */
    private MediaFileInfo generateMediaFileInfo(Cursor c) {
        return FilesTbl.generateMediaFileInfo(c);
    }

    /**
     * Lists local files either all at once or within a date range. A sorting value of 0 means
     * ascending and any other value means descending.
     */
    @Override
    public List<MediaFileInfo> getPhotoRange(long startDate, long endDate,
                                             int sorting) {
        List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
        Cursor c = null;
        String query;
        String msg = "start=" + String.valueOf(startDate)
                + ", end=" + String.valueOf(endDate);
        try {
            // A start of 0 means no range: every row is returned, ordered by date and then by
            // name.
            if (startDate == 0) {
                query = "SELECT * from " + getTableName()
                        + " order by " + "date_time_taken"
                        + ((sorting == 0) ? " ASC " : " DESC ")
                        + ", " + "name"
                        + ((sorting == 0) ? " ASC " : " DESC ");
                c = getMyReadDB().rawQuery(query, null);
            } else {
                // The range case keeps the start inclusive and the end exclusive, and orders by
                // date only.
                query = "SELECT * from " + getTableName() + " where date_time_taken >= ? AND date_time_taken < ? "
                        + " order by " + "date_time_taken"
                        + ((sorting == 0) ? " ASC " : " DESC ");

                c = getMyReadDB().rawQuery(query,
                        new String[]{String.valueOf(startDate), String.valueOf(endDate)});
            }

            if (c != null) {
                while (c.moveToNext()) {
                    MediaFileInfo fileInfo = generateMediaFileInfo(c);
                    list.add(fileInfo);
                }
            }
            return list;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return list;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Pages through sync files by date, with offset and limit inlined as LIMIT offset,count;
     * offset 20 with limit 10 returns rows 21 to 30. Unlike the set methods, a limit of 0 is
     * passed through and yields no rows.
     */
    @Override
    public List<MediaFileInfo> getSyncPhotos(int sorting, int offset, int limit) {
        List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
        Cursor c = null;
        StringBuilder query = new StringBuilder(200);
        query.append("SELECT files.*, file_info.* from files ");
        query.append(" LEFT JOIN file_info on (file_info._id=files._id)");
        query.append(" ORDER BY date_time_taken ");
        query.append((sorting == 0) ? " ASC LIMIT " : " DESC LIMIT ");
        query.append(offset);
        query.append(",");
        query.append(limit);
        try {
            c = getMyReadDB().rawQuery(query.toString(), null);

            if (c != null) {
                while (c.moveToNext()) {
                    MediaFileInfo fileInfo = loadSyncPhoto(c, true);
                    list.add(fileInfo);
                }
            }
            return list;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return list;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Builds a MediaFileInfo from a files.*, file_info.* row, reading the id and type by position
     * and the other fields by column name. When withInfo is set, width, height and face_pt are
     * also read. A missing column makes that step throw, and the catch stops reading the remaining
     * ones without failing the row.
     */
    public static MediaFileInfo loadSyncPhoto(Cursor c, boolean withInfo) {
        MediaFileInfo fileInfo = new MediaFileInfo();
        // file_info.* also carries an _id column, so a lookup by name could hit either one.
        // Position 0 is files._id because files.* comes first.
        fileInfo.id = c.getLong(0);
        fileInfo.signature = c.getString(c.getColumnIndex("signature"));
        fileInfo.name = c.getString(c.getColumnIndex("name"));
        fileInfo.type = c.getLong(3);
        fileInfo.flags = c.getLong(c.getColumnIndex("flags"));
        fileInfo.duration = c.getFloat(c.getColumnIndex("duration"));
        fileInfo.dateTaken = c.getLong(c.getColumnIndex("date_time_taken"));
        fileInfo.lat = (double) c.getFloat(c.getColumnIndex("lat"));
        fileInfo.lng = (double) c.getFloat(c.getColumnIndex("lng"));
        fileInfo.city = c.getString(c.getColumnIndex("city"));
        fileInfo.state = c.getString(c.getColumnIndex("state"));
        fileInfo.country = c.getString(c.getColumnIndex("country"));
        fileInfo.ptInterest = c.getString(c.getColumnIndex("point_of_interest"));
        fileInfo.attr = c.getString(c.getColumnIndex("attr"));
        fileInfo.genId = c.getLong(c.getColumnIndex("generation_id"));
        fileInfo.created = c.getLong(c.getColumnIndex("__created_on"));
        if (withInfo) {
            try {
                fileInfo.width = c.getInt(c.getColumnIndex("width"));
                fileInfo.height = c.getInt(c.getColumnIndex("height"));
                fileInfo.facePt = c.getLong(c.getColumnIndex("face_pt"));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return fileInfo;
    }

    /**
     * Lists local rows flagged updated=1, ordered by date and then name in the chosen direction. A
     * limit of 0 drops the LIMIT clause and its arguments; otherwise offset and limit are bound to
     * LIMIT ?,?.
     */
    @Override
    public List<MediaFileInfo> getUpdatedPhotos(int sorting, int offset,
                                                int limit) {
        List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
        Cursor c = null;
        String query;
        String msg = "offset=" + String.valueOf(offset)
                + ", limit=" + String.valueOf(limit);
        String where = " where updated=1 ";
        try {
            query = "SELECT * from " + getTableName()
                    + where
                    + " order by " + "date_time_taken"
                    + ((sorting == 0) ? " ASC " : " DESC ")
                    + ", " + "name"
                    + ((sorting == 0) ? " ASC " : " DESC ")
                    + ((limit == 0)? "" : " LIMIT ?,? ");

            // The argument array must be present exactly when the LIMIT placeholders are, so it
            // uses the same limit test as the query text.
            c = getMyReadDB().rawQuery(query, (limit == 0) ? null
                    : new String[]{String.valueOf(offset), String.valueOf(limit)});

            if (c != null) {
                while (c.moveToNext()) {
                    MediaFileInfo fileInfo = generateMediaFileInfo(c);
                    list.add(fileInfo);
                }
            }
            return list;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return list;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Whole local set with no paging. It passes 0 for limit and offset, which the cursor builder
     * reads as no LIMIT.
     */
    @Override
    public final List<MediaFileInfo> getPhotoSet(final long setId, final int sorting) {
        return getPhotoSet(setId, sorting, 0, 0);
    }

    /**
     * Turns the local set cursor into a list and closes it. Failures while building the cursor are
     * caught there and give a null cursor, which leaves the list empty.
     */
    @Override
    public List<MediaFileInfo> getPhotoSet(final long setId, final int sorting,
                                           final int limit, final int offset) {
        List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
        String msg = "setId=" + setId;
        Cursor c = null;

        try {
            c = getPhotoSetCursor(setId, sorting, limit, offset);

            if (c != null) {
                while (c.moveToNext()) {
                    MediaFileInfo fileInfo = generateMediaFileInfo(c);
                    // The mapping sequence is read by name because the row holds local_files.*,
                    // local_files_mapping.* and file_info.*, so positions shift with the table
                    // layouts.
                    fileInfo.seq = c.getLong(c
                            .getColumnIndex("sequence"));
                    list.add(fileInfo);
                }
            }
            return list;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Whole intersection of two local sets, unpaged.
     */
    @Override
    public final List<MediaFileInfo> getPhotoSetForSet(final long setId, final long filterId, final int sorting) {
        return getPhotoSetForSet(setId, filterId, sorting, 0, 0);
    }

    /**
     * Lists the files of setId that filterId also maps, in sequence order, copying each item's
     * sequence from its mapping row.
     */
    public List<MediaFileInfo> getPhotoSetForSet(final long setId, final long filterId, final int sorting,
                                           final int limit, final int offset) {
        List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
        String msg = "setId=" + setId;
        Cursor c = null;

        try {
            c = getPhotoSetCursorForSet(setId, filterId, sorting, limit, offset);

            if (c != null) {
                while (c.moveToNext()) {
                    MediaFileInfo fileInfo = generateMediaFileInfo(c);
                    fileInfo.seq = c.getLong(c
                            .getColumnIndex("sequence"));
                    list.add(fileInfo);
                }
            }
            return list;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Lists the files of a local set whose named local_files columns match the LIKE patterns,
     * pairing columns[i] with likeFor[i].
     */
    @Override
    public List<MediaFileInfo> getPhotoSetLike(final long setId, final int sorting,
                                               final int limit, final int offset, String[] columns, String[] likeFor) {
        List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
        String msg = "setId=" + setId;
        Cursor c = null;

        try {
            c = getPhotoSetCursorLike(setId, sorting, limit, offset, columns, likeFor);

            if (c != null) {
                while (c.moveToNext()) {
                    MediaFileInfo fileInfo = generateMediaFileInfo(c);
                    fileInfo.seq = c.getLong(c
                            .getColumnIndex("sequence"));
                    list.add(fileInfo);
                }
            }
            return list;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Whole merged set, unpaged.
     */
    @Override
    public final List<MediaFileInfo> getSyncPhotoSet(final long setId, final int sorting) {
        return getSyncPhotoSet(setId, sorting, 0, 0);
    }

    /**
     * Lists the merged sync and local view of a set through generateSyncMediaFileInfo, which reads
     * the fixed positions laid out by selectAllFilesInSet.
     */
    @Override
    public List<MediaFileInfo> getSyncPhotoSet(final long setId, final int sorting,
                                               final int limit, final int offset) {
        List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
        Cursor c = null;

        try {
            c = getSyncPhotoSetCursor(setId, sorting, limit, offset);

            if (c != null) {
                while (c.moveToNext()) {
                    MediaFileInfo fileInfo = generateSyncMediaFileInfo(c);
                    list.add(fileInfo);
                }
            }
            return list;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Whole merged intersection of a set with a filter set, unpaged.
     */
    @Override
    public final List<MediaFileInfo> getSyncPhotoSetForSet(final long setId, final long filterId, final int sorting) {
        return getSyncPhotoSetForSet(setId, filterId, sorting, 0, 0);
    }

    /**
     * Lists the merged files of setId that filterId also maps, in the column layout of
     * selectAllFilesInSetForSet.
     */
    public List<MediaFileInfo> getSyncPhotoSetForSet(final long setId, final long filterId, final int sorting,
                                               final int limit, final int offset) {
        List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
        Cursor c = null;

        try {
            c = getSyncPhotoSetCursorForSet(setId, filterId, sorting, limit, offset);

            if (c != null) {
                String msg = "getSyncPhotoSetForSet: count=" + c.getCount();
                while (c.moveToNext()) {
                    MediaFileInfo fileInfo = generateSyncMediaFileInfo(c);
                    String msg1 = fileInfo.toString();
                    list.add(fileInfo);
                }
            }
            return list;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Merged set listing narrowed by LIKE patterns on files or local_files columns. Unlike the
     * plain variants, it also catches an SQLiteException thrown while reading and returns the rows
     * gathered so far.
     */
    @Override
    public List<MediaFileInfo> getSyncPhotoSetLike(final long setId, final int sorting,
                                               final int limit, final int offset,
                                               String[] likeCols, String[] likeArgs) {
        List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
        Cursor c = null;

        try {
            c = getSyncPhotoSetCursorLike(setId, sorting, limit, offset, likeCols, likeArgs);

            if (c != null) {
                while (c.moveToNext()) {
                    MediaFileInfo fileInfo = generateSyncMediaFileInfo(c);
                    list.add(fileInfo);
                }
            }
            return list;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return list;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Merged set listing limited to files with a local original path, with each item carrying that
     * path.
     */
    @Override
    public List<MediaFileInfo> getSyncPhotoSetWithOriginal(final long setId, final int sorting, final int limit, final int offset) {
        List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
        Cursor c = null;

        try {
            c = getSyncPhotoSetCursorWithOriginal(setId, sorting, limit, offset);

            if (c != null) {
                while (c.moveToNext()) {
                    // Passing true reads orig_path at position 15, which only
                    // selectAllFilesInSetWithOriginal provides.
                    MediaFileInfo fileInfo = generateSyncMediaFileInfo(c, true);
                    list.add(fileInfo);
                }
            }
            return list;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return list;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Ids of the whole local set in sequence order, with no limit.
     */
    @Override
    public final List<MediaFileInfo> getPhotoSetIds(
            final long setId, final int sorting) {
        return getPhotoSetIds(setId, sorting, 0);
    }

    /**
     * Lists only the file ids of a local set, since the cursor holds a single _id column. A limit
     * of 0 means no limit; other values cap the row count, with no offset.
     */
    public List<MediaFileInfo> getPhotoSetIds(
            final long setId, final int sorting, final int limit) {
        List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
        String msg = "setId=" + setId;
        Cursor c = null;

        try {
            c = getPhotoSetIdCursor(setId, sorting, limit);

            if (c != null) {
                while (c.moveToNext()) {
                    MediaFileInfo fileInfo = generateMediaFileInfo(c);
                    // The id is set from column 0 explicitly, because the cursor carries nothing
                    // but f._id.
                    fileInfo.id = c.getLong(0);
                    list.add(fileInfo);
                }
            }
            return list;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return list;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Local set rows whose file also appears in the second set's mapping. The text ends at the
     * ORDER BY column so callers can append ASC or DESC. Placeholders are the set id, then the
     * filter set id.
     */
    public final static String photoSetQueryForSet = "SELECT local_files.*, local_files_mapping.*, file_info.*  from  local_files, local_files_mapping   left join file_info on (file_info._id=local_files_mapping.file_id)  where local_files_mapping.set_id=? AND local_files_mapping.file_id=local_files._id   AND local_files._id IN (select local_files._id from local_files, local_files_mapping      WHERE local_files_mapping.set_id=? AND local_files_mapping.file_id=local_files._id)  order by local_files_mapping.sequence";

    /**
     * Local set rows with their mapping and file_info. The text ends open at the ORDER BY column
     * so a direction can be appended. There is one placeholder, the set id.
     */
    public final static String photoSetQuery = "SELECT local_files.*, local_files_mapping.*, file_info.*  from  local_files, local_files_mapping   left join file_info on (file_info._id=local_files_mapping.file_id)  where local_files_mapping.set_id=? AND local_files_mapping.file_id=local_files._id  order by local_files_mapping.sequence ";

    /**
     * Same as photoSetQuery with a %s slot for extra conditions. String.format fills the slot
     * before the direction is appended.
     */
    public final static String photoSetLikeQuery = "SELECT local_files.*, local_files_mapping.*, file_info.*  from  local_files, local_files_mapping   left join file_info on (file_info._id=local_files_mapping.file_id)  where local_files_mapping.set_id=? AND local_files_mapping.file_id=local_files._id  AND %s  order by local_files_mapping.sequence";

    /**
     * Only the ids of a local set's files, in mapping order. Like the others, it ends where the
     * direction is appended.
     */
    public final static String photoSetIdQuery = "SELECT f._id from  local_files f, local_files_mapping fm  where fm.set_id=? AND f._id=fm.file_id  order by fm.sequence ";

    /**
     * Unpaged cursor over a local set.
     */
    @Override
    public final Cursor getPhotoSetCursor(long setId, int sorting) {
        return getPhotoSetCursor(setId, sorting, 0, 0);
    }

    /**
     * Returns an open cursor the caller must close, or null after an SQLiteException. The
     * parameter order is limit then offset, while SQL wants offset then limit. For example,
     * sorting 1 with limit 50 and offset 100 appends DESC and LIMIT 100,50.
     */
    @Override
    public Cursor getPhotoSetCursor(long setId, int sorting, int limit, int offset) {
        String msg = "setId=" + setId + " limit=" + limit;

        Cursor c = null;
        String query = photoSetQuery
                + ((sorting == 0) ? " ASC " : " DESC ")
                + ((limit == 0)? "" : (" LIMIT " + offset+","+limit));

        try {
            c = getMyReadDB().rawQuery(query,
                    new String[]{String.valueOf(setId)});
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
        return c;
    }

    /**
     * Cursor over the local files that both sets map, with the same direction and paging rules as
     * getPhotoSetCursor; null after an SQLiteException.
     */
    public Cursor getPhotoSetCursorForSet(long setId, long filterId, int sorting, int limit, int offset) {
        Cursor c = null;
        String query = photoSetQueryForSet
                + ((sorting == 0) ? " ASC " : " DESC ")
                + ((limit == 0)? "" : (" LIMIT " + offset+","+limit));

        try {
            c = getMyReadDB().rawQuery(query,
                    new String[]{String.valueOf(setId), String.valueOf(filterId)});
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
        return c;
    }

    /**
     * Cursor over the merged set listing, ordered by sync sequence and then local sequence. A
     * limit of 0 means no LIMIT; otherwise limit offset,limit is appended. The caller closes the
     * cursor, and null is returned after an SQLiteException.
     */
    public Cursor getSyncPhotoSetCursor(long setId, int sorting, int limit, int offset) {
        Cursor c = null;

        try {
            String strSetId = String.valueOf(setId);
            c = getMyReadDB().rawQuery(selectAllFilesInSet
                            + ((sorting == 0)
                                ? " ORDER BY syncdb.files_mapping.sequence ASC, " +
                            "main.local_files_mapping.sequence ASC "
                                : " ORDER BY syncdb.files_mapping.sequence DESC, " +
                            "main.local_files_mapping.sequence DESC ")
                            + ((limit == 0)? "" : (" limit " + offset+","+limit)),
                    new String[]{strSetId, strSetId, strSetId, strSetId, strSetId,
                            strSetId, strSetId});
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
        return c;
    }

    /**
     * Cursor over the merged intersection of setId with filterId, with the same ordering and
     * paging as getSyncPhotoSetCursor.
     */
    public Cursor getSyncPhotoSetCursorForSet(long setId, long filterId, int sorting, int limit, int offset) {
        String msg = "setId=" + setId
                +"filterId=" + filterId
                + " limit=" + limit
                + " sort=" + sorting;

        Cursor c = null;
        try {
            String strSetId = String.valueOf(setId);
            String strFilterSetId = String.valueOf(filterId);
            // The argument array follows the placeholder order of selectAllFilesInSetForSet: the
            // filter id goes in positions two, six and ten and the set id everywhere else.
            c = getMyReadDB().rawQuery(selectAllFilesInSetForSet
                            + ((sorting == 0)
                                ? " ORDER BY syncdb.files_mapping.sequence ASC, " +
                            "main.local_files_mapping.sequence ASC "
                                : " ORDER BY syncdb.files_mapping.sequence DESC, " +
                            "main.local_files_mapping.sequence DESC ")
                            + ((limit == 0)? "" : (" limit " + offset+","+limit)),
                    new String[]{strSetId, strFilterSetId,
                            strSetId, strSetId, strSetId,
                            strFilterSetId, strSetId, strSetId,
                            strSetId, strFilterSetId });
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
        return c;
    }

    /**
     * Builds a local set cursor filtered by LIKE on local_files columns, turning each column into
     * local_files.col LIKE ? and joining them with AND. columns and likeFor must be the same
     * length, since each column adds one placeholder. Column names are written into the SQL as
     * given. An empty columns array leaves nothing after AND, so the query fails and null is
     * returned.
     */
    public Cursor getPhotoSetCursorLike(long setId, int sorting, int limit, int offset,
                                        String[] columns, String[] likeFor) {
        Cursor c = null;
        StringBuilder sb1 = new StringBuilder(32);
        try {
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) {
                    sb1.append(" AND ");
                }
                sb1.append("local_files.").append(columns[i]);
                sb1.append(" LIKE ");
                sb1.append(" ? ");
            }

            String where = sb1.toString();
            String queryStr;
            try {
                // A format failure is rethrown as IllegalArgumentException, which is not an
                // SQLiteException and so reaches the caller.
                queryStr = String.format(photoSetLikeQuery, where);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalArgumentException("Bad query string format");
            }

            String strSetId = String.valueOf(setId);
            // The set id fills the first placeholder and the patterns follow in column order. With
            // one column and the pattern %beach%, the array is [setId, %beach%].
            String[] args = new String[likeFor.length + 1];
            int argOffset = 0;
            args[argOffset++] = strSetId;
            argOffset = arrayCopy(args, argOffset, likeFor);

            String msg = "queryStr; " + queryStr + " \n args: " + Arrays.toString(args);
            c = getMyReadDB().rawQuery(queryStr
                            + ((sorting == 0) ? " ASC " : " DESC ")
                            + ((limit == 0) ? "" : (" limit " + offset + "," + limit)),
                    args);
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }

        return c;
    }

    /**
     * Merged set cursor narrowed by LIKE tests. Each of the three branches gets its own condition
     * string because they match on different tables: files in branches one and three, local_files
     * in branch two. columns and likeFor must have equal length.
     */
    public Cursor getSyncPhotoSetCursorLike(long setId, final int sorting, final int limit, final int offset,
                                        String[] columns, String[] likeFor) {
        Cursor c = null;
        StringBuilder sb1 = new StringBuilder(32);
        StringBuilder sb2 = new StringBuilder(32);
        StringBuilder sb3 = new StringBuilder(32);
        try {
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) {
                    sb1.append(" AND ");
                    sb2.append(" AND ");
                    sb3.append(" AND ");
                }
                sb1.append("files.").append(columns[i]);
                sb1.append(" LIKE ");
                sb1.append(" ? ");
                sb2.append("local_files.").append(columns[i]);
                sb2.append(" LIKE ");
                sb2.append(" ? ");
                sb3.append("files.").append(columns[i]);
                sb3.append(" LIKE ");
                sb3.append(" ? ");
            }

            String where1 = sb1.toString();
            String where2 = sb2.toString();
            String where3 = sb3.toString();
            String queryStr;
            try {
                // The three strings fill the three %s slots in branch order.
                queryStr = String.format(filterAllFilesInSet,
                        where1, where2, where3);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalArgumentException("Bad query string format");
            }

            String strSetId = String.valueOf(setId);
            String[] args = null;
            String[] setIdArgs = new String[]{ strSetId, strSetId, strSetId};
            // The size is one leading set id, two groups of three set ids and one pattern group
            // per branch. With two columns, that is 1 + 6 + 6 = 13 entries.
            args = new String[setIdArgs.length*2 + 1 + likeFor.length*3];
            int argOffset = 0;
            // The copy order mirrors the placeholders of filterAllFilesInSet. Each arrayCopy
            // result becomes the start index of the next copy.
            args[argOffset++] = strSetId;
            argOffset = arrayCopy(args, argOffset, likeFor);
            argOffset = arrayCopy(args, argOffset, setIdArgs);
            argOffset = arrayCopy(args, argOffset, likeFor);
            argOffset = arrayCopy(args, argOffset, setIdArgs);
            argOffset = arrayCopy(args, argOffset, likeFor);

            c = getMyReadDB().rawQuery(queryStr
                    + ((sorting == 0)
                        ? " ORDER BY syncdb.files_mapping.sequence ASC, " +
                    "main.local_files_mapping.sequence ASC "
                        : " ORDER BY syncdb.files_mapping.sequence DESC, " +
                    "main.local_files_mapping.sequence DESC ")
                    + ((limit == 0) ? "" : (" limit " + offset + "," + limit)),
                    args);
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }

        return c;
    }

    /**
     * Merged set cursor limited to files with a local original path. It uses the same ordering and
     * paging rules as getSyncPhotoSetCursor and seven copies of the set id.
     */
    public Cursor getSyncPhotoSetCursorWithOriginal(long setId, int sorting, int limit, int offset) {
        Cursor c = null;

        try {
            String strSetId = String.valueOf(setId);
            c = getMyReadDB().rawQuery(selectAllFilesInSetWithOriginal
                            + ((sorting == 0)
                               ? " ORDER BY syncdb.files_mapping.sequence ASC, " +
                            "main.local_files_mapping.sequence ASC "
                               : " ORDER BY syncdb.files_mapping.sequence DESC, " +
                            "main.local_files_mapping.sequence DESC ")
                            + ((limit == 0)? "" : (" limit " + offset+","+limit)),
                    new String[]{strSetId,strSetId, strSetId, strSetId, strSetId,
                            strSetId, strSetId});
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
        return c;
    }

    /**
     * Cursor of file ids in a local set. A limit of 0 means unlimited; other values append LIMIT n
     * without an offset.
     */
    public Cursor getPhotoSetIdCursor(long setId, int sorting, int limit) {
        String msg = "setId=" + setId
                + " limit=" + limit;

        Cursor c = null;
        String query = photoSetIdQuery
                + ((sorting == 0) ? " ASC " : " DESC ")
                + ((limit == 0)? "" : (" LIMIT " + limit));

        try {
            c = getMyReadDB().rawQuery(query,
                    new String[]{String.valueOf(setId)});
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
        return c;
    }

    /**
     * Runs any caller-supplied SQL on the read database and returns the cursor for the caller to
     * close, or null after an SQLiteException.
     */
    @Override
    public Cursor rawPhotoQuery(String query, String[] args) {
        Cursor c = null;
        try {
            c = getMyReadDB().rawQuery(query, args);
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
        return c;
    }

    public List<String> getPhotoRangeThumb(long startDate, long endDate,
                                           int sorting) {
        return null; // Not implemented
    }

    /**
     * Looks up a local file by signature and maps the first matching row. It returns null when no
     * row matches or the query fails.
     */
    @Override
    public MediaFileInfo getPhotoInfo(String signature) {
        Cursor c = null;
        MediaFileInfo info = null;
        try {
            c = findPhoto(signature);
            if (c == null)
                return info;

            if (c.moveToNext()) {
                info = generateMediaFileInfo(c);
                return info;
            }

            return info;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return info;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Looks up a file by signature across both schemas and maps it with
     * generateSyncFullMediaFileInfo. It returns null when nothing matches.
     */
    @Override
    public MediaFileInfo getSyncPhotoInfo(String signature) {
        Cursor c = null;
        MediaFileInfo info = null;
        try {
            c = findSyncPhoto(signature);
            if (c == null)
                return info;
            if (c.moveToNext()) {
                info = generateSyncFullMediaFileInfo(c);
                return info;
            }
            return info;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return info;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Looks up by id through selectSyncFile, which matches a sync file by id or a local file
     * without a sync twin by id. The first row returned is mapped.
     */
    @Override
    public MediaFileInfo getSyncPhotoInfo(long id) {
        Cursor c = null;
        MediaFileInfo info = null;
        try {
            c = findSyncPhoto(id);
            if (c == null)
                return info;
            if (c.moveToNext()) {
                info = generateSyncFullMediaFileInfo(c);
                return info;
            }
            return info;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return info;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * True when at least one local_files row has this signature, decided by the row count of the
     * hasPhoto cursor. Errors give false.
     */
    @Override
    public boolean contains(String signature) {
        Cursor c = null;
        boolean result = false;
        try {
            c = hasPhoto(signature);
            if (c == null)
                return result;
            int count = c.getCount();
            if (count > 0)
                result = true;
            return result;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return result;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Loads a local file and its file_info row by _id and maps it with
     * FilesTbl.generateFullMediaFileInfo.
     */
    @Override
    public MediaFileInfo getPhotoInfoByServerId(long id) {
        Cursor c = null;
        MediaFileInfo info = null;
        try {
            c = findPhoto(id);
            if (c == null)
                return info;

            if (c.moveToNext()) {
                info = FilesTbl.generateFullMediaFileInfo(c);
                return info;
            }

            return info;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return info;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Loads a local file by its SQLite ROWID rather than the _id column and maps it with the
     * shorter FilesTbl mapping.
     */
    @Override
    public MediaFileInfo getPhotoInfoByRow(long id) {
        Cursor c = null;
        MediaFileInfo info = null;
        try {
            c = findPhotoRow(id);
            if (c == null)
                return info;

            if (c.moveToNext()) {
                info = generateMediaFileInfo(c);
                return info;
            }

            return info;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return info;
        } finally {
            if (c != null)
                c.close();
        }
    }

    public boolean addPhoto(MediaFileInfo photoInfo) {
        return false;
    }

    public boolean delPhoto(long id) {
        return false;
    }

    public boolean delPhotoByRow(long id) {
        return false;
    }

    /**
     * Local file plus file_info for one _id.
     */
    public static final String findPhotoId = "SELECT local_files.*, file_info.* from local_files left join file_info on (file_info._id=local_files._id)  WHERE local_files._id =?";
    /**
     * These private finders let exceptions from rawQuery propagate; their callers catch
     * SQLiteException and close the cursor.
     */
    private Cursor findPhoto(long id) {
        return getMyReadDB().rawQuery(findPhotoId, new String[]{String.valueOf(id)});
    }

    /**
     * Matches on ROWID. The table name comes from getTableName, so it must stay local_files for
     * the local_files.* prefix to resolve.
     */
    private Cursor findPhotoRow(long id) {
        String queryStr = "SELECT local_files.*, file_info.* from " + getTableName()
                + " left join file_info on (file_info._id=local_files._id)  WHERE ROWID =? ";
        return getMyReadDB().rawQuery(queryStr, new String[] {String.valueOf(id)});
    }

    /**
     * Local file plus file_info for one signature.
     */
    public static final String findPhotoSig = "SELECT local_files.*, file_info.* from local_files left join file_info on (file_info._id=local_files._id)  WHERE local_files.signature =?";
    private Cursor findPhoto(String signature) {
        return getMyReadDB().rawQuery(findPhotoSig, new String[]{signature});
    }

    /**
     * Both selectSyncFileBySig placeholders take the signature.
     */
    private Cursor findSyncPhoto(String signature) {
        return getMyReadDB().rawQuery(selectSyncFileBySig,
                new String[]{signature, signature});
    }

    /**
     * Both selectSyncFile placeholders take the id.
     */
    private Cursor findSyncPhoto(long id) {
        String idStr = String.valueOf(id);
        return getMyReadDB().rawQuery(selectSyncFile, new String[]{idStr, idStr});
    }

    /**
     * Fetches only the signature column, since contains needs nothing but the row count.
     */
    public static final String hasPhotoQuery = "SELECT signature from local_files WHERE signature =?";
    private Cursor hasPhoto(String sig) {
        return getMyReadDB().rawQuery(hasPhotoQuery, new String[]{sig});
    }

    /**
     * Plain SQLiteDatabase.query on local_files through the read database.
     */
    @Override
    public Cursor query(String[] projection, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String sortOrder) {
        return getMyReadDB().query(getTableName(), projection, selection, selectionArgs, groupBy, having, sortOrder);
    }

    @Override
    public Cursor query(String[] projection, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String sortOrder, String limit) {
        return getMyReadDB().query(getTableName(), projection, selection,
                selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * Inserts raw values into local_files. hack is passed on as the nullColumnHack, the column set
     * to NULL when cv is empty.
     */
    public long insert(String hack, ContentValues cv) {
        return getMyDB().insert(getTableName(), hack, cv);
    }

    /**
     * Updates the local_files rows matching a caller-built where clause and returns the number
     * changed.
     */
    public int update(ContentValues cv, String where, String[] args) {
        return getMyDB().update(getTableName(), cv, where, args);
    }

    /**
     * Id lookup delegates to getPhotoInfoByServerId, which matches the local_files _id.
     */
    @Override
    public MediaFileInfo getPhotoInfo(long id) {
        return getPhotoInfoByServerId(id);
    }
    /*
     * returns:
     *  0 - not updated
     *  1 - needs updating
     *  -1 - not found/error
     */
    static final String needsUpdateQuery = "SELECT _id, generation_id, images_retrieved from local_files WHERE _id=?";
    /**
     * Compares the stored generation and retrieved-image bits of one local file with what the
     * caller wants. neededImages is a bit mask that images_retrieved must fully cover. A mask of 0
     * asks for no images, so only the generation is compared.
     */
    @Override
    public int needsUpdating(long fileId, long genId, int neededImages) {
        Cursor c = null;
        try {
            // A failed query leaves the cursor null, which is reported as -1 below.
            try {
                c = getMyReadDB().rawQuery(needsUpdateQuery, new String[]{String.valueOf(fileId)});
            } catch (SQLiteException sqe) {
                sqe.printStackTrace();
            }

            if (c == null)
                return -1;

            if (c.getCount() == 0)
                return -1; // not found

            if (!c.moveToNext())
                return -1;

            long curGenId = c.getLong(1);
            int imagesRetrieved = c.getInt(2);
            // Bit 2 implies bit 1: a stored value of 2 becomes 3, so asking for 1 is satisfied by
            // a row that only recorded 2.
            imagesRetrieved |= ((imagesRetrieved & 2) > 0) ? 1 : 0;

            // The row is up to date only when the generation matches and every needed bit is set.
            // With 3 stored, asking for 1 or 3 passes; with 1 stored, asking for 2 yields 1.
            if ((genId == curGenId)
                    && ((neededImages&imagesRetrieved) == neededImages))
                return 0; // found, not updated
            String msg = "genId=" + genId + ", curGenId=" + curGenId;

            return 1;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Generation-only check, with no image bits required.
     */
    @Override
    public int needsUpdating(long fileId, long genId) {
        return needsUpdating(fileId, genId, 0);
    }

    /**
     * Builds ContentValues for local_files from a MediaFileInfo. Nullable fields are put only when
     * set, so an update through these values leaves those columns as they are instead of clearing
     * them. favorite is not included.
     */
    public ContentValues setupValues(MediaFileInfo fileInfo) {
        ContentValues cv = new ContentValues();
        cv.put("signature", fileInfo.signature);
        cv.put("name", fileInfo.name);
        cv.put("type", fileInfo.type);
        cv.put("flags", fileInfo.flags);
        cv.put("duration", fileInfo.duration);
        cv.put("date_time_taken", fileInfo.dateTaken);
        if (fileInfo.lat != null)
            cv.put("lat", fileInfo.lat);
        if (fileInfo.lng != null)
            cv.put("lng", fileInfo.lng);
        if (fileInfo.city != null)
            cv.put("city", fileInfo.city);
        if (fileInfo.state != null)
            cv.put("state", fileInfo.state);
        if (fileInfo.country != null)
            cv.put("country", fileInfo.country);
        if (fileInfo.ptInterest != null)
            cv.put("point_of_interest", fileInfo.ptInterest);
        if (fileInfo.attr != null)
            cv.put("attr", fileInfo.attr);
        cv.put("generation_id", fileInfo.genId);
        cv.put("__created_on", fileInfo.created);
        // updated and images_retrieved are always written; replace removes images_retrieved again
        // for its update step.
        cv.put("updated", fileInfo.updated);
        cv.put("images_retrieved", fileInfo.imagesRetrieved);
        if (fileInfo.mediastoreId != null)
            cv.put("mediastore_id", fileInfo.mediastoreId);
        if (fileInfo.originalPath != null)
            cv.put("orig_path", fileInfo.originalPath);
        if (fileInfo.mediaUrl != null)
            cv.put("media_url", fileInfo.mediaUrl);
        cv.put("aspect_ratio", fileInfo.aspectRatio);
        return cv;
    }

    /**
     * Positional insert of 22 columns. setupBindings fills the placeholders in exactly this order,
     * so adding a column means changing both.
     */
    public static final String PHOTODAO_INSERT = "INSERT INTO local_files (signature,name,type,flags,duration,date_time_taken,lat,lng,city,state,country,point_of_interest,attr,generation_id,__created_on,favorite,updated,images_retrieved,mediastore_id,orig_path,media_url,aspect_ratio) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
    /**
     * Same 22 columns as PHOTODAO_INSERT, plus the row _id as placeholder 23, which
     * setupUpdateBindings fills.
     */
    public static final String PHOTODAO_UPDATE = "UPDATE local_files SET signature=?, name=?, type=?, flags=?, duration=?, date_time_taken=?, lat=?, lng=?, city=?, state=?, country=?, point_of_interest=?, attr=?, generation_id=?, __created_on=?, favorite=?, updated=?, images_retrieved=?, mediastore_id=?, orig_path=?, media_url=?, aspect_ratio=?  WHERE _id=?";

    /**
     * Compiled on the first insert and reused afterwards. Every call rebinds all 22 parameters,
     * which is why null fields are bound explicitly rather than skipped.
     */
    private SQLiteStatement insertStmt;

    /**
     * Inserts through the cached statement and marks the item updated. It returns false when the
     * statement cannot be compiled, or when the insert returns -1 or throws.
     */
    @Override
    public boolean insert(MediaFileInfo fileInfo) {
        long rc;
        boolean result = false;
        // The caller's object is changed: updated becomes 1 before binding.
        fileInfo.updated = 1L;
        if (insertStmt == null) {
            try {
                insertStmt = getMyDB().compileStatement(PHOTODAO_INSERT);
            } catch (SQLiteException sqe) {
                Log.e(TAG, "SQLiteException! : " + sqe.getMessage());
                sqe.printStackTrace();
                return result;
            }
        }
        fileInfo.updated = 1L;
        setupBindings(insertStmt, fileInfo);
        try {
            rc = insertStmt.executeInsert();
            String msg = "insert item @ row " + rc;

            if (rc != -1)
                result = true;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns 3 when the update changes a row, 2 when the fallback insert succeeds, and 0 when
     * that insert fails or an SQLiteException escapes. The insert is reached when the update
     * throws or matches no row.
     */
    @Override
    public int replace(MediaFileInfo fileInfo) {
        fileInfo.updated = 1L;
        ContentValues cv = setupValues(fileInfo);
        // favorite is absent from setupValues and is forced to false here, for both the update and
        // the fallback insert.
        cv.put("favorite", false);
        long rc = 0;
        try {
            // Dropping images_retrieved keeps the stored bits during an update; it is restored
            // before the insert so a new row gets them.
            cv.remove("images_retrieved");
            try {
                // The id is concatenated into the where clause, and a matched row returns 3 at
                // once.
                rc = getMyDB().update("local_files", cv, "_id=" + fileInfo.id, null);
                if (rc > 0)
                    return 3;
            } catch (SQLiteException sqe) {
                rc = -1;
                String msg = "update attempt: " + sqe.getMessage();
            }

            if (rc <= 0) {
                cv.put("images_retrieved", fileInfo.imagesRetrieved);
                if (getMyDB().insert(getTableName(), null, cv) != -1)
                    return 2;
                else
                    return 0;
            } else
                return 3;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        }
    }

    /**
     * Binds every PHOTODAO_INSERT parameter from fileInfo, using bindNull for nullable fields so a
     * reused statement holds no value from the previous item. signature, name and duration are
     * bound unconditionally and must be non-null. Returns the same statement for chaining.
     */
    public SQLiteStatement setupBindings(SQLiteStatement insertStmt, MediaFileInfo fileInfo) {
        insertStmt.bindString(1, fileInfo.signature);
        insertStmt.bindString(2, fileInfo.name);
        insertStmt.bindLong(3, fileInfo.type);
        insertStmt.bindLong(4, fileInfo.flags);
        // duration is narrowed to float before being bound as a double.
        insertStmt.bindDouble(5, fileInfo.duration.floatValue());
        insertStmt.bindLong(6, fileInfo.dateTaken);
        if (fileInfo.lat == null)
            insertStmt.bindNull(7);
        else
            insertStmt.bindDouble(7, fileInfo.lat);
        if (fileInfo.lng == null)
            insertStmt.bindNull(8);
        else
            insertStmt.bindDouble(8, fileInfo.lng);

        if (fileInfo.city == null)
            insertStmt.bindNull(9);
        else
            insertStmt.bindString(9, fileInfo.city);
        if (fileInfo.state == null)
            insertStmt.bindNull(10);
        else
            insertStmt.bindString(10, fileInfo.state);
        if (fileInfo.country == null)
            insertStmt.bindNull(11);
        else
            insertStmt.bindString(11, fileInfo.country);
        if (fileInfo.ptInterest == null)
            insertStmt.bindNull(12);
        else
            insertStmt.bindString(12, fileInfo.ptInterest);
        if (fileInfo.attr == null)
            insertStmt.bindNull(13);
        else
            insertStmt.bindString(13, fileInfo.attr);

        insertStmt.bindLong(14, fileInfo.genId);
        insertStmt.bindLong(15, fileInfo.created);
        insertStmt.bindLong(16, fileInfo.favorite ? 1L : 0L);
        insertStmt.bindLong(17, fileInfo.updated);
        insertStmt.bindLong(18, fileInfo.imagesRetrieved);

        if (fileInfo.mediastoreId == null)
            insertStmt.bindNull(19);
        else
            insertStmt.bindLong(19, fileInfo.mediastoreId);

        if (fileInfo.originalPath == null)
            insertStmt.bindNull(20);
        else
            insertStmt.bindString(20, fileInfo.originalPath);

        if (fileInfo.mediaUrl == null)
            insertStmt.bindNull(21);
        else
            insertStmt.bindString(21, fileInfo.mediaUrl);
        insertStmt.bindLong(22, fileInfo.aspectRatio);
        return insertStmt;
    }

    /**
     * Binds the PHOTODAO_UPDATE parameters: the same 22 values in the same order as setupBindings,
     * plus the row id.
     */
    public SQLiteStatement setupUpdateBindings(SQLiteStatement stmt, MediaFileInfo fileInfo) {
        stmt.bindString(1, fileInfo.signature);
        stmt.bindString(2, fileInfo.name);
        stmt.bindLong(3, fileInfo.type);
        stmt.bindLong(4, fileInfo.flags);
        stmt.bindDouble(5, fileInfo.duration.floatValue());
        stmt.bindLong(6, fileInfo.dateTaken);
        if (fileInfo.lat == null)
            stmt.bindNull(7);
        else
            stmt.bindDouble(7, fileInfo.lat);
        if (fileInfo.lng == null)
            stmt.bindNull(8);
        else
            stmt.bindDouble(8, fileInfo.lng);

        if (fileInfo.city == null)
            stmt.bindNull(9);
        else
            stmt.bindString(9, fileInfo.city);
        if (fileInfo.state == null)
            stmt.bindNull(10);
        else
            stmt.bindString(10, fileInfo.state);
        if (fileInfo.country == null)
            stmt.bindNull(11);
        else
            stmt.bindString(11, fileInfo.country);
        if (fileInfo.ptInterest == null)
            stmt.bindNull(12);
        else
            stmt.bindString(12, fileInfo.ptInterest);
        if (fileInfo.attr == null)
            stmt.bindNull(13);
        else
            stmt.bindString(13, fileInfo.attr);

        stmt.bindLong(14, fileInfo.genId);
        stmt.bindLong(15, fileInfo.created);
        stmt.bindLong(16, fileInfo.favorite ? 1L : 0L);
        stmt.bindLong(17, fileInfo.updated);
        stmt.bindLong(18, fileInfo.imagesRetrieved);

        if (fileInfo.mediastoreId == null)
            stmt.bindNull(19);
        else
            stmt.bindLong(19, fileInfo.mediastoreId);
        if (fileInfo.originalPath == null)
            stmt.bindNull(20);
        else
            stmt.bindString(20, fileInfo.originalPath);

        if (fileInfo.mediaUrl == null)
            stmt.bindNull(21);
        else
            stmt.bindString(21, fileInfo.mediaUrl);
        stmt.bindLong(22, fileInfo.aspectRatio);
        // Placeholder 23 is the WHERE _id of the row to update.
        stmt.bindLong(23, fileInfo.id);
        return stmt;
    }

    /**
     * Insert-or-update with caller-owned compiled statements: the insert is tried first, and when
     * it returns -1 the row with fileInfo.id is updated instead. Returns 2 after an insert, 3
     * after the update path, and 0 when either step throws SQLiteException. The statements must be
     * compiled from PHOTODAO_INSERT and PHOTODAO_UPDATE for the bindings to line up.
     */
    public int replace(SQLiteStatement insertStmt, SQLiteStatement updateStmt, MediaFileInfo fileInfo) {
        long rc = 0;
        fileInfo.updated = 1L;
        setupBindings(insertStmt, fileInfo);
        try {
            rc =    insertStmt.executeInsert();
            // Bindings are cleared after each use so the reused statements start empty on the next
            // call.
            insertStmt.clearBindings();
            if (rc == -1) {
                setupUpdateBindings(updateStmt, fileInfo);
                updateStmt.execute();
                rc = 1;
                updateStmt.clearBindings();

                if (rc != -1)
                    return 3;
            } else {
                return 2;
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        }
        return (int)rc;
    }

    /**
     * Writes all ContentValues of fileInfo to its row and flags it updated. The result is true
     * unless update returns -1, so an id that matches no row still gives true.
     */
    @Override
    public boolean update(MediaFileInfo fileInfo) {
        fileInfo.updated = 1L;
        ContentValues cv = setupValues(fileInfo);
        int rc = getMyDB().update("local_files", cv, "_id=" + fileInfo.id, null);
        return (rc != -1);
    }

    /**
     * Writes caller values to one row, adding updated=1 to the caller's ContentValues.
     */
    @Override
    public boolean update(long id, ContentValues cv) {
        cv.put("updated", 1);
        int rc = getMyDB().update("local_files", cv, "_id=" + id, null);

        return (rc != -1);
    }

    /**
     * Sets only the favorite column, to 1 or 0, without touching the updated flag.
     */
    @Override
    public boolean updateFavorite(long id, boolean favorite) {
        ContentValues cv = new ContentValues();
        cv.put("favorite", favorite ? 1 : 0);
        int rc = getMyDB().update("local_files", cv, "_id=" + id, null);
        return (rc != -1);
    }

    /**
     * Sets only the attr column; a null attr stores NULL.
     */
    @Override
    public boolean updateAttr(long id, String attr) {
        String msg = "updateAttr fileId=" + id;

        ContentValues cv = new ContentValues();
        cv.put("attr", attr);
        int rc = getMyDB().update("local_files", cv, "_id=" + id, null);
        return (rc != -1);
    }

    /**
     * Sets only the signature column, which the set queries use to match local files with sync
     * files.
     */
    @Override
    public boolean updateSignature(long id, String sig) {
        String msg = "updateAttr fileId=" + id;

        ContentValues cv = new ContentValues();
        cv.put("signature", sig);
        int rc = getMyDB().update("local_files", cv, "_id=" + id, null);
        return (rc != -1);
    }

    /**
     * Stores the image bit mask that needsUpdating checks.
     */
    @Override
    public boolean updateImagesRetrieved(long id, int val) {
        ContentValues cv = new ContentValues();
        cv.put("images_retrieved", val);
        int rc = getMyDB().update("local_files", cv, "_id=" + id, null);

        return (rc != -1);
    }

    /**
     * Removes the file's local set mappings first and then its local_files row, so no mapping
     * points at a deleted file. The mapping result does not change the return value.
     */
    @Override
    public boolean delete(long fileId) {
        boolean rc = true;
        long src;
        String msg = "delete file:" + fileId + " from local_files";

        removeFromSets(fileId);

        try {
            src = getMyDB().delete(getTableName(), "_id=?", new String[]{String.valueOf(fileId)});
            if (src == -1)
                rc = false;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            rc = false;
        }
        return rc;
    }

    /**
     * Deletes every local set mapping of a file; it returns false only on -1 or an
     * SQLiteException.
     */
    @Override
    public boolean removeFromSets(long fileId) {
        boolean rc = true;
        long src;
        String msg = "delete file:" + fileId + " from local_files_mapping";
        try {
            src = getMyDB().delete("local_files_mapping", "file_id=?", new String[]{String.valueOf(fileId)});

            if (src == -1)
                rc = false;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            rc = false;
        }
        return rc;
    }

    /**
     * Deletes every files_mapping row of a file through the write database, naming the table
     * without a schema.
     */
    @Override
    public boolean removeFromSyncSets(long fileId) {
        boolean rc = true;
        long src;
        String msg = "delete file:" + fileId + " from files_mapping";
        try {
            src = getMyDB().delete("files_mapping", "file_id=?", new String[]{String.valueOf(fileId)});

            if (src == -1)
                rc = false;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            rc = false;
        }
        return rc;
    }

    /**
     * Deletes one file's mapping in one local set; deleting nothing still counts as success.
     */
    @Override
    public boolean removeFromSet(long setId, long fileId) {
        long src;
        boolean rc = true;
        String msg = "removeFromSet: delete set mapping: set " + setId + " file " + fileId + " from local_files_mapping";
        try {
            src = getMyDB().delete("local_files_mapping",
                    "set_id=? AND file_id=?",
                    new String[]{String.valueOf(setId), String.valueOf(fileId)});

            if (src == -1)
                rc = false;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            rc = false;
        }
        return rc;
    }

    /**
     * Deletes one file's mapping in one files_mapping set; deleting nothing still counts as
     * success.
     */
    @Override
    public boolean removeFromSyncSet(long setId, long fileId) {
        long src;
        boolean rc = true;
        String msg = "removeFromSyncSet delete set mapping: set " + setId + " file " + fileId + " from files_mapping ";
        try {
            src = getMyDB().delete("files_mapping",
                    "set_id=? AND file_id=?",
                    new String[]{String.valueOf(setId), String.valueOf(fileId)});

            if (src == -1) {
                rc = false;
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            rc = false;
        }
        return rc;
    }

    /**
     * Deletes all mappings of a local set, with the id concatenated into the where clause.
     */
    @Override
    public boolean removeSetMapping(long id) {
        long src;
        boolean rc = false;
        String msg = "removeSetMapping delete set mapping:" + id + " from local_files_mapping";
        try {
            src = getMyDB().delete("local_files_mapping",
                    "set_id=" + id, null);
            if (src != -1)
                rc = true;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            rc = false;
        }
        return rc;
    }

    /**
     * Two rows, both bound to the same id: the highest local sequence of the set and the highest
     * sync sequence.
     */
    public static final String maxSyncSeqQuery = "SELECT MAX(fm.sequence) from local_sets s, local_files_mapping fm  WHERE s._id=fm.set_id AND s._id=?  UNION ALL SELECT MAX(fm.sequence) from  sets s, files_mapping  fm  WHERE s._id=fm.set_id AND s._id=?";
    /**
     * Largest sequence across both schemas, starting from 0 so negative sequences never win. Rows
     * 5 and 9 give 9.
     */
    @Override
    public long getSyncMaxSeq(long setId) {
        Cursor c = null;
        long maxSeq = 0L;
        try {
            String sid = String.valueOf(setId);
            c = getMyDB().rawQuery(maxSyncSeqQuery, new String[] {sid, sid});

            while (c != null && c.moveToNext()) {
                long seq = c.getLong(0);
                String msg = " max seq " + seq + " cur max " + maxSeq;
                if (maxSeq < seq)
                    maxSeq = seq;
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0L;
        } finally {
            if (c != null)
                c.close();
        }
        return maxSeq;
    }

    /**
     * Highest local sequence of one local set.
     */
    public static final String maxSeqQuery = "SELECT MAX(fm.sequence) from local_sets s, local_files_mapping fm  WHERE s._id=fm.set_id AND s._id=? ";

    /**
     * Returns the first row's value, or 0 when there is no cursor or row or the query throws.
     */
    @Override
    public long getMaxSeq(long setId) {
        Cursor c = null;
        try {
            String sid = String.valueOf(setId);
            c = getMyDB().rawQuery(maxSeqQuery, new String[] {sid});
            if (c != null && c.moveToNext()) {
                long seq = c.getLong(0);
                String msg = " max seq " + seq;
                return seq;
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return 0L;
    }

    /**
     * Lowest local sequence of one local set.
     */
    public static final String minSeqQuery = "SELECT MIN(fm.sequence) from local_sets s, local_files_mapping fm  WHERE s._id=fm.set_id AND s._id=?";
    /**
     * Returns the first row's value, or 0 when there is none or the query throws.
     */
    @Override
    public long getMinSeq(long setId) {
        Cursor c = null;
        long minSeq = 0;
        try {
            String sid = String.valueOf(setId);
            c = getMyDB().rawQuery(minSeqQuery, new String[] {sid});
            if (c != null && c.moveToNext()) {
                long seq = c.getLong(0);
                String msg = "Set " + setId + " has max seq=" + seq;
                return seq;
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return minSeq;
    }

    /**
     * Two rows for the same id: the lowest local sequence and the lowest sync sequence.
     */
    public static final String minSyncSeqQuery = "SELECT MIN(fm.sequence) from local_sets s, local_files_mapping fm  WHERE s._id=fm.set_id AND s._id=? UNION ALL SELECT MIN(fm.sequence) from  sets  s, files_mapping  fm  WHERE s._id=fm.set_id AND s._id=?";
    @Override
    public long getSyncMinSeq(long setId) {
        Cursor c = null;
        long minSeq = 0;
        try {
            String sid = String.valueOf(setId);
            c = getMyDB().rawQuery(minSyncSeqQuery, new String[] {sid, sid});
            while (c != null && c.moveToNext()) {
                long seq = c.getLong(0);
                String msg = "Set " + setId + " has max seq=" + seq;
                // 0 stands for nothing seen yet, so the first row read replaces it. Rows 7 then 3
                // give 7 and then 3.
                if (seq < minSeq || minSeq == 0)
                    minSeq = seq;
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0L;
        } finally {
            if (c != null)
                c.close();
        }
        return minSeq;
    }

    /**
     * Sets the updated flag to 1 or 0 on every local_files row in one statement.
     */
    @Override
    public boolean setUpdated(boolean updated) {
        try {
            getMyDB().execSQL("update local_files SET "
                    + "updated" + " = " + (updated? "1" : "0"));
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Flags one local file as updated. It returns false only when the update threw, since rc then
     * stays -1.
     */
    @Override
    public boolean mark(long fileId) {
        ContentValues cv = new ContentValues();
        boolean result = true;
        cv.put("updated", 1);
        long rc = -1;
        try {
            rc = getMyDB().update(getTableName(), cv, "_id=?", new String[]{String.valueOf(fileId)});
        } catch (SQLiteException sqe) {
            Log.e(TAG, "SQLiteException! : " + sqe.getMessage());
            sqe.printStackTrace();
        }

        if (rc == -1)
            result = false;
        return result;
    }

    /**
     * Finds the sync file id for a signature, returning null when none matches or the query fails.
     * With duplicate signatures, the first row wins.
     */
    @Override
    public Long getSyncFileId(String sig) {
        Cursor c = null;
        Long result = null;
        String query = "SELECT _id from files where signature=? ";
        try {
            c = getMyReadDB().rawQuery(query, new String[]{sig});

            if (c == null)
                return result;
            if (c.moveToNext()) {
                long fileId = c.getLong(0);
                result = fileId;
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * Maps a sync set to a local set with the same date and type; there is one placeholder, the
     * sync set id.
     */
    public static final String syncSetToLocal = "SELECT local_sets._id from sets, local_sets"
            + " where sets.date=local_sets.date "
            + " AND sets.type=local_sets.type AND sets._id=? ";
    /**
     * Returns the matching local set id, or null when none matches or the query fails. The first
     * row wins.
     */
    private Long syncSetToLocal(long setId) {
        Cursor c = null;
        Long result = null;
        try {
            c = getMyReadDB().rawQuery(syncSetToLocal, new String[]{String.valueOf(setId)});

            if (c == null)
                return result;
            if (c.moveToNext()) {
                long id = c.getLong(0);
                String msg = " sync set " + setId + " => " + id;
                result = id;
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * Sequence of the latest local set item taken strictly before a date, with name breaking ties.
     */
    static final String queryMediaBefore = "SELECT fm.sequence from local_sets s, local_files_mapping fm, local_files f  WHERE s._id=fm.set_id AND f._id=fm.file_id AND s._id=? AND f.date_time_taken < ?  order by f.date_time_taken DESC, f.name DESC LIMIT 1";
    /**
     * Sequence of the earliest local set item taken strictly after the date, with name breaking
     * ties.
     */
    static final String queryMediaAfter = "SELECT fm.sequence from local_sets s, local_files_mapping fm, local_files f  WHERE s._id=fm.set_id AND f._id=fm.file_id AND s._id=? AND f.date_time_taken > ?  order by f.date_time_taken ASC, f.name ASC LIMIT 1";
    /**
     * Sequence of an item taken exactly at the date; when there are several, the one whose name
     * sorts last.
     */
    static final String queryMediaEqual = "SELECT fm.sequence from local_sets s, local_files_mapping fm, local_files f  WHERE s._id=fm.set_id AND f._id=fm.file_id AND s._id=? AND f.date_time_taken = ?  order by f.date_time_taken DESC, f.name DESC LIMIT 1";
    /**
     * Chooses the after or before query. It returns 0 when there is no such item or the query
     * fails, so callers cannot tell that apart from a sequence of 0.
     */
    protected long getMediaWhere(long setId, long date, boolean after) {
        Cursor c = null;
        try {
            long seq = 0;
            c = getMyReadDB().rawQuery(after ? queryMediaAfter : queryMediaBefore,
                    new String[]{
                            String.valueOf(setId), String.valueOf(date)
                    });

            if (c == null)
                return seq;
            if (c.moveToNext()) {
                seq = c.getLong(0);
                String msg = " seq number " + (after ? "after" : "before") + " date " + String.valueOf(date);
                return seq;
            }

            return seq;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Sequence of the local set item taken exactly at date, or 0.
     */
    @Override
    public long getMediaWhere(long setId, long date) {
        Cursor c = null;
        try {
            long seq = 0;
            c = getMyReadDB().rawQuery(queryMediaEqual,
                    new String[]{
                            String.valueOf(setId), String.valueOf(date)
                    });

            if (c == null)
                return seq;
            if (c.moveToNext()) {
                seq = c.getLong(0);
                String msg = " seq number equals date " + String.valueOf(date);
                return seq;
            }

            return seq;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Sync-schema counterparts of the local before, after and equal queries, run on sets,
     * files_mapping and files.
     */
    static final String querySyncMediaBefore = "SELECT fm.sequence from sets  s, files_mapping fm, files  f  WHERE s._id=fm.set_id AND f._id=fm.file_id AND s._id=? AND f.date_time_taken < ?  order by f.date_time_taken DESC, f.name DESC LIMIT 1";
    static final String querySyncMediaAfter = "SELECT fm.sequence from sets s, files_mapping fm, files f  WHERE s._id=fm.set_id AND f._id=fm.file_id AND s._id=? AND f.date_time_taken > ?  order by f.date_time_taken ASC, f.name ASC LIMIT 1";
    static final String querySyncMediaEqual = "SELECT fm.sequence from sets  s, files_mapping fm, files  f  WHERE s._id=fm.set_id AND f._id=fm.file_id AND s._id=? AND f.date_time_taken=?  order by f.date_time_taken DESC, f.name DESC LIMIT 1";
    /**
     * Same as the local getMediaWhere with an after flag, but over the sync tables.
     */
    protected long getSyncMediaWhere(long setId, long date, boolean after) {
        Cursor c = null;
        try {
            long seq = 0;
            c = getMyReadDB().rawQuery(after ? querySyncMediaAfter : querySyncMediaBefore,
                    new String[]{
                            String.valueOf(setId), String.valueOf(date)
                    });

            if (c == null)
                return seq;
            if (c.moveToNext()) {
                seq = c.getLong(0);
                String msg = " seq number " + seq + " " + (after ? "after" : "before") + " date " + String.valueOf(date);
                return seq;
            }

            return seq;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Sequence of the sync set item taken exactly at date, or 0.
     */
    @Override
    public long getSyncMediaWhere(long setId, long date) {
        Cursor c = null;
        try {
            long seq = 0;
            c = getMyReadDB().rawQuery(querySyncMediaEqual,
                    new String[]{
                            String.valueOf(setId), String.valueOf(date)
                    });

            if (c == null)
                return seq;
            if (c.moveToNext()) {
                seq = c.getLong(0);
                String msg = " seq number " + seq + " equals date " + String.valueOf(date);
                return seq;
            }

            return seq;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Nearest later item in a local set, by date.
     */
    @Override
    public long getMediaAfter(long setId, long date) {
        return getMediaWhere(setId, date, true);
    }

    /**
     * Nearest earlier item in a local set, by date.
     */
    @Override
    public long getMediaBefore(long setId, long date) {
        return getMediaWhere(setId, date, false);
    }

    /**
     * Nearest later item in a sync set, by date.
     */
    @Override
    public long getSyncMediaAfter(long setId, long date) {
        return getSyncMediaWhere(setId, date, true);
    }

    /**
     * Nearest earlier item in a sync set, by date.
     */
    @Override
    public long getSyncMediaBefore(long setId, long date) {
        return getSyncMediaWhere(setId, date, false);
    }

    /**
     * Maps a merged set row without reading the original path.
     */
    static public MediaFileInfo generateSyncMediaFileInfo(Cursor c) {
        return generateSyncMediaFileInfo(c, false);
    }

    /**
     * Maps a row of the merged set queries purely by position. Positions 0 to 10 are the shared
     * leading columns, 11 is skipped as the first column of file_info.*, and 12, 13 and 14 are
     * read as width, height and face_pt. With getOriginalPath, position 15 is also read, which
     * exists only in selectAllFilesInSetWithOriginal.
     */
    static public MediaFileInfo generateSyncMediaFileInfo(Cursor c, boolean getOriginalPath) {
        MediaFileInfo fileInfo = new MediaFileInfo();
        fileInfo.id = c.getLong(0);
        fileInfo.signature = c.getString(1);
        fileInfo.name = c.getString(2);
        fileInfo.type = c.getLong(3);
        fileInfo.flags = c.getLong(4);
        fileInfo.duration = c.getFloat(5);
        fileInfo.dateTaken = c.getLong(6);
        fileInfo.lat = (double) c.getFloat(7);
        fileInfo.lng = (double) c.getFloat(8);
        fileInfo.genId = c.getLong(9);
        fileInfo.seq = c.getLong(10);
        Integer i = c.getInt(11+1);
        fileInfo.width = (i != null)? i : 0;
        i = c.getInt(12+1);
        fileInfo.height = (i != null)? i : 0;
        fileInfo.facePt = c.getLong(13+1);
        // The merged queries carry no aspect ratio, so it is set to 0.
        fileInfo.aspectRatio = 0;
        if (getOriginalPath)
            fileInfo.originalPath = c.getString(14+1);
        return fileInfo;
    }

    /**
     * Maps a files.*, local_files.*, file_info.* row by position, expecting 16 sync columns at 0
     * to 15 and the local block from 16. Sync values are read first. When the sync id reads as 0,
     * as for a row that came only from local_files, the local block at 16 to 31 overwrites them.
     */
    static public MediaFileInfo generateSyncFullMediaFileInfo(Cursor c) {
        MediaFileInfo fileInfo = new MediaFileInfo();
        Long id = c.getLong(0);
        if (id != null) {
            fileInfo.id = id;
            fileInfo.signature = c.getString(1);
            fileInfo.name = c.getString(2);
            fileInfo.type = c.getLong(3);
            fileInfo.flags = c.getLong(4);
            fileInfo.duration = c.getFloat(5);
            fileInfo.dateTaken = c.getLong(6);
            fileInfo.lat = (double) c.getFloat(7);
            fileInfo.lng = (double) c.getFloat(8);
            fileInfo.city = c.getString(9);
            fileInfo.state = c.getString(10);
            fileInfo.country = c.getString(11);
            fileInfo.ptInterest = c.getString(12);
            fileInfo.attr = c.getString(13);
            fileInfo.genId = c.getLong(14);
            fileInfo.created = c.getLong(15);
        }
        Long localId = c.getLong(16);
        if (id == null || id == 0) {
            fileInfo.id = localId;
            fileInfo.signature = c.getString(17);
            fileInfo.name = c.getString(18);
            fileInfo.type = c.getLong(19);
            fileInfo.flags = c.getLong(20);
            fileInfo.duration = c.getFloat(21);
            fileInfo.dateTaken = c.getLong(22);
            fileInfo.lat = (double) c.getFloat(23);
            fileInfo.lng = (double) c.getFloat(24);
            fileInfo.city = c.getString(25);
            fileInfo.state = c.getString(26);
            fileInfo.country = c.getString(27);
            fileInfo.ptInterest = c.getString(28);
            fileInfo.attr = c.getString(29);
            fileInfo.genId = c.getLong(30);
            fileInfo.created = c.getLong(31);
        }
        // mediastore_id and orig_path sit at offsets 19 and 20 inside the local block, which is
        // positions 35 and 36.
        if (localId != null) {
            fileInfo.mediastoreId = c.getLong(35);
            fileInfo.originalPath = c.getString(36);
        }

        // With more than 16 columns, the file_info fields are looked up by name, because their
        // position follows two table blocks whose widths decide where they start.
        int testCols = c.getColumnCount();
        if (testCols > 16) {
            Integer i = c.getInt(c.getColumnIndex("width"));
            fileInfo.width = (i != null) ? i : 0;
            i = c.getInt(c.getColumnIndex("height"));
            fileInfo.height = (i != null) ? i : 0;
            fileInfo.facePt = c.getLong(c.getColumnIndex("face_pt"));
            fileInfo.aspectRatio = 0;
        }

        return fileInfo;
    }

}
