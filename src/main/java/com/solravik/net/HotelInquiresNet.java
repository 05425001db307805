package com.solravik.net;

import static com.solravik.net.NetUtil.encode;

import com.solravik.util.Utility;

import org.json.JSONArray;

/**
 * Requests of the hotel search screens.
 */
public class HotelInquiresNet {

	private static final String TAG = "HotelInquiresNet->";
	private static final String NET_URL = "http://m.api.hotels.example/hotels.asmx/";
	private static HotelInquiresNet instance = null;

	private HotelInquiresNet() {
	}

	public static synchronized HotelInquiresNet getInstance() {
		if (instance == null)
			instance = new HotelInquiresNet();
		return instance;
	}

	/** The areas of a city, or null when the request or the parse failed. */
	public JSONArray getCityAreas(String cityId) {
		return NetUtil.getInstance().getArray(NET_URL + "getCityAreas?cityId=" + encode(cityId));
	}

	/**
	 * Total of a city search. keyWords arrive already URL-encoded and are sent as they are. Any
	 * failure gives 0.
	 */
	public int getCurrentHotelCounts(String cityId, String provinceId, String checkInDate, String departureDate,
			String keyWords, String areaId, String hotelclass) {
		return getCount(NET_URL + "getHotelsCount?provinceId=" + encode(provinceId) + "&cityId=" + encode(cityId)
				+ "&areaId=" + encode(areaId) + "&sdate=" + encode(checkInDate) + "&edate=" + encode(departureDate)
				+ "&keys=" + (keyWords == null ? "" : keyWords) + "&hotelclass=" + encode(hotelclass));
	}

	/**
	 * Total of a search around a point. As in the list query, lat carries the longitude and lon
	 * the latitude. keyWords arrive already URL-encoded. Any failure gives 0.
	 */
	public int getAroundHotelCounts(String longitude, String latitude, String radius, String checkInDate,
			String departureDate, String keyWords, String areaId, String hotelclass) {
		return getCount(NET_URL + "getAroundHotelsCount?lat=" + encode(longitude) + "&lon=" + encode(latitude)
				+ "&raidus=" + encode(radius) + "&sdate=" + encode(checkInDate) + "&edate=" + encode(departureDate)
				+ "&keys=" + (keyWords == null ? "" : keyWords) + "&areaId=" + encode(areaId) + "&hotelclass="
				+ encode(hotelclass));
	}

	/** The reply is [{"Count":n}]. */
	private int getCount(String url) {
		try {
			String result = NetUtil.getInstance().doGet(url);
			if (result != null) {
				return new JSONArray(result).getJSONObject(0).getInt("Count");
			}
		} catch (Exception e) {
			Utility.log(TAG, e.toString());
		}
		return 0;
	}
}
