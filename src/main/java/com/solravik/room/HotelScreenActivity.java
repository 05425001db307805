/*
 * A filter screen that lets the user choose one area of a city and one hotel category. It returns
 * the choices to its caller as the extras "areaId" and "class" under result code 2. The categories
 * are a fixed list built from string resources. The areas are fetched on a worker thread through
 * HotelInquiresNet.getCityAreas for the "cityid" extra. The worker reports to mHandler with code 1
 * (no network or null result), 2 (empty result) or 3 (success). A loading dialog is opened in init
 * and closed by the handler. Closing or cancelling the dialog sets stop and finishes the screen.
 * Each list uses ScreenAdapter, which keeps exactly one row checked, with the first row as the
 * default.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravik.App;
import com.solravik.net.HotelInquiresNet;
import com.solravik.ui.SolravikLoadingDialog;
import com.solravik.util.BitmapUtil;
import com.solravik.util.EventHandler;
import com.solravik.util.NetworkManager;
import com.solravik.util.ScreenManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 筛选页面
 */
public class HotelScreenActivity extends Activity {
	private static final String TAG = "HotelScreenActivity";
	/**
	 * Result code passed to setResult; the caller has to check for this value.
	 */
	private static final int SCREEN_CHOOSE_CODE = 2;
	/**
	 * Set once the loading dialog is closed or cancelled, or the screen is destroyed; the handler then
	 * ignores late results.
	 */
	private boolean stop = false;
	private SolravikLoadingDialog loadingDialog;
	private HotelInquiresNet net;

	private Intent mIntent;
	private Bundle extras;
	private String cityId;

	private ListView hotelAreaList;
	private ListView hotelClassList;
	private TextView areaTv;
	private TextView classTv;
	private Button sureBtn;
	private Button resetBtn;
	private RelativeLayout hotelScreenLayout;
	private ScreenAdapter areaAdapter;
	private ScreenAdapter classAdapter;
	/**
	 * Runs parallel to areaList: row i of the area list has id areaId.get(i), and row 0, "all
	 * areas", has id 0.
	 */
	private List<Integer> areaId;

	/**
	 * Written by the worker thread before it sends code 3, and read on the main thread only when
	 * the handler processes that code.
	 */
	private JSONArray data;
	/**
	 * 0 means no area filter and an empty class means no category filter; both are also the reset
	 * values.
	 */
	private int areaid = 0;
	private String hotelclass = "";

	/**
	 * Visibility toggles for the two lists; both start visible, matching the lists' initial state.
	 */
	private boolean showArea = true;
	private boolean showClass = true;
	
	private ArrayList<String> areaList = new ArrayList<String>();
	private ArrayList<String> classList = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_screen);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);

		hotelScreenLayout = (RelativeLayout) findViewById(R.id.hotel_screen_layout);
		hotelScreenLayout.setBackgroundDrawable(BitmapUtil
				.createRepeater(this));

		init();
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
	};

	private void init() {
		// The dialog is opened before the worker thread starts, so it is showing for the whole
		// fetch.
		showProgress();
		mIntent = getIntent();
		extras = mIntent.getExtras();
		// Requires extras to be present; the same bundle is later filled with the result.
		cityId = extras.getString("cityid");

		hotelAreaList = (ListView) findViewById(R.id.hotel_screen_area_list);
		hotelAreaList.setDivider(null);
		hotelAreaList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {

				areaAdapter.setCheck(index);
				// The area adapter and areaId are created together in handler case 3, so rows can
				// only be clicked after both exist.
				areaid = areaId.get(index);

			}
		});

		hotelClassList = (ListView) findViewById(R.id.hotel_screen_class_list);
		hotelClassList.setDivider(null);
		initClassMap();
		classAdapter = new ScreenAdapter(classList);
		hotelClassList.setAdapter(classAdapter);

		hotelClassList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				classAdapter.setCheck(index);
				// Row indexes follow the order of initClassMap: row 0 (all) gives "", and rows 1
				// to 4 give "2", "3", "9" and "5". Reordering that list requires changing this
				// switch.
				switch (index) {
				case 0:
					hotelclass = "";
					break;
				case 1:
					hotelclass = "2";
					break;
				case 2:
					hotelclass = "3";
					break;
				case 3:
					hotelclass = "9";
					break;
				case 4:
					hotelclass = "5";
					break;
				default:
					break;
				}
			}

		});

		sureBtn = (Button) findViewById(R.id.screen_sure);
		resetBtn = (Button) findViewById(R.id.screen_reset);

		sureBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The results are written into the bundle that came with the launching intent, so
				// the caller also gets back its original extras such as cityid.
				extras.putInt("areaId", areaid);
				extras.putString("class", hotelclass);
				mIntent.putExtras(extras);
				setResult(SCREEN_CHOOSE_CODE, mIntent);
				finish();
			}
		});

		resetBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reset restores the default values and checked rows but leaves list visibility
				// unchanged.
				areaid = 0;
				hotelclass = "";
				// the area list is only filled once the areas have loaded
				if (areaAdapter != null) {
					areaAdapter.setDefaultCheck();
				}
				classAdapter.setDefaultCheck();
			}
		});

		areaTv = (TextView) findViewById(R.id.screen_area_tv);
		areaTv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (showArea) {
					showArea = false;
					hotelAreaList.setVisibility(View.GONE);
				} else {
					showArea = true;
					hotelAreaList.setVisibility(View.VISIBLE);
				}
			}
		});

		classTv = (TextView) findViewById(R.id.screen_class_tv);
		classTv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (showClass) {
					showClass = false;
					hotelClassList.setVisibility(View.GONE);
				} else {
					showClass = true;
					hotelClassList.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The anonymous subclass adds nothing, so the thread simply runs getCityAreas.
		Thread thread = new Thread(getCityAreas) {
		};
		thread.start();
	}

	private void initClassMap() {
		classList.add(getString(R.string.all_screen));
		classList.add(getString(R.string.economic_hotel));
		classList.add(getString(R.string.inn_hotel));
		classList.add(getString(R.string.youth_hostel));
		classList.add(getString(R.string.hotel_apartment));
	}

	private void showProgress() {
		// The service is obtained here so that it exists before the worker thread that uses it
		// starts.
		if (net == null) {
			net = HotelInquiresNet.getInstance();
		}
		loadingDialog = new SolravikLoadingDialog(this,
				R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		TextView loadingTxt = (TextView) loadingDialog
				.findViewById(R.id.load_info_text);
		loadingTxt.setText(StringUtil.getShowText(this));
		ImageView closeIcon = (ImageView) loadingDialog
				.findViewById(R.id.close_dialog_icon);
		closeIcon.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				stop = true;
				finish();
			}
		});
		// A cancelable dialog lets the back key cancel it, which leads to onCancel, setting stop
		// and finishing.
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				stop = true;
				finish();
			}
		});
		loadingDialog.show();
	}

	/**
	 * Clearing the field makes repeat calls do nothing. Any exception from dismiss is logged
	 * rather than thrown.
	 */
	private void closeProgress() {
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
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			// After stop is set, late results from the worker are dropped without touching the UI.
			if (!stop) {
				switch (msg.what) {
				case 1:
					closeProgress();
					EventHandler
							.showDialog(HotelScreenActivity.this,
									getString(R.string.tips),
									getString(R.string.network_error),
									R.drawable.infoicon);
					break;
				case 2:
					closeProgress();
					EventHandler.showDialog(HotelScreenActivity.this, getString(R.string.tips),
							getString(R.string.screen_is_null), R.drawable.infoicon);
					break;
				case 3:
					closeProgress();
					try {
						// Example: data [{"Id":12,"AreaName":"A"}] gives areaList ["all
						// areas","A"] and areaId [0,12]. A JSONException partway through is
						// logged, and no adapter is attached in that case.
						areaId = new ArrayList<Integer>();
						areaList.add(getString(R.string.all_areas));
						areaId.add(0);
						for (int i = 0; i < data.length(); i++) {
							areaList.add(data.getJSONObject(i)
									.getString("AreaName"));
							areaId.add(data.getJSONObject(i).getInt("Id"));
						}
						areaAdapter = new ScreenAdapter(areaList);
						hotelAreaList.setAdapter(areaAdapter);
					} catch (JSONException e) {
						Utility.log(TAG, e.getMessage());
					}
					break;
				default:
					break;
				}
			}
		}

	};

	private Runnable getCityAreas = new Runnable() {

		public void run() {
			try {
				// Any exception thrown here, including one from the network call, is only logged.
				if (NetworkManager.noNetworking(HotelScreenActivity.this)) {
					mHandler.sendEmptyMessage(1);
				} else {
					data = net.getCityAreas(cityId);
					if (data == null) {
						mHandler.sendEmptyMessage(1);
					} else if (data.length() == 0) {
						mHandler.sendEmptyMessage(2);
					} else {
						mHandler.sendEmptyMessage(3);
					}
				}
			} catch (Exception e) {
				Utility.log(TAG, e.getMessage());
			}
		}
	};

	class ScreenAdapter extends BaseAdapter {

		class HolderView {
			TextView checkValue;
			ImageView checkView;
		}

		private ArrayList<String> data;
		private ArrayList<Boolean> _states;
		private LayoutInflater inflater;

		public ScreenAdapter(ArrayList<String> items) {
			data = items;
			inflater = LayoutInflater.from(HotelScreenActivity.this);
			// 利用data，初始化是否选中的数组
			if (data != null) {
				// One flag per row, aligned by index with the data; only row 0 starts checked.
				_states = new ArrayList<Boolean>(data.size());
				// 初始化数据
				for (int i = 0; i < data.size(); i++) {
					if (i == 0) {
						_states.add(i, true);
					} else {
						_states.add(i, false);
					}
				}
			} else {
				_states = new ArrayList<Boolean>();
			}
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {

			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			HolderView holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.screen_area_item, null);
				holder = new HolderView();
				holder.checkValue = (TextView) convertView
						.findViewById(R.id.screen_value_item);
				holder.checkView = (ImageView) convertView
						.findViewById(R.id.screen_check_item);
				convertView.setTag(holder);

			} else {
				holder = (HolderView) convertView.getTag();
			}

			String value = data.get(position);
			holder.checkValue.setText(value);

			// The radio icon is chosen on every bind, so a reused row never keeps another row's
			// checked state.
			holder.checkView
					.setImageResource(getCheck(position) ? R.drawable.action_radio_checked
							: R.drawable.action_radio_normal);

			return convertView;
		}

		public Boolean getCheck(int position) {
			return _states.get(position);
		}

		/**
		 * Leaves exactly the given row checked: setCheck(2) on five rows gives
		 * [false,false,true,false,false]. A position outside the list leaves every row unchecked.
		 */
		public void setCheck(int position) {
			for (int i = 0; i < _states.size(); i++) {
				if (i == position) {
					_states.set(i, true);
				} else {
					_states.set(i, false);
				}
			}
			this.notifyDataSetChanged();
		}

		public void setDefaultCheck() {
			// 设置默认选中项
			for (int i = 0; i < _states.size(); i++) {
				if (i == 0) {
					_states.set(i, true);
				} else {
					_states.set(i, false);
				}
			}
			this.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stop makes the handler ignore any result still on its way, and closeProgress dismisses a
		// dialog that is still showing when the screen goes away.
		mHandler.removeCallbacks(getCityAreas);
		stop = true;
		closeProgress();
	}
}
