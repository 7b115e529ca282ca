/*
 * Stores camera profiles in the camera_profiles table, keyed by _id and grouped by camera mac, and
 * turns rows into CameraProfile objects. Reads run parameterized queries and either collect every
 * row (getProfiles) or take only the first through generateCameraProfile, closing the cursor in
 * finally. insertOrUpdate inserts a new row, or, when the profile already carries an id, confirms
 * that id exists via getProfile and rewrites the row through updateProfile. setDefaultProfile
 * clears default_profile on every row with the chosen profile's mac, then sets it on the chosen
 * row.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.syverio.android.mobi.dao.ICameraProfile;
import com.syverio.android.mobi.domain.CameraProfile;

import java.util.ArrayList;
import java.util.List;

public class SqlCameraProfileDao extends SqlBaseDao implements ICameraProfile {

    public static final String TAG = "SqlCameraProfileDao";
    private static final String queryProfile = "SELECT * from camera_profiles where mac=?";
    private static final String queryAllProfiles = "SELECT * from camera_profiles";


    @Override
    protected String getTableName() {
        return "camera_profiles";
    }


    @Override
    public List<CameraProfile> getProfiles(String mac) {
        List<CameraProfile> profileList = new ArrayList<CameraProfile>();

        String method = "getProfileList() ";
        Cursor c = null;
        try {
            String[] params = {mac};
            c = getMyDB().rawQuery(queryProfile, params);
            if (c != null) {
                int macIndex = c.getColumnIndexOrThrow("mac");
                int nameIndex = c.getColumnIndexOrThrow("name");
                int makeIndex = c.getColumnIndexOrThrow("make");
                int modelIndex = c.getColumnIndexOrThrow("model");
                int settingsIndex = c.getColumnIndexOrThrow("settings");
                int defProfIndex = c.getColumnIndexOrThrow("default_profile");

                method += "found :" + c.getCount();
                while (c.moveToNext()) {
                    // Column 0 is taken as the id, relying on _id being the first column of the
                    // table, since SELECT * returns columns in table order.
                    Integer id = c.getInt(0);
                    String name = c.getString(nameIndex);
                    String make= c.getString(makeIndex);
                    String model = c.getString(modelIndex);
                    String settings = c.getString(settingsIndex);
                    int defProfile = c.getInt(defProfIndex);
                    // The mac comes from the argument, not the row; only a stored default_profile
                    // of exactly 1 maps to true.
                    CameraProfile cproRow = new CameraProfile(id, name, mac, make, model, settings, (defProfile == 1));
                    profileList.add(cproRow);
                }

            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Never null: an unknown mac gives an empty list.
        return profileList;
    }

    @Override
    public CameraProfile getProfile(Integer profileId) {
        CameraProfile cameraProfile = null;
        Cursor c = null;
        try {
            String queryCamera = "SELECT * from camera_profiles WHERE _id=?";
            // profileId must be non-null, as toString is called on it before any query.
            String[] params = {profileId.toString()};
            c = getMyDB().rawQuery(queryCamera, params);
            cameraProfile = generateCameraProfile(c);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cameraProfile;
    }

    @Override
    public CameraProfile getProfile(String name, String mac) {
        CameraProfile cameraProfile = null;
        Cursor c = null;
        try {
            // If several rows share this name and mac, only the first returned by the query is
            // used.
            String queryCamera = "SELECT * from camera_profiles WHERE name=? AND mac=?";
            String[] params = {name, mac};
            c = getMyDB().rawQuery(queryCamera, params);
            cameraProfile = generateCameraProfile(c);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cameraProfile;
    }

    /**
     * Does not close the cursor; the calling method does that in its finally block. Returns null
     * for a null cursor or one with no rows.
     */
    private CameraProfile generateCameraProfile(Cursor c) throws SQLiteException {
        if (c != null) {
            int nameIndex = c.getColumnIndexOrThrow("name");
            int macIndex = c.getColumnIndexOrThrow("mac");
            int makeIndex = c.getColumnIndexOrThrow("make");
            int modelIndex = c.getColumnIndexOrThrow("model");
            int settingsIndex = c.getColumnIndexOrThrow("settings");
            int defProfIndex = c.getColumnIndexOrThrow("default_profile");

            // From the initial before-first position this moves to the first row; any further rows
            // are ignored.
            if (c.moveToNext()) {
                Integer id = c.getInt(0);
                String name = c.getString(nameIndex);
                String mac = c.getString(macIndex);
                String make = c.getString(makeIndex);
                String model = c.getString(modelIndex);
                String settings = c.getString(settingsIndex);
                int defProfile = c.getInt(defProfIndex);
                return new CameraProfile(id, name, mac, make, model, settings, (defProfile == 1));
            }
        }
        return null;
    }

    @Override
    public boolean deleteProfile(String name, String mac) {
        boolean success = false;
        try {
            // Order matches the placeholders in the where clause: mac first, then name.
            String[] params = {mac, name};
            long rowsAffected = getMyDB().delete("camera_profiles", "mac=? AND name=?", params);
            // delete returns the number of rows removed, so success is true even when nothing
            // matched.
            success = (rowsAffected != -1);
        } catch (SQLiteException e) {
            Log.e(TAG, "deleteProfile err : " + e.getMessage());
            e.printStackTrace();
        }
        String message = "deleteProfile mac=" + mac + " success?=" + success;
        return success;
    }

    @Override
    public boolean deleteProfile(Integer id) {
        boolean success = false;
        try {
            String[] params = {id.toString()};
            // Deletes at most one row, since _id is the row key; a missing id still counts as
            // success.
            long rowsAffected = getMyDB().delete("camera_profiles", "_id=? ", params);
            success = (rowsAffected != -1);
        } catch (SQLiteException e) {
            Log.e(TAG, "deleteProfile err : " + e.getMessage());
            e.printStackTrace();
        }
        String message = "deleteProfile id=" + id + " success?=" + success;
        return success;
    }

    @Override
    public long insertOrUpdate(CameraProfile cameraProfile) throws IllegalArgumentException{
        long rowdIdCreated = -1;
        String m = "insert cameraProfile " + cameraProfile.getMac() + " " + cameraProfile.getName();
        // Name and mac must be non-null, otherwise IllegalArgumentException is thrown and nothing
        // is written.
        if (cameraProfile != null && cameraProfile.getName() != null && cameraProfile.getMac() != null) {

            // Update path: an id that is not in the table throws IllegalStateException; on success
            // the existing id is returned instead of a new row id.
            if (cameraProfile.getId() != null) {
                // Can we get this profile
                CameraProfile existingProfile = getProfile(cameraProfile.getId());
                if (existingProfile == null) {
                    throw new IllegalStateException("Have ID but profile not found");
                }
                // update
                if (updateProfile(cameraProfile)) {
                    rowdIdCreated = cameraProfile.getId();
                }
            } else {
                // Insert path: only name, mac, make, model and settings are written; the returned
                // row id, or -1 on failure, becomes the result.
                ContentValues values = new ContentValues();
                values.put("name", cameraProfile.getName());
                values.put("mac", cameraProfile.getMac());
                values.put("make", cameraProfile.getMake());
                values.put("model", cameraProfile.getModel());
                values.put("settings", cameraProfile.getSettings());

                try {
                    rowdIdCreated = getMyDB().insert("camera_profiles", null, values);
                } catch (SQLiteException e) {
                    Log.e(TAG, "camera_profiles:insert() error - " + e.getMessage());
                    e.printStackTrace();
                    // A constraint failure is logged with the mac to point at a duplicate value.
                    if (e instanceof SQLiteConstraintException) {
                        Log.e(TAG, "The colum value might exist already : " + cameraProfile.getMac());
                    }
                }
                m = "@rows inserted = " + rowdIdCreated;
            }
        } else {
            throw new IllegalArgumentException("Profile isn't fully populated");
        }
        return rowdIdCreated;
    }
    /**
     * Rewrites mac, make, model and settings of the row with this _id; name and default_profile
     * are left unchanged. For id 7 the update is filtered by _id='7'. A null id returns false
     * without touching the table.
     */
    private boolean updateProfile(CameraProfile profile) {
        boolean success = false;

        if (profile.getId() == null) {
            Log.e(TAG, "Error updating cameraProfile - no mac");
            success = false;
        } else {
            ContentValues values = new ContentValues();
            values.put("mac", profile.getMac());
            values.put("make", profile.getMake());
            values.put("model", profile.getModel());
            values.put("settings", profile.getSettings());
            try {
                Log.i(TAG, "Updating profile "+profile.getId()+" for "+profile.getMac());
                long rowsAffected = getMyDB().update("camera_profiles", values, "_id=?", new String[]{profile.getId().toString()});
                // update returns the count of changed rows, so a row that no longer exists still
                // gives true.
                success = (rowsAffected != -1);
                String method = "Update: profile " + profile.getId() + " mac=" + profile.getMac() + " successful("+success+"): ";
                Log.i(TAG, method);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    public boolean setDefaultProfile (Integer profile) {

        // Loads the profile first to learn its mac; an unknown id logs an error and returns false
        // without changing any row.
        CameraProfile cameraProfile = getProfile(profile);
        boolean success = false;

        if (cameraProfile == null) {
            Log.e(TAG, "Unable to set default profile "+profile+" could not be found");
        } else {
            ContentValues values = new ContentValues();
            values.put("default_profile", 0);
            ContentValues setDefaultVal = new ContentValues();
            setDefaultVal.put("default_profile", 1);

            try {
                Log.i(TAG, "Updating profile " + profile);
                // First pass: for profiles 3 and 5 sharing a mac, with 3 as the current default,
                // this sets default_profile to 0 on both rows.
                long rowsAffected = getMyDB().update("camera_profiles", values, "mac=?", new String[]{cameraProfile.getMac()});
                success = (rowsAffected != -1);
                if (!success) {
                    Log.e(TAG, "Failed to reset current profiles for mac "+cameraProfile.getMac());
                } else {
                    // Second pass runs only if the first succeeded and sets default_profile to 1
                    // on profile 5 alone, so it ends up as the single default for that mac.
                    rowsAffected = getMyDB().update("camera_profiles", setDefaultVal, "_id=?", new String[]{cameraProfile.getId().toString()});
                    success = (rowsAffected != -1);
                    String method = "Update: profile " + cameraProfile.getId() + " mac="+cameraProfile.getMac()+" successful(" + success + "): ";
                    Log.i(TAG, method);
                }

            } catch (SQLiteException e) {
                // A SQLiteException from either update leaves success at its last value; if the
                // first update threw, it is still false.
                e.printStackTrace();
            }
        }
        return success;
    }

}
