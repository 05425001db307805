/*
 * Sends push broadcasts through the application and checks which activity the receiver starts in
 * response. A plain message opens WelcomeActivity with its text. A clicked notification holding a
 * link opens a viewer for that link and logs an ad event. Any other clicked notification opens
 * WelcomeActivity with title and content, and a bind result opens nothing. Every test goes through
 * deliver, and onlyAnotherBrowser gives a view intent somewhere to resolve; the update test calls
 * it too.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Push broadcasts, delivered to the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiverTest {

    /**
     * Robolectric queues the receiver's onReceive on the main looper, so the looper must be idled
     * after sendBroadcast. Without that, nothing would have started yet. The result is null when
     * no activity was started, which bindResultOpensNothing relies on.
     */
    private static Intent deliver(Intent broadcast) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** A device with no stock browser, only another app that views the link. */
    static void onlyAnotherBrowser(String url) {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, starting an activity whose intent resolves to nothing throws,
        // so the view intent needs the resolve entry added below.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // The entry is keyed by a view intent for exactly this url, so the link the receiver opens
        // must equal it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    /**
     * Compares each log line under the analytics tag with "onEvent " plus the event name, using
     * equals. OpenPush therefore does not match a line for OpenPushAd.
     */
    private static boolean counted(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            if (item.msg.equals("onEvent " + event)) return true;
        }
        return false;
    }

    @Test
    public void messageOpensWelcomeWithIt() {
        Intent started = deliver(new Intent("com.baidu.android.pushservice.action.MESSAGE")
                .putExtra("message_string", "今晚特价房"));
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("今晚特价房", started.getStringExtra("message"));
        // A receiver's context can only start an activity in a new task, so the receiver has to
        // set this flag.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Building WelcomeActivity from the started intent runs it to resumed, which is when the
        // message extra is shown as a toast.
        Robolectric.buildActivity(WelcomeActivity.class, started).setup();
        assertEquals("今晚特价房", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationWithALinkOpensTheBrowserAndCountsTheAd() {
        onlyAnotherBrowser("http://m.api.hotels.example/web/notice.html");
        Intent started = deliver(new Intent("com.baidu.android.pushservice.action.notification.CLICK")
                .putExtra("notification_title", "公告")
                .putExtra("notification_content", "五一特惠 http://m.api.hotels.example/web/notice.html"));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://m.api.hotels.example/web/notice.html", started.getDataString());
        // The link case logs OpenPushAd rather than OpenPush.
        assertTrue(counted("OpenPushAd"));
    }

    @Test
    public void otherNotificationOpensWelcomeWithTitleAndContent() {
        Intent started = deliver(new Intent("com.baidu.android.pushservice.action.notification.CLICK")
                .putExtra("notification_title", "公告")
                .putExtra("notification_content", "五一特惠"));
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("公告", started.getStringExtra("notification_title"));
        assertEquals("五一特惠", started.getStringExtra("notification_content"));
        assertTrue(counted("OpenPush"));

        Robolectric.buildActivity(WelcomeActivity.class, started).setup();
        // The toast joins title and content with a newline.
        assertEquals("公告\n五一特惠", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindResultOpensNothing() {
        // A bind result with error_msg 0 and an empty JSON body must start nothing, so deliver
        // returns null.
        assertNull(deliver(new Intent("com.baidu.android.pushservice.action.RECEIVE")
                .putExtra("method", "method_bind").putExtra("error_msg", 0)
                .putExtra("content", "{}".getBytes(StandardCharsets.UTF_8))));
    }
}
