/*
 * Shows a member's orders in a paged list and lets the user load further pages or filter them by
 * status. Each fetch runs a Runnable on a new thread. The Runnable calls
 * UserMemberNet.getOrderInfo with restcard, status and pageIndex, then posts a code to mHandler,
 * which updates the views on the main thread: 1 and 2 for the first load, 3 and 4 for load more,
 * and 5 and 6 for a filter. The fields data, pageIndex and status are shared between the workers
 * and the handler. A loading dialog is open during each fetch, and closing it sets stop so that
 * the handler drops the result.
 */
package com.solravik.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
 * 用户订单列表
 */
public class UserOrdersActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "UserOrdersActivity";

	private ListView userOrderList; // 订单列表
	private Intent mIntent = null;
	/**
	 * Read from the "restCard" extra and passed unchanged to every getOrderInfo call.
	 */
	private String restcard = "";

	private LinearLayout userOrdersLayout; // 布局
	private TextView userOrderNullTv;

	private SolravikLoadingDialog loadingDialog;
	/**
	 * Set true when the loading dialog is closed or cancelled, and reset to false before each new
	 * fetch. While it is true, the handler ignores codes 1 to 4 and only rolls back the filter
	 * state for codes 5 and 6.
	 */
	private boolean stop = false; // 判断是否需要停止

	/**
	 * This is the same JSONArray object the adapter holds, so rows appended in case 3 appear after
	 * notifyDataSetChanged. It is replaced by getOrders on the first load and by the handler after
	 * a filter.
	 */
	private JSONArray data = null;
	/**
	 * Holds one page from getMoreOrders; case 3 copies its rows into data.
	 */
	private JSONArray moreData = null;

	private UserOrderAdapter adapter; // 订单列表适配器
	/**
	 * Set true on the first filter choice and never reset. Together with isMore, it decides
	 * whether closing the loading dialog finishes the activity.
	 */
	private boolean screen = false;

	private LayoutInflater inflater;
	private View showMoreView; // 加载更多页
	private TextView showMoreTv; // 显示更多文字
	private RelativeLayout showMoreLayout; // 点击显示更多

	/**
	 * Page number of the next request. It starts at 1 and becomes 2 after a non-empty first load.
	 * It then grows by one after each successful load more, and a filter sets it back to 1.
	 */
	private int pageIndex = 1;
	/**
	 * Copy of pageIndex taken just before a filter, so that codes 5 and 6 can restore it.
	 */
	private int currentPage = 1; // 当前页
	private int status = 0; // 筛选状态
	/**
	 * Copy of status taken before a filter changes it, restored on the same paths as currentPage.
	 */
	private int currentStatus = 0; // 筛选前的状态

	private Button ordersScreenBtn; // 筛选按钮

	/**
	 * Set true on the first "show more" tap and never reset.
	 */
	private boolean isMore = false;

	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_orders);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		App.restart(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化
	 */
	private void init() {
		mIntent = getIntent();
		restcard = mIntent.getStringExtra("restCard");

		userOrdersLayout = (LinearLayout) findViewById(R.id.user_orders_layout);
		userOrdersLayout.setBackgroundDrawable(BitmapUtil
				.createRepeater(UserOrdersActivity.this));

		userOrderList = (ListView) findViewById(R.id.user_orders_list);
		userOrderList.setDivider(null);

		userOrderNullTv = (TextView) findViewById(R.id.user_orders_null_tv);

		ordersScreenBtn = (Button) findViewById(R.id.orders_screen_btn);
		ordersScreenBtn.setOnClickListener(this);

		// The row is read straight from the data field by position, because the adapter's getItem
		// returns null. A position past the end of data throws; the exception is caught and only
		// logged.
		userOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					Intent intent = new Intent(UserOrdersActivity.this,
							OrderDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putString("data", data.getJSONObject(position)
							.toString());
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					Utility.log(TAG, e.getMessage());
				}
			}
		});

		inflater = LayoutInflater.from(this);
		showMoreView = inflater.inflate(R.layout.show_more_comments, null);
		showMoreTv = (TextView) showMoreView
				.findViewById(R.id.show_more_comments_text);
		showMoreTv.setText(getString(R.string.need_more));
		showMoreLayout = (RelativeLayout) showMoreView
				.findViewById(R.id.show_more_comments_layout);
		// A tap clears stop so that the result is not dropped, marks isMore, and requests page
		// pageIndex with the current status.
		showMoreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop = false;
				isMore = true;
				showProgress();
				new Thread(getMoreOrders).start();
			}
		});
		// The footer is added before any setAdapter call, which older Android versions require.
		userOrderList.addFooterView(showMoreView);

		showProgress();
		new Thread(getOrders).start(); // 获取订单列表
	}

	/**
	 * Builds a fresh dialog on each call and overwrites loadingDialog. Both the close icon and
	 * cancelling set stop and then finish the activity, unless isMore and screen are both true,
	 * that is, once the user has used load more and a filter at least once.
	 */
	private void showProgress() {
		loadingDialog = new SolravikLoadingDialog(this,
				R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		TextView loadingTxt = (TextView) loadingDialog
				.findViewById(R.id.load_info_text);
		loadingTxt.setText(StringUtil.getShowText(UserOrdersActivity.this));
		ImageView closeIcon = (ImageView) loadingDialog
				.findViewById(R.id.close_dialog_icon);
		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop = true;
				closeProgress();
				if (isMore && screen) {
					// 加载更多和筛选时，关闭对话框，不做其他处理
				} else {
					//否则退出
					finish();
				}
			}
		});
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stop = true;
				if (isMore && screen) {
					// 加载更多和筛选时，关闭对话框，不做其他处理
				} else {
					//否则退出
					finish();
				}

			}
		});
		loadingDialog.show();
	}

	/**
	 * Setting the field to null makes a second call do nothing. The catch covers a dismiss that
	 * fails once the window is gone.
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

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!stop) {
				switch (msg.what) {
				case 1: // 获取订单成功
					closeProgress();
					try {
						// A page of fewer than 20 rows means there is no further page, so the
						// footer is hidden. For example, 12 rows hides it, while 20 rows keeps it.
						if (data.length() < 20) {
							showMoreLayout.setVisibility(View.GONE); // 隐藏显示更多
						}
						if (data.length() < 1) {
							userOrderNullTv.setVisibility(View.VISIBLE);
							userOrderList.setVisibility(View.GONE);
						} else {
							userOrderNullTv.setVisibility(View.GONE);
							userOrderList.setVisibility(View.VISIBLE);
							// pageIndex advances only when rows came back, so the next load more
							// asks for page 2.
							pageIndex++;
							adapter = new UserOrderAdapter(data);
							userOrderList.setAdapter(adapter);
						}
					} catch (Exception e) {
						EventHandler.showDialog(UserOrdersActivity.this,
								getString(R.string.tips),
								getString(R.string.network_error),
								R.drawable.infoicon);
						Utility.log(TAG, e.getMessage());
					}
					break;
				case 2: // 获取订单数据出错
					closeProgress();
					EventHandler.showDialog(UserOrdersActivity.this,
							getString(R.string.tips),
							getString(R.string.network_error),
							R.drawable.infoicon);
					break;
				case 3: // 更新订单列表
					closeProgress();
					try {
						// 将moreData中的值添加到data中
						for (int i = 0; i < moreData.length(); i++) {
							data.put(moreData.getJSONObject(i));
						}

						// 判断是否显示加载更多
						if (data.length() < (pageIndex * 20)) {
							// Example: after the first page, pageIndex is 2. A load more that
							// returns 15 rows makes 35, which is below 40, so the footer hides.
							// One that returns 20 rows makes 40 and keeps it. In both cases
							// pageIndex then becomes 3.
							showMoreView.setVisibility(View.GONE);
						}
						pageIndex++;
						// The adapter holds the same array that rows were just put into, so a
						// refresh is enough.
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						Utility.log(TAG, e.getMessage());
					}
					break;
				case 4:
					closeProgress();
					EventHandler.showDialogNotDismiss(UserOrdersActivity.this,
							getString(R.string.tips),
							getString(R.string.network_error),
							R.drawable.infoicon);
					break;
				case 5:
					closeProgress();
					try {
						// Rows arrive in msg.obj rather than through a field, so data changes on
						// the main thread only.
						data = (JSONArray) msg.obj;
						if (data.length() < 20) {
							showMoreLayout.setVisibility(View.GONE); // 隐藏显示更多
						}
						if (data.length() < 1) {
							userOrderNullTv.setVisibility(View.VISIBLE);
							userOrderList.setVisibility(View.GONE);
						} else {
							userOrderNullTv.setVisibility(View.GONE);
							userOrderList.setVisibility(View.VISIBLE);
							pageIndex++;
							adapter = new UserOrderAdapter(data);
							userOrderList.setAdapter(adapter);
						}
					} catch (Exception e) {
						EventHandler.showDialogNotDismiss(
								UserOrdersActivity.this,
								getString(R.string.tips),
								getString(R.string.network_error),
								R.drawable.infoicon);
						// The filter failed, so pageIndex and status go back to those saved in
						// currentPage and currentStatus before the filter reset them.
						pageIndex = currentPage;
						status = currentStatus;
						Utility.log(TAG, e.getMessage());
					}
					break;
				case 6:
					closeProgress();
					// Nothing was loaded, so the list on screen keeps the page and status it had
					// before the filter.
					pageIndex = currentPage;
					status = currentStatus;
					EventHandler.showDialogNotDismiss(UserOrdersActivity.this,
							getString(R.string.tips),
							getString(R.string.network_error),
							R.drawable.infoicon);
					break;

				}
			} else if (msg.what == 5 || msg.what == 6) {
				// A filter whose dialog was closed is dropped like a failed one: the list shown
				// keeps its page and status.
				pageIndex = currentPage;
				status = currentStatus;
			} // end stop
		}
	};

	/**
	 * Writes data from the worker thread before posting 1. With no network it posts 2 without a
	 * request, and any exception, including a JSON parse error, also posts 2.
	 */
	private Runnable getOrders = new Runnable() {
		public void run() {
			UserMemberNet userNet = UserMemberNet.getInstance();
			if (NetworkManager.noNetworking(UserOrdersActivity.this)) {
				mHandler.sendEmptyMessage(2);
			} else {
				try {
					data = new JSONArray(userNet.getOrderInfo(restcard, status,
							pageIndex));
					if (data == null) {
						mHandler.sendEmptyMessage(2);
					} else {
						mHandler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(2);
				}
			}
		}
	};

	/**
	 * On failure, code 4 leaves data and pageIndex as they were, so another tap asks for the same
	 * page again.
	 */
	private Runnable getMoreOrders = new Runnable() { //获取更多订单信息
		public void run() {
			UserMemberNet userNet = UserMemberNet.getInstance();
			if (NetworkManager.noNetworking(UserOrdersActivity.this)) {
				mHandler.sendEmptyMessage(4);
			} else {
				try {
					moreData = new JSONArray(userNet.getOrderInfo(restcard,
							status, pageIndex));
					if (moreData == null) {
						mHandler.sendEmptyMessage(4);
					} else {
						mHandler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(4);
				}
			}
		}

	};

	/**
	 * Fetches the first page of the chosen status; code 5 carries it to the handler, which
	 * replaces data with it, and code 6 reports a failure.
	 */
	private Runnable getScreenOrders = new Runnable() { //筛选
		// Unlike getOrders, this keeps the parsed page in a local variable, so an ongoing list is
		// not touched until the handler accepts it.
		public void run() {
			UserMemberNet userNet = UserMemberNet.getInstance();
			if (NetworkManager.noNetworking(UserOrdersActivity.this)) {
				mHandler.sendEmptyMessage(6);
			} else {
				try {
					JSONArray rows = new JSONArray(userNet.getOrderInfo(restcard, status,
							pageIndex));
					if (rows == null) {
						mHandler.sendEmptyMessage(6);
					} else {
						mHandler.obtainMessage(5, rows).sendToTarget();
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(6);
				}
			}
		}
	};

	/**
	 * Back finishes the activity at once and consumes the key. Any other key goes to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Caches the four TextViews of a row and is stored as the view's tag, so recycled rows skip
	 * findViewById.
	 */
	class HolderView {
		public TextView hotelName; // 酒店名称
		public TextView orderNum; // 订单编号
		public TextView orderPrice; // 订单金额
		private TextView orderState; // 订单状态
	}

	/**
	 * Keeps its own reference to the array it was built with; getCount and getView read only that
	 * array.
	 */
	class UserOrderAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private JSONArray data;

		public UserOrderAdapter(JSONArray data) {
			this.data = data;
			inflater = LayoutInflater.from(UserOrdersActivity.this);
		}

		public int getCount() {
			return data.length();
		}

		/**
		 * The click listener reads rows from data directly, so neither getItem nor getItemId is
		 * used to find an order.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_orders_item, null);
				holder = new HolderView();
				holder.hotelName = (TextView) convertView
						.findViewById(R.id.hotel_name);
				holder.orderNum = (TextView) convertView
						.findViewById(R.id.order_num);
				holder.orderPrice = (TextView) convertView
						.findViewById(R.id.order_price);
				holder.orderState = (TextView) convertView
						.findViewById(R.id.order_state);
				convertView.setTag(holder);
			} else {
				holder = (HolderView) convertView.getTag();
			}

			// A recycled convertView still shows another row's text and badge. Clearing them first
			// keeps a row whose Result is false, or whose JSON fails, from showing stale values.
			holder.hotelName.setText(null);
			holder.orderNum.setText(null);
			holder.orderPrice.setText(null);
			holder.orderState.setText(null);
			holder.orderState.setBackgroundResource(0);
			try {
				JSONObject order = data.getJSONObject(position);
				// Rows whose Result is false are left blank.
				boolean result = order.getBoolean("Result");
				if (result) {
					holder.hotelName.setText(order.getString("HotelName"));
					holder.orderNum.setText(getString(R.string.order_head)
							+ order.getString("Orderid"));
					holder.orderPrice.setText("\uffe5" + order.getString("Ddprice"));

					// Both fields must be present and numeric; a missing key throws, leaving the
					// name, number and price already set and the state blank.
					int status = order.getInt("Status");
					int procStatus = order.getInt("ProcStatus");
					// With Status 1, a ProcStatus of 1, 2, 4, 5, 6 or 36 shows confirmed, and any
					// other value, such as 3, shows to_confirm. Status 0 or 2 shows forpayment,
					// and any other Status, such as -1, shows cancelled.
					if (status == 1) {
						switch (procStatus) {
						case 1:
						case 4:
						case 5:
						case 6:
						case 36:
						case 2:
							holder.orderState.setText(getString(R.string.confirmed));
							holder.orderState
									.setBackgroundResource(R.drawable.iconbg_state_processed);
							break;
						default:
							holder.orderState.setText(getString(R.string.to_confirm));
							holder.orderState
									.setBackgroundResource(R.drawable.iconbg_state_wait);
						}
					} else if (status == 0 || status == 2) {
						holder.orderState.setText(getString(R.string.forpayment));
						holder.orderState
								.setBackgroundResource(R.drawable.iconbg_state_waitpay);
					} else {
						holder.orderState.setText(getString(R.string.cancelled));
						holder.orderState
								.setBackgroundResource(R.drawable.iconbg_state_disable);
					}
				}
			} catch (Exception e) {
				// Only logged; the row stays as far as it was filled.
				Utility.log(TAG, e.getMessage());
			}

			return convertView;
		}

	}

	/**
	 * Only the filter button is handled. Its dialog maps item 0 to status 0, item 1 to 4, item 2
	 * to 5, item 3 to 2 and item 4 to -1. Each choice then restarts from page 1.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.orders_screen_btn:
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.screen))
					.setItems(getResources().getStringArray(R.array.orders_screen_item),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									screen = true;
									stop = false;
									// Taken before the switch below overwrites status.
									currentStatus = status;
									// An earlier short list may have hidden it. After the filtered
									// page arrives, case 5 hides it again if that page has fewer
									// than 20 rows.
									showMoreLayout.setVisibility(View.VISIBLE);   // 显示显示更多
									switch (which) {
									case 0:
										status = 0;
										// This saves the current page (and currentStatus the status)
										// so that case 5 or 6 can restore them if the filtered
										// request fails.
										currentPage = pageIndex;
										pageIndex = 1;
										showProgress();
										new Thread(getScreenOrders).start();
										break;
									case 1:
										status = 4;
										currentPage = pageIndex;
										pageIndex = 1;
										showProgress();
										new Thread(getScreenOrders).start();
										break;
									case 2:
										status = 5;
										currentPage = pageIndex;
										pageIndex = 1;
										showProgress();
										new Thread(getScreenOrders).start();
										break;
									case 3:
										status = 2;
										currentPage = pageIndex;
										pageIndex = 1;
										showProgress();
										new Thread(getScreenOrders).start();
										break;
									case 4:
										status = -1;
										currentPage = pageIndex;
										pageIndex = 1;
										showProgress();
										new Thread(getScreenOrders).start();
										break;
									}
								}
							}).show();
			break;
		}
	}

}
