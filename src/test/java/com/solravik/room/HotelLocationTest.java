/*
 * Tests the hotel location map screen, which is reached through the list, the rooms screen and its
 * map link for hotel 1001, along with the transit plan list and the panorama it launches. openMap
 * is the shared entry: it waits until a second overlay, from the catering search, joins the
 * hotel's before any test starts. tap converts degrees to screen pixels through the map's own
 * projection and sends a down and up pair. centre reads the geo point under the map's middle.
 * routeDialog and waitForSearch open the popup's route dialog and wait for the latest dialog to
 * close. The @Before position is what the "my position" button centres on.
 */
package com.solravik.room;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.solravik.App;
import com.solravik.baiduqj.panoramaviewdemo.PanoramaDemoActivityMain;

/**
 * The hotel location map (reached from the rooms screen's map link), the transit plans and
 * the panorama (from the map popup).
 */
@RunWith(RobolectricTestRunner.class)
public class HotelLocationTest extends WithBackend {
    /**
     * The hotel name appears as the screen header, the popup title, the route's end and the
     * transit end name.
     */
    private static final String HOTEL = "如家快捷酒店(王府井店)";

    @Before
    public void state() {
        App.checkInDate = "2030-05-01";
        App.departureDate = "2030-05-02";
        // located at 西单
        App.myLatitude = 39.9106;
        // The user is placed at 西单. The my-position check later expects these degrees times 1E6:
        // 39910600,116374000.
        App.myLongitude = 116.374;
        App.localityName = "北京市";
    }

    /** Hotel 1001 opened from the 北京 list (as HotelDetailsRoomsTest does it), then its rooms screen's map link. */
    private HotelDetailsLocationActivity openMap() {
        // The same route a user takes: open hotel 1001 from the 北京 list, show its rooms, then
        // follow the map link, checking on the way that the link leads to the location screen.
        HotelDetailsRoomsActivity rooms = HotelDetailsRoomsTest.showRooms(HotelDetailsRoomsTest.openFromList("1001"));
        rooms.findViewById(R.id.hotel_map_around).performClick();
        Intent map = shadowOf(rooms).getNextStartedActivity();
        assertEquals(HotelDetailsLocationActivity.class.getName(), map.getComponent().getClassName());
        HotelDetailsLocationActivity location = Robolectric.buildActivity(HotelDetailsLocationActivity.class, map).setup().get();
        MapView mapView = mapView(location);
        // the catering search started with the screen adds its overlay to the hotel's
        TestSupport.waitFor(() -> mapView.getOverlays().size() == 2);
        return location;
    }

    private static MapView mapView(HotelDetailsLocationActivity location) {
        return (MapView) location.findViewById(R.id.hotel_location_mapview);
    }

    private static void touch(View v, int action, Point p) {
        long now = SystemClock.uptimeMillis();
        // The event is built with meta state 0 and recycled after dispatch so the pooled
        // MotionEvent can be reused.
        MotionEvent e = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap just above the point, inside a marker anchored bottom-centre on it. */
    private static void tap(MapView map, double lat, double lon) {
        // GeoPoint takes micro-degrees, so 39.9125 becomes 39912500. The y value is raised 4 px so
        // the tap lands inside a marker that hangs above its point.
        Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
        p.y -= 4;
        touch(map, MotionEvent.ACTION_DOWN, p);
        touch(map, MotionEvent.ACTION_UP, p);
        // The map handles the tap through posted work, so the main looper is idled before the
        // popup is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String centre(MapView map) {
        // The point under the map's middle, printed as "lat,lon" in micro-degrees, for example
        // 39914000,116411000 for the hotel.
        return map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2).toString();
    }

    private static String popupTitle(HotelDetailsLocationActivity location) {
        return ((TextView) location.findViewById(R.id.pop_view_title)).getText().toString();
    }

    /** The route dialog of the popup's 路线 link. */
    private static Dialog routeDialog(HotelDetailsLocationActivity location) {
        location.findViewById(R.id.line_pop_hotel_t).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void waitForSearch() {
        // Waits until the latest dialog, shown while a search runs, stops showing. A dialog must
        // already exist: getLatestDialog returns null when none was shown.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hotelPopupNearbySearchesAndMyPosition() {
        HotelDetailsLocationActivity location = openMap();
        MapView map = mapView(location);
        assertEquals(HOTEL, ((TextView) location.findViewById(R.id.hotel_location_head)).getText().toString());
        assertEquals(View.VISIBLE, ((View) location.findViewById(R.id.pop_view_title).getParent()).getVisibility());
        assertEquals(HOTEL, popupTitle(location));
        // The map opens centred on the hotel at 39.914, 116.411.
        assertEquals("39914000,116411000", centre(map));

        // This is a marker from the catering search that openMap waited for. Tapping it moves the
        // popup from the hotel to that place.
        tap(map, 39.9125, 116.4108);
        assertEquals("全聚德烤鸭店(王府井店)", popupTitle(location));

        location.findViewById(R.id.hotel_location_around_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // KTV
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog_icon).performClick(); // cancelled, then chosen again
        location.findViewById(R.id.hotel_location_around_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitForSearch();
        tap(map, 39.9165, 116.4125);
        // After the KTV search a KTV marker can be tapped, so the second choice ran even though
        // the first one was closed.
        assertEquals("金嗓子KTV(王府井店)", popupTitle(location));

        location.findViewById(R.id.hotel_location_my_position_btn).performClick();
        assertEquals("39910600,116374000", centre(map));
    }

    @Test
    public void walkingRouteFromANearbyPlaceToTheHotel() {
        HotelDetailsLocationActivity location = openMap();
        MapView map = mapView(location);
        tap(map, 39.9125, 116.4108);
        // The route dialog starts from the place in the popup and ends at the hotel.
        Dialog dialog = routeDialog(location);
        assertEquals("全聚德烤鸭店(王府井店)", ((EditText) dialog.findViewById(R.id.start_position_et)).getText().toString());
        assertEquals(HOTEL, ((EditText) dialog.findViewById(R.id.end_position_et)).getText().toString());

        dialog.findViewById(R.id.walk_type_btn).performClick();
        waitForSearch();
        Overlay last = map.getOverlays().get(map.getOverlays().size() - 1);
        assertTrue(last instanceof RouteOverlay);
        // The map centres on the walking route's start point, 39912500,116410800. The
        // transit-plans button stays hidden for a walking route.
        assertEquals("39912500,116410800", centre(map));
        assertEquals(View.GONE, location.findViewById(R.id.show_transit_line).getVisibility());
    }

    @Test
    public void transitRouteOpensTheTransitPlans() throws Exception {
        backend.Store.data().getJSONArray("mapBusLines").getJSONObject(0).put("title", "1路"); // no "(...)"
        HotelDetailsLocationActivity location = openMap();
        MapView map = mapView(location);
        Dialog dialog = routeDialog(location);
        EditText start = (EditText) dialog.findViewById(R.id.start_position_et);
        // Idling for 0 lets the dialog be laid out, so the EditText has a real width to compare
        // with half the screen.
        TestSupport.idleFor(0);
        assertTrue(start.getWidth() > start.getResources().getDisplayMetrics().widthPixels / 2); // room to type
        // Nothing was tapped, so the popup still shows the hotel and the start field is left empty
        // for the user to type in.
        assertEquals("", start.getText().toString());
        start.setText("西单");

        dialog.findViewById(R.id.transit_type_btn).performClick();
        waitForSearch();
        assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof TransitOverlay);
        assertEquals(View.VISIBLE, location.findViewById(R.id.show_transit_line).getVisibility());
        Intent intent = shadowOf(location).getNextStartedActivity();
        assertEquals(TransitActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("西单", intent.getStringExtra("transitStartName"));
        assertEquals(HOTEL, intent.getStringExtra("transitEndName"));
        // The distance is given in 公里 with three decimals, and each plan is a step string of lines
        // and stop counts joined by 转.
        assertEquals("3.628公里", intent.getStringExtra("transitDistance"));
        // The first bus line's title had no "(...)" part, and the plans still read "1路(…站)".
        assertArrayEquals(new String[] {"1路(2站)转2路(1站)", "1路(3站)"}, intent.getStringArrayExtra("transitStep"));

        // the transit plans
        TransitActivity transit = Robolectric.buildActivity(TransitActivity.class, intent).setup().get();
        assertEquals("西单 到 " + HOTEL, ((TextView) transit.findViewById(R.id.transit_start_to_end)).getText().toString());
        assertEquals("3.628公里", ((TextView) transit.findViewById(R.id.transit_distance)).getText().toString());
        ListView plans = (ListView) transit.findViewById(R.id.transit_line_list);
        assertEquals(2, plans.getAdapter().getCount());
        // After setup the list has laid out its children, so getChildAt reaches the rows directly.
        assertEquals("1路(2站)转2路(1站)", ((TextView) plans.getChildAt(0).findViewById(R.id.transit_line_content)).getText().toString());
        assertEquals("1路(3站)", ((TextView) plans.getChildAt(1).findViewById(R.id.transit_line_content)).getText().toString());

        // the button shows the plans again
        location.findViewById(R.id.show_transit_line).performClick();
        assertEquals(TransitActivity.class.getName(), shadowOf(location).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreThanNineTransitPlans() {
        // Ten plans are passed straight in the intent. Row 9 is built with getView, so the tenth
        // plan renders like the first.
        String[] steps = new String[10];
        Arrays.fill(steps, "1路(3站)");
        TransitActivity transit = Robolectric.buildActivity(TransitActivity.class,
                new Intent().putExtra("transitStep", steps)).setup().get();
        ListView plans = (ListView) transit.findViewById(R.id.transit_line_list);
        View tenth = plans.getAdapter().getView(9, null, plans);
        assertEquals("1路(3站)", ((TextView) tenth.findViewById(R.id.transit_line_content)).getText().toString());
    }

    @Test
    public void emptyOrUnknownPlaceIsRefused() {
        HotelDetailsLocationActivity location = openMap();
        MapView map = mapView(location);
        Dialog dialog = routeDialog(location);
        // With an empty start field the walk button only shows the input_position_is_null toast
        // and the dialog stays open.
        dialog.findViewById(R.id.walk_type_btn).performClick();
        assertEquals(location.getString(R.string.input_position_is_null), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.start_position_et)).setText("火星");
        dialog.findViewById(R.id.transit_type_btn).performClick();
        waitForSearch();
        assertEquals(location.getString(R.string.baidu_result_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(location).getNextStartedActivity());
        assertEquals(2, map.getOverlays().size());
    }

    @Test
    public void panoramaFromThePopupShowsTheHotelsPosition() {
        HotelDetailsLocationActivity location = openMap();
        // The popup's panorama link opens the panorama screen with the hotel's position.
        location.findViewById(R.id.line_pop_qjt).performClick();
        Intent intent = shadowOf(location).getNextStartedActivity();
        assertEquals(PanoramaDemoActivityMain.class.getName(), intent.getComponent().getClassName());

        // the panorama
        PanoramaDemoActivityMain pano = Robolectric.buildActivity(PanoramaDemoActivityMain.class, intent).setup().get();
        ViewGroup frame = (ViewGroup) pano.findViewById(R.id.panorama);
        assertEquals(1, frame.getChildCount());
        // The view's content description holds the hotel's position in degrees, 39.914,116.411. A
        // width above 0 shows it was laid out in the frame.
        assertEquals("39.914,116.411", frame.getChildAt(0).getContentDescription());
        assertTrue(frame.getChildAt(0).getWidth() > 0);
    }
}
