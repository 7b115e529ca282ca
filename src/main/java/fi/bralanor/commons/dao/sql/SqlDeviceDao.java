/*
 * Reads device cards from the devices table of the attached syncdb database and turns each row
 * into a SyverioCard. The two getCard lookups (by mac_address or by ROWID) and getCards all build
 * cards through generateCardFromCursor, which lowercases the MAC, and then strip single quotes
 * from it, so a stored 'AA:BB' comes back as aa:bb. getCardList reads only the mac_address and
 * name columns into a plain MAC-to-name map. Every method closes its cursor in finally; on
 * SQLiteException it prints the trace and returns what it has so far, which is null for the
 * lookups and a possibly partial map for the lists.
 */
package fi.bralanor.commons.dao.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import fi.bralanor.commons.dao.IDeviceDao;
import fi.bralanor.commons.domain.SyverioCard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SqlDeviceDao extends SqlBaseDao implements IDeviceDao {
	public final static String TAG = "SqlDeviceDao";

	@Override
	protected String getTableName() {
		return "devices";
	}

	/**
	 * The argument is compared with the stored value as given, before any lowercasing or quote
	 * stripping is applied.
	 */
	private static final String devQuery = "SELECT * from syncdb.devices where mac_address=?";

	private static final String devQueryMacAndName = "SELECT * from syncdb.devices";

	@Override
	public SyverioCard getCard(String mac) {
		SyverioCard dev = null;
		Cursor deviceCursor = null;
		try {
			SQLiteDatabase db = getMyDB();
			deviceCursor = db.rawQuery(devQuery, new String[] { mac });
			// Only the first matching row is used; any later row with the same MAC is ignored.
			if (deviceCursor.moveToNext()) {
				dev = generateCardFromCursor(deviceCursor);
				dev.setMac(dev.getMac().replaceAll("'", ""));

			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (deviceCursor != null)
				deviceCursor.close();
		}
		return dev;
	}

	@Override
	public SyverioCard getCard(long rowId) {
		SyverioCard dev = null;
		Cursor deviceCursor = null;
		try {
			SQLiteDatabase db = getMyDB();
			String query = "SELECT * FROM syncdb.devices where ROWID=?";
			deviceCursor = db.rawQuery(	query, new String[] { String.valueOf(rowId) });
			if (deviceCursor.moveToNext()) {
				dev = generateCardFromCursor(deviceCursor);
				dev.setMac(dev.getMac().replaceAll("'", ""));
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (deviceCursor != null)
				deviceCursor.close();
		}
		return dev;
	}

	public Map<String, String> getCardList() {
		Map<String, String> res = new ConcurrentHashMap<String, String>();
		Cursor deviceCursor = null;
		String[] columns = {"mac_address", "name"};
		try {
			deviceCursor = getMyDB().rawQuery(devQueryMacAndName, null);
			// getColumnIndexOrThrow throws IllegalArgumentException rather than SQLiteException
			// when a column is missing, so that error is not caught here; the cursor is still
			// closed in finally.
			int idx = deviceCursor.getColumnIndexOrThrow(columns[0]);
			int idx1 = deviceCursor.getColumnIndexOrThrow(columns[1]);

			String macD;
			String nameD;
			String msg = "getCardList() found #cards:" + deviceCursor.getCount();
			while (deviceCursor.moveToNext()) {
				macD = deviceCursor.getString(idx);
				nameD = deviceCursor.getString(idx1);
				// A later row with the same mac_address overwrites the earlier one.
				// ConcurrentHashMap rejects null keys and values, so a row with a NULL mac_address
				// is skipped and a NULL name is kept as an empty name.
				if (macD != null)
					res.put(macD, nameD != null ? nameD : "");
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (deviceCursor != null)
				deviceCursor.close();
		}
		return res;
	}

	@Override
	public Map<String, SyverioCard> getCards() {
		Map<String, SyverioCard> res = new ConcurrentHashMap<String, SyverioCard>();
		Cursor deviceCursor = null;
		try {
			SQLiteDatabase db = getMyDB();
			// Uses the unqualified table name, so SQLite searches the main database before any
			// attached ones, unlike the syncdb-qualified queries above.
			deviceCursor = db.query(getTableName(), null, null, null, null, null, null);
			String msg;
			msg = "Found " +deviceCursor.getCount() + " devices";
			while (deviceCursor.moveToNext()) {
				SyverioCard dev = generateCardFromCursor(deviceCursor);
				String mac = dev.getMac().replaceAll("'", "");
				String em = dev.getPassphrase();
				dev.setMac(mac);
				dev.setPassphrase(em);
				// Keyed by the cleaned MAC, so two rows that differ only in case or quotes
				// collapse into one entry, and the last one read wins.
				res.put(mac, dev);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (deviceCursor != null)
				deviceCursor.close();
		}
		return res;
	}

	/**
	 * Reads columns by name, so their order in the table does not matter; the MAC is lowercased
	 * only when non-null, and callers strip quotes afterwards.
	 */
	public final static SyverioCard generateCardFromCursor(Cursor deviceCursor) {
		SyverioCard res = new SyverioCard();

		res.setMac(deviceCursor.getString(deviceCursor.getColumnIndex("mac_address")));
		res.setType(deviceCursor.getInt(deviceCursor.getColumnIndex("type")));
		if (res.getMac() != null)
			res.setMac(res.getMac().toLowerCase());

		res.setName(deviceCursor.getString(deviceCursor.getColumnIndex("name")));
		res.setUploadKey(deviceCursor.getString(deviceCursor.getColumnIndex("upload_key")));
		res.setType(deviceCursor.getInt(deviceCursor.getColumnIndex("type")));

		res.setSsid(deviceCursor.getString(deviceCursor.getColumnIndex("soft_ap_ssid")));
		res.setPassphrase(deviceCursor.getString(deviceCursor
				.getColumnIndex("soft_ap_passphrase")));

		String msg = "generateCardFromCursor()  " + 
				" type=" + res.getType() + 
				"  mac=" + res.getMac() + "";
		return res;
	}
}
