/*
 * Checks how the share screen handles the login it saves with QQTags. With nothing saved it logs
 * in and saves new tags. A saved, unexpired session is reused, and an expired one makes it log in
 * again and show the invalid-session toast. App.userRestCard is set before each test. Each case
 * ends with share, which taps the button and waits for the success toast.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.solravik.App;
import com.solravik.pojo.QQTags;

/** QQ share: first login, a saved session, an expired one. */
@RunWith(RobolectricTestRunner.class)
public class TencentStoryTest {

    @Before
    public void member() {
        App.userRestCard = "8800001";
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps share and waits for the success toast. */
    private static void share(TencentStoryActivity a) {
        a.findViewById(R.id.tencent_story_btn).performClick();
        TestSupport.waitFor(() -> text(R.string.story_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstLoginIsSavedThenShares() {
        TencentStoryActivity a = Robolectric.buildActivity(TencentStoryActivity.class).setup().get();
        // The tags are saved some time after setup, so the test polls the store until they appear.
        TestSupport.waitFor(() -> QQTags.loadQQTags() != null);
        QQTags tags = QQTags.loadQQTags();
        assertEquals(32, tags.openid.length());
        // expires_in holds an absolute time in milliseconds. It must lie more than 7775000
        // seconds, about 90 days, past now, so the lifetime in seconds was multiplied by 1000 and
        // added to the clock.
        assertTrue(Long.parseLong(tags.expires_in) > System.currentTimeMillis() + 7775000L * 1000);

        ((EditText) a.findViewById(R.id.tencent_story_txt)).setText("住得很舒服");
        share(a);
    }

    @Test
    public void savedSessionIsRestoredAndShares() {
        // One hour ahead, in the same absolute-millisecond form the saved tags use.
        String expiry = String.valueOf(System.currentTimeMillis() + 3600 * 1000);
        QQTags.saveQQTags(new QQTags("OPENID1", "TOKEN1", expiry));
        TencentStoryActivity a = Robolectric.buildActivity(TencentStoryActivity.class).setup().get();

        share(a);
        // The token is unchanged, so no new login replaced the saved session.
        assertEquals("TOKEN1", QQTags.loadQQTags().access_token); // no new login
    }

    @Test
    public void expiredSessionLogsInAgain() {
        // One second in the past, so the saved session counts as expired.
        String expired = String.valueOf(System.currentTimeMillis() - 1000);
        QQTags.saveQQTags(new QQTags("OPENID1", "TOKEN1", expired));
        TencentStoryActivity a = Robolectric.buildActivity(TencentStoryActivity.class).setup().get();
        TestSupport.waitFor(() -> !"TOKEN1".equals(QQTags.loadQQTags().access_token));
        assertEquals(text(R.string.story_invalid), ShadowToast.getTextOfLatestToast());
        // The new login's expiry lies in the future again.
        assertTrue(Long.parseLong(QQTags.loadQQTags().expires_in) > System.currentTimeMillis());

        share(a);
    }
}
