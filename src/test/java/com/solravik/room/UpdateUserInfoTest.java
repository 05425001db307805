/*
 * Edits the logged-in member's profile from the centre and checks how the centre reacts to the
 * result. The centre starts the profile screen for a result, and the test passes the screen's
 * result back with receiveResult. Each later updateLink click shows, in its data extra, the JSON
 * the centre now holds. A change that keeps the password makes the centre log in again, while a
 * new password sends it back to the login form with the account kept and the password field
 * emptied.
 */
package com.solravik.room;

import static com.solravik.room.MemberCenterTest.centre;
import static com.solravik.room.MemberCenterTest.latestDialogMessage;
import static com.solravik.room.MemberCenterTest.login;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** The member's profile, opened from the user centre. */
@RunWith(RobolectricTestRunner.class)
public class UpdateUserInfoTest extends WithBackend {

    /**
     * The centre's start request is only recorded, never carried out, so each call just reads the
     * intent the centre would pass.
     */
    private static Intent updateLink(LoginAndMemberCenterActivity c) {
        c.findViewById(R.id.update_user_info).performClick();
        return shadowOf(c).getNextStartedActivityForResult().intent;
    }

    /** Chooses female, fills the form, confirms it and hands the screen's result back to the centre. */
    private static void update(LoginAndMemberCenterActivity c, String mail, String pwd) {
        Intent started = updateLink(c);
        UpdateUserInfoActivity u = Robolectric.buildActivity(UpdateUserInfoActivity.class, started).setup().get();
        // Female is chosen so the saved profile ends with Male set to F.
        u.findViewById(R.id.update_female_radio).performClick();
        ((TextView) u.findViewById(R.id.update_user_mail_et)).setText(mail);
        ((TextView) u.findViewById(R.id.update_user_password_et)).setText(pwd);
        ((TextView) u.findViewById(R.id.update_user_password_again_et)).setText(pwd);
        // The dialog seen before the click is kept so the wait below ends only on the new result
        // dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        u.findViewById(R.id.sure_to_update).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(u.getString(R.string.update_user_info_ok), latestDialogMessage());
        u.finish();
        // The result the screen set is read from its shadow and given to the centre, as the system
        // would do on return.
        shadowOf(c).receiveResult(started, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
    }

    @Test
    public void theCentreShowsTheNewProfileAndAsksForTheNewPassword() throws Exception {
        LoginAndMemberCenterActivity c = centre();
        login(c, "13800138000", "1234");
        Intent first = updateLink(c);
        UpdateUserInfoActivity u = Robolectric.buildActivity(UpdateUserInfoActivity.class, first).setup().get();
        // The screen is filled from the data extra: card 8800001 and the member's current mail.
        assertEquals("8800001", ((TextView) u.findViewById(R.id.update_user_restcard_tv)).getText().toString());
        assertEquals("zhang@example.com", ((TextView) u.findViewById(R.id.update_user_mail_et)).getText().toString());
        update(c, "li@example.com", "1234");
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the centre's refresh login
        // The next launch intent already carries the new mail, so the centre's refreshed data
        // reached it.
        assertEquals("li@example.com", new JSONObject(updateLink(c).getStringExtra("data")).getString("Email"));

        update(c, "li@example.com", "5678");
        // A changed password makes the centre show the login form instead of staying logged in.
        TestSupport.waitFor(() -> c.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
        assertEquals("13800138000", MemberCenterTest.text(c, R.id.input_user_account));
        assertEquals("", MemberCenterTest.text(c, R.id.input_user_pwd));
        assertEquals(u.getString(R.string.update_user_info_ok), latestDialogMessage()); // no login failure after it
        login(c, "13800138000", "5678");
        assertEquals(View.VISIBLE, c.findViewById(R.id.member_center_layout).getVisibility());
        JSONObject data = new JSONObject(updateLink(c).getStringExtra("data"));
        assertEquals("F", data.getString("Male"));
        assertEquals("li@example.com", data.getString("Email"));
        // The profile now holds F, the new mail and the new password 5678 together.
        assertEquals("5678", data.getString("Pwd"));
    }
}
