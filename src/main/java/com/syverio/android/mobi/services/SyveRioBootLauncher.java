/*
 * Starts SyveRioMediaService when the device finishes booting or when apps on external storage
 * become available, after first setting the startup delay of the service to 30 seconds.
 */
package com.syverio.android.mobi.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyveRioBootLauncher extends BroadcastReceiver {

	public static final String TAG = "SyveRioBootLauncher";

	public void startSyveRioMediaService(Context context) {
		Intent i = new Intent(context, SyveRioMediaService.class);
		context.startService(i);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Set before the action is checked, so the delay becomes 30000 ms even for actions that
		// start nothing.
		SyveRioMediaService.startupDelay = 30 * 1000;

		if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
			Log.i(TAG, "Booting: request SyveRioMediaService startup");
			startSyveRioMediaService(context);
		} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE
				.equals(action)) {
			Log.i(TAG, "Ext Mounted: request SyveRioMediaService startup");
			startSyveRioMediaService(context);
		}
	}
}
