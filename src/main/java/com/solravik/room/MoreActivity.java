/*
 * Handles the five rows of the third home tab. Each tap either starts a screen, passing the page
 * address held in App for the notice and recommendation rows, or starts UpdateService.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.solravik.App;
import com.solravik.util.ScreenManager;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

/**
 * Tab 3 of the home screen: about, QQ share, the notice and recommendation pages, and the update
 * check (UpdateService shows its dialog when the server has a newer version).
 */
public class MoreActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "MoreActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);

		findViewById(R.id.about_solravik).setOnClickListener(this);
		findViewById(R.id.solravik_share).setOnClickListener(this);
		findViewById(R.id.solravik_notice).setOnClickListener(this);
		findViewById(R.id.solravik_recommend).setOnClickListener(this);
		findViewById(R.id.textbutton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_solravik:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.solravik_share:
			startActivity(new Intent(this, TencentStoryActivity.class));
			break;
		case R.id.solravik_notice:
			// App.noticeUrl is read at click time, so the page uses whatever value the field holds
			// then.
			startActivity(new Intent(this, WebViewActivity.class).putExtra("webUrl", App.noticeUrl));
			break;
		case R.id.solravik_recommend:
			// The recommendation page opens in LyIndexActivity rather than WebViewActivity, but
			// uses the same webUrl extra key.
			startActivity(new Intent(this, LyIndexActivity.class).putExtra("webUrl", App.recommendUrl));
			break;
		case R.id.textbutton:
			// 检查更新
			startService(new Intent(this, UpdateService.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
