package fi.bralanor.commons.dao.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import fi.bralanor.commons.dao.ISetsDao;
import fi.bralanor.commons.domain.SetInfo;
import java.util.Arrays;

/**
 * Reads sets from two schemas: synced sets in syncdb.sets and local sets in main.local_sets. Every
 * lookup returns at most one row and never throws SQLiteException to the caller.
 */
public class SqlSetsDao extends SqlBaseDao implements ISetsDao {

    @Override
    public SetInfo getPrevSyncSet(final long setId, final long date, final int type) {
        // The first branch takes synced sets whose signature is not listed in delete_tbl. The
        // second takes local sets that have no synced set with the same type and signature. The
        // second branch swaps the two column groups, so the first eleven columns always describe
        // the matching set. UNION ALL needs both branches to return the same 24 columns in the
        // same order. The result is the newest set older than date with an _id below setId; equal
        // dates fall back to the highest _id.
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
        // A null cols or filter falls back to the unfiltered lookup. In that case both arrays are
        // ignored.
        if (cols == null || filter == null) {
            return getPrevSyncSet(setId, date, type);
        } else {
            return doQueryIntegratedSet("SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "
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
                            + " WHERE ls.signature=s.signature AND %s),0) > 0 "
                            + " ORDER BY s.date DESC, s._id DESC LIMIT 1 ",
                    new String[]{
                            String.valueOf(date), String.valueOf(type),
                            String.valueOf(date), String.valueOf(type),
                            String.valueOf(setId), String.valueOf(setId)
                    });
        }
    }

    /**
     * Only the first row is turned into a SetInfo. The result is null when the cursor is null or
     * empty, or when SQLite throws. The cursor is closed on every path.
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
     * Same contract as doQueryIntegratedSet, except the row goes to generateFullSyncSetInfo and
     * errors are logged instead of printed.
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

    /**
     * Returns the earliest set dated after date, under the same rules as the previous-set query.
     * The order uses s.date alone, so which of two sets sharing a date comes back is not fixed.
     */
    @Override
    public SetInfo getNextSyncSet(final long date, final int type) {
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
        // A null cols or filter falls back to the unfiltered query.
        if (cols == null || filter == null) {
            return getNextSyncSet(date, type);
        } else {
            StringBuilder files = new StringBuilder(32);
            StringBuilder local_files = new StringBuilder(32);
            String debugMsg = "getNextSyncSet: type=" + type + " date " + date + " cols: "
                    + Arrays.toString(cols) + " filter " + Arrays.toString(filter);
            // One "LIKE ?" is appended per column, so filter must hold exactly cols.length values.
            // Column names go into the text as given, and only the filter values are bound. For
            // cols {"name", "mime"} this gives "files.name LIKE ? AND files.mime LIKE ?". cols
            // must not be empty: an empty list leaves "AND )" in the query, SQLite rejects it, and
            // the call returns null.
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
            k = arrayCopy(args, k, tmp);
            k = arrayCopy(args, k, filter);
            k = arrayCopy(args, k, tmp);
            arrayCopy(args, k, filter);

            // The first %s takes the files condition and the second the local_files condition. A
            // set is kept only if at least one of its mapped files matches every LIKE condition.
            // The _id tie-break makes the pick stable when two sets share a date.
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
                            + " WHERE ls.signature=s.signature AND %s),0) > 0 "
                            + " ORDER BY s.date ASC, s._id ASC LIMIT 1 ",
                            files.toString(), local_files.toString()),
                    args);
        }
    }

    /**
     * Like the setId variant, but with no _id bound and no _id tie-break. When two sets share the
     * newest earlier date, either may be returned.
     */
    @Override
    public SetInfo getPrevSyncSet(final long date, final int type) {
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
        // A null cols or filter falls back to the unfiltered query.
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
                            + " WHERE ls.signature=s.signature AND %s),0) > 0 "
                            + " ORDER BY s.date DESC, s._id DESC LIMIT 1 ",
                            files.toString(), local_files.toString()),
                    args);
        }
    }

    /**
     * Counts file mappings of one set. The table is chosen from the id alone. Returns 0 when there
     * is no row or on error.
     */
    @Override
    public int getSetCount(long setId) {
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

    /**
     * Counts how many local sets of the given type contain the file. Only local tables are
     * consulted, and errors yield 0.
     */
    @Override
    public int containedIn(int setType, long fileId) {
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

    /**
     * Returns the generation_id of the local set, not its _id. Returns -1 when no local set has
     * this id or when the query fails.
     */
    @Override
    public long containsSet(final long id) {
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

    /**
     * Returns the attr column of the local set with this id. Returns null when there is no such
     * row, when the column holds NULL, or on error. The column index is looked up by name, so the
     * select list order does not matter.
     */
    @Override
    public String getAttr(long id) {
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

}
