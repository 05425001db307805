package com.solravik.pojo;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravik.App;

/** The saved QQ login session; expires_in is the absolute expiry time in milliseconds. */
public class QQTags {

	private static final String PREFS = "solravik_qq";

	public String openid;
	public String expires_in;
	public String access_token;

	public QQTags(String openid, String access_token, String expires_in) {
		this.openid = openid;
		this.access_token = access_token;
		this.expires_in = expires_in;
	}

	private static SharedPreferences prefs() {
		return App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The saved session, or null when none is saved. */
	public static QQTags loadQQTags() {
		SharedPreferences sp = prefs();
		if (!sp.contains("openid")) {
			return null;
		}
		return new QQTags(sp.getString("openid", ""), sp.getString("access_token", ""),
				sp.getString("expires_in", "0"));
	}

	public static void saveQQTags(QQTags tags) {
		prefs().edit().putString("openid", tags.openid).putString("access_token", tags.access_token)
				.putString("expires_in", tags.expires_in).apply();
	}
}
