/*
 * Drives the hotel screening screen under Robolectric, opening it either from a real hotel-list
 * search or directly with hand-built city extras. After a search it waits for the asynchronously
 * loaded area list, compares the rows both lists draw, and checks the result code and extras sent
 * back on confirm. The other tests check the alert for a city without areas and the alert for no
 * network, and that no dialog appears when the screen is destroyed before its data arrives.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.solravik.App;

/** The screening screen lists the city's areas and the hotel classes and returns the choice. */
@RunWith(RobolectricTestRunner.class)
public class HotelScreenTest extends WithBackend {

    @Before
    public void state() {
        // Fixed stay dates go into the shared static App fields, so every test starts from the
        // same values whatever an earlier test left there.
        App.checkInDate = "2030-05-01";
        App.departureDate = "2030-05-02";
    }

    /** The texts of a list's rows, as its adapter draws them. */
    private static List<String> texts(ListView lv) {
        // Each row is built through the adapter with a null convertView, so no recycled view is
        // reused; the texts come out in position order, which is why the lists below are compared
        // as ordered lists.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.screen_value_item))
                    .getText().toString());
        }
        return out;
    }

    @Test
    public void listsAreasAndClassesAndResetReturnsNoFilter() {
        // A real search supplies the exact intent the list builds; waiting for the 22-hotel count
        // makes sure the list's reply has arrived before the filter button is tapped.
        HotelListActivity list = HotelListTest.search("");
        TestSupport.waitFor(() -> HotelListTest.count(list).equals("共22家酒店"));
        list.findViewById(R.id.screen_layout).performClick();
        // The list starts the screen for a result, so the intent is taken from the for-result
        // queue and replayed into a freshly built screen.
        Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
        HotelScreenActivity screen = Robolectric.buildActivity(HotelScreenActivity.class, asked).setup().get();

        ListView areas = screen.findViewById(R.id.hotel_screen_area_list);
        ListView classes = screen.findViewById(R.id.hotel_screen_class_list);
        TestSupport.waitFor(() -> areas.getAdapter() != null);
        assertEquals(List.of("全部区域", "东城区", "朝阳区", "海淀区", "西城区"), texts(areas));
        assertEquals(List.of("全部", "经济型酒店", "客栈", "青年旅舍", "酒店公寓"), texts(classes));

        // Position 3 selects a real area and a real class, so the reset that follows has something
        // to undo.
        areas.performItemClick(null, 3, 0);
        classes.performItemClick(null, 3, 0);
        screen.findViewById(R.id.screen_reset).performClick();
        screen.findViewById(R.id.screen_sure).performClick();
        assertTrue(screen.isFinishing());
        // After the reset the test expects result code 2, areaId 0 and an empty class, while the
        // city id 1 from the search passes through unchanged.
        assertEquals(2, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(0, result.getIntExtra("areaId", -1));
        assertEquals("", result.getStringExtra("class"));
        assertEquals("1", result.getStringExtra("cityid"));
    }

    /** The extras HotelListActivity sends; a nearby search outside the offered cities has no city id. */
    private static HotelScreenActivity open(String cityName, String cityId) {
        Intent intent = new Intent(App.getContext(), HotelScreenActivity.class);
        intent.putExtra("cityname", cityName);
        intent.putExtra("cityid", cityId);
        return Robolectric.buildActivity(HotelScreenActivity.class, intent).setup().get();
    }

    @Test
    public void cityWithoutAreasSaysSo() {
        HotelScreenActivity screen = open("", "");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.screen_is_null),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void destroyedBeforeTheAreasArriveShowsNothing() {
        Intent intent = new Intent(App.getContext(), HotelScreenActivity.class);
        intent.putExtra("cityid", "");
        // The screen is only created, then destroyed at once; the two-second idle gives any
        // pending reply time to land, and no dialog may appear for the dead screen.
        Robolectric.buildActivity(HotelScreenActivity.class, intent).create().destroy(); // e.g. a rotation
        TestSupport.idleFor(2000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noNetworkShowsNetworkError() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        HotelScreenActivity screen = open("上海", "2");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.network_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
