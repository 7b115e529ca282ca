/*
 * Runs a Wi-Fi state machine that finds soft access points, connects to them, and gives the Wi-Fi
 * setup back when it is done. processEvent turns incoming broadcast intents into event codes, and
 * stateManager posts those codes to the CardMgrThread's Looper. That thread's handler calls
 * thStateManager, which picks a per-state method by connectState, stores the state it returns, and
 * then lets masterServerStateManager switch the master server's listening on media events. Three
 * Handlers run timer Runnables (retry, disconnect, periodic scan), and these feed their events
 * back through stateManager. The call order is initialize (creates apConnect, the master thread
 * and the handler thread), then start (registers intent actions), then stop or terminate to
 * unwind.
 */
package com.syverio.android.mobi.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.MasterServerThread;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.WifiSelectActivity;
import com.syverio.android.mobi.net.APConnect;

import java.util.List;

import net.hockeyapp.android.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CardTask implements ISyveRioTask {
	/**
	 * Used as the log tag and returned by getTaskName.
	 */
	public static final String TAG = "CardTask";
	
	/**
	 * Static, so every instance shares it; start() registers its intent actions only while it is
	 * false, and initialize, stop and terminate clear it again.
	 */
	static boolean serviceStarted = false;
	/**
	 * Set by initialize; stop and terminate do nothing until it is true.
	 */
	public boolean initialized = false;
	
	/**
	 * 3 * 60 * 1000 = 180000 ms; the delay before disconnectTimerTask posts
	 * EVENT_DISCONNECT_TIMEOUT, which ends active listening unless a state cancels the timer
	 * first.
	 */
	private static final int DISCONNECT_TIME             = (3 * 60 * 1000);
	/**
	 * 60000 ms; also the period at which retryTimerTask reposts itself while oneshot is false.
	 */
	private static final int RETRY_INTERVAL              = (1 * 60 * 1000); // One minute
	
	/** The Handler that processes the state machine events. */
    private volatile static Handler mCardMgrHandler;
    
    /**
     * Codes travel boxed as Integer in Message.obj. The handler thread handles INIT, TERM and SCAN
     * itself and passes every other code to thStateManager.
     */
    public static final int 
    	EVENT_RETRY_TIMEOUT			= 1,
    	EVENT_DISCONNECT_TIMEOUT	= 2,
    	EVENT_STOP_LISTENER			= 3,
    	EVENT_START_LISTENER		= 4,
    	EVENT_CHECK_FOR_SOFTAP		= 5,
    	EVENT_MEDIA_MOUNTED			= 6,
    	EVENT_MEDIA_OFFLINE			= 7,
    	EVENT_NETWORK_CONNECTED_SOFTAP	= 8,
    	EVENT_NETWORK_CONNECTED		= 9,
    	EVENT_NETWORK_DISCONNECTED	= 10,
    	EVENT_SCREEN_ON				= 11,
    	EVENT_SCAN_RESULTS			= 12,
    	EVENT_INIT					= 13,
    	EVENT_SCAN					= 14,
    	EVENT_TERM					= 99;
    
    /**
     * connectState holds one of these; each processXxxEvent method takes an event and returns the
     * next value.
     */
    public static final int
    	STATE_IDLE					= 0,
    	STATE_SEARCHING				= 1,
    	STATE_CONNECTING			= 2,
    	STATE_CONNECTED				= 3,
    	STATE_TERMINATING			= 4,
    	STATE_WAITING_TO_CONNECT	= 5;
    
    private Context mContext;
	/**
	 * Created in initialize, and the same reference is handed to each CardMgrThread for INIT and
	 * TERM handling.
	 */
	APConnect apConnect;
	private MasterServerThread masterThread;
	private LocalBroadcastManager localBroadcast;
	/**
	 * Assigned in thStateManager after a per-state method returns, and reset to IDLE each time a
	 * CardMgrThread is started.
	 */
	private int connectState = STATE_IDLE;
	/**
	 * When true, startAPConnect skips the disconnect timer, retryTimerTask stops reposting, and a
	 * search that finds nothing returns to IDLE.
	 */
	boolean oneshot = false;
	
	
	/**
	 * No-argument Handlers bind to the Looper of the thread that constructs CardTask; each one
	 * owns a single timer Runnable declared at the end of the class.
	 */
	final Handler disconnectHandler = new Handler();
	final Handler periodicHandler = new Handler();
	final Handler retryHandler =  new Handler();
	
	/**
	 * Supplied by the constructor; start() registers intent actions through it and stop() removes
	 * them.
	 */
	private ITaskCallbacks taskCallbacks;
	
	public CardTask(ITaskCallbacks cb) {
		taskCallbacks = cb;
	}
	
	/**
	 * Maps a state code to a log label; any value outside the six states gives "UnknownState".
	 */
	public String getStateName(int state) {
		String sname="UnknownState";
		switch (state) {
		case STATE_IDLE:
			sname = "IDLE";
			break;
		case STATE_SEARCHING:
			sname = "SEARCHING";
			break;
		case STATE_CONNECTING:
			sname = "CONNECTING";
			break;
		case STATE_CONNECTED:
			sname = "CONNECTED";
			break;
		case STATE_TERMINATING:
			sname = "TERMINATING";
			break;
		case STATE_WAITING_TO_CONNECT:
			sname = "WAITING_TO_CONNECT";
			break;
		}
		return sname;
	}
	
	// Debug
	public String getEventName(int event) {
		// Unmatched codes keep their number, so EVENT_TERM (99), which has no case, logs as
		// "UnknownEvent: 99".
		String ename="UnknownEvent: " + event;
		switch (event) {
		case EVENT_INIT:
			ename = "INIT";
			break;
		case EVENT_RETRY_TIMEOUT:
			ename = "RETRY_TIMEOUT";
			break;
		case EVENT_DISCONNECT_TIMEOUT:
			ename = "DISCONNECT_TIMEOUT";
			break;
		case EVENT_STOP_LISTENER:
			ename = "STOP_LISTENER";
			break;
		case EVENT_START_LISTENER:
			ename = "START_LISTENER";
			break;
		case EVENT_CHECK_FOR_SOFTAP:
			ename = "CHECK_FOR_SOFTAP";
			break;
		case EVENT_MEDIA_MOUNTED:
			ename = "MEDIA_MOUNTED";
			break;
		case EVENT_MEDIA_OFFLINE:
			ename = "MEDIA_OFFLINE";
			break;
		case EVENT_NETWORK_CONNECTED_SOFTAP:
			ename = "NETWORK_CONNECTED_SOFTAP";
			break;
		case EVENT_NETWORK_CONNECTED:
			ename = "NETWORK_CONNECTED";
			break;
		case EVENT_NETWORK_DISCONNECTED:
			ename = "NETWORK_DISCONNECTED";
			break;
		case EVENT_SCREEN_ON:
			ename = "SCREEN_ON";
			break;
		case EVENT_SCAN_RESULTS:
			ename = "SCAN_RESULTS";
			break;
		case EVENT_SCAN:
			ename = "SCAN";
			break;
		}
		return ename;
	}

    /**
     * Returns the current state of the external storage device.
     * 
     * @return true if the sd card is mounted
     */
    private boolean isExternalStorageAvailable() {
    	// Delegates to SyveRioAndroid.isSdcardMounted; callers use the result to choose between
    	// connecting and waiting for media.
    	boolean rc = SyveRioAndroid.isSdcardMounted();
        String storageState = "sd card storage state is " + ((rc) ? "mounted" : "removed");
        return rc;
    }
    
    /**
     * Acts only while no transfer device is connected. It sends a local broadcast carrying the AP
     * count, plus an SSID if one is given, then posts notification 103, which opens
     * WifiSelectActivity. The caller passes an SSID only when exactly one AP was found.
     */
    private void notifyAPAvailable(int noofAPs, String ssid) {
    	if (!ConnectivityTask.isWifiTransferDeviceConnected(mContext)) {
    		//	Send the broadcast intent
			Intent cardAvailableIntent = new Intent("com.syverio.android.mobi.services.circCardAvailable");
    		cardAvailableIntent.putExtra("com.syverio.android.mobi.noofAPs", noofAPs);
    		if (ssid != null)
    			cardAvailableIntent.putExtra("com.syverio.android.mobi.ap_ssid", ssid);
    		localBroadcast.sendBroadcast(cardAvailableIntent);
    		
    		//	Now post a notification
 	   		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
 			new Notification(R.drawable.syverio_inrange, "", System.currentTimeMillis());
 	 		Intent baloonIntent = new Intent(mContext, WifiSelectActivity.class);
 	 		// Request code 0 and flags 0, so every call asks for the same PendingIntent for
 	 		// WifiSelectActivity.
 	 		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, baloonIntent, 0);
 	 		NotificationCompat.Builder notifBuilder;
 	 			notifBuilder = new NotificationCompat.Builder(mContext);
 	 			notifBuilder.setContentTitle(SyveRioAndroid.mContext.getString(R.string.apInRange))
 	 				.setContentText(SyveRioAndroid.mContext.getString(R.string.clickToSee))
 	 				.setContentIntent(contentIntent)
 	 				.setSmallIcon(R.drawable.app_icon_notif)
 	 				.setOngoing(true)
 	 				.setAutoCancel(true);
 	 		Notification notification = notifBuilder.build();
 	 		// Id 103 is the one cancelNotify removes; posting again with it replaces the earlier
 	 		// notification instead of adding a second one.
 	 		notificationManager.notify(103, notification);
    	}
    }
    
    /**
     * Removes notification 103. Callers use it when a soft AP connects, when a scan finds none,
     * and when searching gives up or rescans.
     */
    private void cancelNotify() {
    	//	Remove the notification
 	   	NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
 	   	notificationManager.cancel(103);
    }

	@Override
	public void processEvent(Context context, Intent intent) {
		// Runs on the caller's thread. Most branches only post an event to the handler thread, but
		// connectSoftAP, masterThread.setListening and terminateAPConnect run right here.
		String action = intent.getAction();
		
		String msg = "processEvent: " + action;
		NetworkInfo net = null;
		// Both network actions share one path; for CONNECTIVITY_ACTION, NetworkInfo is read only
		// if the intent carries that extra, so net can stay null and the whole block is skipped.
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) ||
			ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				net = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			}
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if (intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO))
					net = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);			
			}

			if (net != null) {
				int netType = net.getType();
				NetworkInfo.DetailedState dstate = net.getDetailedState();
				if (dstate == NetworkInfo.DetailedState.CONNECTED) {
					if (netType == ConnectivityManager.TYPE_WIFI) {
						WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
						WifiInfo info = wifi.getConnectionInfo();
						
						// Skip the intent when there is no valid network id
						if(info != null && info.getNetworkId() != -1) {
							SupplicantState supState = info.getSupplicantState();
							// Early CONNECTED broadcasts are dropped until the supplicant reports
							// COMPLETED, so an event is posted only once association and
							// authentication have finished.
							if (supState != SupplicantState.COMPLETED)
								return;
							
							// supplicant enabled, wifi radio is up, network is authenticated
							String tmpSSID = info.getSSID();
							String tmpBSSID = info.getBSSID();
							if (tmpBSSID != null) {
								// A BSSID that apConnect recognises as a soft AP gives
								// EVENT_NETWORK_CONNECTED_SOFTAP; any other access point falls
								// through to EVENT_NETWORK_CONNECTED below.
								WifiConfiguration card = apConnect.findSoftAP(tmpBSSID);
								if (card != null) {
									// We are connected to a Eye-Fi card, go to the connected state
									Log.i(TAG, "Eye-Fi card connected: " + tmpSSID + "(" + tmpBSSID + ")");
									stateManager(EVENT_NETWORK_CONNECTED_SOFTAP);
									cancelNotify();
								}
								else if (!APConnect.matchBSSID(tmpBSSID, "00-00-00-00-00-00")) {
									//	We connected to some wifi AP
									Log.i(TAG, "Wifi connected to " + tmpSSID + "(" + tmpBSSID + ")");
									stateManager(EVENT_NETWORK_CONNECTED);
								}
							}
						}
					} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						if (dstate == NetworkInfo.DetailedState.CONNECTED)
							stateManager(EVENT_NETWORK_CONNECTED);
					}
				} else if (dstate == NetworkInfo.DetailedState.DISCONNECTED || 
						dstate == NetworkInfo.DetailedState.DISCONNECTING || 
						dstate == NetworkInfo.DetailedState.FAILED || 
						dstate == NetworkInfo.DetailedState.BLOCKED || 
						dstate == NetworkInfo.DetailedState.SUSPENDED || 
						dstate == NetworkInfo.DetailedState.IDLE) {
					// Only Wi-Fi losses become EVENT_NETWORK_DISCONNECTED; losses on mobile or
					// other networks change nothing here.
					if (netType == ConnectivityManager.TYPE_WIFI)
						stateManager(EVENT_NETWORK_DISCONNECTED);
				}
				msg = "dstate = " + dstate;
			}
		} else if ("com.syverio.android.mobi.events.MobiStartActiveListening".equals(action)) {
			stateManager(EVENT_START_LISTENER);			
		} else if ("com.syverio.android.mobi.events.MobiConnectSoftAP".equals(action)) {
			// The connect request is handled at once on this thread rather than queued, and it
			// does nothing without a "bssid" extra.
			if (intent.hasExtra("bssid")) {
				Bundle params = intent.getExtras();
				if (params != null)
					connectSoftAP(params.getString("bssid"));
			}			
		} else if ("com.syverio.android.mobi.events.MobiStopActiveListening".equals(action)) {
			stateManager(EVENT_STOP_LISTENER);	
		} else if ("com.syverio.android.mobi.events.MobiCheckForSoftAP".equals(action)) {
			stateManager(EVENT_CHECK_FOR_SOFTAP);
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			stateManager(EVENT_SCAN_RESULTS);
		} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			// Listening is switched here before the event is queued, so the master thread reacts
			// at once; masterServerStateManager repeats the switch later on the handler thread.
			masterThread.setListening(true);
			stateManager(EVENT_MEDIA_MOUNTED);
		} else if (action.equals(Intent.ACTION_MEDIA_REMOVED)
				|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
				|| action.equals(Intent.ACTION_MEDIA_CHECKING)
				|| action.equals(Intent.ACTION_MEDIA_SHARED)) {
			masterThread.setListening(false);
			stateManager(EVENT_MEDIA_OFFLINE);
		} else if (action.equals("com.syverio.android.mobi.SYVERIO_UNPAIRED_DEVICE")) {
			Bundle bundle = intent.getExtras();
			// If Wi-Fi is currently connected to the MAC that was unpaired, the AP session is
			// released straight away without changing connectState.
			String macWhichWasPaired = (String)bundle.get("com.syverio.android.mobi.SYVERIO_PAIRED_DEVICE_MAC");
			if (ConnectivityTask.isWifiConnected(context, macWhichWasPaired)) {
				terminateAPConnect();
			}
		} else if (action.equals("com.syverio.android.mobi.events.MobiPreferenceUpdate")) {
			// Nothing to do for preference updates
		}
	}

	/**
	 * Removing first leaves only one pending retry. Because retryTimerTask reposts itself,
	 * enableRetryTimer(30000) gives events at 30 s, 90 s, 150 s and so on until the callbacks are
	 * removed.
	 */
	private void enableRetryTimer(int interval) {
		retryHandler.removeCallbacks(retryTimerTask);
		retryHandler.postDelayed(retryTimerTask, interval);
	}

	/**
	 * Like enableRetryTimer, but the disconnect task fires once and does not repeat.
	 */
	private void enableDisconnectTimer(int interval) {
		disconnectHandler.removeCallbacks(disconnectTimerTask);
		disconnectHandler.postDelayed(disconnectTimerTask, interval);
	}

	/**
	 * Does nothing when no master thread is set, as happens after terminate() clears it.
	 */
	private void startMasterThread() {
		if (masterThread != null) {
			masterThread.setListening(true);
		} 
	}

	private void stopMasterThread() {
		if (masterThread != null)
			masterThread.setListening(false);
	}
	
	/**
	 * Ignored if Wi-Fi is already connected to this BSSID. Otherwise, when apConnect knows the
	 * soft AP, it connects and arms the three-minute disconnect timer; an unknown BSSID leaves
	 * everything unchanged.
	 */
	private void connectSoftAP(String bssid) {
		if (!ConnectivityTask.isWifiConnected(mContext, bssid)) {
			Log.i(TAG, "Direct mode connect: " + bssid);
			WifiConfiguration card = apConnect.findSoftAP(bssid);
			if (card != null) {
				// Disable the other networks before connecting to the card
				apConnect.disableAllNetworks();

				apConnect.connectAP(card);
				enableDisconnectTimer(DISCONNECT_TIME);
			} else {
				String msg = "Unable to find " + bssid;
			}
		}
	}

	/**
	 * Wi-Fi state is saved only on the inactive-to-active transition, so repeated calls do not
	 * overwrite the saved setup with one this class has already changed. Status code 0 is
	 * broadcast on every call.
	 */
	public  synchronized void startAPConnect() {
		if (apConnect.isActive() == false) {
			apConnect.saveCurrentWifiState();
			apConnect.enableWifi();
			apConnect.grabWifiLock();
			apConnect.setActive(true);
		}
		
		// In oneshot mode no disconnect timeout is armed.
		if (oneshot == false)
			enableDisconnectTimer(DISCONNECT_TIME);
		
		// Broadcast an intent to show receiver is enabled. 
		Intent receiverServiceIntent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
		receiverServiceIntent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 0);
		localBroadcast.sendBroadcast(receiverServiceIntent);
	}

	/**
	 * The restore flag is read from connectState when the call is made. A STOP_LISTENER event in
	 * CONNECTED reaches here through commonEventAction before thStateManager stores IDLE, so
	 * restoreWifiState(true) is passed.
	 */
	private synchronized void terminateAPConnect() {
		if (apConnect.isActive() == true) {
			apConnect.releaseWifiLock();
			apConnect.restoreWifiState(connectState==STATE_CONNECTED?true:false);
			apConnect.setActive(false);
		}
		
		Intent receiverServiceIntent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
		// Status code 1 is broadcast even when apConnect was already inactive.
		receiverServiceIntent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 1);
		localBroadcast.sendBroadcast(receiverServiceIntent);
	}

	/**
	 * These flags live in static fields of SyveRioAndroid; the lock here is this CardTask
	 * instance.
	 */
	private synchronized void setActiveListenFlag(boolean value) {
		SyveRioAndroid.activeListening = value;
	}

	private synchronized void setPassiveListenFlag(boolean value) {
		SyveRioAndroid.passiveListening = value;
	}
	
	/**
	 * Called after every transition whatever the state; only the two media events act, and all
	 * others pass through.
	 */
	public synchronized void masterServerStateManager(int event) {
		switch (event) {
		case EVENT_MEDIA_MOUNTED:
			startMasterThread();
			setPassiveListenFlag(true);
			break;
		case EVENT_MEDIA_OFFLINE:
			stopMasterThread();
			setPassiveListenFlag(false);			
			break;
		}
	}
	
	/**
	 * State management - execute actions and transition to new states
	 * @param event the event to process
	 */
	public void thStateManager(int event) {
		// The old state is captured so stateChange can log the transition. The handler thread
		// calls this method for every event except INIT, TERM and SCAN.
		int currentState = connectState;
		String msg = "Processing " + getEventName(event) + ", " + "curState: " + getStateName(connectState);
		// The per-state method runs before its result is assigned, so code inside it still reads
		// connectState as the old state.
		switch (this.connectState) {
		case STATE_IDLE:
			this.connectState = processIdleEvent(event);
			break;
		case STATE_SEARCHING:
			this.connectState = processSearchingEvent(event);
			break;
		case STATE_CONNECTING:
			this.connectState = processConnectingEvent(event);
			break;
		case STATE_CONNECTED:
			this.connectState = processConnectedEvent(event);
			break;
		case STATE_TERMINATING:
			this.connectState = processTerminatingEvent(event);
			break;
		case STATE_WAITING_TO_CONNECT:
			this.connectState = processWaitingToConnectEvent(event);
			break;
		}
		masterServerStateManager(event);
		stateChange(event, currentState, this.connectState);
		return;
	}

	public void stateManager(int event) {
		if (mCardMgrHandler != null) {
	        Message msg = mCardMgrHandler.obtainMessage();
	        msg.obj = event;
	        mCardMgrHandler.sendMessage(msg);    
	        String str = "Sent " + getEventName(event) + " to CardMgr thread";
		} else
			Log.e(TAG, "No card mgr handler");
    }
	
	// called whenever a state transition completes
	public final void stateChange(int event, int oldState, int newState) {
		// Logs only real transitions; an event that leaves the state unchanged is silent.
		if (oldState != newState)
			Log.i(TAG, 
				"Event: " + getEventName(event) + "  Transition from " + getStateName(oldState) + " ==> " + getStateName(newState));
		return;
	}

	private void removeAttemptedAP(APConnect apConnect) {
		// Attempted-AP cleanup happens only while SyveRioAndroid.softapActiveCheck is true.
		if (SyveRioAndroid.softapActiveCheck == true)
			apConnect.disableAttemptedAP();
	}

	/**
	 * Shared handling for events that several states treat the same way; any other event returns
	 * curState unchanged.
	 */
	private int commonEventAction(int curState, int event) {
		int newState = curState;
		
		switch (event) {
		case  EVENT_DISCONNECT_TIMEOUT:
			// A full teardown: it clears the attempted AP, restores Wi-Fi, clears the active flag,
			// resets the soft-AP check and returns to IDLE.
			Log.i(TAG, "Disconnect timeout - terminating Active listening");
			removeAttemptedAP(apConnect);
			terminateAPConnect();
			setActiveListenFlag(false);
			SyveRioAndroid.resetSoftAPActiveCheck();
			newState = STATE_IDLE;
			break;
		
		case EVENT_STOP_LISTENER:
			// Wi-Fi is restored before the other networks are re-enabled.
			terminateAPConnect();
			apConnect.reenableNetworks();
			removeAttemptedAP(apConnect);
			setActiveListenFlag(false);
			newState = STATE_IDLE;
			break;
			
		case EVENT_MEDIA_OFFLINE:
			// The AP session is released, but WAITING_TO_CONNECT lets a later EVENT_MEDIA_MOUNTED
			// resume searching.
			terminateAPConnect();
			newState = STATE_WAITING_TO_CONNECT;
			break;
			
		case EVENT_NETWORK_DISCONNECTED:
			// The pending disconnect timeout is cleared first, so each branch below leaves exactly
			// one pending.
			disconnectHandler.removeCallbacks(disconnectTimerTask);
			apConnect.reenableNetworks();
			removeAttemptedAP(apConnect);
			// If curState is IDLE, the retry timer is cancelled and a disconnect timeout is queued
			// 100 ms later. Otherwise, for example from CONNECTED, the state becomes SEARCHING
			// with a fresh three-minute limit and a first retry after 30 s.
			if (curState == STATE_IDLE) {
				retryHandler.removeCallbacks(retryTimerTask);
				disconnectHandler.postDelayed(disconnectTimerTask, 100);	// Delay for 100ms
			} else {
				newState = STATE_SEARCHING;
				disconnectHandler.postDelayed(disconnectTimerTask, DISCONNECT_TIME);
				enableRetryTimer(30 * 1000);	// Retry in 30 seconds
			}
			break;
		}
		return newState;
	}

	private int processIdleEvent(int event) {
		int newState = STATE_IDLE;
		
		switch (event) {
		// In IDLE a disconnect timeout only restores the other networks and clears the attempted
		// AP; the state does not change.
		case  EVENT_DISCONNECT_TIMEOUT:
			apConnect.reenableNetworks();
			removeAttemptedAP(apConnect);
			break;
		
		case  EVENT_START_LISTENER:
			if (event == EVENT_START_LISTENER)
				oneshot = false;
			
			// The active-listening flag is set before the storage check, so it stays true while
			// waiting for media.
			setActiveListenFlag(true);
			if (isExternalStorageAvailable()) {
				startAPConnect();
		
				if (apConnect.findAndConnectAP(false)) {
					// We found an AP to connect to, go to the Connecting state
					newState = STATE_CONNECTING;
				} else {
					// No AP found, go into Searching state
					newState = STATE_SEARCHING;
				}
			} else {			// No External Storage.  Go and wait
				// Without storage the task waits; the three-minute timer bounds the wait, and
				// EVENT_MEDIA_MOUNTED resumes through processWaitingToConnectEvent.
				newState = STATE_WAITING_TO_CONNECT;
				disconnectHandler.removeCallbacks(disconnectTimerTask);	// We are going to sit and wait
				disconnectHandler.postDelayed(disconnectTimerTask, DISCONNECT_TIME);
			}
			break;
			
		case EVENT_CHECK_FOR_SOFTAP:
			// The periodic scan is skipped while a transfer device is connected or a card transfer
			// is running.
			if (!ConnectivityTask.isWifiTransferDeviceConnected(mContext))
				if (!ConnectivityTask.isCardTransferInProgress()) {
					periodicHandler.removeCallbacks(periodicScanTask);
					// periodicScanTask runs 10 ms later and posts EVENT_SCAN, which scans only
					// when the state is neither CONNECTED nor CONNECTING.
					periodicHandler.postDelayed(periodicScanTask, 10);
				}
			break;
			
		case EVENT_NETWORK_CONNECTED_SOFTAP:
			// The soft-AP event is trusted only once ConnectivityTask confirms the transfer
			// device; until then the task stays IDLE.
			if (ConnectivityTask.isWifiTransferDeviceConnected(mContext)) {
				retryHandler.removeCallbacks(retryTimerTask);
				disconnectHandler.removeCallbacks(disconnectTimerTask);

				// Broadcast an intent to show we are connected to a card
				Intent cardConnectedIntent = new Intent("com.syverio.android.mobi.services.circCardConnected");
				localBroadcast.sendBroadcast(cardConnectedIntent);

				newState = STATE_CONNECTED;
			} else {
				Log.i(TAG, "Connecting to wifi device, not yet connected so skip");
			}

			break;
			
		case EVENT_SCAN_RESULTS:
			// A null or empty list cancels the notification. With autoConnect and storage, it
			// connects as in START_LISTENER; with autoConnect but no storage it does nothing; with
			// autoConnect off the user is told instead.
			List<WifiConfiguration> aps = apConnect.findSoftAPs();
			if (aps != null && aps.size() > 0) {
				String msg = String.format("Scan results received - found %d card(s)", (aps!=null) ? aps.size() : 0);
				Log.i(TAG, msg);
				if (SyveRioAndroid.autoConnect && isExternalStorageAvailable()) {
					startAPConnect();
					if (apConnect.findAndConnectAP(false)) {
						// We found an AP to connect to, go to the Connecting state
						newState = STATE_CONNECTING;
					} else {
						// No AP found, go into Searching state
						newState = STATE_SEARCHING;
					}
				} else if (SyveRioAndroid.autoConnect == false) {
					// Notify user of an AP being around.
					int noofAPs = aps.size();
            		// For example, one AP passes its SSID with a count of 1, while three APs pass
            		// a count of 3 and a null SSID.
            		notifyAPAvailable(noofAPs, noofAPs==1 ? aps.get(0).SSID : null);
				}
			} else 
				cancelNotify();
			break;
		} // switch
		
		return newState;
		
	}
	
	private int processSearchingEvent(int event) {
		// The order of checks is: a transfer device already connected goes to CONNECTED; a
		// successful connect attempt goes to CONNECTING; oneshot goes back to IDLE; otherwise it
		// scans again and stays SEARCHING.
		int newState = STATE_SEARCHING;
		
		switch (event) {
		case  EVENT_RETRY_TIMEOUT:
		case  EVENT_SCAN_RESULTS:
			// Any pending retry is cancelled first; each branch below re-arms the timer only if it
			// needs one.
			retryHandler.removeCallbacks(retryTimerTask);	
			if (ConnectivityTask.isWifiTransferDeviceConnected(mContext)) {
				retryHandler.removeCallbacks(retryTimerTask);	
				disconnectHandler.removeCallbacks(disconnectTimerTask);
				periodicHandler.removeCallbacks(periodicScanTask);
				// Broadcast an intent to show we are connected to a card
				Intent cardConnectedIntent = new Intent("com.syverio.android.mobi.services.circCardConnected");
				localBroadcast.sendBroadcast(cardConnectedIntent);
					
				newState = STATE_CONNECTED;
			} else if (apConnect.findAndConnectAP(event==EVENT_RETRY_TIMEOUT)) {
				// We found an AP to connect to, go to the Connecting state
				enableRetryTimer(RETRY_INTERVAL);
				newState = STATE_CONNECTING;
			} else if (oneshot) {
				retryHandler.removeCallbacks(retryTimerTask);  // We didn't find a card but oneshot is true, so disable our retry
				newState = STATE_IDLE;
				oneshot = false;
				
				setActiveListenFlag(false);
				cancelNotify();
				
			} else {	// No AP found and not one shot mode. Create a scan. We should get scan_results eventually
				apConnect.scan();
				newState = STATE_SEARCHING;
				enableRetryTimer(RETRY_INTERVAL);
				
				cancelNotify();
			}
			break;
			
		case EVENT_START_LISTENER:
			// A repeated start request while searching only resets the retry timer to a full
			// minute.
			enableRetryTimer(RETRY_INTERVAL);
			break;
			
		case EVENT_NETWORK_CONNECTED_SOFTAP:
			retryHandler.removeCallbacks(retryTimerTask);
			disconnectHandler.removeCallbacks(disconnectTimerTask);

			// Broadcast an intent to show we are connected to a card
			Intent cardConnectedIntent = new Intent("com.syverio.android.mobi.services.circCardConnected");
			localBroadcast.sendBroadcast(cardConnectedIntent);
			
			newState = STATE_CONNECTED;
			break;
			
		case EVENT_MEDIA_OFFLINE:
		case EVENT_STOP_LISTENER:
		case EVENT_DISCONNECT_TIMEOUT:
			// From SEARCHING these follow commonEventAction: MEDIA_OFFLINE goes to
			// WAITING_TO_CONNECT, and the other two go to IDLE.
			newState = commonEventAction(newState, event);
			break;
		}	// switch
		
		return newState;
	}
	
	private int processConnectingEvent(int event) {
		int newState = STATE_CONNECTING;
		
		switch (event) {
		
		// Works with the timer armed when CONNECTING was entered.
		case EVENT_RETRY_TIMEOUT:
			//	If we are trying to connect, and the retry-time is reached, it means
			//	we failed to connect.
			apConnect.reenableNetworks();
			// After restoring the other networks, it reruns the searching logic with
			// EVENT_RETRY_TIMEOUT, which may pick another AP, give up in oneshot mode, or rescan.
			newState = processSearchingEvent(event);
			break;
			
		case EVENT_MEDIA_OFFLINE:
		case EVENT_STOP_LISTENER:
		case EVENT_DISCONNECT_TIMEOUT:
			newState = commonEventAction(newState, event);
			break;
			
		case EVENT_NETWORK_CONNECTED:
			Log.i(TAG, "Wrong network connected - let retry handle it");		
			apConnect.reenableNetworks();
			newState = STATE_SEARCHING;
			// 10000 ms gives a first retry after 10 s; retryTimerTask then repeats every 60 s.
			enableRetryTimer(10000);       	            	
			break;
			
		case EVENT_NETWORK_CONNECTED_SOFTAP:   	            
			// All three timers are cancelled, so a CONNECTED session has no time limit until a
			// disconnect, stop or media event arrives.
			retryHandler.removeCallbacks(retryTimerTask);	
			disconnectHandler.removeCallbacks(disconnectTimerTask);
			periodicHandler.removeCallbacks(periodicScanTask);
		
			// Broadcast an intent to show we are connected to a card
			Intent cardConnectedIntent = new Intent("com.syverio.android.mobi.services.circCardConnected");
			localBroadcast.sendBroadcast(cardConnectedIntent);
	
			newState = STATE_CONNECTED;
			break;
		}
		
		return newState;
	}

	private int processConnectedEvent(int event) {
		int newState = STATE_CONNECTED;
		
		switch (event) {
		// The disconnected broadcast goes out before commonEventAction. From here
		// NETWORK_DISCONNECTED leads to SEARCHING, MEDIA_OFFLINE to WAITING_TO_CONNECT, and
		// STOP_LISTENER or DISCONNECT_TIMEOUT to IDLE.
		case EVENT_NETWORK_DISCONNECTED:
		case EVENT_MEDIA_OFFLINE:
		case EVENT_STOP_LISTENER:
		case EVENT_DISCONNECT_TIMEOUT:
		
			// Broadcast an intent to show we are disconnected to a card.
			Intent cardDisconnectedIntent = new Intent("com.syverio.android.mobi.services.circCardDisconnected");
			localBroadcast.sendBroadcast(cardDisconnectedIntent);

			newState = commonEventAction(newState, event);
			break;
			
		case EVENT_RETRY_TIMEOUT:
			// retryTimerTask reposts itself right after posting this event; removing callbacks
			// here drops that repeat while connected.
			retryHandler.removeCallbacks(retryTimerTask);	
			break;
			
		case EVENT_NETWORK_CONNECTED:
			// Connected to something other than the card. Go back to searching.
			apConnect.reenableNetworks();
			newState = STATE_SEARCHING;
			// A first retry comes in 10 s, and the searching logic then tries to reach a soft AP
			// again.
			enableRetryTimer(10000);       	            	
		
			// Broadcast an intent to show we are disconnected to a card.
			Intent cardDisconnIntent = new Intent("com.syverio.android.mobi.services.circCardDisconnected");
			localBroadcast.sendBroadcast(cardDisconnIntent);
			break;
		}
		
		return newState;
	}

	private int processTerminatingEvent(int event) {
		// Ignore all events
		return this.connectState;
	}

	private int processWaitingToConnectEvent(int event) {
		int newState = STATE_WAITING_TO_CONNECT;
		
		switch (event) {
		// This resumes active listening: the AP session starts, the first search retry comes in 60
		// s, and the three-minute disconnect limit is restarted.
		case EVENT_MEDIA_MOUNTED:
			startAPConnect();
			enableRetryTimer(RETRY_INTERVAL);
			enableDisconnectTimer(DISCONNECT_TIME);		
			newState = STATE_SEARCHING;
			break;
		
		case EVENT_NETWORK_CONNECTED_SOFTAP:
			Log.e(TAG, "Strangely we are connected to a SoftAP with no external storage. ");
			// The AP session is released, but the state stays WAITING_TO_CONNECT.
			terminateAPConnect();
			break;
			
		// MEDIA_OFFLINE has no case here, so a repeated offline event while waiting is ignored.
		case EVENT_DISCONNECT_TIMEOUT:
		case EVENT_STOP_LISTENER:
			newState = commonEventAction(newState, event);
			break;

		}
		return newState;
	}

	@Override
	public String getTaskName() {
		return TAG;
	}

	/** A handler thread that processes state machine events. */
    private class CardMgrThread extends Thread {
    	/**
    	 * Set before start() so the handler can use it for INIT and TERM without reading the outer
    	 * field.
    	 */
    	APConnect apConnect;
        /**
         * While true, every event except INIT and TERM is dropped without action.
         */
        boolean stopped=false;
        
    	public void setAPConnect(APConnect apConnect) {
    		this.apConnect = apConnect;
    	}
    	
        public void setStopped(boolean stopped) {
        	this.stopped = stopped;
        }
        
        @Override
        public void run() {
	        setName("CardMgrThread");
	        // The Looper must be prepared before the Handler is created, so that the Handler binds
	        // to this thread's queue. Publishing it in the volatile static field lets other
	        // threads post to it through stateManager.
	        Looper.prepare();
	        
	        mCardMgrHandler = new Handler() {
	    	    @Override
	    	    public void handleMessage(Message msg) {
	    	        int act = (Integer)msg.obj;
	    	        if (stopped && (act != EVENT_INIT && act != EVENT_TERM)) {
	    	        	String msg1 = "CardTask stopped skip : " + act;
	    	        	return;
	    	        }
	    	        
	    	        // An Exception thrown while handling one event is printed and the loop
	    	        // continues; anything thrown outside this try reaches genExceptionHandler
	    	        // instead.
	    	        try {
		    	        switch (act) {
		    	        case EVENT_INIT:
		    	        	// At thread start, the other networks are re-enabled and the soft-AP
		    	        	// networks disabled, so no soft AP stays selected from earlier.
		    	        	apConnect.reenableNetworks();
		    	        	apConnect.disableSoftAPNetworks();
		    	        	break;
		    	        case EVENT_TERM:
		    	        	apConnect.close();
		    	        	// Looper.quit ends loop() below and drops messages still queued.
		    	        	// Clearing the static handler makes later stateManager calls log "No
		    	        	// card mgr handler" instead of posting.
		    	        	getLooper().quit();
		    	        	mCardMgrHandler = null;
		    	        	break;
		    	        case EVENT_SCAN:
		    	        	// A scan is skipped while connecting or connected, so an association
		    	        	// in progress is not disturbed.
		    	        	if (connectState != STATE_CONNECTED && 
		    	        		connectState != STATE_CONNECTING) {
		    	        		apConnect.scan();
		    	        	}
		    	        	break;
		    	        default:
		    	        	thStateManager(act);
		    	        	break;
		    	        }
	    	        } catch(Exception e) {
	    	        	e.printStackTrace();
	    	        }
	    	    }
	    	};
	        // INIT is queued to this thread's own handler, so it runs once Looper.loop starts.
	        stateManager(EVENT_INIT);
	        
	        // Start processing messages
	        Looper.loop();
        	// Reached only after the looper quits, as TERM does.
        	Log.i(TAG, "thread exiting");
        }
    }

	/**
	 * It logs the failure, reports it through mixPanel and HockeyApp, then starts a new
	 * CardMgrThread, which resets connectState to IDLE and installs a new handler.
	 */
	private Thread.UncaughtExceptionHandler genExceptionHandler =
			new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					String msgToUpload = "";
					// A non-null message is stored with a leading separator, so "boom" becomes ",
					// boom"; without a message both fields are empty.
					if (e.getMessage() != null) {
						msgToUpload += ", " + e.getMessage();
					}

					String threadName = "";
					if (thread.getName() != null) {
						threadName = thread.getName();
					}

					// The id and name are joined with no separator; id 42 with name CardMgrThread
					// logs as "[42CardMgrThread]".
					Log.i(TAG, "Uncaught exception[" + thread.getId()+ threadName + "]: " + msgToUpload);
					e.printStackTrace();
					JSONObject properties = new JSONObject();
					try {
						properties.put("From", "CardTask");
						properties.put("Error", msgToUpload);
						properties.put("type",msgToUpload);
					} catch (JSONException jError) {
					}
					SyveRioAndroid.mixPanel.track("CardTask Unhandled Exception", properties);

					ExceptionHandler.saveException(e, null);
					startCardMgrThread();
				}
			};

    /**
     * connectState is reset before the thread starts. mCardMgrHandler is set only inside run(), so
     * events posted before then are dropped with an error log.
     */
    private void startCardMgrThread() {
        CardMgrThread cmt = new CardMgrThread();
        cmt.setName("CardMgrThread");
        cmt.setAPConnect(apConnect);
        cmt.setUncaughtExceptionHandler(genExceptionHandler);
        connectState = STATE_IDLE;
		cmt.start();
    }
    
	private void setupMasterThread() {
		// The master thread is shared through SyveRioAndroid; a new one is created and started
		// only when none exists, and it begins listening only if the sd card is mounted.
		masterThread = SyveRioAndroid.getMasterThread();
		if (masterThread == null) {
			masterThread = new MasterServerThread();
			SyveRioAndroid.setMasterThread(masterThread);
			masterThread.setListening(this.isExternalStorageAvailable());
			masterThread.start();
		} else
			Log.e(TAG, "Master thread already created!");
	}
	
	@Override
	public synchronized boolean initialize(Context context) {
		// Clearing the static flag here lets the following start() register its intent actions
		// again.
		serviceStarted = false;
		mContext = context;
		localBroadcast = LocalBroadcastManager.getInstance(mContext);

		// apConnect must exist before startCardMgrThread, which hands the reference to the new
		// thread.
		apConnect = new APConnect(mContext);
		apConnect.initialize(mContext);
		setupMasterThread();
		startCardMgrThread();
		initialized = true;

		Log.i(TAG, "initialized");

		// Returns false in every case, whatever the setup does.
		return false;
	}

	@Override
	public void start() {
		// Runs once until stop or terminate clears serviceStarted. The flag passed to addEvent is
		// true for the app-defined actions and false for the system ones.
		if (!serviceStarted) {
			serviceStarted = true;
			
			startMasterThread();
			
        	taskCallbacks.addEvent(this, Intent.ACTION_MEDIA_MOUNTED, false);
        	taskCallbacks.addEvent(this, ConnectivityManager.CONNECTIVITY_ACTION, false);
        	taskCallbacks.addEvent(this, WifiManager.NETWORK_STATE_CHANGED_ACTION, false);
        	taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiStartActiveListening", true);
        	taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiStopActiveListening", true);
        	taskCallbacks.addEvent(this, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, false);
        	taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiConnectSoftAP", true);
        	taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiCheckForSoftAP", true);
        	taskCallbacks.addEvent(this, "com.syverio.android.mobi.SYVERIO_UNPAIRED_DEVICE", true);
        	taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiPreferenceUpdate", true);
        
    		Log.i(TAG, "Started");
		}
	}

	@Override
	public void stop() {
		// The disconnect event is queued for the state machine, while removeAttemptedAP,
		// terminateAPConnect and the master-thread stop run at once on the caller's thread. The
		// handler thread keeps running after stop().
		if (initialized) {
			retryHandler.removeCallbacks(retryTimerTask);
			periodicHandler.removeCallbacks(periodicScanTask);
			
			stateManager(EVENT_DISCONNECT_TIMEOUT);
			removeAttemptedAP(apConnect); 
	    	terminateAPConnect();
			stopMasterThread();
			
			taskCallbacks.removeEvents(this);
			
			serviceStarted = false;
			
			Log.i(TAG, "Stopped");
		}  
	}

	@Override
	public void terminate() {
		// TERM is queued for the handler thread; the master thread is released right away, and
		// apConnect once the queued events have run.
		if (initialized) {
			if (mCardMgrHandler != null) {
		        Message msg = mCardMgrHandler.obtainMessage();
		        msg.obj = EVENT_TERM;
		        mCardMgrHandler.sendMessage(msg);
			} else
				apConnect.close();
			// Clearing masterThread makes later startMasterThread and stopMasterThread calls do
			// nothing.
			masterThread.terminate();
			masterThread = null;
			serviceStarted = false;
			
			Log.i(TAG, "Terminated");
		}
	}
	
	@Override
	public void setPriority(int priority) {
		
	}
    
	@Override
	public boolean isStopped() {
		// Reports the shared static flag, so it follows start, stop and terminate on any instance.
		return !serviceStarted;
	}
	
	@Override
    public boolean haveWork() {
		// The task is driven by events, so it reports no polled work; this and the following
		// overrides return constants.
		return false;
    }
    
	@Override
    public boolean doOneWorkItem() {
		return false;
    }
	
	@Override
    public boolean doWork() {
		return false;
	}
	
	@Override
	public int getStatus() {
		return 0;
	}
	
	@Override
	public boolean isWorking() {
		return false;
	}
	
	/**
	 * It fires once and does not repost. The connection is checked again when it runs, because a
	 * transfer device may have connected after it was scheduled.
	 */
	private Runnable periodicScanTask = new Runnable() {
    	@Override
        public void run() {
    		if (!ConnectivityTask.isWifiTransferDeviceConnected(mContext)) {
    			stateManager(EVENT_SCAN);
    		}
    	}
    };

    /**
     * Posts the timeout; each per-state method decides whether it tears down, only cleans up or is
     * ignored.
     */
    private Runnable disconnectTimerTask = new Runnable() {
		@Override
        public void run() {
			stateManager(EVENT_DISCONNECT_TIMEOUT);
        }
    };
    
    /**
     * It posts the event, then reposts itself every RETRY_INTERVAL while oneshot is false, so
     * retries repeat until some state removes the callbacks.
     */
    private Runnable retryTimerTask = new Runnable() {
		@Override
        public void run() {
			stateManager(EVENT_RETRY_TIMEOUT);
			if (oneshot == false) {
				// Repost retryTask until it gets disconnected
				retryHandler.postDelayed(retryTimerTask, RETRY_INTERVAL);
			}
        }
    };    	
}
