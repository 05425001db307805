/*
 * Lets a user register with a phone number and a password typed twice. A tap on the register
 * button validates the fields on the UI thread, then shows a loading dialog and starts a worker
 * thread that calls UserMemberNet.addUser and posts the result to mHandler. Back on the UI thread,
 * the handler parses the JSON reply and shows a success, already-registered, failure or
 * network-error dialog. Closing the loading dialog sets stop, and each reply carries its worker's
 * thread id, so only the latest open attempt is acted on.
 */
package com.solravik.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class RegisterActivity extends Activity{
	private static final String TAG = "RegisterActivity";
	private LinearLayout registerLayout;
	private TextView registerPhoneTv;
	private TextView registerPwdTv;
	private TextView registerPwdAgainTv;
	private EditText registerPhoneEt;
	private EditText registerPwdEt;
	private EditText registerPwdAgainEt;
	private Button registerBtn;
	/**
	 * Set by the click listener before the worker starts, and read by the worker when it calls
	 * addUser.
	 */
	private String userPhone = "";
	private String userPwd = "";
	private SolravikLoadingDialog registerDialog;
	private UserMemberNet registerNet;
	private String registerResult;
	// Control of thread execution 
	private boolean stop = false;
	// The worker of the latest attempt; replies of earlier attempts are dropped
	private Thread registerThread;
	/**
	 * Message 1 means a response arrived in msg.obj. Message 2 means there was no network
	 * or a null result. arg1 is the id of the worker that sent it. While stop is true (the dialog
	 * was closed or cancelled), late messages are ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Worked case: an attempt on thread 41 is cancelled, then a new tap starts thread 42
			// and resets stop to false; thread 41's late reply has arg1 41, not 42, so it is
			// dropped.
			if (!stop && msg.arg1 == (int) registerThread.getId()) {
				switch (msg.what) {
				case 1:
					closeProgress();
					registerResult = (String) msg.obj;
					try {
						// The reply must be a JSON array whose first object holds a boolean
						// "Result" and a string "ErrorCode"; any other shape throws JSONException
						// and is shown as a network error below.
						JSONArray array = new JSONArray(registerResult);
						JSONObject object = array.getJSONObject(0);
						boolean result = object.getBoolean("Result");
						String errorCode = object.getString("ErrorCode");
						if(result){
							App.userAccount = userPhone;
							AlertDialog.Builder tDialog = new AlertDialog.Builder(
									RegisterActivity.this);
							tDialog.setTitle(getString(R.string.tips));
							tDialog.setMessage(getString(R.string.register_success));
							// Not cancelable, so the back key does not dismiss it; only OK closes
							// it, and that also finishes the screen.
							tDialog.setCancelable(false);
							tDialog.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											
											finish();
										}
							      });
								tDialog.show();
						}else{
							// Error code "0022" takes the same path as success, storing the phone
							// as the account and closing the screen after OK, only with a
							// different message.
							if(errorCode.equals("0022")){
								App.userAccount = userPhone;
								AlertDialog.Builder sendFailDialog = new AlertDialog.Builder(
										RegisterActivity.this);
								sendFailDialog.setTitle(getString(R.string.tips));
								sendFailDialog.setMessage(getString(R.string.phone_is_registered));
								sendFailDialog.setCancelable(false);
								sendFailDialog.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												
												finish();
											}
								      });
								sendFailDialog.show();							
							}else{
								// Any other failure leaves the screen open with the fields still
								// filled, so the user can correct them and tap again.
								EventHandler.showDialogNotDismiss(RegisterActivity.this,getString(R.string.tips),getString(R.string.register_fail),R.drawable.infoicon);
							}
						}
					} catch (JSONException e) {
						EventHandler.showDialogNotDismiss(RegisterActivity.this,getString(R.string.tips),getString(R.string.network_error),R.drawable.infoicon);
						Utility.log(TAG, e.getMessage());
					}					
				break;
				case 2:
					closeProgress();
					EventHandler.showDialogNotDismiss(RegisterActivity.this,getString(R.string.tips),getString(R.string.network_error),R.drawable.infoicon);					
					break;
				default:
					break;
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics library can measure the time this
		// screen is in front.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void init(){
		initView();
		registerPhoneTv.setText(getString(R.string.register_phone));
		registerPwdTv.setText(getString(R.string.register_pwd));
		registerPwdAgainTv.setText(getString(R.string.register_pwd_again));
	}
	
	private void initView(){
		registerLayout = (LinearLayout)findViewById(R.id.register_layout);
		registerLayout.setBackgroundDrawable(BitmapUtil.createRepeater(this));
		registerPhoneTv = (TextView)findViewById(R.id.register_user_phone);
		registerPwdTv = (TextView)findViewById(R.id.register_pwd);
		registerPwdAgainTv = (TextView)findViewById(R.id.register_pwd_again);
		registerPhoneEt = (EditText)findViewById(R.id.register_phone_et);
		registerPwdEt = (EditText)findViewById(R.id.register_pwd_et);
		registerPwdAgainEt = (EditText)findViewById(R.id.register_pwd_again_et);
		registerBtn = (Button)findViewById(R.id.sure_register);
		registerBtn.setOnClickListener(new registerClickListener());	
	}
	
	class registerClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			userPhone = registerPhoneEt.getText().toString().trim();
			userPwd = registerPwdEt.getText().toString().trim();
			String userPwdAgain = registerPwdAgainEt.getText().toString().trim();
			// Checks run in order and only the first failure is shown; e.g. a valid phone with
			// password "abc" stops at the length check, since passwords need at least 4 characters
			// after trimming.
			if(!StringUtil.isPhoneNum(userPhone)){
				EventHandler.showToast(getString(R.string.please_input_your_phone_number));
			}else if(userPwd.equals("")){
				EventHandler.showToast(getString(R.string.please_input_register_pwd));
			}else if(userPwd.length()<4){
				EventHandler.showToast(getString(R.string.pwd_is_short));
			}else if(userPwdAgain.equals("")){
				EventHandler.showToast(getString(R.string.please_input_register_pwd_again));
			}else if(!userPwdAgain.equals(userPwd)){
				EventHandler.showToast(getString(R.string.input_register_pwd_again_error));
			}else{
				showDialog();
			}
			
			
		}
	}
	
	private void showDialog() {
		// The dialog and its listeners are built lazily; closeProgress sets registerDialog to
		// null, so each attempt after a close builds a fresh dialog.
		if (registerDialog == null) {
			registerDialog = new SolravikLoadingDialog(this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			TextView loadingTxt = (TextView) registerDialog
					.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(this));
			ImageView closeIcon = (ImageView) registerDialog
					.findViewById(R.id.close_dialog_icon);
			closeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the attempt abandoned so its reply is ignored; the worker thread is
					// not interrupted and may still finish its request.
					stop = true;
					mHandler.removeCallbacks(userRegister);
					closeProgress();
				}
			});
			// Cancelable, so the back key cancels the dialog and runs the same abandon steps as
			// the close icon.
			registerDialog.setCancelable(true);
			registerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stop = true;
					mHandler.removeCallbacks(userRegister);
					closeProgress();
				}
			});
		}
		registerDialog.show();
		// Every confirmed tap starts a new thread, whose reply alone is handled.
		stop = false;
		// Assigned on the UI thread before start, so when the handler, also on the UI thread, gets
		// this worker's reply, it compares it against this worker's id.
		registerThread = new Thread(userRegister);
		registerThread.start();
	}
	
	//register
	private Runnable userRegister = new Runnable(){
		@Override
		public void run() {
			// Narrowed to int to fit Message.arg1; the handler narrows registerThread's id the
			// same way, so the two match.
			int self = (int) Thread.currentThread().getId();
			// Get the instance of UserMemberNet
			if(registerNet == null){
				registerNet = UserMemberNet.getInstance();
			}
			// Judge whether no networking
			if (NetworkManager.noNetworking(RegisterActivity.this)) {
				mHandler.obtainMessage(2, self, 0).sendToTarget();
				return;
			}
			// Add user by user phone and password
			String result = registerNet.addUser(userPhone, userPwd);
			if (result == null) {
				// Network error
				mHandler.obtainMessage(2, self, 0).sendToTarget();
			} else {	
				// Success to get user register info
				mHandler.obtainMessage(1, self, 0, result).sendToTarget();
			}	
		}
	};	
   
    //close dialog
	void closeProgress() {
		// Exceptions from dismiss are logged and swallowed, so a failing dismiss does not
		// propagate into the handler or the dialog listeners.
		try {
			if (registerDialog != null) {
				registerDialog.dismiss();
				registerDialog = null;
			}
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}
}
