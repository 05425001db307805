package com.solravik.room;

import static com.solravik.room.MemberCenterTest.centre;
import static com.solravik.room.MemberCenterTest.confirm;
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


/** J30 the member's profile, opened from the user centre. */
@RunWith(RobolectricTestRunner.class)
public class UpdateUserInfoTest extends WithBackend {

    private static Intent updateLink(LoginAndMemberCenterActivity c) {
        c.findViewById(R.id.update_user_info).performClick();
        return shadowOf(c).getNextStartedActivityForResult().intent;
    }

    @Test
    public void anUpdateThenLogsInWithTheNewPassword() throws Exception {
        LoginAndMemberCenterActivity c = centre();
        login(c, "13800138000", "1234");
        UpdateUserInfoActivity u = Robolectric.buildActivity(UpdateUserInfoActivity.class, updateLink(c)).setup().get();
        assertEquals("8800001", ((TextView) u.findViewById(R.id.update_user_restcard_tv)).getText().toString());
        assertEquals("zhang@example.com", ((TextView) u.findViewById(R.id.update_user_mail_et)).getText().toString());

        u.findViewById(R.id.update_female_radio).performClick();
        ((TextView) u.findViewById(R.id.update_user_mail_et)).setText("li@example.com");
        ((TextView) u.findViewById(R.id.update_user_password_et)).setText("5678");
        ((TextView) u.findViewById(R.id.update_user_password_again_et)).setText("5678");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        u.findViewById(R.id.sure_to_update).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(u.getString(R.string.update_user_info_ok), latestDialogMessage());

        c.findViewById(R.id.loginout_btn).performClick();
        confirm();
        login(c, "13800138000", "1234");
        assertEquals(c.getString(R.string.login_to_order_fail), latestDialogMessage());
        login(c, "13800138000", "5678");
        assertEquals(View.VISIBLE, c.findViewById(R.id.member_center_layout).getVisibility());
        JSONObject data = new JSONObject(updateLink(c).getStringExtra("data"));
        assertEquals("F", data.getString("Male"));
        assertEquals("li@example.com", data.getString("Email"));
        assertEquals("5678", data.getString("Pwd"));
    }
}
