package com.syverio.android.mobi.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.GpsAlarmReceiver;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * GPS provider is a wrapper for the Android Location Manager provider
 * We avoid leaving the GPS radio on for extended periods of time
 * by setting up a timer for a given duration.  when the timer expires
 * we will cancel all locationUpdates, and suspend timer/alarms
 * We then poll for the duration and try a 1-shot alarm waking the cpu as needed.
 * @see LocationManager
 */

public class GPS implements GpsStatus.Listener {
	/**
	 * Request code of the alarm PendingIntent. Reusing it means each setupAlarm replaces the
	 * pending alarm, and stop can cancel it.
	 */
	private static final int ALARM_ID = 4242;
	public static final String TAG = "GPS";

	private AlarmManager alarmMgr;

	private LockManager lockMgr;
	private ComponentLock sysLock;

	Context context;
	PendingIntent pintent;
	boolean setSilentBatterySaveTimer = false;			//GPS precision mgmt
	long timeTook4FirstUpdate = 0; 						//GPS precision mgmt
	/**
	 * In milliseconds. This is the sleep length chosen by the last transition to sleeping.
	 */
	long nextTimerUpdate = 5000;						//GPS precision mgmt
	// POLL DESIGN - To manage GPS current we disable GPS after we get a GPS cordinate
	// in polling mode we "suspend" for a configurable amount of time (upto 10 minutes), 
	// then resume and wait for the next reading.  
	//To reduce the power consumption we need to do that while during the suspension
	// we release  the lock so that the device can  go to sleep. Simply using setTimer 
	// will cause the lcoation updates to continue to request gps 
	// two states 
	// Requesting - location requests have been sent
	// Sleeping - waiting for the next cycle
		static final int GPS_STATE_REQUESTING = 1;
	static final int GPS_STATE_SLEEPING = 2;
	/**
	 * Only ever requesting or sleeping. timerTask reads it to pick the next transition.
	 */
	int gpsState; 
	
	long lastFix;	// This is the utc date at which the last position was gotton
	/**
	 * In milliseconds. initialize enforces at least 1000, but setFrequency does not.
	 */
	long frequency;

	/**
	 * Set by resume and used to time the first location after each request.
	 */
	long lastLocationReqTime;
	int minDist;
	
	public static final int GPS_STATUS_OFF = 0;
	public static final int GPS_STATUS_ON = 1;

	LocationManager locationManager;

	IGpsCallbacks gpsCallbacks;

	List<String> regProviders;

	Handler mHandler;
	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			/**
			 * Called when the location has changed. There are no restrictions
			 * on the use of the supplied Location object.
			 * 
			 * @param location The new location, as a Location object.
			 */
			long now = System.currentTimeMillis();

			//Catch if we get a null location reading - and then start saving battery
			if (location == null) {
				Log.w(TAG,"LocationListener failed to return location");
				setSilentBatterySaveTimer = true;
				adjustTimerForBatterySave();
			}
			else
			{
				// Only the first fix after each resume is timed, because resume resets this to 0.
				if (timeTook4FirstUpdate == 0)
				{	timeTook4FirstUpdate = now - lastLocationReqTime;
					String s = "onLocationChanged() since request took(ms) : "+timeTook4FirstUpdate;
				}
				String s = "onLocationChanged() provider ["+location.getProvider()+"]  accuracy="+location.getAccuracy()+"  " +new Timestamp(now);
				if (gpsCallbacks != null) {
					lastFix=location.getTime();
					// A first fix slower than 15 s switches to the battery-save frequency, at most
					// once per request cycle.
					if ((setSilentBatterySaveTimer == false)&&(timeTook4FirstUpdate > 15000)) {
						setSilentBatterySaveTimer = true;
						adjustTimerForBatterySave();
					}
				// A missing altitude or accuracy is passed as 0. The provider is passed as the
				// code from translateProvider.
				boolean rc = gpsCallbacks.locationUpdate(
						lastFix,
						location.getLatitude(),
						location.getLongitude(),
						(location.hasAltitude() ? location.getAltitude() : 0),
						(location.hasAccuracy() ? location.getAccuracy() : 0),
						translateProvider(location.getProvider())
							
					);
					loc = location; 
					// False keeps listening until the 45 s request timeout fires.
					if (rc)
					{
						// when rc is true, we will clear the location from listeners
						gpsTransitionSleeping(rc);
					}
				}
				else {
					// This is not counted as a fix, so the capped sleep applies.
					gpsTransitionSleeping(false); // no callback registered, go back to sleep
				}
			}
		}

		public void onProviderDisabled(String provider) {
			printProvider(provider, "disabled");
		}

		public void onProviderEnabled(String provider) {
			printProvider(provider, "enabled");
		}

		/**
		 * Called when the provider status changes. This method is called when a
		 * provider is unable to fetch a location or if the provider has recently
		 * become available after a period of unavailability.
		 * 
		 * @param provider the name of the location provider associated with this update.
		 * @param status {@link LocationProvider#OUT_OF_SERVICE} if the provider is out of service,
		 *            and this is not expected to change in the near future;
		 *            {@link LocationProvider#TEMPORARILY_UNAVAILABLE} if
		 *            the provider is temporarily unavailable but is expected to
		 *            be available shortly; and {@link LocationProvider#AVAILABLE}
		 *            if the provider is currently available.
		 */
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				printProvider(provider, "out of service");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				printProvider(provider, "temporarily unavailable");
				break;
			case LocationProvider.AVAILABLE:
				printProvider(provider, "available");
				break;
			default:
				printProvider(provider, "status unknown");
				break;
			}
		}

	};
    /**
     * Runs on mHandler. While requesting, it fires 45 s after the request to give up and sleep.
     * While sleeping, it starts a new request.
     */
    private Runnable timerTask = new Runnable() {
        public void run() {
			// poll for readings by starting the location updates
			long now = System.currentTimeMillis();
			Timestamp ts = new Timestamp(now);
			String s = "timerTask run()...@ " + ts + " with gpsState(req:1/sleep:0)=" + gpsState;
			switch (gpsState) {
					// ok let's start requesting again
					case GPS.GPS_STATE_REQUESTING:
						gpsTransitionSleeping(false);
						break;
					case GPS.GPS_STATE_SLEEPING:
						gpsTransitionRequesting();
						break;
					default:
						break;
			}
		}
	};
		
	/**
	 * One-shot RTC_WAKEUP alarm freq ms from now, sent to GpsAlarmReceiver so polling resumes even
	 * if the CPU slept. For example, freq 600000 fires ten minutes later.
	 */
	private void setupAlarm(long freq)
	{
		Intent intent = new Intent(context, GpsAlarmReceiver.class);
		String s = "\nsetupAlarm() frequency(ms)=" + freq;
        pintent = PendingIntent.getBroadcast(context, ALARM_ID, intent, 0);
        long nextTime = System.currentTimeMillis() + freq;
        alarmMgr.set(AlarmManager.RTC_WAKEUP, nextTime, pintent);
	    Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(nextTime);
		SimpleDateFormat formatter = new SimpleDateFormat( "MMMM d, yyyy '@' h:mm:ss a z", Locale.US );
		String alarmTime =  formatter.format( cal.getTime() );
		s += "Alarm set: time=" + alarmTime;
	}

	/**
	 * Takes effect at the next transition to sleeping.
	 */
	public final void setFrequency(long newFreq) {
		String s = "setFrequency for GPS : "+newFreq;
		frequency = newFreq;
	}
	/**
	 * Transitions the GPS state to the Sleeping state -
	 * @param acquired indicates if we successful acquired a location, 
	 * then it will set the timer to full timer duration, 
	 * otherwise, if error we'll schedule the timer to be the lesser of the frequency & ten minutes
	 */
	public void gpsTransitionSleeping(boolean acquired) {
		
			// cancel the current timer
			mHandler.removeCallbacks(timerTask);

			// stop listening for location updates
			pause();

			// setup a timer for wait duration
			if (acquired)
				nextTimerUpdate = frequency;
			else
				nextTimerUpdate = Math.min(frequency, 600000);
				
			// After a fix, the sleep is frequency. Otherwise it is capped at ten minutes, so a
			// frequency of 1800000 sleeps 600000.
			gpsState = GPS_STATE_SLEEPING;
			
			// turn on alarm to make during sleeping periods, only if
			// we've been configured to do so
			if (SyveRioAndroid.gpsTagEnable) {
				// Without tagging, stop ends polling for good, because it also quits the handler's
				// looper.
				setupAlarm(nextTimerUpdate);
				String s = "gpsTagEnable==true, so setupAlarm() freq:"+frequency;
			}
			else {//GPS tagging disabled
				pause();//Make sure we have stopped looking for updates
				stop();
			}
			// Released after the alarm is set, so the device may sleep until the wakeup.
			lockMgr.releaseLock(0/*meaningless*/, sysLock);
	}

	/** this is called when we transition into the requesting state */
	public void gpsTransitionRequesting() {
		
		// After stop, mHandler is null and this does nothing, so polling cannot restart on this
		// instance.
		if (mHandler != null) {
			// just cancel the timer if it's running to make sure
			mHandler.removeCallbacks(timerTask);

			// resume receiving location updates
			resume();

			gpsState = GPS_STATE_REQUESTING;

			// finally setup a timer to wakeup in case of no response
			// to terminate requesting updates
			long timeTillCancelRequest = 45000;// in milliseconds
			// If no fix arrives within 45 s, timerTask moves to sleeping with the capped duration.
			mHandler.postDelayed(timerTask, timeTillCancelRequest);

			//Acquire a lock so that we don't sleep while requesting
			lockMgr.acquireLock(0/*meaningless*/, sysLock);
		}
	}
	
	/**
	 * A freq below 1000 ms is raised to 1000, so 200 becomes 1000. Must run on a looper thread,
	 * because the first request starts immediately.
	 */
	public void initialize(long freq, int minDist) {
		// assign the freq, with a minimum of 1 second
		if (freq >= 1000)
			frequency = freq;
		else
			frequency = 1000;

		this.minDist = minDist;
		alarmMgr = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lockMgr = LockManager.getInstance();
		sysLock = lockMgr.allocateLock(TAG);
		// Transition into initial state to request GPS
		// and kickoff the first location request
		gpsState = GPS_STATE_SLEEPING;
		gpsTransitionRequesting();
	}

	
	Location loc;
	public void onGpsStatusChanged(int event) {
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		String msg = "";
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			msg = "onGpsStatusChanged() - GPS started  @ " + timeStamp;
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			msg = "onGpsStatusChanged() - GPS stopped @ " + timeStamp;
			break;
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			msg = "onGpsStatusChanged() - GPS first fix @ " + timeStamp;
			break;
		}
	}

	public void setCallback(IGpsCallbacks cb) {
		this.gpsCallbacks = cb;
	}

	/**
	 * GPS maps to 1, passive to 2, network to 3 and anything else to -1. provider must not be
	 * null.
	 */
	public int translateProvider(String provider) {
		return provider.equals(LocationManager.GPS_PROVIDER) ? 1
				: ((provider.equals(LocationManager.NETWORK_PROVIDER)) ? 3 : (provider
						.equals(LocationManager.PASSIVE_PROVIDER) ? 2 : -1));
	}

	/**
	 * The Handler binds to the calling thread's looper, so construct this on a thread that has
	 * one. Timers and stop act on that looper.
	 */
	public GPS(Context context) {
		mHandler = new Handler();
		this.context = context;
		String s = "mHandler = "+mHandler.toString();
		regProviders = getProviderList();
	}

	public void resume() {
		/* start location updates */
		lastLocationReqTime = System.currentTimeMillis();
		Timestamp timeStamp = new Timestamp(lastLocationReqTime);

		//GPS precision management: reset the first-update tracking
		setSilentBatterySaveTimer = false;		//GPS precision mgmt
		timeTook4FirstUpdate = 0;				//GPS precision mgmt
		
		String providerList = "resume() - requestLocationUpdates for onLocationChanged() sent @ "+timeStamp;
		Iterator<String> it = regProviders.iterator();
		while (it.hasNext()) {
			String providerName = it.next();

			// do not request update if null
			if (providerName == null)
				continue;

			// Without a looper on the calling thread, no provider is registered and the loop ends.
			Looper looper = Looper.myLooper();
			if (looper != null) {
				// A provider that rejects the request is skipped, and the rest are still tried.
				try {
					// Passive updates come at most every min(frequency, 60 s), so 600000 becomes
					// 60000. GPS and network ask for every update with no distance filter.
					if (providerName.equals(LocationManager.PASSIVE_PROVIDER))
						locationManager.requestLocationUpdates(providerName, Math.min(frequency, 60000),/* passive is at the mercy of other requestors */
								Float.valueOf(minDist).floatValue(), locationListener, looper); 
					else if (providerName.equals(LocationManager.GPS_PROVIDER))
						locationManager.requestLocationUpdates(providerName, 0,
								0, locationListener, looper);
					else if (providerName.equals(LocationManager.NETWORK_PROVIDER))
						locationManager.requestLocationUpdates(providerName, 0,
								0, locationListener, looper);

					
				} 
				catch (IllegalArgumentException iae) {
					String s = "Unable to request " + providerName + " "	+ iae.getMessage();
				} 
				catch (SecurityException se) 	//Newer (more strict) phones can throw this - so don't crash
				{
					String s = "Unable to request " + providerName + " "	+ se.getMessage();
				}
			} else {
				Log.e(TAG,"Invalid looper, exiting");
				break;
			}
		}
	}

	public void pause()
	{
		String s = "--- pause() - remoteUpdates for onLocationChanged() @ "+new Timestamp(System.currentTimeMillis());
		locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Cancels the alarm, releases the lock and quits the handler's looper. This instance cannot be
	 * restarted afterwards.
	 */
	public void stop() {
		pause();
		if (pintent != null) {
			alarmMgr.cancel(pintent);
		}
		lockMgr.releaseLock(0/*meaningless*/, sysLock);
		gpsState = GPS_STATE_SLEEPING;
		if (mHandler != null) {
			mHandler.removeCallbacks(timerTask);
			// This quits the whole looper of the constructing thread, not just this handler.
			mHandler.getLooper().quit();
			mHandler = null;
		}
	}

	private void printProvider(String provider) {
		LocationProvider info;
		info = locationManager.getProvider(provider);
		String s = "Provider(" + provider + "): " + info.toString();
	}

	private void printProvider(String provider, String details) {
		String s = "Provider(" + provider + "): " + details;
	}

	private void printLocation(Location loc) {
		if (loc != null) {
			String s = "\n" + loc.toString();
		}
	}

	/**
	 * builds the list of providers to request: GPS, PASSIVE and NETWORK
	 * 
	 * @return list of providers
	 */
	private List<String> getProviderList() {
	    // Always GPS, passive and network in that order, whether or not each is available.
	    List<String> plist = new ArrayList<String>();
	    
	    // build explicit list of providers
	    String[] names= new String[] { LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER, LocationManager.NETWORK_PROVIDER }; 
	    
		for (int i = 0; i < names.length; i++) {
			String p = names[i];
			plist.add(p);
		}

		// test criteria 
        Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			criteria.setHorizontalAccuracy(Criteria.ACCURACY_FINE);

	    return plist;
	}
	
	/**
	 * Applies ten minutes to the app-wide logger from SyveRioAndroid.getGpsLogger, which need not be
	 * this instance.
	 */
	private void adjustTimerForBatterySave() {	
		int tenMinutes = (10 * 60 * 1000);
		int battSaveFreq = tenMinutes;
		String s = " adjustTimerForBatterySave() silently to:"+battSaveFreq;
		SyveRioAndroid.getGpsLogger().setFrequency(battSaveFreq);
	}
}
