/*
 * Lets the user post a share link and a comment through the QQ SDK session held in mTencent,
 * logging in first when no usable token is stored. On start, init restores openid, token and
 * expiry from QQTags if present, or else runs qqLogin. qqLogin saves fresh values back to QQTags.
 * A tap on the story button builds the share Bundle and posts it asynchronously. BaseApiListener
 * turns the reply or failure into a message code, which storyHandler shows as a toast and may
 * answer with a new login.
 */
package com.solravik.room;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.App;
import com.solravik.pojo.QQTags;
import com.solravik.util.DateUtil;
import com.solravik.util.EventHandler;
import com.solravik.util.ScreenManager;
import com.solravik.util.Utility;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TencentStoryActivity.java
 * 作用：QQ 授权登录，保存 accessToken
 * 具体：将分享链接和评论分享到腾讯
 */
public class TencentStoryActivity extends Activity implements View.OnClickListener {

	private static final String TAG = TencentStoryActivity.class
			.getSimpleName();
	private static final String SCOPE = "all";
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	private Tencent mTencent;
	private Handler mHandler;
	private Dialog mProgressDialog;
	private TextView storyBtn;
	private EditText storyTxt;
	private int mNeedInputParams = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tencent_story);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}

	private void init() {
		storyTxt = (EditText) findViewById(R.id.tencent_story_txt);
		storyBtn = (TextView) findViewById(R.id.tencent_story_btn);
		storyBtn.setOnClickListener(this);

		// Created once per activity with the application context; init, qqLogin, ready and
		// onActivityResult all work on this same instance, so its openid and token carry over
		// between them.
		mTencent = Tencent.createInstance(APP_ID, this.getApplicationContext());
		mHandler = new Handler();
		mProgressDialog = new ProgressDialog(this);

		QQTags qqTags = QQTags.loadQQTags();
		if (qqTags != null) {
			String openid = qqTags.openid;
			String expires_in = qqTags.expires_in;
			String access_token = qqTags.access_token;
			long currentTime = System.currentTimeMillis();
			// The stored expires_in is an absolute time in milliseconds written by qqLogin, not
			// the relative seconds that login returns.
			long expires_time = Long.parseLong(expires_in);
			// 保存的是过期时刻（毫秒），换算成剩余有效秒数
			long validSeconds = (expires_time - currentTime) / 1000;
			// Zero or less means the saved token has expired: message 2 shows the invalid toast
			// and starts a new login. Example: stored 10,000, now 12,000 gives validSeconds -2, so
			// message 2 is sent.
			if (validSeconds <= 0) {
				storyHandler.sendEmptyMessage(2);
			} else {
				Utility.system(TAG, openid + "=>" + expires_in + "=>"
						+ validSeconds);
				mTencent.setOpenId(openid);
				// The SDK receives the remaining lifetime in seconds as a string. Example: stored
				// 7,000,000 at now 1,000,000 gives "6000".
				mTencent.setAccessToken(access_token,
						String.valueOf(validSeconds));
			}
		} else {
			qqLogin();
		}
	}

	private void qqLogin() {

		IUiListener listener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				try {
					Utility.system(TAG, "openid=" + values.optString("openid"));
					String openid = values.getString("openid");
					String expires_in = values.getString("expires_in");
					// Converts the relative seconds into an absolute millisecond time, so that a
					// later init can work out how much time is left. Example: "7776000" at now
					// 1,000 becomes "7776001000".
					expires_in = String.valueOf(System.currentTimeMillis()
							+ Long.parseLong(expires_in) * 1000);
					String access_token = values.getString("access_token");
					QQTags qqTags = new QQTags(openid, access_token, expires_in);
					QQTags.saveQQTags(qqTags);
				} catch (Exception e) {
					// A missing key or a non-numeric expiry only gets logged here; QQTags is then
					// left as it was.
					Utility.system(TAG, e.getMessage());
				}
			}
		};
		// The login screen's result comes back through onActivityResult, which passes it to
		// mTencent.
		mTencent.login(TencentStoryActivity.this, SCOPE, listener);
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

	/**
	 * onComplete hands off to doComplete, which qqLogin overrides. Error and cancel both end in
	 * showResult, which only closes the progress dialog.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			showResult("onError:", "code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			showResult("onCancel", "");
		}
	}

	private void showResult(final String msg, final String result) {
		// Posting to mHandler, which init created, runs the dismissal on that handler's thread
		// whichever thread calls showResult.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tencent_story_btn:
			onClickStory();
			break;
		default:
			break;
		}
	}

	private boolean ready() {
		// A session needs both a valid token and an openid. If either is missing, the tap is
		// dropped after the toast and a login starts, so the user has to tap again once logged in.
		boolean ready = mTencent.isSessionValid()
				&& mTencent.getOpenId() != null;
		if (!ready) {
			Toast.makeText(this, getString(R.string.story_revoked),
					Toast.LENGTH_SHORT).show();
			qqLogin();
		}
		return ready;
	}

	private void onClickStory() {
		if (ready()) {
			Bundle parmas = new Bundle();
			parmas.putString("title", getString(R.string.app_name));
			String restCard = "";
			if (App.userRestCard != null) {
				restCard = App.userRestCard;
			}
			// A null rest card becomes an empty cid. Example: myShareUrl "s?u=1" with a null card
			// gives "s?u=1&cid=".
			String shareUrl = App.myShareUrl + "&cid=" + restCard;
			parmas.putString("url", shareUrl);
			String commentTxt = storyTxt.getText().toString();
			// Whitespace-only input counts as empty, so the default text plus the current date is
			// sent in its place.
			if (!commentTxt.trim().equals("")) {
				parmas.putString("comment", commentTxt);
			} else {
				parmas.putString("comment", getString(R.string.story_default) + DateUtil.getDate());
			}
			parmas.putString("summary", getString(R.string.story_summary));
			parmas.putString("images", "http://share-images.example/tencent_weibo.jpg");
			parmas.putString("type", "4");
			parmas.putString("playurl", "");
			// The reply arrives in BaseApiListener. The dialog is shown after the request is
			// queued, and each listener callback closes it through showResult.
			mTencent.requestAsync("share/add_share", parmas,
					"POST", new BaseApiListener(), null);
			mProgressDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mTencent.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 请求响应
	 * 
	 */
	private class BaseApiListener implements IRequestListener {
		@Override
		public void onComplete(JSONObject response, Object state) {
			showResult("IRequestListener.onComplete:", response.toString());
			doComplete(response, state);
		}

		protected void doComplete(JSONObject response, Object state) {
			Utility.system(TAG, response.toString());
			try {
				// Maps ret to message codes: 0 to 0 (success), 100030 to 1, 100014, 100015 and
				// 100016 to 2 (both 1 and 2 log in again), and anything else to 3. A reply without
				// ret only gets logged, so no toast appears.
				int ret = response.getInt("ret");
				if (ret == 0) {
					storyHandler.sendEmptyMessage(0);
				} else if (ret == 100030) {
					storyHandler.sendEmptyMessage(1);
				} else if (ret == 100014) {
					storyHandler.sendEmptyMessage(2);
				} else if (ret == 100015) {
					storyHandler.sendEmptyMessage(2);
				} else if (ret == 100016) {
					storyHandler.sendEmptyMessage(2);
				} else {
					storyHandler.sendEmptyMessage(3);
				}
			} catch (Exception e) {
				Utility.log(TAG, "BaseApiListener doComplete error:"
						+ e.getMessage());
			}
		}

		@Override
		public void onIOException(final IOException e, final Object state) {
			// Each failure callback sends message 4, apart from network-unavailable, which sends
			// 3.
			storyHandler.sendEmptyMessage(4);
			showResult("IRequestListener.onIOException:", e.getMessage());
		}

		@Override
		public void onMalformedURLException(final MalformedURLException e,
				final Object state) {
			storyHandler.sendEmptyMessage(4);
			showResult("IRequestListener.onMalformedURLException", e.toString());
		}

		@Override
		public void onJSONException(final JSONException e, final Object state) {
			storyHandler.sendEmptyMessage(4);
			showResult("IRequestListener.onJSONException:", e.getMessage());
		}

		@Override
		public void onConnectTimeoutException(
				final ConnectTimeoutException e, final Object state) {
			storyHandler.sendEmptyMessage(4);
			showResult("IRequestListener.onConnectTimeoutException:",
					e.getMessage());
		}

		@Override
		public void onSocketTimeoutException(
				final SocketTimeoutException e, final Object state) {
			storyHandler.sendEmptyMessage(4);
			showResult("IRequestListener.SocketTimeoutException:",
					e.getMessage());
		}

		@Override
		public void onUnknowException(final Exception e, final Object state) {
			storyHandler.sendEmptyMessage(4);
			showResult("IRequestListener.onUnknowException:", e.getMessage());
		}

		@Override
		public void onHttpStatusException(final HttpStatusException e,
				final Object state) {
			storyHandler.sendEmptyMessage(4);
			showResult("IRequestListener.HttpStatusException:", e.getMessage());
		}

		@Override
		public void onNetworkUnavailableException(
				final NetworkUnavailableException e, final Object state) {
			storyHandler.sendEmptyMessage(3);
			showResult("IRequestListener.onNetworkUnavailableException:",
					e.getMessage());
		}
	}

	/**
	 * Built when the activity is constructed, so messages run on that thread's looper and are free
	 * to show toasts and start qqLogin.
	 */
	private Handler storyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				EventHandler.showToast(getString(R.string.story_success));
				break;
			case 1:
				EventHandler.showToast(getString(R.string.story_revoked));
				qqLogin();
				break;
			case 2:
				EventHandler.showToast(getString(R.string.story_invalid));
				qqLogin();
				break;
			case 3:
				EventHandler.showToast(getString(R.string.story_fail));
				break;
			case 4:
				EventHandler.showToast(getString(R.string.story_fail_unknown));
				break;
			default:
				break;
			}
		}
	};
}
