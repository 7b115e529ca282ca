/*
 * Records signatures in delete_tbl and removes them again by signature.
 */
package fi.bralanor.commons.dao.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;

import fi.bralanor.commons.dao.IDeleteDao;

/**
 * A dao for signatures of deleted items.
 */
public class SqlDeleteDao extends SqlBaseDao implements IDeleteDao {
    public static final String TAG = "SqlDeleteDao";

    @Override
    protected String getTableName() {
        return "delete_tbl";
    }

    @Override
    public long insert(String signature) {
        long ret = -1;

        ContentValues values = new ContentValues();

        values.put("signature", signature);

        try {
            // Returns the new row id, or -1 when insert fails or an SQLiteException is caught.
            ret = getMyDB().insert(getTableName(), null, values);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    @Override
    public boolean delete(String signature) {
        boolean ret = true;

        try {
            String selection = "signature=?";
            String selectionArgs[] = {signature};
            // Removes every row with this signature, so duplicates go together; zero matches still
            // returns true, and false comes only from a caught SQLiteException.
            if (getMyDB().delete(getTableName(), selection, selectionArgs) == -1) {
                ret = false;
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            ret = false;
        }

        return ret;
    }
}
