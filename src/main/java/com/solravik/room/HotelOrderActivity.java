/*
 * Builds a room booking from the launch extras and App's shared state, checks the guest fields,
 * and sends the prepay request off the main thread. init parses the room and hotel JSON, works out
 * the nights and total price, and fills the form. onClick validates the name and phone before
 * starting submitOrder on a new thread. That thread stores the reply in result and posts a message
 * to mHandler, which runs on the main thread and shows the outcome unless the stop flag says the
 * loading dialog was closed meanwhile.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.App;
import com.solravik.net.WeixinPayNet;
import com.solravik.ui.SolravikLoadingDialog;
import com.solravik.util.BitmapUtil;
import com.solravik.util.EventHandler;
import com.solravik.util.NetworkManager;
import com.solravik.util.ScreenManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order form for one room (extras "hotelroom", "hoteldata", "address"): the stay from App, the
 * total price, the latest check-in time (ModifyBookingInfoActivity), the guest's name, phone and
 * gender. Logged out, the head row leads to LoginActivity with the same extras. Submitting sends the
 * prepay request; the order then awaits payment on the server. No payment is made here.
 */
public class HotelOrderActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "HotelOrderActivity";
	/**
	 * Request code for the latest check-in chooser. onActivityResult accepts a reply only when
	 * this code comes back paired with CHOOSE_TIME_BACK.
	 */
	private static final int CHOOSE_TIME = 1;
	// ModifyBookingInfoActivity answers with this code instead of RESULT_OK
	private static final int CHOOSE_TIME_BACK = 2;

	private TextView latestTimeTv;
	private EditText peopleNameEt;
	private EditText peoplePhoneEt;
	private ImageView femaleRadio;
	private ImageView manRadio;
	private SolravikLoadingDialog loadingDialog;

	private JSONObject hotelRoom;
	private JSONObject hotelData;
	/**
	 * Price times nights, computed once in init. It is shown on the form and passed twice in the
	 * prepay request.
	 */
	private int totalPrice = 0;
	private String latestTime = ""; // the item text of check_in_time_item
	private String gender = "M";
	private String userName = "";
	private String userPhone = "";
	/**
	 * The worker thread writes this before posting message 2, and the handler reads it on the main
	 * thread.
	 */
	private String result = null;
	/**
	 * Set when the user closes or cancels the loading dialog, so the handler drops a reply that
	 * arrives later. Each submit run clears it.
	 */
	private boolean stop = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_order);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		init();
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

	private void init() {
		LinearLayout orderLayout = (LinearLayout) findViewById(R.id.hotel_order_layout);
		orderLayout.setBackgroundDrawable(BitmapUtil.createRepeater(this));
		latestTimeTv = (TextView) findViewById(R.id.latest_time);
		peopleNameEt = (EditText) findViewById(R.id.check_in_people_name);
		peoplePhoneEt = (EditText) findViewById(R.id.check_in_people_phone);
		femaleRadio = (ImageView) findViewById(R.id.female_radio);
		manRadio = (ImageView) findViewById(R.id.man_radio);
		TextView loginTv = (TextView) findViewById(R.id.hotel_order_head);
		int[] clickable = { R.id.change_latest_time_layout, R.id.female_radio, R.id.man_radio,
				R.id.hotel_order_submit_order_layout, R.id.hotel_order_head };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(this);
		}

		Bundle extras = getIntent().getExtras();
		// The nights come from App's shared dates, not from the extras, so the form reflects
		// whatever stay the search screen last set.
		int nights = nights(App.checkInDate, App.departureDate);
		try {
			hotelRoom = new JSONObject(extras.getString("hotelroom"));
			hotelData = new JSONObject(extras.getString("hoteldata"));
			((TextView) findViewById(R.id.book_hotel_name)).setText(hotelData.getString("Hotelname"));
			((TextView) findViewById(R.id.book_hotel_room)).setText(hotelRoom.getString("RoomName"));
			// For example, a DalPrice of 198 over 2 nights gives 396. A missing key or a
			// non-integer price jumps to the catch, which leaves totalPrice at 0 and any later
			// field in this block unset.
			totalPrice = Integer.parseInt(hotelRoom.getString("DalPrice")) * nights;
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
		((TextView) findViewById(R.id.book_hotel_date)).setText(getString(R.string.check_in_and_departure_time,
				App.checkInDate, App.departureDate));
		((TextView) findViewById(R.id.book_hotel_room_nights)).setText(getString(R.string.room_nights, nights));
		((TextView) findViewById(R.id.hotel_order_price)).setText("\uffe5" + totalPrice);

		// The first item of check_in_time_item is the latest check-in time until the chooser
		// returns another.
		latestTime = getResources().getStringArray(R.array.check_in_time_item)[0];
		latestTimeTv.setText(latestTime);
		setGender("M");
		// A member books with the account's phone; anyone else may log in first.
		if (App.isLogin) {
			peoplePhoneEt.setText(App.userAccount);
			loginTv.setVisibility(View.GONE);
		} else {
			loginTv.setText(getString(R.string.login_can_enjoy_preferential));
			loginTv.setVisibility(View.VISIBLE);
		}
	}

	/** Nights between two "yyyy-MM-dd" dates; 0 when they cannot be read. */
	private static int nights(String checkIn, String departure) {
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			// Rounding absorbs a daylight-saving shift: a 23-hour gap is 0.958 days and still
			// counts as 1 night. A departure before check-in gives a negative count.
			return (int) Math.round((df.parse(departure).getTime() - df.parse(checkIn).getTime()) / 86400000.0);
		} catch (Exception e) {
			return 0;
		}
	}

	private void setGender(String g) {
		gender = g;
		// Only the radio matching g shows as checked. Any value other than F or M unchecks both,
		// but is still stored as gender.
		femaleRadio.setImageResource(g.equals("F") ? R.drawable.action_radio_checked : R.drawable.action_radio_normal);
		manRadio.setImageResource(g.equals("M") ? R.drawable.action_radio_checked : R.drawable.action_radio_normal);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hotel_order_head:
			// LoginActivity opens a fresh order form itself, logged in or as a non-member.
			Intent login = new Intent(this, LoginActivity.class);
			login.putExtras(getIntent().getExtras());
			startActivity(login);
			// Finishing removes this form, so going back from the login screen does not return to
			// the logged-out copy.
			finish();
			break;
		case R.id.change_latest_time_layout:
			startActivityForResult(new Intent(this, ModifyBookingInfoActivity.class), CHOOSE_TIME);
			break;
		case R.id.female_radio:
			setGender("F");
			break;
		case R.id.man_radio:
			setGender("M");
			break;
		case R.id.hotel_order_submit_order_layout:
			userName = peopleNameEt.getText().toString().trim();
			userPhone = peoplePhoneEt.getText().toString().trim();
			// The checks run in order and stop at the first failure, so only one toast shows. The
			// phone format test runs only on a non-empty number.
			if (userName.equals("")) {
				EventHandler.showToast(getString(R.string.people_name_is_null));
			} else if (userPhone.equals("")) {
				EventHandler.showToast(getString(R.string.people_phone_is_null));
			} else if (!StringUtil.isPhoneNum(userPhone)) {
				EventHandler.showToast(getString(R.string.please_input_your_phone_number));
			} else {
				// The dialog is shown before the thread starts, so closeProgress in the handler
				// has a dialog to dismiss unless the user closed it first.
				showProgress();
				new Thread(submitOrder).start();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHOOSE_TIME && resultCode == CHOOSE_TIME_BACK && data != null) {
			latestTime = data.getStringExtra("time");
			latestTimeTv.setText(latestTime);
		}
	}

	/**
	 * Header values must stay ASCII, so the latest check-in time goes out as the matching item of
	 * check_in_time_item_id rather than the text shown.
	 */
	private String latestTimeValue() {
		// For example, if latestTime is the third item of check_in_time_item, the third item of
		// check_in_time_item_id is sent. Text that is not found gives index -1, which Math.max
		// turns into the first id. The two arrays must keep the same order and length.
		int index = Arrays.asList(getResources().getStringArray(R.array.check_in_time_item)).indexOf(latestTime);
		return getResources().getStringArray(R.array.check_in_time_item_id)[Math.max(index, 0)];
	}

	private Runnable submitOrder = new Runnable() {
		public void run() {
			stop = false;
			if (NetworkManager.noNetworking(HotelOrderActivity.this)) {
				mHandler.sendEmptyMessage(1);
			} else {
				// The room goes by its name, URL-encoded like the contact name since it travels in a
				// header. A non-member has no card. No tracking source is known.
				String restcard = App.isLogin ? App.userRestCard : "";
				// The device's ANDROID_ID goes into the imei slot of the request.
				String imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				try {
					// The arguments are, in order: the dates, the latest time value, phone, name,
					// hotel id, encoded room name, price, card, gender, device id, an empty
					// tracking source, and the price again.
					result = WeixinPayNet.getInstance().getCheckInfo(App.checkInDate, App.departureDate,
							latestTimeValue(), userPhone, userName, hotelData.optString("HotelId"),
							URLEncoder.encode(hotelRoom.optString("RoomName"), "UTF-8"), totalPrice + "", restcard,
							gender, imei, "", totalPrice + "");
				} catch (UnsupportedEncodingException e) {
					// An empty result makes the JSON parse in the handler fail, which shows the
					// network error dialog.
					result = "";
				}
				mHandler.sendEmptyMessage(2);
			}
		}
	};

	/** Message 1: no network; message 2: the prepay reply in result ("" when the request failed). */
	private Handler mHandler = new Handler() {
		// The handler is created in a field initializer on the main thread, so its messages run
		// there. That is why the worker thread posts to it instead of touching views.
		public void handleMessage(Message msg) {
			// A reply that arrives after the user closed the dialog is dropped, including a
			// successful one, so its order number is never shown.
			if (stop) {
				return;
			}
			closeProgress();
			switch (msg.what) {
			case 1:
				EventHandler.showDialogNotDismiss(HotelOrderActivity.this, getString(R.string.tips),
						getString(R.string.network_error), R.drawable.infoicon);
				break;
			case 2:
				try {
					// {"Result":true,"Orderid":".."} or {"Result":false,"ErrorMsg":".."}
					JSONObject reply = new JSONObject(result);
					if (reply.getBoolean("Result")) {
						// OK closes the form: the order now waits for payment.
						EventHandler.showDialog(HotelOrderActivity.this, getString(R.string.tips),
								getString(R.string.weixin_reservation_success, reply.getString("Orderid")),
								R.drawable.infoicon);
					} else {
						EventHandler.showDialogNotDismiss(HotelOrderActivity.this, getString(R.string.tips),
								getString(R.string.weixin_reservation_fail, reply.getString("ErrorMsg")),
								R.drawable.infoicon);
					}
				} catch (JSONException e) {
					Utility.log(TAG, e.getMessage());
					EventHandler.showDialogNotDismiss(HotelOrderActivity.this, getString(R.string.tips),
							getString(R.string.network_error), R.drawable.infoicon);
				}
				break;
			}
		}
	};

	private void showProgress() {
		// A new dialog is built for each submit. closeProgress nulls the field after dismissing
		// it, so a second call does nothing.
		loadingDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		TextView loadingTxt = (TextView) loadingDialog.findViewById(R.id.load_info_text);
		loadingTxt.setText(StringUtil.getShowText(this));
		ImageView closeIcon = (ImageView) loadingDialog.findViewById(R.id.close_dialog_icon);
		closeIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stop = true;
				closeProgress();
			}
		});
		loadingDialog.setCancelable(true);
		// Cancelling by back or an outside touch only raises stop; the dialog dismisses itself as
		// part of cancelling.
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				stop = true;
			}
		});
		loadingDialog.show();
	}

	/**
	 * Dismiss errors, such as when the window is already gone, are logged rather than thrown.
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
}
