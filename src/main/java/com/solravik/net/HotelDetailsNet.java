package com.solravik.net;

import static com.solravik.net.NetUtil.encode;

import com.solravik.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Requests of the hotel detail screens. Each method returns null when the request or the parse
 * failed.
 */
public class HotelDetailsNet {

	private static final String TAG = "HotelDetailsNet->";
	private static final String NET_URL = "http://m.api.hotels.example/hotels.asmx/";
	private static HotelDetailsNet instance = null;

	private HotelDetailsNet() {
	}

	public static synchronized HotelDetailsNet getInstance() {
		if (instance == null)
			instance = new HotelDetailsNet();
		return instance;
	}

	public JSONArray getHotelImages(String hotelId) {
		return NetUtil.getInstance().getArray(NET_URL + "getHotelImages?hotelid=" + encode(hotelId));
	}

	/** page is 1-based, 10 comments a page. */
	public JSONArray getHotelComments(String hotelId, int page) {
		return NetUtil.getInstance().getArray(NET_URL + "getHotelComments?hotelid=" + encode(hotelId) + "&pageindex=" + page
				+ "&pagesize=10");
	}

	/** Each element is the JSON text of one room object. */
	public ArrayList<String> getHotelRooms(String hotelId, String checkInDate, String departureDate) {
		JSONArray rooms = NetUtil.getInstance().getArray(NET_URL + "getHotelRooms?hotelid=" + encode(hotelId) + "&sdate="
				+ encode(checkInDate) + "&edate=" + encode(departureDate));
		if (rooms == null)
			return null;
		ArrayList<String> list = new ArrayList<String>();
		try {
			for (int i = 0; i < rooms.length(); i++) {
				list.add(rooms.getJSONObject(i).toString());
			}
		} catch (JSONException e) {
			Utility.log(TAG, e.toString());
			return null;
		}
		return list;
	}
}
