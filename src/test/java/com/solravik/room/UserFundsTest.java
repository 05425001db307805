/*
 * Drives the funds screen and the withdrawal-records screen against backend data that is reloaded
 * before each test. It checks the balance formatting, the records list, each withdrawal row's text
 * and status background, the empty case and a network failure. Every list loads asynchronously, so
 * each check of rows first waits for an adapter. The withdrawal screen is reached only through the
 * intent the funds screen starts, which follow turns into a running activity.
 */
package com.solravik.room;

import static com.solravik.room.UserCouponTest.CARD;
import static com.solravik.room.UserCouponTest.awaitDialog;
import static com.solravik.room.UserCouponTest.cutNetwork;
import static com.solravik.room.UserCouponTest.open;
import static com.solravik.room.UserCouponTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Funds (balance and records) and withdrawal records, opened as the member centre does. */
@RunWith(RobolectricTestRunner.class)
public class UserFundsTest extends WithBackend {

    @Test
    public void balanceRecordsAndWithdrawals() {
        // The balance arrives as the string extra "120" and is shown with two decimals.
        UserFundsActivity a = open(UserFundsActivity.class, "restCard", CARD, "funds", "120");
        assertEquals("账户余额：￥120.00", text(a.findViewById(R.id.balance_num_tv)));

        a.findViewById(R.id.funds_records_tv).performClick();
        ListView list = a.findViewById(R.id.user_funds_records_list);
        // The records are fetched after the click, so the adapter stays null until the reply is
        // handled.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.funds_records_layout).getVisibility());
        assertEquals(7, list.getAdapter().getCount());
        // Passing null as the convertView makes the adapter build a fresh row rather than refill
        // an old one.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("提现：TX202406050900", text(row.findViewById(R.id.records_title)));
        assertEquals("2024-06-05 09:00", text(row.findViewById(R.id.records_date)));
        assertEquals("发生额：-50", text(row.findViewById(R.id.records_amount)));
        assertEquals("余额：120", text(row.findViewById(R.id.records_balance)));

        // Here the balance tab is clicked first, after the records were shown; the next test stays
        // on the balance and clicks the withdrawal button directly.
        a.findViewById(R.id.funds_balance_tv).performClick();
        a.findViewById(R.id.balance_carry_tv).performClick();
        FundsCarryActivity carry = follow(a, FundsCarryActivity.class);
        ListAdapter rows = carryRows(carry);
        assertEquals(2, rows.getCount());
        View w = rows.getView(0, null, null);
        assertEquals("提现：￥50", text(w.findViewById(R.id.funds_carry_title)));
        assertEquals("2024-06-05 09:00", text(w.findViewById(R.id.funds_carry_date)));
        assertEquals("已处理", text(w.findViewById(R.id.funds_carry_status)));
        assertEquals(R.drawable.iconbg_state_processed,
                shadowOf(w.findViewById(R.id.funds_carry_status).getBackground()).getCreatedFromResId());
    }

    @Test
    public void withdrawalWithoutResultShowsABlankRow() throws Exception {
        // Appends a third withdrawal holding only Result false to the two seeded ones, so it lands
        // at index 2.
        backend.Store.data().getJSONObject("money").getJSONObject("cards").getJSONObject(CARD)
                .getJSONArray("withdrawals").put(new JSONObject().put("Result", false));
        UserFundsActivity a = open(UserFundsActivity.class, "restCard", CARD, "funds", "120");
        a.findViewById(R.id.balance_carry_tv).performClick();
        ListAdapter rows = carryRows(follow(a, FundsCarryActivity.class));
        // Row 0's view is passed back as the convertView, so the check also proves the adapter
        // clears the text and resets the background on a reused row instead of keeping row 0's
        // values.
        View w = rows.getView(2, rows.getView(0, null, null), null);
        assertEquals("", text(w.findViewById(R.id.funds_carry_title)));
        assertEquals("", text(w.findViewById(R.id.funds_carry_date)));
        assertEquals("", text(w.findViewById(R.id.funds_carry_status)));
        assertEquals(R.drawable.iconbg_state_wait,
                shadowOf(w.findViewById(R.id.funds_carry_status).getBackground()).getCreatedFromResId());
    }

    @Test
    public void memberWithoutRecords() throws Exception {
        // Removing the card's entry leaves both lists empty, so each screen must show its empty
        // text and hide its list.
        backend.Store.data().getJSONObject("money").getJSONObject("cards").remove(CARD);
        UserFundsActivity a = open(UserFundsActivity.class, "restCard", CARD, "funds", "120");
        a.findViewById(R.id.funds_records_tv).performClick();
        TestSupport.waitFor(() -> a.findViewById(R.id.funds_records_null_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.user_funds_records_list).getVisibility());

        a.findViewById(R.id.funds_balance_tv).performClick();
        a.findViewById(R.id.balance_carry_tv).performClick();
        FundsCarryActivity carry = follow(a, FundsCarryActivity.class);
        TestSupport.waitFor(() -> carry.findViewById(R.id.funds_carry_null_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, carry.findViewById(R.id.user_funds_carry_list).getVisibility());
    }

    @Test
    public void withoutNetwork() {
        cutNetwork();
        UserFundsActivity a = open(UserFundsActivity.class, "restCard", CARD, "funds", "120");
        a.findViewById(R.id.funds_records_tv).performClick();
        // The records click starts the request that fails with the network cut; awaitDialog
        // returns the text of the resulting dialog.
        assertEquals("网络连接失败，请检查网络后重试", awaitDialog(null));
    }

    /** Starts the screen that from just asked for, with the intent it sent. */
    static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> screen) {
        // Takes the next started intent off Robolectric's queue; if nothing was started this is
        // null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup() runs the create, start and resume steps with that same intent, so the new screen
        // sees the extras its caller put in.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The withdrawal rows once they arrived. */
    static ListAdapter carryRows(FundsCarryActivity carry) {
        ListView list = carry.findViewById(R.id.user_funds_carry_list);
        // Withdrawals are fetched when the screen starts, so the adapter is null until the reply
        // is handled.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return list.getAdapter();
    }
}
