/*
 * Shows a scrollable about screen and reports its visits to Umeng analytics. onCreate hides the
 * title bar, inflates the layout, registers the activity with ScreenManager and scrolls to the
 * top. onResume and onPause forward to MobclickAgent so that session time is counted.
 */
package com.solravik.room;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ScrollView;

import com.solravik.util.ScreenManager;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

/**
 * @function 信息
 *
 */
public class AboutActivity extends Activity {

	private static final String TAG = "AboutActivity";

	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		Utility.log(TAG, "onCreate");
		
		// 通过ScreenManager类管理所有活动
		ScreenManager.getScreenManager().pushActivity(AboutActivity.this);
		
		// 初始
		init();

	}

	private void init() {
		ScrollView con = (ScrollView) findViewById(R.id.scrol_about);
		con.smoothScrollTo(0, 0);
	}
	
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPause(this);
	}
}
