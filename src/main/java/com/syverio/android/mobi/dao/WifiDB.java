/*
 * Defines the wifiConfiguration SQLite table, which stores network entries by SSID and BSSID with
 * cipher, key management, protocol, pre-shared key, priority and flag values, and creates it with
 * "create table if not exists".
 */
package com.syverio.android.mobi.dao;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class WifiDB implements IDBTable {
	
	// All the columns of this table.
	
	public static final String KEY_SSID = "ssid";
	public static final String KEY_BSSID = "bssid";
	public static final String KEY_FLAGS = "flags";
	public static final String KEY_GROUP_CIPHER= "group_cipher";
	public static final String KEY_KEY_MGMT = "key_mgmt";
	public static final String KEY_PAIRWISE_CIPHER = "pairwise_cipher";	
	public static final String KEY_PROTOCOL = "protocol";
	public static final String KEY_PRIORITY = "priority";
	public static final String KEY_PSK = "psk";

	public static final String TAG = "WifiDB";

	public static final String CONFIGURED_SOFTAP_NETWORKS = "wifiConfiguration";
	
	/**
	 * BaseColumns._ID is Android's standard "_id" name. Every other column is NOT NULL without a
	 * default, so an insert that leaves out any of the nine values fails.
	 */
	public static final String CONFIGURED_SOFTAP_NETWORKS_DEF = CONFIGURED_SOFTAP_NETWORKS + " ( "
	+ BaseColumns._ID + "  integer primary key autoincrement,"
	+ KEY_SSID + " varchar(64) not null, "
	+ KEY_BSSID + " varchar(32) not null, "
	+ KEY_GROUP_CIPHER + " integer not null, "
	+ KEY_KEY_MGMT + " integer not null, "
	+ KEY_PAIRWISE_CIPHER + " integer not null, "
	+ KEY_PROTOCOL + " varchar(32) not null,"
	+ KEY_PSK + " varchar(255) not null,"
	+ KEY_PRIORITY + " integer not null,"
	+ KEY_FLAGS + " integer not null"
	+ ");";

	@Override
	public String getTableName() {
		return CONFIGURED_SOFTAP_NETWORKS;
	}

	@Override
	public String getTableDefinition() {
		return CONFIGURED_SOFTAP_NETWORKS_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + CONFIGURED_SOFTAP_NETWORKS_DEF);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		// Upgrades make no schema change; an existing table is kept as it is, and only a missing
		// one is created.
		onCreate(db);
	}
}
