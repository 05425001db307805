/*
 * Lets the user pick a check-in time from a list built from the check_in_time_item string array.
 * Tapping a row returns its text under the "time" extra with result code 2 and closes the screen.
 * Back closes it without setting a result.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solravik.App;
import com.solravik.util.BitmapUtil;
import com.solravik.util.ScreenManager;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ModifyBookingInfoActivity extends Activity {

	private static final String TAG = "ModifyBookingInfoActivity";
	/**
	 * Result code sent back with the chosen time, so the caller can tell this reply apart from
	 * others.
	 */
	private static final int CHOOSE_TIME_BACK = 2;

	private ListView timeList;
	private List<String> timeArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_booking_info);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		App.restart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		timeList = (ListView) findViewById(R.id.check_in_time_list);
		String[] times = getResources().getStringArray(R.array.check_in_time_item);
		timeArray = new ArrayList<String>();
		// The items are copied in order, so list positions match the resource order.
		for (int i = 0; i < times.length; i++) {
			timeArray.add(times[i]);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.time_item, timeArray);
		timeList.setAdapter(adapter);
		timeList.setDivider(new BitmapDrawable(BitmapUtil.getInstance().readLocalBitmap(this, R.drawable.full_line)));
		timeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				// getItemAtPosition returns the same string the row shows, so the caller receives
				// the visible text.
				extras.putString("time", adapter.getItemAtPosition(position).toString());
				intent.putExtras(extras);
				setResult(CHOOSE_TIME_BACK, intent);
				finish();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first Back press finishes, and since no result was set the caller gets
		// RESULT_CANCELED. Returning false for every key without calling super means this method
		// never reports a key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return false;
	}

}
