/*
 * Keeps a firmware version and file path for each device mac in the firmwarelist table.
 * insertOrUpdate looks the mac up with getFirmware, then passes the Firmware to updateFirmware as
 * either an insert or an update matched on mac. Reads go through generateFirmwareFromCursor, which
 * lowercases the mac, and the public getters then strip single quotes from it.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.syverio.android.mobi.dao.IFirmwareDao;
import com.syverio.android.mobi.domain.Firmware;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SqlFirmwareDao extends SqlBaseDao
		implements IFirmwareDao {

	private static final String TAG = "SqlFirmwareDao";
	private static final String firmwareQuery = "SELECT * from firmwarelist where mac=?";

	@Override
	protected String getTableName() {
		return "firmwarelist";
	}

	private Firmware generateFirmwareFromCursor(Cursor c) {
		Firmware firmware = new Firmware();

		firmware.setMac(c.getString(c.getColumnIndex("mac")));
		if (firmware.getMac() != null) {
			firmware.setMac(firmware.getMac().toLowerCase());
		}

		// set version and firmwarePath
		firmware.setVersion(c.getString(c.getColumnIndex("firmware_version")));
		firmware.setFilepath(c.getString(c.getColumnIndex("firmware_path")));

		return firmware;
	}

	/**
	 * A null version or path is stored as the text unknown. mac is written only on insert, because
	 * an update finds its row by mac and leaves that column unchanged. A failure from
	 * insertOrThrow arrives as a SQLiteException and gives false.
	 */
	private boolean updateFirmware(final Firmware firmware, boolean insertMe) {
		boolean successfulCommit = false;

		ContentValues values = new ContentValues();

		// update version and firmwarePath with new values
		if (firmware.getVersion() != null) {
			values.put("firmware_version", firmware.getVersion());
		} else {
			// store a placeholder instead of null
			values.put("firmware_version", "unknown");
		}
		if (firmware.getFilepath() != null) {
			values.put("firmware_path", firmware.getFilepath());
		} else {
			values.put("firmware_path", "unknown");
		}

		try {
			if (insertMe) {
				values.put("mac", firmware.getMac());
				Log.i(TAG, "Inserting firmware " + firmware.getMac());
				long num = getMyDB().insertOrThrow("firmwarelist", null, values);
				successfulCommit = (num != -1 ? true : false);
			} else {
				successfulCommit = (getMyDB().update("firmwarelist", values, "mac=?", new String[] { firmware.getMac() }) != -1 ? true : false);
				Log.i(TAG, "Update: device " + firmware.getMac() + " ver: " + firmware.getVersion() + " path: " + firmware.getFilepath() + " successful(" + successfulCommit + "): ");
			}
		} catch (SQLiteException se) {
			se.printStackTrace();
		}

		return successfulCommit;
	}

	@Override
	public Firmware getFirmware(String mac) {
		Firmware firm = null;
		Cursor c = null;
		try {
			c = getMyDB().rawQuery(firmwareQuery, new String[] { mac });
			//gets only one result, if available.
			if (c.moveToNext()) {
				firm = generateFirmwareFromCursor(c);
				firm.setMac(firm.getMac().replaceAll("'", ""));
			}
		} catch (SQLiteException se) {
			se.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return firm;
	}

	@Override
	public Map<String, Firmware> getFirmwares() {
		Map<String, Firmware> firmwares = new ConcurrentHashMap<String, Firmware>();
		Cursor c = null;
		try {
			c = getMyDB().query("firmwarelist", null, null, null, null, null, null);

			while (c.moveToNext()) {
				Firmware firm = generateFirmwareFromCursor(c);
				String mac = firm.getMac().replaceAll("'", "");
				firm.setMac(mac);
				String s = "Adding device: " + firm.getMac() + ", ver=" + firm.getVersion();
				firmwares.put(mac, firm);
			}
		} catch (SQLiteException se) {
			se.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return firmwares;
	}

	@Override
	public boolean insertOrUpdate(Firmware firm) {
		return updateFirmware(firm, (this.getFirmware(firm.getMac()) != null ? false : true));
	}

	@Override
	public boolean deleteFirmwareEntry(String macAddress) {
		boolean successfullyDeleted = false;

		String s = "deleteFirmwareEntry: " + macAddress;
		try {
			successfullyDeleted = (getMyDB().delete("firmwarelist", "mac=?", new String[] { macAddress }) != -1 ? true : false);
		} catch (SQLiteException se) {
			se.printStackTrace();
		}
		return successfullyDeleted;
	}
}
