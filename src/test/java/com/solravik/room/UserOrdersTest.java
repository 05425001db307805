/*
 * Exercises the member's order list: a first page of 20 with a "more" footer that loads the rest,
 * the status filter dialog, closing that dialog while its reply is held back, an empty list and a
 * network failure. The list's adapter wraps the order rows together with the footer, so rows()
 * unwraps it and footer() reads the wrapper's last position. open() waits for whichever comes
 * first of rows, an error dialog or the empty text, which lets the empty and failure tests reuse
 * it.
 */
package com.solravik.room;

import static com.solravik.room.UserCouponTest.awaitDialog;
import static com.solravik.room.UserCouponTest.cutNetwork;
import static com.solravik.room.UserCouponTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** The member's orders: pages of 20, "more", the status filter. */
@RunWith(RobolectricTestRunner.class)
public class UserOrdersTest extends WithBackend {

    @Test
    public void fromTheMemberCentreFirstPageThenMore() {
        LoginAndMemberCenterActivity c = MemberCenterTest.centre();
        MemberCenterTest.login(c, "13800138000", "1234");
        c.findViewById(R.id.user_order_management).performClick();
        // The centre starts this screen for a result; its intent is reused so the screen gets the
        // centre's extras.
        Intent open = shadowOf(c).getNextStartedActivityForResult().intent;
        UserOrdersActivity a = Robolectric.buildActivity(UserOrdersActivity.class, open).setup().get();
        ListView list = a.findViewById(R.id.user_orders_list);
        TestSupport.waitFor(() -> rows(list) != null);
        assertEquals(20, rows(list).getCount());
        // Robolectric measures no text: the title's four characters are each as wide as its text size
        View filter = a.findViewById(R.id.orders_screen_btn);
        // Child 0 of the filter button's parent is taken to be the title.
        TextView title = (TextView) ((ViewGroup) filter.getParent()).getChildAt(0);
        // With a text size of 16px the title gets at least 64px, and the layout must still leave
        // it left of the filter button.
        title.setMinWidth((int) (title.getTextSize() * 4));
        TestSupport.idleFor(0);
        assertTrue(title.getRight() <= filter.getLeft()); // title uncovered

        View first = rows(list).getView(0, null, list);
        assertEquals("如家快捷酒店(王府井店)", text(first.findViewById(R.id.hotel_name)));
        assertEquals("订单号：201300000025", text(first.findViewById(R.id.order_num)));
        assertEquals("￥218", text(first.findViewById(R.id.order_price)));
        assertEquals("已确认", text(first.findViewById(R.id.order_state)));
        assertEquals("待付款", state(list, 1));
        assertEquals("待确认", state(list, 2));
        assertEquals("已取消", state(list, 3));

        // After the first page the footer is expected visible; after the second, which brings the
        // total to 25, it is expected hidden.
        View more = footer(list);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        TestSupport.waitFor(() -> rows(list).getCount() == 25);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void theFilterListsOneStateFromPageOne() {
        UserOrdersActivity a = open();
        ListView list = a.findViewById(R.id.user_orders_list);
        // Indexed by dialog item. Item 0 lists every state, so it has no single state and shows
        // the first page of 20; the four filtered counts, 13+3+5+4, add up to the 25 orders the
        // paging test reaches.
        String[] states = { null, "已确认", "待确认", "待付款", "已取消" };
        int[] counts = { 20, 13, 3, 5, 4 };
        // Item 0 comes last so the loop also checks the way back from a filter to the full list.
        for (int item : new int[] { 1, 2, 3, 4, 0 }) {
            ListAdapter before = rows(list);
            a.findViewById(R.id.orders_screen_btn).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            // Each load installs a new adapter, so waiting for a different instance detects the
            // reply even when the count is unchanged.
            TestSupport.waitFor(() -> rows(list) != before);
            assertEquals(counts[item], rows(list).getCount());
            for (int i = 0; item > 0 && i < counts[item]; i++) {
                assertEquals(states[item], state(list, i));
            }
            // Only the unfiltered list shows the footer; each filtered list is expected to be
            // complete in one page.
            assertEquals(item == 0 ? View.VISIBLE : View.GONE, footer(list).getVisibility());
        }
    }

    @Test
    public void aClosedFilterLeavesTheRowsOpenable() throws Exception {
        UserOrdersActivity a = open();
        ListView list = a.findViewById(R.id.user_orders_list);
        footer(list).performClick();
        TestSupport.waitFor(() -> rows(list).getCount() == 25);
        // BackendServer runs every handler inside synchronized (Store.class), which is why taking
        // this lock holds the reply back.
        synchronized (backend.Store.class) { // the filter's reply waits until its dialog is closed
            a.findViewById(R.id.orders_screen_btn).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog_icon).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // At most 500 rounds of 20 ms, about 10 s; the loop exits as soon as the main looper has
        // work queued.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20); // until the reply is posted
        }
        // The row click must still open an order: the started intent's data extra names
        // 201300000025, the order shown in row 0 of the unfiltered list.
        list.performItemClick(null, 0, 0);
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("data").contains("201300000025"));
    }

    @Test
    public void noOrders() throws Exception {
        backend.Store.data().put("orders", new JSONArray());
        UserOrdersActivity a = open();
        TestSupport.waitFor(() -> a.findViewById(R.id.user_orders_null_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.user_orders_list).getVisibility());
    }

    @Test
    public void withoutNetwork() {
        cutNetwork();
        open();
        assertEquals("网络连接失败，请检查网络后重试", awaitDialog(null));
    }

    /** The orders screen with the extra the member centre passes, once its first page is shown. */
    static UserOrdersActivity open() {
        // The latest dialog before opening is kept, so a dialog left from an earlier step is not
        // taken for this screen's error.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        UserOrdersActivity a = UserCouponTest.open(UserOrdersActivity.class, "restCard", "8800001");
        ListView list = a.findViewById(R.id.user_orders_list);
        TestSupport.waitFor(() -> rows(list) != null || ShadowAlertDialog.getLatestAlertDialog() != before
                || a.findViewById(R.id.user_orders_null_tv).getVisibility() == View.VISIBLE);
        return a;
    }

    /** The order rows without the "more" footer; null before the first page. */
    static ListAdapter rows(ListView list) {
        // The cast assumes the list's adapter is the HeaderViewListAdapter that carries the
        // footer.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String state(ListView list, int row) {
        return text(rows(list).getView(row, null, list).findViewById(R.id.order_state));
    }

    private static View footer(ListView list) {
        // The footer is the wrapper's last position, one past the order rows: with a first page of
        // 20 orders the count is 21 and the footer is at 20.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }
}
