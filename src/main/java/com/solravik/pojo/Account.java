/*
 * Saves a member's login fields to a private shared-preferences file and reads them back as an
 * Account. Clearing the file is the logout.
 */
package com.solravik.pojo;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravik.App;

/** The member's login, saved after a successful login. */
public class Account {

	private static final String PREFS = "solravik_account";

	public String pwd;
	public String account;
	public boolean isLogin;
	public String restCard;

	public Account(String pwd, String account, boolean isLogin, String restCard) {
		this.pwd = pwd;
		this.account = account;
		this.isLogin = isLogin;
		this.restCard = restCard;
	}

	private static SharedPreferences prefs() {
		return App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void saveAccount(Account account) {
		prefs().edit().putString("pwd", account.pwd).putString("account", account.account)
				.putBoolean("isLogin", account.isLogin).putString("restCard", account.restCard).apply();
	}

	/** The saved account, or null when none is saved. */
	public static Account loadAccount() {
		SharedPreferences sp = prefs();
		// Only the account key decides whether anything counts as saved. When it is present, a
		// missing other key falls back to "", false or null.
		if (!sp.contains("account")) {
			return null;
		}
		return new Account(sp.getString("pwd", ""), sp.getString("account", ""), sp.getBoolean("isLogin", false),
				sp.getString("restCard", null));
	}

	/** Forgets the saved account (logout). */
	public static void clearAccount() {
		// clear() empties the whole preferences file, so every saved field goes at once, not just
		// the account key.
		prefs().edit().clear().apply();
	}
}
