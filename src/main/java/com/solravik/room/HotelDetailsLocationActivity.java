/*
 * Shows a hotel on a Baidu map with the user's position, nearby places of a chosen category, and
 * walking or transit routes between a marker and the hotel. init reads the hotel's coordinates
 * from the intent's JSON extra, starts the shared map manager and starts a first nearby search.
 * MySearchListener stores each search result in fields and posts a numbered message to mHandler,
 * which redraws the overlays. Tapping a marker shows one shared popup whose buttons open the route
 * dialog in checkTraffic or a panorama screen. Each search first shows the loading dialog, and
 * closing that dialog sets stop so a late result is dropped.
 */
package com.solravik.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKStep;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRoutePlan;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.solravik.App;
import com.solravik.baiduqj.panoramaviewdemo.PanoramaDemoActivityMain;
import com.solravik.overlaymanager.ManagedOverlay;
import com.solravik.overlaymanager.ManagedOverlayItem;
import com.solravik.overlaymanager.MarkerRenderer;
import com.solravik.overlaymanager.OverlayManager;
import com.solravik.ui.SolravikLoadingDialog;
import com.solravik.util.EventHandler;
import com.solravik.util.ScreenManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HotelDetailsLocationActivity extends MapActivity implements
		OnClickListener {
	
	private static final String TAG = "HotelDetailsLocationActivity->";
	/**
	 * Route start node, set by the walking and transit callbacks; case 3 of mHandler animates the
	 * map to its point.
	 */
	private MKPlanNode start;
	/**
	 * Marker icon for the current nearby-search category, chosen before each search and used by
	 * setPoiResult and markerRenderer for the result items.
	 */
	private Drawable drawable;
	private String cityName = "";// 当前城市
	private Button aroundBtn;
	private Button myPositionBtn;
	private LinearLayout line_quanjing;
	private LinearLayout line_hotel;
	private SolravikLoadingDialog getLineDialog;
	private boolean stop = false;
	private Button showTransitLine;
	private MapView hotelLocation;
	private double hotelLatitude;
	private double hotelLongtitude;
	private OverlayManager overlayManager;
	private ManagedOverlay managedOverlay;
	private TextView hotelNameTv;
	/**
	 * Places from the latest successful nearby search; setPoiResult turns each one into a marker.
	 */
	private ArrayList<MKPoiInfo> poiInfo;
	private MKSearch mMKSearch;
	private String hotelName;
	private View popView;
	private TextView popViewTitle;
	private RouteOverlay routeOverlay;
	private TransitOverlay transitOverlay;
	/**
	 * Filled by onGetTransitRouteResult and the transit button, then read by showTransit when it
	 * opens TransitActivity.
	 */
	private String transitDistance;
	private String[] transitStep;
	private String transitStartName;
	private String transitEndName;
	private SolravikLoadingDialog displayDialog;
	/**
	 * The no-argument Handler binds to the thread that builds the activity, so the overlay changes
	 * below run on the UI thread even though the search callbacks post the messages. Message 1 is
	 * a nearby-search result, 2 a transit route and 3 a walking route.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// stop becomes true when the loading dialog is closed or cancelled, so a result that
			// arrives after cancelling is ignored. Each new search sets it back to false.
			if (stop) {
			} else {
				switch (msg.what) {
				case 1:
					// Nearby results replace any route, so the button that reopens the transit
					// list is hidden.
					showTransitLine.setVisibility(View.GONE);
					try {
						// setHotelPoint clears the managed overlays before it redraws the hotel,
						// so markers from the previous category go away; the catch shows the
						// empty-result toast for any failure while drawing.
						setHotelPoint();
						setPoiResult();
					} catch (Exception e) {
						EventHandler.showToast(getString(R.string.around_is_null));
					} finally {
						closeProgress();
					}
					break;
				case 2:
					// Clearing the map's overlay list also removes an earlier transit or walking
					// overlay before the markers and the new route are added back.
					hotelLocation.getOverlays().clear();
					setHotelPoint();
					try {
						setPoiResult();
					} catch (Exception e) {
						Utility.log(TAG, e.getMessage());
					}
					hotelLocation.getOverlays().add(transitOverlay);
					hotelLocation.invalidate();
					closePopView();
					closeProgress();
					showTransitLine.setVisibility(View.VISIBLE);
					// After the route is drawn, its plan summaries open at once in
					// TransitActivity; the button shown above reopens them later.
					showTransit();
					break;
				case 3:
					showTransitLine.setVisibility(View.GONE);
					hotelLocation.getOverlays().clear();
					setHotelPoint();
					try {
						setPoiResult();
					} catch (Exception e) {
						Utility.log(TAG, e.getMessage());
					}
					hotelLocation.getOverlays().add(routeOverlay);
					hotelLocation.invalidate();
					// Centers on the route start, unlike case 2, which leaves the map where it
					// was.
					hotelLocation.getController().animateTo(start.pt);
					closePopView();
					closeProgress();
					break;
				default:
					break;
				}
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, so this line comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_location);
		Utility.log(TAG, "onCreate");
		System.gc();
		System.runFinalization();
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}

	private void init() {
		hotelLocation = (MapView) findViewById(R.id.hotel_location_mapview);
		// The map manager is shared through App and built only once; each visit starts it here and
		// in onResume, and onPause stops it.
		if (App.mBMapMan == null) {
			App.mBMapMan = new BMapManager(getApplication());
			App.mBMapMan.init(App.mStrKey, new App.MyGeneralListener());
		}
		App.mBMapMan.start();
		// Ties this MapActivity to the manager, which must already be started before the map view
		// is used.
		super.initMapActivity(App.mBMapMan);
		hotelLocation.setBuiltInZoomControls(true);
		hotelLocation.setDrawOverlayWhenZooming(true);
		hotelLocation.getController().setZoom(16);
		overlayManager = new OverlayManager(this, hotelLocation);
		initPopview();
		Intent mIntent = getIntent();
		Bundle extras = mIntent.getExtras();
		try {
			// Expects a JSON string under "hoteldata" with Latitude, Longitude and Hotelname. If
			// parsing fails, hotelLatitude stays 0 and setHotelPoint centers on App's destination
			// with no hotel marker.
			JSONObject mJSONObject = new JSONObject(extras.getString("hoteldata"));
			hotelLatitude = mJSONObject.getDouble("Latitude");
			hotelLongtitude = mJSONObject.getDouble("Longitude");
			hotelName = mJSONObject.getString("Hotelname");
			cityName = extras.getString("cityname");
			Utility.system(TAG, cityName);
		} catch (JSONException e) {
			Utility.log(TAG, e.getMessage());
		}
		hotelNameTv = (TextView) findViewById(R.id.hotel_location_head);
		hotelNameTv.setText(hotelName);
		setHotelPoint();
		mMKSearch = new MKSearch();
		// The search must be initialised with the shared manager before any search call; every
		// result comes back through MySearchListener.
		mMKSearch.init(App.mBMapMan, new MySearchListener());
		drawable = getResources().getDrawable(R.drawable.catering_mark);
		// Degrees times 1E6, cast to int, give the microdegree GeoPoint form, for example 39.915
		// becomes 39915000. The cast truncates toward zero.
		mMKSearch.poiSearchNearBy(getString(R.string.poi_catering), new GeoPoint(
				(int) (hotelLatitude * 1E6), (int) (hotelLongtitude * 1E6)),
				1000);
		aroundBtn = (Button) findViewById(R.id.hotel_location_around_btn);
		aroundBtn.setOnClickListener(this);
		myPositionBtn = (Button) findViewById(R.id.hotel_location_my_position_btn);
		myPositionBtn.setOnClickListener(this);
		showTransitLine = (Button) findViewById(R.id.show_transit_line);
		showTransitLine.setOnClickListener(this);
		showTransitLine.setVisibility(View.GONE);
	}

	// 将地图中心移到酒店并标注；无酒店坐标时移到目的地
	private void setHotelPoint() {
		if (hotelLatitude == 0d) {
			hotelLocation.getController().setCenter(
					new GeoPoint((int) (App.destinationLatitude * 1E6),
							(int) (App.destinationLongitude * 1E6)));
		} else {
			hotelLocation.getController()
					.setCenter(new GeoPoint((int) (hotelLatitude * 1E6),(int) (hotelLongtitude * 1E6)));
			createOverlayWithCustomMarkerRenderer();
		}
	}

	/**
	 * Rebuilds the marker layer with two items: the hotel, which gets focus so its popup opens,
	 * and the user's position from App. Both items carry their own rendered drawable, so
	 * markerRenderer leaves them as they are.
	 */
	public void createOverlayWithCustomMarkerRenderer() {
		overlayManager.clearAllOverlay();
		Drawable hotelDrawable = getResources().getDrawable(
				R.drawable.map_hotel_bg_press);
		managedOverlay = overlayManager.createOverlay("markerOverlay",
				hotelDrawable);
		managedOverlay.setOnFocusChangeListener(this.overlayListener);
		managedOverlay.setCustomMarkerRenderer(this.markerRenderer);
		ManagedOverlayItem item = managedOverlay.createItem(new GeoPoint(
				(int) (hotelLatitude * 1E6), (int) (hotelLongtitude * 1E6)),
				hotelName, "酒店");
		item.setCustomRenderedDrawable(hotelDrawable);
		managedOverlay.setFocus(item);
		Drawable mySign = getResources().getDrawable(R.drawable.map_myplace);
		// Bounds put the icon's bottom center on the point; a 40 by 60 image gets (-20, -60, 20,
		// 0).
		mySign.setBounds(-mySign.getIntrinsicWidth() / 2, -mySign.getIntrinsicHeight(),
				mySign.getMinimumWidth() / 2, 0);
		ManagedOverlayItem mySignItem = managedOverlay.createItem(new GeoPoint(
				(int) (App.myLatitude * 1E6), (int) (App.myLongitude * 1E6)),
				App.localityName);
		// The user's position item opens no clickable popup.
		mySignItem.setPopViewClickable(false);
		mySignItem.setMarker(getResources().getDrawable(R.drawable.map_myplace));
		mySignItem.setCustomRenderedDrawable(mySign);
		overlayManager.populate();
		hotelLocation.invalidate();
	}

	/**
	 * Only the nearby, transit and walking callbacks act; the rest are empty because this screen
	 * starts no other search.
	 */
	private class MySearchListener implements MKSearchListener {
		
		@Override
		public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
		}
		
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult paramMKDrivingRouteResult,
				int error) {
		}
		
		@Override
		public void onGetPoiResult(MKPoiResult paramMKPoiResult,
				int type, int error) {
			Utility.system(TAG , "onGetPoiResult");
			// error is the error code, and 0 means success. On failure no message is sent, so
			// the progress dialog is closed here instead.
			if (error == 0 && paramMKPoiResult != null) {
				poiInfo = paramMKPoiResult.getAllPoi();
				mHandler.sendEmptyMessage(1);
			} else {
				EventHandler.showToast(getString(R.string.baidu_result_error));
				closeProgress();
			}
		}
		
		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult paramMKTransitRouteResult,
				int error) {
			Utility.system(TAG, "onGetTransitRouteResult");
			if (error == 0 && paramMKTransitRouteResult != null) {
				// Only plan 0 is drawn and measured; the other plans appear only as text summaries
				// in transitStep.
				transitOverlay = new TransitOverlay(HotelDetailsLocationActivity.this,
						hotelLocation);
				MKTransitRoutePlan plan = paramMKTransitRouteResult.getPlan(0);
				int distanceM = plan.getDistance();
				// Over 1000 m the distance is shown in km with three decimals: 2345 gives
				// "2.345公里" and 1050 gives "1.050公里". Exactly 1000 is not over, so it stays
				// "1000米".
				if (distanceM > 1000) {
					String distanceKm = String.valueOf(distanceM / 1000) + "."
							+ String.format(Locale.US, "%03d", distanceM % 1000);
					transitDistance = distanceKm + "公里";
				} else {
					transitDistance = distanceM + "米";
				}
				Utility.system(TAG, "距离:" + transitDistance);
				int transitNums = paramMKTransitRouteResult.getNumPlan();
				// At most 9 plans are summarised, so transitStep holds no more than 9 entries.
				if (transitNums > 9) {
					transitNums = 9;
				}
				transitStep = new String[transitNums];
				for (int l = 0; l < transitNums; l++) {
					String line = "";
					for (int j = 0; j < paramMKTransitRouteResult.getPlan(l).getNumLines(); j++) {
						int stops = paramMKTransitRouteResult.getPlan(l).getLine(j).getNumViaStops();
						String title = paramMKTransitRouteResult.getPlan(l).getLine(j).getTitle();
						// The part of the title before "(", or the whole title without one. For
						// example, a title "1路(A-B)" with 5 via stops becomes "1路(5站)".
						int index = title.indexOf("(");
						String lineName = index < 0 ? title : title.substring(0, index);
						lineName = lineName + "(" + stops + "站)";
						// Lines of one plan are joined with "转", and the final one is cut off on
						// the next step; two lines give "1路(5站)转2路(3站)".
						line = line + lineName + "转";
					}
					transitStep[l] = line.substring(0, line.lastIndexOf("转"));
					Utility.system(TAG, "节点信息" + (l + 1) + "：" + transitStep[l]);
				}
				transitOverlay.setData(plan);
				start = paramMKTransitRouteResult.getStart();
				mHandler.sendEmptyMessage(2);
			} else {
				EventHandler.showToast(getString(R.string.baidu_result_error));
				closeProgress();
			}
		}
		
		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult paramMKWalkingRouteResult,
				int error) {
			Utility.system(TAG, "onGetWalkingRouteResult");
			if (error == 0 && paramMKWalkingRouteResult != null) {
				routeOverlay = new RouteOverlay(HotelDetailsLocationActivity.this,
						hotelLocation);
				// Only the first route of the first plan is drawn; the step texts are only built
				// for the log.
				MKRoute route = paramMKWalkingRouteResult.getPlan(0).getRoute(0);
				int distanceM = route.getDistance();
				String walkDistance = null;
				if (distanceM > 1000) {
					String distanceKm = String.valueOf(distanceM / 1000) + "."
							+ String.format(Locale.US, "%03d", distanceM % 1000);
					walkDistance = distanceKm + "公里---节点数量:" + route.getNumSteps();
				} else {
					walkDistance = distanceM + "米---节点数量:" + route.getNumSteps();
				}
				Utility.system(TAG, "距离:" + walkDistance);
				int walkNums = route.getNumSteps();
				String[] walkStep = new String[walkNums];
				for (int l = 0; l < walkNums; l++) {
					MKStep step = route.getStep(l);
					walkStep[l] = step.getContent();
					Utility.system(TAG, "节点信息：" + walkStep[l]);
				}
				routeOverlay.setData(route);
				start = paramMKWalkingRouteResult.getStart();
				mHandler.sendEmptyMessage(3);
			} else {
				EventHandler.showToast(getString(R.string.baidu_result_error));
				closeProgress();
			}
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
		}

		@Override
		public void onGetRGCShareUrlResult(String arg0, int arg1) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {
		}
	}

	/**
	 * Adds a second overlay for the POI items next to the hotel layer. Each item takes the place's
	 * name as title and its phone number as snippet, and the title later becomes the route start
	 * in checkTraffic.
	 */
	private void setPoiResult() {
		managedOverlay = overlayManager.createOverlay("markerOverlay", drawable);
		managedOverlay.setOnFocusChangeListener(this.overlayListener);
		managedOverlay.setCustomMarkerRenderer(this.markerRenderer);
		overlayManager.populate();
		if (poiInfo != null) {
			for (int i = 0; i < poiInfo.size(); i++) {
				MKPoiInfo poi = poiInfo.get(i);
				managedOverlay.createItem(poi.pt, poi.name, poi.phoneNum);
			}
		}
		hotelLocation.invalidate();
	}

	private void closePopView() {
		if (popView != null) {
			popView.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the route dialog at the top of the screen. When the tapped marker is the hotel, the
	 * start field is left empty for the user to type; otherwise the place name is the start and
	 * the hotel the end.
	 */
	private void checkTraffic(String startName) {
		stop = false;
		displayDialog = new SolravikLoadingDialog(HotelDetailsLocationActivity.this,
				R.layout.check_traffic_popview, R.style.FullHeightDialog,
				Gravity.TOP);
		displayDialog.show();
		final LinearLayout transit = (LinearLayout) displayDialog
				.findViewById(R.id.transit_type_btn);
		LinearLayout walk = (LinearLayout) displayDialog
				.findViewById(R.id.walk_type_btn);
		final ImageButton changePosition = (ImageButton) displayDialog
				.findViewById(R.id.change_position_btn);
		final EditText startPosition = (EditText) displayDialog
				.findViewById(R.id.start_position_et);
		final EditText endPosition = (EditText) displayDialog
				.findViewById(R.id.end_position_et);
		if (startName.equals(hotelName)) {
			startPosition.setText("");
		} else {
			startPosition.setText(startName);
		}
		endPosition.setText(hotelName);
		changePosition.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String startName = startPosition.getText().toString();
				String endName = endPosition.getText().toString();
				startPosition.setText(endName);
				endPosition.setText(startName);
			}
		});
		walk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String startName = startPosition.getText().toString();
				String endName = endPosition.getText().toString();
				// Both ends must be filled; an empty field only shows a toast and starts no
				// search.
				if (startName == null || startName.equals("") || endName == null
						|| endName.equals("")) {
					EventHandler.showToast(getString(R.string.input_position_is_null));
				} else {
					// showMKSearchProgress also closes this route dialog, so the dialog is gone
					// while the search runs.
					showMKSearchProgress();
					MKPlanNode start = new MKPlanNode();
					start.name = startName;
					MKPlanNode end = new MKPlanNode();
					end.name = endName;
					mMKSearch.setDrivingPolicy(0);
					Utility.system(TAG, startName + "=>" + endName);
					// The search goes by place names within cityName, so the result depends on
					// that city from the intent.
					mMKSearch.walkingSearch(cityName, start, cityName, end);
				}
			}
		});
		transit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Kept in fields so that showTransit can pass the names on after the result
				// arrives.
				transitStartName = startPosition.getText().toString();
				transitEndName = endPosition.getText().toString();
				if (transitStartName == null || transitStartName.equals("")
						|| transitEndName == null || transitEndName.equals("")) {
					EventHandler.showToast(getString(R.string.input_position_is_null));
				} else {
					showMKSearchProgress();
					MKPlanNode start = new MKPlanNode();
					start.name = transitStartName;
					MKPlanNode end = new MKPlanNode();
					end.name = transitEndName;
					mMKSearch.setTransitPolicy(4);
					Utility.system(TAG, transitStartName + "=>" + transitEndName);
					mMKSearch.transitSearch(cityName, start, end);
				}
			}
		});
	}

	/**
	 * Resets stop so the coming result is handled. The loading dialog is built lazily, and
	 * closeProgress sets it back to null, so it is rebuilt for the first search after each close.
	 */
	private void showMKSearchProgress() {
		stop = false;
		closeDialog();
		if (getLineDialog == null) {
			getLineDialog = new SolravikLoadingDialog(HotelDetailsLocationActivity.this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			TextView loadingTxt = (TextView) getLineDialog
					.findViewById(R.id.load_info_text);
			loadingTxt.setText(StringUtil.getShowText(HotelDetailsLocationActivity.this));
			ImageView closeIcon = (ImageView) getLineDialog
					.findViewById(R.id.close_dialog_icon);
			closeIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Closing by icon or by cancel both set stop, so mHandler drops the result of
					// the search still running.
					stop = true;
					closeProgress();
				}
			});
			getLineDialog.setCancelable(true);
			getLineDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					stop = true;
					closeProgress();
				}
			});
			getLineDialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
		}
		getLineDialog.show();
	}

	/**
	 * Both close methods set their dialog to null after dismissing it, so a second call does
	 * nothing; errors from dismiss are only logged.
	 */
	void closeDialog() {
		try {
			if (displayDialog != null) {
				displayDialog.dismiss();
				displayDialog = null;
			}
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}
	
	void closeProgress() {
		try {
			if (getLineDialog != null) {
				getLineDialog.dismiss();
				getLineDialog = null;
			}
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}

	private void initPopview() {
		// One shared popup is added to the map once and stays hidden until a marker gains focus.
		popView = super.getLayoutInflater().inflate(
				R.layout.hotel_location_popview, null);
		// Anchored at bottom center, so overlayListener's negative y offset lifts the popup above
		// the marker.
		hotelLocation.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		popView.setVisibility(View.GONE);
		popViewTitle = (TextView) popView.findViewById(R.id.pop_view_title);
		line_quanjing = (LinearLayout) popView.findViewById(R.id.line_pop_qjt);
		line_hotel = (LinearLayout) popView.findViewById(R.id.line_pop_hotel_t);
	}

	/**
	 * Focus loss, shown as a null item, leaves the popup hidden. On focus the map moves to the
	 * item, both popup buttons are bound again to this item's title and point, and the popup is
	 * placed at the item raised by its marker's height, so a 60 px tall marker gives y = -60.
	 */
	public ManagedOverlay.OnFocusChangeListener overlayListener = new ManagedOverlay.OnFocusChangeListener() {
		public void onFocusChanged(ManagedOverlay paramManagedOverlay,
				final ManagedOverlayItem paramManagedOverlayItem) {
			if (popView != null) {
				popView.setVisibility(View.GONE);
			}
			if (paramManagedOverlayItem != null) {
				MapView.LayoutParams geoLP = null;
				hotelLocation.getController().animateTo(
						new GeoPoint(paramManagedOverlayItem.getPoint()
								.getLatitudeE6(), paramManagedOverlayItem
								.getPoint().getLongitudeE6()));
				final String title = paramManagedOverlayItem.getTitle();
				popViewTitle.setText(title);
				line_hotel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						checkTraffic(title);
					}
				});
				line_quanjing.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int lat = paramManagedOverlayItem.getPoint()
								.getLatitudeE6();
						int lon = paramManagedOverlayItem.getPoint()
								.getLongitudeE6();
						// Converts microdegrees back to degree strings, so 39915000 becomes
						// "39.915".
						openQj(lat / 1000000f + "", lon / 1000000f + "");
					}
				});
				geoLP = (MapView.LayoutParams) popView
						.getLayoutParams();
				geoLP.point = paramManagedOverlayItem.getPoint();
				Drawable markerDrawable = paramManagedOverlayItem
						.getCustomRenderedDrawable();
				geoLP.y = (-markerDrawable.getIntrinsicHeight());
				hotelLocation.updateViewLayout(popView,
						geoLP);
				popView.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Items with their own drawable keep it. Any other item gets the current category icon, stored
	 * on the item, so later renders keep that icon even after the category changes, and
	 * overlayListener reads its height for the popup offset.
	 */
	public MarkerRenderer markerRenderer = new MarkerRenderer() {
		public Drawable render(
				ManagedOverlayItem paramManagedOverlayItem,
				Drawable paramDrawable, int index) {
			Drawable marker;
			if (paramManagedOverlayItem.getCustomRenderedDrawable() != null) {
				marker = paramManagedOverlayItem.getCustomRenderedDrawable();
			} else {
				final View mapLabelView = getLayoutInflater().inflate(
						R.layout.maplabel, null);
				// 将布局转化为0像素(pixel)的位图
				mapLabelView.setDrawingCacheEnabled(true);
				mapLabelView.measure(
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				mapLabelView.layout(0, 0, 0, 0);
				mapLabelView.buildDrawingCache();
				paramManagedOverlayItem.setCustomRenderedDrawable(drawable);
				marker = drawable;
			}
			return marker;
		}
	};
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		if (App.mBMapMan != null) {
			App.mBMapMan.start();
		}
		App.restart(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		if (App.mBMapMan != null) {
			App.mBMapMan.stop();
		}
		super.onPause();
	}

	/**
	 * Tells MapActivity that no route is shown.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hotel_location_around_btn:
			if (popView != null) {
				popView.setVisibility(View.GONE);
			}
			// The list comes from R.array.map_around_item, and its entries must stay in the order
			// of the cases below: catering, park, KTV, traffic. Any other index does nothing.
			new AlertDialog.Builder(HotelDetailsLocationActivity.this)
					.setTitle(getString(R.string.around))
					.setItems(getResources().getStringArray(R.array.map_around_item),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										showMKSearchProgress();
										// The icon is set before the search, because the result
										// handler and markerRenderer read drawable when the answer
										// arrives.
										drawable = getResources().getDrawable(
												R.drawable.catering_mark);
										mMKSearch.poiSearchNearBy(getString(R.string.poi_catering),
												new GeoPoint(
														(int) (hotelLatitude * 1E6),
														(int) (hotelLongtitude * 1E6)),
												1000);
										break;
									case 1:
										showMKSearchProgress();
										drawable = getResources().getDrawable(
												R.drawable.park_mark);
										mMKSearch.poiSearchNearBy(getString(R.string.poi_park),
												new GeoPoint(
														(int) (hotelLatitude * 1E6),
														(int) (hotelLongtitude * 1E6)),
												1000);
										break;
									case 2:
										showMKSearchProgress();
										drawable = getResources().getDrawable(
												R.drawable.ktv_mark);
										mMKSearch.poiSearchNearBy("KTV",
												new GeoPoint(
														(int) (hotelLatitude * 1E6),
														(int) (hotelLongtitude * 1E6)),
												1000);
										break;
									case 3:
										showMKSearchProgress();
										drawable = getResources().getDrawable(
												R.drawable.traffic_mark);
										mMKSearch.poiSearchNearBy(getString(R.string.poi_traffic),
												new GeoPoint(
														(int) (hotelLatitude * 1E6),
														(int) (hotelLongtitude * 1E6)),
												1000);
										break;
									}
								}
							}).show();
			break;
		case R.id.hotel_location_my_position_btn:
			// Only moves the map center; the markers are not redrawn.
			hotelLocation.getController().setCenter(
					new GeoPoint((int) (App.myLatitude * 1E6),
							(int) (App.myLongitude * 1E6)));
			break;
		case R.id.show_transit_line:
			showTransit();
			break;
		}
	}

	/**
	 * Passes the names, the distance of plan 0 and up to 9 plan summaries from the last transit
	 * search to TransitActivity.
	 */
	private void showTransit() {
		Intent mIntent = new Intent(HotelDetailsLocationActivity.this,
				TransitActivity.class);
		Bundle extras = new Bundle();
		extras.putString("transitStartName", transitStartName);
		extras.putString("transitEndName", transitEndName);
		extras.putString("transitDistance", transitDistance);
		extras.putStringArray("transitStep", transitStep);
		mIntent.putExtras(extras);
		startActivity(mIntent);
	}

	/**
	 * Opens the panorama screen with type 2 and the point's latitude and longitude as strings.
	 */
	private void openQj(String lat, String lon) {
		int type = 2;
		DemoInfo demo = new DemoInfo(type, R.string.demo_title_panorama,
				R.string.demo_desc_panorama2, PanoramaDemoActivityMain.class);
		Intent mIntent = new Intent(HotelDetailsLocationActivity.this, demo.demoClass);
		mIntent.putExtra("type", type);
		mIntent.putExtra("lat", lat);
		mIntent.putExtra("lon", lon);
		startActivity(mIntent);
	}

	/**
	 * Groups a panorama screen's type, title and description resource ids and its activity class;
	 * openQj uses it to choose the activity to launch.
	 */
	private static class DemoInfo {
		private final int title;
		private final int desc;
		private final int type;
		private final Class<? extends Activity> demoClass;

		public DemoInfo(int type, int title, int desc,
				Class<? extends Activity> demoClass) {
			this.title = title;
			this.desc = desc;
			this.type = type;
			this.demoClass = demoClass;
		}
	}
}
