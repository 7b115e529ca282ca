/*
 * Activates a card on a background thread: it sends the MAC and entropy value to the firmware
 * service's addCard call and decides from the response whether the device's report status should
 * be set. It saves that status in the local device table, then requests a push/pull. Success, 404
 * and 400 all set the status to 1, and any other error code leaves it 0.
 */
package com.syverio.android.mobi.domain;

import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;

import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.api.responses.ISyveRioApiResponse;

public class MobiActivation extends Thread {
    private static final String TAG = "MobiActivation";
    String macAddress;
    /**
     * Sent to the server as its decimal string form.
     */
    long entropyBits;

    public MobiActivation(String mac, long accumulatedBits) {
        this.macAddress = mac;
        this.entropyBits = accumulatedBits;
    }

    @Override
    public void run() {

        // Casts the static context, so it must hold the application instance or this throws
        // ClassCastException.
        SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;
        JsonSyveRioService apiClient = app.getApiService();
        ISyveRioApiResponse addCardResponse = apiClient.getFirmwareService().addCard(macAddress, String.valueOf(entropyBits));

        final String toastText;
        boolean reportToBackend = false;
        if (addCardResponse.hasError() == false) {
            reportToBackend = true;
            toastText = "Successfully activated card " + macAddress;
        } else {
            // A 404 or 400 is still treated as reportable, unlike other failures.
            if (addCardResponse.getError().getErrorCode() == 404) {
                Log.e(TAG, "Mobi card not found: " + macAddress + ": " + addCardResponse.getError().getErrorCode());
                reportToBackend = true;
            } else if (addCardResponse.getError().getErrorCode() == 400) {
                Log.e(TAG, "Invalid mac/entropy " + macAddress + ": " + addCardResponse.getError().getErrorCode());
                reportToBackend = true;
            } else {
                Log.e(TAG, "Could not activate card " + macAddress + ": " + addCardResponse.getError().getErrorCode());
            }
        }

        // Runs before the push/pull, so the new status is already saved when that starts.
        updateDeviceDao(reportToBackend, macAddress);
        SyveRioAndroid.doPushPull(1000);

    }

    private void updateDeviceDao(final boolean reportStatus, String mac) {

        IDeviceDao deviceDao;
        Device device = new Device();
        deviceDao = new SqlDeviceDao();
        deviceDao.initialize(SyveRioAndroid.mContext);
        // Returns null when no row matches this MAC, a case that is only logged.
        device = deviceDao.getDevice(mac);
        if (device != null) {
            // Update report status
            device.setReportStatus(reportStatus ? 1 : 0);
            deviceDao.insertOrUpdate(device);
            deviceDao.close();
        } else {
            Log.e(TAG, "Failed to find device entry for mac: " + mac);
        }
    }
}
