/*
 * Shows the account from the JSON "data" extra and lets the user change gender, email and
 * password. Confirming checks that the password has at least four characters and that both entries
 * match. It then shows a non-cancellable loading dialog and starts a thread that calls
 * UserMemberNet.modUser with the fields held on the activity. The thread stores the reply in
 * result and posts message 1 for a reply or 2 for no network or a null reply. On the main thread,
 * the handler closes the dialog and shows the outcome parsed from the reply.
 */
package com.solravik.room;

import android.app.Activity;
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
import android.widget.TextView;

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

/**
 * Update User Information
 * 
 */
public class UpdateUserInfoActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG ="UpdateUserInfoActivity";
	private LinearLayout updateUserInfoLayout;

	private Bundle extras;
	private Intent mIntent;

	private Button updateBtn;
	
	private TextView restcardTv;
	private TextView mobileTv;
	
	private EditText mailEt;
	private EditText pwdEt;
	private EditText pwdAgainEt;
	
	//male,female
	private ImageView femaleRadio;
	private ImageView manRadio;
	
	/**
	 * Holds "F" or "M"; setData turns any stored value other than "F" into "M", and the radio
	 * clicks set it directly.
	 */
	private String gender = "F";
	private String email = "";
	private String pwd = "";
	private String pwdAgain = "";
	/**
	 * Raw JSON object text taken from the "data" extra in init.
	 */
	private String data = "";
	private String restcard = "";
	private String mobile = "";
	
	
	private SolravikLoadingDialog updateDialog;
	
	/**
	 * Written by updateThread before it sends message 1, then parsed in the handler.
	 */
	private String result = null;
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				closeProgress();
				try {

					// The reply must be an array whose first object has a boolean "Result" and, on
					// failure, an "ErrorMsg". For example, [{"Result":false,"ErrorMsg":"x"}] shows
					// the failure text followed by "x". Any other shape throws JSONException and
					// shows the network error dialog.
					JSONArray jsonArray = new JSONArray(result);
					JSONObject retJsonObject = jsonArray.getJSONObject(0);
					boolean isOK = retJsonObject.getBoolean("Result");

					if (isOK) {
						// 修改成功
						EventHandler.showDialogNotDismiss(
								UpdateUserInfoActivity.this,
								getString(R.string.tips),
								getString(R.string.update_user_info_ok),
								R.drawable.infoicon);

					} else {

						EventHandler.showDialogNotDismiss(
								UpdateUserInfoActivity.this,
								getString(R.string.tips),
								getString(R.string.update_user_info_fail)
										+ retJsonObject.getString("ErrorMsg"),
								R.drawable.infoicon);
					}
				} catch (JSONException e) {
					EventHandler.showDialogNotDismiss(
							UpdateUserInfoActivity.this,
							getString(R.string.tips),
							getString(R.string.network_error),
							R.drawable.infoicon);
					Utility.log(TAG, e.getMessage());
				}

				break;
			// No network or a null reply from modUser; only the dialog is closed and an error
			// shown.
			case 2:
				closeProgress();
				EventHandler.showDialogNotDismiss(UpdateUserInfoActivity.this,
						getString(R.string.tips),
						getString(R.string.network_error),
						R.drawable.infoicon);
				break;
			}
		}
	};
	
	private Runnable updateThread = new Runnable() {

		public void run() {
			UserMemberNet userNet = UserMemberNet.getInstance();
			// Without a network, message 2 is sent without calling the server.
			if (NetworkManager.noNetworking(UpdateUserInfoActivity.this)) {
				mHandler.sendEmptyMessage(2);
			} else {
				
				
				// restcard and mobile come from setData, gender from the radios, and email and pwd
				// from the confirm click; pwdAgain is used only for validation.
				result = userNet.modUser(restcard, mobile,gender, email, pwd);
				if (result == null) {
					mHandler.sendEmptyMessage(2);
				} else {
					mHandler.sendEmptyMessage(1);
				}
				
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before any content is set, so it comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_user_info);
		Utility.log(TAG, "onCreate");
		// Registering with ScreenManager lets exitAllActivity finish this screen too.
		ScreenManager.getScreenManager().pushActivity(this);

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
		// The launching Intent must carry extras; getExtras otherwise returns null and this line
		// throws.
		data = extras.getString("data");
		
		updateUserInfoLayout = (LinearLayout) findViewById(R.id.update_userinfo_layout);
		updateUserInfoLayout.setBackgroundDrawable(BitmapUtil
				.createRepeater(this));

		updateBtn = (Button) findViewById(R.id.sure_to_update);
		updateBtn.setOnClickListener(this);
		
		restcardTv = (TextView)findViewById(R.id.update_user_restcard_tv);
		mobileTv = (TextView)findViewById(R.id.update_user_mobile_tv);
		
		
		mailEt = (EditText)findViewById(R.id.update_user_mail_et);
		pwdEt = (EditText)findViewById(R.id.update_user_password_et);
		pwdAgainEt= (EditText)findViewById(R.id.update_user_password_again_et);
		
		
		
		
		femaleRadio = (ImageView)findViewById(R.id.update_female_radio);
		femaleRadio.setOnClickListener(this);
		 manRadio = (ImageView)findViewById(R.id.update_man_radio);	
		 manRadio.setOnClickListener(this);
		
		
		// Runs after every view lookup because setData writes into those views.
		setData(data);
	}

	private void setData(String data) {
		
		try {

			// Keys are read in order. A missing key throws, and fields not yet read keep their
			// defaults, with the error only logged; for example, a missing "Email" leaves both
			// password fields empty.
			JSONObject dataObject = new JSONObject(data);
			restcard = dataObject.getString("Restcard");
			restcardTv.setText(restcard);
			mobile = dataObject.getString("Mobile");
			mobileTv.setText(mobile);

			gender = dataObject.getString("Male");
			if(gender.equals("F")){
				//female
				gender = "F";
				femaleRadio.setImageResource(R.drawable.action_radio_checked);
				manRadio.setImageResource(R.drawable.action_radio_normal);
				
			}else {
				//man
				gender = "M";
				femaleRadio.setImageResource(R.drawable.action_radio_normal);
				manRadio.setImageResource(R.drawable.action_radio_checked);
				
			}

			String email = dataObject.getString("Email");
			// org.json returns the text "null" for a JSON null, which is shown as an empty field.
			mailEt.setText(email.equals("null") ? "" : email);
			// Both password fields are pre-filled with the same value, so an unchanged password
			// passes the match check.
			pwdEt.setText(dataObject.getString("Pwd"));
			pwdAgainEt.setText(dataObject.getString("Pwd"));
			
		} catch (Exception e) {

			Utility.log(TAG, "setData " + e.getMessage());
		}
	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.update_female_radio:
			gender = "F";
			femaleRadio.setImageResource(R.drawable.action_radio_checked);
			manRadio.setImageResource(R.drawable.action_radio_normal);
			
			break;
		case R.id.update_man_radio:
			gender = "M";
			femaleRadio.setImageResource(R.drawable.action_radio_normal);
			manRadio.setImageResource(R.drawable.action_radio_checked);
			
			
			break;
		
		case R.id.sure_to_update:
			email = mailEt.getText().toString().trim();
			pwd = pwdEt.getText().toString().trim();
			pwdAgain = pwdAgainEt.getText().toString().trim();
			
			// Both entries are trimmed first. "abc" fails the length check, and "abcd" against
			// "abce" fails the match check.
			if (pwd.length()<4) {
				EventHandler.showToast(getString(R.string.pwd_is_short));
			} else if (!pwdAgain.equals(pwd)) {

				EventHandler.showToast(getString(R.string.input_register_pwd_again_error));
			} else {

				showUpdateDialog();
			}



			break;

		}
	}

	private void showUpdateDialog() {
		// 初始化进度条
		if (updateDialog == null) {
			updateDialog = new SolravikLoadingDialog(this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			TextView loadingTxt = (TextView) updateDialog
					.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(this));
			ImageView closeDialogIcon = (ImageView) updateDialog
					.findViewById(R.id.close_dialog_icon);
			closeDialogIcon.setVisibility(View.GONE);
			updateDialog.setCancelable(false);
		}
		updateDialog.show();

		// 在线程中提交修改
		Thread thread = new Thread(updateThread);
		thread.start();

	}

	void closeProgress() {
		// Dismissal is guarded so that a failure while closing the window is only logged.
		try {
			if (updateDialog != null) {
				updateDialog.dismiss();
				updateDialog = null;
			}
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}
}
