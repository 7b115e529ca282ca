package fi.bralanor.commons.dao.sql;

import fi.bralanor.commons.dao.ISetsDao;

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

}
