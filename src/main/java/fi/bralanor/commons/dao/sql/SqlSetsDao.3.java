package fi.bralanor.commons.dao.sql;

import android.database.Cursor;

import fi.bralanor.commons.dao.ISetsDao;
import fi.bralanor.commons.domain.SetInfo;

import java.util.ArrayList;
import java.util.List;

public class SqlSetsDao extends SqlBaseDao implements ISetsDao {

    /**
     * Half-open range, so adjacent ranges never share a set: with start 100 and end 200, dates 100
     * to 199 match and a set dated 200 falls in the next range. Only type 1 sets are counted.
     */
    public static final String whereRange = "date >= ? AND date < ? "
            + " AND type=1 ";

    public static final String whereType = "type = ? ";

    public static final String whereSet = "_id = ?";

    public static final String whereSetSig = "signature = ?";

    /**
     * Appended to a query that names its set table s; it keeps only sets that have at least one
     * files_mapping row.
     */
    static final String zeroCheck = " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 ";

    static final String syncSets = "SELECT * from sets ";

    static final String syncSetsUpdated = "SELECT * from sets WHERE " + " updated=? order by date ";

    static final String syncSetsType = "SELECT * from sets " + " WHERE type=? order by date ";

	/**
	 * In SQLite length(NULL) is NULL, so sets whose signature is NULL are not returned; only those
	 * with an empty signature are.
	 */
	static final String setsByNullSig = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, s.updated "
			+" FROM local_sets s "
			+" WHERE length(s.signature)=0 ";

	/**
	 * The twelve set columns come first, then fm.file_id and fm.set_id; code reading the cursor by
	 * position relies on this order.
	 */
	static final String setsByFileWhere = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, s.updated, fm.file_id, fm.set_id "
			+" FROM local_files_mapping fm, local_sets s "
			+" WHERE file_id=? AND fm.set_id=s._id "
			+" order by s.date ";

	static final String setsByFileWhereType = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, s.updated, fm.file_id, fm.set_id "
			+" FROM local_files_mapping fm, local_sets s "
			+" WHERE file_id=? AND fm.set_id=s._id AND s.type=? "
			+" order by s.date ";

    /**
     * One placeholder inside in (...) takes one bound value, so each call checks a single type.
     */
    static final String syncContainedIn = "SELECT COUNT(*) "
            + " FROM local_files_mapping fm, local_sets s "
            + " WHERE file_id=? AND fm.set_id=s._id AND s.type in (?) ";

    static final String syncSetCount = "SELECT COUNT(1) from files_mapping "
            + " WHERE set_id=?"
            ;

    static final String syncSetAttr = "SELECT _id, attr from sets "
            + " WHERE _id=?"
            ;

    /**
     * Appended to a query that names its set table s. The comparison is strict, so a set with
     * exactly the given date is not counted as next.
     */
    static final String syncNextCheck = "       AND s.date > ? AND s.type=1"
            + " ";

    static final String syncPrevCheck = "       AND s.date < ? AND s.type="
            + "1 ";

    /**
     * The %s is text put into the SQL, not a bound ? parameter, so it must be a valid condition on
     * files_mapping or files columns.
     */
    static final String syncdbZeroCheckLike = " AND ifnull((select count(files_mapping.file_id) from files_mapping "
            + " LEFT JOIN files on (files_mapping.file_id=files._id)"
            + " WHERE set_id=s._id AND %s "
            + " ),0) > 0 ";

    /**
     * Same as above for the local tables, but the outer query must name both ls and s, since rows
     * are matched through the signature.
     */
    static final String syncdbZeroCheckLocalLike = " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "
            + " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "
            + " WHERE ls.signature=s.signature AND %s),0) > 0 ";

    /**
     * Bind the same signature to both placeholders. The first half gives the syncdb set with its
     * local match, if any. The second gives a local set only when syncdb has none, so a signature
     * in both databases yields one row.
     */
    static final String syncSetWhereSig = "select sets.*,local_sets.*" +
            " from syncdb.sets" +
            " left join main.local_sets on (main.local_sets.signature=syncdb.sets.signature)" +
            " WHERE syncdb.sets.signature=?" +
            " UNION ALL SELECT sets.*, local_sets.*" +
            " from local_sets left join sets on (sets.signature=main.local_sets.signature)" +
            " WHERE main.local_sets.signature=? AND sets._id IS null ";

    /**
     * Three parameters: syncdb set id, a local set id used when no local set shares that syncdb
     * set's signature, then the syncdb set id again.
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
     * Bind the file id twice. The first half lists syncdb sets holding the file, minus any whose
     * signature is in delete_tbl, so its last column is always null. The second half lists local
     * sets holding the file that have no syncdb set with the same signature. Both halves must keep
     * the same column count for UNION ALL.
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
     * As syncFileSets, but in the second half a local set counts as known to syncdb when a syncdb
     * set has the same name.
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
     * Parameters in order: file id, type, file id, type. Local sets are joined only when their
     * type equals the syncdb set's type.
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
     * Parameters as in syncFileSetsType; in the second half syncdb sets are matched by type and
     * name instead of signature.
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
     * Parameters: type, date, type, date. A local set is added only when no row in sets has the
     * same signature and type. Eleven columns, without updated.
     */
    public static final String syncSetWhereType = " SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, "
            +" s.end_date, s.attr, s.generation_id, s.__created_on from sets s "
            +" WHERE s.type=? AND s.date=? "
            +" UNION ALL "
            +" SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "
            +"ls.end_date, ls.attr, ls.generation_id, ls.__created_on from local_sets ls left join sets on (sets.signature=ls.signature AND sets.type=ls.type) "
            +"where ls.type=? AND ls.date=? AND sets._id IS null ";

    /**
     * Parameters: type, name, type, name; local sets are matched to sets by name and type.
     */
    public static final String syncSetWhereTypeName = " SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, "
            +" s.end_date, s.attr, s.generation_id, s.__created_on from sets s "
            +" WHERE s.type=? AND s.name=? "
            +" UNION ALL "
            +" SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "
            +"ls.end_date, ls.attr, ls.generation_id, ls.__created_on from local_sets ls left join sets on (sets.name=ls.name AND sets.type=ls.type) "
            +"where ls.type=? AND ls.name=? AND sets._id IS null ";

	/**
	 * Parameters: date, type, date, type. Each half puts the row it found in the first eleven
	 * columns and its counterpart after them, so the ORDER BY date column holds the found row's
	 * date either way. LIMIT 1 gives the nearest earlier set: with dates 10, 20 and 30 and a given
	 * date of 25 the result is 20. The last column is non-null only in the second half, for a
	 * signature listed in delete_tbl.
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
     * Parameters: date, type, id for each half. The id bound and the second sort key give a set
     * order among sets with equal dates.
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
     * Six parameters as in selectPrevSetId, plus two %s slots, one per half, each filled with a
     * file condition.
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


    /**
     * Six parameters, date, type and id for each half, plus two %s slots.
     */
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
     * Parameters: date, type, date, type, plus two %s slots. Ascending order with LIMIT 1 gives
     * the nearest later set: with dates 10, 20 and 30 and a given date of 15 the result is 20.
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
     * Parameters: date, type, date, type, plus two %s slots; descending order with LIMIT 1 gives
     * the nearest earlier set.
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

    /**
     * Parameters: set id, date, set id, date. Looks for type 1 sets that share a file with the
     * given set and are dated before the given date.
     */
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
     * Bit flags meant to be combined with | and tested with &: CAN_MODIFY | CAN_RENAME is 0x82.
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
     * Returns an empty list, never null, when the cursor is null or has no rows.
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
            // The cursor is closed only after every row has been read into the list.
            c.close();
        }
        return list;
    }

    @Override
    protected String getTableName() {
        // Name of the table behind this DAO; the sync queries above also read syncdb.sets, which
        // this name does not cover.
        return "local_sets";
    }

}
