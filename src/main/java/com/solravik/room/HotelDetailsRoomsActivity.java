/*
 * Shows one hotel's header details and a list of its rooms, loading the rooms on a background
 * thread. On create it reads the hotel JSON from the intent extras, fills the name and grade,
 * shows a cancellable loading dialog, and starts getHotelRooms. That runnable posts message 1 (no
 * network or failure) or 2 (result) to mHandler, which runs on the main thread. For a non-empty
 * result, setView takes hotel-level text from the first room, starts getHotelPic (which posts
 * message 3 with the image) and binds the rooms to HotelRoomsAdapter. The stop flag, set on
 * cancel, close or destroy, makes the handler ignore any message that arrives later.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solravik.App;
import com.solravik.net.HotelDetailsNet;
import com.solravik.ui.SolravikLoadingDialog;
import com.solravik.util.BaseFunction;
import com.solravik.util.BitmapUtil;
import com.solravik.util.EventHandler;
import com.solravik.util.ImageLoader;
import com.solravik.util.NetworkManager;
import com.solravik.util.ScreenManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HotelDetailsRoomsActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Each list item is one room's JSON string, parsed again every time its row is bound. showMore
	 * holds one expand flag per room, and changeShow keeps at most one of them true.
	 */
	class HotelRoomsAdapter extends BaseAdapter {
		private ArrayList<String> data;
		private ArrayList<Boolean> showMore;

		/**
		 * The inflater is stored on the activity, so it is created once and shared. showMore is
		 * sized from the activity's rooms list; setView passes that same list as data, so both
		 * lengths match. setView only runs for a non-empty list, so index 0 exists when
		 * changeShow(0) sets the first flag to true.
		 */
		public HotelRoomsAdapter(Context ctx, ArrayList<String> data) {
			this.data = data;
			if (inflater == null) {
				inflater = LayoutInflater.from(ctx);
			}
			showMore = new ArrayList<Boolean>(rooms.size());
			for (int i = 0; i < rooms.size(); i++) {
				showMore.add(false);
			}
			changeShow(0);
		}

		@Override
		public int getCount() {
			// A null list gives an empty view instead of an exception.
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public boolean isShow(int position) {
			return showMore.get(position);
		}

		/**
		 * Toggles one flag and clears the rest, then redraws. For example, [true,false,false] with
		 * changeShow(1) becomes [false,true,false], and calling changeShow(1) again gives all
		 * false.
		 */
		public void changeShow(int position) {
			boolean isShow = showMore.get(position);
			showMore.set(position, !isShow);
			for (int i = 0; i < rooms.size(); i++) {
				if (i != position) {
					showMore.set(i, false);
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HotelRoomView roomView = null;
			// Holder pattern: a recycled view keeps its looked-up children in its tag, so
			// findViewById runs only when a row is first inflated.
			if (convertView == null || convertView.getTag() == null) {
				roomView = new HotelRoomView();
				convertView = inflater.inflate(R.layout.room_list_item, null);
				roomView.roomStyle = (TextView) convertView
						.findViewById(R.id.hotel_room_style);
				roomView.roomPrice = (TextView) convertView
						.findViewById(R.id.hotel_room_price);
				roomView.roomReviewPrice = (TextView) convertView
						.findViewById(R.id.hotel_room_review_price);
				roomView.roomBook = (TextView) convertView
						.findViewById(R.id.hotel_room_book_tv);
				roomView.roomDetails=(Button) convertView.findViewById(R.id.hotel_room_detail);
				roomView.roomInfo=(TextView)convertView.findViewById(R.id.hotel_room_info);
				roomView.breakfast = (TextView) convertView
						.findViewById(R.id.breakfase_tv);
				roomView.conditioning = (TextView) convertView
						.findViewById(R.id.conditioning_tv);
				roomView.bathroom = (TextView) convertView
						.findViewById(R.id.bathroom_tv);
				roomView.net = (TextView) convertView.findViewById(R.id.net_tv);
				roomView.tel = (TextView) convertView.findViewById(R.id.tel_tv);
				roomView.tv = (TextView) convertView.findViewById(R.id.tv_tv);
				roomView.lineRoomList = (LinearLayout) convertView
						.findViewById(R.id.line_room_list);
				convertView.setTag(roomView);
			} else {
				roomView = (HotelRoomView) convertView.getTag();
			}
			try {
				// Any missing key throws JSONException, which is caught at the end of this method.
				// Fields not yet set then keep what the recycled view last showed.
				final JSONObject room = new JSONObject(data.get(position));
				roomView.roomStyle.setText(room.getString("RoomName"));
				final String roomPrice = room.getString("DalPrice");
				roomView.roomPrice.setText("￥" + roomPrice);

				// In the one-event mode the format takes only RedFreeFee; otherwise it takes
				// RedFreeFee and then CommentFreeFee.
				if (isEventsOnlyone) {
					roomView.roomReviewPrice.setText(String.format(
							getString(R.string.review_cash_back_events_one),
							room.getString("RedFreeFee")));
				} else {
					roomView.roomReviewPrice.setText(String.format(
							getString(R.string.review_cash_back),
							room.getString("RedFreeFee"),
							room.getString("CommentFreeFee")));
				}

				// RoomState 0 greys out the book button. The check below also greys it out when
				// the price text starts with "0", so a DalPrice of "0" with RoomState 2 still
				// looks disabled.
				final int roomState = room.getInt("RoomState");

				roomView.roomBook
						.setBackgroundResource(roomState == 0 ? R.drawable.hotelindex_book_btn_disable
								: R.drawable.book_room_bg);

				if (roomPrice.startsWith("0")) {
					roomView.roomBook
							.setBackgroundResource(R.drawable.hotelindex_book_btn_disable);
				}

				String breakfast = room.getString("Breakfast").trim();
				String bathRoom = room.getString("Bathroom").trim();

				String tv = room.getString("HasTV").trim();

				String tel = room.getString("HasTel").trim();

				String conditioning = room.getString("Conditioning").trim();

				String net = room.getString("Internet").trim();

				// Each facility view may be absent from the layout, hence the null checks.
				// Breakfast and internet are matched against a "none" string, so any other text
				// counts as yes. Bathroom, air conditioning, phone and TV are matched against a
				// positive string, so any other text counts as no.
				if (roomView.breakfast != null) {
					roomView.breakfast
							.setBackgroundResource(breakfast
									.equals(getString(R.string.no_breakfast)) ? R.drawable.hotelindex_bg_sheshi_no
									: R.drawable.hotelindex_bg_sheshi_yes);
				}
				if (roomView.bathroom != null) {
					roomView.bathroom.setBackgroundResource(bathRoom
							.equals(getString(R.string.room_is)) ? R.drawable.hotelindex_bg_sheshi_yes
							: R.drawable.hotelindex_bg_sheshi_no);
				}

				if (roomView.conditioning != null) {
					roomView.conditioning
							.setBackgroundResource(conditioning
									.equals(getString(R.string.room_have)) ? R.drawable.hotelindex_bg_sheshi_yes
									: R.drawable.hotelindex_bg_sheshi_no);
				}

				if (roomView.net != null) {
					roomView.net
							.setBackgroundResource(net
									.equals(getString(R.string.net_none)) ? R.drawable.hotelindex_bg_sheshi_no
									: R.drawable.hotelindex_bg_sheshi_yes);
				}

				if (roomView.tel != null) {
					roomView.tel
							.setBackgroundResource(tel
									.equals(getString(R.string.room_have)) ? R.drawable.hotelindex_bg_sheshi_yes
									: R.drawable.hotelindex_bg_sheshi_no);
				}

				if (roomView.tv != null) {
					roomView.tv.setBackgroundResource(tv
							.equals(getString(R.string.room_have)) ? R.drawable.hotelindex_bg_sheshi_yes
							: R.drawable.hotelindex_bg_sheshi_no);
				}				
				
				final String roomDesc=room.getString("RoomTypeDesc");
				
				if(roomView.roomInfo!=null){
					
					// A JSON null read through getString arrives as the text "null", so it is
					// treated like an empty description. Setting "" also clears text left over
					// from a recycled row.
					if(roomDesc!=null&&!roomDesc.equals("")&&!roomDesc.equals("null")){
						
						roomView.roomInfo.setText(roomDesc);
						
					}else{
						
						roomView.roomInfo.setText("");
						
					}
					
				}

				// The listener is set on every bind so it captures this row's room. Its condition
				// matches the greyed-out rule above: state above 0 and a price not starting with
				// "0". The address passed on was filled in by setView before any row existed.
				roomView.roomBook.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (roomState > 0 && !roomPrice.startsWith("0")) {
							mIntent = new Intent(
									HotelDetailsRoomsActivity.this,
									HotelOrderActivity.class);
							Bundle extras = new Bundle();
							extras.putString("hotelroom", room.toString());
							extras.putString("hoteldata", hotelData.toString());
							extras.putString("address", address);
							mIntent.putExtras(extras);
							startActivity(mIntent);
						}
					}
				});
				
				roomView.roomDetails.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
							// A new 320-wide dialog is built on each click and kept in the field,
							// so onDestroy can dismiss the latest one. The close icon dismisses it
							// and clears the field.
							roomDetailsShowDialog=new SolravikLoadingDialog(HotelDetailsRoomsActivity.this,320, ViewGroup.LayoutParams.WRAP_CONTENT,R.layout.room_details_show_dialog, R.style.FullHeightDialog);
							roomDetailsShowDialog.show();						
							TextView showTxt=(TextView) roomDetailsShowDialog.findViewById(R.id.room_details_show_text);
				            ImageView close=(ImageView) roomDetailsShowDialog.findViewById(R.id.room_details_close_icon);
				            showTxt.setText(roomDesc);			
							close.setOnClickListener(new View.OnClickListener() {							
								@Override
								public void onClick(View v) {									
										if(roomDetailsShowDialog != null && roomDetailsShowDialog.isShowing()){
											roomDetailsShowDialog.dismiss();
											roomDetailsShowDialog = null;											
										}
								}
							});																		
					}
				});				
				
				
			} catch (JSONException e) {
				Utility.log(TAG, e.toString());
			}
			return convertView;
		}
	}

	/**
	 * Child views of one room row, cached in the row's tag by getView.
	 */
	class HotelRoomView {
		TextView tv;
		TextView net;
		TextView conditioning;
		TextView bathroom;
		TextView breakfast;
		Button roomDetails;
		TextView roomInfo;
		TextView roomBook;
		TextView roomStyle;
		TextView roomPrice;
		TextView roomReviewPrice;
		LinearLayout lineRoomList;
		TextView tel;
	}

	private static final String TAG = "HotelDetailsRoomsActivity";
	private ScrollView hotelRoomsLayout;
	private ImageView hotelImages;
	private ImageView hotelComments;
	private ImageView hotelMap;
	private TextView hotelDisplayName;
	/**
	 * Room JSON strings returned by the network call. They are written on the worker thread and
	 * read on the main thread only after message 2.
	 */
	private ArrayList<String> rooms;
	private ArrayList<String> showRooms;
	private ArrayList<String> hiddenRooms;
	private ListView hotelRoomsList;
	private Intent mIntent;
	private Bundle extras;
	private String hotelid;
	private JSONObject hotelData;
	private String checkInTime;
	private String departureTime;
	private HotelDetailsNet roomsNet;
	private HotelRoomsAdapter roomAdapter;
	private TextView checkOutMoreRoomsTv;
	private TextView packUpSomeRoomsTv;
	private String hotelName = "";
	private String address = "";
	private String hotelDesc = "";
	private String jiaotong = "";
	private RelativeLayout hotelBriefInfoLayout;
	private LayoutInflater inflater;
	private ImageView hotelDisplayPic;
	private String hotelPic = "";
	private String cityName = "";
	/**
	 * Set when the user cancels or closes the loading dialog and in onDestroy; mHandler drops
	 * every message while it is true.
	 */
	private boolean stop = false;
	private ImageView hotelGradeIcon;
	private TextView hotelGradeScore;
	/**
	 * Indexed by grade / 2, so grades 0 to 11 map to the six icons. For example, a grade of 7
	 * gives index 3, which is icon_star4.
	 */
	private int[] gradeList = { R.drawable.icon_star1, R.drawable.icon_star2,
			R.drawable.icon_star3, R.drawable.icon_star4,
			R.drawable.icon_star5, R.drawable.icon_star6 };

	/**
	 * Chooses the single-fee cash-back text in the room rows.
	 */
	private boolean isEventsOnlyone = false;

	private SolravikLoadingDialog roomDetailsShowDialog;
	private SolravikLoadingDialog loadingDialog;	
	
	private TextView hotelAddressTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_details_rooms);

		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		this.init();
	}

	private void init() {

		if (BaseFunction.GetEvents(this).equals("onlyone")) {
			isEventsOnlyone = true;
		}
		initView();
		mIntent = getIntent();
		extras = mIntent.getExtras();
		try {
			// If the hotel JSON is missing a key, the later fields stay at their defaults and the
			// header shows an empty name. Loading still starts below.
			hotelData = new JSONObject(extras.getString("hoteldata"));
			hotelName = hotelData.getString("Hotelname");
			hotelid = hotelData.getString("HotelId");
			cityName = extras.getString("cityname");
			// Stay dates come from app-wide statics, not from this intent.
			checkInTime = App.checkInDate;
			departureTime = App.departureDate;

			int grade = hotelData.getInt("Avgcomment");
			hotelGradeIcon.setImageResource(gradeList[grade / 2]);
			hotelGradeScore.setText(String.format(getString(R.string.grade_score), grade));

		} catch (JSONException e) {
			Utility.log(TAG, e.getMessage());
		}
		hotelDisplayName.setText(hotelName);
		showProgress();
	}

	@Override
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
	 * Creates the loading dialog and only then starts the fetch thread, so the dialog is up before
	 * any result message can close it. Both the close icon and a cancel set stop and finish the
	 * activity, so a late result is ignored.
	 */
	private void showProgress() {
		if (roomsNet == null) {
			roomsNet = HotelDetailsNet.getInstance();
		}
		loadingDialog = new SolravikLoadingDialog(this,
				R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		TextView loadingTxt = (TextView) loadingDialog
				.findViewById(R.id.load_info_text);
		loadingTxt.setText(StringUtil.getShowText(this));

		ImageView closeIcon = (ImageView) loadingDialog
				.findViewById(R.id.close_dialog_icon);
		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop = true;
				finish();
			}
		});
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				stop = true;
				finish();
			}
		});
		loadingDialog.show();
		new Thread(getHotelRooms).start();
	}

	/**
	 * The null check and the reset make repeated calls harmless; both the handler and onDestroy
	 * call this. Errors while dismissing are only logged.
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
	 * Hotel-level fields (address, description, transport, logo) are read from the first room, so
	 * every room string is expected to carry them. The address is kept for the booking screen and
	 * the description and transport for the info screen.
	 */
	private void setView() {
		try {
			JSONObject room = new JSONObject(rooms.get(0));
			address = room.getString("HotelAddress");
			address = StringUtil.Html2Text(address);
			hotelDesc = room.getString("HotelDesc");
			hotelDesc = StringUtil.Html2Text(hotelDesc);
			jiaotong = room.getString("JiaoTong");
			jiaotong = StringUtil.Html2Text(jiaotong);

			hotelAddressTv.setText(address);

			hotelPic = room.getString("LogPic");

			// The logo is fetched on its own thread; its result comes back as message 3.
			new Thread(getHotelPic).start();

			showRooms = new ArrayList<String>();
			// From here showRooms and rooms refer to the same list, which the adapter reads
			// directly.
			showRooms = rooms;

			roomAdapter = new HotelRoomsAdapter(this, showRooms);
			hotelRoomsList.setAdapter(roomAdapter);
			hotelRoomsList.setDivider(null);
		} catch (JSONException e) {
			Utility.log(TAG, e.toString());
		}
	}

	/**
	 * Looks up the header views and routes clicks on the map, comments, images and brief-info
	 * views to onClick.
	 */
	private void initView() {
		hotelRoomsLayout = (ScrollView) findViewById(R.id.hotel_details_rooms_layout);
		hotelRoomsLayout.setBackgroundDrawable(BitmapUtil
				.createRepeater(this));
		hotelDisplayName = (TextView) findViewById(R.id.hotel_display_name);
		hotelMap = (ImageView) findViewById(R.id.hotel_map_around);
		hotelMap.setOnClickListener(this);
		hotelComments = (ImageView) findViewById(R.id.hotel_comments);
		hotelComments.setOnClickListener(this);
		hotelImages = (ImageView) findViewById(R.id.hotel_images);
		hotelImages.setOnClickListener(this);
		hotelDisplayPic = (ImageView) findViewById(R.id.hotel_display_pic);
		hotelBriefInfoLayout = (RelativeLayout) findViewById(R.id.hotel_brief_info_layout);
		hotelRoomsList = (ListView) this
				.findViewById(R.id.hotel_details_rooms);
		hotelBriefInfoLayout.setOnClickListener(this);
		hotelAddressTv = (TextView) findViewById(R.id.hotel_address_tv);

		hotelGradeIcon = (ImageView) findViewById(R.id.hotel_grade_icon);
		hotelGradeScore = (TextView) findViewById(R.id.hotel_grade_score);
	}

	/**
	 * Created on the main thread, so messages sent from the worker threads run here on the UI
	 * thread. Codes are 1 = network error, 2 = rooms fetched, 3 = logo ready.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!stop)
				switch (msg.what) {
				case 1:
					EventHandler.showDialog(HotelDetailsRoomsActivity.this,
							getString(R.string.tips),
							getString(R.string.network_error),
							R.drawable.infoicon);
					closeProgress();
					break;
				case 2:
					closeProgress();
					// A null result is shown as a network error and an empty list as a no-rooms
					// notice. Both return before setView, which needs at least one room.
					if (rooms == null) {
						EventHandler.showDialog(HotelDetailsRoomsActivity.this,
								getString(R.string.tips),
								getString(R.string.network_error),
								R.drawable.infoicon);
						return;
					}
					if (rooms.size() == 0) {
						EventHandler.showDialog(HotelDetailsRoomsActivity.this,
								getString(R.string.tips),
								getString(R.string.hotel_inquires_is_null),
								R.drawable.infoicon);
						return;
					}
					setView();
					break;
				case 3:
					// hotelPic is either the local file path or "" if the download failed, as set
					// by getHotelPic.
					hotelDisplayPic.setImageBitmap(BitmapUtil.getInstance()
							.getBitmapByPath(hotelPic));
					hotelDisplayPic.setScaleType(ImageView.ScaleType.FIT_XY);
					break;
				}
		};
	};

	@Override
	protected void onDestroy() {
		// stop is set first so any message still queued is ignored once the activity is going
		// away.
		stop = true;
		closeProgress();
		if (roomDetailsShowDialog != null) {
			roomDetailsShowDialog.dismiss();
		}
		mHandler.removeCallbacks(getHotelRooms);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_out_more_rooms_tv:
			checkOutMoreRoomsTv.setVisibility(View.INVISIBLE);
			packUpSomeRoomsTv.setVisibility(View.VISIBLE);
			showRooms.addAll(hiddenRooms);
			roomAdapter.notifyDataSetChanged();
			break;
		case R.id.pack_up_some_rooms_tv:
			checkOutMoreRoomsTv.setVisibility(View.VISIBLE);
			packUpSomeRoomsTv.setVisibility(View.INVISIBLE);
			showRooms.removeAll(hiddenRooms);
			roomAdapter.notifyDataSetChanged();
			break;
		// Each header case builds a fresh Intent and Bundle in the shared fields and passes the
		// hotel data to the target screen. The map case also passes the city name.
		case R.id.hotel_brief_info_layout:
			mIntent = new Intent(this, HotelInfoActivity.class);
			extras = new Bundle();
			extras.putString("hotelName", hotelName);
			extras.putString("hotelDesc", hotelDesc);
			extras.putString("jiaotong", jiaotong);
			mIntent.putExtras(extras);
			startActivity(mIntent);
			break;
		case R.id.hotel_map_around:
			mIntent = new Intent(this, HotelDetailsLocationActivity.class);
			extras = new Bundle();
			extras.putString("hoteldata", hotelData.toString());
			extras.putString("cityname", cityName);
			mIntent.putExtras(extras);
			startActivity(mIntent);
			break;
		case R.id.hotel_comments:
			mIntent = new Intent(this, HotelDetailsCommentsActivity.class);
			extras = new Bundle();
			extras.putString("hoteldata", hotelData.toString());
			mIntent.putExtras(extras);
			startActivity(mIntent);
			break;
		case R.id.hotel_images:
			mIntent = new Intent(this, HotelDetailsImagesActivity.class);
			extras = new Bundle();
			extras.putString("hoteldata", hotelData.toString());
			mIntent.putExtras(extras);
			startActivity(mIntent);
			break;
		}
	}

	/**
	 * Runs on a plain thread. It checks connectivity first, then makes a blocking call for the
	 * rooms. rooms is assigned before message 2 is sent, so the handler sees the result.
	 */
	private Runnable getHotelRooms = new Runnable() {
		@Override
		public void run() {
			try {
				if (NetworkManager.noNetworking(HotelDetailsRoomsActivity.this)) {
					mHandler.sendEmptyMessage(1);
				} else {
					rooms = roomsNet.getHotelRooms(hotelid, checkInTime,
							departureTime);

					Utility.log(TAG + "_rooms", "外网getHotelRoomsJson,hotelid="
							+ hotelid + "&checkInTime=" + checkInTime
							+ "&departureTime=" + departureTime);

					Utility.log(TAG + "_rooms", String.valueOf(rooms));

					mHandler.sendEmptyMessage(2);
				}

			} catch (Exception e) {

				// An exception is reported like a missing network.
				Utility.log(TAG, e.toString());
				mHandler.sendEmptyMessage(1);

			}

		}
	};

	/**
	 * Downloads the logo to a local path. On success hotelPic becomes that path, otherwise "".
	 * Message 3 is sent either way so the handler always sets the image.
	 */
	private Runnable getHotelPic = new Runnable() {
		@Override
		public void run() {
			ImageLoader imageLoader = new ImageLoader();
			String readPath = imageLoader.getLocalPath(hotelPic);
			if (imageLoader.ReadNetImg(hotelPic, readPath)) {
				hotelPic = readPath;
			} else {
				hotelPic = "";
			}
			mHandler.sendEmptyMessage(3);
		}
	};

}
