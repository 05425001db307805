/*
 * Tests the withdrawal screen from the loading of balance, withdrawable amount and banks, through
 * the SMS code request and its countdown and the screen's own form checks, to the request the
 * server accepts or refuses. Codes are read back from the backend's SMS outbox, and funds() reads
 * the stored balance, so each refusal is proven by an unchanged 120. The countdown state lives in
 * static fields of the screen, which the @After method resets so that no test starts
 * mid-countdown.
 */
package com.solravik.room;

import static com.solravik.room.UserCouponTest.CARD;
import static com.solravik.room.UserCouponTest.PHONE;
import static com.solravik.room.UserCouponTest.awaitDialog;
import static com.solravik.room.UserCouponTest.cutNetwork;
import static com.solravik.room.UserCouponTest.funds;
import static com.solravik.room.UserCouponTest.ok;
import static com.solravik.room.UserCouponTest.open;
import static com.solravik.room.UserCouponTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Withdrawal: balance and banks, SMS code with its countdown, the form's checks, the request. */
@RunWith(RobolectricTestRunner.class)
public class UserTixianTest extends WithBackend {

    /** The countdown timer is static and outlives the screen. */
    @After
    public void stopCountdown() {
        UserTixianActivity.timer.cancel();
        // The countdown test sets waitTime to 0, so it is put back to 60 for the next test's first
        // request.
        UserTixianActivity.waitTime = 60;
    }

    @Test
    public void withdrawalFromTheCentreBecomesPendingRecordAndTheCentreShowsTheNewBalance() throws Exception {
        LoginAndMemberCenterActivity c = MemberCenterTest.centre();
        MemberCenterTest.login(c, PHONE, "1234");
        c.findViewById(R.id.user_tixian).performClick();
        Intent started = shadowOf(c).getNextStartedActivityForResult().intent;
        UserTixianActivity a = Robolectric.buildActivity(UserTixianActivity.class, started).setup().get();
        // An empty withdrawable text means the balance reply has not been handled yet.
        TestSupport.waitFor(() -> !text(a.findViewById(R.id.tv_tixian_usemoney)).isEmpty());
        assertEquals("￥120", text(a.findViewById(R.id.tv_tixian_money)));
        // Of the 120 balance only 100 is withdrawable, the limit that the over-amount test
        // exceeds.
        assertEquals("￥100", text(a.findViewById(R.id.tv_tixian_usemoney)));
        chooseBank(a, 0);
        assertEquals("中国工商银行", text(a.findViewById(R.id.tv_tixian_yinghang)));
        String code = requestCode(a);
        fill(a, "50", code);
        a.findViewById(R.id.btn_tixian_tijiao).performClick();
        assertEquals("提现申请已提交，请等待处理", awaitDialog(null));
        ok();
        assertTrue(a.isFinishing());
        // 120 minus the 50 withdrawn leaves 70 in the stored funds.
        assertEquals(70, funds());
        // The screen's result is handed to the centre through receiveResult, so the centre can
        // refresh to ￥70.
        shadowOf(c).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        TestSupport.waitFor(() -> "￥70".equals(MemberCenterTest.text(c, R.id.user_funds_num)));

        Intent i = new Intent().putExtra("restCard", CARD);
        FundsCarryActivity carry = Robolectric.buildActivity(FundsCarryActivity.class,
                i.setClass(a, FundsCarryActivity.class)).setup().get();
        ListAdapter rows = UserFundsTest.carryRows(carry);
        // Two seeded withdrawals plus the new one make 3, and the new one is row 0 with the
        // pending status and wait background.
        assertEquals(3, rows.getCount());
        View w = rows.getView(0, null, null);
        assertEquals("提现：￥50", text(w.findViewById(R.id.funds_carry_title)));
        assertEquals("处理中", text(w.findViewById(R.id.funds_carry_status)));
        assertEquals(R.drawable.iconbg_state_wait,
                shadowOf(w.findViewById(R.id.funds_carry_status).getBackground()).getCreatedFromResId());
    }

    @Test
    public void smsCodeCountsDownSixtySecondsThenAllowsAnother() {
        UserTixianActivity a = loaded();
        requestCode(a);
        View send = a.findViewById(R.id.btn_tixian_huoqu);
        assertFalse(send.isEnabled());
        assertEquals("获取验证码(60)", text(send));
        // Reaching 59 shows the timer ticks while the button stays disabled.
        TestSupport.waitFor(() -> text(send).equals("获取验证码(59)"));
        UserTixianActivity.waitTime = 0; // skip to the last second
        TestSupport.waitFor(send::isEnabled);
        assertEquals("获取验证码", text(send));
        int sent = backend.SmsOutbox.count(PHONE);
        requestCode(a);
        // Once the button is enabled again, it sends exactly one more SMS to the phone.
        assertEquals(sent + 1, backend.SmsOutbox.count(PHONE));
    }

    @Test
    public void formChecks() {
        UserTixianActivity a = loaded();
        // With an empty form the bank choice fails first; choosing bank 1 moves the toast on to
        // the next unfilled field.
        a.findViewById(R.id.btn_tixian_tijiao).performClick();
        assertEquals("请选择银行", ShadowToast.getTextOfLatestToast());
        chooseBank(a, 1);
        a.findViewById(R.id.btn_tixian_tijiao).performClick();
        assertEquals("请输入开户分行", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongSmsCodeIsRefusedByTheScreen() throws Exception {
        UserTixianActivity a = loaded();
        chooseBank(a, 0);
        String code = requestCode(a);
        // Alters the sixth digit so it always differs: "123450" becomes "123451", and any other
        // last digit becomes "0".
        fill(a, "50", code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        // Remembered so that a dialog from a server reply would show up as a different latest
        // dialog.
        AlertDialog bankList = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.btn_tixian_tijiao).performClick();
        assertEquals("短信验证码不正确", ShadowToast.getTextOfLatestToast());
        TestSupport.idleFor(200);
        assertSame(bankList, ShadowAlertDialog.getLatestAlertDialog()); // no reply came
        assertEquals(120, funds());
    }

    @Test
    public void theServerRefusesACodeThatANewerOneReplaced() throws Exception {
        UserTixianActivity a = loaded();
        chooseBank(a, 0);
        String code = requestCode(a);
        // A second screen asking for a code for the same phone replaces the first code on the
        // server, so the first screen then submits a stale one.
        requestCode(loaded()); // a second screen asks for a new code
        fill(a, "50", code);
        a.findViewById(R.id.btn_tixian_tijiao).performClick();
        // The toast here comes from the server's refusal, so it is awaited rather than read at
        // once.
        TestSupport.waitFor(() -> "短信验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(120, funds());
    }

    @Test
    public void amountAboveWithdrawableIsRefused() throws Exception {
        UserTixianActivity a = loaded();
        chooseBank(a, 0);
        // 150 exceeds the withdrawable 100 shown on load.
        fill(a, "150", requestCode(a));
        a.findViewById(R.id.btn_tixian_tijiao).performClick();
        TestSupport.waitFor(() -> "提现金额不能大于可提现金额".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals(120, funds());
    }

    @Test
    public void withoutNetwork() {
        cutNetwork();
        // The failing load starts on opening, so no click is needed before the dialog.
        open(UserTixianActivity.class, "restCard", CARD, "userPhone", PHONE);
        assertEquals("网络连接失败，请检查网络后重试", awaitDialog(null));
    }

    /** The screen as the member centre opens it, once balance and banks arrived. */
    private static UserTixianActivity loaded() {
        UserTixianActivity a = open(UserTixianActivity.class, "restCard", CARD, "userPhone", PHONE);
        TestSupport.waitFor(() -> !text(a.findViewById(R.id.tv_tixian_usemoney)).isEmpty());
        return a;
    }

    private static void chooseBank(UserTixianActivity a, int item) {
        a.findViewById(R.id.tv_tixian_yinghang).performClick();
        // The click opens the bank list dialog; idleFor(0) then runs what the choice posted, so
        // the chosen name is shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        TestSupport.idleFor(0);
    }

    /** Asks for a code and reads it from the SMS the server sent. */
    private static String requestCode(UserTixianActivity a) {
        a.findViewById(R.id.btn_tixian_huoqu).performClick();
        // Waiting for both the success toast and the disabled button means the countdown has
        // started when this returns.
        TestSupport.waitFor(() -> "发送成功，验证码已发送到您的手机".equals(ShadowToast.getTextOfLatestToast())
                && !a.findViewById(R.id.btn_tixian_huoqu).isEnabled());
        // Clearing toasts keeps this success toast from being read as a later check's result.
        ShadowToast.reset();
        // The code is every digit of the last SMS to the phone, so that message must hold no other
        // digits.
        return backend.SmsOutbox.last(PHONE).replaceAll("\\D", "");
    }

    /**
     * Fills every field except the bank; only the amount and the code vary between tests.
     */
    private static void fill(UserTixianActivity a, String amount, String code) {
        ((EditText) a.findViewById(R.id.et_tixian_fenhang)).setText("北京王府井支行");
        ((EditText) a.findViewById(R.id.et_tixian_xingming)).setText("张三");
        ((EditText) a.findViewById(R.id.et_tixian_zhanghao)).setText("6222020200112233445");
        ((EditText) a.findViewById(R.id.et_tixian_jiner)).setText(amount);
        ((EditText) a.findViewById(R.id.et_tixian_yanzheng)).setText(code);
    }
}
