/*
 * Covers the rooms screen of one hotel and holds helpers that the other hotel-detail tests share.
 * openFromList drives the real hotel list search to get the intent a tap on a hotel starts.
 * showRooms and follow build the next screen from a recorded intent, and frame, text and
 * background read views. The tests check the header, each room row's facility badges and booking
 * button, and the room-details dialog. They also check the logo, the links to the info, map and
 * order screens, a full room, and the no-network error.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** Hotel rooms and hotel info, opened from the hotel list. */
@RunWith(RobolectricTestRunner.class)
public class HotelDetailsRoomsTest extends WithBackend {

    @Test
    public void roomsWithLogoGradeAddressDetailsAndBooking() throws Exception {
        // The intent comes from the real list, so its extras, such as the city name and hotel
        // data, are the ones the list actually passes.
        Intent details = openFromList("1001");
        assertEquals(HotelDetailsRoomsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("北京", details.getStringExtra("cityname"));
        HotelDetailsRoomsActivity a = showRooms(details);

        assertEquals("如家快捷酒店(王府井店)", text(a.findViewById(R.id.hotel_display_name)));
        assertEquals("评分：8", text(a.findViewById(R.id.hotel_grade_score)));
        assertEquals(R.drawable.icon_star5,
                shadowOf(((ImageView) a.findViewById(R.id.hotel_grade_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("北京市东城区王府井大街88号", text(a.findViewById(R.id.hotel_address_tv)));

        ListView list = a.findViewById(R.id.hotel_details_rooms);
        HotelDetailsRoomsActivity.HotelRoomsAdapter rooms = (HotelDetailsRoomsActivity.HotelRoomsAdapter) list.getAdapter();
        assertEquals(4, rooms.getCount());
        assertTrue(rooms.isShow(0));
        assertFalse(rooms.isShow(1));

        // Rows on screen exist only after layout, so each poll lets a frame pass before child 1 is
        // read.
        TestSupport.waitFor(() -> frame() && list.getChildCount() > 1); // rows on screen
        assertEquals("大床房", text(list.getChildAt(1).findViewById(R.id.hotel_room_style)));

        // A null convertView builds the first row even though it is not taken from the screen.
        View first = rooms.getView(0, null, list);
        assertEquals("标准间", text(first.findViewById(R.id.hotel_room_style)));
        assertEquals("￥218", text(first.findViewById(R.id.hotel_room_price)));
        assertEquals("返红包￥10 点评返￥5", text(first.findViewById(R.id.hotel_room_review_price)));
        assertEquals("约20平方米，1.5米大床", text(first.findViewById(R.id.hotel_room_info)));
        assertEquals(R.drawable.book_room_bg, background(first, R.id.hotel_room_book_tv));
        // All six facility badges of the first room are expected to show the "yes" background.
        for (int id : new int[] {R.id.breakfase_tv, R.id.conditioning_tv, R.id.bathroom_tv, R.id.net_tv, R.id.tel_tv,
                R.id.tv_tv}) {
            assertEquals(R.drawable.hotelindex_bg_sheshi_yes, background(first, id));
        }
        View second = rooms.getView(1, null, list); // 无早, no telephone, RoomTypeDesc "null"
        assertEquals(R.drawable.hotelindex_bg_sheshi_no, background(second, R.id.breakfase_tv));
        assertEquals(R.drawable.hotelindex_bg_sheshi_no, background(second, R.id.tel_tv));
        // The internet badge stays "yes" while breakfast and telephone are "no", so badges are set
        // per facility.
        assertEquals(R.drawable.hotelindex_bg_sheshi_yes, background(second, R.id.net_tv));
        // The description given as the string "null" is expected to show as an empty field.
        assertEquals("", text(second.findViewById(R.id.hotel_room_info)));

        // The detail link opens a dialog with the room's full description, and its close icon
        // dismisses it.
        first.findViewById(R.id.hotel_room_detail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("约20平方米，1.5米大床", text(dialog.findViewById(R.id.room_details_show_text)));
        dialog.findViewById(R.id.room_details_close_icon).performClick();
        assertFalse(dialog.isShowing());

        ImageView logo = a.findViewById(R.id.hotel_display_pic);
        // The logo loads later; the scale type turning FIT_XY is taken as the sign that its bitmap
        // has been set.
        TestSupport.waitFor(() -> logo.getScaleType() == ImageView.ScaleType.FIT_XY);
        assertEquals(320, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

        // Booking passes the room and the hotel as JSON strings, plus the address.
        first.findViewById(R.id.hotel_room_book_tv).performClick();
        Intent order = shadowOf(a).getNextStartedActivity();
        assertEquals(HotelOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("标准间", new JSONObject(order.getStringExtra("hotelroom")).getString("RoomName"));
        assertEquals("1001", new JSONObject(order.getStringExtra("hoteldata")).getString("HotelId"));
        assertEquals("北京市东城区王府井大街88号", order.getStringExtra("address"));
    }

    @Test
    public void infoAndLocationLinks() throws Exception {
        HotelDetailsRoomsActivity a = showRooms(openFromList("1001"));

        a.findViewById(R.id.hotel_brief_info_layout).performClick();
        HotelInfoActivity info = Robolectric.buildActivity(HotelInfoActivity.class, shadowOf(a).getNextStartedActivity())
                .setup().get();
        assertEquals("如家快捷酒店(王府井店)", text(info.findViewById(R.id.hotel_name)));
        assertEquals("距地铁站步行约4分钟。\n距机场约31公里，乘出租车约31分钟。", text(info.findViewById(R.id.hotel_traffic_tv)));
        assertEquals("如家快捷酒店(王府井店)位于东城区，北京市东城区王府井大街88号。\n酒店设有客房21间，提供免费宽带、24小时热水和行李寄存服务。",
                text(info.findViewById(R.id.hotel_introduction_tv)));

        a.findViewById(R.id.hotel_map_around).performClick();
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(HotelDetailsLocationActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("1001", new JSONObject(map.getStringExtra("hoteldata")).getString("HotelId"));
        assertEquals("北京", map.getStringExtra("cityname"));
    }

    @Test
    public void fullRoomIsNotBooked() {
        HotelDetailsRoomsActivity a = showRooms(openFromList("1002"));
        ListView list = a.findViewById(R.id.hotel_details_rooms);
        View full = list.getAdapter().getView(0, null, list); // RoomState 0
        assertEquals(R.drawable.hotelindex_book_btn_disable, background(full, R.id.hotel_room_book_tv));
        // A full room shows the disabled button, and tapping it starts no screen.
        full.findViewById(R.id.hotel_room_book_tv).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void noNetworkShowsTheError() {
        // The intent is made while the network is still up, since the list search itself needs it;
        // only then is the active network removed.
        Intent details = openFromList("1001");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen's connectivity check find no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        HotelDetailsRoomsActivity a = Robolectric.buildActivity(HotelDetailsRoomsActivity.class, details).setup().get();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("网络连接失败，请检查网络后重试",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // On this failure the rooms list never gets an adapter, so showRooms would not be usable
        // here.
        assertNull(((ListView) a.findViewById(R.id.hotel_details_rooms)).getAdapter());
    }

    /** Searches Beijing on the hotel list and taps the hotel, as the user does; the intent it starts. */
    static Intent openFromList(String hotelId) {
        // Builds the same city search for 北京 with no key words that the form sends;
        // HotelInquiresTest expects inquire_type 1 for that search.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), HotelListActivity.class);
        search.putExtra("check_in_city", "北京");
        search.putExtra("key_words", "");
        search.putExtra("CITY_CODE", "1");
        search.putExtra("PRO_CODE", "1");
        search.putExtra("inquire_type", 1);
        HotelListActivity hotelList = Robolectric.buildActivity(HotelListActivity.class, search).setup().get();
        ListView hotels = hotelList.findViewById(R.id.hotels_list);
        // The list has no adapter until the first results arrive, so the test waits before
        // scanning the rows.
        TestSupport.waitFor(() -> hotels.getAdapter() != null && hotels.getAdapter().getCount() > 0);
        for (int i = 0; i < hotels.getCount(); i++) {
            Object hotel = hotels.getItemAtPosition(i);
            // Rows are matched on their JSON text containing "HotelId":"<id>", so the id must
            // appear quoted exactly like that; null items are skipped.
            if (hotel != null && hotel.toString().contains("\"HotelId\":\"" + hotelId + "\"")) {
                // performItemClick needs a view, so one is built with getView; the intent it
                // starts is then read from the shadow.
                hotels.performItemClick(hotels.getAdapter().getView(i, null, hotels), i, hotels.getItemIdAtPosition(i));
                return shadowOf(hotelList).getNextStartedActivity();
            }
        }
        // Reached only when no loaded row carries the id.
        throw new AssertionError("hotel " + hotelId + " not listed");
    }

    /** Starts the rooms screen with the list's intent and waits until its rooms are listed. */
    static HotelDetailsRoomsActivity showRooms(Intent details) {
        HotelDetailsRoomsActivity a = Robolectric.buildActivity(HotelDetailsRoomsActivity.class, details).setup().get();
        ListView list = a.findViewById(R.id.hotel_details_rooms);
        // Without a network the adapter stays null, so this helper suits only runs where the
        // network is up.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return a;
    }

    /** Taps one of the rooms screen's links and starts the screen it opens. */
    static <T extends Activity> T follow(Activity from, int linkId, Class<T> screen) {
        from.findViewById(linkId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once if the link opens a different screen, before the wrong activity is built.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Lets a frame pass, so that views laid out anew get their children. */
    static boolean frame() {
        // Idles the main looper for 20 ms of virtual time. It always returns true, so it can sit
        // inside a waitFor condition joined by &&.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    static String text(View v) {
        // The cast is unchecked: passing a view that is not a TextView throws ClassCastException.
        return ((TextView) v).getText().toString();
    }

    private static int background(View row, int id) {
        // Reads, through the Robolectric shadow, the resource id that the background drawable was
        // created from, so badges are compared by resource.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }
}
