/*
 * Shows one hotel's name, traffic notes and description, each read as a string extra from the
 * launching intent, over a repeating background. onCreate registers the screen with ScreenManager
 * and then calls init, which binds the views before filling them. The resume and pause hooks
 * report to MobclickAgent, and resume also calls App.restart.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.App;
import com.solravik.util.BitmapUtil;
import com.solravik.util.ScreenManager;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

/**
 * 酒店详细资料页面
 */
public class HotelInfoActivity extends Activity {
	private static final String TAG = "HotelInfoActivity";

	private LinearLayout hotelInfoLayout;
	private Intent mIntent;
	private Bundle extras;

	private TextView hotelNameTv;
	private TextView hotelTrafficTv;
	private TextView hotelIntroductionTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView adds content, so this line
		// stays ahead of the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_info);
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

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	};

	/**
	 * initView must run first because the setText calls below need the bound TextViews. The
	 * launching intent must carry extras, since getExtras returns null when there are none.
	 */
	private void init() {
		initView();
		mIntent = getIntent();
		extras = mIntent.getExtras();
		hotelNameTv.setText(extras.getString("hotelName"));
		hotelTrafficTv.setText(extras.getString("jiaotong"));
		hotelIntroductionTv.setText(extras.getString("hotelDesc"));
	}

	private void initView() {
		hotelInfoLayout = (LinearLayout) findViewById(R.id.hotel_info_layout);
		hotelInfoLayout
				.setBackgroundDrawable(BitmapUtil.createRepeater(this));
		hotelNameTv = (TextView) findViewById(R.id.hotel_name);
		hotelTrafficTv = (TextView) findViewById(R.id.hotel_traffic_tv);
		hotelIntroductionTv = (TextView) findViewById(R.id.hotel_introduction_tv);
	}

	/**
	 * Only the first back press finishes the screen; repeats from a held key do nothing. Every key
	 * returns false, so none is reported as consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return false;
	}
}
