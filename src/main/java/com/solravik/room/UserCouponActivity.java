/*
 * Lets the user activate a coupon code against the card passed in the "restCard" extra and reports
 * back whether any activation worked. A button click reads the code and shows a blocking loading
 * dialog, then starts a worker thread. The thread calls the network layer, stores the raw reply in
 * result and posts message 1 or 2 to mHandler. The handler runs on the main thread, closes the
 * dialog and shows success, the server's error text or a network error. The activation flag set
 * there decides whether leaving the screen returns RESULT_OK.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.App;
import com.solravik.net.UserMemberNet;
import com.solravik.ui.SolravikLoadingDialog;
import com.solravik.util.BitmapUtil;
import com.solravik.util.EventHandler;
import com.solravik.util.NetworkManager;
import com.solravik.util.ScreenManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 优惠券激活
public class UserCouponActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "UserCouponActivity";
	private LinearLayout couponsLayout;

	private Button couponsActivationBtn;

	private EditText couponsNumEt;

	/**
	 * Last trimmed code the user submitted; the worker thread reads it, so it must be set before
	 * the thread starts.
	 */
	private String coupon = "";

	/**
	 * Raw server reply, written by the worker thread before it posts message 1 and parsed by
	 * mHandler after.
	 */
	private String result = null;

	/**
	 * Card id from the "restCard" extra; null when the extra is absent, and passed to the request
	 * as is.
	 */
	private String restcard = "";
	
	/**
	 * Set on the first successful activation and never cleared, so leaving the screen reports
	 * RESULT_OK if any activation in this session succeeded.
	 */
	private boolean activation = false;

	private SolravikLoadingDialog loadingDialog;

	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_coupon);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}

	private void init() {
		mIntent = getIntent();
		restcard = mIntent.getStringExtra("restCard");
		couponsLayout = (LinearLayout) findViewById(R.id.coupons_layout);
		couponsLayout.setBackgroundDrawable(BitmapUtil
				.createRepeater(UserCouponActivity.this));
		couponsNumEt = (EditText) findViewById(R.id.coupons_activation_num);
		couponsActivationBtn = (Button) findViewById(R.id.coupons_activation_btn);
		couponsActivationBtn.setOnClickListener(this);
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
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.coupons_activation_btn:

			// Trimming makes a code of only spaces count as empty, so it gets the toast and no
			// request.
			coupon = couponsNumEt.getText().toString().trim();
			if (coupon.equals("")) {
				EventHandler
						.showToast(getString(R.string.coupons_is_null));
			} else {
				showDialog();
			}
			break;

		default:
			break;
		}
	}
	
	private void showDialog() {
		// A new dialog is built after each request, because closeProgress sets the field back to
		// null.
		if (loadingDialog == null) {
			loadingDialog = new SolravikLoadingDialog(UserCouponActivity.this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			TextView loadingTxt = (TextView) loadingDialog
					.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(UserCouponActivity.this));
			ImageView closeIcon = (ImageView) loadingDialog
					.findViewById(R.id.close_dialog_icon);
			closeIcon.setVisibility(View.GONE);
			// With the close icon hidden and cancel disabled, only mHandler can close the dialog,
			// so a request cannot be left running behind a dismissed dialog.
			loadingDialog.setCancelable(false);
		}
		loadingDialog.show();
		new Thread(getDetails).start();
	}

	void closeProgress() {
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set before super handles the back key and finishes the activity, so the
		// caller receives it.
		if (keyCode == KeyEvent.KEYCODE_BACK && activation) {
			setResult(RESULT_OK);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (activation) {
			setResult(RESULT_OK);
		}
		mHandler.removeCallbacks(getDetails);
		finish();
	}

	// ==================================================handler

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 1:
				closeProgress();
				try {
					// Expects a JSON array whose first object holds "Result" and, on failure,
					// "ErrorMsg"; a reply that is not an array or lacks either key throws
					// JSONException and shows the network error.
					JSONObject mResult = new JSONArray(result).getJSONObject(0);
					boolean success = mResult.getBoolean("Result");
					if (success) {
						if(!activation){
							activation = true;
						}
						EventHandler
								.showDialogNotDismiss(
										UserCouponActivity.this,
										getString(R.string.tips),
										getString(R.string.coupons_activation_success),
										R.drawable.infoicon);
					} else {
						EventHandler.showDialogNotDismiss(
								UserCouponActivity.this,
								getString(R.string.tips),
								mResult.getString("ErrorMsg"),
								R.drawable.infoicon);
					}

				} catch (JSONException e) {
					EventHandler.showDialogNotDismiss(UserCouponActivity.this,
							getString(R.string.tips),
							getString(R.string.network_error),
							R.drawable.infoicon);
					Utility.log(TAG, e.getMessage());
				}

				break;

			case 2:
				closeProgress();
				EventHandler.showDialogNotDismiss(UserCouponActivity.this,
						getString(R.string.tips),
						getString(R.string.network_error), R.drawable.infoicon);
				break;
			}

		}

	};
	
	
	// 开后台线程获取
		private Runnable getDetails = new Runnable() {

			@Override
			public void run() {
				UserMemberNet userNet = UserMemberNet.getInstance();

				// Message 2 covers both no connection and a null reply; message 1 is sent only
				// after result holds a non-null reply.
				if (NetworkManager.noNetworking(UserCouponActivity.this)) {
					mHandler.sendEmptyMessage(2);
				} else {
					result = userNet.userCouponBonud(restcard, coupon);
					if (result == null) {
						mHandler.sendEmptyMessage(2);
					} else {
						mHandler.sendEmptyMessage(1);
					}
				}

			}
		};
}
