/*
 * Defines the sync_action_tbl table that stores queued sync actions, and keeps older databases in
 * step with it by adding columns during upgrade.
 */
package fi.bralanor.commons.dao;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class SyncActionTbl implements IDBTable {
    public static final String TAG = "SyncActionTbl";

    public static final String SYNC_ACTION_TABLE_NAME = "sync_action_tbl";

    public static final String KEY_ACTION_TYPE = "type";
    public static final String KEY_ACTION_ID = "action_id";
    public static final String KEY_ACTION_TBL = "tbl";
    public static final String KEY_ACTION_PARAMS = "params";
    public static final String KEY_ACTION_ATTEMPTS = "attempts";
    public static final String KEY_ACTION_LAST_STATUS = "last_status";
    public static final String KEY_ACTION_CREATED = "_created";

    /**
     * A freshly created table already has attempts, last_status and _created, each defaulting to
     * 0, which is why onUpgrade returns right after creating it instead of running the ALTERs.
     */
    public static final String SYNC_ACTION_TABLE_DEF = SYNC_ACTION_TABLE_NAME + " ( " +
            "_id integer not null primary key autoincrement, " +
            "type integer not null, " +
            "action_id integer not null, " +
            "tbl integer not null, " +
            "params text, " +
            "attempts integer default '0', " +
            "last_status integer default '0', " +
            "_created integer default '0' " +
            ");";

    @Override
    public String getTableName() {
        return SYNC_ACTION_TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + SYNC_ACTION_TABLE_DEF);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If the table is absent it is created with all columns and nothing more is done.
        // Otherwise the ALTERs below run only for upgrades that cross version 11 or 14.
        if (DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{SYNC_ACTION_TABLE_NAME}) == 0) {
            onCreate(db);
            return;
        }
        // Crossing version 11 adds attempts and last_status; an upgrade from 10 to 14 runs both
        // this block and the next one.
        if (oldVersion < 11 && newVersion >= 11) {
            db.execSQL("ALTER TABLE " + SYNC_ACTION_TABLE_NAME + " ADD "
                    + SyncActionTbl.KEY_ACTION_ATTEMPTS
                    + " integer default '0' ");

            db.execSQL("ALTER TABLE " + SYNC_ACTION_TABLE_NAME + " ADD "
                    + SyncActionTbl.KEY_ACTION_LAST_STATUS
                    + " integer default '0' ");
        }
        if (oldVersion < 14 && newVersion >= 14) {
            // The default for _created is fixed when the ALTER runs, so every existing row gets
            // the upgrade time in milliseconds, and later inserts that omit _created get that same
            // value, while rows in a freshly created table default to 0.
            long curTime = System.currentTimeMillis();
            db.execSQL("ALTER TABLE " + SYNC_ACTION_TABLE_NAME + " ADD "
                    + SyncActionTbl.KEY_ACTION_CREATED
                    + " integer default '" + curTime + "' ");
        }
    }

    @Override
    public String getTableDefinition() {
        return SYNC_ACTION_TABLE_DEF;
    }
}
