package fi.bralanor.commons.dao.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import fi.bralanor.commons.dao.ISetsDao;
import fi.bralanor.commons.domain.SetInfo;

import java.util.ArrayList;
import java.util.List;

public class SqlSetsDao extends SqlBaseDao implements ISetsDao {

    @Override
    public List<SetInfo> getEventSetsBySet(long setid, int offset, int limit,
                                           int sorting) {

        Cursor c = null;
        String query = "";
        List<SetInfo> rv = new ArrayList<>();
        try {
            // Set ids at or above 2000000 are looked up in both the synced and the local file
            // mappings. Lower ids are looked up in the local tables only.
            if (setid >= 2000000L) {
                // The first half returns type 1 synced sets that share a file with the given set
                // through syncdb files_mapping. The local set with the same signature and type is
                // attached when one exists. The second half returns type 1 local sets that share a
                // file through local_files_mapping and have no synced counterpart. Because of
                // that, a signature never comes from both halves. In the second half the local
                // columns come first, so every row starts with its own set's 11 columns, then the
                // counterpart's 11, then ls.updated and d.signature. Both halves must keep this 24
                // column layout for UNION ALL. DISTINCT collapses the repeats that occur when two
                // sets share more than one file.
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

                // Both placeholders take the same set id, one for each half of the union.
                c = getMyReadDB().rawQuery(query,
                        new String[]{String.valueOf(setid),
                                String.valueOf(setid)});
            } else {
                // This row has only the 11 local set columns. It has no counterpart columns, no
                // updated column and no deletion column.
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

            // A null cursor is logged and gives an empty list, not an exception.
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
                SetInfo si = generateIntegratedSetInfo(c);
                rv.add(si);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns above, so the cursor is always
            // released.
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
        String query = "";
        Cursor c = null;
        final List<SetInfo> rv = new ArrayList<>();
        try {
            String message = "getSyncFilteredSets: type=" + type;

            // Without a filter, the two branches differ only in sort direction. Sorting 0 sorts
            // ascending, and any other value sorts descending.
            if (null == filter) {
                if (0 == sorting) {
                    // Synced sets of the type that are not listed in delete_tbl, each with its
                    // local counterpart matched by type and signature.
                    query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
                            + " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, "
                            + "ls.signature, ls.flags, "
                            + " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id,"
                            + " ls.__created_on, ls.updated, d.signature "
                            + " FROM syncdb.sets s"
                            + "        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)"
                            + "        LEFT JOIN main.delete_tbl d on (d.signature=s.signature)"
                            + "        WHERE s.type=? AND d.signature IS null ";
                    // The exclude0 filter drops synced sets that have no rows in files_mapping.
                    // The local half below is not filtered this way.
                    if (exclude0) {
                        query += " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 ";
                    }
                    // Local sets that have no synced counterpart, or whose signature is listed in
                    // delete_tbl. A deleted synced set is excluded above, so its local row stands
                    // in for it and each signature appears once. In a compound select, ORDER BY
                    // s.date refers to the first SELECT's sixth column, which holds each row's own
                    // date in both halves.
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

                // Both halves take the same type value.
                c = getMyReadDB().rawQuery(
                        query,
                        new String[]{String.valueOf(type),
                                String.valueOf(type)});
            } else {
                if (exclude0) {
                    // The filter is bound as a LIKE pattern for both halves, so the caller
                    // supplies any wildcards. For example, "%trip%" matches names containing
                    // "trip".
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
                // This must come last, because each query above ends with "ORDER BY s.date" and
                // waits for its direction.
                query += 0 == sorting ? "ASC " : "DESC ";
                // The argument order of type, filter, type, filter follows the placeholder order
                // in both query variants.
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

        // Equivalent to an unfiltered listing that keeps synced sets even when they have no files.
        return getSyncFilteredSets(type, offset, limit, sorting, null, false);
    }

    @Override
    public List<SetInfo> getSyncSetsName(int type, int offset, int limit,
                                         int sorting, String name) {

        String message = "getSyncSetsName: type=" + type
                + " name " + name;

        // Here sets pair up by type and name, not by signature. The name is compared with =, so
        // wildcards have no effect.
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

        // Type and name are bound once for each half, in placeholder order.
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

        // The first half lists synced sets the file is mapped to in syncdb.files_mapping, unless
        // they appear in delete_tbl. The local set is attached through local_files_mapping for the
        // same file and type. The second half lists local sets mapped to the file that have no
        // synced counterpart by signature and type. Both halves select sets.* before local_sets.*,
        // so synced columns always come first, and they are null in second-half rows.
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

        // The file id and type are bound in that order for each half.
        rv = doQueryFullSyncSetList(
                query,
                new String[]{String.valueOf(fileId), String.valueOf(type),
                        String.valueOf(fileId), String.valueOf(type)});

        return rv;
    }
}
