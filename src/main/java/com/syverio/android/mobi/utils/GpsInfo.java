package com.syverio.android.mobi.utils;

public class GpsInfo {

	public double lat = 0;
	public double lng = 0;
	public double alt = 0;
	public double acc = 0;
	public long time = 0;
	public int provider = 0;
	
	public GpsInfo() { }
		
	/**
	 * Converts the lat/lng string to what is required for EXIF
	 * @param l is the lat or lng value to convert to a string
	 * @return a string formatted for Exif data tags
	 */
	public String getDegreesMinutes(Double l) {

		String result = null;
		
		// Any exception, such as a null l, returns null. Example: 37.5 gives degrees "37" and
		// 0.5*60 rounded to six places, so the result is "37,30.0".
		try {
			String degrees = String.valueOf(l.intValue());
			
			Double l2 = l - l.intValue();
			l2 = l2*60;
			l2 *= 1000000;
			l2 = (double)Math.round(l2);
			l2 = l2/1000000;
			
			String minutes = String.valueOf(l2);
			
			// *** might be better to separate minutes & seconds
			// i.e. minutes,seconds?
			
			result = degrees+","+minutes;
		}
		catch (Exception e) {
			/* do nothing */
		}
		
		return result;
	}

	public String getLatDegreesMinutes() {
		// Converts the absolute value and appends the hemisphere. Zero counts as N.
		Double l = Math.abs(lat);
		String result = getDegreesMinutes(l);
		if (result == null) return null;
		else return result+(lat<0?"S":"N");
	}
	
	public String getLngDegreesMinutes() {
		Double l = Math.abs(lng);
		String result = getDegreesMinutes(l);
		if (result == null) return null;
		else return result+(lng<0?"W":"E");
	}
}
