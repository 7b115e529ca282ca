/*
 * Answers configuration lookups: the share and thumbnail formats are read by key from the config
 * table, and the host name is a fixed string.
 */
package fi.bralanor.commons.dao.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import fi.bralanor.commons.dao.IConfigDao;

/**
 * A config dao.
 */
public class SqlConfigDao extends SqlBaseDao implements IConfigDao {
    public static final String TAG = "SqlConfigDao";

    // as defined by the dao base
    @Override
    protected String getTableName() {
        return "config";
    }

    @Override
    public String getHostName() {
        return "beta.cardsync.example";
    }

    private String getKey(String key) {
        Cursor cs = null;
        try {
            cs = getMyDB()
                    .rawQuery(
                            "select key, value from config where key=?",
                            new String[] { key });
            if (cs != null) {
                // The loop returns on its first row, so only the first match is used; no match or
                // a caught SQLiteException gives null, and the finally block still closes the
                // cursor after the early return.
                while (cs.moveToNext()) {
                    return cs.getString(1);
                }
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        return null;
    }

    @Override
    public String getShareFormat() {
        return getKey("share_url");
    }

    @Override
    public String getThumbnailFormat() {
        return getKey("thumbnail_url");
    }
}
