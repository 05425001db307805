/*
 * Keeps a request count and a time string in private shared preferences. Before anything is saved,
 * the count reads as 3 and the time as today's midnight.
 */
package com.solravik.pojo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravik.App;

/** The daily allowance of "send me my password" requests and the time it was last checked. */
public class GetPwdNums {

	private static final String PREFS = "solravik_get_pwd";

	private static SharedPreferences prefs() {
		return App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void setNums(int nums) {
		prefs().edit().putInt("nums", nums).apply();
	}

	public static int getNums() {
		return prefs().getInt("nums", 3);
	}

	public static void setTime(String time) {
		prefs().edit().putString("time", time).apply();
	}

	public static String getTime() {
		// The default is computed on each read, so with nothing saved it moves with the current
		// day.
		return prefs().getString("time", getMorningTime());
	}

	/** Today 00:00:00 as "yyyy-MM-dd HH:mm:ss". */
	public static String getMorningTime() {
		// Zeroing every field from the hour down keeps today's date in the default time zone, so
		// 15:42:07 becomes 00:00:00 of the same day.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
	}
}
