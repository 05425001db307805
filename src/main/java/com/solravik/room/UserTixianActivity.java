/*
 * Activity that shows the user's balance and usable amount, lets them pick a bank from a
 * server-supplied list, requests an SMS code with a 60-second resend countdown, and submits the
 * bank details, amount, note and code through usersBankJJTxT. Each network call runs in a new
 * Thread that stores the raw reply in a field and posts message 6, 7, 8 or 9 to mHandler, which
 * closes the loading dialog and parses the reply on the UI thread. showProgress must run before
 * any of those threads start, because it creates userNet. The flags stop and close, shared by the
 * handler and the loading dialog's listeners, decide whether late replies are dropped and whether
 * closing the dialog ends the activity.
 */
package com.solravik.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.net.UserMemberNet;
import com.solravik.ui.SolravikLoadingDialog;
import com.solravik.util.BitmapUtil;
import com.solravik.util.EventHandler;
import com.solravik.util.NetworkManager;
import com.solravik.util.ScreenManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserTixianActivity extends Activity implements OnClickListener {
	private String TAG = "UserTixianActivity";
	
	private Intent mIntent; //意图对象

	/**
	 * Set true when the user closes or cancels the loading dialog, so mHandler drops the reply of
	 * the abandoned request; showProgress sets it back to false for each new request.
	 */
	private boolean stop = false;		//定义返回标记
	/**
	 * Stays true until the first non-null reply of message 7, 8 or 9 is handled; while true,
	 * closing the loading dialog finishes the activity, and network errors use showDialog instead
	 * of showDialogNotDismiss.
	 */
	private boolean close = true;
	
	private SolravikLoadingDialog loadingDialog; //对话框   
    private UserMemberNet userNet;
    
    /**
     * Raw reply fields below are written by worker threads and read in mHandler only after the
     * matching message arrives.
     */
    private String resultPrize = "";
    private String restcard = "";
    private String userPhone = "";
    private String resultCode = "";
    /**
     * Holds the BackCode from the last successful SMS reply; shenQinTX requires the typed code to
     * equal it exactly.
     */
    private String strCode = "";
    private JSONArray resultBank;
    private String moneyAll = ""; 			//用户可使用总金额
    /**
     * Stays "" until a successful balance reply; shenQinTX rejects the request while it is empty
     * or below 10.
     */
    private String moneyUse = ""; 			//用户可使用转账金额
    private String resultTX = "";
    
    private TextView tvMoney; //可使用总金额
    private TextView tvUseMoney;    //可提现金额
    
    private TextView tvYinghang; //银行
    private ImageView imgYinghang; //银行列表
    private EditText etFenhang; //分行
    private EditText etXingming; //账户姓名
    private EditText etZhanghao; //银行账户
    private EditText etJiner; //提现金额
    private EditText etBeizhu; //备注
    private EditText etYanzheng; //短信验证码
    private Button btnHuoqu; //发短信验证码
    private Button btnTijiao; //提交提现申请
    
    /**
     * Static, so a single timer and countdown value are shared by every instance of this activity.
     */
    public static Timer timer = new Timer();
	public static int waitTime = 60;
    
	/**
	 * 获取用户余额信息、银行信息及可提现金额信息
	 */
	private Handler mHandler = new Handler()
	{
		// Codes: 6 no network, 7 balance and bank reply, 8 SMS reply, 9 submission reply; a null
		// reply is shown as a network error.
		public void handleMessage(Message msg)
		{
			if(!stop)
			switch(msg.what)
			{
				case 6:
					if(!stop)
					{
	        			closeLoadingProgress();
	        			if(close)
	        				EventHandler.showDialog(UserTixianActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon);					
	        			else
	        				EventHandler.showDialogNotDismiss(UserTixianActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon);
	        					
					}
					break;
				case 7:
					if(!stop)
					{
	        			closeLoadingProgress();
	        			if(resultPrize != null)
	        			{
	        				// After the first usable reply, closing a later loading dialog no
	        				// longer finishes the activity.
	        				if(close)
	        					close = false;
	        				Utility.log(TAG, resultPrize);
	        				showResult(resultPrize);
	        			}
	        			else
	        			{
	        				if(close)
	        					EventHandler.showDialog(UserTixianActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon);
	        				else
	        					EventHandler.showDialogNotDismiss(UserTixianActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon);
	        			}
					}
					break;
				case 8:
					if(!stop)
					{
	        			closeLoadingProgress();
	        			if(resultCode != null)
	        			{
	        				if(close)
	        					close = false;
	        				showSend(resultCode);
	        			}
	        			else
	        			{
	        				if(close)
	        					EventHandler.showDialog(UserTixianActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon);
	        				else
	        					EventHandler.showDialogNotDismiss(UserTixianActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon);
	        			}
					}
					break;
				case 9:
					if(!stop)
					{
	        			closeLoadingProgress();
	        			if(resultTX != null)
	        			{
	        				if(close)
	        					close = false;
	        				Utility.log(TAG, resultTX);
	        				showTX(resultTX);
	        			}
	        			else
	        			{
	        				if(close)
	        					EventHandler.showDialog(UserTixianActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon);
	        				else
	        					EventHandler.showDialogNotDismiss(UserTixianActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon);
	        			}
					}
					break;
			}
		}
	};
    
    /**
     * 
     * 功能: 用于显示正在加载的进度对话框.
     * 
     */
    private void showProgress() {
        // Cleared here so the reply of the request about to start is not dropped after an earlier
        // cancel.
        stop = false;
        // Created lazily; the worker threads call userNet without a null check, which is why
        // showProgress runs before each thread starts.
        if(userNet == null)
        	userNet = UserMemberNet.getInstance();      
        loadingDialog = new SolravikLoadingDialog(UserTixianActivity.this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		TextView loadingTxt = (TextView)loadingDialog.findViewById(R.id.load_info_text);   
		loadingTxt.setText(StringUtil.getShowText(UserTixianActivity.this));
		ImageView closeIcon = (ImageView)loadingDialog.findViewById(R.id.close_dialog_icon);
		closeIcon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Closing the dialog by its icon abandons the request; before any usable reply it
				// also leaves the screen.
				loadingDialog.dismiss();				
				stop = true;
				if(close)
					finish();				
			}			
		});		
		loadingDialog.setCancelable(true);
		// The back key cancels the dialog with the same effect as the close icon.
		loadingDialog.setOnCancelListener(new OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				stop = true;
				if(close)
					finish();
			}		
		});	
		loadingDialog.show();        
    }
    
    /*
     * 执行获取用户余额线程	
     */
	private Runnable GetUserPrize = new Runnable(){
		// If an exception is thrown here it is only logged and no message is posted, so the
		// loading dialog stays until the user closes it.
		public void run()
		{
			try
			{
				if(NetworkManager.noNetworking(UserTixianActivity.this))
					mHandler.sendEmptyMessage(6);
				else 
				{
					resultPrize = userNet.getUserPrize(restcard);
					mHandler.sendEmptyMessage(7);
				}					
			}
			catch(Exception e)
			{
				Utility.log(TAG,e.toString());
			}
		}
	};
	
	/*
	 * 执行获取短信验证码线程	
	 */
	private Runnable GetMobileCode = new Runnable(){
		public void run()
		{
			try
			{
				if(NetworkManager.noNetworking(UserTixianActivity.this))
					mHandler.sendEmptyMessage(6);
				else 
				{
					// userPhone comes from the launching intent; the server reply is parsed later
					// by showSend.
					resultCode = userNet.getMobileCode(userPhone);
					mHandler.sendEmptyMessage(8);
				}					
			}
			catch(Exception e)
			{
				Utility.log(TAG,e.toString());
			}
		}
	};
	
	/**
	 * Receives the timer's ticks and updates the button on the UI thread, since TimerTask runs on
	 * the timer's own thread.
	 */
	private Handler thandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0x123:
				// Trace from 60: the first tick shows (60) and leaves 59; the tick that shows (0)
				// leaves -1, which is clamped to 0, stops the timer and re-enables the button,
				// about 60 seconds after the start.
				btnHuoqu.setText(getString(R.string.user_tixian_huoqu) + "("+ waitTime + ")");
				btnHuoqu.setEnabled(false);
				waitTime--;				
				if(waitTime < 0)
				{
					waitTime = 0;
					stopTimer();
					changeReSend();
				}
				break;
			}
		}
	};
	public void changeReSend(){
		btnHuoqu.setEnabled(true);
		btnHuoqu.setText(getString(R.string.user_tixian_huoqu));
		// Resets the countdown so the next successful SMS reply starts again from 60.
		waitTime = 60;
	}
	public void startTimer(){
		if(timer!=null)
			stopTimer();
		// A cancelled java.util.Timer cannot schedule again, so each countdown gets a new one; the
		// first tick fires at once, then every 1000 ms.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				thandler.sendEmptyMessage(0x123);
			}
		}, 0, 1000);
	}
	public void stopTimer(){
		timer.cancel();
	}
	
	@Override
	protected void onDestroy() {
		// Stops ticks from reaching this activity's views after it is destroyed, and resets the
		// static countdown so the next instance starts at 60.
		stopTimer();
		waitTime = 60;
		super.onDestroy();
	}
	
	private Runnable userJJTX = new Runnable(){
		public void run()
		{
			try
			{
				if(NetworkManager.noNetworking(UserTixianActivity.this))
					mHandler.sendEmptyMessage(6);
				else 
				{
					// Reads the current form values when the thread runs, after shenQinTX has
					// checked that they are filled in.
					String pbank = tvYinghang.getText().toString();
					String pkhh = etFenhang.getText().toString();
					String pzh = etZhanghao.getText().toString();
					String pname = etXingming.getText().toString();
					String txamount = etJiner.getText().toString();
					String paydesc = etBeizhu.getText().toString();
					String code = etYanzheng.getText().toString();
					
					resultTX = userNet.usersBankJJTxT(restcard, pbank, pkhh, pzh, pname, txamount, paydesc, code);
					mHandler.sendEmptyMessage(9);
				}					
			}
			catch(Exception e)
			{
				Utility.log(TAG,e.toString());
			}
		}
	};
    
    /**
	 * 
	 * 关闭 (正在加载的进度对话框)
	 * 
	 */
	private void closeLoadingProgress() {
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				// Nulling the field makes repeated calls harmless, for example after the user
				// already closed the dialog.
				loadingDialog = null;
			}
		} catch (Exception e) {
			Utility.log(TAG, e.toString());
		}
	}
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //选择无标题风格
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_tixian);
        Utility.log(TAG, "onCreate");
        //把activity放入application栈中管理
    	ScreenManager.getScreenManager().pushActivity(this);
    	
    	init();
    }   
    
    private void init(){
    	// 获取启动本activity的意图对象.
    	mIntent = getIntent();
    	// Card and phone come from intent extras and are passed unchanged to every server call.
    	restcard = mIntent.getStringExtra("restCard");    	
    	userPhone = mIntent.getStringExtra("userPhone");
        
        LinearLayout tixianLayout = (LinearLayout) this.findViewById(R.id.line_user_tixian);
        tixianLayout.setBackgroundDrawable(BitmapUtil.createRepeater(this));
        
        tvMoney = (TextView)findViewById(R.id.tv_tixian_money);
        tvUseMoney = (TextView)findViewById(R.id.tv_tixian_usemoney);
        tvYinghang = (TextView)findViewById(R.id.tv_tixian_yinghang);
        imgYinghang = (ImageView)findViewById(R.id.img_tixian_yinghang);
        etFenhang = (EditText)findViewById(R.id.et_tixian_fenhang);
        etXingming = (EditText)findViewById(R.id.et_tixian_xingming);
        etZhanghao = (EditText)findViewById(R.id.et_tixian_zhanghao);
        etJiner = (EditText)findViewById(R.id.et_tixian_jiner);
        etBeizhu = (EditText)findViewById(R.id.et_tixian_beizhu);
        etYanzheng = (EditText)findViewById(R.id.et_tixian_yanzheng);
        btnHuoqu = (Button)findViewById(R.id.btn_tixian_huoqu);
        btnTijiao = (Button)findViewById(R.id.btn_tixian_tijiao);
        
        //获取用户余额及银行数据
        showProgress();
		// The balance request starts as soon as the views are bound; the bank picker is attached
		// only when its reply arrives.
		new Thread(GetUserPrize).start();
        
        btnHuoqu.setOnClickListener(this);
        btnTijiao.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_tixian_huoqu: //获取短信验证码
			showProgress();
			new Thread(GetMobileCode).start();
			break;
		case R.id.btn_tixian_tijiao: //提交提现申请
			shenQinTX();
			break;
		}
	}
	
	//显示用户相关信息
	private void showResult(String result){
        try{
        	// The reply is two JSON arrays back to back; splitting on "][" strips the brackets at
        	// the seam, so one is added back to each part. Example:
        	// [{"Result":true}][{"BankName":"A"}] gives [{"Result":true}] and [{"BankName":"A"}].
        	String[] tempResult = result.split("\\]\\[");
        	JSONObject resultMoney = new JSONArray(tempResult[0] + "]").getJSONObject(0); 
        	if(resultMoney.getBoolean("Result")){
        		resultBank = new JSONArray("[" + tempResult[1]);
        		moneyAll = resultMoney.getString("Bamount");
        		moneyUse = resultMoney.getString("YXAmount");
        		
        		tvMoney.setText("￥" + moneyAll);
        		tvUseMoney.setText("￥" + moneyUse);
        		
        		getYinghang(resultBank);
        	}else{
        		Toast.makeText(UserTixianActivity.this, resultMoney.getString("ErrorMsg"), Toast.LENGTH_SHORT).show();
        		
        	}
        }catch (Exception e) {
			Utility.log(TAG,e.toString());
		}		
	} 
	
	//获取银行字典
	public void getYinghang(JSONArray resultBank){
		try{
			List<String> list_key = new ArrayList<String>();
			for (int i = 0; i < resultBank.length(); i++){
				list_key.add(resultBank.getJSONObject(i).getString("BankName"));
			}
		    final CharSequence [] list_item_key = list_key.toArray(new CharSequence[list_key.size()]);
		    tvYinghang.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(UserTixianActivity.this).setItems(list_item_key, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	tvYinghang.setText("" + String.valueOf(list_item_key[which]));
				        }
			        }).show();
				}
		    });
		    imgYinghang.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(UserTixianActivity.this).setItems(list_item_key, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	tvYinghang.setText("" + String.valueOf(list_item_key[which]));
				        }
			        }).show();
				}
		    });
		}catch (Exception e) {
		}
	}
	
	/**
	 * 显示验证码发送结果
	 */
	private void showSend(String code) {
		try{
	       	// The reply is a one-element array; only a true Result stores BackCode and starts the
	       	// countdown, otherwise the button stays enabled for another try.
	       	JSONObject resultCode = new JSONArray(code).getJSONObject(0); 
	       	if(resultCode.getBoolean("Result")){
	       		Toast.makeText(this, resultCode.getString("ErrorMsg") + getString(R.string.MSG_code_send_succ),Toast.LENGTH_LONG ).show();
	       		strCode = resultCode.getString("BackCode");
	       		
	       		startTimer();
	       	}else{
	       		Toast.makeText(UserTixianActivity.this, resultCode.getString("ErrorMsg"), Toast.LENGTH_SHORT).show();
	       	}
		}catch (Exception e) {
			Utility.log(TAG,e.toString());
		}
	} 
	
	private void shenQinTX(){
		try{
			// Checks run in order and only the first failing one is shown. Example: moneyUse "9.5"
			// shows err_one; a non-numeric moneyUse throws in parseDouble and is only logged, with
			// no toast.
			if(moneyUse.equals("") || Double.parseDouble(moneyUse) < 10){
				EventHandler.showToast(getString(R.string.user_tixian_err_one));
			}else if(tvYinghang.getText().toString().equals("")){
				EventHandler.showToast(getString(R.string.user_tixian_err_two));
			}else if(etFenhang.getText().toString().equals("")){
				EventHandler.showToast(getString(R.string.user_tixian_err_three));
			}else if(etXingming.getText().toString().equals("")){
				EventHandler.showToast(getString(R.string.user_tixian_err_four));
			}else if(etZhanghao.getText().toString().equals("")){
				EventHandler.showToast(getString(R.string.user_tixian_err_five));
			}else if(etJiner.getText().toString().equals("")){
				EventHandler.showToast(getString(R.string.user_tixian_err_six));
			}else if(etYanzheng.getText().toString().equals("")){
				EventHandler.showToast(getString(R.string.user_tixian_err_seven));
			}else if(!etYanzheng.getText().toString().equals(strCode)){
				EventHandler.showToast(getString(R.string.user_tixian_err_eight));
			}else{
				showProgress();
				new Thread(userJJTX).start();
			}
		}catch (Exception e) {
			Utility.log(TAG,e.toString());
		}
	}
    
    /**
	 * 显示提现信息提示
	 */
	private void showTX(String result) {
		try{
	       	// Success shows a dialog that cannot be cancelled and whose OK closes the activity;
	       	// failure shows a toast and keeps the form filled in.
	       	JSONObject txResult = new JSONArray(result).getJSONObject(0); 
	       	if(txResult.getBoolean("Result")){
	       		AlertDialog.Builder tDialog = new AlertDialog.Builder(this);
				tDialog.setTitle(getString(R.string.tips));
				tDialog.setMessage(txResult.getString("ErrorMsg"));
				tDialog.setCancelable(false);
				tDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							UserTixianActivity.this.finish();
						}
					});
				tDialog.show();
	       	}else{
	       		Toast.makeText(UserTixianActivity.this, txResult.getString("ErrorMsg"), Toast.LENGTH_SHORT).show();
	       	}
		}catch (Exception e) {
			Utility.log(TAG,e.toString());
		}
	} 
}
