package fi.bralanor.commons.dao.sql;

import fi.bralanor.commons.dao.ISetsDao;

/**
 * SQL for sets kept in two places: syncdb.sets, and main.local_sets for the local copy. Signatures
 * in main.delete_tbl mark sets to hide on the synced side.
 */
public class SqlSetsDao extends SqlBaseDao implements ISetsDao {

    static final String findSets = "SELECT * from local_sets";
    /**
     * Ends with "order by ", so a column, and a direction if wanted, must be appended before the
     * query is prepared.
     */
    static final String findSetWhereType = "SELECT * from local_sets WHERE type=? order by ";
    static final String findSetsType = "SELECT * from local_sets WHERE type=? ";
    static final String findSetWhereTypeName = "SELECT * from local_sets WHERE type=? AND name=? ";
    static final String findSetWhere = "SELECT * from local_sets WHERE _id=?";
    static final String findSetWhereSig = "SELECT * from local_sets WHERE signature=?";
    static final String findSetsUpdated = "SELECT * from local_sets WHERE  updated=? ";
    static final String findSetWhereTypeDate = "SELECT * from local_sets WHERE type=? AND date=? ";
    /**
     * Counts local mappings only; files_mapping in the synced db is not included.
     */
    static final String findSetCount = "SELECT COUNT(1) from local_files_mapping WHERE set_id=?";
    /**
     * Returns only _id and attr, so callers reading other columns get nothing.
     */
    static final String findSetAttr = "SELECT _id, attr from local_sets WHERE _id=?";

    /**
     * The fragment starts with AND and uses the alias ls, so it needs a preceding WHERE on a table
     * aliased ls. Type is fixed to 1; one date parameter.
     */
    static final String nextCheck = "       AND ls.date > ? AND ls.type=1 ";

    static final String prevCheck = "       AND ls.date < ? AND ls.type=1 ";

    /**
     * UNION ALL keeps both rows even when the counts are equal; plain UNION would merge them into
     * one row. Row one is the synced count, row two the local one. Binds set id, file id, set id,
     * file id.
     */
    public static final String querySyncMapping = "SELECT COUNT(1) from files_mapping where files_mapping.set_id=? and files_mapping.file_id=?  UNION ALL SELECT COUNT(1) from local_files_mapping lf where lf.set_id=?  AND lf.file_id=? ";
    /**
     * One row, local mappings only. Binds set id, file id.
     */
    public static final String queryMapping = "SELECT COUNT(1) from local_files_mapping lf where lf.set_id=?  AND lf.file_id=? ";

    // %s takes an extra condition on the set's local files
    static final String localZeroCheck = " AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0 ";

    /**
     * Each half yields 24 columns by position: the row's own set (11 columns), then its
     * counterpart in the other db (11), then ls.updated and d.signature. The local half swaps the
     * two blocks so the first block is always the set being listed. Names repeat, so read by
     * index. Binds type twice.
     */
    static final String selectAllSetsByType = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null) ";

    // the local db sets
    public static final String getSetSqlById = "SELECT * from local_sets where _id =?";

    /**
     * ORDER BY sorts the combined result of both halves, not each half separately.
     */
    static final String selectAllSetsByTypeDesc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null)  ORDER BY s.date DESC ";

    static final String selectAllSetsByTypeAsc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null)  ORDER BY s.date ASC ";

    /**
     * Matches the two dbs on type and name, not signature. The local half keeps only local sets
     * with no synced match and does not look at delete_tbl. Binds type, name, type, name.
     */
    static final String selectAllSetsByTypeName = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND s.name=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND ls.name = ? AND s._id is null ";

    static final String selectAllSetsByTypeNameDesc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND s.name=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND ls.name = ? AND s._id is null  ORDER BY s.date DESC ";

    static final String selectAllSetsByTypeNameAsc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND s.name=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.name=s.name)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND ls.name = ? AND s._id is null  ORDER BY s.date ASC ";

    /**
     * Binds date, type, date, type. Dates are strict, so a set dated exactly at the given date is
     * not returned.
     */
    static final String selectNextSet = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.date > ? AND s.type=? AND d.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.date > ? AND ls.type=? AND s._id is null  ORDER BY s.date ASC LIMIT 1 ";

    // these same as normal set selectors but ID added
    static final String selectNextSetId = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s, delete_tbl d        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=s.signature)        WHERE s.date > ? AND s.type=? AND s._id > ? AND delete_tbl.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls, delete_tbl d        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl on (d.signature=ls.signature)        WHERE ls.date > ? AND ls.type=? AND ls._id < ? AND s._id is null   ORDER BY s.date ASC, s._id DESC LIMIT 1 ";

    /**
     * Only the synced half requires at least one files_mapping row for the set. Local-only sets
     * are listed even with no files. Binds type twice.
     */
    static final String selectAllSetsByTypeWithFiles = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null) ";

    static final String selectAllSetsByTypeWithFilesDesc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null)  ORDER BY s.date DESC ";

    static final String selectAllSetsByTypeWithFilesAsc = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)        WHERE s.type=? AND d.signature IS null  AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl d on (d.signature=ls.signature)        WHERE ls.type=? AND (s._id is null OR d.signature is not null)  ORDER BY s.date ASC ";

    /**
     * Finds the first type 1 set dated after the given date that shares at least one file with the
     * given set. Binds set id, date, set id, date. This yields 23 columns, with no delete
     * signature. LIMIT 1 applies to the combined result, so at most one row comes back.
     */
    static final String selectNextEventSetForSet = "SELECT DISTINCT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated from (SELECT file_id from files_mapping where set_id=?) as stmp LEFT JOIN syncdb.files_mapping sfm on (sfm.file_id=stmp.file_id)  LEFT JOIN syncdb.sets s on (s._id=sfm.set_id and s.type=1)  LEFT JOIN main.local_sets ls on (ls.signature=s.signature) WHERE s._id is not null        AND s.date > ? AND s.type=1  UNION ALL  SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated FROM (SELECT file_id from local_files_mapping where set_id=?) as ltmp LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=ltmp.file_id)  LEFT JOIN main.local_sets ls on (ls._id=lfm.set_id and ls.type=1)  LEFT JOIN syncdb.sets s on (ls.signature=s.signature) WHERE ls._id is not null AND s._id is null        AND ls.date > ? AND ls.type=1  ORDER BY s.date ASC, s._id ASC LIMIT 1";

    /**
     * Lists type 1 sets sharing any file with the given set. The given set itself is included when
     * it is type 1, because it maps its own files. Binds the set id twice. d.signature is joined
     * but not filtered, so deleted sets still appear with it filled in. DISTINCT works per half,
     * so UNION ALL can still return a set twice.
     */
    static final String selectEventSetsBySet = "SELECT DISTINCT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature from (SELECT file_id from files_mapping where set_id=?) as tmp1 LEFT JOIN syncdb.files_mapping sfm on (sfm.file_id=tmp1.file_id)  LEFT JOIN syncdb.sets s on (s._id=sfm.set_id and s.type=1)  LEFT JOIN main.delete_tbl d on (d.signature=s.signature) LEFT JOIN main.local_sets ls on (ls.signature=s.signature AND ls.type=s.type) where s._id is not null  UNION ALL  SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature FROM (SELECT file_id from local_files_mapping where set_id=?) as tmp2 LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=tmp2.file_id)  LEFT JOIN main.local_sets ls on (ls._id=lfm.set_id and ls.type=1)  LEFT JOIN syncdb.sets s on (ls.signature=s.signature AND s.type=1) LEFT JOIN main.delete_tbl d on (d.signature=s.signature) WHERE ls._id is not null AND s._id is null ORDER BY s.date DESC, s._id DESC  ";

    /**
     * Strictly earlier date. Ties on date go to the highest _id. Binds date, type.
     */
    static final String findSetBefore = "SELECT * from local_sets WHERE date < ? AND type=?  order by date DESC  , _id DESC LIMIT 1 ";
    /**
     * Fill %s with String.format before preparing. Any literal percent sign added to this template
     * must be written %%, or the format call fails. Binds date and type first, then any parameters
     * of the inserted condition. local_files is left joined, so its columns are null for mappings
     * without a file row.
     */
    static final String findSetAfterLike = "SELECT * from local_sets WHERE date > ? AND type=?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date ASC  , _id ASC LIMIT 1 ";
    /**
     * Same as the after variant but reversed: strictly earlier date, latest first, ties to the
     * highest _id. Binds date, type, then the condition's parameters.
     */
    static final String findSetBeforeLike = "SELECT * from local_sets WHERE date < ? AND type=?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date DESC  , _id DESC LIMIT 1 ";

    /**
     * Binds date, type, id, in that order.
     */
    static final String findSetBeforeId = "SELECT * from local_sets WHERE date < ? AND type=?  AND _id < ?  order by date DESC  , _id DESC LIMIT 1 ";

    /**
     * Binds date, type and id, then the condition's own parameters. Both date and id are strict
     * upper bounds, so a set with the same date but a higher id is skipped.
     */
    static final String findSetBeforeIdLike = "SELECT * from local_sets WHERE date < ? AND type=?  AND _id < ?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date DESC  , _id DESC LIMIT 1 ";

}
