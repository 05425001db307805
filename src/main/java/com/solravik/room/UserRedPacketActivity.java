/*
 * Shows a member's red packet balance and, on demand, its transaction records, in two tabs on one
 * screen. The balance and a card value come from the launching intent and the balance is formatted
 * once at creation. The first time the records tab is chosen, a loading dialog appears and a
 * background thread fetches the records as JSON text into a shared field. The thread then posts
 * message 1 (got text) or 2 (no network or no reply) to a main-thread handler. The handler parses
 * the text and fills the list through the inner adapter, unless the user has closed the dialog.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class UserRedPacketActivity extends Activity implements OnClickListener {
	private static final String TAG = "UserRedPacketActivity";
	private Intent mIntent;
	private Bundle extras;
	private String restCard, redPacket;
	private LinearLayout redPacketLayout, balanceLayout, recordsLayout;
	private TextView balanceTv, recordsTv, recordsNullTv;
	private TextView balanceLine, balanceNum;
	private ListView recordsList;
	private SolravikLoadingDialog loadingDialog;
	/**
	 * isGet turns true only after the reply parses, so records are fetched at most once per
	 * successful load. stop is set when the user closes the loading dialog, so a reply that
	 * arrives later is ignored.
	 */
	private boolean isGet = false, stop = false;
	private UserRedRecordsAdapter adapter;
	/**
	 * Written by the worker thread just before it posts message 1, and read by the handler when
	 * that message arrives.
	 */
	private String result = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set; calling this after
		// setContentView would throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_red_packet);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}

	private void init() {
		mIntent = getIntent();
		extras = mIntent.getExtras();
		// The launching intent must carry extras; with none, getExtras returns null and this line
		// fails.
		restCard = extras.getString("restCard");
		redPacket = extras.getString("redPacket");
		redPacketLayout = (LinearLayout) findViewById(R.id.red_packet_layout);
		redPacketLayout.setBackgroundDrawable(BitmapUtil
				.createRepeater(UserRedPacketActivity.this));
		balanceTv = (TextView) findViewById(R.id.red_packet_balance_tv);
		balanceTv.setOnClickListener(this);
		recordsTv = (TextView) findViewById(R.id.red_packet_records_tv);
		recordsTv.setOnClickListener(this);
		recordsNullTv = (TextView) findViewById(R.id.red_packet_records_null_tv);
		balanceLayout = (LinearLayout) findViewById(R.id.red_packet_balance_layout);
		recordsLayout = (LinearLayout) findViewById(R.id.red_packet_records_layout);
		balanceLine = (TextView) findViewById(R.id.red_packet_balance_line);
		balanceLine.setBackgroundDrawable(BitmapUtil.drawMemberTop(
				UserRedPacketActivity.this, R.drawable.line_dotted));
		balanceNum = (TextView) findViewById(R.id.red_packet_balance_num_tv);
		recordsList = (ListView) findViewById(R.id.red_packet_records_list);
		// redPacket is shown as a whole amount with ".00" appended; for example, "12" becomes
		// "￥12.00" inside the formatted string.
		String balance = String.format(
				getString(R.string.red_packet_balance_num), "￥" + redPacket
						+ ".00");
		balanceNum.setText(StringUtil.setTextSizeSpan(balance, "￥", ".00", 30));
		recordsList.setDivider(null);
	}

	@Override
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

	/**
	 * Both tabs swap background and text color. The hidden layout is made INVISIBLE, not GONE, so
	 * it keeps its space.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.red_packet_balance_tv:
			balanceTv.setBackgroundResource(R.drawable.tab_bg_select_normal);
			balanceTv.setTextColor(0xFF425336);
			recordsTv.setBackgroundResource(R.drawable.tab_bg_unselect_press);
			recordsTv.setTextColor(0xFFAAD889);
			balanceLayout.setVisibility(View.VISIBLE);
			recordsLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.red_packet_records_tv:
			balanceTv.setBackgroundResource(R.drawable.tab_bg_unselect_press);
			balanceTv.setTextColor(0xFFAAD889);
			recordsTv.setBackgroundResource(R.drawable.tab_bg_select_normal);
			recordsTv.setTextColor(0xFF425336);
			balanceLayout.setVisibility(View.INVISIBLE);
			recordsLayout.setVisibility(View.VISIBLE);
			// After a failed fetch isGet stays false, so choosing the tab again retries the
			// request.
			if (!isGet) {
				showDialog();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * The dialog is built lazily and closeProgress nulls it, so each fetch builds a fresh one with
	 * new listeners.
	 */
	private void showDialog() {
		if (loadingDialog == null) {
			loadingDialog = new SolravikLoadingDialog(
					UserRedPacketActivity.this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			TextView loadingTxt = (TextView) loadingDialog
					.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(UserRedPacketActivity.this));
			ImageView closeIcon = (ImageView) loadingDialog
					.findViewById(R.id.close_dialog_icon);
			closeIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Setting stop is what keeps a reply that is still in flight from touching the
					// views of a finishing screen.
					stop = true;
					mHandler.removeCallbacks(getDetails);
					closeProgress();
					finish();
				}
			});
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					stop = true;
					mHandler.removeCallbacks(getDetails);
					closeProgress();
					finish();
				}
			});
		}
		loadingDialog.show();
		// stop is reset before the thread starts, so an earlier cancel cannot suppress this fetch.
		stop = false;
		new Thread(getDetails).start();
	}

	private Runnable getDetails = new Runnable() {
		// Runs on a plain thread, so it touches no views and reports only through message codes. A
		// null reply is treated the same as having no network.
		public void run() {
			UserMemberNet userNet = UserMemberNet.getInstance();
			if (NetworkManager.noNetworking(UserRedPacketActivity.this)) {
				mHandler.sendEmptyMessage(2);
			} else {
				result = userNet.getUserRedList(restCard);
				if (result == null) {
					mHandler.sendEmptyMessage(2);
				} else {
					mHandler.sendEmptyMessage(1);
				}
			}
		}
	};

	/**
	 * Errors from dismissing are logged and not rethrown, and the field is cleared so the next
	 * showDialog creates a new dialog.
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
	 * Created while the activity is built, so messages are handled on the main thread, where view
	 * updates are allowed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!stop) {
				switch (msg.what) {
				case 1:
					closeProgress();
					try {
						JSONArray data = new JSONArray(result);
						// Set before the empty check, so an empty but valid list counts as loaded
						// and is not fetched again.
						isGet = true;
						if (data.length() < 1) {
							recordsNullTv.setVisibility(View.VISIBLE);
							recordsList.setVisibility(View.GONE);
						} else {
							recordsNullTv.setVisibility(View.GONE);
							recordsList.setVisibility(View.VISIBLE);
							adapter = new UserRedRecordsAdapter(data);
							recordsList.setAdapter(adapter);
						}
					} catch (JSONException e) {
						// Text that does not parse is reported with the same network-error dialog,
						// and isGet stays false so a retry is possible.
						EventHandler.showDialog(UserRedPacketActivity.this,
								getString(R.string.tips),
								getString(R.string.network_error),
								R.drawable.infoicon);
						Utility.log(TAG, e.getMessage());
					}
					break;
				case 2:
					closeProgress();
					EventHandler.showDialog(UserRedPacketActivity.this,
							getString(R.string.tips),
							getString(R.string.network_error),
							R.drawable.infoicon);
					break;
				}
			}
		}
	};

	/**
	 * Reads rows straight from the parsed array by position. getItem returns null and getItemId
	 * returns 0, so nothing here depends on item identity.
	 */
	class UserRedRecordsAdapter extends BaseAdapter {

		private JSONArray data;
		private LayoutInflater inflater;

		public UserRedRecordsAdapter(JSONArray data) {
			this.data = data;
			inflater = LayoutInflater.from(UserRedPacketActivity.this);
		}

		public int getCount() {
			return data.length();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			HolderView holder = null;
			if (view == null) {
				view = inflater
						.inflate(R.layout.user_red_packet_records_item, null);
				holder = new HolderView();
				holder.recordsTitle = (TextView) view
						.findViewById(R.id.red_packet_records_title);
				holder.recordsDate = (TextView) view
						.findViewById(R.id.red_packet_records_date);
				holder.recordsAmount = (TextView) view
						.findViewById(R.id.red_packet_records_amount);
				holder.recordsBalance = (TextView) view
						.findViewById(R.id.red_packet_records_balance);
				holder.recordsAmountIcon = (ImageView) view
						.findViewById(R.id.red_packet_records_amount_status_icon);
				view.setTag(holder);
			} else {
				holder = (HolderView) view.getTag();
			}

			// Rows are recycled, so old text is cleared first; otherwise a row whose record fails
			// or has Result false would still show the previous record.
			holder.recordsTitle.setText(null);
			holder.recordsDate.setText(null);
			holder.recordsAmount.setText(null);
			holder.recordsBalance.setText(null);
			try {
				JSONObject record = data.getJSONObject(position);
				// getBoolean throws if "Result" is missing or not a boolean; the catch below logs
				// it and the row stays blank.
				boolean result = record.getBoolean("Result");
				// Fields are written only for records whose "Result" is true; other rows stay blank.
				if (result) {
					holder.recordsTitle.setText(record.getString("Summary"));
					holder.recordsDate.setText(record.getString("Idate"));
					holder.recordsAmount.setText(getString(R.string.funds_happening_record)
							+ record.getString("FSAmount"));
					holder.recordsBalance.setText(getString(R.string.funds_balance_record)
							+ record.getString("YXAmount"));
				}
			} catch (Exception e) {
				Utility.log(TAG, e.getMessage());
			}

			return view;
		}

	}

	/**
	 * Stored in each row view's tag so a recycled row reuses its looked-up child views instead of
	 * calling findViewById again.
	 */
	class HolderView {
		public TextView recordsTitle, recordsDate, recordsAmount;
		private TextView recordsBalance;
		private ImageView recordsAmountIcon;
	}
}
