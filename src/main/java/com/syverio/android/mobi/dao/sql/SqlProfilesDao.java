/*
 * Reads and writes user and service profiles in the profiles table and filters them into narrower
 * lists. Every read goes through doGetProfiles, which runs one SELECT with an optional WHERE
 * suffix and maps each row to a CircProfile. getProfilesWithServiceType narrows by service type,
 * and the user, service and service-only lists filter that result by profileType 2 or 1.
 * profileExists is built on getProfile and guards both deleteProfile and addProfile, so adding an
 * id that already exists inserts nothing and returns false.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.syverio.android.mobi.dao.IProfilesDao;
import com.syverio.android.mobi.domain.CircProfile;

import java.util.ArrayList;
import java.util.List;

public class SqlProfilesDao extends SqlBaseDao implements IProfilesDao
{

	@SuppressWarnings("unused")
	private static final String TAG = "Profiles";
	
	private static int upgraded = 0;

	public SqlProfilesDao()
	{
	}

	@Override
	protected String getTableName()
	{
		return "profiles";
	}

	@Override
	public List<CircProfile> getProfiles()
	{
		return doGetProfiles("");
	}

	public List<CircProfile> getProfilesWithServiceType(int service_type)
	{
		String r = "Servicetypes" + service_type;
		// Service type 0 means no filter; service type 3 yields the suffix " WHERE
		// profiles.service_type = 3".
		return (service_type == 0) ? doGetProfiles("") : doGetProfiles(" WHERE profiles.service_type = " + service_type);
	}

	/**
	 * The where text is appended directly after the table name, so it must be empty or start with
	 * a space. After a query error the table is created if missing, and the result is an empty list.
	 */
	private List<CircProfile> doGetProfiles(String where)
	{

		List<CircProfile> listOfProfiles = new ArrayList<CircProfile>();
		Cursor cur = null;

		try
		{
			String SQL = "SELECT * FROM profiles" + where;
			cur = getMyDB().rawQuery(SQL, null);
			// The null check stops the loop if rawQuery returned no cursor.
			while ((null != cur) && cur.moveToNext())
			{
				CircProfile cProfile = new CircProfile();
				cProfile.title = cur.getString(cur.getColumnIndex("profile_name"));
				cProfile.id = cur.getLong(cur.getColumnIndex("_id"));
				cProfile.name = cur.getString(cur.getColumnIndex("user_name"));
				cProfile.serviceType = cur.getInt(cur.getColumnIndex("service_type"));
				// service_details is passed through the setter rather than stored in a field
				// directly.
				cProfile.setServiceDetails(cur.getString(cur.getColumnIndex("service_details")));
				cProfile.profileType = cur.getInt(cur.getColumnIndex("profile_type"));

				listOfProfiles.add(cProfile);
			}
		}
		catch (SQLiteException ste)
		{

			// A failing query may mean the table is missing: create it if it does not exist
			Log.e(TAG, "doGetProfiles: error on query");
			// The table created here has the same columns that the mapping loop reads by name.
			getMyDB()
			        .execSQL(
			                "create table if not exists profiles"
			                        + " ( _id  integer         primary key autoincrement, " + "profile_type         integer        not null, "
			                        + "profile_name         varchar(255)   not null, " + "user_name            varchar(255)   ,"
			                        + "service_type         integer        not null, " + "service_details      text     not null " + ");");
		}
		finally
		{
			if (null != cur) cur.close();
		}

		return listOfProfiles;
	}

	@Override
	public List<CircProfile> getProfiles(int media_type)
	{
		// Copying into a new list lets callers change the result without touching the list from
		// getProfiles.
		List<CircProfile> profiles = getProfiles();
		List<CircProfile> supportedProfiles = new ArrayList<CircProfile>();
		for (CircProfile profile : profiles)
		{
			supportedProfiles.add(profile);
		}
		return supportedProfiles;
	}

	@Override
	public List<CircProfile> getUserProfiles(int media_type)
	{
		//only return user profiles with that service type
		List<CircProfile> profiles = getProfilesWithServiceType(media_type);
		List<CircProfile> supportedProfiles = new ArrayList<CircProfile>();
		for (CircProfile profile : profiles)
		{
			// With media_type 0, user profiles of every service type come back, since
			// getProfilesWithServiceType treats 0 as no filter.
			if (profile.profileType == 2)
			{
				supportedProfiles.add(profile);
			}
		}

		return supportedProfiles;
	}

	@Override
	public List<CircProfile> getServiceProfiles(int media_type)
	{
		//only return service profiles with that service type
		List<CircProfile> profiles = getProfilesWithServiceType(media_type);
		List<CircProfile> supportedProfiles = new ArrayList<CircProfile>();
		for (CircProfile profile : profiles)
		{
			if (profile.profileType == 1)
			{
				supportedProfiles.add(profile);
			}

		}

		return supportedProfiles;
	}

	// Service profiles whose service type has no user profile
	@Override
	public List<CircProfile> getServiceOnlyProfiles(int media_type)
	{
		List<CircProfile> profilesService = getServiceProfiles(media_type);
		List<CircProfile> profilesUser = getUserProfiles(media_type);

		List<CircProfile> supportedProfiles = new ArrayList<CircProfile>();
		// Starts with every service profile; the loop below removes those that share a serviceType
		// with a user profile.
		for (CircProfile cps : profilesService)
		{
			String qq = "all profilesService" + cps.serviceType;
			supportedProfiles.add(cps);
		}
		// Example: service profiles of types 3 and 5 with one user profile of type 3 leave only
		// the type 5 profile. A profile matched by several user profiles is removed at the first
		// match, and later remove calls find nothing.
		for (CircProfile cps : profilesService)
		{
			for (CircProfile cpu : profilesUser)
			{
				if (cpu.serviceType == cps.serviceType)
				{
					supportedProfiles.remove(cps);
				}
			}
		}

		return supportedProfiles;
	}

	@Override
	public CircProfile getProfile(long profile)
	{
		CircProfile existingProfile = null;

		// The id is a long, so only digits and a sign enter the where text.
		List<CircProfile> listOfProfiles = doGetProfiles(" WHERE profiles._id=" + profile + " ");

		// _id is the primary key, so the list holds at most one profile.
		if (listOfProfiles.size() > 0)
		{
			existingProfile = listOfProfiles.get(0);
		}

		return existingProfile;
	}

	@Override
	public boolean profileExists(long profile)
	{
		CircProfile existingProfile = getProfile(profile);

		if (null != existingProfile) return true;

		return false;
	}

	@Override
	public boolean deleteProfile(long profile)
	{

		boolean success = false;

		if (profileExists(profile) == true)
		{
			int rc = getMyDB().delete("profiles", "_id=?", new String[]{String.valueOf(profile)});
			success = (rc != -1) ? true : false;
		}

		return success;
	}

	@Override
	public boolean addProfile(CircProfile cProfile)
	{
		boolean success = false;

		String pName = cProfile.title;
		String userName = cProfile.name;
		long profileId = cProfile.id;
		String serviceDetails = cProfile.getServiceDetails();
		int profileType = cProfile.profileType;
		int serviceType = cProfile.serviceType;

		// An existing id makes the method return false without attempting an insert.
		if (!profileExists(profileId))
		{
			success = addEntry(pName, userName, profileId, serviceDetails, profileType, serviceType);
		}

		return success;
	}

	private boolean addEntry(String pName, String userName, long profileId, String sDetails, int profType, int sType)
	{
		boolean success = false;
		ContentValues values = new ContentValues();

		try
		{
			values.put("profile_name", pName);
			// Writing _id explicitly keeps the caller's id instead of letting the autoincrement
			// column assign one.
			values.put("_id", profileId);
			values.put("service_details", sDetails);
			values.put("profile_type", profType);
			values.put("service_type", sType);
			// user_name is the one nullable column in the table, so it is left out when null.
			if (userName != null) values.put("user_name", userName);
			long ret = getMyDB().insert("profiles", null, values);
			success = (ret != -1) ? true : false;
		}
		catch (SQLiteException ste)
		{
			Log.e(TAG, "Unable to add profile");
		}

		return success;
	}
}
