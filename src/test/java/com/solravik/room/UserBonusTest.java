/*
 * Checks the bonus screen for member CARD. A bonus of 60 moves into funds whole, a bonus under 50
 * is refused with a toast, and the records list loads pages of 20 with a footer that fetches the
 * rest. Screens are opened through UserCouponTest.open with the extras the centre would pass.
 * Results are read back from the server through memberByCard and funds. ListView wraps the records
 * adapter because of its footer, so rows unwraps it.
 */
package com.solravik.room;

import static com.solravik.room.UserCouponTest.CARD;
import static com.solravik.room.UserCouponTest.awaitDialog;
import static com.solravik.room.UserCouponTest.back;
import static com.solravik.room.UserCouponTest.cutNetwork;
import static com.solravik.room.UserCouponTest.funds;
import static com.solravik.room.UserCouponTest.ok;
import static com.solravik.room.UserCouponTest.open;
import static com.solravik.room.UserCouponTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Bonus: transfer into funds from 50, records in pages of 20. */
@RunWith(RobolectricTestRunner.class)
public class UserBonusTest extends WithBackend {

    @Test
    public void transferMovesWholeBonusIntoFunds() throws Exception {
        // The extras give the card and the bonus to show, and the balance line formats 60 with two
        // decimals.
        UserBonusActivity a = open(UserBonusActivity.class, "restCard", CARD, "bonus", "60");
        assertEquals("奖金余额：￥60.00", text(a.findViewById(R.id.bonus_balance_num_tv)));
        a.findViewById(R.id.bonus_balance_carry_btn).performClick();
        assertEquals("奖金已转入您的账户", awaitDialog(null));
        assertEquals("奖金余额：￥0.00", text(a.findViewById(R.id.bonus_balance_num_tv)));
        // The server clears Bonus to 0 and adds all 60 to Funds, which start at 120: 120 + 60 =
        // 180.
        assertEquals(0, backend.MemberApi.memberByCard(CARD).getInt("Bonus"));
        assertEquals(180, funds());
        ok();

        a.findViewById(R.id.bonus_records_tv).performClick();
        ListView list = a.findViewById(R.id.user_bonus_records_list);
        // The first page arrives after its request, so the test polls until an adapter is set.
        TestSupport.waitFor(() -> rows(list) != null);
        View row = rows(list).getView(0, null, list);
        assertEquals("转入账户", text(row.findViewById(R.id.bonus_records_title)));
        // The newest record is the transfer: a debit of 60 that leaves a balance of 0.
        assertEquals("发生额：-60", text(row.findViewById(R.id.bonus_records_amount)));
        assertEquals("余额：0", text(row.findViewById(R.id.bonus_records_balance)));

        back(a);
        // Back after a completed transfer reports RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void transferResultKeptWhenTheRecordsDialogIsClosed() {
        UserBonusActivity a = open(UserBonusActivity.class, "restCard", CARD, "bonus", "60");
        a.findViewById(R.id.bonus_balance_carry_btn).performClick();
        awaitDialog(null);
        ok();
        a.findViewById(R.id.bonus_records_tv).performClick();
        // Closing the records dialog finishes the whole screen, and the transfer's RESULT_OK still
        // stands.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog_icon).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void recordsInPagesOfTwenty() {
        UserBonusActivity a = open(UserBonusActivity.class, "restCard", CARD, "bonus", "60");
        a.findViewById(R.id.bonus_records_tv).performClick();
        ListView list = a.findViewById(R.id.user_bonus_records_list);
        TestSupport.waitFor(() -> rows(list) != null);
        // Only 20 records load at first; the unwrapped adapter counts records without the footer.
        assertEquals(20, rows(list).getCount());
        View row = rows(list).getView(0, null, list);
        assertEquals("订单奖金", text(row.findViewById(R.id.bonus_records_title)));
        assertEquals("2024-05-31 10:00", text(row.findViewById(R.id.bonus_records_date)));
        assertEquals("余额：60", text(row.findViewById(R.id.bonus_records_balance)));

        // Position 20 of the outer adapter is the footer, just past the 20 rows; clicking it loads
        // the next page.
        View more = list.getAdapter().getView(20, null, list);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The second page adds the last 5 records, 25 in all, and the footer hides because nothing
        // is left.
        TestSupport.waitFor(() -> rows(list).getCount() == 25);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void bonusUnderFiftyIsNotTransferred() throws Exception {
        // The server's Bonus is set to 30 to agree with the extra, so the later check can see it
        // stays 30.
        backend.MemberApi.memberByCard(CARD).put("Bonus", 30);
        UserBonusActivity a = open(UserBonusActivity.class, "restCard", CARD, "bonus", "30");
        a.findViewById(R.id.bonus_balance_carry_btn).performClick();
        // No reply is awaited, since the refusal is a toast; idleFor gives any request time to
        // finish before the checks.
        TestSupport.idleFor(200);
        assertEquals("奖金满50元才可以转入账户", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(30, backend.MemberApi.memberByCard(CARD).getInt("Bonus"));
        assertEquals(120, funds());
    }

    @Test
    public void memberWithoutRecords() throws Exception {
        // With the card's entry removed from the money records, the screen must show the empty
        // text and hide the list.
        backend.Store.data().getJSONObject("money").getJSONObject("cards").remove(CARD);
        UserBonusActivity a = open(UserBonusActivity.class, "restCard", CARD, "bonus", "60");
        a.findViewById(R.id.bonus_records_tv).performClick();
        TestSupport.waitFor(() -> a.findViewById(R.id.bonus_records_null_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.user_bonus_records_list).getVisibility());
    }

    @Test
    public void withoutNetwork() throws Exception {
        // With the active network cleared, the transfer ends in the connection-failure dialog and
        // funds stay 120.
        cutNetwork();
        UserBonusActivity a = open(UserBonusActivity.class, "restCard", CARD, "bonus", "60");
        a.findViewById(R.id.bonus_balance_carry_btn).performClick();
        assertEquals("网络连接失败，请检查网络后重试", awaitDialog(null));
        assertEquals(120, funds());
    }

    /** The records adapter inside the list's footer wrapper, or null before the first page. */
    private static ListAdapter rows(ListView list) {
        // Before the first page the list has no adapter. After it, the footer makes ListView wrap
        // the adapter in a HeaderViewListAdapter, and the cast depends on that.
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? null : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
    }
}
