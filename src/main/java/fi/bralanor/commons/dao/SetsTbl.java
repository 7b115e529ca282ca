/*
 * Defines the local_sets table and prepares it: onCreate creates the table when absent, seeds five
 * fixed set rows with ids 2 to 6, then builds three indexes. onUpgrade ignores the version numbers
 * and reruns onCreate, which can repeat without duplicating anything because the table and indexes
 * use "if not exists" and each seed row is looked up by id before it is inserted. createIndex and
 * dropIndex are static, so they can also run on their own, and dropIndex removes the same three
 * index names.
 */
package fi.bralanor.commons.dao;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SetsTbl implements IDBTable {
    public static final String TAG = "SetsTbl";

    public static final String SETS_TABLE_NAME = "local_sets";

    public static final String KEY_SET_GEN_ID = "generation_id";
    public static final String KEY_SET_UPDATED = "updated";
    public static final String KEY_SET_TYPE = "type";

    public static final String KEY_SET_NAME = "name";
    public static final String KEY_SET_SIGNATURE = "signature";
    public static final String KEY_SET_FLAGS = "flags";
    public static final String KEY_SET_DATE = "date";
    public static final String KEY_SET_START_DATE = "start_date";
    public static final String KEY_SET_END_DATE = "end_date";
    public static final String KEY_SET_ATTR = "attr";
    public static final String KEY_SET_CREATED = "__created_on";
    public static final String KEY_SET_DESCRIPTION = "description";

    /**
     * Set type codes stored in the type column; the seeded rows use 6, 7, 8, 5 and 9.
     */
    public static final long SETS_TYPE_EVENTS = 1;
    public static final long SETS_TYPE_ALBUMS = 2;
    public static final long SETS_TYPE_LABELS = 3;
    public static final long SETS_TYPE_CAMERAS = 4;
    public static final long SETS_TYPE_FAVORITES = 5;
    public static final long SETS_TYPE_TRASH = 6;
    public static final long SETS_TYPE_VIDEOS = 7;
    public static final long SETS_TYPE_RECENT = 8;
    public static final long SETS_TYPE_DATE = 9;
    public final static long SETS_TYPE_VIRT = 12;
    public final static long SETS_TYPE_SMARTVIEW = 16;

    /**
     * The column order here is what the positional values(...) inserts in insertDefaultSets rely
     * on: _id, type, name, signature, flags, date, start_date, end_date, attr, generation_id,
     * __created_on, updated, so reordering or adding a column breaks those inserts.
     */
    public static final String SETS_DEF = SETS_TABLE_NAME + " ( " +
            "_id integer not null primary key autoincrement, " +
            "type integer not null, " +
            "name text, " +
            "signature text, " +
            "flags integer not null, " +
            "date integer, " +
            "start_date integer, " +
            "end_date integer, " +
            "attr text, " +
            "generation_id integer not null, " +
            "__created_on integer, " +
            "updated integer not null " +
            ");";

    @Override
    public String getTableName() {
        return SETS_TABLE_NAME;
    }

    @Override
    public String getTableDefinition() {
        return SETS_DEF;
    }

    /**
     * Seeds the built-in sets one at a time: for each id it queries for an existing row and
     * inserts only when none is found, so rows already present, even if edited, are left
     * untouched.
     */
    public void insertDefaultSets(SQLiteDatabase db) {
        Cursor c = null;
        try {
            // The column prefix is "local_sets".substring(6, 6), which is empty, so the filter is
            // simply _id=?; this first lookup is for id 2.
            c = db
                    .rawQuery(
                            "SELECT * from "
                                    + SetsTbl.SETS_TABLE_NAME
                                    + " where "
                                    + SetsTbl.SETS_TABLE_NAME.substring(
                                    "local_".length(), 6)
                                    + "_id=?",
                            new String[]{String.valueOf(2)});
            // Trash row: _id 2, type 6 (SETS_TYPE_TRASH), flags 0, date set to the current Unix
            // time in seconds, start_date and end_date 0, attr empty, generation_id 1,
            // __created_on 0 and updated 0.
            if (c == null || c.getCount() == 0) {
                db.execSQL("insert into "
                        + SetsTbl.SETS_TABLE_NAME
                        + " values(2, 6, "
                        + "'Trash'"
                        + ", '7316b3d5fef9b3562d32f7c39f154a3bc3ab9c58', "
                        + 0
                        + ", "
                        + (System.currentTimeMillis() / 1000)
                        + ", 0, 0, '', 1, 0, 0)");
            }
            // Each cursor is closed before the variable is reused for the next lookup.
            if (c != null) {
                c.close();
            }
            c = db
                    .rawQuery(
                            "SELECT * from "
                                    + SetsTbl.SETS_TABLE_NAME
                                    + " where "
                                    + SetsTbl.SETS_TABLE_NAME.substring(
                                    "local_".length(), 6)
                                    + "_id=?",
                            new String[]{String.valueOf(3)});
            // Videos row: _id 3 with type 7 (SETS_TYPE_VIDEOS), other columns as for Trash.
            if (c == null || c.getCount() == 0) {
                db.execSQL("insert into "
                        + SetsTbl.SETS_TABLE_NAME
                        + " values(3, 7, "
                        + "'Videos'"
                        + ", '39f193cfd7d0955cc821f3074a82b7d4b89d22bc', "
                        + 0
                        + ", "
                        + (System.currentTimeMillis() / 1000)
                        + ", 0, 0, '', 1, 0, 0)");
            }
            if (c != null) {
                c.close();
            }
            /**
             *  4	8	Recents	1ea51bf32497d1b3708522b430b288a129f65307	0
             */
            c = db
                    .rawQuery(
                            "SELECT * from "
                                    + SetsTbl.SETS_TABLE_NAME
                                    + " where "
                                    + SetsTbl.SETS_TABLE_NAME.substring(
                                    "local_".length(), 6)
                                    + "_id=?",
                            new String[]{String.valueOf(4)});
            // Recents row: _id 4 with type 8 (SETS_TYPE_RECENT).
            if (c == null || c.getCount() == 0) {
                db.execSQL("insert into "
                        + SetsTbl.SETS_TABLE_NAME
                        + " values(4, 8, " + "'Recents'"
                        + ", '1ea51bf32497d1b3708522b430b288a129f65307', "
                        + 0
                        + ", "
                        + (System.currentTimeMillis() / 1000)
                        + ", 0, 0, '', 1, 0, 0)");
            }
            if (c != null) {
                c.close();
            }
            /**
             *  5	5	Favorites	28a5c2818590ee3c4d5d93a448190f3397144303	0
             */
            c = db
                    .rawQuery(
                            "SELECT * from "
                                    + SetsTbl.SETS_TABLE_NAME
                                    + " where "
                                    + SetsTbl.SETS_TABLE_NAME.substring(
                                    "local_".length(), 6)
                                    + "_id=?",
                            new String[]{String.valueOf(5)});
            // Favorites row: _id 5 with type 5 (SETS_TYPE_FAVORITES).
            if (c == null || c.getCount() == 0) {
                db.execSQL("insert into "
                        + SetsTbl.SETS_TABLE_NAME
                        + " values(5, 5, 'Favorites'"
                        + ", '28a5c2818590ee3c4d5d93a448190f3397144303', "
                        + 0
                        + ", "
                        + (System.currentTimeMillis() / 1000)
                        + ", 0, 0, '', 1, 0, 0)");
            }
            if (c != null) {
                c.close();
            }
            c = db
                    .rawQuery(
                            "SELECT * from "
                                    + SetsTbl.SETS_TABLE_NAME
                                    + " where "
                                    + SetsTbl.SETS_TABLE_NAME.substring(
                                    "local_".length(), 6)
                                    + "_id=?",
                            new String[]{String.valueOf(6)});
            // Date row: _id 6 with type 9 (SETS_TYPE_DATE); this method seeds no row with id 1.
            if (c == null || c.getCount() == 0) {
                db.execSQL("insert into "
                        + SetsTbl.SETS_TABLE_NAME
                        + " values(6, 9, 'Date'"
                        + ", 'b6589fc6ab0dc82cf12099d1c2d40ab994e8410c', "
                        + 0
                        + ", "
                        + (System.currentTimeMillis() / 1000)
                        + ", 0, 0, '', 1, 0, 0)");
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception ex) {
            // Any failure, including a failed query, is rethrown as IllegalStateException, so
            // onCreate stops before createIndex runs.
            throw new IllegalStateException(
                    "Could not insert default table entries", ex);
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Order matters: the table must exist before seeding, and the indexes are built last.
        db.execSQL("create table if not exists " + getTableDefinition());
        insertDefaultSets(db);
        createIndex(db);
    }

    /**
     * Builds index 1 on type, index 2 on signature and index 3 on (date, type); an index that
     * already exists is kept because of "if not exists".
     */
    public static void createIndex(SQLiteDatabase db) {
        db.execSQL("create index if not exists "
                + SetsTbl.SETS_TABLE_NAME + "_table__idx1" + " on "
                + SetsTbl.SETS_TABLE_NAME
                + " (" + SetsTbl.KEY_SET_TYPE + ") ");
        db.execSQL("create index if not exists "
                + SetsTbl.SETS_TABLE_NAME + "_table__idx2" + " on "
                + SetsTbl.SETS_TABLE_NAME
                + " (" + SetsTbl.KEY_SET_SIGNATURE + ") ");
        db.execSQL("create index if not exists "
                + SetsTbl.SETS_TABLE_NAME + "_table__idx3" + " on "
                + SetsTbl.SETS_TABLE_NAME
                + " (" + SetsTbl.KEY_SET_DATE + ", "
                + SetsTbl.KEY_SET_TYPE + ") ");
    }

    /**
     * All three drops share one try block, so if one throws, the remaining drops are skipped and
     * only an error is logged; a missing index does not throw because of "if exists".
     */
    public static void dropIndex(SQLiteDatabase db) {
        try {
            db.execSQL("drop index if exists "
                    + SetsTbl.SETS_TABLE_NAME + "_table__idx1 ");
            db.execSQL("drop index if exists "
                    + SetsTbl.SETS_TABLE_NAME + "_table__idx2 ");
            db.execSQL("drop index if exists "
                    + SetsTbl.SETS_TABLE_NAME + "_table__idx3 ");
        } catch (Throwable t) {
            Log.e(TAG, "Drop index failed");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are not used; rerunning onCreate adds the table, seed rows or
        // indexes only where they are missing.
        onCreate(db);
    }

    public static String getSetTypeString(Resources res, int setTypeCode) {
        return "";
	}
}
