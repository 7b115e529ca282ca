/*
 * Defines the txn table, which holds a last_txn_id value, and makes sure it exists with a starting
 * row of 0; upgrades just repeat that setup.
 */
package fi.bralanor.commons.dao;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class TxnTbl implements IDBTable {
    public static final String TAG = "TxnTbl";

    public static final String TXN_TABLE_NAME = "txn";
    public static final String KEY_LAST_TXN_ID = "last_txn_id";

    public static final String TXN_TABLE_DEF = TXN_TABLE_NAME + " ( " +
            KEY_LAST_TXN_ID + " bitint(20) not null " +
            ");";

    @Override
    public String getTableName() {
        return TXN_TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + TXN_TABLE_DEF);
        // The row is inserted only when the table is empty, so rerunning onCreate from onUpgrade
        // keeps the stored id and adds no second row.
        if (DatabaseUtils.queryNumEntries(db, TXN_TABLE_NAME) == 0)
            db.execSQL("insert into " + TXN_TABLE_NAME + " values(0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public String getTableDefinition() {
        return TXN_TABLE_DEF;
    }
}
