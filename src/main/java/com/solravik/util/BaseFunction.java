/*
 * Keeps short strings in one private SharedPreferences file named by PREFS. Each Save method
 * writes a single fixed key through save, and GetEvents reads the "events" key back.
 * GetLocationStr reads no preference at all; it normalises App.localityName with
 * StringUtil.formatCity.
 */
package com.solravik.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravik.App;

/** The update check's event and share data, kept in SharedPreferences. */
public class BaseFunction {

	private static final String PREFS = "solravik_base";

	private static void save(Context context, String key, String value) {
		// apply writes to disk in the background and reports no result, but a read through prefs
		// in this process already sees the new value.
		prefs(context).edit().putString(key, value).apply();
	}

	private static SharedPreferences prefs(Context context) {
		// Every call opens the same named file, so all the saves and GetEvents share one store.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void SaveEvents(Context context, String events) {
		save(context, "events", events);
	}

	public static void SaveEventsInfo(Context context, String eventsInfo) {
		save(context, "events_info", eventsInfo);
	}

	public static void SaveShareInfo(Context context, String shareInfo) {
		save(context, "share_info", shareInfo);
	}

	public static void SaveOnDayPay(Context context, String onDayPay) {
		save(context, "on_day_pay", onDayPay);
	}

	public static void SaveOnDayHour(Context context, String onDayHour) {
		save(context, "on_day_hour", onDayHour);
	}

	public static String GetEvents(Context context) {
		// An absent key reads as "", not null.
		return prefs(context).getString("events", "");
	}

	/** The located city ("深圳" for "深圳市"), "" while the position is unknown. */
	public static String GetLocationStr(Context context) {
		return StringUtil.formatCity(App.localityName);
	}
}
