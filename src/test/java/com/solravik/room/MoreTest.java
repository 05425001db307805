/*
 * Covers the third home tab, reached by replaying the launcher's intent into the home screen. One
 * test checks which screen each link starts, the URL extra the two web links pass, and that the
 * update button starts the update service. Another checks that the about screen opens scrolled to
 * the top. The web test installs a WebView shadow that throws on loads off the main thread, so
 * both web screens must load on the main thread, and it fetches both pages to check they are
 * served.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import com.solravik.App;
import com.solravik.net.NetUtil;

/** The More tab and its links, the about screen, the web pages. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends WithBackend {

    /** Home from the launcher, tab 3. */
    private static MoreActivity openMore() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent start = shadowOf(welcome).getNextStartedActivity();
        SolravikHomeActivity home = Robolectric.buildActivity(SolravikHomeActivity.class, start).setup().get();
        home.getTabHost().setCurrentTab(2);
        return (MoreActivity) home.getCurrentActivity();
    }

    private static Intent click(MoreActivity more, int id) {
        more.findViewById(id).performClick();
        // These links use a plain start, so the non-result queue is read.
        return shadowOf(more).getNextStartedActivity();
    }

    @Test
    public void moreTabLinksToEachScreenAndTheUpdateCheck() {
        MoreActivity more = openMore();

        assertEquals(AboutActivity.class.getName(), click(more, R.id.about_solravik).getComponent().getClassName());
        assertEquals(TencentStoryActivity.class.getName(), click(more, R.id.solravik_share).getComponent().getClassName());
        Intent notice = click(more, R.id.solravik_notice);
        assertEquals(WebViewActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(App.noticeUrl, notice.getStringExtra("webUrl"));
        Intent recommend = click(more, R.id.solravik_recommend);
        assertEquals(LyIndexActivity.class.getName(), recommend.getComponent().getClassName());
        assertEquals(App.recommendUrl, recommend.getStringExtra("webUrl"));

        // The launcher has already started services; clearing the queue makes the next one read
        // the service the button starts.
        shadowOf(more.getApplication()).clearStartedServices();
        more.findViewById(R.id.textbutton).performClick();
        assertEquals(UpdateService.class.getName(),
                shadowOf(more.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aboutOpensAtTheTop() {
        Intent about = click(openMore(), R.id.about_solravik);
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals(0, a.findViewById(R.id.scrol_about).getScrollY());
    }

    /** WebView as on the platform: a call from a thread other than the main one throws. */
    @Implements(WebView.class)
    public static class UiThreadWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // myLooper is null on a thread without a looper and another looper on a looper thread;
            // either way it differs from the main looper and the load throws.
            if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("WebView off the main thread");
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = UiThreadWebView.class)
    public void webPagesLoadTheServedPage() {
        MoreActivity more = openMore();
        Intent notice = click(more, R.id.solravik_notice);
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, notice).setup().get();
        WebView wv = w.findViewById(R.id.wv_solravik);
        assertEquals(App.noticeUrl, shadowOf(wv).getLastLoadedUrl());
        // a download on the page opens a browser, the stock one or else another
        PushMessageReceiverTest.onlyAnotherBrowser(App.updateUrl);
        // Whatever browser the helper leaves available, the download must start an activity whose
        // data is the downloaded URL.
        shadowOf(wv).getDownloadListener().onDownloadStart(App.updateUrl, "", "", "", 0);
        assertEquals(App.updateUrl, shadowOf(w).getNextStartedActivity().getDataString());

        Intent recommend = click(more, R.id.solravik_recommend);
        WebView lv = Robolectric.buildActivity(LyIndexActivity.class, recommend).setup().get()
                .findViewById(R.id.wbview_index_main);
        assertEquals(App.recommendUrl, shadowOf(lv).getLastLoadedUrl());

        // the pages the two screens load are there
        assertTrue(NetUtil.getInstance().doGet(App.noticeUrl).contains("<h1>公告</h1>"));
        assertTrue(NetUtil.getInstance().doGet(App.recommendUrl).contains("<h1>精品推荐</h1>"));
    }
}
