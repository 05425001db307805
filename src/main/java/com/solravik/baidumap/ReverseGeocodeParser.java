package com.solravik.baidumap;

import com.solravik.net.NetUtil;
import com.solravik.util.Utility;

import org.json.JSONObject;

/**
 * Turns a position into its city and address through the map service's geocoder. The request
 * runs on the calling thread, so callers use it off the UI thread. Nothing here throws, and both
 * results are "" when the lookup failed.
 */
public class ReverseGeocodeParser {

	private static final String TAG = "ReverseGeocodeParser->";
	private static final String GEOCODER_URL = "http://api.map.example/geocoder";
	private String localityName = "";
	private String localityAddress = "";

	public void reverseGeocode(double latitude, double longitude) {
		try {
			String result = NetUtil.getInstance().doGet(GEOCODER_URL + "?lat=" + latitude + "&lon=" + longitude);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				localityName = json.getString("city");
				localityAddress = json.getString("address");
			}
		} catch (Exception e) {
			Utility.log(TAG, e.toString());
		}
	}

	/** The city name, "" when unknown. */
	public String getLocalityName() {
		return localityName;
	}

	/** The address, "" when unknown. */
	public String gerLocalityAddress() {
		return localityAddress;
	}
}
