/*
 * Exercises the member centre, either alone or as the second home tab, through its login form. The
 * login helper fills the form, taps login and waits until either the member layout shows or a new
 * alert dialog appears, so one helper serves both success and refusal. After a successful login
 * the tests check several things: the figures shown, the login fields on App, the saved account,
 * and the extras each member link puts on the intent it starts. Other tests cover logout, a wrong
 * password and a missing network.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.solravik.App;
import com.solravik.pojo.Account;

/** The user centre tab: login, the member's figures, the links to the member screens, logout. */
@RunWith(RobolectricTestRunner.class)
public class MemberCenterTest extends WithBackend {

    /** The centre on its own, as the home tab shows it. */
    static LoginAndMemberCenterActivity centre() {
        return Robolectric.buildActivity(LoginAndMemberCenterActivity.class).setup().get();
    }

    /** Types account and password into the form and logs in; waits for the reply. */
    static void login(LoginAndMemberCenterActivity c, String account, String pwd) {
        ((TextView) c.findViewById(R.id.input_user_account)).setText(account);
        ((TextView) c.findViewById(R.id.input_user_pwd)).setText(pwd);
        // The dialog already present is remembered so the wait can tell a new dialog from one an
        // earlier step left behind; comparing identity works even when an older dialog exists.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        c.findViewById(R.id.login).performClick();
        TestSupport.waitFor(() -> c.findViewById(R.id.member_center_layout).getVisibility() == View.VISIBLE
                || ShadowAlertDialog.getLatestAlertDialog() != before);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps OK in the latest dialog. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The zero idle lets anything the OK click posted run before the caller asserts.
        TestSupport.idleFor(0);
    }

    private static Intent open(Activity a, int id) {
        a.findViewById(id).performClick();
        // Each member link is expected to start its screen for a result; a plain start would leave
        // this queue empty and the access to its intent would throw.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void loginFromTheHomeTabShowsTheFiguresAndEachLinkCarriesItsExtras() throws Exception {
        // The saved account is expected to prefill the tab's account field, as the assertion after
        // the tab switch checks.
        Account.saveAccount(new Account("1234", "13800138000", true, "8800001"));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        SolravikHomeActivity home = Robolectric.buildActivity(SolravikHomeActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        home.getTabHost().setCurrentTab(1);
        LoginAndMemberCenterActivity c = (LoginAndMemberCenterActivity) home.getCurrentActivity();
        assertEquals("13800138000", text(c, R.id.input_user_account));

        // Logging in with the prefilled text also shows that the field holds the account
        // unchanged.
        login(c, text(c, R.id.input_user_account), "1234");
        assertEquals(View.GONE, c.findViewById(R.id.login_layout).getVisibility());
        assertTrue(text(c, R.id.user_account).contains("13800138000"));
        assertTrue(text(c, R.id.user_restcard).contains("8800001"));
        // The figures are displayed with a currency sign, while the links below carry the bare
        // numbers 120, 60 and 12 as string extras.
        assertEquals("￥120", text(c, R.id.user_funds_num));
        assertEquals("￥60", text(c, R.id.user_bonus_num));
        assertEquals("￥12", text(c, R.id.user_red_envelopes_num));
        assertTrue(App.isLogin);
        assertEquals("8800001", App.userRestCard);
        // After login the account is saved again together with the password just used.
        assertEquals("1234", Account.loadAccount().pwd);

        Intent funds = open(c, R.id.user_funds_layout);
        assertEquals(UserFundsActivity.class.getName(), funds.getComponent().getClassName());
        assertEquals("8800001", funds.getStringExtra("restCard"));
        assertEquals("120", funds.getStringExtra("funds"));
        Intent bonus = open(c, R.id.user_bonus_layout);
        assertEquals(UserBonusActivity.class.getName(), bonus.getComponent().getClassName());
        assertEquals("60", bonus.getStringExtra("bonus"));
        Intent red = open(c, R.id.user_red_envelopes_layout);
        assertEquals(UserRedPacketActivity.class.getName(), red.getComponent().getClassName());
        assertEquals("12", red.getStringExtra("redPacket"));
        Intent coupons = open(c, R.id.user_coupons_layout);
        assertEquals(UserCouponActivity.class.getName(), coupons.getComponent().getClassName());
        assertEquals("8800001", coupons.getStringExtra("restCard"));
        Intent orders = open(c, R.id.user_order_management);
        assertEquals(UserOrdersActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals("8800001", orders.getStringExtra("restCard"));
        Intent tixian = open(c, R.id.user_tixian);
        assertEquals(UserTixianActivity.class.getName(), tixian.getComponent().getClassName());
        assertEquals("8800001", tixian.getStringExtra("restCard"));
        assertEquals("13800138000", tixian.getStringExtra("userPhone"));
        Intent update = open(c, R.id.update_user_info);
        assertEquals(UpdateUserInfoActivity.class.getName(), update.getComponent().getClassName());
        // The update screen gets the member record as one JSON string under data; JSONObject keys
        // are case-sensitive, so the capitalised names must match exactly.
        JSONObject data = new JSONObject(update.getStringExtra("data"));
        assertEquals("8800001", data.getString("Restcard"));
        assertEquals("13800138000", data.getString("Mobile"));
        assertEquals("M", data.getString("Male"));
        assertEquals("zhang@example.com", data.getString("Email"));
        assertEquals("1234", data.getString("Pwd"));
    }

    @Test
    public void logoutClearsTheLoginAndTheSavedAccount() {
        LoginAndMemberCenterActivity c = centre();
        login(c, "13800138000", "1234");
        c.findViewById(R.id.loginout_btn).performClick();
        // Logout waits for confirmation; only after OK are the layouts swapped back and the login
        // fields and saved account cleared.
        confirm();

        assertEquals(View.VISIBLE, c.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.member_center_layout).getVisibility());
        assertFalse(App.isLogin);
        assertNull(App.userRestCard);
        assertNull(Account.loadAccount());

        // With the form back, the register and forgotten-password links use a plain start, so the
        // non-result queue is read here.
        c.findViewById(R.id.register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        c.findViewById(R.id.forgot_pwd).performClick();
        assertEquals(GetPwdActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        LoginAndMemberCenterActivity c = centre();
        login(c, "13800138000", "9999");
        // A refused login keeps the form showing and saves nothing, not even the account typed in.
        assertEquals(c.getString(R.string.login_to_order_fail), latestDialogMessage());
        assertEquals(View.VISIBLE, c.findViewById(R.id.login_layout).getVisibility());
        assertFalse(App.isLogin);
        assertNull(Account.loadAccount());
    }

    @Test
    public void noNetworkIsReported() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the login is expected to fail with network_error and leave
        // isLogin false.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginAndMemberCenterActivity c = centre();
        login(c, "13800138000", "1234");
        assertEquals(c.getString(R.string.network_error), latestDialogMessage());
        assertFalse(App.isLogin);
    }
}
