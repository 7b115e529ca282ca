/*
 * Tracks the conditions that decide whether the media services run: battery status, a manual off
 * switch and a media state with a reason code. Each setter acts only when the value really
 * changes, then update sends a local start or stop broadcast through LocalBroadcastManager.
 * Battery and media changes can also post or cancel status notifications, id 800 for low battery
 * and 801 for full storage, each opening EFHomeActivity.
 */
package com.syverio.android.mobi.domain;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EFHomeActivity;

public class AppState {
	public boolean batteryStatus = true; //default true to allow initial startup
	public boolean userOff = false;
	public boolean mediaState = true;
	/**
	 * Set only by the two-argument setMediaState and only when the enabled value changes;
	 * MEDIA_STATE_REASON_NOSPACE is the one value that produces a notification.
	 */
	public int mediaStateReason = 0;
	public static final int MEDIA_STATE_REASON_OFFLINE = 1;
	public static final int MEDIA_STATE_REASON_NOSPACE = 2;	
	
	private Context context;

	public AppState(Context ctx) {
		super();
		context = ctx;
	}

	/**
	 * Sends stop when the battery flag is false or the user turned things off, otherwise start.
	 * mediaState is not part of this test, so the media setters resend whatever the other two
	 * flags decide.
	 */
	private void update() {
		if (!this.batteryStatus || this.userOff) {
			Intent i = new Intent("com.syverio.android.mobi.events.MobiMediaStopServices");
			LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(i);
		}else{
			Intent i = new Intent("com.syverio.android.mobi.events.MobiMediaStartServices");
			LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(i);
		}
	}

	/**
	 * Returns true only when the value changed. With notifyStatus, false posts notification 800
	 * and true cancels it. E.g. setBattery(false, true) from true broadcasts stop, posts 800 and
	 * returns true; repeating it returns false and does nothing.
	 */
	public boolean setBattery(boolean b , boolean notifyStatus) {
		boolean alert = false;
		if (this.batteryStatus != b) {
		  this.batteryStatus = b;
		  update();		  
		  alert = true;
			if (notifyStatus) {
			NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);
			if (!this.batteryStatus) {
				PendingIntent mIntent = PendingIntent.getActivity(SyveRioAndroid.mContext, 0, new Intent(SyveRioAndroid.mContext, EFHomeActivity.class), 0);
				notifBuilder.setContentTitle(SyveRioAndroid.mContext.getString(R.string.batteryLowMsg))
						.setContentText(SyveRioAndroid.mContext.getString(R.string.batteryLowDetails))
						.setSmallIcon(R.drawable.app_icon_notif)
						.setAutoCancel(true)
						.setContentIntent(mIntent);
				Notification notification = notifBuilder.build();
				NotificationManager nmgr = (NotificationManager)SyveRioAndroid.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				nmgr.notify(800, notification);
			}else {
				NotificationManager nmgr = (NotificationManager)SyveRioAndroid.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				nmgr.cancel(800);
				}
			}
		}
		return alert;		  	  
	}

	/**
	 * Turning off broadcasts stop regardless of battery; turning back on broadcasts start only if
	 * the battery flag is true.
	 */
	public void setManualOff(boolean off) {
		if (this.userOff != off) {
			this.userOff = off;
			update();
		}
	}

	/**
	 * This overload leaves mediaStateReason unchanged and posts or cancels no notification.
	 */
	public void setMediaState(boolean enabled) {
		 if (this.mediaState != enabled) {
		  this.mediaState = enabled;
		  update();
		}		  	  
	}

	/**
	 * Disabling with MEDIA_STATE_REASON_NOSPACE posts notification 801, which clears when tapped;
	 * other reasons post nothing. Enabling cancels 801. A call with an unchanged enabled value is
	 * ignored, its reason included.
	 */
	public void setMediaState(boolean enabled, int state) {

	  if (this.mediaState != enabled) {
		  this.mediaStateReason = state;
		  this.mediaState = enabled;
		  update();

		  if (!this.mediaState) {	  
			  long when = System.currentTimeMillis();
			  Notification notification = new Notification(R.drawable.app_icon_notif, "", when);
			  NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(SyveRioAndroid.mContext);
			  
			  switch (mediaStateReason) {
			  //remove all the reason codes we don't know.
			  case MEDIA_STATE_REASON_NOSPACE:
				notifBuilder.setContentTitle(SyveRioAndroid.mContext.getString(R.string.notifyTitleStatus))
				.setContentText(SyveRioAndroid.mContext.getString(R.string.notifyStorageFull))
				.setSmallIcon(R.drawable.app_icon_notif);
				
				  notification = notifBuilder.build();
				  PendingIntent mWiFiIntent = PendingIntent.
				  getActivity(SyveRioAndroid.mContext, 0,
				 			  new Intent(SyveRioAndroid.mContext,
				 			  EFHomeActivity.class), 0);
				  // Auto-cancel and the tap intent are set on the built Notification itself,
				  // replacing any flags the builder set.
				  notification.flags = Notification.FLAG_AUTO_CANCEL;
				  notification.contentIntent = mWiFiIntent;
				  NotificationManager nmgr = (NotificationManager)SyveRioAndroid.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				  nmgr.notify(801, notification);
			  	  break;	  
		      default:
			  }	
		  }else {		   
			  NotificationManager nmgr = (NotificationManager)SyveRioAndroid.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			  nmgr.cancel(801);
		  }	  
	  }
	}
}
