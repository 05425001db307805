/*
 * Shows one order's details and lets the user toggle a recommend grade, type a comment and submit
 * it. The order arrives as a JSON string under the intent extra "data", and its Orderid is kept
 * for the submit. Pressing submit shows a cancellable loading dialog and runs addComment on a new
 * thread. That thread stores the server reply in data and posts code 1 (no network, a null reply
 * or an exception) or 2 (a reply came back) to mHandler on the main thread. The handler ignores
 * messages while stop is set, and on a parsed reply shows a dialog whose OK button goes to the
 * home screen.
 */
package com.solravik.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.json.JSONObject;

/**
 * 评价页面
 */
public class CommentActivity extends Activity implements OnClickListener {

	private static final String TAG = "CommentActivity";
	private LinearLayout commentLayout;
	private Intent mIntent;
	private TextView commentOrderNumTv;
	private TextView commentHotelNameTv;
	private TextView commentPrizeTv;
	private TextView commentHotelAddressTv;
	private ImageView commentGradeIv;
	private EditText commentContentEt;
	private Button commentBtn;
	/**
	 * Set when the user closes or cancels the loading dialog so a late reply is dropped; cleared
	 * again when the next submit thread starts.
	 */
	private boolean stop = false;
	private Bundle extras;
	private SolravikLoadingDialog loadingDialog;

	/**
	 * Raw server reply, written by the worker thread and read by mHandler only after message 2 is
	 * sent.
	 */
	private String data = null;
	/**
	 * Either 1 or 0, flipped by tapping the grade image and sent to the server as a string such as
	 * "1".
	 */
	private int grade = 1;
	/**
	 * Stays empty if the order JSON cannot be read, and is then submitted as an empty id.
	 */
	private String orderId = "";
	private String commentContent = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		Utility.log(TAG, "onCreate");
		// Registers this activity with the screen manager whose exitAllActivity is called in
		// enterMain.
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}

	private void init() {
		commentLayout = (LinearLayout) findViewById(R.id.comment_layout);
		commentLayout.setBackgroundDrawable(BitmapUtil.createRepeater(this));
		commentOrderNumTv = (TextView) findViewById(R.id.comment_order_num);
		commentHotelNameTv = (TextView) findViewById(R.id.comment_hotel_name);
		commentPrizeTv = (TextView) findViewById(R.id.comment_prize);
		commentHotelAddressTv = (TextView) findViewById(R.id.comment_hotel_address);
		commentGradeIv = (ImageView) findViewById(R.id.comment_grade);
		commentContentEt = (EditText) findViewById(R.id.comment_content);
		commentBtn = (Button) findViewById(R.id.comment_submit_btn);
		commentGradeIv.setOnClickListener(this);
		commentBtn.setOnClickListener(this);
		// Runs after the views are bound, since it writes the order fields into them.
		initDate();
	}

	private void initDate() {
		mIntent = getIntent();
		extras = mIntent.getExtras();
		// Any failure, including no extras at all or a missing key, is only logged; views filled
		// before the failure keep their text and the rest stay as laid out.
		try {
			// This local shadows the field data; it holds the incoming order JSON, not the server
			// reply.
			String data = extras.getString("data");
			JSONObject orderDetails = new JSONObject(data);
			orderId = orderDetails.getString("Orderid");
			commentOrderNumTv.setText(orderId);
			commentHotelNameTv.setText(orderDetails.getString("HotelName"));
			commentPrizeTv.setText("￥" + orderDetails.getString("Commsion"));
			commentHotelAddressTv.setText(orderDetails.getString("HotelAddress"));
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}

	/**
	 * 多线程服务器端异步交互Handler
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!stop) {
				switch (msg.what) {
				// Code 1 covers no network, a null reply and any exception in the worker.
				case 1:
					closeProgress();
					EventHandler.showDialogNotDismiss(CommentActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon); // 显示网络连接失败提示
					break; // 网络连接失败
				case 2:
					closeProgress();
					try {
						// Expects a JSON array whose first object holds a boolean Result; a reply
						// like [{"Result":true}] takes the success branch.
						JSONArray jsonarr = new JSONArray(data);
						boolean isSuccess = jsonarr.getJSONObject(0).getBoolean("Result");
						if (isSuccess) {
							AlertDialog.Builder tDialog = new AlertDialog.Builder(CommentActivity.this);
				             tDialog.setTitle(getString(R.string.tips));
				             tDialog.setMessage(getString(R.string.comment_success));
				             // Not cancelable, so OK is the only way out and it always leads to
				             // enterMain.
				             tDialog.setCancelable(false);
				             tDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				                 public void onClick(DialogInterface dialog, int whichButton) {
				                	 enterMain();
				                 }
				             });
				             tDialog.show();
						} else {
							AlertDialog.Builder tDialog = new AlertDialog.Builder(CommentActivity.this);
				             tDialog.setTitle(getString(R.string.tips));
				             tDialog.setMessage(getString(R.string.comment_successed));
				             tDialog.setCancelable(false);
				             tDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				                 public void onClick(DialogInterface dialog, int whichButton) {
				                	 enterMain();
				                 }
				             });
				             tDialog.show();
						}
					} catch (Exception e) {
						// A reply that is not that shape is reported with the network error
						// dialog.
						EventHandler.showDialogNotDismiss(CommentActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon);
					}
					break;
				default:
					break;
				}
			}
		};
	};

	/**
	 * 多线程服务器端异步交互Runnable
	 */
	private Runnable addComment = new Runnable() {
		public void run() {
			// Cleared here so a cancel from an earlier submit does not swallow this submit's
			// reply.
			stop = false;
			UserMemberNet userNet = UserMemberNet.getInstance();
			if (NetworkManager.noNetworking(CommentActivity.this)) {
				mHandler.sendEmptyMessage(1);
			} else {
				try {
					// Blocking call, which is why it runs off the main thread; grade is sent as
					// text.
					data = userNet.addComment(orderId, grade + "", commentContent);
					if (data == null) {
						mHandler.sendEmptyMessage(1);
					} else {
						mHandler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(1);
				}
			}
		}
	}; 
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		App.restart(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_grade:
	         // Each tap flips grade between 1 and 0 and swaps the image to match; from the start
	         // value 1, one tap gives 0 and the "no" image.
	         if (grade == 1) {
	         	grade = 0;
	         	commentGradeIv.setImageResource(R.drawable.switch_tuijian_no); 
	         } else {
	         	grade = 1;
	         	commentGradeIv.setImageResource(R.drawable.switch_tuijian_yes); 
	         }
			break;
		case R.id.comment_submit_btn:
			commentContent = commentContentEt.getText().toString().trim();
			// Because the text is trimmed first, input made only of spaces is also replaced by the
			// default comment.
			if (commentContent.equals("")) {
				commentContent = getString(R.string.comment_default);
			}
			showProgress();
			// A new thread is started for each submit; its result comes back through mHandler.
			new Thread(addComment).start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 显示对话框
	 */
	private void showProgress() {
		// A fresh dialog is built on every submit; closeProgress drops the reference afterwards.
		loadingDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		
		TextView loadingTxt = (TextView) loadingDialog.findViewById(R.id.load_info_text);
		loadingTxt.setText(StringUtil.getShowText(this));
		
		ImageView closeIcon = (ImageView) loadingDialog.findViewById(R.id.close_dialog_icon);
		closeIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This only hides the dialog and mutes the handler; the worker thread keeps
				// running.
				stop = true;
				closeProgress();
			}
		});
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				stop = true;
			}
		});
		loadingDialog.show();
	}
	
	/**
	 * 关闭对话框
	 */
	void closeProgress() {
		try {
			// Nulling the field makes a repeat call do nothing.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}
	
	private void enterMain() {
		// Reuses the mIntent field for the home intent, passing fixed search extras: no hotel
		// name, the beijing city string and the id "1" for both city and province.
		mIntent = new Intent(CommentActivity.this, SolravikHomeActivity.class);
		Bundle extras = new Bundle();
		extras.putString("hotelName", "");
		extras.putString("cityName", getString(R.string.beijing));
		extras.putString("cityId", "1");
		extras.putString("provinceId", "1");
		mIntent.putExtras(extras);
		startActivity(mIntent);
		// Finishes this activity before calling exitAllActivity on the manager it was pushed onto
		// in onCreate.
		CommentActivity.this.finish();
		ScreenManager.getScreenManager().exitAllActivity();
	}
}
