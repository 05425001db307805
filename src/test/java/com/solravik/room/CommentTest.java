/*
 * Drives the comment screen, reached from the member's order list through order details, by
 * rebuilding the intent the details screen started. The main test submits a comment and checks the
 * success dialog. After OK it checks that the screen is finishing and that it started home with
 * the Beijing extras. It then opens hotel 1001's comments and expects the new comment in row 0.
 * The other two tests check the messages for an order that already has a comment and for a cut
 * network.
 */
package com.solravik.room;

import static com.solravik.room.HotelDetailsRoomsTest.follow;
import static com.solravik.room.HotelDetailsRoomsTest.openFromList;
import static com.solravik.room.HotelDetailsRoomsTest.showRooms;
import static com.solravik.room.UserCouponTest.awaitDialog;
import static com.solravik.room.UserCouponTest.cutNetwork;
import static com.solravik.room.UserCouponTest.ok;
import static com.solravik.room.UserCouponTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** A comment on an order, from its details; afterwards the app is home and the hotel's comments list it. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest extends WithBackend {

    @Test
    public void commentGoesHomeAndIsListedFirst() {
        CommentActivity c = comment(0); // 如家快捷酒店(王府井店), 标准间
        assertEquals("201300000025", text(c.findViewById(R.id.comment_order_num)));
        assertEquals("如家快捷酒店(王府井店)", text(c.findViewById(R.id.comment_hotel_name)));
        assertEquals("￥5", text(c.findViewById(R.id.comment_prize)));
        assertEquals("北京市东城区王府井大街88号", text(c.findViewById(R.id.comment_hotel_address)));

        // This click sets the grade that the list later shows as "不推荐".
        c.findViewById(R.id.comment_grade).performClick(); // not recommended
        ((EditText) c.findViewById(R.id.comment_content)).setText("隔音一般，位置方便。");
        c.findViewById(R.id.comment_submit_btn).performClick();
        // The success message must appear before OK is pressed; only after OK must the screen be
        // finishing and home be started.
        assertEquals("点评成功，感谢您的点评！", awaitDialog(null));
        ok();
        assertTrue(c.isFinishing());
        Intent home = shadowOf(c).getNextStartedActivity();
        assertEquals(SolravikHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("北京", home.getStringExtra("cityName"));
        assertEquals("1", home.getStringExtra("cityId"));

        // Opens hotel 1001 from the list, shows its rooms, then follows the comments button.
        HotelDetailsCommentsActivity j10 = follow(showRooms(openFromList("1001")), R.id.hotel_comments,
                HotelDetailsCommentsActivity.class);
        ListView list = j10.findViewById(R.id.hotel_comments_list);
        // The list is filled asynchronously, so no row is read until an adapter is set.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // The list is wrapped with header or footer views, so row 0 is taken from the inner
        // adapter, and it must be the comment just written.
        View first = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
        assertEquals("张伟", text(first.findViewById(R.id.hotel_comment_user_name)));
        assertEquals("标准间", text(first.findViewById(R.id.hotel_commnet_title)));
        assertEquals("隔音一般，位置方便。", text(first.findViewById(R.id.hotel_comment_content)));
        assertEquals("不推荐", text(first.findViewById(R.id.hotel_recommend)));
    }

    @Test
    public void aSecondCommentOnAnOrderIsRefused() {
        // Submitting again for this order must be refused with a dialog.
        CommentActivity c = comment(15); // seeded as commented
        c.findViewById(R.id.comment_submit_btn).performClick();
        assertEquals("该订单已经点评过了", awaitDialog(null));
    }

    @Test
    public void withoutNetwork() {
        CommentActivity c = comment(0);
        // The network is cut only after the screen is built, so only the submission meets the
        // failure.
        cutNetwork();
        c.findViewById(R.id.comment_submit_btn).performClick();
        assertEquals("网络连接失败，请检查网络后重试", awaitDialog(null));
    }

    /** The comment screen of the order in the given row of the member's list, through its details. */
    private static CommentActivity comment(int row) {
        // Opens the member's orders, then the details of the given row, then presses the comment
        // button there.
        OrderDetailsActivity d = OrderDetailsTest.details(UserOrdersTest.open(), row);
        d.findViewById(R.id.order_comments_btn).performClick();
        // The intent the details screen started is replayed into a new CommentActivity, which
        // carries the order shown in it.
        return Robolectric.buildActivity(CommentActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
    }
}
