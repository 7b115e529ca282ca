package fi.bralanor.api.domain;

/** Location filter of a search: latitude, longitude and distance. */
public class GeoInfo {

	public double lat;
	public double lng;
	/**
	 * Distance is held as text; no unit or format is checked here.
	 */
	public String dist;
	
}
