/*
 * Activates coupons for member CARD and checks the dialog, the server's funds and the result the
 * screen returns. One test follows the full path: the centre starts the screen for a result, gets
 * RESULT_OK back and shows the new funds. The rest open the screen directly with open. awaitDialog
 * and ok wait for each reply dialog and close it, which lets a second activation run on the same
 * screen.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.solravik.App;

/**
 * Coupon activation from the member centre. Also holds the helpers of the other money screen
 * tests, which open their screens with the extras the centre passes.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCouponTest extends WithBackend {
    /**
     * CARD and PHONE belong to the same member, who starts with 120 in funds.
     */
    static final String CARD = "8800001";
    static final String PHONE = "13800138000";

    @Test
    public void couponFromTheCentreCreditsFundsAndTheCentreShowsThem() throws Exception {
        // isLogin is cleared so the centre opens on its login form.
        App.isLogin = false;
        LoginAndMemberCenterActivity c = MemberCenterTest.centre();
        MemberCenterTest.login(c, PHONE, "1234");
        c.findViewById(R.id.user_coupons_layout).performClick();
        Intent started = shadowOf(c).getNextStartedActivityForResult().intent;
        UserCouponActivity a = Robolectric.buildActivity(UserCouponActivity.class, started).setup().get();
        activate(a, "YH50A");
        assertEquals("优惠券激活成功", awaitDialog(null));
        // YH50A adds 50 to the starting 120, giving 170.
        assertEquals(170, funds());

        ok();
        back(a);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // The centre is handed RESULT_OK by hand, and the wait covers the funds it then shows.
        shadowOf(c).receiveResult(started, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> "￥170".equals(MemberCenterTest.text(c, R.id.user_funds_num)));
    }

    @Test
    public void unknownOrUsedCouponIsRefused() throws Exception {
        UserCouponActivity a = open(UserCouponActivity.class, "restCard", CARD);
        activate(a, "NOSUCH1");
        assertEquals("优惠券号码不存在", awaitDialog(null));
        // The first refusal dialog is kept so the second wait skips it and reads only the new
        // message.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        ok();
        activate(a, "YH30C"); // seeded as used
        assertEquals("该优惠券已被使用", awaitDialog(first));
        assertEquals(120, funds());
        ok();
        back(a);
        // With no coupon accepted, back returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void withoutNetwork() {
        cutNetwork();
        UserCouponActivity a = open(UserCouponActivity.class, "restCard", CARD);
        activate(a, "YH50A");
        assertEquals("网络连接失败，请检查网络后重试", awaitDialog(null));
    }

    private static void activate(Activity a, String code) {
        ((EditText) a.findViewById(R.id.coupons_activation_num)).setText(code);
        a.findViewById(R.id.coupons_activation_btn).performClick();
    }

    // ---------------------------------------------------------------- helpers of the money tests

    /** Starts a money screen with the given extras (name, value pairs), as the member centre does. */
    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        // extras are read in name-value pairs, so the array must have an even length; an odd one
        // fails on its last name.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    /** Waits for an alert dialog other than previous and gives its message. */
    static String awaitDialog(AlertDialog previous) {
        // All three tests are needed. A dismissed dialog stays the latest until another is shown,
        // so it must be a new one and be showing. Passing null accepts any showing dialog.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses OK on the latest alert dialog. */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idleFor(0) skips its loop and runs one idle pass, so work posted by the button runs
        // before the test goes on.
        TestSupport.idleFor(0);
    }

    static void back(Activity a) {
        // Both down and up are sent because Activity acts on the back key when it is released.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static void cutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityManager report no connection to code that checks
        // before a request.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The member's funds on the server. */
    static int funds() throws Exception {
        return backend.MemberApi.memberByCard(CARD).getInt("Funds");
    }
}
