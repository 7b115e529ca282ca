/*
 * Signs in with an activation code and looks up stored devices. signInWithMobiCode validates the
 * code through processActivationKey and shows a toast for success or failure. For accepted
 * non-numeric codes from unregistered users who are not x2 users, it also sets the media filter to
 * 2 in the preferences, the static field and any live media manager. Each device lookup opens its
 * own SqlDeviceDao on the app context and closes it after reading.
 */
package com.syverio.android.mobi.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CardHelper {
	private static final String TAG = "CardHelper";

	/**
	 * Returns true only when processActivationKey accepts the code.
	 */
	public static boolean signInWithMobiCode(Context context, String mobi_code) {
		boolean success = false;
		
		if(SyveRioAndroidUtils.processActivationKey(context, mobi_code)) {
			if(!SyveRioAndroidUtils.isNumeric(mobi_code)) {
				if(SyveRioAndroid.unregistered && !SyveRioAndroid.x2_user) {
					SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(SyveRioAndroid.mContext);
					SharedPreferences.Editor edit = defPrefs.edit();
					// Stored as a string, but the same value 2 is written to
					// SyveRioAndroid.filterMedia.
					edit.putString("MediaFilter", String.valueOf(2));
					SyveRioAndroid.filterMedia = 2;
					edit.commit();
					// Without a live manager, the preference and the static field alone carry the
					// new filter.
					if(SyveRioAndroid.getMediaManager()!=null) {
						SyveRioAndroid.getMediaManager().setFilter(SyveRioAndroid.filterMedia);
					}
				}
			}
			String msg = context.getResources().getString(
					R.string.mobiCardSuccess);
			Toast toast = Toast.makeText(context, msg,
					Toast.LENGTH_SHORT);
			toast.show();

			success = true;
		}
		else {
			Toast.makeText(context, R.string.signin_scrn_mobi_invalid_code,
					Toast.LENGTH_SHORT).show();
		}

		return success;
	}
	
	/**
	 * Returns the devices whose type equals cardType, in the iteration order of the map; null
	 * entries are logged and skipped, and the result is empty when none match.
	 */
	public static List<Device> getCardDevices(int cardType) {
	    List<Device> listDevice = new ArrayList<Device>();
	    IDeviceDao deviceDao = new SqlDeviceDao();
        deviceDao.initialize(SyveRioAndroid.mContext);

        Device dv;
        Map<String, Device> devices = deviceDao.getDevices();
        deviceDao.close();

        String msg = "getLocalCardDevices() type:" + cardType + " #devices:"
                + devices.size();

        Set<Map.Entry<String, Device>> s = devices.entrySet();

        for (Map.Entry<String, Device> entry : s) {
            dv = entry.getValue();
            if (dv != null) {
                if (dv.getType() == cardType) {
                    listDevice.add(dv);
                }
            } else {
                Log.e(TAG, "Device is null!");
            }
        }
	    return listDevice;
	}
	
	/**
	 * Opens a fresh DAO for each call and returns whatever it reports for that address.
	 */
	public static Device getDevice(String macAddrs) {
	    IDeviceDao deviceDao = new SqlDeviceDao();
        deviceDao.initialize(SyveRioAndroid.mContext);
        Device device = deviceDao.getDevice(macAddrs);
        deviceDao.close();
        return device;
        
	}

}
