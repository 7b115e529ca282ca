/*
 * Defines a table keyed by a unique, non-null signature text, created and upgraded through the
 * same IDBTable hooks as the other tables.
 */
package fi.bralanor.commons.dao;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class DeleteTbl implements IDBTable {
    public static final String TAG = "DeleteTbl";
    
    public static final String DEL_TABLE_NAME = "delete_tbl";

    public static final String DEL_TABLE_DEF = 
        DEL_TABLE_NAME + " (  " + 
        "signature text not null primary key"
        + " );";
    
    public DeleteTbl() {
    }

    public String getTableName() {
        return DEL_TABLE_NAME;
    }
    
    public String getTableDefinition() {
        return DEL_TABLE_DEF;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + DEL_TABLE_DEF);
        // When TxnTbl's table has no rows, this adds one row holding 0. The count query throws if
        // that table is missing, so it relies on TxnTbl being created first, which EFLibDb's array
        // order does.
        if (DatabaseUtils.queryNumEntries(db, TxnTbl.TXN_TABLE_NAME) == 0)
            db.execSQL("insert into txn values(0)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

}
