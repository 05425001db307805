package com.solravik.room;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.solravik.App;
import com.solravik.pojo.Account;
import com.solravik.util.EventHandler;
import com.solravik.util.Utility;

/**
 * Launcher. Sets the shared defaults (stay dates, the saved account), starts LocationService and
 * UpdateService, then opens SolravikHomeActivity with the extras its first tab reads and finishes.
 * A push message or notification that opened it is shown as a toast.
 */
public class WelcomeActivity extends Activity {

	private static final String TAG = "WelcomeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		Utility.log(TAG, "onCreate");

		// 入住今天，离店明天
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		App.checkInDate = df.format(c.getTime());
		c.add(Calendar.DAY_OF_MONTH, 1);
		App.departureDate = df.format(c.getTime());
		Account account = Account.loadAccount();
		if (account != null) {
			App.userAccount = account.account;
		}

		startService(new Intent(this, LocationService.class));
		startService(new Intent(this, UpdateService.class));

		Intent in = getIntent();
		String push = in.getStringExtra("message");
		if (push == null && in.getStringExtra("notification_content") != null) {
			push = in.getStringExtra("notification_title") + "\n" + in.getStringExtra("notification_content");
		}
		if (push != null) {
			EventHandler.showToast(push);
		}

		Intent home = new Intent(this, SolravikHomeActivity.class);
		home.putExtra("hotelName", "");
		home.putExtra("cityName", getString(R.string.beijing));
		home.putExtra("cityId", "1");
		home.putExtra("provinceId", "1");
		startActivity(home);
		finish();
	}
}
