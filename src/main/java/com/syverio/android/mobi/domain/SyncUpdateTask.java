/*
 * Background thread that pushes media-library changes to the service, starting from the last
 * recorded sync time and transaction, then broadcasts a local event so listeners can refresh.
 * initialize must be called before start, because run uses both fields.
 */
package com.syverio.android.mobi.domain;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;

import fi.bralanor.api.ISyveRioService;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.ModelException;

public class SyncUpdateTask extends Thread {
	private static final String TAG = "SyncUpdateTask";

	ISyveRioService apiService;
	MediaLibrary mediaLib;

	public void initialize(ISyveRioService service, MediaLibrary lib) {
		this.apiService = service;
		this.mediaLib = lib;
	}

	@Override
	public void run() {

		// When uploads are paused, nothing is pushed and no event is sent. A ModelException is
		// printed and also prevents the event.
		if (!SyveRioAndroid.getPauseAllUploads()) {
			try {
				mediaLib.pushUpdates(apiService, SyveRioAndroid.lastSyncTime, SyveRioAndroid.lastSyncTxn);
				Intent i = new SyveRioIntent("com.syverio.android.mobi.events.MobiServiceEvent");
				LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(i);
			} catch (ModelException me) {
				me.printStackTrace();
			}
		} else {
			Log.i(TAG, "Sync blocked by Pause sync flag");
		}
	}
}
