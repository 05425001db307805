/*
 * Exercises the map half of the hotel list. It covers flipping between list and map, and tapping
 * markers to get a popup whose links open hotel details or a panorama. It also covers the
 * own-position marker, a long press that searches around the pressed point, and a long press with
 * no network. state() sets App's position and destination before each test, then each test gets
 * the Beijing list through HotelListTest.search and flips it. Touches are built as raw
 * MotionEvents and the main looper is idled by hand, because the map's tap and long-press handling
 * runs only as its messages are processed.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.solravik.App;
import com.solravik.baiduqj.panoramaviewdemo.PanoramaDemoActivityMain;

/** Map side of the hotel list: markers, popup and its links, flip, my position, long-press search. */
@RunWith(RobolectricTestRunner.class)
public class HotelListMapTest extends WithBackend {

    /**
     * Runs before each test, so App's static position fields, which other tests also write, start
     * from one known point.
     */
    @Before
    public void state() {
        // located in Shanghai, near 锦江之星(人民广场店)
        App.myLatitude = 31.232;
        App.myLongitude = 121.475;
        App.localityName = "上海市";
        App.localityAddress = "上海市黄浦区人民大道";
        // A zero destination is the state before any long press; the long-press test checks that
        // the press sets it.
        App.destinationLatitude = 0;
        App.destinationLongitude = 0;
    }

    /** The search form's search for 北京 (as HotelListTest runs it), shown on the list side once the first page is in. */
    private HotelListActivity beijingList() {
        HotelListActivity list = HotelListTest.search("");
        // Waiting for the total of 22 means the map is flipped only after the results are in.
        TestSupport.waitFor(() -> HotelListTest.count(list).equals("共22家酒店"));
        return list;
    }

    private static void flip(HotelListActivity list) {
        list.findViewById(R.id.list_map_btn).performClick();
        // The looper is idled twice by 400 ms so that the flip, and anything it posts, is done
        // before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void touch(View v, int action, Point p) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
        v.dispatchTouchEvent(e);
        // recycle hands the event back to MotionEvent's pool once it has been dispatched.
        e.recycle();
    }

    /** A tap just above the point, inside a marker anchored bottom-centre on it. */
    private static void tap(MapView map, double lat, double lon) {
        // GeoPoint takes microdegree integers, e.g. 39.914 becomes 39914000, which the projection
        // turns into screen pixels.
        Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
        // Moving 4 px up puts the tap inside the marker's image, since the exact point lies on its
        // bottom edge.
        p.y -= 4;
        touch(map, MotionEvent.ACTION_DOWN, p);
        touch(map, MotionEvent.ACTION_UP, p);
        // Runs the tap handling that the map posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flipToMapTapHotelMarkerOpensPopupDetailsAndPanorama() throws Exception {
        HotelListActivity list = beijingList();
        View mapLayout = list.findViewById(R.id.map_content_layout);
        assertEquals(View.GONE, mapLayout.getVisibility());

        flip(list);
        assertEquals(View.VISIBLE, mapLayout.getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.list_layout).getVisibility());

        MapView map = (MapView) list.findViewById(R.id.mapview);
        // A positive width shows the map has been laid out, which the projection in tap needs.
        assertTrue(map.getWidth() > 0);
        tap(map, 39.914, 116.411); // 如家快捷酒店(王府井店), near the map's centre (the city's point)
        View pop = list.findViewById(R.id.pop_view_layout);
        assertEquals(View.VISIBLE, pop.getVisibility());
        assertEquals("如家快捷酒店(王府井店)", ((TextView) pop.findViewById(R.id.pop_view_title)).getText().toString());
        assertEquals("东城区", ((TextView) pop.findViewById(R.id.pop_view_snippet)).getText().toString());

        pop.findViewById(R.id.line_pop_hotel).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(HotelDetailsRoomsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1001", new JSONObject(details.getStringExtra("hoteldata")).getString("HotelId"));
        assertEquals("北京", details.getStringExtra("cityname"));

        // The panorama gets the hotel's coordinates as strings.
        pop.findViewById(R.id.line_pop_qj).performClick();
        Intent pano = shadowOf(list).getNextStartedActivity();
        assertEquals(PanoramaDemoActivityMain.class.getName(), pano.getComponent().getClassName());
        assertEquals("39.914", pano.getStringExtra("lat"));
        assertEquals("116.411", pano.getStringExtra("lon"));

        // flipping back shows the list again
        flip(list);
        assertEquals(View.VISIBLE, list.findViewById(R.id.list_layout).getVisibility());
        assertEquals(View.GONE, mapLayout.getVisibility());
    }

    @Test
    public void longPressAtMyPositionSearchesThereAndRenamesTheCity() throws Exception {
        HotelListActivity list = beijingList();
        flip(list);
        MapView map = (MapView) list.findViewById(R.id.mapview);
        // Showing my position adds the own-position marker at App's 31.232, 121.475 set in
        // state().
        list.findViewById(R.id.show_my_position).performClick();
        tap(map, 31.232, 121.475); // the own-position marker
        assertEquals("上海市", ((TextView) list.findViewById(R.id.pop_view_title)).getText().toString());
        list.findViewById(R.id.line_pop_hotel).performClick(); // not a hotel: opens nothing
        assertNull(shadowOf(list).getNextStartedActivity());

        Point centre = new Point(map.getWidth() / 2, map.getHeight() / 2);
        touch(map, MotionEvent.ACTION_DOWN, centre);
        // Holding 50 ms past the long-press timeout, in virtual time, makes the press count as
        // long before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(map, MotionEvent.ACTION_UP, centre);
        // The list's city label changing to 上海 marks the search around the pressed point as done.
        TestSupport.waitFor(() -> ((TextView) list.findViewById(R.id.hotel_view_city_name)).getText().toString().equals("上海"));
        // The pressed point becomes the destination; the 1e-4 tolerance allows for the
        // pixel-to-microdegree rounding.
        assertEquals(31.232, App.destinationLatitude, 1e-4);
        assertEquals(121.475, App.destinationLongitude, 1e-4);
        assertEquals("上海市黄浦区西藏中路88号", App.localityAddress); // the nearest place, the hotel itself
        TestSupport.waitFor(() -> ((TextView) list.findViewById(R.id.hotels_count)).getText().toString().equals("共2家酒店"));
        assertEquals(0, HotelListTest.rows(list).get(0).getDouble("Distance"), 0.01); // from the pressed point

        // 回到中心 goes back to the searched point after moving away
        map.getController().setCenter(new GeoPoint(39914000, 116411000));
        list.findViewById(R.id.center_layout).performClick();
        // Comparing GeoPoint strings checks that the centre pixel maps back exactly to 31232000,
        // 121475000 after 回到中心.
        assertEquals(new GeoPoint(31232000, 121475000).toString(), map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2).toString());
    }

    @Test
    public void longPressWithoutNetworkKeepsTheListAndSaysSo() {
        HotelListActivity list = beijingList();
        flip(list);
        MapView map = (MapView) list.findViewById(R.id.mapview);
        ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after the first list is in, so only the long-press search
        // meets the failure.
        shadowOf(cm).setActiveNetworkInfo(null);

        Point centre = new Point(map.getWidth() / 2, map.getHeight() / 2);
        touch(map, MotionEvent.ACTION_DOWN, centre);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(map, MotionEvent.ACTION_UP, centre);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.network_error), shadowOf(dialog).getMessage().toString());
        // The city label and the total of 22 are unchanged, so the failed search left the Beijing
        // list in place.
        assertEquals("北京", ((TextView) list.findViewById(R.id.hotel_view_city_name)).getText().toString());
        assertFalse(list.isFinishing());
        assertEquals("共22家酒店", HotelListTest.count(list));
    }
}
