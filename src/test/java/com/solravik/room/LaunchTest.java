/*
 * Checks what launching does and how the home tabs behave. With a saved account, the launcher is
 * expected to set today and tomorrow as the default stay dates and take the user account from the
 * saved number. It should also start two services in a fixed order, open the home screen with
 * default city extras, and finish itself. The tab test replays that home intent and steps through
 * the three tabs, checking which activity each hosts and that only the selected label is white.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TabHost;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import com.solravik.App;
import com.solravik.pojo.Account;

/** Launch and the home tabs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherSetsDefaultsStartsServicesAndOpensHome() {
        Account.saveAccount(new Account("1234", "13800138000", true, "8800001"));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // The expected dates are computed at run time with the same pattern, so the test passes on
        // any day; adding one day also covers a month end.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        assertEquals(df.format(c.getTime()), App.checkInDate);
        c.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(df.format(c.getTime()), App.departureDate);
        assertEquals("13800138000", App.userAccount);

        ShadowApplication app = shadowOf(welcome.getApplication());
        // The shadow returns started services in order, so the location service must be started
        // before the update service.
        assertEquals(LocationService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(UpdateService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SolravikHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("北京", home.getStringExtra("cityName"));
        assertEquals("1", home.getStringExtra("cityId"));
        assertEquals("1", home.getStringExtra("provinceId"));
        assertEquals("", home.getStringExtra("hotelName"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void homeTabsSwitchAndRestyle() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent start = shadowOf(welcome).getNextStartedActivity();
        // Building home from the exact intent the launcher sent keeps its extras, which is why the
        // first tab's activity sees the city name.
        SolravikHomeActivity home = Robolectric.buildActivity(SolravikHomeActivity.class, start).setup().get();
        TabHost tabs = home.getTabHost();
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals(HotelInquiresActivity.class, home.getCurrentActivity().getClass());
        assertEquals("北京", home.getCurrentActivity().getIntent().getStringExtra("cityName"));
        assertEquals(Color.WHITE, label(tabs, 0).getCurrentTextColor());

        tabs.setCurrentTab(1);
        assertEquals(LoginAndMemberCenterActivity.class, home.getCurrentActivity().getClass());
        assertEquals(Color.WHITE, label(tabs, 1).getCurrentTextColor());
        // After a switch, every unselected label must turn grey, not only the one that was
        // selected before.
        assertEquals(0xff999999, label(tabs, 0).getCurrentTextColor());
        assertEquals(0xff999999, label(tabs, 2).getCurrentTextColor());

        tabs.setCurrentTab(2);
        assertEquals(MoreActivity.class, home.getCurrentActivity().getClass());
        assertEquals(Color.WHITE, label(tabs, 2).getCurrentTextColor());
        assertEquals(0xff999999, label(tabs, 1).getCurrentTextColor());
    }

    private static TextView label(TabHost tabs, int i) {
        return (TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.item_text);
    }
}
