package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.solravik.App;
import com.solravik.net.NetUtil;

/** J31 the More tab and its links, J32 about, J34 the web pages. */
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

    @Test
    public void webPagesLoadTheServedPage() {
        MoreActivity more = openMore();
        Intent notice = click(more, R.id.solravik_notice);
        final WebView wv = Robolectric.buildActivity(WebViewActivity.class, notice).setup().get()
                .findViewById(R.id.wv_solravik);
        TestSupport.waitFor(() -> App.noticeUrl.equals(shadowOf(wv).getLastLoadedUrl()));

        Intent recommend = click(more, R.id.solravik_recommend);
        final WebView lv = Robolectric.buildActivity(LyIndexActivity.class, recommend).setup().get()
                .findViewById(R.id.wbview_index_main);
        TestSupport.waitFor(() -> App.recommendUrl.equals(shadowOf(lv).getLastLoadedUrl()));

        // the pages the two screens load are there
        assertTrue(NetUtil.getInstance().doGet(App.noticeUrl).contains("<h1>公告</h1>"));
        assertTrue(NetUtil.getInstance().doGet(App.recommendUrl).contains("<h1>精品推荐</h1>"));
    }
}
