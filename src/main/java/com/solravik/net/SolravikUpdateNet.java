package com.solravik.net;

import android.content.Context;

import com.solravik.App;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The version check. update() fills the App fields the update service saves and shows.
 */
public class SolravikUpdateNet {

	private static final String NET_URL = "http://m.api.hotels.example/update.asmx/getVersion";
	private static SolravikUpdateNet instance = null;

	private SolravikUpdateNet() {
	}

	public static synchronized SolravikUpdateNet getInstance() {
		if (instance == null)
			instance = new SolravikUpdateNet();
		return instance;
	}

	/**
	 * Returns true when the server's Version is greater than this app's versionCode. A failed
	 * request or a bad reply throws.
	 */
	public boolean update() throws Exception {
		String result = NetUtil.getInstance().doGet(NET_URL);
		if (result == null)
			throw new IOException("no reply from " + NET_URL);
		JSONObject json = new JSONObject(result);
		int version = json.getInt("Version");
		App.tips = json.getString("Tips");
		App.force = json.getString("Force");
		App.updateUrl = json.getString("ApkUrl");
		App.myEvents = json.getString("Events");
		App.myEventsInfo = json.getString("EventsInfo");
		App.myShareInfo = json.getString("ShareInfo");
		App.onDayPay = json.getString("OnDayPay");
		App.onDayHour = json.getString("OnDayHour");
		Context context = App.getContext();
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		return version > versionCode;
	}
}
