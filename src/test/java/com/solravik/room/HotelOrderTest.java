/*
 * Tests of the order form reached by booking a room on the rooms screen of a hotel opened from the
 * list, using helpers from HotelDetailsRoomsTest and UserCouponTest. bookRoom builds the form from
 * the intent the row's book button starts. follow clicks a view, checks which screen it started
 * and builds that screen. fill enters a valid name and phone. Each submission goes to the backend,
 * and the stored order is read back by its number to check the fields sent. The @Before departure
 * date gives every booking two nights from the 2014-01-10 check-in the form shows.
 */
package com.solravik.room;

import static com.solravik.room.HotelDetailsRoomsTest.openFromList;
import static com.solravik.room.HotelDetailsRoomsTest.showRooms;
import static com.solravik.room.HotelDetailsRoomsTest.text;
import static com.solravik.room.UserCouponTest.awaitDialog;
import static com.solravik.room.UserCouponTest.cutNetwork;
import static com.solravik.room.UserCouponTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.solravik.App;

/**
 * The order form, booked from the rooms screen; login before booking or booking as a
 * non-member; the latest check-in time; the prepay request that creates the order.
 */
@RunWith(RobolectricTestRunner.class)
public class HotelOrderTest extends WithBackend {

    @Before
    public void twoNights() {
        // Check-in is 2014-01-10, so leaving on 2014-01-12 makes 2 nights, and every price below
        // is twice the nightly rate.
        App.departureDate = "2014-01-12";
    }

    @Test
    public void memberLogsInChoosesTimeAndBooks() throws Exception {
        // 218 × 2 nights = 436, the price the form shows and the order stores as Ddprice.
        HotelOrderActivity form = bookRoom("1001", 0); // 标准间 at 218
        assertEquals("如家快捷酒店(王府井店)", text(form.findViewById(R.id.book_hotel_name)));
        assertEquals("标准间", text(form.findViewById(R.id.book_hotel_room)));
        assertEquals("入住 2014-01-10 离店 2014-01-12", text(form.findViewById(R.id.book_hotel_date)));
        assertEquals("2晚", text(form.findViewById(R.id.book_hotel_room_nights)));
        assertEquals("￥436", text(form.findViewById(R.id.hotel_order_price)));
        // Until a time is picked, the latest check-in is 18:00.
        assertEquals("18:00之前", text(form.findViewById(R.id.latest_time)));

        // log in; LoginActivity opens a fresh form with the same extras
        LoginActivity login = follow(form, R.id.hotel_order_head, LoginActivity.class);
        // The form finishes as soon as login opens, so after login a new form is built from the
        // intent that login starts.
        assertTrue(form.isFinishing());
        ((EditText) login.findViewById(R.id.user_login_account)).setText("13800138000");
        ((EditText) login.findViewById(R.id.user_login_pwd)).setText("1234");
        login.findViewById(R.id.user_login_btn).performClick();
        // Login answers asynchronously; the wait lasts until it finishes and has started the next
        // form.
        TestSupport.waitFor(login::isFinishing);
        form = Robolectric.buildActivity(HotelOrderActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("13800138000", text(form.findViewById(R.id.check_in_people_phone)));
        // For a logged-in member the form fills in the phone and hides the login header.
        assertEquals(View.GONE, form.findViewById(R.id.hotel_order_head).getVisibility());
        assertEquals("￥436", text(form.findViewById(R.id.hotel_order_price)));

        // the latest check-in time
        form.findViewById(R.id.change_latest_time_layout).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        ModifyBookingInfoActivity times = Robolectric.buildActivity(ModifyBookingInfoActivity.class, pick).setup().get();
        ListView list = times.findViewById(R.id.check_in_time_list);
        // Picking row 3 sets result code 2, which is handed back to the form by hand because
        // Robolectric does not route results between activities.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertEquals(2, shadowOf(times).getResultCode());
        shadowOf(form).receiveResult(pick, 2, shadowOf(times).getResultIntent());
        assertEquals("次日06:00之前", text(form.findViewById(R.id.latest_time)));

        ((EditText) form.findViewById(R.id.check_in_people_name)).setText("李 雷");
        form.findViewById(R.id.female_radio).performClick();
        assertEquals(R.drawable.action_radio_checked, radio(form, R.id.female_radio));
        assertEquals(R.drawable.action_radio_normal, radio(form, R.id.man_radio));
        form.findViewById(R.id.hotel_order_submit_order_layout).performClick();
        // awaitDialog's result is the text of the dialog the submission shows, here carrying the
        // new order number.
        assertEquals("订单已提交，订单号：201300000026，等待付款。", awaitDialog(null));

        JSONObject order = backend.OrderApi.order("201300000026");
        assertEquals("8800001", order.getString("Restcard"));
        assertEquals("李 雷", order.getString("Contactor"));
        assertEquals("F", order.getString("Gender"));
        // 次日06:00 is stored as 24 + 6 = 30:00, and the logged-in order carries the member card
        // number.
        assertEquals("30:00", order.getString("Lastarrtime"));
        assertEquals("436", order.getString("Ddprice"));
        assertEquals(0, order.getInt("Status"));
        // ok() closes the success dialog, and then the form finishes.
        ok();
        assertTrue(form.isFinishing());

        // the new order heads the member's list, awaiting payment
        UserOrdersActivity orders = UserOrdersTest.open();
        ListView rows = orders.findViewById(R.id.user_orders_list);
        View first = UserOrdersTest.rows(rows).getView(0, null, rows);
        assertEquals("订单号：201300000026", text(first.findViewById(R.id.order_num)));
        assertEquals("￥436", text(first.findViewById(R.id.order_price)));
        assertEquals("待付款", text(first.findViewById(R.id.order_state)));
    }

    @Test
    public void nonMemberBooksWithPhoneOnly() throws Exception {
        // 198 × 2 nights = 396.
        HotelOrderActivity form = bookRoom("1005", 1); // 大床房 at 198
        LoginActivity login = follow(form, R.id.hotel_order_head, LoginActivity.class);
        login.findViewById(R.id.user_login_non_member_order_btn).performClick();
        assertTrue(login.isFinishing());
        form = Robolectric.buildActivity(HotelOrderActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // A non-member's form starts with an empty phone, so it must be typed in.
        assertEquals("", text(form.findViewById(R.id.check_in_people_phone)));

        ((EditText) form.findViewById(R.id.check_in_people_name)).setText("王芳");
        ((EditText) form.findViewById(R.id.check_in_people_phone)).setText("13911112222");
        form.findViewById(R.id.hotel_order_submit_order_layout).performClick();
        assertEquals("订单已提交，订单号：201300000026，等待付款。", awaitDialog(null));
        JSONObject order = backend.OrderApi.order("201300000026");
        assertEquals("", order.getString("Restcard"));
        assertEquals("13911112222", order.getString("Mobile"));
        assertEquals("王芳", order.getString("Contactor"));
        // No radio was clicked, so the gender sent is M and the latest time is the default 18:00.
        assertEquals("M", order.getString("Gender"));
        assertEquals("18:00", order.getString("Lastarrtime"));
        assertEquals("396", order.getString("Ddprice"));
    }

    @Test
    public void theFormChecksNameAndPhoneBeforeSending() {
        HotelOrderActivity form = bookRoom("1001", 0);
        View submit = form.findViewById(R.id.hotel_order_submit_order_layout);
        // Checks run in order: the name first, then an empty phone, then a phone of the wrong
        // form, such as the 7 digits used here.
        submit.performClick();
        assertEquals("请输入入住人姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.check_in_people_name)).setText("李雷");
        submit.performClick();
        assertEquals("请输入联系手机", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.check_in_people_phone)).setText("1380013");
        submit.performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // After a short idle there is still no alert dialog, so nothing was sent for any of the
        // three refused submissions.
        TestSupport.idleFor(200);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aChangedPriceIsRefused() throws Exception {
        HotelOrderActivity form = bookRoom("1001", 0);
        // the room's price went up after the rooms were listed
        backend.Store.hotel("1001").getJSONArray("rooms").getJSONObject(0).put("DalPrice", "238");
        fill(form);
        form.findViewById(R.id.hotel_order_submit_order_layout).performClick();
        assertEquals("预订失败：房费不符", awaitDialog(null));
        assertNull(backend.OrderApi.order("201300000026"));
        ok();
        assertFalse(form.isFinishing());
    }

    @Test
    public void withoutNetwork() {
        HotelOrderActivity form = bookRoom("1001", 0);
        // The network is cut after the form is built, so only the submission finds it missing.
        cutNetwork();
        fill(form);
        form.findViewById(R.id.hotel_order_submit_order_layout).performClick();
        assertEquals("网络连接失败，请检查网络后重试", awaitDialog(null));
    }

    /** Opens the hotel from the list and books the room in the given row; the order form. */
    static HotelOrderActivity bookRoom(String hotelId, int row) {
        HotelDetailsRoomsActivity rooms = showRooms(openFromList(hotelId));
        ListView list = rooms.findViewById(R.id.hotel_details_rooms);
        // The book button inside the given row starts the order form with that room.
        list.getAdapter().getView(row, null, list).findViewById(R.id.hotel_room_book_tv).performClick();
        Intent order = shadowOf(rooms).getNextStartedActivity();
        return Robolectric.buildActivity(HotelOrderActivity.class, order).setup().get();
    }

    /**
     * Clicks the view, checks that the started intent targets the expected screen and builds that
     * screen from it.
     */
    private static <T extends android.app.Activity> T follow(android.app.Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void fill(HotelOrderActivity form) {
        ((EditText) form.findViewById(R.id.check_in_people_name)).setText("李雷");
        ((EditText) form.findViewById(R.id.check_in_people_phone)).setText("13800138000");
    }

    private static int radio(HotelOrderActivity form, int id) {
        // The resource id the radio image's drawable was made from, which tells the checked image
        // from the normal one.
        return shadowOf(((ImageView) form.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
