/*
 * Maps an integer mode to two durations in milliseconds. Mode 1 gives 1 hour of retention and a
 * 30-minute range, mode 2 gives 2 days and 1 hour, and any other value, GEO_MODE_CUSTOM included,
 * gives 3 days for both.
 */
package com.syverio.android.mobi.domain;

public class GeoMode {
	int geoMode;
	
	public static final int GEO_MODE_CUSTOM = 4;
	
	public GeoMode(int geoMode) {
		super();
		this.geoMode = geoMode;
	}
	
	public int mode() {
		return geoMode;
	}

	public String modeStr() {
		return Integer.valueOf(geoMode).toString();
	}
	
	public void setMode(int newMode) {
		geoMode = newMode;
	}
	
	public void setMode(String newMode) {
		// Non-numeric text throws NumberFormatException and leaves the mode unchanged.
		geoMode = Integer.parseInt(newMode);
	}
	
	public int getDataRetention() {
		int dataRetention = 3*24*60*60*1000;
		
		switch(geoMode) {
		case 1:
			dataRetention = 60 * 60 * 1000;
			break;
		case 2:
			dataRetention = 2 * 24 * 60 * 60 * 1000;
			break;
		}
		
		return dataRetention;
	}	
	
	public int getTimeRange() {
		int range = 3*24*60*60*1000;
		
		switch(geoMode) {
		case 1:
			range = 30 * 60 * 1000;
			break;
		case 2:
			range = 60 * 60 * 1000;
			break;
		}
		
		return range;
	}
}
