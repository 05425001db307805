/*
 * Loads the fund transaction records for the card id passed as the "restCard" extra and lists
 * them. init binds the views and calls showDialog, which shows a loading dialog and starts
 * getDetails on a new thread. That thread stores the server reply in result and posts 1 when a
 * reply came back, or 2 when there is no network or the reply is null; the codes run opposite to
 * CommentActivity's. On 1 the reply is parsed as a JSON array, and either the empty-state text or
 * the list backed by FundsCarryAdapter is shown. Closing or cancelling the dialog sets stop and
 * finishes the activity.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
 * 获取用户流水明细页面
 */
public class FundsCarryActivity extends Activity {

	private static final String TAG = "FundsCarryActivity";
	private LinearLayout fundsCarryLayout;
	private Intent mIntent;
	/**
	 * Set when the dialog is closed or cancelled so a reply that arrives afterwards is ignored;
	 * cleared in showDialog before the thread starts.
	 */
	private boolean stop = false;
	/**
	 * Null if the intent has no restCard extra; it is passed as is to userFundsDetail.
	 */
	private String restcard = "";
	private TextView fundsCarryNullTv;
	private ListView fundsCarryList;
	private SolravikLoadingDialog loadingDialog;
	/**
	 * Written by the worker thread and read in the handler only after message 1 is sent.
	 */
	private String result = null;
	private FundsCarryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.funds_carry);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}

	private void init() {
		mIntent = getIntent();
		restcard = mIntent.getStringExtra("restCard");
		fundsCarryLayout = (LinearLayout) findViewById(R.id.funds_carry_layout);
		fundsCarryLayout.setBackgroundDrawable(BitmapUtil.createRepeater(this));
		fundsCarryNullTv = (TextView) findViewById(R.id.funds_carry_null_tv);
		fundsCarryList = (ListView) findViewById(R.id.user_funds_carry_list);
		fundsCarryList.setDivider(null);
		// Loading starts right away, so the list stays empty until the reply arrives.
		showDialog();
	}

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
	 * 多线程服务器端异步交互Handler
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!stop) {
				switch (msg.what) {
				case 1:
					closeProgress();
					try {
						JSONArray records = new JSONArray(result);
						// An empty array [] shows the empty-state text and hides the list.
						if (records.length() < 1) {
							fundsCarryNullTv.setVisibility(View.VISIBLE);
							fundsCarryList.setVisibility(View.GONE);
						} else {
							fundsCarryNullTv.setVisibility(View.GONE);
							fundsCarryList.setVisibility(View.VISIBLE);
							adapter = new FundsCarryAdapter(records);
							fundsCarryList.setAdapter(adapter);
						}
					} catch (JSONException e) {
						// A reply that is not a JSON array is reported with the network error
						// dialog and logged.
						EventHandler.showDialog(FundsCarryActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon);
						Utility.log(TAG, e.getMessage());
					}
					break;
				case 2:
					closeProgress();
					EventHandler.showDialog(FundsCarryActivity.this, getString(R.string.tips), getString(R.string.network_error), R.drawable.infoicon);
					break; // 网络连接失败
				default:
					break;
				}
			}
		};
	};

	private Runnable getDetails = new Runnable() {

		@Override
		public void run() {
			UserMemberNet userNet = UserMemberNet.getInstance();
			if (NetworkManager.noNetworking(FundsCarryActivity.this)) {
				mHandler.sendEmptyMessage(2);
			} else {
				// Blocking network call, which is why this runs off the main thread.
				result = userNet.userFundsDetail(restcard);
				if (result == null) {
					mHandler.sendEmptyMessage(2);
				} else {
					mHandler.sendEmptyMessage(1);
				}
			}
		}
	};

	/**
	 * 显示对话框并开始加载
	 */
	private void showDialog() {
		// The dialog and its listeners are built only when none exists; closeProgress nulls the
		// field, so a later call builds a new one.
		if (loadingDialog == null) {
			loadingDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);

			TextView loadingTxt = (TextView) loadingDialog.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(this));

			ImageView closeIcon = (ImageView) loadingDialog.findViewById(R.id.close_dialog_icon);
			closeIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					stop = true;
					// Closing ends the whole screen, not just the dialog, and cancelling through
					// onCancel below does the same.
					mHandler.removeCallbacks(getDetails);
					closeProgress();
					finish();
				}
			});
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stop = true;
					mHandler.removeCallbacks(getDetails);
					closeProgress();
					finish();
				}
			});
		}
		loadingDialog.show();
		// Reset before the thread starts so this load's reply is handled.
		stop = false;
		new Thread(getDetails).start();
	}

	/**
	 * 关闭对话框
	 */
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

	/**
	 * Adapts the reply array directly; rows are read by position, so getItem and getItemId carry
	 * no data.
	 */
	class FundsCarryAdapter extends BaseAdapter {

		private JSONArray data;
		private LayoutInflater inflater;

		public FundsCarryAdapter(JSONArray records) {
			this.data = records;
			inflater = LayoutInflater.from(FundsCarryActivity.this);
		}

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			HolderView holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.funds_carry_item, null);
				holder = new HolderView();
				holder.carryTitle = (TextView) view.findViewById(R.id.funds_carry_title);
				holder.carryDate = (TextView) view.findViewById(R.id.funds_carry_date);
				holder.carryStatus = (TextView) view.findViewById(R.id.funds_carry_status);
				view.setTag(holder);
			} else {
				holder = (HolderView) view.getTag();
			}
			// A recycled row keeps the previous record's text, so every field and the status
			// background are reset first.
			holder.carryTitle.setText(null);
			holder.carryDate.setText(null);
			holder.carryStatus.setText(null);
			holder.carryStatus.setBackgroundResource(R.drawable.iconbg_state_wait);
			try {
				JSONObject record = data.getJSONObject(position);
				boolean result = record.getBoolean("Result");
				// A record with Result false leaves the row blank, as a new row is.
				if (result) {
					// For example, TxType " Refund " and TxAmount "50" give "Refund：￥50"; this
					// text and its colon separator go to setTextColorSpan.
					String txt = record.getString("TxType").trim() + "：￥" + record.getString("TxAmount");
					holder.carryTitle.setText(StringUtil.setTextColorSpan(txt, "："));
					holder.carryDate.setText(record.getString("TxDate"));
					// A ProcStatus equal to the dealt string shows dealt_status on the processed
					// background; any other value shows deal_status on the wait background.
					holder.carryStatus.setText(record.getString("ProcStatus").equals(getString(R.string.dealt)) ? getString(R.string.dealt_status) : getString(R.string.deal_status));
					holder.carryStatus.setBackgroundResource(record.getString("ProcStatus").equals(getString(R.string.dealt)) ? R.drawable.iconbg_state_processed : R.drawable.iconbg_state_wait);
				}
			} catch (JSONException e) {
				// A missing key stops filling the row partway and is only logged; the fields
				// not reached stay blank.
				Utility.log(TAG, e.getMessage());
			}
			return view;
		}
	}

	/**
	 * Holds a row's three text views; it is stored as the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	class HolderView {

		public TextView carryTitle;
		public TextView carryDate;
		public TextView carryStatus;
	}
}
