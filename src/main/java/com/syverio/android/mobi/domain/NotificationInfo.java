/*
 * Mutable holder pairing a notification and its id with a bitmap and beam-index and timestamp
 * bookkeeping.
 */
package com.syverio.android.mobi.domain;

import android.app.Notification;
import android.graphics.Bitmap;

public class NotificationInfo {
	Notification notification;
	int notifyId;
	
	boolean thumbUpdate = false;
	int beamIndex;
	long lastBeamUpdate;
	
	Bitmap bm;
}
