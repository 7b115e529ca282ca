/*
 * Reads and writes set records in SQLite on Android: local sets in main.local_sets and synced sets
 * in the attached syncdb.sets table. File membership lives in local_files_mapping and
 * files_mapping, and synced sets are soft-deleted by listing their signature in delete_tbl. Many
 * read methods pass a fixed query and string arguments to a single-row or list helper. That helper
 * opens a cursor from getMyReadDB, maps rows through the generate* mapper that fits the column
 * layout, and closes the cursor in finally. Combined queries give synced rows first and local-only
 * rows after a UNION ALL, with the other source's columns from index 11 on. Writes go through
 * getMyDB with ContentValues.
 */
package fi.bralanor.commons.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import fi.bralanor.commons.dao.ISetsDao;
import fi.bralanor.commons.domain.MediaFileAttributes;
import fi.bralanor.commons.domain.SetInfo;
import fi.bralanor.commons.utils.ExifUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * SQL query strings for reading sets and event sets, joined with local and
 * synced tables.
 */
public class SqlSetsDao extends SqlBaseDao implements ISetsDao {

    private static final String TAG = "SqlSetsDao";

    /* package */ static final String cameraFilterAllSetsByTypeWithFiles =
            "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "
            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "
            + " FROM syncdb.sets s "
            + "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "
            + "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "
            + "       WHERE s.type=? AND d.signature IS null AND s.attr LIKE ? AND s.attr LIKE ? "
            + " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 "
            + " UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "
            + " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "
            + " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "
            + " FROM main.local_sets ls "
            + "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "
            + "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "
            + "       WHERE ls.type=? AND ls.attr LIKE ? AND ls.attr LIKE ? AND s._id is null  ";
    /* package */ static final String cameraFilterAllSetsByTypeWithFilesAsc =
            SqlSetsDao.cameraFilterAllSetsByTypeWithFiles
            + " ORDER BY s.date ASC ";
    /* package */ static final String cameraFilterAllSetsByTypeWithFilesDesc =
            SqlSetsDao.cameraFilterAllSetsByTypeWithFiles
            + " ORDER BY s.date DESC ";
    /* package */ static final String filterAllSetsByType =
            "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "
            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "
            + " FROM syncdb.sets s "
            + "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "
            + "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "
            + "       WHERE s.type=? AND s.name LIKE ? AND d.signature IS null "
            + " UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "
            + " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "
            + " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "
            + " FROM main.local_sets ls "
            + "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "
            + "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "
            + "       WHERE ls.type=? "
            + " AND s.name LIKE ? AND s._id is null ";
    /* package */ static final String filterAllSetsByTypeAsc = SqlSetsDao.filterAllSetsByType
            + " ORDER BY s.date ASC ";
    /* package */ static final String filterAllSetsByTypeDesc = SqlSetsDao.filterAllSetsByType
            + " ORDER BY s.date DESC ";
    /* package */ static final String filterAllSetsByTypeWithFiles =
            "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "
            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "
            + " FROM syncdb.sets s "
            + "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "
            + "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "
            + "       WHERE s.type=? AND d.signature IS null AND s.name LIKE ? "
            + " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 "
            + " UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "
            + " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "
            + " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "
            + " FROM main.local_sets ls "
            + "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "
            + "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "
            + "       WHERE ls.type=? AND ls.name LIKE ? AND (s._id is null OR d.signature is not null)  ";
    /* package */ static final String filterAllSetsByTypeWithFilesAsc =
            SqlSetsDao.filterAllSetsByTypeWithFiles
            + " ORDER BY s.date ASC ";
    /* package */ static final String filterAllSetsByTypeWithFilesDesc =
            SqlSetsDao.filterAllSetsByTypeWithFiles
            + " ORDER BY s.date DESC ";
    /* package */ static final String filterLikeSetsByTypeWithFiles =
            "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "
            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "
            + " FROM syncdb.sets s "
            + "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "
            + "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "
            + "       WHERE s.type=? AND d.signature IS null "
            + " AND ifnull((select count(files_mapping.file_id) from files_mapping "
            + " LEFT JOIN files on (files_mapping.file_id=files._id) WHERE set_id=s._id AND %s "
            + " ),0) > 0 "
            + " UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "
            + " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "
            + " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "
            + " FROM main.local_sets ls "
            + "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "
            + "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "
            + "       WHERE ls.type=? AND (s._id is null OR d.signature is not null) "
            + " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "
            + " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "
            + " WHERE ls.signature=s.signature AND %s),0) > 0 ";
    /* package */ static final String filterLikeSetsByTypeWithFilesAsc =
            SqlSetsDao.filterLikeSetsByTypeWithFiles
            + " ORDER BY s.date ASC ";
    /* package */ static final String filterLikeSetsByTypeWithFilesDesc =
            SqlSetsDao.filterLikeSetsByTypeWithFiles
            + " ORDER BY s.date DESC ";
    /* package */ static final String findCombinedSetWhereType =
            "SELECT * from local_sets ls, sets s WHERE ls.type=s.type "
            + "AND ls.type=?";
    /* package */ static final String filterSetWhereType =
            "SELECT * from local_sets WHERE type=?"
            + " AND name LIKE ? order by ";
    /* package */ static final String filterSetWhere =
            "SELECT * from local_sets WHERE "
            + "_id=? AND name LIKE ? ";
    /* package */ static final String filterSetLikeWhereType =
            "SELECT * from local_sets LEFT JOIN local_files_mapping on (local_files_mapping.set_id=local_sets._id) "
            + " WHERE type=?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping "
            + " LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id) "
            + " WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0 "
            + " group by _id "
            + " order by date";
    /* package */ static final String findSetAfter =
            "SELECT * from local_sets WHERE date > ? AND type=? "
            + " order by date ASC  , _id ASC LIMIT 1 ";
    /* package */ static final String findSetAfterId =
            "SELECT * from local_sets WHERE date > ? AND type=? "
            + " AND _id > ? "
            + " order by date ASC  , _id ASC LIMIT 1 ";
    /* package */ static final String findSetAfterIdLike =
            "SELECT * from local_sets WHERE date > ? AND type=? "
            + " AND _id > ? "
            + " AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping "
            + " LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id) "
            + " WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0 "
            + " group by _id "
            + " order by date ASC  , _id ASC LIMIT 1 ";

    /* package */ static final String findPrevEventSetForSet = " SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "
            + " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "
            + " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated "
            + "FROM (SELECT file_id from local_files_mapping where set_id=?) as tmp "
            + "LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=tmp.file_id) "
            + " LEFT JOIN main.local_sets ls on (s._id=lfm.set_id and s.type=1) "
            + " where ls._id is not null "
            + "       AND ls.date < ? AND ls.type=1 "
            + " ORDER BY s.date DESC, s._id DESC ";
    /* package */ static final String findNextEventSetForSet = " SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "
            + " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "
            + " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated "
            + "FROM (SELECT file_id from local_files_mapping where set_id=?) as tmp "
            + "LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=tmp.file_id) "
            + " LEFT JOIN main.local_sets ls on (s._id=lfm.set_id and s.type=1) "
            + " where ls._id is not null "
            + "       AND ls.date > ? AND ls.type=1 "
            + "  ORDER BY ls.date ASC, s._id ASC ";
    /* package */ static final String findEventSetsBySet = " SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "
            + " ls.attr, ls.generation_id, ls.__created_on "
            + "FROM (SELECT file_id from local_files_mapping where set_id=?) as tmp "
            + "LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=tmp.file_id) "
            + " LEFT JOIN main.local_sets ls on (ls._id=lfm.set_id and ls.type=1) "
            + " WHERE ls._id is not null "
            + " ORDER BY ls.date DESC, ls._id DESC ";



    /**
     * Selects every column of every local set, with no filter and no order; any SELECT * result is
     * read by position only while local_sets keeps the eleven columns generateFullSetInfo expects
     * as its first ones.
     */
    static final String findSets = "SELECT * from local_sets";
    /**
     * Ends with "order by ", so a column and direction must be appended before it can run, in the
     * way getSetsByType appends "date" plus getSortingTypeStr; the single placeholder takes the
     * set type.
     */
    static final String findSetWhereType = "SELECT * from local_sets WHERE type=? order by ";
    /**
     * Same type filter with no ORDER BY, so row order is left to the database.
     */
    static final String findSetsType = "SELECT * from local_sets WHERE type=? ";
    /**
     * Exact equality on name within one type, not a LIKE match; placeholders are type, then name.
     */
    static final String findSetWhereTypeName = "SELECT * from local_sets WHERE type=? AND name=? ";
    static final String findSetWhere = "SELECT * from local_sets WHERE _id=?";
    /**
     * Looks a local set up by signature; if several rows share a signature, single-row callers
     * read only the first one returned.
     */
    static final String findSetWhereSig = "SELECT * from local_sets WHERE signature=?";
    /**
     * Picks local sets by the updated column, which insert, update and mark set to 1.
     */
    static final String findSetsUpdated = "SELECT * from local_sets WHERE  updated=? ";
    /**
     * Type plus exact date; several sets on the same date all match.
     */
    static final String findSetWhereTypeDate = "SELECT * from local_sets WHERE type=? AND date=? ";
    /**
     * Counts file mappings of one local set; COUNT always yields one row, with 0 for a set that
     * has no files.
     */
    static final String findSetCount = "SELECT COUNT(1) from local_files_mapping WHERE set_id=?";
    /**
     * Reads only _id and attr, the shape getAttr reads by the column name attr.
     */
    static final String findSetAttr = "SELECT _id, attr from local_sets WHERE _id=?";

    /**
     * WHERE fragment for the ls alias that keeps type-1 local sets dated strictly after the bound
     * value; it begins with AND, so it must follow an existing condition.
     */
    static final String nextCheck = "       AND ls.date > ? AND ls.type=1 ";

    /**
     * Counterpart of nextCheck for dates strictly before the bound value.
     */
    static final String prevCheck = "       AND ls.date < ? AND ls.type=1 ";

    /**
     * Returns two rows, the files_mapping count first and the local_files_mapping count second, so
     * a caller must add both as isSyncMapped does; placeholders are set id, file id, set id, file
     * id.
     */
    public static final String querySyncMapping = "SELECT COUNT(1) from files_mapping where files_mapping.set_id=? and files_mapping.file_id=?  UNION ALL SELECT COUNT(1) from local_files_mapping lf where lf.set_id=?  AND lf.file_id=? ";
    /**
     * Local-only membership count for one set and one file; a result above 0 means the file is
     * mapped.
     */
    public static final String queryMapping = "SELECT COUNT(1) from local_files_mapping lf where lf.set_id=?  AND lf.file_id=? ";

    // %s takes an extra condition on the set's local files
    static final String localZeroCheck = " AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0 ";

    /**
     * Merges sets of one type from both sources. The first branch lists synced sets whose
     * signature is not in delete_tbl, with any local set of the same type and signature in columns
     * 11 to 22. The second lists local sets that have no synced match, or whose signature is in
     * delete_tbl, with their own columns first. Both placeholders take the type, and column 23
     * holds the delete_tbl signature, non-null only in that second case.
     */
    static final String selectAllSetsByType = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null) ";

    // the local db sets
    public static final String getSetSqlById = "SELECT * from local_sets where _id =?";

    /**
     * Same union ordered by s.date DESC; in a compound SELECT that term names the sixth result
     * column, which holds ls.date in local-only rows, so rows from both branches sort together by
     * their own date.
     */
    static final String selectAllSetsByTypeDesc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null)  ORDER BY s.date DESC ";

    /**
     * Ascending form of the same merged listing, oldest set first across both sources.
     */
    static final String selectAllSetsByTypeAsc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null)  ORDER BY s.date ASC ";

    /**
     * Pairs synced and local sets by type and name instead of signature; placeholders are type,
     * name, type, name. The local branch keeps only local sets with no synced set of that type and
     * name, whatever delete_tbl holds.
     */
    static final String selectAllSetsByTypeName = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND s.name=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND ls.name = ? AND s._id is null ";

    /**
     * Name-matched listing with newest sets first.
     */
    static final String selectAllSetsByTypeNameDesc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND s.name=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND ls.name = ? AND s._id is null  ORDER BY s.date DESC ";

    /**
     * Name-matched listing with oldest sets first.
     */
    static final String selectAllSetsByTypeNameAsc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND s.name=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND ls.name = ? AND s._id is null  ORDER BY s.date ASC ";

    /**
     * Earliest set of a type strictly after a date across both sources; placeholders are date,
     * type, date, type. ORDER BY has only s.date, so when two sets share that date LIMIT 1 may
     * return either.
     */
    static final String selectNextSet = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.date > ? AND s.type=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.date > ? AND ls.type=? AND s._id is null  ORDER BY s.date ASC LIMIT 1 ";

    // these same as normal set selectors but ID added
    static final String selectNextSetId = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s, delete_tbl d        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=s.signature)        WHERE s.date > ? AND s.type=? AND s._id > ? AND delete_tbl.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls, delete_tbl d        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl on (d.signature=ls.signature)        WHERE ls.date > ? AND ls.type=? AND ls._id < ? AND s._id is null   ORDER BY s.date ASC, s._id DESC LIMIT 1 ";

    /**
     * Like selectAllSetsByType, but a synced set must have at least one files_mapping row to be
     * listed; local rows are not checked for files.
     */
    static final String selectAllSetsByTypeWithFiles = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null) ";

    /**
     * File-requiring merged listing, newest first.
     */
    static final String selectAllSetsByTypeWithFilesDesc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null)  ORDER BY s.date DESC ";

    /**
     * File-requiring merged listing, oldest first.
     */
    static final String selectAllSetsByTypeWithFilesAsc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null)  ORDER BY s.date ASC ";

    /**
     * Next type-1 set sharing a file with a given set: stmp and ltmp collect that set's file ids,
     * the joins reach every set mapped to any of those files, and the date test keeps later ones.
     * Placeholders are set id, date, set id, date; ORDER BY s.date ASC, s._id ASC with LIMIT 1
     * returns the earliest over both branches.
     */
    static final String selectNextEventSetForSet = "SELECT DISTINCT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated from (SELECT file_id from files_mapping where set_id=?) as stmp LEFT JOIN syncdb.files_mapping sfm on (sfm.file_id=stmp.file_id)  LEFT JOIN syncdb.sets s on (s._id=sfm.set_id and s.type=1)  LEFT JOIN main.local_sets ls on (ls.signature=s.signature) WHERE s._id is not null        AND s.date > ? AND s.type=1  UNION ALL  SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated FROM (SELECT file_id from local_files_mapping where set_id=?) as ltmp LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=ltmp.file_id)  LEFT JOIN main.local_sets ls on (ls._id=lfm.set_id and ls.type=1)  LEFT JOIN syncdb.sets s on (ls.signature=s.signature) WHERE ls._id is not null AND s._id is null        AND ls.date > ? AND ls.type=1  ORDER BY s.date ASC, s._id ASC LIMIT 1";

    /**
     * Lists every type-1 set sharing a file with the given set, synced first then local-only,
     * newest first; both placeholders take the set id. The given set is listed too when it is of
     * type 1, because it shares its own files.
     */
    static final String selectEventSetsBySet = "SELECT DISTINCT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature from (SELECT file_id from files_mapping where set_id=?) as tmp1 LEFT JOIN syncdb.files_mapping sfm on (sfm.file_id=tmp1.file_id)  LEFT JOIN syncdb.sets s on (s._id=sfm.set_id and s.type=1)  LEFT JOIN main.delete_tbl d on (d.signature=s.signature) LEFT JOIN main.local_sets ls on (ls.signature=s.signature AND ls.type=s.type) where s._id is not null  UNION ALL  SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature FROM (SELECT file_id from local_files_mapping where set_id=?) as tmp2 LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=tmp2.file_id)  LEFT JOIN main.local_sets ls on (ls._id=lfm.set_id and ls.type=1)  LEFT JOIN syncdb.sets s on (ls.signature=s.signature AND s.type=1) LEFT JOIN main.delete_tbl d on (d.signature=s.signature) WHERE ls._id is not null AND s._id is null ORDER BY s.date DESC, s._id DESC  ";

    /**
     * Latest local set of a type strictly before a date; sets on the same date resolve to the
     * highest _id.
     */
    static final String findSetBefore = "SELECT * from local_sets WHERE date < ? AND type=?  order by date DESC  , _id DESC LIMIT 1 ";
    /**
     * %s must be filled with String.format with a condition on local_files columns before use; a
     * set qualifies when at least one of its mapped files meets it. Placeholders are date, type,
     * then one value per ? in that condition.
     */
    static final String findSetAfterLike = "SELECT * from local_sets WHERE date > ? AND type=?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date ASC  , _id ASC LIMIT 1 ";
    /**
     * Earlier-date counterpart of findSetAfterLike, latest qualifying set first.
     */
    static final String findSetBeforeLike = "SELECT * from local_sets WHERE date < ? AND type=?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date DESC  , _id DESC LIMIT 1 ";

    /**
     * Requires both an earlier date and a smaller _id than the bound id, so from date 100 and id 7
     * a set at date 90 with id 9 is passed over.
     */
    static final String findSetBeforeId = "SELECT * from local_sets WHERE date < ? AND type=?  AND _id < ?  order by date DESC  , _id DESC LIMIT 1 ";

    /**
     * findSetBeforeId with the file condition added; placeholders are date, type, id, then the
     * condition's values.
     */
    static final String findSetBeforeIdLike = "SELECT * from local_sets WHERE date < ? AND type=?  AND _id < ?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date DESC  , _id DESC LIMIT 1 ";



    /**
     * Selection for a half-open date range of type-1 sets: 100 to 200 keeps dates 100 and 199 but
     * not 200.
     */
    public static final String whereRange = "date >= ? AND date < ? "
            + " AND type=1 ";

    public static final String whereType = "type = ? ";

    public static final String whereSet = "_id = ?";

    public static final String whereSetSig = "signature = ?";

    /**
     * Fragment for the s alias that drops synced sets with no files_mapping rows; it begins with
     * AND.
     */
    static final String zeroCheck = " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 ";

    static final String syncSets = "SELECT * from sets ";

    /**
     * Synced sets selected by the updated column, oldest first.
     */
    static final String syncSetsUpdated = "SELECT * from sets WHERE " + " updated=? order by date ";

    /**
     * Synced sets of one type, oldest first.
     */
    static final String syncSetsType = "SELECT * from sets " + " WHERE type=? order by date ";

	/**
	 * Picks local sets whose signature is the empty string; rows with a NULL signature are not
	 * returned, since length(NULL) is NULL and the comparison is not true.
	 */
	static final String setsByNullSig = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, s.updated "
			+" FROM local_sets s "
			+" WHERE length(s.signature)=0 ";

	/**
	 * All local sets containing one file, oldest first; the first eleven columns follow
	 * generateFullSetInfo's order, and updated, fm.file_id and fm.set_id trail after them.
	 */
	static final String setsByFileWhere = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, s.updated, fm.file_id, fm.set_id "
			+" FROM local_files_mapping fm, local_sets s "
			+" WHERE file_id=? AND fm.set_id=s._id "
			+" order by s.date ";

	/**
	 * setsByFileWhere limited to one set type; placeholders are file id, then type.
	 */
	static final String setsByFileWhereType = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, s.updated, fm.file_id, fm.set_id "
			+" FROM local_files_mapping fm, local_sets s "
			+" WHERE file_id=? AND fm.set_id=s._id AND s.type=? "
			+" order by s.date ";

    /**
     * Counts how many local sets of the bound type contain the file; the single ? inside IN stands
     * for one value only, so a list has to be written into the text, as containedIn(int[], long)
     * does.
     */
    static final String syncContainedIn = "SELECT COUNT(*) "
            + " FROM local_files_mapping fm, local_sets s "
            + " WHERE file_id=? AND fm.set_id=s._id AND s.type in (?) ";

    /**
     * Synced counterpart of findSetCount, counting files_mapping rows of one set.
     */
    static final String syncSetCount = "SELECT COUNT(1) from files_mapping "
            + " WHERE set_id=?"
            ;

    /**
     * Synced counterpart of findSetAttr, reading _id and attr from sets.
     */
    static final String syncSetAttr = "SELECT _id, attr from sets "
            + " WHERE _id=?"
            ;

    /**
     * Fragment for the s alias keeping type-1 synced sets strictly after the bound date.
     */
    static final String syncNextCheck = "       AND s.date > ? AND s.type=1"
            + " ";

    /**
     * Fragment for the s alias keeping type-1 synced sets strictly before the bound date.
     */
    static final String syncPrevCheck = "       AND s.date < ? AND s.type="
            + "1 ";

    /**
     * %s takes a condition on files columns; the synced set s passes when at least one of its
     * mapped files meets it.
     */
    static final String syncdbZeroCheckLike = " AND ifnull((select count(files_mapping.file_id) from files_mapping "
            + " LEFT JOIN files on (files_mapping.file_id=files._id)"
            + " WHERE set_id=s._id AND %s "
            + " ),0) > 0 ";

    static final String syncdbZeroCheckLocalLike = " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "
            + " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "
            + " WHERE ls.signature=s.signature AND %s),0) > 0 ";

    /**
     * Finds a set by signature: the synced row with any local row of the same signature, or else a
     * local row with no synced match. Both placeholders take the signature, and sets.* comes first
     * in both branches, so a local-only row begins with NULL synced columns.
     */
    static final String syncSetWhereSig = "select sets.*,local_sets.*" +
            " from syncdb.sets" +
            " left join main.local_sets on (main.local_sets.signature=syncdb.sets.signature)" +
            " WHERE syncdb.sets.signature=?" +
            " UNION ALL SELECT sets.*, local_sets.*" +
            " from local_sets left join sets on (sets.signature=main.local_sets.signature)" +
            " WHERE main.local_sets.signature=? AND sets._id IS null ";

    /**
     * Same text that getSyncSet(long) runs; its three placeholders all take the synced set id.
     */
    static final String syncSetWhere = "select sets.*,local_sets.*"+
            " from syncdb.sets" +
            " left join main.local_sets on (" +
            "main.local_sets._id="+
            "ifnull((select local_sets._id from syncdb.sets, local_sets "+
            " WHERE syncdb.sets._id=?" +
            " AND syncdb.sets.signature=main.local_sets.signature),?))" +
            " WHERE sets._id=? ";

    /**
     * Sets containing a file from both sources: synced sets through syncdb.files_mapping unless
     * their signature is in delete_tbl, then local sets through local_files_mapping with no synced
     * set of the same signature. Both placeholders take the file id, and the last column is the
     * delete_tbl signature.
     */
    public static final String syncFileSets = "select sets.*, local_sets.*, delete_tbl.signature"+
            " from syncdb.sets, syncdb.files_mapping" +
            " left join main.local_files_mapping on (main.local_files_mapping.file_id=syncdb.files_mapping.file_id)" +
            " left join main.local_sets on (main.local_sets._id=main.local_files_mapping.set_id)" +
            " LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=syncdb.sets.signature)"+
            " where syncdb.files_mapping.file_id=?"+
            " and syncdb.files_mapping.set_id=syncdb.sets._id" +
            " AND main.delete_tbl.signature IS null"+
            " UNION ALL SELECT sets.*, local_sets.*, delete_tbl.signature"+
            " from main.local_sets, local_files_mapping" +
            " LEFT JOIN syncdb.sets ON (syncdb.sets.signature=main.local_sets.signature)" +
            " LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=main.local_sets.signature)"+
            " where main.local_files_mapping.file_id=?"+
            " and main.local_sets._id=main.local_files_mapping.set_id"+
            " and syncdb.sets._id IS null ";

    /**
     * Same as syncFileSets, except a local set counts as matched when a synced set has the same
     * name.
     */
    public static final String syncFileSetsName = "select sets.*, local_sets.*, delete_tbl.signature"+
            " from syncdb.sets, syncdb.files_mapping" +
            " left join main.local_files_mapping on (main.local_files_mapping.file_id=syncdb.files_mapping.file_id)" +
            " left join main.local_sets on (main.local_sets._id=main.local_files_mapping.set_id)" +
            " LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=syncdb.sets.signature)"+
            " where syncdb.files_mapping.file_id=?"+
            " and syncdb.files_mapping.set_id=syncdb.sets._id" +
            " AND main.delete_tbl.signature IS null"+
            " UNION ALL SELECT sets.*, local_sets.*, delete_tbl.signature"+
            " from main.local_sets, local_files_mapping" +
            " LEFT JOIN syncdb.sets ON (syncdb.sets.name=main.local_sets.name)" +
            " LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=syncdb.sets.signature)"+
            " where main.local_files_mapping.file_id=?"+
            " and main.local_sets._id=main.local_files_mapping.set_id"+
            " and syncdb.sets._id IS null ";

    /**
     * syncFileSets limited to one type in both branches; placeholders are file id, type, file id,
     * type.
     */
    public static final String syncFileSetsType = "select sets.*, local_sets.*, delete_tbl.signature"+
            " from syncdb.sets, syncdb.files_mapping" +
            " left join main.local_files_mapping on (main.local_files_mapping.file_id=syncdb.files_mapping.file_id)" +
            " left join main.local_sets on (main.local_sets.type=syncdb.sets.type and main.local_sets._id=main.local_files_mapping.set_id)" +
            " LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=syncdb.sets.signature)"+
            " where syncdb.files_mapping.file_id=?"+
            " and syncdb.files_mapping.set_id=syncdb.sets._id" +
            " and syncdb.sets.type=?"+
            " AND main.delete_tbl.signature IS null"+
            " UNION ALL SELECT sets.*, local_sets.*, delete_tbl.signature"+
            " from main.local_sets, local_files_mapping" +
            " LEFT JOIN syncdb.sets ON (syncdb.sets.type=main.local_sets.type and syncdb.sets.signature=main.local_sets.signature)" +
            " LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=syncdb.sets.signature)"+
            " where main.local_files_mapping.file_id=?"+
            " and main.local_sets.type=?"+
            " and main.local_sets._id=main.local_files_mapping.set_id"+
            " and syncdb.sets._id IS null ";

    /**
     * Typed variant where a local set is matched to a synced set of the same type by name.
     */
    public static final String syncFileSetsTypeName = "select sets.*, local_sets.*, delete_tbl.signature"+
            " from syncdb.sets, syncdb.files_mapping" +
            " left join main.local_files_mapping on (main.local_files_mapping.file_id=syncdb.files_mapping.file_id)" +
            " left join main.local_sets on (main.local_sets.type=syncdb.sets.type and main.local_sets._id=main.local_files_mapping.set_id)" +
            " LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=syncdb.sets.signature)"+
            " where syncdb.files_mapping.file_id=?"+
            " and syncdb.files_mapping.set_id=syncdb.sets._id" +
            " and syncdb.sets.type=?"+
            " AND main.delete_tbl.signature IS null"+
            " UNION ALL SELECT sets.*, local_sets.*, delete_tbl.signature"+
            " from main.local_sets, local_files_mapping" +
            " LEFT JOIN syncdb.sets ON (syncdb.sets.type=main.local_sets.type and syncdb.sets.name=main.local_sets.name)" +
            " LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=syncdb.sets.signature)"+
            " where main.local_files_mapping.file_id=?"+
            " and main.local_sets.type=?"+
            " and main.local_sets._id=main.local_files_mapping.set_id"+
            " and syncdb.sets._id IS null ";

    /**
     * Eleven-column union by type and exact date: synced matches, then local ones with no synced
     * set of the same signature and type. Placeholders are type, date, type, date; with only
     * eleven columns generateFullSyncSetInfo reads just its first part.
     */
    public static final String syncSetWhereType = " SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, "
            +" s.end_date, s.attr, s.generation_id, s.__created_on from sets s "
            +" WHERE s.type=? AND s.date=? "
            +" UNION ALL "
            +" SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "
            +"ls.end_date, ls.attr, ls.generation_id, ls.__created_on from local_sets ls left join sets on (sets.signature=ls.signature AND sets.type=ls.type) "
            +"where ls.type=? AND ls.date=? AND sets._id IS null ";

    /**
     * Same shape as syncSetWhereType, matching by exact name and pairing local to synced sets by
     * name and type.
     */
    public static final String syncSetWhereTypeName = " SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, "
            +" s.end_date, s.attr, s.generation_id, s.__created_on from sets s "
            +" WHERE s.type=? AND s.name=? "
            +" UNION ALL "
            +" SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "
            +"ls.end_date, ls.attr, ls.generation_id, ls.__created_on from local_sets ls left join sets on (sets.name=ls.name AND sets.type=ls.type) "
            +"where ls.type=? AND ls.name=? AND sets._id IS null ";

	/**
	 * Latest set of a type strictly before a date from either source; placeholders are date, type,
	 * date, type, and ORDER BY has no id tie-break.
	 */
	static final String selectPrevSet = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "

    			+" FROM syncdb.sets s "
    			+"	LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "
    			+"	LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
    			+"	WHERE s.date < ? AND s.type=? AND d.signature IS null "

    			+" UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "

    			+" FROM main.local_sets ls "
    			+"	LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "
    			+"	LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
    			+"	WHERE ls.date < ? AND ls.type=? AND s._id is null "

    			+" ORDER BY s.date DESC LIMIT 1 ";

    /**
     * Adds an _id < ? bound to each branch; placeholders run date, type, id for each branch, and
     * sets on the same date resolve to the higher first-column id.
     */
    static final String selectPrevSetId = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "

    			+" FROM syncdb.sets s "
    			+"	LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "
    			+"	LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
    			+"	WHERE s.date < ? AND s.type=? AND s._id < ? AND d.signature IS null "

    			+" UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "

    			+" FROM main.local_sets ls "
    			+"	LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "
    			+"	LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
    			+"	WHERE ls.date < ? AND ls.type=? AND ls._id < ? AND s._id is null "

    			+" ORDER BY s.date DESC, s._id DESC LIMIT 1 ";

    /**
     * Both %s must be filled with String.format, the first with a files condition and the second
     * with a local_files condition; placeholders run date, type, id, the first condition's values,
     * then date, type, id and the second's values.
     */
    static final String selectPrevSetIdLike = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "

    			+" FROM syncdb.sets s "
    			+"	LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "
    			+"	LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
    			+"	WHERE s.date < ? AND s.type=? AND s._id < ? AND d.signature IS null "
    			+ " AND ifnull((select count(files_mapping.file_id) from files_mapping "
    			+ " LEFT JOIN files on (files_mapping.file_id=files._id)"
    			+ " WHERE set_id=s._id AND %s "
    			+ " ),0) > 0 "

    			+" UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "

    			+" FROM main.local_sets ls "
    			+"	LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "
    			+"	LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
    			+"	WHERE ls.date < ? AND ls.type=? AND ls._id < ? AND s._id is null "
    			+ " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "
    			+ " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "
    			+ " WHERE ls.signature=s.signature AND %s),0) > 0 "

    			+" ORDER BY s.date DESC, s._id DESC LIMIT 1 ";


    static final String selectNextSetIdLike = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "
    			+" FROM syncdb.sets s, delete_tbl d "
    			+"        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
    			+"        LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=s.signature)"
    			+"        WHERE s.date > ? AND s.type=? AND s._id > ? AND delete_tbl.signature IS null "
    			+" AND ifnull((select count(files_mapping.file_id) from files_mapping "
    			+ " LEFT JOIN files on (files_mapping.file_id=files._id)"
    			+ " WHERE set_id=s._id AND %s "
    			+ " ),0) > 0 "

    			+" UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "

    			+" FROM main.local_sets ls, delete_tbl d "
    			+"        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)"
    			+"        LEFT JOIN main.delete_tbl on (d.signature=ls.signature)"
    			+"        WHERE ls.date > ? AND ls.type=? AND ls._id < ? AND s._id is null "
    			+ " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "
    			+ " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "
    			+ " WHERE ls.signature=s.signature AND %s),0) > 0 "

    			+" ORDER BY s.date ASC, s._id DESC LIMIT 1 ";

    /**
     * %s slots take a files condition and then a local_files condition; placeholders run date,
     * type, the first condition's values, then date, type and the second's.
     */
    static final String selectNextSetLike = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "

    			+" FROM syncdb.sets s "
    			+"	LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "
    			+"	LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
    			+"	WHERE s.date > ? AND s.type=? AND d.signature IS null "
            + " AND ifnull((select count(files_mapping.file_id) from files_mapping "
            + " LEFT JOIN files on (files_mapping.file_id=files._id)"
            + " WHERE set_id=s._id AND %s "
            + " ),0) > 0 "

    			+" UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "

    			+" FROM main.local_sets ls "
    			+"	LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "
    			+"	LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
    			+"	WHERE ls.date > ? AND ls.type=? AND s._id is null "
            + " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "
            + " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "
            + " WHERE ls.signature=s.signature AND %s),0) > 0 "

    			+" ORDER BY s.date ASC, s._id ASC LIMIT 1 ";

    /**
     * Earlier-date mirror of selectNextSetLike, with the same %s and placeholder order.
     */
    static final String selectPrevSetLike = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "

    			+" FROM syncdb.sets s "
    			+"        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "
    			+"        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
    			+"        WHERE s.date < ? AND s.type=? AND d.signature IS null "
    			+ " AND ifnull((select count(files_mapping.file_id) from files_mapping "
    			+ " LEFT JOIN files on (files_mapping.file_id=files._id)"
    			+ " WHERE set_id=s._id AND %s "
    			+ " ),0) > 0 "

    			+" UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "

    			+" FROM main.local_sets ls "
    			+"        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "
    			+"        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
    			+"        WHERE ls.date < ? AND ls.type=? AND s._id is null "
    			+ " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "
    			+ " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "
    			+ " WHERE ls.signature=s.signature AND %s),0) > 0 "

    			+" ORDER BY s.date DESC, s._id DESC LIMIT 1 ";

    static final String selectPrevEventSetForSet = "SELECT DISTINCT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated "
                + "from (SELECT file_id from files_mapping where set_id=?) as stmp "
                + "LEFT JOIN syncdb.files_mapping sfm on (sfm.file_id=stmp.file_id) "
                + " LEFT JOIN syncdb.sets s on (s._id=sfm.set_id and s.type=1) "
                + " LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "
                + "WHERE s._id is not null "
                               +"       AND s.date < ? AND s.type=1 "
                +" UNION ALL "
                + " SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated "
                + " FROM (SELECT file_id from local_files_mapping where set_id=?) as ltmp LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=ltmp.file_id) "
                + " LEFT JOIN main.local_sets ls on (s._id=lfm.set_id and s.type=1) "
                + " LEFT JOIN syncdb.sets s on (s.type=1"
                +" AND ls.signature=s.signature) WHERE ls._id is not null AND s._id is null "
                +"       AND ls.date < ? AND ls.type=1 "
                +" ORDER BY s.date DESC, s._id DESC LIMIT 1";

    private static final String setQuery = "SELECT "
            + "set._id, set.type, set.name, set.flags, set.date, set.start_date, set.end_date  "
            + "set.attr, set.generation_id, set.__created_on, set.updated "
            + "fm.set_id, fm.file_id, f.flags "
            + " FROM local_sets set, local_files_mapping fm, local_files f "
            + " WHERE set._id = fm.set_id AND ? AND "
            + "fm.file_id=f._id AND f.flags & 4 > 0 "
            + " order by set.date ?";

    /**
     * Nine distinct single-bit masks from 0x1 to 0x100, so several can be ORed into one flags
     * value, e.g. CAN_MODIFY | CAN_SHARE is 0x22, and tested with a bitwise AND.
     */
    public static int CAN_DELETE_SET = 0x1;
	public static int CAN_MODIFY = 0x2;
	public static int CAN_REORDER = 0x4;
	public static int CAN_DELETE_TO_TRASH = 0x8;
	public static int CAN_SPLIT = 0x10;
	public static int CAN_SHARE = 0x20;
	public static int IS_SHARED = 0x40;
	public static int CAN_RENAME = 0x80;
	public static int REVERSE_SEQUENCE = 0x100;

    /**
     * Collects type-1 local sets from getSetsCursor, newest first, mapping each row by column name
     * with generateSetInfo. A fromDate of 0 lists all of them; otherwise only those dated in
     * [startDate, endDate) are listed. A null cursor gives an empty list, while an SQLiteException
     * from the query is not caught here.
     */
    @Override
    public List<SetInfo> getSets(long startDate, long endDate, int sorting) {
        Cursor c = getSetsCursor(startDate, endDate, sorting);
        List<SetInfo> list = new ArrayList<SetInfo>();
        if (c != null) {
            while (c.moveToNext()) {
                SetInfo setInfo = generateSetInfo(c);
                list.add(setInfo);
            }
            // The cursor is closed here because getSetsCursor hands it to the caller open.
            c.close();
        }
        return list;
    }

    /**
     * Table name used by getSetsCursor and mark; the literal queries in this class name local_sets
     * directly, so changing this value does not change them.
     */
    @Override
    protected String getTableName() {
        return "local_sets";
    }


/**
 * Set lookup and navigation queries for local and synchronised sets.
 */




    @Override
    public SetInfo getSet(long setId) {
        // Loads one local set by _id through generateFullSetInfo, returning null when the id is
        // absent or SQLite throws. The early returns inside try still pass through finally, so the
        // cursor is closed on every path.
        Cursor c = null;
        SetInfo s = null;
        try {
            // SELECT * relies on local_sets' column order matching the positions
            // generateFullSetInfo reads.
            c = getMyReadDB().rawQuery("SELECT * from local_sets WHERE _id=?", new String[]{String.valueOf(setId)});
            if (c == null){
                return s;
            }
            if (c.getCount() == 0){
                return s;
            }
            c.moveToNext();
            s = generateFullSetInfo(c);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }finally {
            if(c != null){
                c.close();
            }
        }
        return s;
    }

    //from local
    @Override
    public SetInfo getSet(int type, long date) {
        // Local set by type and exact date; with several matches the first row returned wins and,
        // without ORDER BY, which one that is is not fixed.
        Cursor c = null;
        SetInfo s = null;
        try {
            c = getMyReadDB().rawQuery("SELECT * from local_sets WHERE type=? AND date=? ",
                    new String[]{String.valueOf(type), String.valueOf(date)});
            if (c == null){
                return s;
            }
            if (c.getCount() == 0){
                return s;
            }
            if (c.moveToNext()){
                s = generateFullSetInfo(c);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }finally {
            if(c != null){
                c.close();
            }
        }
        return s;
    }


    /**
     * Shared single-row helper: runs the query, maps only the first row with generateFullSetInfo,
     * and closes the cursor in finally. It returns null for no rows or an SQLiteException. Queries
     * passed in must put a local set's first eleven columns at positions 0 to 10, and because only
     * the first row is read, callers add ORDER BY with LIMIT 1 to choose it.
     */
    private SetInfo doQueryFullSet(String query, String[] args) {
        Cursor c = null;
        SetInfo s = null;
        try {
            c = getMyReadDB().rawQuery(query, args);
            if (c == null) {
                return s;
            }
            if (c.getCount() == 0) {
                return s;
            }
            if (c.moveToNext()){
                s = generateFullSetInfo(c);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }finally {
            if (c != null) {
                c.close();
            }
        }
        return s;
    }

    @Override
    public SetInfo getSet(int type, String name) {

        // Exact equality on name, unlike the LIKE match in getFilteredSets; a null name makes
        // rawQuery throw IllegalArgumentException when binding, which doQueryFullSet does not
        // catch.
        return doQueryFullSet("SELECT * from local_sets WHERE type=? AND name=? ",
                new String[]{String.valueOf(type), name});
    }

    @Override
    public SetInfo getLocalSet(String signature) {
        String s = "getLocalSet: " + signature;

        // Searches local_sets only; getSyncSet(String) looks in both sources for the same
        // signature.
        return doQueryFullSet("SELECT * from local_sets WHERE signature=?",
                new String[]{signature});
    }

    @Override
    public SetInfo getNextSet(long date, int type) {
        // Strictly later date, so a set at exactly date is skipped; equal later dates resolve to
        // the lowest _id, so from date 100 sets (150, id 9) and (150, id 4) give id 4.
        return doQueryFullSet("SELECT * from local_sets WHERE date > ? AND type=?  order by date ASC  , _id ASC LIMIT 1 ",
                new String[]{String.valueOf(date), String.valueOf(type)});
    }

    @Override
    public SetInfo getNextSet(long date, int type, String[] cols, String[] filter) {
        // A null cols or filter falls back to the unfiltered query instead of matching everything.
        if(cols == null || filter == null){
            return getNextSet(date, type);
        }
        StringBuilder col = new StringBuilder(32);
        String s = "getNextSet: type=" + type + " cols: " + Arrays.toString(cols) + " filter " + Arrays.toString(filter);

        // Builds one LIKE test per column joined by AND, e.g. cols {a, b} gives "local_files.a
        // LIKE  ?  AND local_files.b LIKE  ? ". Column names go into the SQL text unbound, so they
        // must be real local_files columns. An empty cols array leaves %s empty, the SQL fails to
        // compile, and doQueryFullSet turns that SQLiteException into null.
        for(int i=0;i<cols.length;i++){
            if(i > 0){
                col.append(" AND ");
            }
            col.append("local_files").append(".").append(cols[i]).append(" LIKE ").append(" ? ");
        }

        // Argument order follows the placeholders: date, type, then one pattern per column, so
        // filter needs exactly cols.length entries in the same order; date 100, type 2 and filter
        // {x%, %y} give {100, 2, x%, %y}.
        String[] arg = new String[cols.length + 2];
        int pos = 0;
        String[] temp = new String[]{
                String.valueOf(date), String.valueOf(type)
        };
        // arrayCopy's return value is used as the next write position, so temp fills slots 0 and 1
        // and filter starts at slot 2.
        pos = arrayCopy(arg, pos, temp);
        arrayCopy(arg, pos, filter);

        // The count subquery passes a set when at least one of its mapped files satisfies every
        // pattern at once, not when each pattern is met by some different file.
        return doQueryFullSet(String.format(
                "SELECT * from local_sets WHERE date > ? AND type=?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date ASC  , _id ASC LIMIT 1 ",
                col.toString()),
                arg);
    }

    @Override
    public SetInfo getPrevSet(long date, int type) {
        // Mirror of getNextSet(long, int): strictly earlier date, latest first, and equal dates
        // resolve to the highest _id.
        return doQueryFullSet("SELECT * from local_sets WHERE date < ? AND type=?  order by date DESC  , _id DESC LIMIT 1 ",
                new String[]{String.valueOf(date), String.valueOf(type)});
    }

    @Override
    public SetInfo getPrevSet(long date, int type, String[] cols, String[] filter) {
        if(cols == null || filter == null){
            return getPrevSet(date, type);
        }

        // Same condition and argument building as the later-date filtered form; only the date
        // comparison and the ordering flip.
        StringBuilder col = new StringBuilder(32);
        String s = "getPrevSet: type=" + type + " cols: " + Arrays.toString(cols) + " filter " + Arrays.toString(filter);

        for(int i=0;i<cols.length;i++){
            if(i > 0){
                col.append(" AND ");
            }
            col.append("local_files").append(".").append(cols[i]).append(" LIKE ").append(" ? ");
        }
        String[] arg = new String[cols.length + 2];
        int pos = 0;
        String[] temp = new String[]{
                String.valueOf(date), String.valueOf(type)
        };
        pos = arrayCopy(arg, pos, temp);
        arrayCopy(arg, pos, filter);

        return doQueryFullSet(String.format(
                "SELECT * from local_sets WHERE date < ? AND type=?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date DESC  , _id DESC LIMIT 1 ",
                col.toString()),
                arg);
    }

    @Override
    public SetInfo getNextSet(long setId, long date, int type) {
        // Requires both a later date and a larger _id than setId; from date 100 and id 7, a set at
        // 120 with id 5 is skipped and one at 130 with id 8 is returned.
        return doQueryFullSet("SELECT * from local_sets WHERE date > ? AND type=?  AND _id > ?  order by date ASC  , _id ASC LIMIT 1 ",
                new String[]{String.valueOf(date), String.valueOf(type), String.valueOf(setId)});
    }

    @Override
    public SetInfo getNextSet(long setId, long date, int type, String[] cols, String[] filter) {
        if(cols == null || filter == null){
            return getNextSet(setId, date, type);
        }

        StringBuilder col = new StringBuilder(32);
        String s = "getNextSet: setId " + setId + " type=" + type + " cols: " + Arrays.toString(cols) + " filter " + Arrays.toString(filter);

        for(int i=0;i<cols.length;i++){
            if(i > 0){
                col.append(" AND ");
            }
            col.append("local_files").append(".").append(cols[i]).append(" LIKE ").append(" ? ");
        }
        // date, type and set id come before the filter values
        String[] arg = new String[cols.length + 3];
        int pos = 0;
        String[] temp = new String[]{
                String.valueOf(date), String.valueOf(type), String.valueOf(setId)
        };
        pos = arrayCopy(arg, pos, temp);
        arrayCopy(arg, pos, filter);

        // Placeholders run date, type, the _id bound, then the patterns, matching the array filled
        // above.
        return doQueryFullSet(String.format(
                "SELECT * from local_sets WHERE date > ? AND type=?  AND _id > ?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date ASC  , _id ASC LIMIT 1 ",
                col.toString()),
                arg);
    }

    @Override
    public SetInfo getPrevSet(long setId, long date, int type) {

        // Requires an earlier date and a smaller _id than setId, latest first.
        return doQueryFullSet("SELECT * from local_sets WHERE date < ? AND type=?  AND _id < ?  order by date DESC  , _id DESC LIMIT 1 ",
                new String[]{String.valueOf(date), String.valueOf(type), String.valueOf(setId)});
    }

    @Override
    public SetInfo getPrevSetForSet(long setId, long filterSetId, long date, int type) {
        // Binds filterSetId and date: the inner select gathers filterSetId's file ids from
        // local_files_mapping, the joins reach every type-1 local set mapped to any of them, and
        // the date test keeps those strictly before date. Rows come newest first and only the
        // first is read, giving the closest earlier type-1 set; filterSetId itself qualifies when
        // it is type 1 and dated before date.
        return doQueryFullSet(" SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, ls.updated FROM (SELECT file_id from local_files_mapping where set_id=?) as tmp LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=tmp.file_id)  LEFT JOIN main.local_sets ls on (ls._id=lfm.set_id and ls.type=1)  where ls._id is not null        AND ls.date < ? AND ls.type=1  ORDER BY ls.date DESC, ls._id DESC ",
                new String[]{String.valueOf(filterSetId), String.valueOf(date)});
    }

    @Override
    public SetInfo getNextSetForSet(long setId, long filterSetId, long date, int type) {
        // Later-date mirror of getPrevSetForSet: type-1 local sets sharing a file with
        // filterSetId, dated after date, earliest first.
        return doQueryFullSet(" SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, ls.updated FROM (SELECT file_id from local_files_mapping where set_id=?) as tmp LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=tmp.file_id)  LEFT JOIN main.local_sets ls on (ls._id=lfm.set_id and ls.type=1)  where ls._id is not null        AND ls.date > ? AND ls.type=1   ORDER BY ls.date ASC, ls._id ASC ",
                new String[]{String.valueOf(filterSetId), String.valueOf(date)});
    }

    @Override
    public SetInfo getPrevSet(long setId, long date, int type, String[] cols, String[] filter) {
        if(cols == null || filter == null){
            return getPrevSet(setId, date, type);
        }

        StringBuilder col = new StringBuilder(32);
        String s = "getPrevSet: setId " + setId + " type=" + type + " cols: " + Arrays.toString(cols) + " filter " + Arrays.toString(filter);

        for(int i=0;i<cols.length;i++){
            if(i > 0){
                col.append(" AND ");
            }
            col.append("local_files").append(".").append(cols[i]).append(" LIKE ").append(" ? ");
        }
        // date, type and set id come before the filter values
        String[] arg = new String[cols.length + 3];
        int pos = 0;
        String[] temp = new String[]{
                String.valueOf(date), String.valueOf(type), String.valueOf(setId)
        };
        pos = arrayCopy(arg, pos, temp);
        arrayCopy(arg, pos, filter);

        // Same placeholder order as the later-date filtered form: date, type, id, then the
        // patterns.
        return doQueryFullSet(String.format(
                "SELECT * from local_sets WHERE date < ? AND type=?  AND _id < ?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date DESC  , _id DESC LIMIT 1 ",
                col.toString()),
                arg);
    }


    @Override
    public SetInfo getNextSyncSet(long setId, long date, int type) {
        // Next set from either source after date whose id exceeds setId, with synced rows
        // comparing s._id and local-only rows comparing ls._id against the same bound id. Six
        // arguments give date, type and setId for each branch. s._id DESC makes sets on the same
        // date resolve to the larger id, and delete_tbl filters only the synced branch. The row is
        // mapped by generateIntegratedSetInfo.
        return doQueryIntegratedSet("SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.date > ? AND s.type=? AND s._id > ? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.date > ? AND ls.type=? AND ls._id > ? AND s._id is null   ORDER BY s.date ASC, s._id DESC LIMIT 1 ",
                new String[]{String.valueOf(date), String.valueOf(type), String.valueOf(setId),String.valueOf(date), String.valueOf(type), String.valueOf(setId)});
    }

    @Override
    public SetInfo getNextSyncSet(long setId, long date, int type, String[] cols, String[] filter) {
        if(cols == null || filter == null){
            return getNextSyncSet(setId, date, type);
        }

        StringBuilder files = new StringBuilder(32);
        StringBuilder local_files = new StringBuilder(32);
        // Two parallel conditions are built from the same columns: one on files for the synced
        // branch and one on local_files for the local branch.
        for(int i=0;i<cols.length;i++){
            if(i > 0){
                files.append(" AND ");
                local_files.append(" AND ");
            }
            files.append("files").append(".").append(cols[i]).append(" LIKE ").append(" ? ");
            local_files.append("local_files").append(".").append(cols[i]).append(" LIKE ").append(" ? ");
        }
        // date, type and set id, then the filter values, once for each branch
        String[] arg = new String[3 + 3 + cols.length * 2];
        int pos = 0;
        String[] temp = new String[]{
                String.valueOf(date), String.valueOf(type), String.valueOf(setId)
        };
        // With two columns the array has ten slots: date, type, id and two patterns, then the same
        // five again, matching the two %s conditions in order.
        pos = arrayCopy(arg, pos, temp);
        pos = arrayCopy(arg, pos, filter);
        pos = arrayCopy(arg, pos, temp);
        arrayCopy(arg, pos, filter);

        // The local subquery tests the local set's own files through
        // local_files_mapping.set_id=ls._id, while the synced one goes through
        // files_mapping.set_id=s._id.
        return doQueryIntegratedSet(String.format("SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.date > ? AND s.type=? AND s._id > ? AND d.signature IS null  AND ifnull((select count(files_mapping.file_id) from files_mapping  LEFT JOIN files on (files_mapping.file_id=files._id) WHERE set_id=s._id AND %s  ),0) > 0  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.date > ? AND ls.type=? AND ls._id > ? AND s._id is null   AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping  LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id)  WHERE local_files_mapping.set_id=ls._id AND %s),0) > 0  ORDER BY s.date ASC, s._id DESC LIMIT 1 ",
                files.toString(), local_files.toString()),
                arg);
    }

    @Override
    public SetInfo getNextSyncSetForSet(long setId, long filterSetId, long date, int type) {
        // Earliest type-1 set, synced or local-only, that shares a file with filterSetId and is
        // dated after date. The synced branch takes filterSetId's files from files_mapping, the
        // local branch from local_files_mapping. Each branch is DISTINCT on its own, and ORDER BY
        // s.date ASC, s._id ASC with LIMIT 1 picks the earliest over both; filterSetId and date
        // are bound once per branch.
        String _id = String.valueOf(filterSetId);
        String _date = String.valueOf(date);
        return doQueryIntegratedSet(
                "SELECT DISTINCT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated from (SELECT file_id from files_mapping where set_id=?) as stmp LEFT JOIN syncdb.files_mapping sfm on (sfm.file_id=stmp.file_id)  LEFT JOIN syncdb.sets s on (s._id=sfm.set_id and s.type=1)  LEFT JOIN main.local_sets ls on (ls.signature=s.signature) WHERE s._id is not null        AND s.date > ? AND s.type=1  UNION ALL  SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated FROM (SELECT file_id from local_files_mapping where set_id=?) as ltmp LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=ltmp.file_id)  LEFT JOIN main.local_sets ls on (ls._id=lfm.set_id and ls.type=1)  LEFT JOIN syncdb.sets s on (ls.signature=s.signature) WHERE ls._id is not null AND s._id is null        AND ls.date > ? AND ls.type=1  ORDER BY s.date ASC, s._id ASC LIMIT 1",
                new String[]{_id, _date, _id, _date});
    }

    @Override
    public SetInfo getPrevSyncSetForSet(long setId, long filterSetId, long date, int type) {
        // Earlier-date mirror of getNextSyncSetForSet; here the synced branch joins local sets on
        // both type and signature, and ordering is newest first with the higher id breaking ties.
        String _id = String.valueOf(filterSetId);
        String _date = String.valueOf(date);
        return doQueryIntegratedSet(
                "SELECT DISTINCT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated from (SELECT file_id from files_mapping where set_id=?) as stmp LEFT JOIN syncdb.files_mapping sfm on (sfm.file_id=stmp.file_id)  LEFT JOIN syncdb.sets s on (s._id=sfm.set_id and s.type=1)  LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) WHERE s._id is not null        AND s.date < ? AND s.type=1  UNION ALL  SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated FROM (SELECT file_id from local_files_mapping where set_id=?) as ltmp LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=ltmp.file_id)  LEFT JOIN main.local_sets ls on (ls._id=lfm.set_id and ls.type=1)  LEFT JOIN syncdb.sets s on (s.type=1 AND ls.signature=s.signature) WHERE ls._id is not null AND s._id is null        AND ls.date < ? AND ls.type=1  ORDER BY s.date DESC, s._id DESC LIMIT 1",
                new String[]{_id, _date, _id, _date});
    }



    @Override
    public SetInfo getPrevSyncSet(final long setId, final long date, final int type) {
        // Latest set from either source before date with an id below setId, using s._id for synced
        // rows and ls._id for local-only rows; sets on the same date resolve to the larger id. Six
        // arguments give date, type and setId per branch.
        return doQueryIntegratedSet("SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "
                + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "
                + " FROM syncdb.sets s "
                + "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
                + "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                + "       WHERE s.date < ? AND s.type=? AND s._id < ? AND d.signature IS null"
                + " UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "
                + " ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, "
                + " s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "
                + " FROM main.local_sets ls "
                + "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)"
                + "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
                + "       WHERE ls.date < ? AND ls.type=? AND ls._id < ? AND s._id is null "
                + "  ORDER BY s.date DESC, s._id DESC LIMIT 1 ",
                new String[] {
                        String.valueOf(date), String.valueOf(type), String.valueOf(setId),
                        String.valueOf(date), String.valueOf(type), String.valueOf(setId)
        });
    }

    @Override
    public SetInfo getPrevSyncSet(final long setId, final long date, final int type, String[] cols, String[] filter) {
        if (cols == null || filter == null) {
            return getPrevSyncSet(setId, date, type);
        } else {
            StringBuilder files = new StringBuilder(32);
            StringBuilder local_files = new StringBuilder(32);
            for (int i = 0; i < cols.length; i++) {
                if (i > 0) {
                    files.append(" AND ");
                    local_files.append(" AND ");
                }
                files.append("files.");
                files.append(cols[i]);
                files.append(" LIKE ");
                files.append(" ? ");
                local_files.append("local_files.");
                local_files.append(cols[i]);
                local_files.append(" LIKE ");
                local_files.append(" ? ");
            }
            // build array [date] [type] [setId] [filter] [date] [type] [setId] [filter]
            String[] args = new String[3 + 3 + cols.length * 2];
            String[] tmp = new String[] {
                    String.valueOf(date), String.valueOf(type), String.valueOf(setId)
            };
            int k = 0;
            k = arrayCopy(args, k, tmp);
            k = arrayCopy(args, k, filter);
            k = arrayCopy(args, k, tmp);
            arrayCopy(args, k, filter);
            // The two %s are filled in order: the files condition for the synced branch, then the
            // local_files condition.
            return doQueryIntegratedSet(String.format("SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "
                            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "
                            + " FROM syncdb.sets s "
                            + "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
                            + "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                            + "       WHERE s.date < ? AND s.type=? AND s._id < ? AND d.signature IS null "
                            + " AND ifnull((select count(files_mapping.file_id) from files_mapping "
                            + " LEFT JOIN files on (files_mapping.file_id=files._id) WHERE set_id=s._id AND %s"
                            + " ),0) > 0 "
                            + " UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "
                            + " ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, "
                            + " s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "
                            + " FROM main.local_sets ls "
                            + "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)"
                            + "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
                            + "       WHERE ls.date < ? AND ls.type=? AND ls._id < ? AND s._id is null "
                            + " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "
                            + " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "
                            + " WHERE local_files_mapping.set_id=ls._id AND %s),0) > 0 "
                            + " ORDER BY s.date DESC, s._id DESC LIMIT 1 ",
                            files.toString(), local_files.toString()),
                    args);
        }
    }

    /**
     * Single-row helper for the 24-column union queries: maps the first row with
     * generateIntegratedSetInfo, which merges local columns into synced sets. The SetInfo is built
     * before finally closes the cursor, and null comes back for no rows or an SQLiteException.
     */
    private SetInfo doQueryIntegratedSet(final String sql, final String[] selectArgs) {
        SetInfo ret = null;
        Cursor c = null;
        try {
            c = getMyReadDB().rawQuery(sql, selectArgs);
            if (c == null)
                return ret;
            if (c.getCount() == 0) {
                return ret;
            }
            if (c.moveToNext()) {
                return generateIntegratedSetInfo(c);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Single-row helper for rows shaped as a synced set followed by a local set, mapped by
     * generateFullSyncSetInfo. Unlike the other helpers, it logs an SQLiteException through Log.e
     * with its message instead of printing a stack trace, then returns null.
     */
    private SetInfo doQueryFullSyncSet(final String sql, final String[] selectArgs) {
        SetInfo ret = null;
        Cursor c = null;
        try {
            c = getMyReadDB().rawQuery(sql, selectArgs);
            if (c == null)
                return ret;
            if (c.getCount() == 0) {
                return ret;
            }
            if (c.moveToNext()) {
                return generateFullSyncSetInfo(c);
            }
        } catch (SQLiteException e) {
            Log.e("SqlSetsDao", "Sync set not available: "+e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    @Override
    public SetInfo getNextSyncSet(final long date, final int type) {
        // Earliest set from either source after date; with only s.date in ORDER BY, two sets on
        // the same later date can come back in either order, while the id-taking overload adds a
        // tie-break.
        return doQueryIntegratedSet("SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "
                + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "
                + " FROM syncdb.sets s "
                + "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
                + "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                + "       WHERE s.date > ? AND s.type=? AND d.signature IS null"
                + " UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "
                + " ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, "
                + " s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "
                + " FROM main.local_sets ls "
                + "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)"
                + "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
                + "       WHERE ls.date > ? AND ls.type=? AND s._id is null "
                + " ORDER BY s.date ASC LIMIT 1 ",
                new String[] {
                        String.valueOf(date), String.valueOf(type),
                        String.valueOf(date), String.valueOf(type)
                });
    }

    @Override
    public SetInfo getNextSyncSet(final long date, final int type, String[] cols, String[] filter) {
        if (cols == null || filter == null) {
            return getNextSyncSet(date, type);
        } else {
            StringBuilder files = new StringBuilder(32);
            StringBuilder local_files = new StringBuilder(32);
            String debugMsg = "getNextSyncSet: type=" + type + " date " + date + " cols: "
                    + Arrays.toString(cols) + " filter " + Arrays.toString(filter);
            for (int i = 0; i < cols.length; i++) {
                if (i > 0) {
                    files.append(" AND ");
                    local_files.append(" AND ");
                }
                files.append("files.");
                files.append(cols[i]);
                files.append(" LIKE ");
                files.append(" ? ");
                local_files.append("local_files.");
                local_files.append(cols[i]);
                local_files.append(" LIKE ");
                local_files.append(" ? ");
            }
            // build arguments, starting with [date][type] and using 'filter' twice
            String[] args = new String[2 + 2 + cols.length * 2];
            String[] tmp = new String[] {
                    String.valueOf(date), String.valueOf(type)
            };
            int k = 0;
            // With two columns the eight slots are date, type, p1, p2, date, type, p1, p2.
            k = arrayCopy(args, k, tmp);
            k = arrayCopy(args, k, filter);
            k = arrayCopy(args, k, tmp);
            arrayCopy(args, k, filter);

            // Both branches must have at least one file matching every pattern: synced sets
            // through files_mapping and files, local-only sets through their own
            // local_files_mapping rows. Ties on date resolve to the lowest s._id.
            return doQueryIntegratedSet(String.format("SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "
                            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "
                            + " FROM syncdb.sets s "
                            + "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
                            + "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                            + "       WHERE s.date > ? AND s.type=? AND d.signature IS null "
                            + " AND ifnull((select count(files_mapping.file_id) from files_mapping "
                            + " LEFT JOIN files on (files_mapping.file_id=files._id) WHERE set_id=s._id AND %s"
                            + " ),0) > 0 "
                            + " UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "
                            + " ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, "
                            + " s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "
                            + " FROM main.local_sets ls "
                            + "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)"
                            + "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
                            + "       WHERE ls.date > ? AND ls.type=? AND s._id is null "
                            + " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "
                            + " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "
                            + " WHERE local_files_mapping.set_id=ls._id AND %s),0) > 0 "
                            + " ORDER BY s.date ASC, s._id ASC LIMIT 1 ",
                            files.toString(), local_files.toString()),
                    args);
        }
    }

    @Override
    public SetInfo getPrevSyncSet(final long date, final int type) {
        // Latest set from either source before date, newest first, with no id tie-break in ORDER
        // BY.
        return doQueryIntegratedSet("SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "
                + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "
                + " FROM syncdb.sets s "
                + "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
                + "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                + "       WHERE s.date < ? AND s.type=? AND d.signature IS null"
                + " UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "
                + " ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, "
                + " s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "
                + " FROM main.local_sets ls "
                + "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)"
                + "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
                + "       WHERE ls.date < ? AND ls.type=? AND s._id is null "
                + "  ORDER BY s.date DESC LIMIT 1 ",
                new String[] {
                        String.valueOf(date), String.valueOf(type),
                        String.valueOf(date), String.valueOf(type)
                });
    }

    @Override
    public SetInfo getPrevSyncSet(final long date, final int type, String[] cols, String[] filter) {
        if (cols == null || filter == null) {
            return getPrevSyncSet(date, type);
        } else {
            StringBuilder files = new StringBuilder(32);
            StringBuilder local_files = new StringBuilder(32);
            String debugMsg = "getPrevSyncSet: type=" + type + " date " + date + " cols: "
                    + Arrays.toString(cols) + " filter " + Arrays.toString(filter);
            for (int i = 0; i < cols.length; i++) {
                if (i > 0) {
                    files.append(" AND ");
                    local_files.append(" AND ");
                }
                files.append("files.");
                files.append(cols[i]);
                files.append(" LIKE ");
                files.append(" ? ");
                local_files.append("local_files.");
                local_files.append(cols[i]);
                local_files.append(" LIKE ");
                local_files.append(" ? ");
            }
            // build array [date] [type] [filter] [date] [type] [filter]
            String[] args = new String[2 + 2 + cols.length * 2];
            String[] tmp = new String[] {
                    String.valueOf(date), String.valueOf(type)
            };
            int k = 0;
            k = arrayCopy(args, k, tmp);
            k = arrayCopy(args, k, filter);
            k = arrayCopy(args, k, tmp);
            arrayCopy(args, k, filter);
            // Sets on the same date resolve to the higher s._id here, while the unfiltered form
            // orders by date only.
            return doQueryIntegratedSet(String.format(
                    "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "
                            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "
                            + " FROM syncdb.sets s "
                            + "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
                            + "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                            + "       WHERE s.date < ? AND s.type=? AND d.signature IS null "
                            + " AND ifnull((select count(files_mapping.file_id) from files_mapping "
                            + " LEFT JOIN files on (files_mapping.file_id=files._id) WHERE set_id=s._id AND %s"
                            + " ),0) > 0 "
                            + " UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "
                            + " ls.end_date, ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, "
                            + " s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "
                            + " FROM main.local_sets ls "
                            + "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)"
                            + "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
                            + "       WHERE ls.date < ? AND ls.type=? AND s._id is null "
                            + " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "
                            + " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "
                            + " WHERE local_files_mapping.set_id=ls._id AND %s),0) > 0 "
                            + " ORDER BY s.date DESC, s._id DESC LIMIT 1 ",
                            files.toString(), local_files.toString()),
                    args);
        }
    }

    @Override
    public int getSetCount(long setId) {
        // Returns the number of file mappings of a set, choosing files_mapping or
        // local_files_mapping by the id range, or 0 when the cursor is null or SQLite throws.
        int ret = 0;
        Cursor c = null;
        try {
            // ids from 2000000 up belong to synced sets, lower ones to local sets
            if (setId >= 2000000L) {
                c = getMyReadDB().rawQuery("SELECT COUNT(1) from files_mapping "
                + " WHERE set_id=?", new String[] {
                        String.valueOf(setId) } );
            } else {
                c = getMyReadDB().rawQuery("SELECT COUNT(1) from local_files_mapping"
                + " WHERE set_id=?", new String[] {
                        String.valueOf(setId) } );
            }
            if (c == null)
                return ret;
            // COUNT yields one row even for an unknown id, so such an id gives 0 rather than an
            // error.
            if (c.moveToNext()) {
                return c.getInt(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    @Override
    public int containedIn(int setType, long fileId) {
        // Counts local_files_mapping rows linking the file to local sets of setType; a file in
        // three such sets gives 3, and synced sets are not counted.
        int ret = 0;
        Cursor c = null;
        try {
            c = getMyReadDB().rawQuery("SELECT COUNT(*) "
                            + " FROM local_files_mapping fm, local_sets s "
                            + " WHERE file_id=? AND fm.set_id=s._id AND s.type in (?) ",
                    new String[] {
                            String.valueOf(fileId), String.valueOf(setType) } );
            if (c == null)
                return ret;
            if (c.moveToNext()) {
                return c.getInt(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    @Override
    public int containedIn(int[] setType, long fileId) {
        // Same count over several types, e.g. {1, 5} becomes "s.type in (1,5)"; the values are
        // ints, so nothing but digits and minus signs reach the text. An empty array gives "in
        // ()", which SQLite accepts as an empty list, so the count is 0.
        int ret = 0;
        Cursor c = null;
        try {
            // set types are ints, so the list goes into the query as it is
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < setType.length; i++) {
                if (i > 0)
                    builder.append(",");
                builder.append(String.valueOf(setType[i]));
            }
            c = getMyReadDB().rawQuery("SELECT COUNT(*) "
                            + " FROM local_files_mapping fm, local_sets s "
                            + " WHERE file_id=? AND fm.set_id=s._id AND s.type in (" + builder.toString() + ") ",
                    new String[] {
                            String.valueOf(fileId) } );
            if (c == null)
                return ret;
            if (c.moveToNext()) {
                return c.getInt(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    @Override
    public long containsSet(final long id) {
        // Returns the generation_id of the local set with this id when the row exists, and -1 when
        // there is no such row or SQLite throws.
        long ret = -1L;
        Cursor c = null;
        try {
            c = getMyReadDB().rawQuery("select _id,generation_id from local_sets "
                    + "where _id=?", new String[] { String.valueOf(id) } );
            if (c == null)
                return ret;
            if (c.getCount() == 0)
                return ret;
            c.moveToFirst();
            return c.getLong(1);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    @Override
    public String getAttr(long id) {
        // Reads the attr column of one local set by name; null when the id is absent, the column
        // is NULL, or SQLite throws.
        String ret = null;
        Cursor c = null;
        try {
            String queryMsg = "getAttr: SELECT _id, attr from local_sets "
                + "WHERE _id=? " + id;
            c = getMyReadDB().rawQuery("SELECT _id, attr from local_sets "
                    + "WHERE _id=?", new String[]{ String.valueOf(id) } );
            if (c == null)
                return ret;
            if (c.getCount() == 0)
                return ret;
            c.moveToNext();
            ret = c.getString(c.getColumnIndex("attr"));
            String foundMsg = "getAttr: found attr(" + c.getColumnIndex("attr") + "): "
                + ret;
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        String resultMsg = "attr = " + ret;
        return ret;
    }


/**
 * @see ISetsDao
 */

    /**
     * Execute SQL query and fill <code>SetInfo</code> objects with the rows
     * of the query results.
     *
     * @param query - valid SQL query<br>
	 * @param args - optional, can be null, arguments for the SQL query
	 *
     * @return - List&lt;SetInfo&gt; of retrieved SetInfo objects, empty on failure
     */
	public List<SetInfo> doQueryFullSetList ( String query , String[] args ) {

        Cursor c = null;
        ArrayList<SetInfo> retl = new ArrayList<SetInfo>();

        try {
            c = getMyReadDB().rawQuery( query, args );

             // Early returns still reach finally, so the cursor is closed on every path, and a
             // null or empty result gives the same empty list.
             if ( null == c ) return retl;
             if ( 0 == c.getCount() ) return retl;
            while ( c.moveToNext() ) {

                // Each row is mapped by position, so the query must place the eleven local set
                // columns first, as the callers here do with SELECT * on local_sets or an explicit
                // column list.
                SetInfo si = generateFullSetInfo( c );

                retl.add(si);

            }

            return retl;

        } catch ( SQLiteException e ) {
		     e.printStackTrace();
		} finally {
		    if ( null != c ) c.close();
        }

        return retl;

    }

    /**
     * Execute SQL query and fill <code>SetInfo</code> objects with the rows
     * of the query results, using the synchronization set layout.
     *
     * @param query - valid SQL query<br>
     * @param args - optional, can be null, arguments for the SQL query
     *
     * @return - List&lt;SetInfo&gt; of retrieved SetInfo objects, empty on failure
     */
    public List<SetInfo> doQueryFullSyncSetList ( String query , String[] args ) {

        // List form of doQueryFullSyncSet; errors are printed and an empty list is returned.
        Cursor c = null;
        ArrayList<SetInfo> retl = new ArrayList<SetInfo>();

        try {
            c = getMyReadDB().rawQuery( query, args );

             if ( null == c ) return retl;
             if ( 0 == c.getCount() ) return retl;
            while ( c.moveToNext() ) {

                // generateFullSyncSetInfo picks the synced or local half of each row on its own,
                // so one list can mix synced sets and local-only sets.
                SetInfo si = generateFullSyncSetInfo( c );

                retl.add(si);

            }

            return retl;

        } catch ( SQLiteException e ) {
            e.printStackTrace();
        } finally {
            if ( null != c ) c.close();
        }

        return retl;

    }

    /**
     * Retrieves the SetInfo objects from the local database
     * with the given type, ordered by date.<br>
     *
     * @param type     - An object type to be retrieved
     * @param sorting  - sort order
     *
     * @return List&lt;SetInfo&gt; new list of retrieved set objects
     */
    @Override
    public List<SetInfo> getSetsByType ( long type, int sorting  ) {

		String dbgString = "getSetsByType: type="+type;

        // getSortingTypeStr turns sorting 0 into " ASC " and any other value into " DESC ", so
        // sorting 1 yields "... order by date DESC ".
        return doQueryFullSetList ( "SELECT * from local_sets" +
                        " WHERE type=?" +
                                " order by " + "date" + getSortingTypeStr( sorting ),
                                new String[] { String.valueOf( type )});
	}

    /**
     * Retrieves the local sets of the given type, optionally filtered by name.
     *
     * @param type    - set type
     * @param limit   - max number of sets
     * @param offset  - offset of the first set
     * @param sorting - sort order
     * @param filter  - LIKE pattern for the set name, null for no filtering
     * @return List&lt;SetInfo&gt; new list of retrieved set objects
     */
    @Override
    public List<SetInfo> getFilteredSets ( int  type, int limit, int offset, int sorting, String filter ) {

        // A null filter lists every set of the type; otherwise filter is a LIKE pattern on name
        // such as "%day%". SQLite's LIKE ignores ASCII case by default, and any % or _ in the
        // caller's text acts as a wildcard.
        if ( null == filter )
            return doQueryFullSetList ( "SELECT * from local_sets" +
                        " WHERE type=?" +
                                " order by " + "date" + getSortingTypeStr( sorting ),
                                new String[] { String.valueOf( type )});
        else
            return doQueryFullSetList ( "SELECT * from local_sets" +
                                " WHERE type=? AND " +
                                          "name LIKE ?" +
                                " order by " + "date" + getSortingTypeStr( sorting ),
                new String[] {  String.valueOf( type ), filter });

    }


    /**
	 * Retrieves the SetInfo objects of the given type from the local sets
     * joined with the sync sets. The passed list is not used.<br>
	 *
     * @param type     - An object type to be retrieved
     * @param sorting  - sort order
     * @param setList  - not used
     *
	 * @return List&lt;SetInfo&gt; new list of retrieved set objects
	 */
	public List<SetInfo> getSetsByType ( long type, int sorting, List<SetInfo> setList ) {

        return doQueryFullSetList ( "SELECT * from " +
                                    "local_sets ls, sets s"+
                        " WHERE ls.type=s.type AND ls.type=?"+
                            " order by " + "date" + getSortingTypeStr( sorting ),
                new String[] {  String.valueOf( type )} );

	}


    /**
     * Retrieves the SetInfo objects from the local database
     * which the given file is mapped to.<br>
     *
     * @param fileId   - id of the file
     * @param sorting  - sort order
     *
     * @return List&lt;SetInfo&gt; new list of retrieved set objects
     */
    @Override
    public List<SetInfo> getSets ( long fileId, int sorting ) {

        // The explicit column list keeps the eleven set columns at positions 0 to 10 for
        // generateFullSetInfo; the trailing updated, file_id and set_id are not read.
        String query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, "+
                                    "s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, "+
                                    "s.updated, fm.file_id, fm.set_id "+
                       " FROM local_files_mapping fm, local_sets s "+
                       " WHERE file_id=? AND fm.set_id=s._id "+
                                    " order by s.date " +getSortingTypeStr( sorting );
        return doQueryFullSetList ( query, new String[] { String.valueOf( fileId )} );

    }

    /**
     * Retrieves sets with empty signature from the local database <br>
     *
     * @return List&lt;SetInfo&gt; new list of retrieved set objects
     */
    @Override
    public List<SetInfo> getNullSigSets ( ) {

        // Same text as setsByNullSig, run with no arguments, so only empty-string signatures are
        // returned.
        String query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, "+
                        "s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, "+
                        "s.updated "+
                        " FROM local_sets s "+
                        " WHERE length(s.signature)=0 ";
        return doQueryFullSetList ( query, null );

    }

    /**
	 * Retrieves the SetInfo objects of the given type from the local database
     * which the given file is mapped to.<br>
	 *
     * @param fileId   - id of the file
     * @param type     - An object type to be retrieved
     * @param sorting  - sort order
     *
     * @return List&lt;SetInfo&gt; new list of retrieved set objects
	 */
    @Override
    public List<SetInfo> getSets ( long fileId, int type, int sorting ) {

        // Adds a type test to the file lookup; arguments are file id, then type.
        String query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, "+
                                    "s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, "+
                                    "s.updated, fm.file_id, fm.set_id "+
                       " FROM local_files_mapping fm, local_sets s "+
                       " WHERE file_id=? AND fm.set_id=s._id AND s.type=? "+
                                    " order by s.date "+getSortingTypeStr( sorting );

        return doQueryFullSetList ( query, new String[] { String.valueOf( fileId ), String.valueOf( type )} );

    }

    /**
     * Retrieve the <code>SetInfo</code> object for synchonization purposes
     *
     * @param setId - id of the set
     *
     * @return - the synchronization set object
     */
    @Override
    public SetInfo getSyncSet (long setId) {

        // The subquery finds the local set whose signature equals that of synced set setId; when
        // none exists, ifnull falls back to setId itself, so a local row with that very _id is
        // joined. For setId 2000005 whose signature matches local set 12, local 12 fills columns
        // 11 on; without a match, local_sets._id=2000005 is tried. Only syncdb.sets is searched by
        // id, so a purely local id gives null.
        String setIdStr = String.valueOf( setId );

        // 3 fields must be defined below, same order
        return doQueryFullSyncSet (
            "select sets.*,local_sets.* from syncdb.sets" +
            " left join main.local_sets" +
            " on (main.local_sets._id=ifnull("+
                    "(select local_sets._id from syncdb.sets, local_sets "+
                    " WHERE syncdb.sets._id=? " +
                    " AND syncdb.sets.signature=main.local_sets.signature),?)"+
            ") WHERE sets._id=? ",
            new String[] { setIdStr, setIdStr, setIdStr  }
        );

    }

    /**
     * Retrieve the <code>SetInfo</code> object for synchonization purposes
     *
     * @param type - Type of the object (Set)
     * @param date - date of the set
     *
     * @return the synchronization set object
     */
    @Override
    public SetInfo getSyncSet (int type, long date) {

        // 4 fields must be defined below, same order
        return doQueryFullSyncSet (
                " SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, "+
                " s.end_date, s.attr, s.generation_id, s.__created_on from sets s "+
                " WHERE s.type=? AND s.date=? "+
                " UNION ALL "+
                " SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "+
                "ls.end_date, ls.attr, ls.generation_id, ls.__created_on from local_sets ls"+
                " left join sets on (sets.signature=ls.signature AND sets.type=ls.type)"+
                " where ls.type=? AND ls.date=? AND sets._id IS null ",
                new String[] { String.valueOf(type), String.valueOf(date), String.valueOf(type), String.valueOf(date) }
        );
    }

    /**
     * Retrieve the <code>SetInfo</code> object for synchonization purposes
     *
     * @param signature - signature of the set
     *
     * @return the synchronization set object
     */
    @Override
    public SetInfo getSyncSet ( String signature ) {

        // 2 fields must be defined below, same order
        return doQueryFullSyncSet (
            "select sets.*,local_sets.* from syncdb.sets" +
            " left join main.local_sets" +
            " on (main.local_sets.signature=syncdb.sets.signature"+
            ") WHERE syncdb.sets.signature=? "+
            "UNION ALL "+
            "SELECT sets.*, local_sets.* from local_sets"+
            " left join sets" +
            " on (sets.signature=main.local_sets.signature"+
            ") WHERE main.local_sets.signature=? AND sets._id IS null ",
            new String[] { signature, signature }
        );
    }

    /**
     * Retrieve the <code>SetInfo</code> object for synchonization purposes
     *
     * @param type - Type of the object (Set)
     * @param name - Name Of the set
     *
     * @return the synchronization set object
     */
    @Override
    public SetInfo getSyncSet ( int type, String name ) {
        // 4 fields must be defined below, same order
        return doQueryFullSyncSet (
            " SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, "+
                " s.end_date, s.attr, s.generation_id, s.__created_on from sets s "+
                " WHERE s.type=? AND s.name=? "+
                " UNION ALL "+
                " SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "+
                "ls.end_date, ls.attr, ls.generation_id, ls.__created_on from local_sets ls"+
                " left join sets on (sets.name=ls.name AND sets.type=ls.type)"+
                " where ls.type=? AND ls.name=? AND sets._id IS null ",
            new String[] { String.valueOf(type), name, String.valueOf(type), name }
        );
    }


    /**
     * @see ISetsDao#getSets
     */
    @Override
    public List<SetInfo> getSets ( int type, int offset, int limit, int sorting ) {

        // SQLite reads "LIMIT a,b" as offset a and count b, so offset 20 with limit 10 returns the
        // 21st to 30th sets, and a negative limit leaves no upper bound.
        return doQueryFullSetList ( "SELECT * from " +
                "local_sets" + " WHERE "+"type"+"=? "+
                " order by " + "date" + getSortingTypeStr( sorting )+
                " LIMIT "+offset+","+limit,
            new String[] { String.valueOf( type )}
        );
    }


    /**
     * @see ISetsDao#getSyncCameraSets
     */
    @Override
    public List<SetInfo> getSyncCameraSets ( int type, int offset, int limit, int sorting, String make, String model ) {

        // Lists sets of a type whose name matches the camera string. It takes synced sets that
        // have at least one files_mapping row and are not in delete_tbl. It then takes local sets
        // with no synced match, or whose signature is in delete_tbl.
        ArrayList<SetInfo> ret = new ArrayList<SetInfo>();
        Cursor c = null;

        try {

            String dbgString = "getSyncCameraSets: type="+type + " make "+make + " " +model;

            String queryString;
            // sorting 0 means ascending by date, anything else descending
            queryString = 0 == sorting ?
                "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "+
                    " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "+
                    " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "+
                    " FROM syncdb.sets s "+

                    "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "+
                    "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "+

                    "       WHERE s.type=? AND d.signature IS null AND s.name LIKE ? "+
                    " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 "+

                    " UNION ALL "+
                    "SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "+
                    " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "+
                    " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "+
                    " FROM main.local_sets ls "+
                        "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "+

                        "       WHERE ls.type=? AND ls.name LIKE ? AND (s._id is null OR d.signature is not null) "+

                    "  ORDER BY s.date ASC " :

                "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "+
                    " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "+
                    " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "+
                    " FROM syncdb.sets s "+

                    "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "+
                    "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "+

                    "       WHERE s.type=? AND d.signature IS null AND s.name LIKE ? "+
                    " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 "+

                    " UNION ALL "+
                    "SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "+
                    " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "+
                    " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "+
                    " FROM main.local_sets ls "+
                        "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "+

                        "       WHERE ls.type=? AND ls.name LIKE ? AND (s._id is null OR d.signature is not null) "+

                    "  ORDER BY s.date DESC ";

            // a camera set is named by ExifUtils.getMakeModel, so make and model match its name
            String camera = ExifUtils.getMakeModel( make, model );
            // type and camera are bound once per branch, four arguments in all; camera is used as
            // a LIKE pattern, so any % or _ it contains acts as a wildcard.
            c = getMyReadDB().rawQuery( queryString,
                        new String[] {  String.valueOf( type ),    camera,
                                        String.valueOf( type ),    camera });

            if ( null == c ) {
                Log.e( "SqlSetsDao", "getSyncFilteredSets: getting cursor failed" );
                return ret;
            }
            if ( 0 == c.getCount() ) return ret;

            String dbgString2 = "getSyncFilteredSets: found "+c.getCount()+" sets ";

            // Rows are mapped with generateIntegratedSetInfo, which merges a non-empty local name
            // and missing dates into synced sets whose ids run from 2000000 up.
            while ( c.moveToNext() ) {
                SetInfo si;

                si = generateIntegratedSetInfo( c );

                ret.add(si);
            }

        } catch ( SQLiteException e ) {
             e.printStackTrace();
        } finally {
            if ( null != c )
                c.close();
        }

        return ret;

    }


    /**
     * Retrieve the sync and local sets which have files matching the criteria
     * defined in the method parameters
     *
     * @param type - Type of the object (Set)
     * @param offset - not used
     * @param limit - not used
     * @param sorting - 0 for ascending order by date, otherwise descending
     * @param cols - columns of the files to filter
     * @param filter - LIKE patterns, in the same order as cols items
     *
     * @return List&lt;SetInfo&gt; list of the items found
     */
    @Override
    public List<SetInfo> getSyncSetsLike (final int type, final int offset,
                                      final int limit, final int sorting,
                                      final String[] cols, final String[] filter
    ) {

        // cols and filter must be non-null and of equal length: a null cols throws
        // NullPointerException at the loop below, which the SQLiteException catch does not handle.
        Cursor c = null;
        ArrayList<SetInfo> ret = new ArrayList<SetInfo>();
        // need to create WHERE statement for the files
        StringBuilder wsb = new StringBuilder(100);
        StringBuilder wlsb = new StringBuilder(100);

        try {

            String dbgString = "getSyncSetsLike: type="+type+" param: "+ Arrays.toString(cols) + " filter "+ Arrays.toString(filter);

            // Builds the same AND-joined LIKE list twice, on files for synced sets and on
            // local_files for local sets, e.g. cols {a} gives "files.a LIKE  ? " and
            // "local_files.a LIKE  ? ".
            for ( int i = 0; i < cols.length; i++ ) {
                if ( i > 0 ) {
                    wsb.append( " AND " );
                    wlsb.append( " AND " );
                }
                wsb.append( "files." ).append( cols[i] ).
                        append( " LIKE " ).append( " ? " );
                wlsb.append( "local_files." ).append( cols[i] ).
                        append( " LIKE " ).append( " ? " );
            }

            String queryString;

            // 0 selects ascending date order; the two texts differ only in the ORDER BY direction.
            queryString = 0 == sorting ?

                    "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "+
                        " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "+
                        " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "+
                        " FROM syncdb.sets s "+

                        "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "+

                        "       WHERE s.type=? AND d.signature IS null "+
                        " AND ifnull((select count(files_mapping.file_id) from files_mapping "+
                            " LEFT JOIN files on (files_mapping.file_id=files._id) WHERE set_id=s._id AND %s  ),0) > 0 "+

                        " UNION ALL "+
                        "SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "+
                        " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "+
                        " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "+
                        " FROM main.local_sets ls "+
                        "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "+

                        "       WHERE ls.type=? AND (s._id is null OR d.signature is not null) "+
                        " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "+
                        " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "+
                        " WHERE local_files_mapping.set_id=ls._id AND %s),0) > 0 "+
                        " ORDER BY s.date ASC " :

                    "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "+
                        " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "+
                        " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "+
                        " FROM syncdb.sets s "+
                        "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "+

                        "       WHERE s.type=? AND d.signature IS null "+
                        " AND ifnull((select count(files_mapping.file_id) from files_mapping "+
                        " LEFT JOIN files on (files_mapping.file_id=files._id) WHERE set_id=s._id AND %s  ),0) > 0 "+

                        " UNION ALL "+
                        "SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "+
                        " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "+
                        " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "+
                        " FROM main.local_sets ls "+

                        "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "+

                        "       WHERE ls.type=? AND (s._id is null OR d.signature is not null) "+
                        " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "+
                        " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "+
                        " WHERE local_files_mapping.set_id=ls._id AND %s),0) > 0 "+
                        " ORDER BY s.date DESC ";

            try {
                // The query holds no other %, so format only replaces the two %s. A failure is
                // rethrown as IllegalArgumentException, which leaves this method, since only
                // SQLiteException is caught.
                queryString = String.format(queryString, wsb.toString(), wlsb.toString());
            } catch ( Exception e ) {
                e.printStackTrace();
                throw new IllegalArgumentException ("Bad query string format");
            }

            // as we have 2 parts with filtration, see the query above
            String[] args = new String[ 2 + 2*filter.length ];
            // With type 2 and filter {x, y} the array is {2, x, y, 2, x, y}: type and the synced
            // patterns, then type and the local patterns.
            args[0] = String.valueOf( type );
            for ( int i = 0; i < filter.length; i++ ) {
                args[i+1] = filter[i];
            }
            args[filter.length+1] = String.valueOf( type );
            for ( int i = 0; i < filter.length; i++ ) {
                args[i+2+filter.length] = filter[i];
            }

            String dbgString2 = "queryStr; "+queryString;

            c = getMyReadDB().rawQuery( queryString, args );

            if ( null == c ) {
                Log.e( "SqlSetsDao", "getSyncSetsLike: getting cursor failed" );
                return ret;
            }
            if ( 0 == c.getCount() ) return ret;

            String dbgString3 = "getSyncSetsLike: found "+c.getCount()+" sets ";

            // generateIntegratedSetInfo merges local columns only when the first-column id is
            // 2000000 or more, so local-only rows keep their own values.
            while ( c.moveToNext() ) {
                SetInfo si = generateIntegratedSetInfo( c );

                ret.add(si);
            }

        } catch ( SQLiteException e ) {
             e.printStackTrace();
        } finally {
            if ( null != c )
                c.close();
        }

        return ret;

    }

    /**
     * Retrieve the local sets which have files matching the criteria
     * defined in the method parameters
     *
     * @param type - Type of the object (Set)
     * @param offset - not used
     * @param limit - not used
     * @param sorting - sort order
     * @param cols - columns of the files to filter
     * @param filter - LIKE patterns, in the same order as cols items
     *
     * @return List&lt;SetInfo&gt; list of the items found
     */
    @Override
    public List<SetInfo> getSetsLike (final int type, final int offset,
                                      final int limit, final int sorting,
                                      final String[] cols, final String[] filter
                                     ) {

        Cursor c = null;
        List<SetInfo> ret = new ArrayList<SetInfo>();
        // need to create WHERE statement for the files
        StringBuilder wsb = new StringBuilder(100);

        try {

            String dbgString = "getSetsLike: type="+type+" columns: "+Arrays.toString(cols) + " filter "+ Arrays.toString(filter);

            // One LIKE per column on local_files, joined by AND; an empty cols array leaves %s
            // empty and the query fails to compile.
            for ( int i = 0; i < cols.length; i++ ) {
                if ( i > 0 ) {
                    wsb.append( " AND " );
                }
                wsb.append( "local_files." ).append( cols[i] ).
                        append( " LIKE " ).append( " ? " );
            }

            // SELECT * lists local_sets' columns before those of local_files_mapping, so positions
            // 0 to 10 still hold the set for doQueryFullSetList.
            String queryStr = "SELECT * from local_sets"+
                    " LEFT JOIN local_files_mapping on (local_files_mapping.set_id=local_sets._id) " +
                    " WHERE type=? " +
                    " AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping "+
                        " LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id) "+
                        " WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0 "+
                    " group by _id "+
                    " order by "+ "date" + getSortingTypeStr( sorting );
            try {
                queryStr = String.format( queryStr, wsb.toString() );
            } catch ( Exception e ) {
                e.printStackTrace();
                throw new IllegalArgumentException ("Bad query string format");
            }

            // first argument is the type, then the filter values
            String[] args = new String[ 1 + filter.length ];
            args[0] = String.valueOf( type );
            for ( int i = 0; i < filter.length; i++ ) {
                args[i+1] = filter[i];
            }

            String dbgString2 = "queryStr; "+queryStr;

            // doQueryFullSetList catches its own SQLiteException and returns an empty list, so
            // query failures arrive here as an empty result.
            ret = doQueryFullSetList( queryStr, args );

            String dbgString3 = "getSetsLike: found "+ret.size()+" sets ";

        } catch ( SQLiteException e ) {
             e.printStackTrace();
        } finally {
            if ( null != c )
                c.close();
        }

        return ret;

    }




    @Override
    public List<SetInfo> getEventSetsBySet(long setid, int offset, int limit,
                                           int sorting) {

        Cursor c = null;
        String query = "";
        List<SetInfo> rv = new ArrayList<>();
        try {
            // Ids from 2000000 up take the combined query over both sources; smaller ids take a
            // local-only query that returns just eleven columns.
            if (setid >= 2000000L) {
                // Both placeholders take setid: the first branch reaches synced type-1 sets
                // through the set's files in files_mapping, the second reaches local-only type-1
                // sets through its local_files_mapping rows. The set itself is listed when it is
                // of type 1, because it shares its own files.
                query = "SELECT DISTINCT s._id, s.type, s.name, s.signature, s.flags, "
                        + "s.date, s.start_date, s.end_date, s.attr, s.generation_id, "
                        + "s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "
                        + "ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, "
                        + "ls.__created_on, ls.updated, d.signature from "
                        + "(SELECT file_id from files_mapping where set_id=?)"
                        + " as tmp1 LEFT JOIN syncdb.files_mapping sfm on (sfm.file_id=tmp1.file_id)"
                        + "  LEFT JOIN syncdb.sets s on (s._id=sfm.set_id and s.type=1)"
                        + "  LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                        + " LEFT JOIN main.local_sets ls on (ls.signature=s.signature AND ls.type="
                        + "s.type) where s._id is not null"
                        + "  UNION ALL " + " SELECT DISTINCT ls._id, ls.type, ls.name, "
                        + "ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, "
                        + "ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, "
                        + "s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, "
                        + "s.__created_on, ls.updated, d.signature FROM "
                        + "(SELECT file_id from local_files_mapping " + "where set_id=?) "
                        + "as tmp2 LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=tmp2.file_id) "
                        + " LEFT JOIN main.local_sets ls on (ls._id=lfm.set_id and ls.type=1) "
                        + " LEFT JOIN syncdb.sets s on (ls.signature=s.signature AND s.type=1)"
                        + " LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                        + " WHERE ls._id is not null AND s._id is null "
                        + "ORDER BY s.date DESC, s._id DESC  ";

                c = getMyReadDB().rawQuery(query,
                        new String[]{String.valueOf(setid),
                                String.valueOf(setid)});
            } else {
                // Every local type-1 set sharing a file with setid, each listed once thanks to
                // DISTINCT, newest first; setid itself appears when it is type 1 and has files.
                query = " SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, "
                        + "ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, "
                        + "ls.generation_id, ls.__created_on FROM (SELECT file_id from "
                        + "local_files_mapping where set_id=?) as tmp "
                        + "LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=tmp.file_id) "
                        + " LEFT JOIN main.local_sets ls on "
                        + "(ls._id=lfm.set_id and ls.type=1"
                        + ")  WHERE ls._id is not null  ORDER BY "
                        + "ls.date DESC, ls._id DESC ";
                c = getMyReadDB().rawQuery(query,
                        new String[]{String.valueOf(setid)});
            }

            if (c == null) {
                Log.e("SqlSetsDao", "getEventSetsBySet: getting cursor failed");
                return rv;
            }

            if (c.getCount() == 0) {
                return rv;
            }

            String message = "getEventSetsBySet: found "
                    + c.getCount() + " sets ";
            while (c.moveToNext()) {
                // generateIntegratedSetInfo reads past column 10 only for ids from 2000000 up, so
                // the eleven-column local query maps correctly while its ids stay below that
                // range.
                SetInfo si = generateIntegratedSetInfo(c);
                rv.add(si);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return rv;
    }

    @Override
    public List<SetInfo> getSyncFilteredSets(int type, int offset, int limit,
                                             int sorting, String filter, boolean exclude0) {
        // Four query shapes come from two choices: filter is either null or a LIKE pattern on
        // name, and exclude0 decides whether synced sets must have at least one files_mapping row.
        // Local rows are never checked for files.
        String query = "";
        Cursor c = null;
        final List<SetInfo> rv = new ArrayList<>();
        try {
            String message = "getSyncFilteredSets: type=" + type;

            // Without a filter, the local branch keeps local sets with no synced match or whose
            // signature is in delete_tbl, and sorting picks the ORDER BY direction inside each
            // text.
            if (null == filter) {
                if (0 == sorting) {
                    query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, "
                            + "ls.signature, ls.flags, "
                            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id,"
                            + " ls.__created_on, ls.updated, d.signature "
                            + " FROM syncdb.sets s"
                            + "        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
                            + "        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                            + "        WHERE s.type=? AND d.signature IS null ";
                    // Appended before UNION ALL, so the file requirement limits only the synced
                    // branch.
                    if (exclude0) {
                        query += " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 ";
                    }
                    query += " UNION ALL"
                            + " SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, "
                            + "ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on,"
                            + " s._id, s.type, s.name, s.signature, s.flags,"
                            + "  s.date, s.start_date, s.end_date, s.attr, s.generation_id,"
                            + " s.__created_on, ls.updated, d.signature "
                            + " FROM main.local_sets ls"
                            + "        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)"
                            + "        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
                            + "        WHERE ls.type=? AND (s._id is null OR d.signature is not null) "
                            + " ORDER BY s.date ASC ";
                } else {
                    query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, "
                            + "ls.signature, ls.flags, "
                            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id,"
                            + " ls.__created_on, ls.updated, d.signature "
                            + " FROM syncdb.sets s"
                            + "        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
                            + "        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                            + "        WHERE s.type=? AND d.signature IS null ";
                    if (exclude0) {
                        query += " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 ";
                    }
                    query += " UNION ALL"
                            + " SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, "
                            + "ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on,"
                            + " s._id, s.type, s.name, s.signature, s.flags,"
                            + "  s.date, s.start_date, s.end_date, s.attr, s.generation_id,"
                            + " s.__created_on, ls.updated, d.signature "
                            + " FROM main.local_sets ls"
                            + "        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)"
                            + "        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
                            + "        WHERE ls.type=? AND (s._id is null OR d.signature is not null) "
                            + " ORDER BY s.date DESC ";
                }

                // Two arguments, the type for each branch.
                c = getMyReadDB().rawQuery(
                        query,
                        new String[]{String.valueOf(type),
                                String.valueOf(type)});
            } else {
                // With a filter and exclude0, the local branch also keeps local sets whose
                // signature is in delete_tbl; without exclude0 it keeps only local sets with no
                // synced match. Both texts end in "ORDER BY s.date " so the direction can be
                // appended below.
                if (exclude0) {
                    query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, "
                            + "ls.signature, ls.flags, "
                            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id,"
                            + " ls.__created_on, ls.updated, d.signature "
                            + " FROM syncdb.sets s"
                            + "        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
                            + "        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                            + "        WHERE s.type=? AND d.signature IS null AND s.name LIKE ? "
                            + " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 "
                            + " UNION ALL"
                            + " SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, "
                            + "ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on,"
                            + " s._id, s.type, s.name, s.signature, s.flags,"
                            + "  s.date, s.start_date, s.end_date, s.attr, s.generation_id,"
                            + " s.__created_on, ls.updated, d.signature "
                            + " FROM main.local_sets ls"
                            + "        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)"
                            + "        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
                            + "        WHERE ls.type=? AND ls.name LIKE ?"
                            + " AND (s._id is null OR d.signature is not null) "
                            + "  ORDER BY s.date ";
                } else {
                    query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, "
                            + "ls.signature, ls.flags, "
                            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id,"
                            + " ls.__created_on, ls.updated, d.signature "
                            + " FROM syncdb.sets s"
                            + "        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
                            + "        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                            + "        WHERE s.type=? AND s.name LIKE ? AND d.signature IS null "
                            + " UNION ALL"
                            + " SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, "
                            + "ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on,"
                            + " s._id, s.type, s.name, s.signature, s.flags,"
                            + "  s.date, s.start_date, s.end_date, s.attr, s.generation_id,"
                            + " s.__created_on, ls.updated, d.signature "
                            + " FROM main.local_sets ls"
                            + "        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)"
                            + "        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
                            + "        WHERE ls.type=? "
                            + " AND ls.name LIKE ? AND s._id is null "
                            + " ORDER BY s.date ";
                }
                // 0 appends ASC and anything else DESC, so sorting 1 gives "ORDER BY s.date DESC
                // ".
                query += 0 == sorting ? "ASC " : "DESC ";
                // Four arguments: the type and the pattern for each branch.
                c = getMyReadDB().rawQuery(
                        query,
                        new String[]{String.valueOf(type), filter,
                                String.valueOf(type), filter});
            }

            if (c == null) {
                Log.e("SqlSetsDao", "getSyncFilteredSets: getting cursor failed");
                return rv;
            }

            if (c.getCount() == 0) {
                return rv;
            }

            String message2 = "getSyncFilteredSets: found "
                    + c.getCount() + " sets ";
            while (c.moveToNext()) {
                // Each row goes through generateIntegratedSetInfo, so synced sets pick up a
                // non-empty local name and any missing dates.
                SetInfo si = generateIntegratedSetInfo(c);
                rv.add(si);
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return rv;
    }

    @Override
    public List<SetInfo> getSyncSets(int type, int offset, int limit,
                                     int sorting) {

        // Delegates with a null filter and exclude0 false, so sets of the type without files are
        // included.
        return getSyncFilteredSets(type, offset, limit, sorting, null, false);
    }

    @Override
    public List<SetInfo> getSyncSetsName(int type, int offset, int limit,
                                         int sorting, String name) {

        String message = "getSyncSetsName: type=" + type
                + " name " + name;

        // Pairs synced and local sets by type and exact name instead of signature; placeholders
        // are type, name, type, name, and sorting 0 gives ascending dates. The local branch checks
        // only for a missing synced match, not delete_tbl.
        String query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, "
                + "ls.signature, ls.flags, "
                + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id,"
                + " ls.__created_on, ls.updated, d.signature "
                + " FROM syncdb.sets s"
                + "        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.name=s.name)"
                + "        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                + "        WHERE s.type=? AND s.name=? AND d.signature IS null "
                + " UNION ALL"
                + " SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, "
                + "ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on,"
                + " s._id, s.type, s.name, s.signature, s.flags,"
                + "  s.date, s.start_date, s.end_date, s.attr, s.generation_id,"
                + " s.__created_on, ls.updated, d.signature "
                + " FROM main.local_sets ls"
                + "        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.name=s.name)"
                + "        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)"
                + "        WHERE ls.type=? AND ls.name = ? AND s._id is null "
                + " ORDER BY s.date " + (sorting == 0 ? "ASC " : "DESC ");

        // Rows are mapped by generateFullSyncSetInfo through the list helper.
        return doQueryFullSyncSetList(
                query,
                new String[]{String.valueOf(type), name, String.valueOf(type),
                        name});
    }

    @Override
    public List<SetInfo> getSyncSets(long fileId, int type, int sorting) {

        final String message = "getSyncSets: " + fileId
                + " type " + type;
        List<SetInfo> rv = null;

        // Synced sets of the type that contain the file through syncdb.files_mapping and are not
        // in delete_tbl, then local sets of the type that contain it through local_files_mapping
        // and have no synced set of the same type and signature. Both branches select sets.*
        // before local_sets.*, so local-only rows start with NULL synced columns and
        // generateFullSyncSetInfo takes their local half.
        final String query = "select sets.*, local_sets.*, delete_tbl.signature "
                + " from syncdb.sets, syncdb.files_mapping"
                + " left join main.local_files_mapping"
                + " on (main.local_files_mapping.file_id=syncdb.files_mapping.file_id)"
                + " left join main.local_sets"
                + " on (main.local_sets.type=syncdb.sets.type and"
                + " main.local_sets._id=main.local_files_mapping.set_id)"
                + " LEFT JOIN main.delete_tbl"
                + " on (main.delete_tbl.signature=syncdb.sets.signature)"
                + " where syncdb.files_mapping.file_id=? and"
                + " syncdb.files_mapping.set_id=syncdb.sets._id and"
                + " syncdb.sets.type=? AND main.delete_tbl.signature IS null "
                + " UNION ALL"
                + " SELECT sets.*, local_sets.*, delete_tbl.signature "
                + " from main.local_sets, local_files_mapping"
                + " LEFT JOIN syncdb.sets"
                + " ON (syncdb.sets.type=main.local_sets.type and"
                + " syncdb.sets.signature=main.local_sets.signature)"
                + " LEFT JOIN main.delete_tbl"
                + " on (main.delete_tbl.signature=syncdb.sets.signature)"
                + " where main.local_files_mapping.file_id=? and"
                + " main.local_sets.type=? and"
                + " main.local_sets._id=main.local_files_mapping.set_id and"
                + " syncdb.sets._id IS null ";

        // Arguments are file id, type, file id, type, in placeholder order.
        rv = doQueryFullSyncSetList(
                query,
                new String[]{String.valueOf(fileId), String.valueOf(type),
                        String.valueOf(fileId), String.valueOf(type)});

        return rv;
    }

    @Override
    public List<SetInfo> getSyncSetsName(long itemId, int type, int sorting) {
    	String query = "";
    	
    	// Same as the typed file query, except a local set counts as matched when a synced set of
    	// the same type has the same name.
    	query = "select sets.*, local_sets.*, delete_tbl.signature " +
				" from syncdb.sets, syncdb.files_mapping" +
				" left join main.local_files_mapping on (main.local_files_mapping.file_id=syncdb.files_mapping.file_id)" +
				" left join main.local_sets on (main.local_sets.type=syncdb.sets.type and main.local_sets._id=main.local_files_mapping.set_id)" +
				" LEFT JOIN main.delete_tbl" +
        		" on (main.delete_tbl.signature=syncdb.sets.signature)" +
				" where syncdb.files_mapping.file_id=? and syncdb.files_mapping.set_id=syncdb.sets._id and syncdb.sets.type=?" +
				" AND main.delete_tbl.signature IS null " +
				" UNION ALL SELECT sets.*, local_sets.*, delete_tbl.signature " +
				" from main.local_sets, local_files_mapping" +
				" LEFT JOIN syncdb.sets" +
				" ON (syncdb.sets.type=main.local_sets.type and syncdb.sets.name=main.local_sets.name)" +
					" LEFT JOIN main.delete_tbl on" +
					" (main.delete_tbl.signature=syncdb.sets.signature)" +
                    " where main.local_files_mapping.file_id=? and main.local_sets.type=? and main.local_sets._id=main.local_files_mapping.set_id and syncdb.sets._id IS null ";
        return doQueryFullSyncSetList(query, new String[] { String.valueOf(itemId), String.valueOf(type), String.valueOf(itemId) , String.valueOf(type)});
    }
	   
    @Override
	public List<SetInfo> getSyncSets(long fileId, int sorting) {
		String query = "";
		
        // All sets containing the file, of any type; local sets are matched to synced ones by
        // signature, and only the synced branch is filtered by delete_tbl.
        query = "select sets.*, local_sets.*, delete_tbl.signature " +
				" from syncdb.sets, syncdb.files_mapping" +
				" left join main.local_files_mapping on (main.local_files_mapping.file_id=syncdb.files_mapping.file_id)" +
				" left join main.local_sets on (main.local_sets._id=main.local_files_mapping.set_id)" +
				" LEFT JOIN main.delete_tbl" +
        		" on (main.delete_tbl.signature=syncdb.sets.signature)" +
				" where syncdb.files_mapping.file_id=? and syncdb.files_mapping.set_id=syncdb.sets._id" +
				" AND main.delete_tbl.signature IS null " +
				" UNION ALL SELECT sets.*, local_sets.*, delete_tbl.signature " +
				" from main.local_sets, local_files_mapping" +
				" LEFT JOIN syncdb.sets" +
				" ON (syncdb.sets.signature=main.local_sets.signature)" +
					" LEFT JOIN main.delete_tbl on" +
					" (main.delete_tbl.signature=main.local_sets.signature)" +
                    " where main.local_files_mapping.file_id=? and main.local_sets._id=main.local_files_mapping.set_id and syncdb.sets._id IS null  ";
        // Both placeholders take the file id.
        return doQueryFullSyncSetList(query, new String[] { String.valueOf(fileId), String.valueOf(fileId)});
	}
	
    @Override
    public List<SetInfo> getSets(int offset, int limit, int sorting) {
    	// All local sets of every type, a page at a time through SQLite's LIMIT offset,count form.
    	return this.doQueryFullSetList("SELECT * from local_sets" + " order by date" + getSortingTypeStr(sorting) + " LIMIT " 
				+ offset + "," + limit, null);
    }
    
    @Override
    public List<SetInfo> getSetsUpdated(int offset, int limit, int sorting) {
    	// updated is bound as the string "1", the value insert, update and mark write.
    	return this.doQueryFullSetList("SELECT * from local_sets " +
    			       "WHERE  updated=? " + " order by date" + getSortingTypeStr(sorting) + " LIMIT " 
				+ offset + "," + limit, 
				new String[] {String.valueOf(1)});
    }

    @Override
    public Cursor getSetsCursor(long fromDate, long toDate, int sorting) {
		String query;
    	Cursor c;
    	
    	// fromDate 0 selects every type-1 set; otherwise the range is half-open, so 100 to 200
    	// keeps dates 100 and 199 but not 200. Rows come newest first, the caller must close the
    	// returned cursor, and an SQLiteException is not caught here.
    	if (fromDate != 0) {
            query = "SELECT * from " + getTableName() + 
            " where date >= ? AND date < ? " + 
            " AND type=1 " +
            " order by date DESC";
    		c = getMyReadDB().rawQuery(query, new String[] {String.valueOf(fromDate), String.valueOf(toDate)});
    	} else {
            query = "SELECT * from " + getTableName() + " where type=1 order by date DESC";
    		c = getMyReadDB().rawQuery(query, null);
    	}
    	
    	return c;
    }
    
    /**
     * The surrounding spaces let the result be pasted straight after "date" and before a LIMIT
     * clause.
     */
    private final String getSortingTypeStr(int sorting) {
    	return 0 == sorting?" ASC ":" DESC ";
    }

    @Override
    public Cursor getSetsCursor(List<Integer> types, int sorting) {
		Cursor ret = null;
		
		// Returns null for an empty list or an SQLiteException, and otherwise an open cursor the
		// caller must close; types are written into the text as integers, e.g. {1, 5} gives "type
		// = 1  OR type = 5 ". The size check keeps an empty list from producing "where  order by".
		if (types.size() != 0) {
			try {
				StringBuilder query = new StringBuilder (200);

				query.append("SELECT * from " + getTableName() + " where ");
				query.append("type = " + String.valueOf(types.get(0)) + " ");
				for (int index=1; index < types.size(); index++) {
					query.append(" OR type = " + String.valueOf(types.get(index)) + " ");
				}
				query.append(" order by date " + getSortingTypeStr(sorting));
				String querystr = query.toString();
				
				ret = getMyReadDB().rawQuery(querystr, null);
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

    @Override
    public Cursor getFilteredSetsCursor(List<Integer> types, int sorting) {
		Cursor ret = null;
		
		if (types.size() != 0) {
			try {
				StringBuilder querystr = new StringBuilder (200);

				// The OR list is wrapped in parentheses below so it combines as a unit with the
				// join conditions; without them, "a AND x OR y AND b" would pair the wrong terms.
				// Only mapping rows whose file has the 4 bit set in flags are kept, so a set
				// appears once per such file.
				querystr.append("s.type = " + String.valueOf(types.get(0)) + " ");
				for (int index=1; index < types.size(); index++) {
					querystr.append(" OR s.");
					querystr.append("type");
					querystr.append(" = ");
					querystr.append(types.get(index).toString());
					querystr.append(" ");
				}
						
				// set is an SQL keyword, so the sets table goes by s
				String querystr_2 = "SELECT s._id, s.type, s.name, s.flags, s.date, s.start_date, s.end_date, " +
				   " s.attr, s.generation_id, s.__created_on, s.updated," +
				   " fm.set_id, fm.file_id, f.flags " +
				   " FROM local_sets s, local_files_mapping fm, local_files f " +
				   " WHERE s._id = fm.set_id" +
				   " AND (" + querystr.toString() + ")" +
				   " AND fm.file_id=f._id" +
				   " AND f.flags & 4 > 0 " +
				   " order by s.date " + getSortingTypeStr(sorting); 	
						
				ret = getMyReadDB().rawQuery(querystr_2, null);
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

    @Override
    public Cursor getSetCursor(long setId) {
    	Cursor c = null;
		try {
			// Returns an open cursor for the caller to close, or null when SQLite throws.
			c = getMyReadDB().rawQuery("SELECT * from local_sets where _id =?" ,
									   new String[] {String.valueOf(setId)});
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		
    	return c;
    }

    public Cursor getSetCursor(long setId, int offset, int numItems) {
		try {
			String querystr;
			// numItems of 0 or less drops the LIMIT clause; otherwise "LIMIT offset,numItems" is
			// appended as text.
			if (numItems > 0) {
				querystr = "SELECT * from local_sets where _id =?" +
					" LIMIT " + offset + "," + numItems;
			} else {
				querystr = "SELECT * from local_sets where _id =?" ;
			}
			
			return getMyReadDB().rawQuery(querystr,	new String[] {String.valueOf(setId)});
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		
    	return null;
    }
    
    @Override
    public long insert(SetInfo set) {
    	// Builds the row from the SetInfo, leaving out a null signature, a null or empty name and
    	// null start, end or attr, so those columns take their defaults; updated is always written
    	// as 1. Returns the new row id, or -1 when the insert fails, since SQLiteDatabase.insert
    	// reports a failed insert as -1.
    	long rowId = -1;
    	ContentValues values = new ContentValues();
    	
    	values.put("type", set.getType());
    	values.put("flags", set.getFlags());
    	if (set.getSignature() != null) {
    		values.put("signature", set.getSignature());
    	}
    	if ((set.getName() != null) && (set.getName().length() != 0)) {
    		values.put("name", set.getName());
    	}
    	values.put("date", set.getDate());
    	if (set.getStartDate() != null) {
    		values.put("start_date", set.getStartDate());
    	}
    	if (set.getEndDate() != null) {
    		values.put("end_date", set.getEndDate());
    	}
    	if (set.getAttr() != null) {
    		values.put("attr", set.getAttr());
    	}
    	values.put("generation_id", set.getGenerationId());
    	values.put("__created_on", set.getCreated());
    	values.put("updated", 1);
    	
    	try {
	    	rowId = getMyDB().insert("local_sets", 
	                                      null, values);
    	} catch (SQLiteException e) {
            e.printStackTrace();
        }
    	
    	return rowId;
    }
    
    @Override
    public boolean delete(long id) {
    	// Returns false only when an SQLiteException is caught: SQLiteDatabase.delete returns the
    	// number of rows removed, so an unknown id removes 0 rows and still returns true.
    	boolean ret = true;
    	try {
	    	int rows = getMyDB().delete("local_sets", 
	                "_id = ?", 
	                new String[] { String.valueOf(id) });
	        if (rows == -1) {
	        	ret = false;
	        }
    	} catch (SQLiteException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public boolean deleteSync(long id) {
		// Removes the row with this id from the table named sets through the writable handle; the
		// result follows the same rule as delete(long).
		boolean ret = true;
		try {
			int rows = getMyDB().delete("sets", 
										"_id = ?", 
										new String[] { String.valueOf(id) });
			if (rows == -1) {
				ret = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
    
    @Override
    public boolean delete(String signature) {
    	// Removes every local set with this signature; true unless SQLite throws, even when no row
    	// matched.
    	boolean ret = true;
    	try {
	    	int rows = getMyDB().delete("local_sets", 
	                "signature = ?", 
	                new String[] {signature});
	        if (rows == -1) {
	        	ret = false;
	        }
        } catch (SQLiteException e) {
            e.printStackTrace();
            ret = false;
        }
    	
        return ret;
    }

    @Override
    public boolean deleteSync(String signature) {
    	// Records a soft delete by inserting the signature into delete_tbl, which the combined
    	// queries use to hide synced sets with that signature; true only when insert returns a row
    	// id.
    	boolean ret = false;
    	try {
    		ContentValues values = new ContentValues();
    		values.put("signature", signature);
    		if (getMyDB().insert("delete_tbl", null, values) != -1) {
    			ret = true;
    		}
    	} catch (SQLiteException e) {
    		e.printStackTrace();
    	}
    	
    	return ret;

    }

    @Override
    public boolean restoreSync(String signature) {
		// Undoes deleteSync by removing every delete_tbl row with the signature; true unless
		// SQLite throws, even when the signature was not listed.
		boolean ret = true;
		try {
			int rows = getMyDB().delete("delete_tbl", "signature=?", new String[] {signature});
			if (rows == -1) {
				ret = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

    @Override
    public boolean isSetDeleted(String signature) {
		// True when delete_tbl lists the signature at least once; false when it is not listed,
		// when the cursor is null, or when SQLite throws.
		Cursor c = null;
		try {
			c = getMyReadDB().rawQuery(
			  "SELECT COUNT(1) FROM delete_tbl WHERE signature=?", 
			  new String[] { signature });
			if ((c != null) && c.moveToNext()) {
			    int count = c.getInt(0);
                            if (count > 0) {
                                return true;
                            }
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (c!= null) {
				c.close();
			}
		}
        
        return false;
    }
    
    public static SetInfo generateFullSetInfo(Cursor c) {
    	// Maps positions 0 to 10 as _id, type, name, signature, flags, date, start_date, end_date,
    	// attr, generation_id and __created_on, so any query fed to it must keep that order.
    	// syncName starts equal to name, and NULL start or end dates come back as 0 through
    	// getLong rather than as null.
    	SetInfo set = new SetInfo();
        set.setId(c.getLong(0));
        set.setType(c.getInt(1));
        set.setName(c.getString(2));
        set.setSyncName(set.getName());
        set.setSignature(c.getString(3));
        set.setFlags(c.getInt(4));
        set.setDate(c.getLong(5));
        set.setStartDate(c.getLong(6)); 
        set.setEndDate(c.getLong(7));
        set.setAttr(c.getString(8));
        set.setGenerationId(c.getLong(9));
        set.setCreated(c.getLong(10));
        return set;
    }
    
    public static SetInfo generateIntegratedSetInfo(Cursor c) {
    	// Reads the first eleven columns the way generateFullSetInfo does. For ids from 2000000
    	// up, it then overlays local columns from index 11: a non-empty local name replaces the
    	// synced one and records the local id. A zero date, start date or end date is filled from
    	// local columns 16, 17 and 18.
    	SetInfo set = new SetInfo();
        Long id = c.getLong(0);
        set.setId(id);
        set.setType(c.getInt(1));
        set.setName(c.getString(2));
        set.setSyncName(set.getName());
        set.setSignature(c.getString(3));
        set.setFlags(c.getInt(4));
        set.setDate(c.getLong(5));
        set.setStartDate(c.getLong(6)); 
        set.setEndDate(c.getLong(7));
        set.setAttr(c.getString(8));
        set.setGenerationId(c.getLong(9));
        set.setCreated(c.getLong(10));

        // For a row with s._id 2000010, s.date 0, ls._id 7, ls.name "Trip" and ls.date 500, the
        // result has id 2000010, name Trip, local id 7 and date 500, while syncName keeps the
        // synced name set above.
        if (id >= 2000000L) {
        	// Merge the local set columns (from index 11 on) into the set
        	Long localId = c.getLong(11);
        	// When no local row joined, column 13 is NULL, so the name test fails and neither name
        	// nor local id changes; the date fallbacks then copy in 0s.
        	if (localId != null) {
        		String name = c.getString(13);
        		if (name != null && name.length() > 0) {
        			set.setName(name);
        			set.setLocalId(localId);
        		}
        		if (set.getDate() == 0) {
        			set.setDate(c.getLong(16));
        		}
        		if (set.getStartDate() == null || set.getStartDate() == 0) {
        			set.setStartDate(c.getLong(17));
        		}
        		if (set.getEndDate() == null || set.getEndDate() == 0) {
        			set.setEndDate(c.getLong(18));
        		}
        	}
        }
        return set;
    }

    public static SetInfo generateFullSyncSetInfo(Cursor c) {
    	// Handles rows shaped as a synced set's eleven columns followed by a local set's. With
    	// more than 13 columns and a non-zero first id, the local name, id and missing dates are
    	// merged onto the synced set. With a zero first id, every field is taken from local
    	// columns 11 to 21 instead. Rows of 13 columns or fewer use only the first part.
    	int columnCount = c.getColumnCount();

    	SetInfo set = new SetInfo();
        Long id = c.getLong(0);
		set.setId(id == null?0L:id.longValue());
        set.setType(c.getInt(1));
        set.setName(c.getString(2));
        set.setSyncName(set.getName());
        set.setSignature(c.getString(3));
        set.setFlags(c.getInt(4));
        set.setDate(c.getLong(5));
        set.setStartDate(c.getLong(6)); 
        set.setEndDate(c.getLong(7));
        set.setAttr(c.getString(8));
        set.setGenerationId(c.getLong(9));
        set.setCreated(c.getLong(10));
        
        // A local-only row from getSyncSet(String) has NULL sets.* columns, so column 0 reads as 0
        // and the local set from index 11 on becomes the result, keeping its own _id.
        if (columnCount > 13) {
        	if (id != null && id != 0) {
        		Integer localFlags = c.getInt(12);

        		// A sync set exists: take what the local set columns add to it
    			String name = c.getString(13);
    			// Unlike generateIntegratedSetInfo, any non-null local name replaces the synced
    			// one, even an empty string.
    			if (name != null) {
    				set.setName(name);
    			}
    			Long localId = c.getLong(11);
    			if (localId != null) {
    				set.setLocalId(localId);
    			}
    			if (set.getDate() == 0) {
    				set.setDate(c.getLong(16));
    			}
    			if (set.getStartDate() == null || set.getStartDate() == 0) {
    				set.setStartDate(c.getLong(17));
    			}
    			if (set.getEndDate() == null || set.getEndDate() == 0) {
    				set.setEndDate(c.getLong(18));
    			}
        	} else {
        		// No sync set in the outer join result, use the local set columns
        		set.setId(c.getLong(11));
        		set.setType(c.getInt(12));
        		set.setName(c.getString(13));
        		set.setSignature(c.getString(14));
        		set.setFlags(c.getInt(15));
        		set.setDate(c.getLong(16));
        		set.setStartDate(c.getLong(17)); 
        		set.setEndDate(c.getLong(18));
        		set.setAttr(c.getString(19));
        		set.setGenerationId(c.getLong(20));
        		set.setCreated(c.getLong(21));
        	}
        }

        return set;
    }

    public static SetInfo generateSetInfo(Cursor c) {
    	SetInfo set = new SetInfo();
        // Looks columns up by name, so it fits SELECT * in any column order; attr is not read and
        // stays unset.
        set.setId(c.getLong(c.getColumnIndex("_id")));
        set.setName(c.getString(c.getColumnIndex("name")));
        set.setSyncName(set.getName());
        set.setSignature(c.getString(c.getColumnIndex("signature")));
        set.setType(c.getInt(c.getColumnIndex("type")));
        set.setFlags(c.getInt(c.getColumnIndex("flags")));
        set.setDate(c.getLong(c.getColumnIndex("date")));
        set.setStartDate(c.getLong(c.getColumnIndex("start_date")));
        set.setEndDate(c.getLong(c.getColumnIndex("end_date")));
        set.setGenerationId(c.getLong(c.getColumnIndex("generation_id")));
        set.setCreated(c.getLong(c.getColumnIndex("__created_on")));
    	return set;
    }

    @Override
    public boolean update(SetInfo si) {
    	// Writes type, flags, date, generation_id, __created_on and updated=1 for the row with
    	// si's id. name, attr, start_date and end_date are written only when non-null, so a null
    	// keeps the stored value, and signature is never changed. Returns false only when an
    	// SQLiteException is caught, since update reports 0 rows for an unknown id.
    	boolean ret = true;
    	ContentValues args = new ContentValues();
    	
        args.put("type", si.getType());
        args.put("flags", si.getFlags());
        args.put("date", si.getDate());
        
        if (si.getName() != null) {
        	args.put("name", si.getName());
        }
        
        if (si.getAttr() != null) {
        	args.put("attr", si.getAttr());
        }
        
        if (si.getStartDate() != null) {
        	args.put("start_date", si.getStartDate());
        }
        
        if (si.getEndDate() != null) {
        	args.put("end_date", si.getEndDate());
        }
        
        args.put("generation_id", si.getGenerationId());
        args.put("__created_on", si.getCreated());
        args.put("updated", 1);
        long rows = -1;
        try {
        	rows = getMyDB().update("local_sets", args, "_id = ?", 
				 new String[] { String.valueOf(si.getId()) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
    	
    	if (rows == -1) {
        	ret = false;
        }
        return ret;
    }

    @Override
    public boolean update(long setId, ContentValues args) {
    	// Applies caller-built values as given; unlike update(SetInfo), it does not force updated
    	// to 1.
    	boolean ret = true;
        long rows = -1;
        String setIdStr = String.valueOf(setId);
        try {
        	rows = getMyDB().update("local_sets", args, 
				 "_id = ?", new String[] {setIdStr});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
    	
    	if (rows == -1) {
        	ret = false;
        }
        return ret;
    }

    @Override
	public Long getFavoriteSet() {
		// Returns the id of the oldest local set of type 5, via getSetsByType with ascending
		// order, or null when there is none.
		Long setId = null;
    	List<SetInfo> profileList = getSetsByType(5L, 0);
    	if (profileList.size() > 0) {
	    	SetInfo favProfile = profileList.get(0);
	    	if (favProfile != null)
	    		setId = favProfile.getId();
    	}
    	return setId;
	}
	
    @Override
	public String getSetDescription(long setId) {
		// A missing attr, or one shorter than three characters, returns null without parsing;
		// longer values are parsed by MediaFileAttributes for its description.
		String desc = null;
		String attr = getAttr(setId);
		if (attr == null || attr.length() <=2) {
			return null;
		}
		MediaFileAttributes cattr = new MediaFileAttributes(attr);
		desc = cattr.getDescription();
		return desc;
	}

    @Override
    public boolean setSetDescription(long setId, String desc) {
		Log.w("SqlSetsDao", "setSetDescrption() - written by incSync");
        return true;
	}

    @Override
    public boolean mark(long setId) {
        // Sets updated to 1 on the local set, the same flag insert and update write and
        // getSetsUpdated reads; returns false only on a caught SQLiteException.
        boolean ret = true;
        ContentValues values = new ContentValues();
        values.put("updated", 1);
        
        long rows = -1;
        try {
	        rows = getMyDB().update(getTableName(), values, "_id=?", 
	        					new String[] {String.valueOf(setId)});
        } catch (SQLiteException e) {
        	Log.e("SqlSetsDao", "SQLiteException! : " + e.getMessage());
        	e.printStackTrace();
        }
        if (rows == -1) {
           	ret = false;
        }
        return ret;
    }

    @Override
	public boolean addItem(long setId, long fileId, long sequence, long created) {
		// Adds a mapping row from set to file with its sequence and creation time and updated 0;
		// true when insert gives a row id. No check for an existing mapping is made here, see
		// isMapped.
		long ret = -1;
		ContentValues cv = new ContentValues();
		cv.put("set_id", setId);
		cv.put("file_id", fileId);
		cv.put("sequence", sequence);
		cv.put("__created_on", created);
		cv.put("updated", 0);
    	try {
	    	ret = getMyDB().insert("local_files_mapping", 
	                                        null, cv);
    	} catch (SQLiteException e) {
    		e.printStackTrace();
    	}
        
		return (ret != -1);
	}
	
    @Override
	public boolean isMapped(long eventId, long fileId) {
		// Checks local_files_mapping only; isSyncMapped also looks in files_mapping.
		Cursor c = null;
		boolean ret = false;
		int count = 0;
		try {
			c = getMyReadDB().rawQuery("SELECT COUNT(1) from local_files_mapping lf where lf.set_id=? " +
					   " AND lf.file_id=? ",

					   new String[] { String.valueOf(eventId),
							          String.valueOf(fileId)});

			if ((c != null) && c.moveToNext()) {
				count += c.getInt(0);
			}

			if (count > 0) {
				ret = true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}
	
    @Override
	public boolean isSyncMapped(long eventId, long fileId) {
		Cursor c = null;
		boolean ret = false;
		int count = 0;
		try {
			// Counts the mapping in both the sync and the local mapping table
			c = getMyReadDB().rawQuery("SELECT COUNT(1) from files_mapping" +
								   	   " where files_mapping.set_id=? " +
								   	   " and files_mapping.file_id=? " +
								   " UNION ALL SELECT COUNT(1) from local_files_mapping lf where lf.set_id=? " +
								   " AND lf.file_id=? ",

								   new String[] { String.valueOf(eventId),
										          String.valueOf(fileId),
							                      String.valueOf(eventId),
							                      String.valueOf(fileId)});
			
			// The union returns two count rows, synced first then local, and both are added: 0 in
			// files_mapping and 1 in local_files_mapping give a total of 1 and a true result. The
			// same eventId is looked up in both tables.
			while ((c != null) && c.moveToNext()) {
				count += c.getInt(0);
			}
			
			if (count > 0) {
				ret = true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}
}
