/*
 * Shows a card's account funds on two tabs: a balance tab, filled at start from the "funds" extra,
 * and a records tab that lists account history. Opening the records tab starts a cancellable
 * loading dialog and a worker thread. The thread fetches the history for "restCard", stores it in
 * result and posts message 1 or 2 to mHandler. The handler parses the reply into a JSONArray and
 * hands it to UserFundsRecordsAdapter, or shows an empty-list text or a network error. Closing or
 * cancelling the dialog sets stop, so late messages are dropped, and finishes the activity. A
 * third button opens FundsCarryActivity for the same card.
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

public class UserFundsActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "UserFundsActivity";

	private LinearLayout fundsLayout;

	private TextView balanceTv;

	private TextView recordsTv;

	private LinearLayout balanceLayout;

	private LinearLayout recordsLayout;

	private TextView balanceLine;

	private TextView balanceNum;

	private TextView carryTv;

	private ListView recordsList;

	private TextView recordsNullTv;

	private UserFundsRecordsAdapter adapter;

	private SolravikLoadingDialog loadingDialog;

	private Intent mIntent;

	private Bundle extras;

	private String restcard;

	/**
	 * Balance amount as text from the "funds" extra; it is shown with ".00" appended and is never
	 * parsed as a number.
	 */
	private String funds;

	/**
	 * Set when the user closes or cancels the loading dialog; the handler then ignores every
	 * message. showDialog resets it to false as it starts each fetch.
	 */
	private boolean stop = false;

	/**
	 * Raw history reply, written by the worker thread before it posts message 1.
	 */
	private String result = null;

	/**
	 * Becomes true once a reply parses as a JSON array, even an empty one, so later switches to
	 * the records tab do not fetch again. After an error it stays false, so the next tab click
	 * retries.
	 */
	private boolean isGet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_funds);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}

	private void init() {
		mIntent = getIntent();
		extras = mIntent.getExtras();
		// Requires the launch intent to carry extras; getExtras returns null otherwise and this
		// line would throw.
		restcard = extras.getString("restCard");
		funds = extras.getString("funds");
		fundsLayout = (LinearLayout) findViewById(R.id.funds_layout);
		fundsLayout.setBackgroundDrawable(BitmapUtil
				.createRepeater(UserFundsActivity.this));
		balanceTv = (TextView) findViewById(R.id.funds_balance_tv);
		balanceTv.setOnClickListener(this);
		recordsTv = (TextView) findViewById(R.id.funds_records_tv);
		recordsTv.setOnClickListener(this);
		balanceLayout = (LinearLayout) findViewById(R.id.funds_balance_layout);
		recordsLayout = (LinearLayout) findViewById(R.id.funds_records_layout);
		balanceLine = (TextView) findViewById(R.id.funds_balance_line);
		balanceLine.setBackgroundDrawable(BitmapUtil.drawMemberTop(
				UserFundsActivity.this, R.drawable.line_dotted));
		balanceNum = (TextView) findViewById(R.id.balance_num_tv);
		carryTv = (TextView) findViewById(R.id.balance_carry_tv);
		carryTv.setOnClickListener(this);

		recordsList = (ListView) findViewById(R.id.user_funds_records_list);
		recordsNullTv = (TextView) findViewById(R.id.funds_records_null_tv);
		
		// For funds "120" the placeholder in funds_balance_num receives "￥120.00"; the "￥" and
		// ".00" markers are then handed to setTextSizeSpan with size 30.
		String balance = String.format(getString(R.string.funds_balance_num), "￥"+funds+".00");
		balanceNum.setText(StringUtil.setTextSizeSpan(balance, "￥", ".00", 30));
		recordsList.setDivider(null);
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
		// Each tab click swaps the selected and unselected backgrounds and colours of the two
		// headers. The hidden panel is set INVISIBLE, not GONE, so it keeps its space in the
		// layout.
		case R.id.funds_balance_tv:
			balanceTv.setBackgroundResource(R.drawable.tab_bg_select_normal);
			balanceTv.setTextColor(0xff425336);
			recordsTv.setBackgroundResource(R.drawable.tab_bg_unselect_press);
			recordsTv.setTextColor(0xffaad889);
			balanceLayout.setVisibility(View.VISIBLE);
			recordsLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.funds_records_tv:
			balanceTv.setBackgroundResource(R.drawable.tab_bg_unselect_press);
			balanceTv.setTextColor(0xffaad889);
			recordsTv.setBackgroundResource(R.drawable.tab_bg_select_normal);
			recordsTv.setTextColor(0xff425336);
			balanceLayout.setVisibility(View.INVISIBLE);
			recordsLayout.setVisibility(View.VISIBLE);
			// The first visit to the records tab, and any visit after a failed fetch, starts a
			// request.
			if (!isGet) {
				showDialog();
			}
			break;
		case R.id.balance_carry_tv:
			// Reuses mIntent for the outgoing intent; the launch extras were already read in init,
			// and the carry screen receives only the card id.
			mIntent = new Intent(UserFundsActivity.this,
					FundsCarryActivity.class);
			Bundle extras = new Bundle();
			extras.putString("restCard", restcard);
			mIntent.putExtras(extras);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	class UserFundsRecordsAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		private JSONArray data;

		/**
		 * Keeps the array as given; getItem returns null and getItemId returns 0, so only getCount
		 * and getView use the data.
		 */
		public UserFundsRecordsAdapter(JSONArray d) {
			data = d;
			inflater = LayoutInflater.from(UserFundsActivity.this);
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
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView hv;

			// Rows are inflated once and their child views cached in a HolderView on the tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.user_funds_records_item, null);
				hv = new HolderView();
				hv.recordsTitle = (TextView) convertView
						.findViewById(R.id.records_title);
				hv.recordsDate = (TextView) convertView
						.findViewById(R.id.records_date);
				hv.recordsAmount = (TextView) convertView
						.findViewById(R.id.records_amount);
				hv.recordsBalance = (TextView) convertView
						.findViewById(R.id.records_balance);
				hv.recordsAmountIcon = (ImageView) convertView
						.findViewById(R.id.records_amount_status_icon);

				convertView.setTag(hv);
			} else {
				hv = (HolderView) convertView.getTag();
			}
			// Clearing first stops a recycled row from showing an earlier record's text when this
			// record has "Result" false or throws.
			hv.recordsTitle.setText(null);
			hv.recordsDate.setText(null);
			hv.recordsAmount.setText(null);
			hv.recordsBalance.setText(null);
			try {
				// A row is filled only when its object has "Result" true. Otherwise it stays blank.
				JSONObject record = data.getJSONObject(position);
				boolean success = record.getBoolean("Result");
				if (success) {
					// With Summary " Refund " and OrderId "88" the title becomes "Refund：88",
					// trimmed and joined with a full-width colon.
					hv.recordsTitle.setText(record.getString("Summary").trim()+"："
							+ record.getString("OrderId"));
					hv.recordsDate.setText(record.getString("Idate"));
					hv.recordsAmount.setText(getString(R.string.funds_happening_record)+record.getString("FSAmount"));
					hv.recordsBalance.setText(getString(R.string.funds_balance_record)+record.getString("YXAmount"));
				}
			} catch (Exception e) {
				Utility.log(TAG, e.getMessage());
			}

			return convertView;
		}

	}

	class HolderView {
		public TextView recordsTitle;
		public TextView recordsDate;
		private ImageView recordsAmountIcon;
		public TextView recordsAmount;
		private TextView recordsBalance;
	}

	/**
	 * Unlike the coupon screen, this dialog can be closed. The close icon and a cancel both
	 * abandon the fetch and leave the screen.
	 */
	private void showDialog() {
		if (loadingDialog == null) {
			loadingDialog = new SolravikLoadingDialog(UserFundsActivity.this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			TextView loadingTxt = (TextView) loadingDialog
					.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(UserFundsActivity.this));
			ImageView closeIcon = (ImageView) loadingDialog
					.findViewById(R.id.close_dialog_icon);
			closeIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Setting stop first makes mHandler drop any message the worker thread has
					// already posted or posts later.
					stop = true;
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
		// Cleared on every fetch so a new request's reply is handled.
		stop = false;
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

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// While stop is true no view is touched, which avoids updating an activity that is
			// already finishing.
			if (!stop) {

				switch (msg.what) {
				case 1:
					closeProgress();
					try {
						JSONArray array = new JSONArray(result);
						isGet = true;
						// An empty array shows the empty-records text in place of the list.
						if (array.length() < 1) {
							recordsNullTv.setVisibility(View.VISIBLE);
							recordsList.setVisibility(View.GONE);
						} else {
							recordsNullTv.setVisibility(View.GONE);
							recordsList.setVisibility(View.VISIBLE);
							adapter = new UserFundsRecordsAdapter(array);
							recordsList.setAdapter(adapter);
						}
					} catch (JSONException e) {
						EventHandler.showDialog(UserFundsActivity.this,
								getString(R.string.tips),
								getString(R.string.network_error),
								R.drawable.infoicon);
						Utility.log(TAG, e.getMessage());
					}

					break;

				case 2:
					closeProgress();
					EventHandler.showDialog(UserFundsActivity.this,
							getString(R.string.tips),
							getString(R.string.network_error),
							R.drawable.infoicon);
					break;
				}

			}
		}

	};

	// 开后台线程获取
	private Runnable getDetails = new Runnable() {

		@Override
		public void run() {

			UserMemberNet userNet = UserMemberNet.getInstance();

			// Same codes as the coupon screen: 2 for no connection or a null reply, and 1 only
			// once result holds the reply.
			if (NetworkManager.noNetworking(UserFundsActivity.this)) {
				mHandler.sendEmptyMessage(2);
			} else {
				result = userNet.usersBankDetail(restcard);
				if (result == null) {
					mHandler.sendEmptyMessage(2);
				} else {
					mHandler.sendEmptyMessage(1);
				}
			}

		}
	};

}
