/*
 * Stores GPS fixes in the gpsLog table and reads them back through the database handle from the
 * base DAO. addEntry writes one row per fix. getCount feeds the two pruning methods: truncateSize
 * selects the oldest surplus rows and deletes them one by one through delEntry, and truncateDate
 * removes old rows in a single statement. getFix builds a timestamp window with an optional
 * provider filter and maps each row to a GpsInfo through loadGpsInfo. getEntries instead hands
 * back a raw cursor that the caller must close.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.syverio.android.mobi.dao.IGPSDao;
import com.syverio.android.mobi.utils.GpsInfo;

import java.util.ArrayList;
import java.util.List;

public class SqlGPSDao extends SqlBaseDao implements IGPSDao
{
	@SuppressWarnings("unused")
	private static final String TAG = "SqlGPSDao";

	public SqlGPSDao()
	{

	}

	@Override
	protected String getTableName()
	{
		return "gpsLog";
	}

	@Override
	public boolean addEntry(long timestamp, double lat, double lng, double alt, double acc, int provider)
	{
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("gps_lat", lat);
		values.put("gps_lng", lng);
		values.put("gps_alt", alt);
		values.put("gps_provider", provider);
		values.put("gps_accuracy", acc);

		// insert signals failure by returning row id -1, so that is the only value mapped to
		// false.
		long rowInserted = getMyDB().insert("gpsLog", null, values);
		return (rowInserted != -1) ? true : false;
	}

	@Override
	public boolean delEntry(long id)
	{
		// The id is a long, so concatenating it can only add digits and a minus sign to the where
		// clause.
		int rc = getMyDB().delete("gpsLog", "_id=" + id, null);
		return (rc != -1) ? true : false;
	}

	/**
	 * count(*) always yields exactly one row, so a single moveToNext lands on it; if the query
	 * fails the method reports 0.
	 */
	public int getCount()
	{
		int count = 0;
		Cursor cur = null;

		String countSql = "SELECT count(*) FROM gpsLog";
		try
		{
			cur = getMyDB().rawQuery(countSql, null);
			cur.moveToNext();
			count = cur.getInt(0);
		}
		catch (SQLiteException ste)
		{
			ste.printStackTrace();
		}
		finally
		{
			if (null != cur) cur.close();
		}

		return count;
	}

	@Override
	public boolean truncateSize(long filesToKeep)
	{
		int numberEntries = getCount();

		// With 100 rows and filesToKeep 100 nothing is removed; with 120 rows the method goes on
		// to delete 20.
		if (numberEntries <= filesToKeep)
		{
			String msg = "No need to truncate, only " + numberEntries + " files";
			return false;
		}

		StringBuilder sql = new StringBuilder(300);
		sql.append("SELECT _id, timestamp FROM ");
		sql.append("gpsLog");
		sql.append(" ORDER BY ").append("timestamp").append(" ASC ");
		// The limit is the surplus: 120 rows with 100 kept selects the 20 rows with the smallest
		// timestamps.
		sql.append(" LIMIT ").append(numberEntries - filesToKeep);

		Cursor cur = null;

		try
		{
			cur = getMyDB().rawQuery(sql.toString(), null);
			if (null == cur) return false;

			String msg;
			int entriesRemoved = 0;
			// Each selected row is deleted by its _id in a separate statement while the cursor
			// stays open.
			while (cur.moveToNext())
			{
				long entryId = cur.getLong(0);
				delEntry(entryId);
				entriesRemoved++;
			}
			msg = "Cleaned " + entriesRemoved + " gps entries ";
			return false;
		}
		catch (SQLiteException ste)
		{
			ste.printStackTrace();
		}
		finally
		{
			if (null != cur) cur.close();
		}

		return false;
	}

	@Override
	public boolean truncateDate(long filesOlderThan)
	{
		// The counts before and after the delete give the number of rows removed.
		int numberEntries = getCount();

		StringBuilder sql = new StringBuilder(300);
		sql.append("DELETE FROM ");
		sql.append("gpsLog");
		// The comparison is strict, so a row stamped exactly at filesOlderThan is kept.
		sql.append(" WHERE ").append("timestamp").append("<").append(filesOlderThan);

		getMyDB().execSQL(sql.toString());
		int numberAfterClean = getCount();
		String msg = "Cleaned " + (numberEntries - numberAfterClean) + " gps entries ";

		return false;
	}

	@Override
	public GpsInfo loadGpsInfo(Cursor cur)
	{

		GpsInfo gpsInfo = new GpsInfo();

		gpsInfo.time = cur.getLong(cur.getColumnIndex("timestamp"));
		gpsInfo.lat = cur.getDouble(cur.getColumnIndex("gps_lat"));
		gpsInfo.lng = cur.getDouble(cur.getColumnIndex("gps_lng"));
		gpsInfo.alt = cur.getDouble(cur.getColumnIndex("gps_alt"));
		gpsInfo.provider = cur.getInt(cur.getColumnIndex("gps_provider"));
		gpsInfo.acc = cur.getInt(cur.getColumnIndex("gps_accuracy"));

		return gpsInfo;

	}

	//Returns list of all gps log entries for the targetTime +- one hour
	@Override
	public List<GpsInfo> getFix(long targetTime, int providerType)
	{
		// 3600000 ms is one hour on each side, so a target of 7200000 matches timestamps 3600000
		// through 10800000 inclusive.
		return getFix(targetTime, providerType, 3600000L, 3600000L);
	}
	
	@Override
	public Cursor getEntries() throws SQLiteException
	{
		StringBuilder sql = new StringBuilder(300);
		sql.append("SELECT * FROM ");
		sql.append("gpsLog");
		sql.append(" WHERE ");
		// Rows with a zero or negative timestamp are left out; the caller owns the returned
		// cursor.
		sql.append("timestamp").append(" >  0");
		sql.append(" ORDER BY ").append("timestamp").append(" ASC");

		return getMyDB().rawQuery(sql.toString(), null);

	}

	// An offset of -1 disables the time window; a provider of -1 matches any provider.
	// Returns null when no entries match.
	@Override
	public List<GpsInfo> getFix(long targetTime, int providerType, long beginningOffset, long endOffset)
	{

		// Both bounds are computed up front but only used when neither offset is -1.
		long beginTimestamp = targetTime - beginningOffset;
		long endingTimestamp = targetTime + endOffset;

		StringBuilder sql = new StringBuilder(300);
		sql.append("SELECT * FROM ");
		sql.append("gpsLog");
		sql.append(" WHERE ");
		if ((beginningOffset == -1L) || (endOffset == -1L))
		{
			// A placeholder condition keeps the WHERE clause valid so the provider filter can
			// still be joined with AND.
			sql.append("timestamp").append(" > 0 ");
		}
		else
		{
			sql.append("timestamp").append(" >= ").append(beginTimestamp).append(" AND ");
			sql.append("timestamp").append(" <= ").append(endingTimestamp);
		}
		if (providerType != -1)
		{
			sql.append(" AND ").append("gps_provider").append("=").append(providerType);
		}
		sql.append(" ORDER BY timestamp ASC ");

		String msg = "getFix: " + sql.toString();
		Cursor cur = null;
		List<GpsInfo> gpsInfoList = new ArrayList<GpsInfo>();

		try
		{
			cur = getMyDB().rawQuery(sql.toString(), null);
			// The finally block still closes the cursor on this early return.
			if (cur.getCount() == 0) return null;

			while (cur.moveToNext())
			{
				gpsInfoList.add(loadGpsInfo(cur));
			}

		}
		catch (SQLiteException ste)
		{
			// After a query error the list built so far, possibly empty, is returned rather than
			// null.
			ste.printStackTrace();
		}
		finally
		{
			if (null != cur) cur.close();
		}

		return gpsInfoList;
	}

}
