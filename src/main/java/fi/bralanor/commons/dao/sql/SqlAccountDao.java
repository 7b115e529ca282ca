/*
 * Reads and writes the signed-in user's record through the database handle held by SqlBaseDao.
 * Reads take only the first row a query returns, while update and delete have no where clause and
 * so affect every row of local_user. getUser reads more columns from a table named user and builds
 * the display name from first and last name, while getLocalUser, insert and update use local_user
 * and keep the whole name in first_name. Each SQLiteException is printed and becomes a null or
 * false result.
 */
package fi.bralanor.commons.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import fi.bralanor.api.domain.User;
import fi.bralanor.commons.dao.IAccountDao;

/**
 * A dao for the user account.
 */
public class SqlAccountDao extends SqlBaseDao implements IAccountDao {
    public static final String TAG = "SqlAccountDao";

    @Override
    protected String getTableName() {
        return "local_user";
    }

    @Override
    public User getUser() {
        User ret = null;
        Cursor cs = null;

        try {
            cs = getMyDB()
                    .rawQuery(
                            "select user_id, login, first_name, last_name, premium_expires, premium_trial from user",
                            null);
            // Only the first row is read; with no rows the method returns null.
            if (cs != null) {
                if (cs.moveToNext()) {
                    ret = new User();

                    ret.setId(cs.getLong(0));
                    ret.setEmail(cs.getString(1));
                    String firstName = cs.getString(2);
                    String lastName = cs.getString(3);
                    // Name joining: ("Ann", "Lee") gives "Ann Lee", ("Ann", null) gives "Ann",
                    // (null, "Lee") gives "Lee" with no leading space, and (null, null) gives an
                    // empty string.
                    if (firstName != null && lastName != null) {
                        lastName = " " + lastName;
                    } else if (lastName == null) {
                        lastName = "";
                    }
                    if (firstName == null) {
                        firstName = "";
                    }
                    ret.setName(firstName + lastName);
                    ret.setPremiumExpires(cs.getLong(4));
                }
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        return ret;
    }

    @Override
    public User getLocalUser() {
        User ret = null;
        Cursor cs = null;

        try {
            cs = getMyDB()
                    .rawQuery(
                            "select user_id, login, first_name from "+getTableName(),
                            null);
            if (cs != null) {
                if (cs.moveToNext()) {
                    ret = new User();

                    ret.setId(cs.getLong(0));
                    ret.setEmail(cs.getString(1));
                    // The stored first_name is used as the whole name, matching what insert and
                    // update write.
                    ret.setName(cs.getString(2));
                }
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        return ret;
    }

    @Override
    public boolean update(User user) {
        boolean ret = false;

        ContentValues values = new ContentValues();

        values.put("user_id", user.getId());
        values.put("login", user.getEmail());
        values.put("first_name", user.getName());

        try {
            // With a null where clause every row is overwritten; the result is true only if at
            // least one row changed, so an empty table gives false.
            if (getMyDB().update(getTableName(), values, null, null) > 0) {
                ret = true;
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    @Override
    public boolean insert(User user) {
        boolean ret = false;

        ContentValues values = new ContentValues();

        values.put("user_id", user.getId());
        values.put("login", user.getEmail());
        values.put("first_name", user.getName());

        try {
            // insert returns -1 on failure, so any other row id counts as success.
            if (getMyDB().insert(getTableName(), null, values) != -1L) {
                ret = true;
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return ret;
    }


    @Override
    public boolean delete() {
        boolean ret = false;

        try {
            // delete returns the number of removed rows, never -1, so this reports false only when
            // an SQLiteException is caught; an already empty table still gives true.
            if (getMyDB().delete(getTableName(), null, null) != -1) {
                ret = true;
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        return ret;
    }
}
