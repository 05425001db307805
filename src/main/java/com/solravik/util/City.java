/*
 * Four parallel arrays hold the city data and are indexed by the same position. Every lookup finds
 * that position through indexOf, which first applies StringUtil.formatCity, so "深圳市" matches "深圳".
 */
package com.solravik.util;

/** The cities the app offers, with their codes and GIS points (longitude, latitude). */
public class City {

	private static final String[] NAMES = { "北京", "上海", "广州", "深圳" };
	private static final String[] CITY_CODES = { "1", "2", "3", "4" };
	private static final String[] PROVINCE_CODES = { "1", "2", "19", "19" };
	/**
	 * Each row is {longitude, latitude} and lines up by index with NAMES.
	 */
	private static final String[][] GIS = { { "116.404", "39.915" }, { "121.473", "31.230" },
			{ "113.264", "23.129" }, { "114.057", "22.543" } };

	public static String[] getCityNames() {
		// A copy is returned so callers cannot change the shared table.
		return NAMES.clone();
	}

	public static String getCityCodeByName(String cityName) {
		int i = indexOf(cityName);
		return i < 0 ? "" : CITY_CODES[i];
	}

	public static String getProvinceCodeByName(String cityName) {
		int i = indexOf(cityName);
		return i < 0 ? "" : PROVINCE_CODES[i];
	}

	/** {longitude, latitude}; an unknown city gives the first city's point. */
	public static String[] getCityGIS(String cityName) {
		int i = indexOf(cityName);
		return GIS[i < 0 ? 0 : i].clone();
	}

	/**
	 * Linear search that gives -1 for null or unmatched names; callers turn -1 into "" or row 0.
	 */
	private static int indexOf(String cityName) {
		if (cityName == null) {
			return -1;
		}
		String name = StringUtil.formatCity(cityName);
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
