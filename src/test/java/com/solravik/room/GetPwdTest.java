/*
 * Drives the forgotten-password screen against the test backend. Each test opens the screen from
 * the member centre's link and sends a phone number through the confirm dialog. It then checks the
 * answer dialog and the SMS outbox for that number. The getPwd and send helpers keep the order
 * every test needs: open, type, tap, confirm, then wait for a newer dialog. The day-limit tests
 * expect the backend to count sends per phone across screens, so a screen opened again the same
 * day sees the earlier sends.
 */
package com.solravik.room;

import static com.solravik.room.MemberCenterTest.centre;
import static com.solravik.room.MemberCenterTest.latestDialogMessage;
import static com.solravik.room.MemberCenterTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.SmsOutbox;

/** A new password by SMS, three times a day. */
@RunWith(RobolectricTestRunner.class)
public class GetPwdTest extends WithBackend {

    /**
     * Taps the forgot-password link, then builds the activity from the intent that the tap
     * recorded. Under Robolectric a click only records the started intent, so the screen has to be
     * set up by hand.
     */
    private static GetPwdActivity getPwd(LoginAndMemberCenterActivity c) {
        c.findViewById(R.id.forgot_pwd).performClick();
        return Robolectric.buildActivity(GetPwdActivity.class, shadowOf(c).getNextStartedActivity()).setup().get();
    }

    /** Types the phone, taps the button, confirms and waits for the answer. */
    private static void send(GetPwdActivity g, String phone) {
        ((TextView) g.findViewById(R.id.get_pwd_phone)).setText(phone);
        g.findViewById(R.id.get_back_pwd_btn).performClick();
        // The confirm dialog is kept before its positive button is tapped, so the wait below can
        // tell when a later dialog, the backend's answer, has replaced it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(g.getString(R.string.send_new_pwd_to_the_user), latestDialogMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Compares by identity with the confirm dialog, so the dialog that latestDialogMessage
        // reads afterwards is the answer and not the confirm.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
    }

    @Test
    public void theNewPasswordComesBySmsAndLogsIn() {
        LoginAndMemberCenterActivity c = centre();
        GetPwdActivity g = getPwd(c);
        // Counting from a baseline keeps the check right whatever the outbox already holds for
        // this number.
        int before = SmsOutbox.count("13800138000");
        send(g, "13800138000");
        assertEquals(g.getString(R.string.request_has_been_sent), latestDialogMessage());
        assertEquals(before + 1, SmsOutbox.count("13800138000"));
        // The new password is taken as the first run of six digits in the last SMS;
        // assertTrue(m.find()) fails the test if the text has none.
        Matcher m = Pattern.compile("\\d{6}").matcher(SmsOutbox.last("13800138000"));
        assertTrue(m.find());

        // Logging in with that password and reaching the member centre shows that the SMS carried
        // a working password.
        login(c, "13800138000", m.group());
        assertEquals(View.VISIBLE, c.findViewById(R.id.member_center_layout).getVisibility());
    }

    @Test
    public void anUnknownPhoneIsToldSo() {
        GetPwdActivity g = getPwd(centre());
        send(g, "13900009999");
        assertEquals(g.getString(R.string.phone_is_not_register), latestDialogMessage());
        // No SMS for the unregistered number shows that the refusal comes before anything is sent.
        assertEquals(0, SmsOutbox.count("13900009999"));
    }

    @Test
    public void theThirdSendIsLeftWhenTheScreenOpensAgain() {
        // The limit counts sends, not screens: after two sends from the first screen, a third from
        // a newly opened screen is still accepted.
        GetPwdActivity g = getPwd(centre());
        send(g, "13800138000");
        send(g, "13800138000");
        send(getPwd(centre()), "13800138000");
        assertEquals(g.getString(R.string.request_has_been_sent), latestDialogMessage());
    }

    @Test
    public void threeSendsUseUpTheDay() {
        GetPwdActivity g = getPwd(centre());
        int before = SmsOutbox.count("13800138000");
        for (int i = 0; i < 3; i++) {
            send(g, "13800138000");
            assertEquals(g.getString(R.string.request_has_been_sent), latestDialogMessage());
        }
        // With three sends used, a fourth tap is expected to open no dialog at all, so the latest
        // dialog is kept and compared by identity.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        g.findViewById(R.id.get_back_pwd_btn).performClick();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        // Exactly three SMS were added, so the refused fourth tap sent nothing.
        assertEquals(before + 3, SmsOutbox.count("13800138000"));

        // the screen opened again the same day stays used up
        GetPwdActivity again = getPwd(centre());
        again.findViewById(R.id.get_back_pwd_btn).performClick();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        // The used-up screen stays open; it does not finish.
        assertFalse(again.isFinishing());
    }
}
