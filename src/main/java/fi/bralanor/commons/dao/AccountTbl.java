/*
 * Defines the schema of a one-table store for the locally signed-in account. It holds column-name
 * constants and the column list that follows "create table if not exists", plus the create and
 * upgrade hooks that EFLibDb calls for each table in its list.
 */
package fi.bralanor.commons.dao;

import android.database.sqlite.SQLiteDatabase;

public class AccountTbl implements IDBTable {

    public static final String TAG = "AccountTbl";
    
    public static final String ACCOUNT_TABLE_NAME = "local_user";
    
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_LOGIN_NAME = "login";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_PREMIUM_EXPIRES = "premium_expires";
    public static final String KEY_PREMIUM_TRIAL = "premium_trial";
    public static final String KEY_NEWSLETTER = "newsletter_preference";
    
    /**
     * Holds the body only, with no "create table" prefix. user_id is an integer primary key, so
     * SQLite uses it as the row id; login is the only other non-null column.
     */
    public static final String ACCOUNT_TABLE_DEF =  
        ACCOUNT_TABLE_NAME + " ( " +
        KEY_USER_ID + " integer primary key not null, " +
        KEY_LOGIN_NAME + " text not null, " +  
        KEY_FIRST_NAME + " text, " +
        KEY_LAST_NAME + " text, " +
        KEY_PREMIUM_EXPIRES + " integer, " +  
        KEY_PREMIUM_TRIAL + " integer, " +  
        KEY_NEWSLETTER + " integer " + 
        " );";
    
    public AccountTbl() {
    }
    
    public String getTableName() {
        return ACCOUNT_TABLE_NAME;
    }

    public String getTableDefinition() {
        return ACCOUNT_TABLE_DEF;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + ACCOUNT_TABLE_DEF);
    }

    /**
     * Upgrade just re-runs the idempotent create, so a table that already exists keeps its old
     * columns even if ACCOUNT_TABLE_DEF has changed.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

}
