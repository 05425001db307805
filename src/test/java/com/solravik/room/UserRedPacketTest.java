/*
 * Checks the red-packet screen: the balance formatting, the records list with the fields of row 0,
 * a record reduced to Result false, a member without records and a network failure, each against
 * freshly reloaded backend data.
 */
package com.solravik.room;

import static com.solravik.room.UserCouponTest.CARD;
import static com.solravik.room.UserCouponTest.awaitDialog;
import static com.solravik.room.UserCouponTest.cutNetwork;
import static com.solravik.room.UserCouponTest.open;
import static com.solravik.room.UserCouponTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Red packets: balance and records. */
@RunWith(RobolectricTestRunner.class)
public class UserRedPacketTest extends WithBackend {

    @Test
    public void balanceAndRecords() {
        // The balance extra "12" is shown with two decimals.
        UserRedPacketActivity a = open(UserRedPacketActivity.class, "restCard", CARD, "redPacket", "12");
        assertEquals("红包余额：￥12.00", text(a.findViewById(R.id.red_packet_balance_num_tv)));
        a.findViewById(R.id.red_packet_records_tv).performClick();
        ListView list = a.findViewById(R.id.red_packet_records_list);
        // Records load after the click, so the adapter is null until the reply is handled.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("订单使用", text(row.findViewById(R.id.red_packet_records_title)));
        assertEquals("2024-06-12 10:20", text(row.findViewById(R.id.red_packet_records_date)));
        assertEquals("发生额：-10", text(row.findViewById(R.id.red_packet_records_amount)));
        assertEquals("余额：12", text(row.findViewById(R.id.red_packet_records_balance)));
    }

    @Test
    public void recordWithoutResultShowsABlankRow() throws Exception {
        // Appending to the four seeded records puts this one at index 4.
        backend.Store.data().getJSONObject("money").getJSONObject("cards").getJSONObject(CARD)
                .getJSONArray("red").put(new JSONObject().put("Result", false));
        UserRedPacketActivity a = open(UserRedPacketActivity.class, "restCard", CARD, "redPacket", "12");
        a.findViewById(R.id.red_packet_records_tv).performClick();
        ListView list = a.findViewById(R.id.red_packet_records_list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // Row 0's view is passed as the convertView, so a blank title and amount prove the adapter
        // overwrites a reused row instead of keeping row 0's text.
        View row = list.getAdapter().getView(4, list.getAdapter().getView(0, null, list), list);
        assertEquals("", text(row.findViewById(R.id.red_packet_records_title)));
        assertEquals("", text(row.findViewById(R.id.red_packet_records_amount)));
    }

    @Test
    public void memberWithoutRecords() throws Exception {
        // Without the card's entry there are no records, so the empty text replaces the list.
        backend.Store.data().getJSONObject("money").getJSONObject("cards").remove(CARD);
        UserRedPacketActivity a = open(UserRedPacketActivity.class, "restCard", CARD, "redPacket", "12");
        a.findViewById(R.id.red_packet_records_tv).performClick();
        TestSupport.waitFor(() -> a.findViewById(R.id.red_packet_records_null_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.red_packet_records_list).getVisibility());
    }

    @Test
    public void withoutNetwork() {
        cutNetwork();
        UserRedPacketActivity a = open(UserRedPacketActivity.class, "restCard", CARD, "redPacket", "12");
        // The click starts the request that fails; awaitDialog returns the text of its error
        // dialog.
        a.findViewById(R.id.red_packet_records_tv).performClick();
        assertEquals("网络连接失败，请检查网络后重试", awaitDialog(null));
    }
}
