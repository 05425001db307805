/*
 * Searches hotels for a city or around a point and shows the results both as a paged list and as
 * price markers on a map, flipping between the two faces with a 3D rotation. Worker threads build
 * query strings from the search fields and send them through TcpConv with this activity as the
 * MessageDealer. parseResult parses the reply, adds Distance, Longitude and Latitude to each hotel
 * and posts a numbered message to mHandler, which does all view work on the main thread. The flags
 * press, screen, isMore and sort record which kind of request is in flight and choose the dialogs
 * and parse branch; stop makes the handler drop late messages. Pages hold 20 hotels, and a
 * separately fetched total, hotelSum, decides whether the controls for the next page stay enabled.
 */
package com.solravik.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Projection;
import com.solravik.App;
import com.solravik.baidumap.ReverseGeocodeParser;
import com.solravik.baiduqj.panoramaviewdemo.PanoramaDemoActivityMain;
import com.solravik.message.MessageDealer;
import com.solravik.net.HotelInquiresNet;
import com.solravik.net.TcpConv;
import com.solravik.overlaymanager.ManagedOverlay;
import com.solravik.overlaymanager.ManagedOverlay.OnFocusChangeListener;
import com.solravik.overlaymanager.ManagedOverlayItem;
import com.solravik.overlaymanager.MarkerRenderer;
import com.solravik.overlaymanager.MyMapView;
import com.solravik.overlaymanager.OverlayManager;
import com.solravik.overlaymanager.Rotate3dAnimation;
import com.solravik.ui.SolravikLoadingDialog;
import com.solravik.util.BaseFunction;
import com.solravik.util.BitmapUtil;
import com.solravik.util.City;
import com.solravik.util.EventHandler;
import com.solravik.util.ImageLoader;
import com.solravik.util.ImageLoader.ImageCallback;
import com.solravik.util.LatLonUtil;
import com.solravik.util.NetworkManager;
import com.solravik.util.ScreenManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelListActivity extends MapActivity implements OnClickListener, MessageDealer {

	private static final String TAG = "HotelListActivity";
	/**
	 * Request code that onActivityResult matches to recognise a result from the filter screen.
	 */
	private static final int SCREEN_REQUEST_CODE = 1;

	/**
	 * Holds the launching intent during init, then is overwritten by the intents built for the
	 * details and filter screens.
	 */
	private Intent mIntent;
	/**
	 * Fetched lazily in showDialog and read only by getHotelSum to ask the server for the total
	 * count.
	 */
	private HotelInquiresNet hotelInquiresNet;
	/**
	 * The one loading dialog shared by queries and sorts. closeProgress dismisses and nulls it, so
	 * the next showDialog or showSortProgress builds a fresh dialog with its own listeners; while
	 * one exists, its first builder's listeners stay in force.
	 */
	private SolravikLoadingDialog inquiresDialog;
	private SolravikLoadingDialog checkDialog;
	private TextView cityNameHeadTv;
	private TextView checkAndDepartureTimeTv;
	private TextView hotelsCountTv;
	private ListView hotelsList;
	private HotelsListAdapter hotelsListAdapter;

	private LinearLayout sortLayout;
	private LinearLayout screenLayout;
	private TextView noHotels;
	private MyMapView mapView;
	private OverlayManager overlayManager;
	private ManagedOverlay managedOverlay;

	private ViewGroup mContainer;

	private ImageButton hotelsChangeMode;
	private RelativeLayout mapLayout;
	private RelativeLayout listLayout;
	private LinearLayout hotelViewLayout;
	private LinearLayout centerLayout;
	private Button myPosition;
	private LinearLayout needMoreLayout;
	private TextView needMoreTxt;

	private TextView inquiresMoreText;
	private TextView inquiringCutLine;
	private TextView inquiringMoreText;
	private RelativeLayout inquiringMoreLayout;
	private ProgressBar inquiresMoreBar;
	private LayoutInflater inflater;
	/**
	 * Search parameters that are joined unescaped into the query strings; only keyWords is
	 * URL-encoded, once, in init. An empty areaId or hotelclass sends the parameter with no value.
	 */
	private String cityName = "";
	private String keyWords = "";
	private String cityId = "";
	private String provinceId = "";
	private String areaId = "";
	private String hotelclass = "";
	/**
	 * 1 selects the city query by cityId and provinceId; any other value selects the query within
	 * 2000 of a point. It also picks the face shown first in initView.
	 */
	private int type;
	/**
	 * Total hotel count from getHotelSum, compared with multiples of the page size 20 in messages
	 * 1 and 8.
	 */
	private int hotelSum = 0;
	/**
	 * Stays null until the first reply; parseResult replaces it on every non-paging reply, message
	 * 1 appends each further page and message 10 swaps in the sorted copy.
	 */
	private JSONArray hotelsData = null;
	/**
	 * Points at whichever array setMoreHotel last received; message 4 builds the map markers from
	 * it.
	 */
	private JSONArray moreHotel = new JSONArray();
	/**
	 * The most recent further page, parsed by parseResult and merged into hotelsData by message 1.
	 */
	private JSONArray hotelsMoreData = new JSONArray();
	/**
	 * Written by the sort worker threads and read only by message 10.
	 */
	private JSONArray sortData = new JSONArray();
	/**
	 * Index of the next page to request. After a first-page reply it is 1 and then 2, so the next
	 * paging request asks for pageindex=2; each merged page adds one more.
	 */
	private int page = 1;
	private boolean mapSide = false; // 地图面是否显示，false为列表面
	private boolean stop = false; // 线程停止标志
	/**
	 * True while a sort dialog is up; closing that dialog clears it so message 10 discards the
	 * late result.
	 */
	private boolean sort = false;
	/**
	 * Set when the filter screen returns; it picks the non-dismissing error dialogs and the
	 * empty-result view in messages 3 and 4.
	 */
	private boolean screen = false;
	/**
	 * Set by a long-press query and cleared by a filter result; while set, message 4 adopts the
	 * pressed point as the new search centre.
	 */
	private boolean press = false;
	/**
	 * Set by the paging runnable and cleared by the two first-page runnables; it routes
	 * parseResult to the append branch.
	 */
	private boolean isMore = false;
	private double destinationLatitude = 0;
	private double destinationLongitude = 0;
	/**
	 * Replaced by each new HotelsListAdapter; exit treats a non-null value as proof that an
	 * adapter, and so cached images, exist.
	 */
	private ImageLoader imageLoader;
	// 星级图片
	private int[] gradeList = { R.drawable.icon_star1, R.drawable.icon_star2, R.drawable.icon_star3,
			R.drawable.icon_star4, R.drawable.icon_star5, R.drawable.icon_star6 };

	/**
	 * Built with the no-argument constructor, so it runs on the thread that created the activity,
	 * the main thread. Worker threads and TcpConv replies only send message codes, and every view
	 * change happens here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Set after the user closes the dialog of a paging or long-press query, and in exit,
			// so replies arriving after that change nothing.
			if (stop) {
				return;
			}
			switch (msg.what) {
			case 1: // 加载更多的数据
				// setMoreHotel runs first so moreHotel refers to the new page; only that page is
				// then given markers, added to the existing overlay.
				setMoreHotel(hotelsMoreData);
				for (int i = 0; i < hotelsMoreData.length(); i++) {
					try {
						hotelsData.put(hotelsMoreData.get(i));
					} catch (JSONException e) {
						Utility.log(TAG, e.toString());
					}
				}
				createMoreOverlayItem(hotelsMoreData);
				inquiresMoreBar.setVisibility(View.GONE);
				inquiringMoreText.setVisibility(View.GONE);
				inquiresMoreText.setVisibility(View.VISIBLE);
				closeProgress();
				if (hotelsData.length() > 0) {
					// page still holds the page just merged. With hotelSum 45: page 2 gives 45 <=
					// 40, false, and page becomes 3; the next page gives 45 <= 60, true, and the
					// next-page controls are disabled.
					if (hotelSum <= page * 20) {
						inquiringMoreLayout.setVisibility(View.GONE);
						inquiresMoreText.setVisibility(View.GONE);
						inquiringCutLine.setVisibility(View.GONE);
						needMoreLayout.setClickable(false);
						needMoreLayout.setBackgroundResource(R.drawable.bottom_btn_disable);
						needMoreTxt.setTextColor(getResources().getColor(R.color.need_more_disable_bg));
					}
					hotelsListAdapter.notifyDataSetChanged();
					page++;
				}
				break;
			case 2:
				closeProgress();
				EventHandler.showDialog(HotelListActivity.this, getString(R.string.tips),
						getString(R.string.gps_is_not_able_to_use), R.drawable.infoicon);
				break;
			// Sent when there is no network, when parsing throws and from onError. After a filter,
			// paging or long-press request the NotDismiss variant is used; the first load uses the
			// plain one.
			case 3:
				closeProgress();
				if (screen || isMore) {
					EventHandler.showDialogNotDismiss(HotelListActivity.this, getString(R.string.tips),
							getString(R.string.network_error), R.drawable.infoicon);
				} else if (press) {
					EventHandler.showDialogNotDismiss(HotelListActivity.this, getString(R.string.tips),
							getString(R.string.network_error), R.drawable.infoicon);
				} else {
					EventHandler.showDialog(HotelListActivity.this, getString(R.string.tips),
							getString(R.string.network_error), R.drawable.infoicon);
				}
				break;
			// Reply to a first-page query from init, a filter result or a long press.
			case 4:
				closeProgress();
				if (hotelsData == null) {
					if (screen) {
						EventHandler.showDialogNotDismiss(HotelListActivity.this, getString(R.string.tips),
								getString(R.string.network_error), R.drawable.infoicon);
					} else if (press) {
						EventHandler.showDialogNotDismiss(HotelListActivity.this, getString(R.string.tips),
								getString(R.string.network_error), R.drawable.infoicon);
					} else {
						EventHandler.showDialog(HotelListActivity.this, getString(R.string.tips),
								getString(R.string.network_error), R.drawable.infoicon);
					}
				} else if (hotelsData.length() == 0) {
					// Zero total then goes through message 8, where 0 <= (page - 1) * 20 holds for
					// any page of 1 or more, so the next-page controls end disabled.
					hotelSum = 0;
					if (screen) {
						noHotels.setVisibility(View.VISIBLE);
						hotelsList.setVisibility(View.GONE);
						// An empty array clears every hotel marker while
						// createOverlayWithCustomMarkerRenderer still adds the own-position
						// marker.
						createOverlayWithCustomMarkerRenderer(hotelsData);
					} else if (press) {
						noHotels.setVisibility(View.VISIBLE);
						hotelsList.setVisibility(View.GONE);
						createOverlayWithCustomMarkerRenderer(hotelsData);

						EventHandler.showDialogNotDismiss(HotelListActivity.this, getString(R.string.tips),
								getString(R.string.around_no_hotel), R.drawable.infoicon);
					} else {
						noHotels.setVisibility(View.GONE);
						hotelsList.setVisibility(View.VISIBLE);
						EventHandler.showDialog(HotelListActivity.this, getString(R.string.tips),
								getString(R.string.hotel_inquires_is_null), R.drawable.infoicon);
					}
					mHandler.sendEmptyMessage(8);
				} else {
					if (press) {
						// From here on the pressed point is the search centre and type 2 selects
						// the around query, so paging and the count use that point. cityId is
						// looked up only when reverse geocoding gave a name.
						App.destinationLatitude = lat;
						App.destinationLongitude = lon;
						type = 2;
						cityName = locationName;
						App.localityAddress = locationAddress;
						if (!cityName.equals("")) {
							cityNameHeadTv.setText(cityName);
							cityId = City.getCityCodeByName(cityName);
						}
					}
					// The page is reset to 1 and raised to 2 below, so the first paging request
					// asks for page 2.
					page = 1;
					noHotels.setVisibility(View.GONE);
					hotelsList.setVisibility(View.VISIBLE);
					hotelsListAdapter = new HotelsListAdapter(HotelListActivity.this, hotelsData);
					hotelsList.setAdapter(hotelsListAdapter);
					setMoreHotel(hotelsData);
					// setMoreHotel has just made moreHotel the same array as hotelsData, so
					// markers are built for the whole first page.
					createOverlayWithCustomMarkerRenderer(moreHotel);
					page++;
					// The total is fetched after the list shows; its message 8 decides whether the
					// next-page controls are enabled.
					new Thread(getHotelSum).start();
				}
				break;
			case 5:
				// No network for a paging request: the footer goes back from its loading state to
				// its normal text.
				inquiresMoreBar.setVisibility(View.GONE);
				inquiringMoreText.setVisibility(View.GONE);
				inquiresMoreText.setVisibility(View.VISIBLE);
				closeProgress();
				EventHandler.showDialogNotDismiss(HotelListActivity.this, getString(R.string.tips),
						getString(R.string.network_error), R.drawable.infoicon);
				break;
			case 6:
				closeProgress();
				break;
			case 7:
				inquiresMoreBar.setVisibility(View.GONE);
				inquiringMoreText.setVisibility(View.GONE);
				inquiresMoreText.setVisibility(View.VISIBLE);
				closeProgress();
				break;
			case 8:
				// page already points at the next page, hence page - 1. With page 2: hotelSum 15
				// gives 15 <= 20 and disables the controls; hotelSum 35 enables them.
				hotelsCountTv.setText(String.format(getString(R.string.hotels_count), hotelSum));
				if (hotelSum <= (page - 1) * 20) {
					inquiringMoreLayout.setVisibility(View.GONE);
					inquiringCutLine.setVisibility(View.GONE);
					needMoreLayout.setClickable(false);
					needMoreLayout.setBackgroundResource(R.drawable.bottom_btn_disable);
					needMoreTxt.setTextColor(getResources().getColor(R.color.need_more_disable_bg));
				} else {
					inquiringMoreLayout.setVisibility(View.VISIBLE);
					inquiringCutLine.setVisibility(View.VISIBLE);
					needMoreLayout.setClickable(true);
					needMoreLayout.setBackgroundResource(R.drawable.bottom_btn_click_bg);
					needMoreTxt.setTextColor(getResources().getColor(R.color.white));
				}
				break;
			case 9:
				// Sent at the start of every first-page query, so the footer and the bottom button
				// look disabled until the new total arrives.
				inquiringMoreLayout.setVisibility(View.GONE);
				inquiringCutLine.setVisibility(View.GONE);
				needMoreLayout.setBackgroundResource(R.drawable.bottom_btn_disable);
				needMoreTxt.setTextColor(getResources().getColor(R.color.need_more_disable_bg));
				break;
			case 10:
				closeProgress();
				// A sort whose dialog the user closed has cleared sort, so its result is ignored;
				// otherwise the sorted copy replaces hotelsData and gets a new adapter, and the
				// markers stay as they were.
				if (sort) {
					hotelsData = sortData;
					hotelsListAdapter = new HotelsListAdapter(HotelListActivity.this, hotelsData);
					hotelsList.setAdapter(hotelsListAdapter);
				}
				break;
			default:
				break;
			}
		}
	};

	// 判断搜索城市和本地定位城市是否一致
	private int intSameCity = 1;

	/**
	 * Runs when a marker gains focus: hides the popup, pans to the marker and fills the popup from
	 * the item. Hotel markers carry the hotel JSON as snippet; the own-position marker is not
	 * pop-view clickable and carries only its title.
	 */
	public OnFocusChangeListener overlayListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChanged(ManagedOverlay osm, ManagedOverlayItem item) {
			if (popView != null) {
				popView.setVisibility(View.GONE);
			}
			if (item != null) {
				mapView.getController().animateTo(
						new GeoPoint(item.getPoint().getLatitudeE6(), item.getPoint().getLongitudeE6()));
				if (!item.isPopViewClickable()) {
					// A title of the form "a/b" fills title and snippet; a title without "/" fills
					// the title alone.
					String[] hotelInfo = item.getTitle().split("/");
					if (hotelInfo.length > 1) {
						popViewTitle.setText(hotelInfo[0]);
						popViewSnippet.setText(hotelInfo[1]);
					} else {
						popViewTitle.setText(hotelInfo[0]);
					}
				} else {
					try {
						// The parsed hotel is kept in a field because the detail button below
						// opens the hotel last parsed here; for the own-position item it opens none.
						hotel = new JSONObject(item.getSnippet());
						String hotelName = hotel.getString("Hotelname");
						String hotelArea = hotel.getString("Area");
						popViewTitle.setText(hotelName);
						popViewSnippet.setText(hotelArea);
					} catch (JSONException e) {
						Utility.log(TAG, e.toString());
					}
				}
				// Both listeners are set again on each focus change and capture this item, so the
				// buttons always act on the last focused marker.
				lineHotel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (item.isPopViewClickable()) {
							checkHotelDetails(hotel);
						}
					}
				});
				lineQJ.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int lat = item.getPoint().getLatitudeE6();
						int lon = item.getPoint().getLongitudeE6();
						// Converts the E6 integers back to degrees; for example 39916000 / 1e6f
						// gives 39.916, passed on as text.
						openQj(lat / 1e6f + "", lon / 1e6f + "");
					}
				});
				if (!item.isPopViewClickable()) {
					popView.setClickable(false);
					popView.setVisibility(View.GONE);
				} else {
					popView.setClickable(true);
					popView.setVisibility(View.VISIBLE);
				}

				// The popup is anchored to the item's point and lifted by the marker image's
				// height so it sits above the marker.
				MapView.LayoutParams geoLP = (MapView.LayoutParams) popView.getLayoutParams();
				geoLP.point = item.getPoint();
				geoLP.y = -item.getCustomRenderedDrawable().getIntrinsicHeight();
				mapView.updateViewLayout(popView, geoLP);
				popView.setVisibility(View.VISIBLE);
			}

		}
	};

	/**
	 * Builds each hotel's price label as a bitmap the first time it is drawn and stores it on the
	 * item, so later draws reuse it. The own-position item has its drawable set beforehand and
	 * never reaches the inflation branch.
	 */
	public MarkerRenderer markerRenderer = new MarkerRenderer() {
		@Override
		public Drawable render(ManagedOverlayItem item, Drawable drawable, int index) {
			Drawable drawableOverlay = null;
			if (item.getCustomRenderedDrawable() != null) {
				drawableOverlay = item.getCustomRenderedDrawable();
			} else {
				// customize the marker for display
				View view = getLayoutInflater().inflate(R.layout.hotel_list_map_label, null);
				TextView priceLebelMark = (TextView) view.findViewById(R.id.price_label_mark);
				priceLebelMark.setText(item.getTitle());
				view.setDrawingCacheEnabled(true);
				// Measuring with UNSPECIFIED lets the label take its natural size, and layout must
				// run before buildDrawingCache or the cached bitmap would have no size.
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED));
				view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
				view.buildDrawingCache();
				Bitmap bitmap = view.getDrawingCache();
				drawableOverlay = new BitmapDrawable(bitmap);
				// shift the drawable's bounds left and up so the point is
				// centered at the bottom of the image
				drawableOverlay.setBounds(-drawableOverlay.getIntrinsicWidth() / 2, -drawableOverlay
						.getIntrinsicHeight(), drawableOverlay.getMinimumWidth() / 2, 0);
				item.setCustomRenderedDrawable(drawableOverlay);
			}
			return drawableOverlay;
		}
	};
	private JSONObject hotel;
	/**
	 * The long-pressed point in degrees, written by the long-press listener and read by the
	 * long-press query, parseResult and message 4.
	 */
	private double lat;
	private double lon;
	/**
	 * Reverse-geocoded place name and address of the pressed point; message 4 applies them only
	 * when results come back.
	 */
	private String locationName;
	private String locationAddress;
	/**
	 * Parts of the map popup, looked up in initPopview and filled by overlayListener.
	 */
	private LinearLayout lineHotel;
	private LinearLayout lineQJ;
	private View popView;
	private RelativeLayout popViewLayout;
	private TextView popViewTitle;
	private TextView popViewSnippet;
	private Button sortByPriceTv;
	private Button sortByGradeTv;
	private Button sortByDistanceTv;
	private PopupWindow popWindow;
	private View sortPopView;

	/**
	 * Turns the last touch position on the map into a geo point and runs the around query for it.
	 * For example a latitudeE6 of 39916000 becomes 39.916.
	 */
	public MyMapView.LongPressListener mLongPressListener = new MyMapView.LongPressListener() {

		@Override
		public void onLongPress() {
			Projection prosj = mapView.getProjection();
			GeoPoint gpot = prosj.fromPixels(mapView.getmLastMotionX(), mapView.getmLastMotionY());

			lat = gpot.getLatitudeE6() / 1E6;
			lon = gpot.getLongitudeE6() / 1E6;

			showDialog();
			Thread thread = new Thread(pressInquringHotels);
			thread.start();
		}
	};

	/**
	 * Runs on a worker thread and always ends by sending message 8. Without network the total
	 * becomes 0, which disables the next-page controls; otherwise the count uses the same query
	 * kind as type selects.
	 */
	private Runnable getHotelSum = new Runnable() {
		@Override
		public void run() {
			if (NetworkManager.noNetworking(HotelListActivity.this)) {
				hotelSum = 0;
			} else {

				if (type == 1) {
					hotelSum = hotelInquiresNet.getCurrentHotelCounts(cityId, provinceId, App.checkInDate,
							App.departureDate, keyWords, areaId, hotelclass);
				} else {
					hotelSum = hotelInquiresNet.getAroundHotelCounts(App.destinationLongitude + "",
							App.destinationLatitude + "", "2000", App.checkInDate, App.departureDate, keyWords,
							areaId, hotelclass);
				}
			}
			mHandler.sendEmptyMessage(8);
		}
	};

	// 长按查询
	private Runnable pressInquringHotels = new Runnable() {
		@Override
		public void run() {
			// These flags are set on the worker thread before any request, so the reply is handled
			// as a long-press result.
			press = true;
			isMore = false;
			screen = false;
			stop = false;
			if (NetworkManager.noNetworking(HotelListActivity.this)) {
				mHandler.sendEmptyMessage(3);
			} else {
				ReverseGeocodeParser geocoderParser = new ReverseGeocodeParser();
				// Reverse geocoding runs on this worker thread, before the hotel query is sent.
				geocoderParser.reverseGeocode(lat, lon);
				locationName = geocoderParser.getLocalityName().trim();
				locationName = StringUtil.formatCity(locationName);
				locationAddress = geocoderParser.gerLocalityAddress().trim();
				Utility.log(TAG, lat + ">>" + lon + ">>" + locationName + "--" + locationAddress);
				// As in the other around queries, the lat parameter carries the longitude and lon
				// the latitude, with a radius of 2000; the page is always the first.
				String pressurl = "http://m.api.hotels.example/hotels.asmx/getAroundHotelsJson?lat=" + lon + "&lon="
						+ lat + "&raidus=" + "2000" + "&areaId=" + areaId + "&sdate=" + App.checkInDate + "&edate="
						+ App.departureDate + "&price=&keys=" + keyWords + "&hotelclass=" + hotelclass
						+ "&pageindex=1&pagesize=20";
				Utility.system(TAG, "pressInquringHotels->" + pressurl);
				// The reply comes back through parseResult, a failure through onError.
				TcpConv.getInstance().send(pressurl, "", HotelListActivity.this, true);
			}
		}
	};

	private Runnable inquiringHotels = new Runnable() {
		@Override
		public void run() {
			// Greys out the next-page controls before the new query starts.
			mHandler.sendEmptyMessage(9);
			stop = false;
			isMore = false;
			if (NetworkManager.noNetworking(HotelListActivity.this)) {
				mHandler.sendEmptyMessage(3);
			} else {
				page = 1;
				if (type == 1) {
					// getCityGIS gives the longitude at index 0 and the latitude at index 1; that
					// point becomes the search centre used for distances and centring.
					App.destinationLongitude = Double.valueOf(City.getCityGIS(cityName)[0]);
					App.destinationLatitude = Double.valueOf(City.getCityGIS(cityName)[1]);
					String currurl = "http://m.api.hotels.example/hotels.asmx/getHotelsJson?hotelid=&provinceId="
							+ provinceId + "&cityId=" + cityId + "&areaId=" + areaId + "&sdate=" + App.checkInDate
							+ "&edate=" + App.departureDate + "&price=&keys=" + keyWords + "&hotelclass=" + hotelclass
							+ "&pageindex=" + page + "&pagesize=20";
					Utility.system(TAG, "inquiringHotels->" + currurl);
					TcpConv.getInstance().send(currurl, "", HotelListActivity.this, true);
				} else {
					// The around search is centred on the device's own position.
					App.destinationLongitude = App.myLongitude;
					App.destinationLatitude = App.myLatitude;
					String aroundurl = "http://m.api.hotels.example/hotels.asmx/getAroundHotelsJson?lat="
							+ App.destinationLongitude + "&lon=" + App.destinationLatitude + "&raidus=2000&areaId="
							+ areaId + "&sdate=" + App.checkInDate + "&edate=" + App.departureDate + "&price=&keys="
							+ keyWords + "&hotelclass=" + hotelclass + "&pageindex=" + page + "&pagesize=20";
					Utility.system(TAG, "inquiringHotels->" + aroundurl);
					TcpConv.getInstance().send(aroundurl, "", HotelListActivity.this, true);
				}

			}
		}
	};

	private Runnable inquiringMoreHotels = new Runnable() {
		@Override
		public void run() {
			// isMore stays true until one of the first-page runnables clears it, and routes the
			// reply to the append branch.
			isMore = true;
			stop = false;
			try {
				if (NetworkManager.noNetworking(HotelListActivity.this)) {
					mHandler.sendEmptyMessage(5);
				} else {
					// Requests pageindex=page, the next page, with the same parameters as the
					// first-page query of this type.
					if (type == 1) {
						TcpConv.getInstance().send(
								"http://m.api.hotels.example/hotels.asmx/getHotelsJson?hotelid=&provinceId="
										+ provinceId + "&cityId=" + cityId + "&areaId=" + areaId + "&sdate="
										+ App.checkInDate + "&edate=" + App.departureDate + "&price=&keys=" + keyWords
										+ "&hotelclass=" + hotelclass + "&pageindex=" + page + "&pagesize=20", "",
								HotelListActivity.this, true);
					} else {
						TcpConv.getInstance().send(
								"http://m.api.hotels.example/hotels.asmx/getAroundHotelsJson?lat="
										+ App.destinationLongitude + "&lon=" + App.destinationLatitude
										+ "&raidus=2000&areaId=" + areaId + "&sdate=" + App.checkInDate + "&edate="
										+ App.departureDate + "&price=&keys=" + keyWords + "&hotelclass=" + hotelclass
										+ "&pageindex=" + page + "&pagesize=20", "", HotelListActivity.this, true);
					}
				}
			} catch (Exception e) {
				Utility.log(TAG, "inquiringMoreHotels error!");
			}
		}
	};

	/**
	 * openQj builds one of these only to take the activity class it starts.
	 */
	private static class DemoInfo {
		private final int title;
		private final int desc;
		private final int type;
		private final Class<? extends Activity> demoClass;

		public DemoInfo(int type, int title, int desc, Class<? extends Activity> demoClass) {
			this.title = title;
			this.desc = desc;
			this.type = type;
			this.demoClass = demoClass;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, as Android requires the window
		// features to be set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_view);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}

	private void init() {
		// The loading dialog is shown before the views exist; the first query started at the end
		// of init closes it through its reply.
		showDialog();
		mIntent = getIntent();
		Bundle extras = mIntent.getExtras();
		cityName = extras.getString("check_in_city");
		keyWords = extras.getString("key_words");
		try {
			// keyWords is encoded once here and then appended as it is to every query string.
			keyWords = URLEncoder.encode(keyWords, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		cityId = extras.getString("CITY_CODE");
		provinceId = extras.getString("PRO_CODE");

		type = extras.getInt("inquire_type");

		// 定位信息
		String location_str = BaseFunction.GetLocationStr(this);
		Utility.log(TAG, "搜索：" + cityName + ",本地：" + location_str);
		// intSameCity later decides in getView whether the distance column is shown.
		if (cityName.equals(location_str)) {
			intSameCity = 1;
		} else {
			intSameCity = 0;
		}
		initView();
		initPopview();
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		cityNameHeadTv.setText(cityName);
		checkAndDepartureTimeTv.setText(String.format(getString(R.string.check_in_and_departure_time),
				App.checkInDate, App.departureDate));
		// Needs the map view from initView and must exist before message 4 builds the first
		// overlay.
		overlayManager = new OverlayManager(this, mapView);
		Thread newThread = new Thread(inquiringHotels);
		newThread.start();
	}

	private void initView() {
		cityNameHeadTv = (TextView) findViewById(R.id.hotel_view_city_name);
		checkAndDepartureTimeTv = (TextView) findViewById(R.id.check_in_and_departure_time);
		hotelsCountTv = (TextView) findViewById(R.id.hotels_count);
		hotelsList = (ListView) findViewById(R.id.hotels_list);
		hotelsList.setDivider(null);
		noHotels = (TextView) findViewById(R.id.no_hotels_tv);
		hotelsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject hotel = new JSONObject();
				try {
					hotel = new JSONObject(parent.getItemAtPosition(position).toString());
					checkHotelDetails(hotel);
				} catch (Exception e) {
					App.restart(HotelListActivity.this);
				}
			}
		});
		hotelsList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		hotelsList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		inflater = LayoutInflater.from(this);
		View inquiresMoreView = inflater.inflate(R.layout.inquires_more_hotels, null);
		inquiresMoreBar = (ProgressBar) inquiresMoreView.findViewById(R.id.inquires_more_hotels_progress);
		inquiresMoreText = (TextView) inquiresMoreView.findViewById(R.id.inquires_more_hotels_text);
		inquiringMoreText = (TextView) inquiresMoreView.findViewById(R.id.inquiring_more_hotels_at);
		inquiringMoreLayout = (RelativeLayout) inquiresMoreView.findViewById(R.id.inquires_more_layout);
		inquiringMoreLayout.setOnClickListener(this);
		inquiringCutLine = (TextView) inquiresMoreView.findViewById(R.id.inquires_cut_line);
		// The footer is added here, before message 4 sets any adapter, which older ListView
		// versions require.
		hotelsList.addFooterView(inquiresMoreView);
		// 切换列表和地图
		hotelsChangeMode = (ImageButton) findViewById(R.id.list_map_btn);
		hotelsChangeMode.setOnClickListener(this);
		// 回到中心点
		centerLayout = (LinearLayout) findViewById(R.id.center_layout);
		centerLayout.setOnClickListener(this);
		// 显示自己
		myPosition = (Button) findViewById(R.id.show_my_position);
		myPosition.setOnClickListener(this);

		// 3D旋转动画
		mContainer = (ViewGroup) this.findViewById(R.id.content_layout);
		mapLayout = (RelativeLayout) this.findViewById(R.id.map_content_layout);
		listLayout = (RelativeLayout) this.findViewById(R.id.list_layout);
		hotelViewLayout = (LinearLayout) this.findViewById(R.id.hotel_view_layout);
		hotelViewLayout.setBackgroundDrawable(BitmapUtil.createRepeater(this));
		// The first face follows the query kind: the list for city searches, the map for around
		// searches.
		if (type == 1) {
			hotelsList.requestFocus();
			listLayout.setVisibility(View.VISIBLE);
			mapLayout.setVisibility(View.GONE);
			hotelsChangeMode.setImageResource(R.drawable.map_top_icon_map);
			mapSide = false;
		} else {
			// 去除ListView的滑动监听器
			hotelsList.setOnScrollListener(null);
			listLayout.setVisibility(View.GONE);
			mapLayout.setVisibility(View.VISIBLE);
			mapLayout.requestFocus();
			hotelsChangeMode.setImageResource(R.drawable.map_top_icon_list);
			mapSide = true;
		}
		screenLayout = (LinearLayout) findViewById(R.id.screen_layout);
		screenLayout.setOnClickListener(this);
		sortLayout = (LinearLayout) findViewById(R.id.sort_layout);
		sortLayout.setOnClickListener(this);
		mapView = (MyMapView) findViewById(R.id.mapview);

		// The map manager is shared through App, created only once and started again here;
		// initMapActivity receives it before the map view is set up below.
		if (App.mBMapMan == null) {
			App.mBMapMan = new BMapManager(getApplication());
			App.mBMapMan.init(App.mStrKey, new App.MyGeneralListener());
		}
		App.mBMapMan.start();
		super.initMapActivity(App.mBMapMan);
		// 放大缩小控件
		mapView.displayZoomControls(true);
		mapView.setBuiltInZoomControls(true);
		mapView.getController().setZoom(14);
		mapView.setDrawOverlayWhenZooming(true);
		mapView.setLongPressListener(mLongPressListener);
		// 显示更多的视图
		needMoreLayout = (LinearLayout) findViewById(R.id.need_more_layout);
		needMoreLayout.setOnClickListener(this);
		needMoreTxt = (TextView) findViewById(R.id.need_more_txt);
		// Stays unclickable until message 8 finds more hotels than already loaded.
		needMoreLayout.setClickable(false);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		// The map manager is stopped while paused and started again in onResume.
		if (App.mBMapMan != null) {
			App.mBMapMan.stop();
		}
		if (hotelsData != null) {
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		if (App.mBMapMan != null) {
			App.mBMapMan.start();
		}
		App.restart(this);
		super.onResume();
	}

	/**
	 * Clears all overlays and rebuilds one from the given array; hotels with an empty Coord get no
	 * marker and a failing hotel is logged and skipped. Each marker's title is the price label and
	 * its snippet is the full hotel JSON, which overlayListener parses.
	 */
	public void createOverlayWithCustomMarkerRenderer(JSONArray hotelData) {
		overlayManager.clearAllOverlay();
		managedOverlay = overlayManager.createOverlay("markerOverlay", getResources().getDrawable(
				R.drawable.hotel_list_maplabel_bg));
		managedOverlay.setOnFocusChangeListener(overlayListener);
		managedOverlay.setCustomMarkerRenderer(markerRenderer);
		if (hotelData.length() > 0) {
			for (int i = 0; i < hotelData.length(); i++) {
				try {
					JSONObject hotel = hotelData.getJSONObject(i);
					String coord = hotel.getString("Coord");
					if (!coord.equals("")) {
						// destinationLatitude/Longitude are set only here and never reset. The map
						// therefore centres on the first hotel with coordinates only once in this
						// activity's life. The search centre held in App is left as it is.
						if (destinationLatitude == 0 && destinationLongitude == 0) {
							// 地图中心
							destinationLatitude = hotel.getDouble("Latitude");
							destinationLongitude = hotel.getDouble("Longitude");
							mapView.getController().setCenter(
									new GeoPoint((int) (destinationLatitude * 1E6),
											(int) (destinationLongitude * 1E6)));
						}
						ManagedOverlayItem mainItem = managedOverlay.createItem(new GeoPoint(
								(int) (hotel.getDouble("Latitude") * 1E6),
								(int) (hotel.getDouble("Longitude") * 1E6)), "￥" + hotel.getString("Price"), hotel
								.toString());
						// The index is the hotel's position within this array.
						mainItem.setIndex(i);
					}
				} catch (JSONException e) {
					Utility.log(TAG, e.toString());
				} catch (Exception e) {
					Utility.log(TAG, e.toString());
				}
			}
		}
		if (popView != null) {
			popView.setVisibility(View.GONE);
		}
		// 我的位置
		Drawable bipmap = getResources().getDrawable(R.drawable.map_myplace);
		// Same bounds as in markerRenderer, so the bottom centre of the icon rests on the device
		// position.
		bipmap.setBounds(-bipmap.getIntrinsicWidth() / 2, -bipmap.getIntrinsicHeight(), bipmap.getMinimumWidth() / 2,
				0);
		ManagedOverlayItem myItem = managedOverlay.createItem(new GeoPoint((int) (App.myLatitude * 1E6),
				(int) (App.myLongitude * 1E6)), App.localityName);
		// Not clickable, so the popup shows only its title and the detail button opens nothing.
		myItem.setPopViewClickable(false);
		myItem.setMarker(getResources().getDrawable(R.drawable.map_myplace));
		myItem.setCustomRenderedDrawable(bipmap);
		// populate must run after all items are added so the overlay picks them up; invalidate
		// redraws the map.
		overlayManager.populate();
		mapView.invalidate();
	}

	/**
	 * Adds markers for a further page to the overlay built by message 4, without clearing it. Each
	 * item's index is its position in this page, so the first hotel of page 2 gets index 0, not
	 * 20.
	 */
	private void createMoreOverlayItem(JSONArray moreHotels) {
		if (moreHotels.length() > 0) {
			int num = 0;
			for (int i = 0; i < moreHotels.length(); i++) {
				try {
					JSONObject hotel = moreHotels.getJSONObject(i);
					String coord = hotel.getString("Coord");
					if (!coord.equals("")) {
						num++;
						ManagedOverlayItem mainItem = managedOverlay.createItem(new GeoPoint(
								(int) (hotel.getDouble("Latitude") * 1E6),
								(int) (hotel.getDouble("Longitude") * 1E6)), "￥" + hotel.getString("Price"), hotel
								.toString());
						mainItem.setIndex(i);
					}
				} catch (JSONException e) {
					Utility.log(TAG, e.toString());
				}
			}
			// 只有经纬度有值时，才刷新地图
			if (num > 0) {
				overlayManager.populate();
				mapView.invalidate();
			}
		}
	}

	private void openQj(String lat, String lon) {
		// Starts the panorama screen with type 2 and the point as text.
		Intent intent = new Intent(this, new DemoInfo(2, R.string.demo_title_panorama, R.string.demo_desc_panorama2,
				PanoramaDemoActivityMain.class).demoClass);
		intent.putExtra("type", 2);
		intent.putExtra("lat", lat);
		intent.putExtra("lon", lon);
		startActivity(intent);
	}

	/**
	 * Whichever branch runs, moreHotel ends as the passed array itself, not a copy, so changes to
	 * one are seen through the other.
	 */
	private void setMoreHotel(JSONArray pressOpt) {
		if (moreHotel != null && moreHotel.length() > 0) {
			moreHotel = new JSONArray();
		}
		moreHotel = pressOpt;
	}

	private void checkHotelDetails(JSONObject hotel) {
		mIntent = new Intent(HotelListActivity.this, HotelDetailsRoomsActivity.class);
		Bundle bd = new Bundle();
		// The details screen gets the hotel as a JSON string together with the current city name.
		bd.putString("hoteldata", hotel.toString());
		Utility.system(TAG, cityName);
		bd.putString("cityname", cityName);
		mIntent.putExtras(bd);
		startActivity(mIntent);
	}

	/**
	 * Shows the shared loading dialog, building it only if none exists. Closing it during the
	 * first load or a filter query finishes the activity; during a paging or long-press query it
	 * sets stop so that reply is dropped, and keeps the list.
	 */
	private void showDialog() {
		// 加载提示
		if (hotelInquiresNet == null) {
			hotelInquiresNet = HotelInquiresNet.getInstance();
		}
		if (inquiresDialog == null) {
			inquiresDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			TextView loadingTxt = (TextView) inquiresDialog.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(this));
			ImageView closeIcon = (ImageView) inquiresDialog.findViewById(R.id.close_dialog_icon);
			closeIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isMore && !press) {
						finish();
					} else {
						stop = true;
						mHandler.removeCallbacks(pressInquringHotels);
						mHandler.removeCallbacks(inquiringMoreHotels);
						closeProgress();
					}
				}
			});
			inquiresDialog.setCancelable(true);
			inquiresDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (!isMore && !press) {
						finish();
					} else {
						stop = true;
						mHandler.removeCallbacks(pressInquringHotels);
						mHandler.removeCallbacks(inquiringHotels);
						closeProgress();
					}
				}
			});
			inquiresDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Any dismissal, including closeProgress after a reply, cancels TcpConv's
					// current request.
					TcpConv.getInstance().cancel();
				}
			});
		}
		inquiresDialog.show();
	}

	private void initPopview() {
		// The popup is added to the map with no point; overlayListener sets its point before
		// showing it. mapView must already be set by initView.
		popView = super.getLayoutInflater().inflate(R.layout.popview, null);
		mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		popView.setVisibility(View.GONE);
		popViewLayout = (RelativeLayout) popView.findViewById(R.id.pop_view_layout);
		popViewTitle = (TextView) popView.findViewById(R.id.pop_view_title);
		popViewSnippet = (TextView) popView.findViewById(R.id.pop_view_snippet);
		lineHotel = (LinearLayout) popView.findViewById(R.id.line_pop_hotel);
		lineQJ = (LinearLayout) popView.findViewById(R.id.line_pop_qj);
	}

	/**
	 * Plays the first half of the flip around the container's centre with depth 310 over 300 ms.
	 * To the map: 0 to 90, then SwapViews 270 to 360; to the list: 360 to 270, then 90 to 0.
	 */
	private void applyRotation(int position, float start, float end) {
		try {
			// Find the center of the container
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;

			// Create a new 3D rotation with the supplied parameter
			// The animation listener is used to trigger the next animation
			final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
			rotation.setDuration(300);
			// fillAfter holds the edge-on end state until SwapViews starts the second half.
			rotation.setFillAfter(true);
			rotation.setInterpolator(new AccelerateInterpolator());
			rotation.setAnimationListener(new DisplayNextView(position));
			mContainer.startAnimation(rotation);
		} catch (Exception e) {
			App.restart(this);
		}
	}

	/**
	 * Sets sort and stop for the sort about to start. A dialog it builds clears sort on close or
	 * cancel, so message 10 then ignores the result; its dismiss listener cancels no network
	 * request.
	 */
	private void showSortProgress() {
		sort = true;
		stop = false;
		if (inquiresDialog == null) {
			inquiresDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			TextView loadingTxt = (TextView) inquiresDialog.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(this));
			ImageView closeIcon = (ImageView) inquiresDialog.findViewById(R.id.close_dialog_icon);
			closeIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sort = false;
					closeProgress();
				}
			});
			inquiresDialog.setCancelable(true);
			inquiresDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					sort = false;
					closeProgress();
				}
			});
			inquiresDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
		}
		inquiresDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sort_by_price:
			showSortProgress();
			new Thread() {
				@Override
				public void run() {
					// Sorting runs on a worker thread that reads hotelsData and writes sortData;
					// message 10 applies the result on the main thread.
					sortData = StringUtil.sortHotelByPrice(hotelsData);
					mHandler.sendEmptyMessage(10);
				};
			}.start();
			break;
		case R.id.sort_by_grade:
			showSortProgress();
			new Thread() {
				@Override
				public void run() {
					sortData = StringUtil.sortHotelByGrade(hotelsData);
					mHandler.sendEmptyMessage(10);
				};
			}.start();
			break;
		case R.id.sort_by_distance:
			showSortProgress();
			new Thread() {
				@Override
				public void run() {
					sortData = StringUtil.sortHotelByDistance(hotelsData);
					mHandler.sendEmptyMessage(10);
				};
			}.start();
			break;
		case R.id.list_map_btn:
			// 设置旋转动画
			if (mapSide) {
				mapSide = false;
				applyRotation(0, 360, 270);
				hotelsChangeMode.setImageResource(R.drawable.map_top_icon_map);
			} else {// 从列表面切换到地图面
				mapSide = true;
				applyRotation(-1, 0, 90);
				hotelsChangeMode.setImageResource(R.drawable.map_top_icon_list);
				// Going to the map also pans it to the current search centre.
				animateToCenter();
			}
			break;
		case R.id.center_layout:
			animateToCenter();
			break;
		case R.id.need_more_layout:
			// The footer button and this bottom button start the same paging request.
			showDialog();
			new Thread(inquiringMoreHotels).start();
			break;
		case R.id.show_my_position:
			mapView.getController().animateTo(
					new GeoPoint((int) (App.myLatitude * 1E6), (int) (App.myLongitude * 1E6)));
			break;
		case R.id.screen_layout:
			mIntent = new Intent(this, HotelScreenActivity.class);
			Bundle bd = new Bundle();
			bd.putString("cityname", cityName);
			bd.putString("cityid", cityId);
			mIntent.putExtras(bd);
			// The filter screen's answer arrives in onActivityResult.
			startActivityForResult(mIntent, SCREEN_REQUEST_CODE);
			break;
		case R.id.sort_layout:
			new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.sort)).setItems(
					getResources().getStringArray(R.array.sort_item), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The positions 0, 1 and 2 of the sort_item array map to price, grade
							// and distance.
							switch (which) {
							case 0:
								showSortProgress();
								new Thread() {
									@Override
									public void run() {
										sortData = StringUtil.sortHotelByPrice(hotelsData);
										mHandler.sendEmptyMessage(10);
									};
								}.start();
								break;
							case 1:
								showSortProgress();
								new Thread() {
									@Override
									public void run() {
										sortData = StringUtil.sortHotelByGrade(hotelsData);
										mHandler.sendEmptyMessage(10);
									};
								}.start();
								break;
							case 2:
								showSortProgress();
								new Thread() {
									@Override
									public void run() {
										sortData = StringUtil.sortHotelByDistance(hotelsData);
										mHandler.sendEmptyMessage(10);
									};
								}.start();
								break;
							}
						};
					}).show();
			break;
		case R.id.inquires_more_layout:
			showDialog();
			new Thread(inquiringMoreHotels).start();
			break;
		default:
			break;
		}
	}

	/**
	 * Converts degrees to E6 integers; a longitude of 116.404 becomes 116404000.
	 */
	private void animateToCenter() {
		mapView.getController().animateTo(
				new GeoPoint((int) (App.destinationLatitude * 1E6), (int) (App.destinationLongitude * 1E6)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == SCREEN_REQUEST_CODE) {
			// No intent means the filter screen gave no answer, and the current results stay.
			if (intent == null) {
				return;
			}
			press = false;
			screen = true;
			int areaid = intent.getIntExtra("areaId", 0);
			hotelclass = intent.getStringExtra("class");
			// An areaId of 0 means no area filter; 12 becomes "12".
			if (areaid == 0) {
				areaId = "";
			} else {
				areaId = areaid + "";
			}
			showDialog();
			// The filtered query is a first-page query, so message 4 replaces the list and
			// markers.
			new Thread(inquiringHotels).start();
		}
	}

	void closeProgress() {
		try {
			if (inquiresDialog != null) {
				// Nulling the field makes the next showDialog or showSortProgress build a new
				// dialog; a failing dismiss is logged and ignored.
				inquiresDialog.dismiss();
				inquiresDialog = null;
			}
		} catch (Exception e) {
			Utility.log(TAG, e.toString());
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// The map shows no routes.
		return false;
	}

	@Override
	protected void onDestroy() {
		exit();
		super.onDestroy();
	}

	private void exit() {
		// stop makes mHandler ignore any reply still on its way.
		stop = true;
		closeProgress();
		mHandler.removeCallbacks(inquiringHotels);
		mHandler.removeCallbacks(inquiringMoreHotels);
		mHandler.removeCallbacks(pressInquringHotels);
		mHandler.removeCallbacks(getHotelSum);
		if (hotelsData != null) {
			// A non-null imageLoader shows an adapter was made, so its cached images are released
			// and the loader cleared for the Hotellogo key.
			if (imageLoader != null) {
				hotelsListAdapter.recycleMemory();
				imageLoader.clear(hotelsData, "Hotellogo");
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Binds hotel JSON to list rows and loads each hotel's logo. Both maps are keyed by logo URL
	 * and let recycleMemory reset views and recycle bitmaps; imageUrl keeps the last URL for the
	 * retry after an OutOfMemoryError.
	 */
	class HotelsListAdapter extends BaseAdapter {
		private JSONArray data = null;
		String imageUrl = "";
		private HashMap<String, ImageView> viewList = new HashMap<String, ImageView>();
		private HashMap<String, Bitmap> bitmapList = new HashMap<String, Bitmap>();

		public HotelsListAdapter(Context context, JSONArray data) {
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			this.data = data;
			// Each adapter replaces the activity's imageLoader with a new one.
			imageLoader = new ImageLoader();
		}

		@Override
		public int getCount() {
			// A null array shows no rows.
			return data == null ? 0 : data.length();
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			try {
				// An index outside the array is logged and gives null.
				item = data.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView holder = null;
			// A recycled row without a holder tag is inflated anew; otherwise its child views come
			// from the tag.
			if (convertView == null || convertView.getTag() == null) {
				holder = new HolderView();
				convertView = inflater.inflate(R.layout.hotel_list_item, null);
				holder.hotelImage = (ImageView) convertView.findViewById(R.id.hotel_main_image);
				holder.hotelName = (TextView) convertView.findViewById(R.id.hotel_name);
				holder.hotelGrade = (ImageView) convertView.findViewById(R.id.hotel_grade);
				holder.hotelArea = (TextView) convertView.findViewById(R.id.hotel_area);
				holder.hotelLowPrice = (TextView) convertView.findViewById(R.id.hotel_low_price);
				holder.hotelDistance = (TextView) convertView.findViewById(R.id.hotel_distance);
				holder.hotelKuai = (ImageView) convertView.findViewById(R.id.img_list_name);
				holder.lineHotelList = (LinearLayout) convertView.findViewById(R.id.line_hotel_list);
				convertView.setTag(holder);
			} else {
				holder = (HolderView) convertView.getTag();
			}
			try {
				JSONObject hotel = new JSONObject(data.get(position).toString());
				String str_name = hotel.getString("Hotelname");
				// Names over 11 characters are cut: a 14-character name shows its first 11
				// characters and "...".
				if (str_name.length() > 11) {
					str_name = str_name.substring(0, 11) + "...";
				}
				holder.hotelName.setText(str_name);
				int grade = hotel.getInt("Avgcomment");
				// Avgcomment is halved to index the six star images, so only values 0 to 11 map to
				// an image; 7 picks index 3, icon_star4.
				holder.hotelGrade.setImageResource(gradeList[grade / 2]);
				holder.hotelArea.setText(hotel.getString("Area"));
				// 最低价格
				String price = String.format(getString(R.string.hotel_low_price), hotel.getString("Price"));
				holder.hotelLowPrice.setText(StringUtil.setTextSizeSpan(price));
				holder.hotelDistance
						.setText(hotel.getDouble("Distance") == 99999.99 ? getString(R.string.distance_is_null)
								: hotel.getDouble("Distance") + "km");
				if (intSameCity == 1) {
					holder.hotelDistance.setVisibility(View.VISIBLE);
				} else {
					holder.hotelDistance.setVisibility(View.GONE);
				}
				if (hotel.getInt("Ensure") == 1) {
					holder.hotelKuai.setVisibility(View.VISIBLE);
				} else {
					holder.hotelKuai.setVisibility(View.GONE);
				}
				imageUrl = hotel.getString("Hotellogo");
				// Once stop is set no new logo loads start.
				if (!stop) {
					setImage(holder.hotelImage, imageUrl);
				}
			} catch (JSONException e) {
				Utility.log(TAG, e.toString());
			} catch (OutOfMemoryError e) {
				Utility.log(TAG, e.toString());
				// On running out of memory every cached logo is released and this row's logo is
				// loaded once more.
				recycleMemory();
				setImage(holder.hotelImage, imageUrl);
			}
			return convertView;
		}

		private void recycleMemory() {
			Bitmap tempBitmap = null;
			// Keys are found through the Hotellogo of every row of data. Rows with no
			// matching entry throw and are skipped by the empty catch.
			for (int i = 0; i < data.length(); i++) {
				try {
					JSONObject hotel = new JSONObject(data.get(i).toString());
					String logoUrl = hotel.getString("Hotellogo");
					viewList.get(logoUrl).setImageResource(R.drawable.default_image_background);
					viewList.remove(logoUrl);
				} catch (Exception e) {
				}
			}
			for (int i = 0; i < data.length(); i++) {
				try {
					JSONObject hotel = new JSONObject(data.get(i).toString());
					String logoUrl = hotel.getString("Hotellogo");
					tempBitmap = bitmapList.get(logoUrl);
					if (tempBitmap != null) {
						if (!tempBitmap.isRecycled()) {
							tempBitmap.recycle();
						}
					}
					bitmapList.remove(logoUrl);
				} catch (Exception e) {
				}
			}
		}

		private void setImage(final ImageView iv, final String imageUrl) {
			// Tagging the view with the URL lets the callback find the row still showing that URL;
			// a row reused for another hotel has a new tag and gets no stale image.
			iv.setTag(imageUrl);
			Bitmap bitmap = imageLoader.loadBitmap(imageUrl, new ImageCallback() {
				@Override
				public void imageLoaded(Bitmap loadedBitmap, String imageUrl) {
					ImageView imageViewByTag = (ImageView) hotelsList.findViewWithTag(imageUrl);
					if (imageViewByTag != null) {
						imageViewByTag.setImageBitmap(loadedBitmap);
					}
				}
			}, true, 50);
			// A null result shows the default image until the callback sets the loaded bitmap.
			if (bitmap == null) {
				iv.setImageResource(R.drawable.default_image_background);
			} else {
				iv.setImageBitmap(bitmap);
			}
			// The maps keep the latest view and bitmap per URL, and the bitmap may be null.
			viewList.put(imageUrl, iv);
			bitmapList.put(imageUrl, bitmap);
		}
	}

	/**
	 * Caches a row's child views in its tag so a reused row needs no view lookups.
	 */
	class HolderView {
		ImageView hotelImage;
		TextView hotelName;
		ImageView hotelGrade;
		TextView hotelArea;
		TextView hotelLowPrice;
		TextView hotelDistance;
		ImageView hotelKuai;
		LinearLayout lineHotelList;
	}

	@Override
	public void parseResult(String result) {
		try {
			result = result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
			Utility.log(TAG + "_result", result);
			if (isMore) {
				hotelsMoreData = new JSONArray(result);
				for (int i = 0; i < hotelsMoreData.length(); i++) {
					JSONObject opt = hotelsMoreData.getJSONObject(i);
					String coord = opt.getString("Coord");
					if (coord.equals("")) {
						opt.put("Distance", 99999.99);
						opt.put("Longitude", 0);
						opt.put("Latitude", 0);
					} else {
						String[] coordArray = coord.split(",");
						double distance = LatLonUtil.getDistance(App.destinationLongitude, App.destinationLatitude,
								Double.parseDouble(coordArray[0]), Double.parseDouble(coordArray[1]));
						opt.put("Distance", distance);
						opt.put("Longitude", Double.parseDouble(coordArray[0]));
						opt.put("Latitude", Double.parseDouble(coordArray[1]));
					}
					hotelsMoreData.put(i, opt);
				}
				if (hotelsMoreData != null) {
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendEmptyMessage(7);
				}
			} else {
				// Any reply that is not a further page replaces the whole list.
				hotelsData = null;
				hotelsData = new JSONArray(result);
				for (int i = 0; i < hotelsData.length(); i++) {
					JSONObject opt = hotelsData.getJSONObject(i);
					String coord = opt.getString("Coord");
					if (coord.equals("")) {
						opt.put("Distance", 99999.99);
						opt.put("Longitude", 0);
						opt.put("Latitude", 0);
					} else {
						// A long-press reply is measured from the pressed point, which becomes the
						// search centre only in message 4.
						String[] coordArray = coord.split(",");
						double distance = LatLonUtil.getDistance(press ? lon : App.destinationLongitude,
								press ? lat : App.destinationLatitude,
								Double.parseDouble(coordArray[0]), Double.parseDouble(coordArray[1]));
						opt.put("Distance", distance);
						opt.put("Longitude", Double.parseDouble(coordArray[0]));
						opt.put("Latitude", Double.parseDouble(coordArray[1]));
					}
					hotelsData.put(i, opt);
				}
				mHandler.sendEmptyMessage(4);
			}
		} catch (Exception e) {
			Utility.log(TAG + "_parseResult", e.toString());
			mHandler.sendEmptyMessage(3);
		}
	}

	@Override
	public void onError(String errMsg) {
		Utility.log(TAG + "_onError", errMsg);
		// Network failures reach the user through the same message 3 as parse errors.
		mHandler.sendEmptyMessage(3);
	}

	/**
	 * Starts the second half of the flip once the first half has ended.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Posting runs the swap after this callback returns, on a later pass of the main loop.
			mContainer.post(new SwapViews(mPosition));
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * This class is responsible for swapping the views and start the second
	 * half of the animation.
	 */
	private final class SwapViews implements Runnable {

		/**
		 * Below 0 means the map face is next, otherwise the list face.
		 */
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;
			if (mPosition > -1) {
				hotelsList.requestFocus();
				listLayout.setVisibility(View.VISIBLE);
				mapLayout.setVisibility(View.GONE);
				// The second half turns from edge-on back to flat; the final false passes the
				// opposite of the true given to the first half.
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			} else {
				// 去除ListView的滑动监听器
				hotelsList.setOnScrollListener(null);
				listLayout.setVisibility(View.GONE);
				mapLayout.setVisibility(View.VISIBLE);
				mapLayout.requestFocus();
				rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);
			}
			rotation.setDuration(300);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			mContainer.startAnimation(rotation);
		}
	}
}
