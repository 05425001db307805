/*
 * Lets a user request a new password for a phone number and limits how many successful requests
 * count per day. A confirmed click calls showProgress, which opens a cancellable loading dialog
 * and starts a new thread running getPwd. That worker calls the network and posts the outcome to
 * mHandler, tagged with its own thread id. On the UI thread, mHandler shows a result dialog and
 * closes the loading dialog; on success it calls getPwdAble(false) to spend one send. The
 * remaining count and the time it was last updated live in GetPwdNums, and getDays turns that time
 * into whole elapsed days.
 */
package com.solravik.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.net.UserMemberNet;
import com.solravik.pojo.GetPwdNums;
import com.solravik.ui.SolravikLoadingDialog;
import com.solravik.util.BitmapUtil;
import com.solravik.util.EventHandler;
import com.solravik.util.NetworkManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPwdActivity extends Activity {
    private static final String TAG = "GetPwdActivity";
	private Button getPwdBtn;
	private TextView phone;
	private UserMemberNet getPwdNet;
	private String mobile, getPwdResult;
	private SolravikLoadingDialog loadingDialog;
	/**
	 * Set when the loading dialog is closed or cancelled so mHandler drops the pending reply;
	 * showProgress clears it for the next request.
	 */
	private boolean stop = false;
	private Thread getPwdThread; // the worker of the latest request; earlier ones' replies are dropped
	private LinearLayout getPwdLayout;
	/**
	 * Whether the button accepts clicks: false once today's sends are used up. getPwdAble(boolean)
	 * recomputes it at start-up and after each successful send.
	 */
	private boolean getPwdAble = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Utility.log(TAG, "onCreate");
		setContentView(R.layout.get_password);
		init();
	}

	/**
     * 判断当前找回密码按钮是否可以重复点
     */
	private boolean getPwdAble(boolean first) {
		// With first true (start-up) the count is only checked; with first false (after a success)
		// one send is spent. The stored time is rewritten in both branches, so getDays measures
		// from the latest call.
		boolean flag = false;
		
		// A full day or more since the stored time restores the allowance of 3 and enables the
		// button, and no send is spent even when first is false.
		if(getDays() >= 1) {
			GetPwdNums.setNums(3);//发送次数改为3
			GetPwdNums.setTime(GetPwdNums.getMorningTime());//将找回密码的日期更新到当前时间
			Utility.system(TAG, getString(R.string.regain_get_pwd_limits));
			getPwdBtn.setBackgroundResource(R.drawable.user_memeber_btn_bg);
			flag = true;
		}else {
			GetPwdNums.setTime(GetPwdNums.getMorningTime());//将找回密码的日期更新到当前时间
			int nums = GetPwdNums.getNums();
			Utility.system(TAG, nums+"");
			// nums is the sends left today and drops after each successful send. Starting at 3, the
			// first success leaves 2, the second 1, and the third 0, which disables the button.
			if(!first)GetPwdNums.setNums(--nums);//每次发送成功后将剩余次数减1
			if(nums > 0) {
				flag = true;
				getPwdBtn.setBackgroundResource(R.drawable.user_memeber_btn_bg);
			}else {
				getPwdBtn.setBackgroundResource(R.drawable.action_btn_disable);
			}
		}
		return flag;
	}
	
	/**
     * 判断上一次请求找回密码的天数
     */
	public long getDays() {   
        // Whole days since the stored time: the millisecond difference is divided by 86,400,000
        // and truncated, so 23 hours gives 0 and 49 hours gives 2.
        long days = 0;   
        try{   
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
            Date now = new Date();   
            Utility.system(TAG, "now time:"+df.format(now));
            Date morning = df.parse(GetPwdNums.getTime());   
            Utility.system(TAG, "morning time:"+df.format(morning));
            days = (now.getTime() - morning.getTime()) / (1000 * 60 * 60 * 24);   
        }catch(Exception e){  
        	Utility.log(TAG, e.getMessage());
        }   
		return days;   
   }
	
	private void init() {
		getPwdLayout = (LinearLayout) findViewById(R.id.getpwd_layout);
		getPwdLayout.setBackgroundDrawable(BitmapUtil.createRepeater(this));
		getPwdBtn = (Button) findViewById(R.id.get_back_pwd_btn);
		phone = (TextView) findViewById(R.id.get_pwd_phone);
		
		// Passing true checks the remaining count without spending a send.
		getPwdAble = getPwdAble(true);//判断按钮是否可点击
		
		getPwdBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// While no sends remain, clicks do nothing.
				if(getPwdAble) {
					mobile = phone.getText().toString().trim();
					// An empty number and a malformed one get the same toast, and focus returns to
					// the field.
					if( mobile.equals("") ) {
						EventHandler.showToast(getString(R.string.please_input_your_phone_number));
						phone.requestFocus();
						phone.requestFocusFromTouch();
					}else if(!StringUtil.isPhoneNum(mobile)) {
						EventHandler.showToast(getString(R.string.please_input_your_phone_number));
						phone.requestFocus();
						phone.requestFocusFromTouch();
					}else {
						new AlertDialog.Builder(GetPwdActivity.this)
						.setTitle(getString(R.string.tips))
						.setMessage(getString(R.string.send_new_pwd_to_the_user))
						.setPositiveButton(getString(R.string.ok), 
								new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The request starts only after the user confirms; choosing cancel
								// sends nothing.
								showProgress();
							}
						})
						.setNegativeButton(getString(R.string.cancel), null)
						.setCancelable(false)
						.show();
					}
				}				
			}
		});
	}
	
	/**
	 * Runs on the UI thread and receives the worker's result: 1 means network failure, 2 means a
	 * reply is ready in msg.obj; arg1 is the id of the worker that sent it. Once stop is set by
	 * cancelling, results are dropped, and so are those of a worker other than the latest.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// getPwdThread is assigned before the worker starts, so the latest worker's id
			// matches. The long id is cast to int to fit arg1, the same way the worker casts its
			// own id.
			if(!stop && msg.arg1 == (int) getPwdThread.getId()) {
				JSONObject data;
				String errorCode;
				boolean result;
				switch(msg.what) {
				case 1://网络错误弹出提示信息类
					EventHandler.showDialogNotDismiss(GetPwdActivity.this, 
							getString(R.string.tips), 
							getString(R.string.network_error),
							R.drawable.infoicon);
					closeLoadingDialog();
					break;
				case 2://返回数据成功后解析data数据，并判断提交结果
					getPwdResult = (String) msg.obj;
					try {
						JSONArray dataArray = new JSONArray(getPwdResult);
						// Only the first object of the reply array is read. A missing Result or
						// ErrorCode throws and ends in the network error dialog below.
						data = dataArray.getJSONObject(0);
						result = data.getBoolean("Result");
						errorCode = data.getString("ErrorCode");
						if(result){
							// Only a successful send spends one of the day's sends.
							getPwdAble = getPwdAble(false);//记录请求次数
							EventHandler.showDialogNotDismiss(GetPwdActivity.this, 
									getString(R.string.tips), 
									getString(R.string.request_has_been_sent),
									R.drawable.infoicon);
						}else {
							// 0011 and 0022 get their own messages; any other error code shows the
							// multiple-records message.
							if(errorCode.equals("0011")) {
								EventHandler.showDialogNotDismiss(GetPwdActivity.this, 
										getString(R.string.tips), 
										getString(R.string.phone_type_is_error),
										R.drawable.infoicon);
							}else if(errorCode.equals("0022")) {
								EventHandler.showDialogNotDismiss(GetPwdActivity.this, 
										getString(R.string.tips), 
										getString(R.string.phone_is_not_register),
										R.drawable.infoicon);
							}else {
								EventHandler.showDialogNotDismiss(GetPwdActivity.this, 
										getString(R.string.tips), 
										getString(R.string.mobile_phone_number_may_have_multiple_records),
										R.drawable.infoicon);
							}
						}
					} catch (JSONException ex) {
						EventHandler.showDialogNotDismiss(GetPwdActivity.this, 
								getString(R.string.tips), 
								getString(R.string.network_error),
								R.drawable.infoicon);
						Utility.log(TAG, ex.getMessage());
					}
					// Reached after success, server error and parse failure alike, so the dialog
					// closes in all three cases.
					closeLoadingDialog();
					break;
				}
			}
		}
	};
	
	private Runnable getPwd = new Runnable() {
		@Override
		public void run() {
			// The thread id travels in arg1 so mHandler can tell this worker's reply from those of
			// earlier workers.
			int self = (int) Thread.currentThread().getId();
			if(getPwdNet == null) {
				getPwdNet = UserMemberNet.getInstance();
			}
			if(NetworkManager.noNetworking(GetPwdActivity.this)) {
				mHandler.obtainMessage(1, self, 0).sendToTarget();
			}else {
				String result = getPwdNet.getPwd(mobile);
				Utility.system(TAG, result);
				// A null reply is reported the same way as no network, with what 1.
				if(result == null) {
					mHandler.obtainMessage(1, self, 0).sendToTarget();
				}else {
					mHandler.obtainMessage(2, self, 0, result).sendToTarget();
				}
			}
		}
	};
	
	private void showProgress() {
		// Cleared so a reply to this request is handled even if the previous request was
		// cancelled.
		stop = false;
		loadingDialog = new SolravikLoadingDialog(this, 
				R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		TextView loadingTxt = (TextView) loadingDialog.findViewById(R.id.load_info_text);
		loadingTxt.setText(StringUtil.getShowText(this));
		ImageView closeIcon = (ImageView) loadingDialog.findViewById(R.id.close_dialog_icon);
		closeIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.dismiss();
				mHandler.removeCallbacks(getPwd);
				// The worker keeps running; this flag only makes mHandler ignore its reply.
				stop = true;
			}
		});
		
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mHandler.removeCallbacks(getPwd);
				stop = true;
			}
		});
		loadingDialog.show();
		
		// A new thread is made for each confirmed request. Storing it before start makes its id
		// the one mHandler accepts.
		getPwdThread = new Thread(getPwd);
		getPwdThread.start();
	}
	
	private void closeLoadingDialog() {
		try {
			// Nulling the field makes repeat calls do nothing; a failing dismiss is only logged.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog=null;
			}
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}
	
}
