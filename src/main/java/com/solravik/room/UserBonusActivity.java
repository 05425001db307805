/*
 * Shows a member's bonus balance and bonus history on two tabs, and lets the member transfer the
 * whole bonus. Each network call runs on a plain background thread. The thread stores its reply in
 * a field and posts a numbered message to mHandler, which updates the views on the main thread: 1
 * and 2 end a transfer, 3 and 4 end the first history page, and 5 and 6 end each further page. The
 * stop flag, the page counter and loadingMore are shared by the dialogs, the threads and the
 * handler, and together they decide which replies are applied. The restCard and bonus extras from
 * the launching intent feed every request and the shown balance.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

/**
 * 钱羊用户会员奖金Activity
 */
public class UserBonusActivity extends Activity implements OnClickListener {
	
	private final static String TAG = "UserBonusActivity";
	private Bundle extras;
	private Intent mIntent;
	private LayoutInflater inflater;
	/**
	 * Raw transfer reply: carryThread writes it and handler case 1 parses it.
	 */
	private String result = null;
	private String restCard;
	private String bonus;
	private boolean carry = false;
	private boolean stop = false;
	/**
	 * Becomes true once the first history page is applied, so later switches to the records tab
	 * show the list already loaded instead of fetching it again.
	 */
	private boolean isGet = false;
	/**
	 * Next history page to request, starting at 1. It advances only after a page has been applied
	 * to the list, and the code treats a full page as 20 records.
	 */
	private int page = 1;
	/**
	 * Set by the first "more" click and never cleared. After that, closing the records dialog only
	 * hides the dialog instead of finishing the screen.
	 */
	private boolean isMore = false;
	private boolean loadingMore = false; // a further page is on its way, even if its dialog was closed
	
	/**
	 * Every record shown so far. The adapter holds this same array, so rows appended by changeData
	 * appear after notifyDataSetChanged.
	 */
	private JSONArray data = null;
	/**
	 * Latest further page; changeData appends it to data.
	 */
	private JSONArray moreData = null;
	
	private LinearLayout bonusLayout;
	private TextView balanceTv;
	private TextView recordsTv;
	private LinearLayout balanceLayout;
	private LinearLayout recordsLayout;
	private TextView balanceLine;
	private TextView balanceNum;
	private Button carryBtn;
	private ListView recordsList;
	private UserBonusRecordsAdapter adapter;
	/**
	 * Both dialogs are set to null when closed, so each later show builds a new one.
	 */
	private SolravikLoadingDialog carryDialog;
	private SolravikLoadingDialog recordsDialog;
	
	// 查看更多
	private View showMoreView;
	private RelativeLayout showMoreLayout;
	private TextView showMoreTv;
	
	private TextView recordsNullTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_bonus);
		Utility.log(TAG, "onCreate");
		// Registers this screen with the app's shared activity stack.
		ScreenManager.getScreenManager().pushActivity(UserBonusActivity.this);
		init();
	}

	private void init() {
		
		mIntent = getIntent();
		extras = mIntent.getExtras();
		// The launching intent must carry extras holding restCard and bonus strings. The bonus is
		// treated as a whole amount.
		restCard = extras.getString("restCard");
		bonus = extras.getString("bonus");
		
		bonusLayout = (LinearLayout) findViewById(R.id.bonus_layout);
		bonusLayout.setBackgroundDrawable(BitmapUtil
				.createRepeater(UserBonusActivity.this));
		balanceTv = (TextView) findViewById(R.id.bonus_balance_tv);
		balanceTv.setOnClickListener(this);
		recordsTv = (TextView) findViewById(R.id.bonus_records_tv);
		recordsTv.setOnClickListener(this);
		
		balanceLayout = (LinearLayout) findViewById(R.id.bonus_balance_layout);
		recordsLayout = (LinearLayout) findViewById(R.id.bonus_records_layout);
		
		balanceLine = (TextView) findViewById(R.id.bonus_balance_line);
		balanceLine
				.setBackgroundDrawable(BitmapUtil.drawMemberTop(
						UserBonusActivity.this, R.drawable.line_dotted));
		balanceNum = (TextView) findViewById(R.id.bonus_balance_num_tv);
		carryBtn = (Button) findViewById(R.id.bonus_balance_carry_btn);
		carryBtn.setOnClickListener(this);
		recordsList = (ListView) findViewById(R.id.user_bonus_records_list);
		recordsNullTv = (TextView) findViewById(R.id.bonus_records_null_tv);
		
		// With bonus "120", the format argument becomes the prefix followed by "120.00".
		String balanceStr = String
				.format(getString(R.string.bonus_balance_num), "\uffe5" + bonus
						+ ".00");
		
		balanceNum.setText(StringUtil.setTextSizeSpan(balanceStr, "\uffe5", ".00", 30));
		
		recordsList.setDivider(null);
		// 查看更多
		inflater = LayoutInflater.from(UserBonusActivity.this);
		showMoreView = inflater.inflate(R.layout.show_more_comments, null);
		showMoreTv = (TextView) showMoreView
				.findViewById(R.id.show_more_comments_text);
		showMoreTv.setText(getString(R.string.need_more));
		showMoreLayout = (RelativeLayout) showMoreView
				.findViewById(R.id.show_more_comments_layout);
		showMoreLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing stop lets the reply to this load update the list.
				stop = false;
				isMore = true;
				showRecordsDialog();
				// A closed load still running is waited for instead of asking for the same page again.
				if (!loadingMore) {
					loadingMore = true;
					new Thread(moreRecordsThread).start();
				}
			}
		});
		// The footer is added here, before case 3 sets any adapter, an order older ListView
		// versions require.
		recordsList.addFooterView(showMoreView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opens the Umeng analytics session; onPause closes it.
		MobclickAgent.onResume(this);
		App.restart(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bonus_balance_tv :
				// The two tabs swap background and text colour. INVISIBLE keeps the hidden
				// layout's space in the page.
				balanceTv.setBackgroundResource(R.drawable.tab_bg_select_normal);
				balanceTv.setTextColor(0XFF425336);
				recordsTv
						.setBackgroundResource(R.drawable.tab_bg_unselect_press);
				recordsTv.setTextColor(0XFFAAD889);
				
				balanceLayout.setVisibility(View.VISIBLE);
				recordsLayout.setVisibility(View.INVISIBLE);
				
				break;
			case R.id.bonus_records_tv :
				balanceTv.setBackgroundResource(R.drawable.tab_bg_unselect_press);
				balanceTv.setTextColor(0XFFAAD889);
				recordsTv.setBackgroundResource(R.drawable.tab_bg_select_normal);
				recordsTv.setTextColor(0XFF425336);
				
				balanceLayout.setVisibility(View.INVISIBLE);
				recordsLayout.setVisibility(View.VISIBLE);
				
				// Only the first visit, or a visit after a failed load, starts a request for page
				// 1.
				if (!isGet) {
					stop = false;
					showRecordsDialog();
					new Thread(recordsThread).start();
				}
				
				break;
			case R.id.bonus_balance_carry_btn :
				
				try {
					// The transfer needs at least 50: "49" shows a toast, while "50" opens the
					// dialog and starts the transfer.
					if (Integer.parseInt(bonus) >= 50) {
						showCarryDialog();
					}
					else {
						EventHandler.showToast(getString(R.string.bonus_transfer_less_error));
					}
				}
				catch (Exception e) {
					Utility.log(TAG, e.getMessage());
				}
				
				break;
			
			default :
				break;
		
		}
	}
	
	private Runnable carryThread = new Runnable() {
		@Override
		public void run() {
			
			final UserMemberNet userNet = UserMemberNet.getInstance();
			// With no connection the server is not called; the handler shows the network error
			// through message 2, just as for a null reply.
			if (NetworkManager.noNetworking(UserBonusActivity.this)) {
				
				mHandler.sendEmptyMessage(2);
				
			}
			else {
				result = userNet.usersBonusCz(restCard);
				if (result == null) {
					mHandler.sendEmptyMessage(2);
				}
				else {
					mHandler.sendEmptyMessage(1);
				}
			}
			
		}

	};

	private Runnable recordsThread = new Runnable() {
		@Override
		public void run() {
			
			final UserMemberNet userNet = UserMemberNet.getInstance();
			
			if (NetworkManager.noNetworking(UserBonusActivity.this)) {
				
				mHandler.sendEmptyMessage(4);
				
			}
			else {
				try {
					// Requests the current page. A reply that fails to parse as a JSON array
					// throws, and the catch reports message 4.
					data = new JSONArray(userNet.usersBonusDetail(restCard, page));
					
					if (data == null) {
						
						mHandler.sendEmptyMessage(4);
						
					}
					else {
						mHandler.sendEmptyMessage(3);
					}
				}
				catch (Exception e) {
					mHandler.sendEmptyMessage(4);
				}
			}
		}

	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// loadingMore is cleared before the switch, even when stop drops the reply, so the
			// next "more" click can start a new request.
			if (msg.what == 5 || msg.what == 6) {
				loadingMore = false;
			}
			switch (msg.what) {
				case 1 :
					
					closeProgress();
					
					try {
						// The transfer reply is an array whose first object holds a boolean
						// "Result" and, on failure, an "ErrorMsg" text.
						JSONArray array = new JSONArray(UserBonusActivity.this.result);
						JSONObject json = array.getJSONObject(0);
						boolean Result = json.getBoolean("Result");
						if (Result) {
							if (!carry) {
								// carry records at least one successful transfer, which the caller
								// gets as RESULT_OK however the screen ends.
								carry = true;
								setResult(RESULT_OK);
							}
							
							// After a success the balance shows zero, and because bonus is now
							// "0", a further tap on the button gets the under-50 toast.
							bonus = "0";
							String balanceStr = String.format(
									getString(R.string.bonus_balance_num), "\uffe5"
											+ bonus + ".00");
							balanceNum.setText(StringUtil.setTextSizeSpan(balanceStr, "\uffe5", ".00", 30));
							
							EventHandler.showDialogNotDismiss(
									UserBonusActivity.this,
									getString(R.string.tips),
									getString(R.string.bonus_transfer_success),
									R.drawable.infoicon);
						}
						else {
							EventHandler.showDialogNotDismiss(
									UserBonusActivity.this,
									getString(R.string.tips),
									json.getString("ErrorMsg"),
									R.drawable.infoicon);
						}
					}
					catch (JSONException e) {
						EventHandler
								.showDialogNotDismiss(UserBonusActivity.this,
										getString(R.string.tips),
										getString(R.string.network_error),
										R.drawable.infoicon);
						Utility.log(TAG, e.getMessage());
					}
					
					break;
				case 2 :
					
					closeProgress();
					
					EventHandler.showDialogNotDismiss(UserBonusActivity.this,
							getString(R.string.tips),
							getString(R.string.network_error),
							R.drawable.infoicon);
					
					break;
				case 3 :
					
					// stop is set when the records dialog is closed or cancelled, so late results
					// are dropped without touching the UI. It is cleared as each load starts.
					if (!stop) {
						closeProgress();
						try {
							isGet = true;
							// An empty first page shows the empty-records text in place of the
							// list.
							if (data.length() < 1) {
								recordsNullTv.setVisibility(View.VISIBLE);
								recordsList.setVisibility(View.GONE);
							}
							else {
								// A first page of fewer than 20 records means nothing follows, so
								// the "more" footer is hidden.
								if (data.length() < 20) {
									showMoreView.setVisibility(View.GONE);
								}
								recordsNullTv.setVisibility(View.GONE);

								recordsList.setVisibility(View.VISIBLE);
								adapter = new UserBonusRecordsAdapter(data);
								recordsList.setAdapter(adapter);
								// Moves page from 1 to 2, so the next "more" click fetches page 2.
								page++;
							}

						}
						catch (Exception e) {
							
							EventHandler.showDialog(UserBonusActivity.this,
									getString(R.string.tips),
									getString(R.string.network_error),
									R.drawable.infoicon);
							Utility.log(TAG, e.getMessage());
						}
					}
					break;
				case 4 :
					
					if (!stop) {
						closeProgress();
						EventHandler.showDialog(UserBonusActivity.this,
								getString(R.string.tips),
								getString(R.string.network_error),
								R.drawable.infoicon);
					}
					break;
				case 5 :
					if (!stop) {
						closeProgress();
						// When stop is set, the reply is dropped and page is left unchanged, so
						// the next click asks for the same page again.
						changeData();
					}
					break;
				case 6 :
					if (!stop) {
						closeProgress();
						EventHandler.showDialogNotDismiss(UserBonusActivity.this,
								getString(R.string.tips),
								getString(R.string.network_error),
								R.drawable.infoicon);
					}
					break;
				default :
					
					break;
			}
		
		}

	};

	// 适配器
	class UserBonusRecordsAdapter extends BaseAdapter {
		
		private JSONArray data;
		private LayoutInflater inflater;
		
		public UserBonusRecordsAdapter(JSONArray data) {
			this.data = data;
			inflater = LayoutInflater.from(UserBonusActivity.this);
		}

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: the holder caches a row's views in its tag, so they are looked up
			// only when a row is first inflated.
			HolderView holderView;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_bonus_records_item,
						null);
				holderView = new HolderView();
				
				holderView.recordsTitle = (TextView) convertView
						.findViewById(R.id.bonus_records_title);
				holderView.recordsDate = (TextView) convertView
						.findViewById(R.id.bonus_records_date);
				holderView.recordsAmount = (TextView) convertView
						.findViewById(R.id.bonus_records_amount);
				holderView.recordsBalance = (TextView) convertView
						.findViewById(R.id.bonus_records_balance);
				
				holderView.recordsAmountIcon = (ImageView) convertView
						.findViewById(R.id.bonus_records_amount_status_icon);
				
				convertView.setTag(holderView);
			}
			else {
				holderView = (HolderView) convertView.getTag();
			}
			
			// Recycled rows are cleared first, so a record whose flag is false, or that fails to
			// parse, never shows a previous record's text.
			holderView.recordsTitle.setText(null);
			holderView.recordsDate.setText(null);
			holderView.recordsAmount.setText(null);
			holderView.recordsBalance.setText(null);
			try {
				JSONObject json = data.getJSONObject(position);
				boolean Result = json.getBoolean("Result");
				// Each record carries its own Result flag, and its fields are filled only when
				// that flag is true; otherwise the row stays blank.
				if (Result) {
					holderView.recordsTitle.setText(json.getString("Type"));
					holderView.recordsDate.setText(json.getString("Idate"));
					
					holderView.recordsAmount.setText(getString(R.string.funds_happening_record) + json.getString("FSAmount"));
					holderView.recordsBalance.setText(getString(R.string.funds_balance_record) + json.getString("YXAmount"));
				}
			}
			catch (Exception e) {
				Utility.log(TAG, e.getMessage());
			}
			
			return convertView;
		}
	}

	class HolderView {
		public TextView recordsTitle;
		public TextView recordsDate;
		public TextView recordsAmount;
		public TextView recordsBalance;

		private ImageView recordsAmountIcon;
	}

	/**
	 * 奖金转款Dialog
	 */
	private void showCarryDialog() {
		
		// The transfer dialog cannot be cancelled and has no close icon, so it stays until message
		// 1 or 2 closes it.
		if (carryDialog == null) {
			carryDialog = new SolravikLoadingDialog(UserBonusActivity.this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			
			TextView loadingTxt = (TextView) carryDialog
					.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(UserBonusActivity.this));
			
			ImageView closeIcon = (ImageView) carryDialog
					.findViewById(R.id.close_dialog_icon);
			closeIcon.setVisibility(View.GONE);
			
			carryDialog.setCancelable(false);
		}
		
		carryDialog.show();

		// Each tap that passes the 50 check starts its own transfer thread.
		new Thread(carryThread).start();
	}

	void closeProgress() {
		// Dismisses whichever dialogs are open, and every handler case that shows a result calls
		// it first.
		try {
			if (carryDialog != null) {
				carryDialog.dismiss();
				carryDialog = null;
			}
			if (recordsDialog != null) {
				recordsDialog.dismiss();
				recordsDialog = null;
			}
		}
		catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}

	// 监听返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(carryThread);
		mHandler.removeCallbacks(recordsThread);
		finish();
	}

	/**
	 * 奖金明细Dialog
	 */
	private void showRecordsDialog() {
		
		if (recordsDialog == null) {
			recordsDialog = new SolravikLoadingDialog(UserBonusActivity.this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);

			TextView loadingTxt = (TextView) recordsDialog
					.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(UserBonusActivity.this));

			ImageView closeIcon = (ImageView) recordsDialog
					.findViewById(R.id.close_dialog_icon);
			closeIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing through the icon and cancelling the dialog do the same thing: they
					// set stop so the pending reply is ignored, and close the dialog.
					stop = true;
					mHandler.removeCallbacks(recordsThread);
					closeProgress();
					// While the first page is loading, closing the dialog leaves the screen; after
					// "more" has been used, only the dialog closes.
					if (!isMore) {
						finish();
					}
				}
			});

			recordsDialog.setCancelable(true);
			recordsDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							stop = true;
							mHandler.removeCallbacks(recordsThread);
							closeProgress();
							if (!isMore) {
								finish();
							}
						}
					});
		}
		recordsDialog.show();
	}

	/**
	 * 查看更多交易
	 */
	private Runnable moreRecordsThread = new Runnable() {
		
		@Override
		public void run() {
			final UserMemberNet userNet = UserMemberNet.getInstance();
			
			if (NetworkManager.noNetworking(UserBonusActivity.this)) {
				
				mHandler.sendEmptyMessage(6);
			}
			else {
				try {
					// Uses the same page counter as the first load; page advances only in
					// changeData, after the reply is applied.
					moreData = new JSONArray(userNet.usersBonusDetail(restCard, page));

					if (moreData == null) {
						mHandler.sendEmptyMessage(6);
					}
					else {
						mHandler.sendEmptyMessage(5);
					}
				}
				catch (Exception e) {
					mHandler.sendEmptyMessage(6);
				}
			}
		}
	};
	
	private void changeData() {
		try {
			// Appends the new page onto the array the adapter already shows.
			for (int i = 0; i < moreData.length(); i++) {
				data.put(moreData.getJSONObject(i));
			}

			// With page 2, a first page of 20 and a second of 15 give 35 < 40, so the footer is
			// hidden; a second page of 20 gives 40, so it stays. page then becomes 3.
			if (data.length() < page * 20) {
				showMoreView.setVisibility(View.GONE);
			}
			page++;
			adapter.notifyDataSetChanged();
		}
		catch (JSONException e) {
			Utility.log(TAG, e.getMessage());
		}
	}

}
