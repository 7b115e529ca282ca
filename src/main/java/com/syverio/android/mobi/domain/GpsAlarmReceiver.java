/*
 * Handles a wake-alarm broadcast by asking the app's GPS logger, when there is one, to move into
 * its requesting state. With no logger the broadcast does nothing.
 */
package com.syverio.android.mobi.domain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syverio.android.mobi.SyveRioAndroid;

import java.sql.Timestamp;

public class GpsAlarmReceiver extends BroadcastReceiver {
	public static final String TAG = "GPS"; 

    @Override
    public void onReceive(Context context, Intent intent) {
    	String s;
    	Timestamp now = new Timestamp(System.currentTimeMillis());
    	s = "GPS wake alarm : " + now;
    	if (SyveRioAndroid.getGpsLogger() != null) {
    		SyveRioAndroid.getGpsLogger().gpsTransitionRequesting();
    	}
    }
}
