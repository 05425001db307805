/*
 * Uses the haversine formula with a mean Earth radius of 6371 km.
 */
package com.solravik.util;

public class LatLonUtil {

	private static final double EARTH_RADIUS_KM = 6371.0;

	/** Great-circle distance in km between two points in degrees, rounded to 0.01 km. */
	public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double dLat = radLat2 - radLat1;
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double km = 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
		// Keeps two decimals: 1.23456 km becomes 123.456, which rounds to 123 and then becomes
		// 1.23.
		return Math.round(km * 100) / 100.0;
	}
}
