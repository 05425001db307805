/*
 * Opens one order's details from the member's order list, then checks what the screen shows and
 * what it hands to the comment screen. The static details helper taps a list row and checks the
 * type extra on the intent it starts, then builds the details activity from that intent. The order
 * list comes from UserOrdersTest.open and the text helper from UserCouponTest.
 */
package com.solravik.room;

import static com.solravik.room.UserCouponTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** One order's details, opened from the member's order list, with the way to its comment. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsTest extends WithBackend {

    @Test
    public void theOrderAndTheLinkToItsComment() throws Exception {
        // Row 1 is the second order in the list; each value below is the one expected for that
        // order.
        OrderDetailsActivity d = details(UserOrdersTest.open(), 1);
        assertEquals("201300000024", text(d.findViewById(R.id.order_details_order_num)));
        assertEquals("待付款", text(d.findViewById(R.id.order_details_order_status)));
        assertEquals("7天连锁酒店(天安门店)", text(d.findViewById(R.id.order_details_hotel_name)));
        assertEquals("大床房", text(d.findViewById(R.id.order_details_hotel_room)));
        assertEquals("入住 2013-12-26 离店 2013-12-28", text(d.findViewById(R.id.order_details_hotel_date)));
        assertEquals("北京市东城区前门东大街9号", text(d.findViewById(R.id.order_details_hotel_address)));
        assertEquals("张伟", text(d.findViewById(R.id.order_details_check_in_name)));
        assertEquals("男", text(d.findViewById(R.id.order_details_check_gender)));
        assertEquals("20:00之前", text(d.findViewById(R.id.order_details_check_time)));
        assertEquals("13800138000", text(d.findViewById(R.id.order_details_check_phone)));

        d.findViewById(R.id.order_comments_btn).performClick();
        Intent comment = shadowOf(d).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        // The comment screen gets the order as one JSON string under data; the key names, Commsion
        // included, must match exactly.
        JSONObject data = new JSONObject(comment.getStringExtra("data"));
        assertEquals("201300000024", data.getString("Orderid"));
        assertEquals("7天连锁酒店(天安门店)", data.getString("HotelName"));
        assertEquals("20", data.getString("Commsion"));
        assertEquals("北京市东城区前门东大街9号", data.getString("HotelAddress"));
    }

    /** Taps the order in the given row of the list; the details screen it opens. */
    static OrderDetailsActivity details(UserOrdersActivity orders, int row) {
        ListView list = orders.findViewById(R.id.user_orders_list);
        // The row's view is built and passed in so a listener that reads the clicked view finds
        // it; the id argument is 0.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        Intent open = shadowOf(orders).getNextStartedActivity();
        // A missing type extra would read as the default 0 and fail this check.
        assertEquals(1, open.getIntExtra("type", 0));
        return Robolectric.buildActivity(OrderDetailsActivity.class, open).setup().get();
    }
}
