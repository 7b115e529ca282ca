/*
 * Filters location fixes from a GPS helper, stores the accepted ones through an SQL-backed DAO,
 * and later picks the stored fix closest to a given time. initialize must run first: it creates
 * the DAO and the GPS object, registers this logger as the callback, and sets the flag that
 * getClosestLocation checks. setFrequency, close and the transition methods use the GPS object
 * without a null check. locationUpdate is the callback path that writes, and getClosestLocation is
 * the path that reads.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.util.Log;

import com.syverio.android.mobi.dao.IGPSDao;
import com.syverio.android.mobi.dao.sql.SqlGPSDao;
import com.syverio.android.mobi.utils.GPS;
import com.syverio.android.mobi.utils.GpsInfo;
import com.syverio.android.mobi.utils.IGpsCallbacks;

import java.util.List;

public class GpsLogger implements IGpsCallbacks {
	public static final String TAG = "GpsLogger"; 
	
	public static final int GPS_PROVIDER = 1;
	public static final int PASSIVE_PROVIDER = 2;
	public static final int NETWORK_PROVIDER = 3;

	
	private Context context;
	IGPSDao gpsDao;
	GPS gps;
	
	private boolean init = false;
	
	/**
	 * Holds the last stored fix time per provider, indexed directly by the provider constant, so
	 * it needs one slot more than the highest constant.
	 */
	private long[] lastFix = new long[] { 0, 0, 0, 0};
	
	private int frequency;

	private long timeRange;
	private long minDist;
	
	public GpsLogger(Context context)
	{
        this.context = context;
	}

	public void initialize(int frequencyOfUpdates, int interval, int minDist) {
		timeRange = interval;
		frequency = frequencyOfUpdates;
		this.minDist = minDist;
		
		String s;
		
		s = "initialize freq:" + frequency + " interval:" + interval;
		
		gpsDao = new SqlGPSDao();
		gpsDao.initialize(context);
		
		gps = new GPS(context);
		gps.setCallback(this);
		gps.initialize(frequencyOfUpdates, minDist);
		
		init = true;
	}
	
	public void setFrequency(int newFreq) {		
		String s;
		
		s = "setFrequence() : " + newFreq;
		
		frequency = newFreq;
		gps.setFrequency(frequency);
	}
	
	public void close() {
		gps.stop();
		gpsDao.close();
		gpsDao = null;
	}
	
	public final void gpsTransitionRequesting() {
		gps.gpsTransitionRequesting();
	}
	
	public final void gpsTransitionSleeping(boolean acquired) {
		gps.gpsTransitionSleeping(acquired);
	}

	@Override
	public boolean locationUpdate(long time, double lat, double lng,
							   double alt, double accuracy, final int provider) {

        Log.i(TAG, "locationUpdate - time : " + time + "lat : " + lat + "lng : " + lng);

        // GPS fixes with accuracy above 300 are rejected, passive and network fixes above 500, and
        // fixes from any other provider always. A zero accuracy is also rejected.
        switch(provider) {
		case GPS_PROVIDER:
			if (accuracy > 300)
				return false;
			
			break;
		case PASSIVE_PROVIDER:
		case NETWORK_PROVIDER:
			if (accuracy > 500)
				return false;
			break;
		default:
			return false;
		}
		
		if (accuracy == 0)
			return false;
		
		boolean rc = false;
		
		// A fix is stored only if more than frequency has passed since that provider's last stored
		// fix. For example, with frequency 60000 and a last fix at 1,000,000, the next fix needs a
		// time above 1,060,000. Only stored GPS-provider fixes return true.
		if (gpsDao != null && (time > lastFix[provider] + frequency)) {
			if (provider == GPS_PROVIDER){
				rc = true;
			}
			
			lastFix[provider] = time;
			
			Log.i(TAG, "Loc(" + (provider == GPS_PROVIDER ? "gps" : (provider == PASSIVE_PROVIDER ? "wps" : "other")) + "): time=" + time + ", acc= " + accuracy + ", alt= " + alt + ", pos= " + lat  + "," + lng);
			String s = "onLocationChanged() --> gpsDao.addEntry() for logging. provider[" + provider + "] accu:" + accuracy;

			gpsDao.addEntry(time, lat, lng, alt, accuracy, provider);
		} else 	{
			String s = "skip locationUpdate:  provider=" + provider;
		}

		return rc;
	}

    public GpsInfo getClosestLocation(long locAtTime, long range, long singleRange) {
    	
    	if (!init)
    		return null;
    	
		final int providers[] = new int[] {GPS_PROVIDER, NETWORK_PROVIDER, PASSIVE_PROVIDER, -1};
		
		List<GpsInfo> gpsInfoList;
		
		GpsInfo beforeEntry = null;
		GpsInfo afterEntry = null;
		
		int i;
		
		// Providers are queried in the listed order with the same window on both sides of
		// locAtTime. The loop stops once both a before entry and an after entry are known, and
		// entries found for earlier providers carry over.
		for(i = 0; i < providers.length; i++) {
		
			gpsInfoList = gpsDao.getFix(locAtTime, providers[i], range, range);
			
			if (null == gpsInfoList || 0 == gpsInfoList.size()) {
				continue;
			} else {
				String s;
				s = "Provider " + providers[i] + " had " + gpsInfoList.size() + " entries";
			}
        
			long diff = Integer.MAX_VALUE;
			long curDiff;
			
			// Entries are walked in the order the DAO returns them, keeping any that is nearer
			// than the best so far, and the first nearer entry at or after locAtTime ends the
			// walk. For example, with target 1000 and entries 900, 980, 1010, before becomes 980
			// and after becomes 1010.
			for( GpsInfo gpsInfo : gpsInfoList) {
				curDiff = Math.abs(locAtTime - gpsInfo.time);

				if (curDiff < diff) {
					diff = curDiff;
					if (gpsInfo.time >= locAtTime) {
						afterEntry = gpsInfo;
						
						break;
					}
					else {
						beforeEntry = gpsInfo;
					}
				}
			}  
			
			if (beforeEntry != null && afterEntry != null)
				break;
		}
		
		// When both sides are found, the entry with the smaller accuracy value wins, and a tie
		// goes to the after entry.
		if (beforeEntry != null && afterEntry != null) {
			if (beforeEntry.acc < afterEntry.acc)
				return beforeEntry;
			else
				return afterEntry;
		}
		
		if (beforeEntry != null) {
			return beforeEntry;
		}
		
		if (afterEntry != null) {
			return afterEntry;
		}
			
		return null;
    }

	@Override
	public void gpsError(int errorCode) {
		
	}
}
