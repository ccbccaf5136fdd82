/*
 * Haversine distance on a sphere of radius 6371 km, converted to the requested unit at the end; a
 * null unit gives statute miles.
 */
package com.valnozo.shared;

/**
 * Great-circle distance; unit "K" kilometres, "N" nautical miles, anything else statute miles.
 */
public class DistanceCalculator {

	private static final double EARTH_RADIUS_KM = 6371.0;

	public static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Example: one degree of latitude along a meridian gives 6371 × π/180 ≈ 111.19 km, which
		// is ≈ 60.04 nautical miles or ≈ 69.09 miles.
		double km = EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		if ("K".equals(unit)) {
			return km;
		} else if ("N".equals(unit)) {
			return km / 1.852;
		}
		return km / 1.609344;
	}

}
