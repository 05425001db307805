/*
 * Shows one stored order from the JSON in the data extra and passes that same string on to the
 * comment screen. init parses the order once and fills each row through setText. Coded fields are
 * mapped back to display text: state turns the two status numbers into a label, and latestTimeText
 * turns the stored latest-arrival id back into its item text.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.App;
import com.solravik.util.BitmapUtil;
import com.solravik.util.ScreenManager;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * One order of the member's list (extras "type" 1 and "data", the order object of getOrderInfo):
 * its number, state, hotel, room, stay and guest, and a link to CommentActivity for it.
 */
public class OrderDetailsActivity extends Activity {

	private static final String TAG = "OrderDetailsActivity";

	/**
	 * Kept as the raw extra, so the comment button forwards the unparsed order even when parsing
	 * failed.
	 */
	private String data = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_details);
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
		LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.order_details_layout);
		detailsLayout.setBackgroundDrawable(BitmapUtil.createRepeater(this));
		data = getIntent().getStringExtra("data");
		try {
			// A parse failure or a missing key stops filling at that row. Rows above keep the
			// values just set, and rows below keep the layout's text.
			JSONObject order = new JSONObject(data);
			setText(R.id.order_details_order_num, order.getString("Orderid"));
			setText(R.id.order_details_order_status, getString(state(order.getInt("Status"), order.getInt("ProcStatus"))));
			setText(R.id.order_details_hotel_name, order.getString("HotelName"));
			setText(R.id.order_details_hotel_room, order.getString("RoomName"));
			setText(R.id.order_details_hotel_date, getString(R.string.check_in_and_departure_time,
					order.getString("CheckInTime"), order.getString("DepartureTime")));
			setText(R.id.order_details_hotel_address, order.getString("HotelAddress"));
			setText(R.id.order_details_check_in_name, order.getString("Contactor"));
			// Any Gender value other than F gets the man label.
			setText(R.id.order_details_check_gender, getString(order.getString("Gender").equals("F") ? R.string.female
					: R.string.man));
			setText(R.id.order_details_check_time, latestTimeText(order.getString("Lastarrtime")));
			setText(R.id.order_details_check_phone, order.getString("Mobile"));
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}

		findViewById(R.id.order_comments_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// CommentActivity reads Orderid, HotelName, Commsion and HotelAddress of the order.
				Intent comment = new Intent(OrderDetailsActivity.this, CommentActivity.class);
				comment.putExtra("data", data);
				startActivity(comment);
			}
		});
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/** The same states as the order list: Status 1 by ProcStatus, 0 or 2 awaiting payment, else cancelled. */
	private static int state(int status, int procStatus) {
		if (status == 1) {
			// For example, Status 1 with ProcStatus 3 is to confirm, and with ProcStatus 4 it is
			// confirmed. Status 2 awaits payment, and Status 3 is cancelled.
			return Arrays.asList(1, 2, 4, 5, 6, 36).contains(procStatus) ? R.string.confirmed : R.string.to_confirm;
		}
		return status == 0 || status == 2 ? R.string.forpayment : R.string.cancelled;
	}

	/** The check_in_time_item text for a value of check_in_time_item_id as the order keeps it. */
	private String latestTimeText(String value) {
		List<String> values = Arrays.asList(getResources().getStringArray(R.array.check_in_time_item_id));
		int index = values.indexOf(value);
		// This reverses the lookup HotelOrderActivity makes when the order is placed: the id's
		// position picks the item text, and an id not in the list is shown as received.
		return index < 0 ? value : getResources().getStringArray(R.array.check_in_time_item)[index];
	}
}
