/*
 * Reads and writes rows of the devices table through the database from getMyDB().
 * generateDeviceFromCursor turns each row into a Device, and insert and updateDevice turn a Device
 * back into ContentValues. insertOrUpdate first looks the mac up with getDevice, then passes the
 * Device to updateDevice as either an insert or an update matched on mac_address. Each read method
 * closes its cursor in a finally block. When a SQLiteException is caught, a read method returns
 * null, false or whatever it had gathered so far.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.domain.Device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SqlDeviceDao extends SqlBaseDao implements
				IDeviceDao {

	public static final String TAG = "SqlDeviceDao";
	/**
	 * Binds the mac as a parameter. getDevice and reportStatus share it, and both use only the
	 * first matching row.
	 */
	private static final String devQuery = "SELECT * from devices where mac_address=?";
	/**
	 * Selects every column of every row; getDeviceList reads only mac_address and name from it.
	 */
	private static final String devQueryMacAndName = "SELECT * from devices";

	@Override
	protected String getTableName() {
		return "devices";
	}
	
	@Override
	public Device getDevice(String mac) {
		Device dev = null;
		Cursor c = null;
		try {
			c = getMyDB()
						.rawQuery(devQuery, new String[] { mac });
			if (c.moveToNext()) {
				dev = SqlDeviceDao.generateDeviceFromCursor(c);
				dev.setMac(dev.getMac().replaceAll("'", ""));
			}
		} catch (SQLiteException se) {
			se.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return dev;
	}
	
	/**
	 * Maps each stored mac_address to its name, without lowercasing or stripping quotes. With
	 * duplicate macs, the last row read wins. ConcurrentHashMap refuses null keys and values, so
	 * every row needs a non-null mac_address, and a NULL name is kept as an empty name.
	 */
	public Map<String, String> getDeviceList(){
		Map<String, String> deviceList = new ConcurrentHashMap<String, String>();
		Cursor c = null;
		final String[] dbColumns = new String[] { "mac_address", "name" };
		try {
			c = getMyDB().rawQuery(devQueryMacAndName, null);
			if (c != null) {
				int macColumn = c.getColumnIndexOrThrow(dbColumns[0]);
				int nameColumn = c.getColumnIndexOrThrow(dbColumns[1]);
				String s = "getDeviceList() found #devices:" + c.getCount();
				while (c.moveToNext()) {
					String mac = c.getString(macColumn);
					String name = c.getString(nameColumn);
					deviceList.put(mac, name != null ? name : "");
				}
			}
		} catch (SQLiteException se) {
			se.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return deviceList;
	}

	
	@Override
	public Map<String, Device> getDevices() {
		Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
		Cursor c = null;
		try {
			c = getMyDB().query("devices", null, null, null, null, null,
						null);
			String s = "Found " + c.getCount() + " devices";
			while (c != null && c.moveToNext()) {
				Device dev = SqlDeviceDao.generateDeviceFromCursor(c);
				String mac = dev.getMac().replaceAll("'", "");
				String passPhraseKey = dev.getSoftAPPassphrase();
				dev.setMac(mac);
				dev.setSoftAPPassphrase(passPhraseKey);
				devices.put(mac, dev);
			}
		} catch (SQLiteException se) {
			se.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return devices;
	}

	@Override
	public boolean insertOrUpdate(Device device) {
		String s = "insertOrUpdate() device:" + device.getName() + " type:" + device.getType();
		return updateDevice(device, (this.getDevice(device.getMac()) != null ? false
					: true));
	}

	/**
	 * Writes one row with insert, which returns -1 for a failed insert, so success is judged from
	 * that number. It writes fewer columns than updateDevice: OTA, report status, turn-off, hi-res
	 * transfer and firmware columns are not set here.
	 */
	public boolean insert(Device device) {
		boolean success = false;
		String s = "insert device type = " + device.getType();
		ContentValues values = new ContentValues();

		values.put("mac_address", device.getMac());
		values.put("type", device.getType());
		values.put("name", device.getName());
		values.put("upload_key", device.getUploadKey());
		values.put("soft_ap_ssid", device.getSoftApSsid());
		values.put("soft_ap_passphrase",
					device.getSoftAPPassphrase());

		if (device.getEndlessMemoryEnable() != null) {
			values.put("em_enable", device.getEndlessMemoryEnable());
		}
		if (device.getEndlessMemoryThreshold() != null) {
			// Only the low seven bits of the threshold are kept, so 200 is stored as 200 & 0x7f =
			// 72, while 100 stays 100.
			values.put("em_threshold", (int) device
						.getEndlessMemoryThreshold() & 0x7f);
		}
		if (device.getCameraType() != null) {
			values.put("camera_type",
						device.getCameraType().cameraType());
		}
		long num = -1;
		try {
			num = getMyDB().insert("devices", null, values);
		} catch (SQLiteException sqe) {
			Log.e(TAG, "devices:insert() error - " + sqe.getMessage());
			sqe.printStackTrace();
			// A constraint violation gets an extra log line naming the mac, since a duplicate key
			// is the likely cause.
			if (sqe instanceof SQLiteConstraintException){
				Log.e(TAG, "The colum value might exist already : " + device.getMac());
			}
		}
		s = "@rows inserted = " + num;
		success = (num == -1 ? false : true);
		return success;
	}
	
	@Override
	public boolean deleteDevice(final String mac){
		boolean success = false;
		try {
			success = (getMyDB().delete("devices",
					"mac_address=?",
						new String[] { mac }) != -1);
		} catch(SQLiteException se) {
			Log.e(TAG, "deleteDevice err : " + se.getMessage());
			se.printStackTrace();
		}
		
		String s = "deleteDevice mac=" + mac + " success?=" + success;
		return success;
	}

	/**
	 * A device with no mac is rejected before any database work. Otherwise the base columns are
	 * always written, with booleans stored as 1 or 0. The endless-memory, firmware and camera
	 * columns are written only when the Device holds a value, so an update leaves those stored
	 * values unchanged when they are null.
	 */
	private boolean updateDevice(final Device device, boolean insertMe) {
		boolean success = false;
		if (device.getMac() == null) {
			Log.e(TAG, "Error updating device - no mac");
			success = false;
		} else {
			boolean committedSuccess = false;
			ContentValues values = new ContentValues();

			values.put("mac_address", device.getMac());
			values.put("type", device.getType());
			values.put("name", device.getName());
			values.put("upload_key", device.getUploadKey());
			values.put("soft_ap_ssid", device.getSoftApSsid());
			values.put("soft_ap_passphrase",
						device.getSoftAPPassphrase());
			values.put("allow_ota_update", device.getAllowOTAUpdate());
      values.put("report_status",device.getReportStatus());
			values.put("turn_off_camera", (device.turnOffCameraEnabled() ? 1 : 0));
			values.put("turn_off_wifi", (device.turnOffWifiEnabled() ? 1 : 0));
			values.put("transfer_hires", (device.transferHiresEnabled() ? 1 : 0));
			if (device.getEndlessMemoryEnable() != null) {
				values.put("em_enable", device.getEndlessMemoryEnable());
			}
			if (device.getEndlessMemoryThreshold() != null) {
				values.put("em_threshold", (int) device
							.getEndlessMemoryThreshold() & 0x7f);
			}
			if (device.getFirmwareVersion() != null) {
				values.put("firmware_version", device.getFirmwareVersion());
			}
			if (device.getCameraType() != null) {
				values.put("camera_type",
							device.getCameraType().cameraType());
			}

			try {
				// insertOrThrow raises a SQLiteConstraintException, which is a SQLiteException, on
				// a duplicate or constraint failure. The catch below turns that into false.
				if (insertMe) {
					Log.i(TAG, "Inserting device " + device.getMac());
					long num = getMyDB().insertOrThrow("devices",
								null, values);
					committedSuccess = (num != -1 ? true : false);
				} else {
					Log.i(TAG, "Updating device " + device.getMac());
					committedSuccess = (getMyDB().update("devices", values,
								"mac_address=?",
								new String[] { device.getMac() }) != -1 ? true
											: false);
					Log.i(TAG, "Update: device " + device.getMac()
								+ " allow OTA : " + device.getAllowOTAUpdate()
								+ " successful(" + committedSuccess + "): ");
				}
				success = committedSuccess;
			} catch (SQLiteException se) {
				se.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Builds a Device from the cursor's current row, looking each column up by name. The caller
	 * must already have moved the cursor onto a row, and the query must include every column read
	 * here. The mac is lowercased here, but single quotes are left for callers to strip.
	 */
	public static Device generateDeviceFromCursor(Cursor c) {
		Device device = new Device();
		

		device.setMac(c.getString(c.getColumnIndex("mac_address")));
		device.setType((long) c.getInt(c.getColumnIndex("type")));
		if (device.getMac() != null) {
			device.setMac(device.getMac().toLowerCase());
		}

		device.setName(c.getString(c.getColumnIndex("name")));
		device.setUploadKey(c.getString(c
					.getColumnIndex("upload_key")));
		device.setType((long) c.getInt(c.getColumnIndex("type")));

		device.setSoftApSsid(c.getString(c
					.getColumnIndex("soft_ap_ssid")));
		device.setSoftAPPassphrase(c.getString(c
					.getColumnIndex("soft_ap_passphrase")));
		device.setFirmwareVersion(c.getString(c
					.getColumnIndex("firmware_version")));
		device.setEndlessMemoryEnable(c.getInt(c.getColumnIndex("em_enable")));
		device.setEndlessMemoryThreshold(c.getInt(c
					.getColumnIndex("em_threshold")));
		device.setAllowOTAUpdate(c.getInt(c.getColumnIndex("allow_ota_update")));

		// The stored camera_type number is turned into a CameraType through
		// CameraType.getCameraType.
		Integer ctype = c.getInt(c.getColumnIndex("camera_type"));

		if (ctype != null) {
			device.setCameraType(CameraType.getCameraType(ctype));
		} else {
			device.setCameraType(null);
		}
		device.setTurnOffCamera(c.getInt(c.getColumnIndex("turn_off_camera")));
		device.setTurnOffWifi(c.getInt(c.getColumnIndex("turn_off_wifi")));
		device.setTransferHires(c.getInt(c.getColumnIndex("transfer_hires")));
		String s =		"generateDeviceFromCursor()  type=" + device.getType() + "  mac="
					+ device.getMac();
		return device;
	}
	
	@Override
	public boolean reportStatus(String deviceMac) {
		boolean r=true;
		int reportStatus=0;
		Cursor c = null;
		try {
			c = getMyDB().rawQuery(devQuery, new String[] { deviceMac });
			if (c !=null && c.moveToNext()){
				reportStatus = c.getInt(c.getColumnIndex("report_status"));
			}
		} catch (SQLiteException se) {
			se.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (reportStatus==0){
			r=false;
		} else {
			r=true;
		}
		return r;
	}
}
