/*
 * Mutable latitude and longitude holder, both 0.0 until assigned.
 */
package fi.bralanor.commons.utils;

public class GeoTag {
	public double lat = 0.0;
	public double lng = 0.0;
}
