package fi.bralanor.commons.dao.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import fi.bralanor.commons.dao.ISetsDao;
import fi.bralanor.commons.domain.SetInfo;
import java.util.Arrays;

/**
 * Set lookup and navigation queries for local and synchronised sets.
 */
public class SqlSetsDao extends SqlBaseDao implements ISetsDao {




    @Override
    public SetInfo getSet(long setId) {
        Cursor c = null;
        SetInfo s = null;
        try {
            // _id is the key, so at most one row comes back.
            c = getMyReadDB().rawQuery("SELECT * from local_sets WHERE _id=?", new String[]{String.valueOf(setId)});
            if (c == null){
                return s;
            }
            // A count above zero guarantees a first row, so the following moveToNext lands on it.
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
        Cursor c = null;
        SetInfo s = null;
        try {
            // Several sets can share a type and date. With no ORDER BY, SQLite does not define
            // which row comes first, and only that row is returned.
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
     * Runs a query and maps only its first row. Returns null when the cursor is null, the result
     * is empty or SQLite throws; the exception is only printed. The cursor is closed on every
     * path, including the early returns.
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

        // The name is bound as an argument, so it is compared exactly, not as a pattern.
        return doQueryFullSet("SELECT * from local_sets WHERE type=? AND name=? ",
                new String[]{String.valueOf(type), name});
    }

    @Override
    public SetInfo getLocalSet(String signature) {
        String s = "getLocalSet: " + signature;

        // The signature is bound as an argument and compared for equality; only the first matching
        // row is returned.
        return doQueryFullSet("SELECT * from local_sets WHERE signature=?",
                new String[]{signature});
    }

    @Override
    public SetInfo getNextSet(long date, int type) {
        // The date must be strictly later, so sets with the same date as the current one are never
        // returned. Among later sets with equal dates, the lowest _id wins.
        return doQueryFullSet("SELECT * from local_sets WHERE date > ? AND type=?  order by date ASC  , _id ASC LIMIT 1 ",
                new String[]{String.valueOf(date), String.valueOf(type)});
    }

    @Override
    public SetInfo getNextSet(long date, int type, String[] cols, String[] filter) {
        // A null cols or filter falls back to the unfiltered query.
        if(cols == null || filter == null){
            return getNextSet(date, type);
        }
        // Each column becomes "local_files.<col> LIKE ?" and the terms are joined with AND. Column
        // names go straight into the SQL text, so cols must hold column names; only the filter
        // values are bound. Example: {"name","mime"} gives "local_files.name LIKE ? AND
        // local_files.mime LIKE ?".
        StringBuilder col = new StringBuilder(32);
        String s = "getNextSet: type=" + type + " cols: " + Arrays.toString(cols) + " filter " + Arrays.toString(filter);

        for(int i=0;i<cols.length;i++){
            if(i > 0){
                col.append(" AND ");
            }
            col.append("local_files").append(".").append(cols[i]).append(" LIKE ").append(" ? ");
        }

        // Placeholder order is date, type, then one value per column. With two columns, arg is
        // [date, type, filter0, filter1], so filter values pair with cols by index.
        String[] arg = new String[cols.length + 2];
        int pos = 0;
        String[] temp = new String[]{
                String.valueOf(date), String.valueOf(type)
        };
        // The filter values are written after the two leading values, at the returned position.
        pos = arrayCopy(arg, pos, temp);
        arrayCopy(arg, pos, filter);

        // The subquery keeps only sets with at least one mapped file whose columns match every
        // LIKE condition; ifnull turns a NULL count into 0 so such sets drop out. Grouping by _id
        // gives one row per set, and date then _id ordering with LIMIT 1 picks the nearest later
        // set.
        return doQueryFullSet(String.format(
                "SELECT * from local_sets WHERE date > ? AND type=?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date ASC  , _id ASC LIMIT 1 ",
                col.toString()),
                arg);
    }

    @Override
    public SetInfo getPrevSet(long date, int type) {
        // The date must be strictly earlier. Descending order makes the closest earlier set come
        // first, and ties go to the highest _id.
        return doQueryFullSet("SELECT * from local_sets WHERE date < ? AND type=?  order by date DESC  , _id DESC LIMIT 1 ",
                new String[]{String.valueOf(date), String.valueOf(type)});
    }

    @Override
    public SetInfo getPrevSet(long date, int type, String[] cols, String[] filter) {
        if(cols == null || filter == null){
            return getPrevSet(date, type);
        }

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

        // Same as the next-set filter query, but with a strictly earlier date and descending
        // order, so the closest earlier set comes first.
        return doQueryFullSet(String.format(
                "SELECT * from local_sets WHERE date < ? AND type=?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date DESC  , _id DESC LIMIT 1 ",
                col.toString()),
                arg);
    }

    @Override
    public SetInfo getNextSet(long setId, long date, int type) {
        // Arguments bind in placeholder order: date, type, set id.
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

        // Both date > and _id > must hold, so a later set with a smaller _id is skipped.
        return doQueryFullSet(String.format(
                "SELECT * from local_sets WHERE date > ? AND type=?  AND _id > ?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date ASC  , _id ASC LIMIT 1 ",
                col.toString()),
                arg);
    }

    @Override
    public SetInfo getPrevSet(long setId, long date, int type) {

        // Arguments bind in placeholder order: date, type, set id.
        return doQueryFullSet("SELECT * from local_sets WHERE date < ? AND type=?  AND _id < ?  order by date DESC  , _id DESC LIMIT 1 ",
                new String[]{String.valueOf(date), String.valueOf(type), String.valueOf(setId)});
    }

    @Override
    public SetInfo getPrevSetForSet(long setId, long filterSetId, long date, int type) {
        return doQueryFullSet(" SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated FROM (SELECT file_id from local_files_mapping where set_id=?) as tmp LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=tmp.file_id)  LEFT JOIN main.local_sets ls on (s._id=lfm.set_id and s.type=1)  where ls._id is not null        AND ls.date < ? AND ls.type=1  ORDER BY s.date DESC, s._id DESC ",
                new String[]{String.valueOf(filterSetId), String.valueOf(date), String.valueOf(setId)});
    }

    @Override
    public SetInfo getNextSetForSet(long setId, long filterSetId, long date, int type) {
        return doQueryFullSet(" SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated FROM (SELECT file_id from local_files_mapping where set_id=?) as tmp LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=tmp.file_id)  LEFT JOIN main.local_sets ls on (s._id=lfm.set_id and s.type=1)  where ls._id is not null        AND ls.date > ? AND ls.type=1   ORDER BY ls.date ASC, s._id ASC ",
                new String[]{String.valueOf(filterSetId), String.valueOf(date), String.valueOf(setId)});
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

        // Both date < and _id < must hold, so an earlier set with a larger _id is skipped. Ties on
        // date go to the highest _id.
        return doQueryFullSet(String.format(
                "SELECT * from local_sets WHERE date < ? AND type=?  AND _id < ?  AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping  LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id)  WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0  group by _id  order by date DESC  , _id DESC LIMIT 1 ",
                col.toString()),
                arg);
    }


    @Override
    public SetInfo getNextSyncSet(long setId, long date, int type) {
        // The first branch takes synced sets that have no delete_tbl entry. The second takes local
        // sets that have no synced counterpart. In each branch the row's own set columns come
        // first and the matching set's columns second. The six arguments repeat date, type and set
        // id once for each branch, in placeholder order.
        return doQueryIntegratedSet("SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s, delete_tbl d        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=s.signature)        WHERE s.date > ? AND s.type=? AND s._id > ? AND delete_tbl.signature IS null  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls, delete_tbl d        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl on (d.signature=ls.signature)        WHERE ls.date > ? AND ls.type=? AND ls._id < ? AND s._id is null   ORDER BY s.date ASC, s._id DESC LIMIT 1 ",
                new String[]{String.valueOf(date), String.valueOf(type), String.valueOf(setId),String.valueOf(date), String.valueOf(type), String.valueOf(setId)});
    }

    @Override
    public SetInfo getNextSyncSet(long setId, long date, int type, String[] cols, String[] filter) {
        // A null cols or filter falls back to the unfiltered sync query.
        if(cols == null || filter == null){
            return getNextSyncSet(setId, date, type);
        }

        return doQueryIntegratedSet("SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date,  s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags,  ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature  FROM syncdb.sets s, delete_tbl d        LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl on (main.delete_tbl.signature=s.signature)        WHERE s.date > ? AND s.type=? AND s._id > ? AND delete_tbl.signature IS null  AND ifnull((select count(files_mapping.file_id) from files_mapping  LEFT JOIN files on (files_mapping.file_id=files._id) WHERE set_id=s._id AND %s  ),0) > 0  UNION ALL SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature  FROM main.local_sets ls, delete_tbl d        LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature)        LEFT JOIN main.delete_tbl on (d.signature=ls.signature)        WHERE ls.date > ? AND ls.type=? AND ls._id < ? AND s._id is null   AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping  LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id)  WHERE ls.signature=s.signature AND %s),0) > 0  ORDER BY s.date ASC, s._id DESC LIMIT 1 ",
                new String[]{String.valueOf(date), String.valueOf(type), String.valueOf(setId),String.valueOf(date), String.valueOf(type), String.valueOf(setId)});
    }

    @Override
    public SetInfo getNextSyncSetForSet(long setId, long filterSetId, long date, int type) {
        // Both branches consider type 1 sets only.
        String _id = String.valueOf(filterSetId);
        String _date = String.valueOf(date);
        // filterSetId picks the files of the reference set, and date bounds the candidate sets.
        // The pair is bound once per UNION branch, so the argument order is id, date, id, date.
        return doQueryIntegratedSet(
                "SELECT DISTINCT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated from (SELECT file_id from files_mapping where set_id=?) as stmp LEFT JOIN syncdb.files_mapping sfm on (sfm.file_id=stmp.file_id)  LEFT JOIN syncdb.sets s on (s._id=sfm.set_id and s.type=1)  LEFT JOIN main.local_sets ls on (ls.signature=s.signature) WHERE s._id is not null        AND s.date > ? AND s.type=1  UNION ALL  SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated FROM (SELECT file_id from local_files_mapping where set_id=?) as ltmp LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=ltmp.file_id)  LEFT JOIN main.local_sets ls on (s._id=lfm.set_id and s.type=1)  LEFT JOIN syncdb.sets s on (ls.signature=s.signature) WHERE ls._id is not null AND s._id is null        AND ls.date > ? AND ls.type=1  ORDER BY s.date ASC, s._id ASC LIMIT 1",
                new String[]{_id, _date, _id, _date});
    }

    @Override
    public SetInfo getPrevSyncSetForSet(long setId, long filterSetId, long date, int type) {
        // Both branches consider type 1 sets only.
        String _id = String.valueOf(filterSetId);
        String _date = String.valueOf(date);
        // Mirrors the next-set variant with date < and descending order; arguments are again id,
        // date, id, date.
        return doQueryIntegratedSet(
                "SELECT DISTINCT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated from (SELECT file_id from files_mapping where set_id=?) as stmp LEFT JOIN syncdb.files_mapping sfm on (sfm.file_id=stmp.file_id)  LEFT JOIN syncdb.sets s on (s._id=sfm.set_id and s.type=1)  LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) WHERE s._id is not null        AND s.date < ? AND s.type=1  UNION ALL  SELECT DISTINCT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date,  ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags,  s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated FROM (SELECT file_id from local_files_mapping where set_id=?) as ltmp LEFT JOIN main.local_files_mapping lfm on (lfm.file_id=ltmp.file_id)  LEFT JOIN main.local_sets ls on (s._id=lfm.set_id and s.type=1)  LEFT JOIN syncdb.sets s on (s.type=1 AND ls.signature=s.signature) WHERE ls._id is not null AND s._id is null        AND ls.date < ? AND ls.type=1  ORDER BY s.date DESC, s._id DESC LIMIT 1",
                new String[]{_id, _date, _id, _date});
    }

}
