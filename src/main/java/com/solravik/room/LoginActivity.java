/*
 * Member login screen for hotel booking. When both fields are filled, the userLogin runnable runs
 * on a new thread. It posts message 2 when there is no network; otherwise it stores the server
 * reply in loginResult and posts message 3, which mHandler parses on the main thread. On success
 * the account fields are copied into App and saved through Account.saveAccount, and the launching
 * intent's extras are forwarded to HotelOrderActivity before this screen finishes. The non-member
 * button skips login and forwards the same extras. The stop flag is set when the loading dialog is
 * closed or cancelled, and it makes mHandler ignore replies that arrive afterwards.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravik.App;
import com.solravik.net.UserMemberNet;
import com.solravik.pojo.Account;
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

public class LoginActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static LoginActivity instance = null;

	private RelativeLayout rememberPwdLayout;
	private LinearLayout loginLayout;
	private EditText inputAccount;
	private EditText inputPwd;
	private Button login;
	private TextView register;
	private TextView forgotPwd;
	private ImageView rememberPwd;
	private Button nonMemberOrder; // 非会员登录，进行相应的订房操作
	private SolravikLoadingDialog loginDialog;

	private Intent mIntent;
	private Bundle extras;

	private String userAccount = "";
	private String userPwd = "";

	private boolean isRemember = true;
	/**
	 * When true, mHandler drops every message, so a reply that arrives after the user closed the
	 * loading dialog changes nothing.
	 */
	private boolean stop = false;
	private String loginResult = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		instance = this;
		init();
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

	private void init() {
		mIntent = getIntent();
		extras = mIntent.getExtras();
		loginLayout = (LinearLayout) findViewById(R.id.user_login_layout);
		loginLayout.setBackgroundDrawable(BitmapUtil.createRepeater(LoginActivity.this));
		inputAccount = (EditText) findViewById(R.id.user_login_account);
		inputPwd = (EditText) findViewById(R.id.user_login_pwd);
		login = (Button) findViewById(R.id.user_login_btn);
		nonMemberOrder = (Button) findViewById(R.id.user_login_non_member_order_btn);
		login.setOnClickListener(LoginActivity.this);
		nonMemberOrder.setOnClickListener(LoginActivity.this);

		// Prefills the account with App.userAccount, which a successful login sets from the
		// server's Mobile field.
		inputAccount.setText(App.userAccount);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_login_btn:
			userAccount = inputAccount.getText().toString().trim();
			userPwd = inputPwd.getText().toString().trim();
			// Both values are trimmed first, so input of only spaces counts as empty and shows a
			// toast instead of starting a request.
			if (userAccount.equals("")) {
				EventHandler.showToast(getString(R.string.phone_number_is_invalid));
			} else if (userPwd.equals("")) {
				EventHandler.showToast(getString(R.string.pwd_is_null));
			} else {
				showDialog();
				new Thread(userLogin).start();
			}
			break;
		case R.id.user_login_non_member_order_btn:
			mIntent = new Intent(LoginActivity.this, HotelOrderActivity.class);
			// Marks the user as not logged in before forwarding the original booking extras
			// unchanged.
			App.isLogin = false;
			mIntent.putExtras(extras);
			startActivity(mIntent);
			finish();
			break;

		}

	}

	private Runnable userLogin = new Runnable() {

		@Override
		public void run() {
			// Reset on each attempt so an earlier cancel does not block the new login's reply.
			stop = false;
			if (NetworkManager.noNetworking(LoginActivity.this)) {
				mHandler.sendEmptyMessage(2);
			} else {
				loginResult = UserMemberNet.getInstance().userlogin(userAccount, userPwd); // 用户登录
				mHandler.sendEmptyMessage(3);
			}
		}
	};

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!stop) {
				switch (msg.what) {
				case 1:
					closeProgress();
					break;
				case 2:
					closeProgress();
					// 网络未连接的情况下
					EventHandler.showDialogNotDismiss(LoginActivity.this, getString(R.string.tips), getString(R.string.network_error),
							R.drawable.infoicon);
					break;
				case 3:
					closeProgress();
					// A null or empty reply is treated the same as a failed login.
					if (loginResult != null && !loginResult.equals("")) {
						JSONArray jArray;
						try {
							// The reply must be a JSON array whose first object carries Result;
							// non-array text or a missing key throws JSONException and ends in the
							// same failure dialog.
							jArray = new JSONArray(loginResult);
							JSONObject jObject = jArray.getJSONObject(0);
							// Overwritten on every parsed reply, so a rejected login leaves
							// App.isLogin false.
							App.isLogin = jObject.getBoolean("Result"); // 是否成功的标识
							if (App.isLogin) { // 登录成功
								App.userRestCard = jObject.getString("Restcard"); // 用户余额支付信息
								App.userAccount = jObject.getString("Mobile"); // 用户登录帐号信息
								App.userPwd = jObject.getString("Pwd"); // 用户登录密码信息
								Account loginAccount = new Account(App.userPwd, App.userAccount, App.isLogin, App.userRestCard);
								Account.saveAccount(loginAccount); // 保存登录信息
								mIntent = new Intent(LoginActivity.this, HotelOrderActivity.class);
								mIntent.putExtras(extras);
								startActivity(mIntent);
								finish();
							} else {
								EventHandler.showDialogNotDismiss(LoginActivity.this, getString(R.string.tips),
										getString(R.string.login_to_order_fail), R.drawable.infoicon);
							}
						} catch (JSONException e) {
							EventHandler.showDialogNotDismiss(LoginActivity.this, getString(R.string.tips),
									getString(R.string.login_to_order_fail), R.drawable.infoicon);
							Utility.log(TAG, e.getMessage());
						}
					} else {
						EventHandler.showDialogNotDismiss(LoginActivity.this, getString(R.string.tips),
								getString(R.string.login_to_order_fail), R.drawable.infoicon);
					}
					break;
				}
			}
		}

	};

	private void showDialog() {
		// Because closeProgress sets loginDialog to null, a new dialog is built for each login
		// attempt.
		if (loginDialog == null) {
			loginDialog = new SolravikLoadingDialog(LoginActivity.this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			TextView loadingTxt = (TextView) loginDialog.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(LoginActivity.this));
			ImageView closeIcon = (ImageView) loginDialog.findViewById(R.id.close_dialog_icon);
			closeIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Closing from the icon or by cancelling sets stop so the pending reply is
					// discarded; the worker thread itself keeps running.
					stop = true;
					mHandler.removeCallbacks(userLogin);
					closeProgress();
				}
			});

			loginDialog.setCancelable(true);
			loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					stop = true;
					mHandler.removeCallbacks(userLogin);
					closeProgress();
				}
			});
			loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			});
		}
		loginDialog.show();

	}

	void closeProgress() {
		// Any exception while dismissing is only logged; on a normal dismiss the field is cleared
		// so the next showDialog builds a fresh dialog.
		try {
			if (loginDialog != null) {
				loginDialog.dismiss();
				loginDialog = null;
			}
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}
}
