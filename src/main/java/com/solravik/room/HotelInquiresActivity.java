/*
 * Collects the search for a hotel stay and hands it to the hotel list. The city and its codes
 * start from the launch extras and change through the city dialog. The stay dates live in App's
 * shared fields, so pickDate writes them there and onResume reads them back along with the nearby
 * address. Both search buttons pack the current form into an intent through openHotelList; they
 * differ only in where the city comes from and in the inquire_type value.
 */
package com.solravik.room;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.solravik.App;
import com.solravik.util.BaseFunction;
import com.solravik.util.BitmapUtil;
import com.solravik.util.City;
import com.solravik.util.DateUtil;
import com.solravik.util.EventHandler;
import com.solravik.util.ScreenManager;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

/**
 * Tab 1 of the home screen: the hotel search form. City, keywords and codes come from the extras
 * the home screen was started with; the stay dates are kept in App. Search opens HotelListActivity
 * for the city (inquire_type 1), nearby search for the device position (inquire_type 2).
 */
public class HotelInquiresActivity extends Activity implements OnClickListener {

	private static final String TAG = "HotelInquiresActivity";

	/**
	 * City name, city code and province code move together: the extras set all three, and the city
	 * dialog replaces all three from the chosen name.
	 */
	private String cityName;
	private String cityId;
	private String provinceId;
	private TextView cityTxt;
	private TextView inDateTxt;
	private TextView departureDateTxt;
	private TextView nearbyAddressTxt;
	private EditText keyWordsEdit;
	/**
	 * Stay dates are both shown and parsed with this pattern. Its zero-padded form also lets
	 * pickDate order dates by plain string comparison.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_inquires);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);

		Bundle extras = getIntent().getExtras();
		cityName = extras.getString("cityName");
		cityId = extras.getString("cityId");
		provinceId = extras.getString("provinceId");

		findViewById(R.id.hotel_inquires_bg).setBackgroundDrawable(BitmapUtil.createRepeater(this));
		cityTxt = (TextView) findViewById(R.id.city_txt);
		cityTxt.setText(cityName);
		inDateTxt = (TextView) findViewById(R.id.in_date_txt);
		departureDateTxt = (TextView) findViewById(R.id.departure_date_txt);
		nearbyAddressTxt = (TextView) findViewById(R.id.tv_nearby_address);
		keyWordsEdit = (EditText) findViewById(R.id.key_words_edit);
		keyWordsEdit.setText(extras.getString("hotelName"));
		findViewById(R.id.city_layout).setOnClickListener(this);
		findViewById(R.id.in_date_layout).setOnClickListener(this);
		findViewById(R.id.departure_date_layout).setOnClickListener(this);
		findViewById(R.id.search_hotel_btn).setOnClickListener(this);
		findViewById(R.id.search_nearby_hotels_btn).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		App.restart(this);
		// the dates may have been changed by another screen, the position found meanwhile
		inDateTxt.setText(App.checkInDate);
		departureDateTxt.setText(App.departureDate);
		nearbyAddressTxt.setText(App.localityAddress);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.city_layout:
			// The list items and the lookup names are the same array, so the code lookups receive
			// exactly the text the user tapped.
			final String[] cities = City.getCityNames();
			new AlertDialog.Builder(this).setTitle(R.string.choose_check_in_city)
					.setItems(cities, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cityName = cities[which];
							cityId = City.getCityCodeByName(cityName);
							provinceId = City.getProvinceCodeByName(cityName);
							cityTxt.setText(cityName);
						}
					}).show();
			break;
		case R.id.in_date_layout:
			pickDate(true);
			break;
		case R.id.departure_date_layout:
			pickDate(false);
			break;
		case R.id.search_hotel_btn:
			openHotelList(cityName, cityId, provinceId, 1);
			break;
		case R.id.search_nearby_hotels_btn:
			// 0 on either axis means LocationService has no position yet
			if (App.myLatitude == 0 || App.myLongitude == 0) {
				EventHandler.showDialogNotDismiss(this, getString(R.string.tips),
						getString(R.string.gps_is_not_able_to_use), R.drawable.infoicon);
			} else {
				// Nearby search takes the city from the device position rather than from the form,
				// so a city picked in the dialog plays no part here.
				String locationCity = BaseFunction.GetLocationStr(this);
				openHotelList(locationCity, City.getCityCodeByName(locationCity),
						City.getProvinceCodeByName(locationCity), 2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The keyword box is read and trimmed at click time, so the list receives an empty string when
	 * the box holds only spaces.
	 */
	private void openHotelList(String city, String cityCode, String provinceCode, int type) {
		Intent intent = new Intent(this, HotelListActivity.class);
		intent.putExtra("check_in_city", city);
		intent.putExtra("key_words", keyWordsEdit.getText().toString().trim());
		intent.putExtra("CITY_CODE", cityCode);
		intent.putExtra("PRO_CODE", provinceCode);
		intent.putExtra("inquire_type", type);
		startActivity(intent);
	}

	/**
	 * Check-in from today on, departure from the day after check-in on. A check-in on or after the
	 * departure pushes the departure to the day after it.
	 */
	private void pickDate(final boolean checkIn) {
		// The picker opens on the date already chosen for the field being edited. The listener
		// reuses c and overwrites only its year, month and day.
		final Calendar c = calendar(checkIn ? App.checkInDate : App.departureDate);
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				c.set(year, month, day);
				if (checkIn) {
					App.checkInDate = df.format(c.getTime());
				} else {
					App.departureDate = df.format(c.getTime());
				}
				// Because both strings are yyyy-MM-dd, string order matches date order. For
				// example, a departure on the 10th and a new check-in on the 12th fail this test,
				// so departure becomes the 13th and a toast says so. Equal dates are pushed too,
				// which keeps at least one night.
				if (App.departureDate.compareTo(App.checkInDate) <= 0) {
					Calendar next = calendar(App.checkInDate);
					next.add(Calendar.DAY_OF_MONTH, 1);
					App.departureDate = df.format(next.getTime());
					EventHandler.showToast(getString(R.string.booking_date_got_pushed_back_a_day));
				}
				inDateTxt.setText(App.checkInDate);
				departureDateTxt.setText(App.departureDate);
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// The lower bound is today for check-in and the day after the current check-in for
		// departure. It limits only the picker; the push above handles a check-in moved past an
		// earlier departure.
		Calendar min = calendar(checkIn ? DateUtil.getDate() : App.checkInDate);
		if (!checkIn) {
			min.add(Calendar.DAY_OF_MONTH, 1);
		}
		dialog.getDatePicker().setMinDate(min.getTimeInMillis());
		dialog.show();
	}

	/**
	 * Parses a yyyy-MM-dd string into a calendar. Text that does not parse is logged and leaves
	 * the calendar at the current moment, so a calendar is returned either way.
	 */
	private Calendar calendar(String date) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(df.parse(date));
		} catch (ParseException e) {
			Utility.log(TAG, e.toString());
		}
		return c;
	}
}
