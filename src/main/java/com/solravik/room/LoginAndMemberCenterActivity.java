package com.solravik.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.App;
import com.solravik.net.UserMemberNet;
import com.solravik.pojo.Account;
import com.solravik.ui.SolravikLoadingDialog;
import com.solravik.util.BitmapUtil;
import com.solravik.util.EventHandler;
import com.solravik.util.NetworkManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab 2 of the home screen. Logged out it shows the login form with links to register and to a new
 * password; logged in it shows the member centre: account, card, funds, bonus and red packets, and
 * links to the member screens. The figures and profile come from the login reply, so whenever a
 * member screen returns, it logs in again with the saved account; if that password no longer
 * works (the profile screen changed it), the form asks for a login without a failure message.
 */
public class LoginAndMemberCenterActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "LoginAndMemberCenterActivity";
	private static final int MEMBER_SCREEN = 1;

	private LinearLayout loginLayout;
	private LinearLayout memberCenterLayout;
	private EditText inputAccount;
	private EditText inputPwd;
	private TextView accountTv;
	private TextView restCardTv;
	private TextView fundsTv;
	private TextView bonusTv;
	private TextView redPacketTv;
	private SolravikLoadingDialog loginDialog;

	private String userAccount = "";
	private String userPwd = "";
	private String loginResult = null;
	// the member object of the last successful login reply; null while the login form shows
	private JSONObject member = null;
	private boolean stop = false;
	// the running login is a refresh after a member screen, not one the user asked for
	private boolean refresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_and_membercenter);
		Utility.log(TAG, "onCreate");
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// A login made elsewhere (LoginActivity before booking) opens the centre; otherwise the
		// form shows the saved account, which RegisterActivity may have just set.
		if (App.isLogin && member == null) {
			login(App.userAccount, App.userPwd, false);
		} else if (!App.isLogin) {
			showLogin();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		findViewById(R.id.login_and_membercenter_layout).setBackgroundDrawable(BitmapUtil.createRepeater(this));
		loginLayout = (LinearLayout) findViewById(R.id.login_layout);
		memberCenterLayout = (LinearLayout) findViewById(R.id.member_center_layout);
		inputAccount = (EditText) findViewById(R.id.input_user_account);
		inputPwd = (EditText) findViewById(R.id.input_user_pwd);
		accountTv = (TextView) findViewById(R.id.user_account);
		restCardTv = (TextView) findViewById(R.id.user_restcard);
		fundsTv = (TextView) findViewById(R.id.user_funds_num);
		bonusTv = (TextView) findViewById(R.id.user_bonus_num);
		redPacketTv = (TextView) findViewById(R.id.user_red_envelopes_num);
		int[] clickable = { R.id.login, R.id.register, R.id.forgot_pwd, R.id.user_funds_layout, R.id.user_bonus_layout,
				R.id.user_red_envelopes_layout, R.id.user_coupons_layout, R.id.user_order_management, R.id.user_tixian,
				R.id.update_user_info, R.id.loginout_btn };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(this);
		}
	}

	private void showLogin() {
		member = null;
		memberCenterLayout.setVisibility(View.GONE);
		loginLayout.setVisibility(View.VISIBLE);
		inputAccount.setText(App.userAccount);
	}

	private void showMemberCenter() throws JSONException {
		accountTv.setText(getString(R.string.user_account) + "：" + member.getString("Mobile"));
		restCardTv.setText(getString(R.string.restcard) + "：" + member.getString("Restcard"));
		fundsTv.setText("￥" + member.getString("Funds"));
		bonusTv.setText("￥" + member.getString("Bonus"));
		redPacketTv.setText("￥" + member.getString("RedPacket"));
		loginLayout.setVisibility(View.GONE);
		memberCenterLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			String account = inputAccount.getText().toString().trim();
			String pwd = inputPwd.getText().toString().trim();
			// Only emptiness is checked, as in LoginActivity.
			if (account.equals("")) {
				EventHandler.showToast(getString(R.string.phone_number_is_invalid));
			} else if (pwd.equals("")) {
				EventHandler.showToast(getString(R.string.pwd_is_null));
			} else {
				login(account, pwd, false);
			}
			break;
		case R.id.register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.forgot_pwd:
			startActivity(new Intent(this, GetPwdActivity.class));
			break;
		case R.id.user_funds_layout:
			openMemberScreen(UserFundsActivity.class, "funds", "Funds");
			break;
		case R.id.user_bonus_layout:
			openMemberScreen(UserBonusActivity.class, "bonus", "Bonus");
			break;
		case R.id.user_red_envelopes_layout:
			openMemberScreen(UserRedPacketActivity.class, "redPacket", "RedPacket");
			break;
		case R.id.user_coupons_layout:
			openMemberScreen(UserCouponActivity.class, null, null);
			break;
		case R.id.user_order_management:
			openMemberScreen(UserOrdersActivity.class, null, null);
			break;
		case R.id.user_tixian:
			openMemberScreen(UserTixianActivity.class, "userPhone", "Mobile");
			break;
		case R.id.update_user_info:
			Intent update = new Intent(this, UpdateUserInfoActivity.class);
			update.putExtra("data", member.toString());
			startActivityForResult(update, MEMBER_SCREEN);
			break;
		case R.id.loginout_btn:
			new AlertDialog.Builder(this).setTitle(getString(R.string.tips))
					.setView(View.inflate(this, R.layout.logout_dialog, null))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout();
						}
					}).setNegativeButton(getString(R.string.cancel), null).show();
			break;
		}
	}

	/** Starts a member screen with restCard and, when extra is given, the member's key as that extra. */
	private void openMemberScreen(Class<? extends Activity> screen, String extra, String key) {
		Intent intent = new Intent(this, screen);
		intent.putExtra("restCard", App.userRestCard);
		if (extra != null) {
			intent.putExtra(extra, member.optString(key));
		}
		startActivityForResult(intent, MEMBER_SCREEN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A member screen may have changed the figures or the profile, and sets no result for all
		// of them: log in again to read them.
		if (requestCode == MEMBER_SCREEN && App.isLogin) {
			login(App.userAccount, App.userPwd, true);
		}
	}

	/** Clears the login and the saved account; the form keeps the account typed in. */
	private void logout() {
		App.isLogin = false;
		App.userRestCard = null;
		App.userPwd = "";
		Account.clearAccount();
		showLogin();
	}

	/** refresh: a login after a member screen, which asks quietly for a login if it fails. */
	private void login(String account, String pwd, boolean refresh) {
		this.refresh = refresh;
		userAccount = account;
		userPwd = pwd;
		showDialog();
		new Thread(userLogin).start();
	}

	private Runnable userLogin = new Runnable() {

		@Override
		public void run() {
			stop = false;
			if (NetworkManager.noNetworking(LoginAndMemberCenterActivity.this)) {
				mHandler.sendEmptyMessage(2);
			} else {
				loginResult = UserMemberNet.getInstance().userlogin(userAccount, userPwd);
				mHandler.sendEmptyMessage(3);
			}
		}
	};

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (stop) {
				return;
			}
			closeProgress();
			switch (msg.what) {
			case 2:
				EventHandler.showDialogNotDismiss(LoginAndMemberCenterActivity.this, getString(R.string.tips),
						getString(R.string.network_error), R.drawable.infoicon);
				break;
			case 3:
				try {
					// As in LoginActivity: a JSON array whose first object has a boolean "Result";
					// on success also the member's data and figures.
					JSONObject jObject = new JSONArray(loginResult).getJSONObject(0);
					App.isLogin = jObject.getBoolean("Result");
					if (App.isLogin) {
						App.userRestCard = jObject.getString("Restcard");
						App.userAccount = jObject.getString("Mobile");
						App.userPwd = jObject.getString("Pwd");
						Account.saveAccount(new Account(App.userPwd, App.userAccount, App.isLogin, App.userRestCard));
						member = jObject;
						showMemberCenter();
						return;
					}
				} catch (Exception e) {
					// a null or unparsable reply, or a missing key, is a failed login
					App.isLogin = false;
					Utility.log(TAG, e.getMessage());
				}
				showLogin();
				if (refresh) {
					inputPwd.setText("");
					break;
				}
				EventHandler.showDialogNotDismiss(LoginAndMemberCenterActivity.this, getString(R.string.tips),
						getString(R.string.login_to_order_fail), R.drawable.infoicon);
				break;
			}
		}
	};

	private void showDialog() {
		if (loginDialog == null) {
			loginDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			TextView loadingTxt = (TextView) loginDialog.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(this));
			ImageView closeIcon = (ImageView) loginDialog.findViewById(R.id.close_dialog_icon);
			closeIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					stop = true;
					closeProgress();
				}
			});
			loginDialog.setCancelable(true);
			loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					stop = true;
					closeProgress();
				}
			});
		}
		loginDialog.show();
	}

	void closeProgress() {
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
