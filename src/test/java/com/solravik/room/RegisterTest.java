/*
 * Drives registration from the user centre and checks the result dialog, the server's member list
 * and the centre's later login. Clicking register starts RegisterActivity, the form is filled and
 * confirmed, and the reply arrives through the main looper. For that reason, submit waits for a
 * new alert dialog instead of asserting at once. backend.Store holds the server's members, and its
 * count shows whether a request was made at all.
 */
package com.solravik.room;

import static com.solravik.room.MemberCenterTest.centre;
import static com.solravik.room.MemberCenterTest.confirm;
import static com.solravik.room.MemberCenterTest.latestDialogMessage;
import static com.solravik.room.MemberCenterTest.login;
import static com.solravik.room.MemberCenterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.solravik.App;

/** Registering from the user centre. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends WithBackend {

    /**
     * The click only records the started intent, so the activity is built by hand from it; setup
     * runs it to resumed.
     */
    private static RegisterActivity register(LoginAndMemberCenterActivity c) {
        c.findViewById(R.id.register).performClick();
        Intent i = shadowOf(c).getNextStartedActivity();
        return Robolectric.buildActivity(RegisterActivity.class, i).setup().get();
    }

    private static void fill(RegisterActivity r, String phone, String pwd, String again) {
        ((TextView) r.findViewById(R.id.register_phone_et)).setText(phone);
        ((TextView) r.findViewById(R.id.register_pwd_et)).setText(pwd);
        ((TextView) r.findViewById(R.id.register_pwd_again_et)).setText(again);
        r.findViewById(R.id.sure_register).performClick();
    }

    /**
     * The latest dialog is captured before the click so the wait ends only when a different one
     * appears. Waiting for any dialog would pass at once if an earlier step had left one.
     */
    private static void submit(RegisterActivity r, String phone, String pwd) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        fill(r, phone, pwd, pwd);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    }

    @Test
    public void aNewPhoneRegistersAndThenLogsIn() {
        ActivityController<LoginAndMemberCenterActivity> cc = Robolectric.buildActivity(LoginAndMemberCenterActivity.class).setup();
        LoginAndMemberCenterActivity c = cc.get();
        RegisterActivity r = register(c);
        submit(r, "13900000001", "abcd");
        assertEquals(r.getString(R.string.register_success), latestDialogMessage());
        confirm();
        // Confirming the success dialog finishes the register screen.
        assertTrue(r.isFinishing());

        // back in the centre, the form offers the new phone
        cc.pause().resume();
        assertEquals("13900000001", text(c, R.id.input_user_account));
        login(c, "13900000001", "abcd");
        assertEquals(View.VISIBLE, c.findViewById(R.id.member_center_layout).getVisibility());
        // The new member gets card 8800002 and starts with no funds.
        assertEquals("8800002", App.userRestCard);
        assertEquals("￥0", text(c, R.id.user_funds_num));
    }

    @Test
    public void aRegisteredPhoneIsToldSo() {
        RegisterActivity r = register(centre());
        submit(r, "13800138000", "abcd");
        assertEquals(r.getString(R.string.phone_is_registered), latestDialogMessage());
        // A refused registration still leaves App.userAccount set to the phone, and the store
        // keeps its single member.
        assertEquals("13800138000", App.userAccount);
        assertEquals(1, backend.Store.members().length());
    }

    @Test
    public void aClosedAttemptsReplyIsDroppedWhenRegisteringAgain() throws Exception {
        RegisterActivity r = register(centre());
        fill(r, "13800138000", "abcd", "abcd");
        // The sleep lets the request reach the server, while its reply stays queued because the
        // main looper is not idled. Closing the waiting dialog must then make that queued reply be
        // ignored.
        Thread.sleep(300); // its reply waits for the main thread
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog_icon).performClick();
        fill(r, "13900000001", "abcd", "abcd");
        Thread.sleep(300);
        // After the second attempt, the reply of the first, closed attempt must produce no dialog,
        // so exactly one alert may appear: the success one.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Running the looper a while longer gives a late reply from the first attempt the chance
        // to show up in the count below.
        TestSupport.idleFor(200);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
        assertEquals(r.getString(R.string.register_success), latestDialogMessage());
    }

    @Test
    public void theFormIsCheckedBeforeAnyRequest() {
        RegisterActivity r = register(centre());
        // Ten digits fail the phone check, three characters fail the length check, and differing
        // repeats fail the match check; each case shows a toast.
        fill(r, "1380013800", "abcd", "abcd");
        assertEquals(r.getString(R.string.please_input_your_phone_number), ShadowToast.getTextOfLatestToast());
        fill(r, "13900000001", "abc", "abc");
        assertEquals(r.getString(R.string.pwd_is_short), ShadowToast.getTextOfLatestToast());
        fill(r, "13900000001", "abcd", "abce");
        assertEquals(r.getString(R.string.input_register_pwd_again_error), ShadowToast.getTextOfLatestToast());
        TestSupport.idleFor(200);
        // idleFor first gives any request time to land. The count then still being one shows that
        // none of the three rejected forms reached the server.
        assertEquals(1, backend.Store.members().length());
    }
}
