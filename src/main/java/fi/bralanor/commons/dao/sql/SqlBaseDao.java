/*
 * Base for the SQL daos: subclasses name their table, and initialize must be called with an open
 * database before any other method, since every method uses the stored handle. It also offers
 * transaction pass-throughs and a marking cycle on an updated column: unmarkAll sets updated to 0
 * on every row, getUnmarked lists rows still at 0, and removeNonUpdated deletes them, so rows not
 * given a nonzero updated in between are dropped.
 */
package fi.bralanor.commons.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * A base dao for sql objects.
 */
public abstract class SqlBaseDao {
    private static final String TAG = "SqlBaseDao";

    protected String tag;

    protected SQLiteDatabase _myDb;

    protected abstract String getTableName();

    public final void initialize(SQLiteDatabase writableDatabase) {
        _myDb = writableDatabase;
    }

    public boolean close() {
        return true;
    }

    /**
     * Unlike clearTable, this is synchronized and catches SQLiteException, returning false instead
     * of throwing.
     */
    public synchronized boolean clearAll() {
        boolean ret = false;

        try {
            _myDb.execSQL("delete from " + getTableName());
            ret = true;
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    public boolean clearTable() {
        Log.i(TAG, "delete all entries from " + getTableName());
        // Returns true unless delete throws, since the row count is never -1.
        return (_myDb.delete(getTableName(), null, null) != -1);
    }

    public final void beginTransaction() {
        _myDb.beginTransaction();
    }

    public final boolean inTransaction() {
        return _myDb.inTransaction();
    }

    public final void endTransaction() {
        _myDb.endTransaction();
    }

    public final SQLiteStatement compileStatement(String sql) {
        return _myDb.compileStatement(sql);
    }

    public final void setTransactionSuccessful() {
        _myDb.setTransactionSuccessful();
    }

    public boolean removeNonUpdated() {
        boolean ret = false;
        try {
            String whereClause = "updated=0";
            int rowsDeleted = _myDb.delete(getTableName(), whereClause, null);
            String logString = "removeNonUpdated: " + rowsDeleted;

            if (rowsDeleted != -1) ret = true;
        } catch (SQLiteException ex) {
            Log.e(TAG, "SQLiteException! : " + ex.getMessage());
            ex.printStackTrace();
        }
        return ret;
    }


    public boolean unmarkAll() {
        boolean ret = false;

        ContentValues values = new ContentValues();
        values.put("updated", 0);

        long rowId = -1;
        try {
            // The null where clause resets every row; a table without an updated column makes the
            // update throw, and the caught exception leaves the result false.
            rowId = _myDb.update(getTableName(), values, null, null);
        } catch (SQLiteException ex) {
            Log.e(TAG, "SQLiteException! : " + ex.getMessage());
            ex.printStackTrace();
        }
        if (rowId != -1) ret = true;

        return ret;
    }

    public Cursor getUnmarked() {
        Cursor c = null;
        try {
            // Returns null when the query fails; otherwise the caller owns the cursor and must
            // close it.
            c = _myDb.rawQuery("select _id, updated from " + getTableName() + " where updated=0", null);
        } catch (SQLiteException ex) {
            Log.e(TAG, "SQLiteException! : " + ex.getMessage());
            ex.printStackTrace();
        }
        return c;
    }


    public SQLiteDatabase getMyDB() {
        return _myDb;
    }

    public SQLiteDatabase getMyReadDB() {
        return _myDb;
    }

    // injection flattening copy
    public final int arrayCopy(String[] values, int index, String[] injection) {
        // Copies all of injection into values starting at index and returns the next free slot:
        // index 2 with three strings fills slots 2 to 4 and returns 5. values must have room, or
        // an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < injection.length; i++) {
            values[index++] = injection[i];
        }

        return index;
    }

}
