/*
 * Robolectric tests that drive the hotel list screen against the backend set up by WithBackend.
 * Each test fills the search form, reads back the intent that the form started and builds the list
 * from it. It then waits for the count text, because results arrive asynchronously, and only then
 * inspects rows, the footer, dialogs or the next started screen. The helpers search, count, rows
 * and sort are static and are shared by the tests. The @Before method sets the static App position
 * the rows measure distances from, and nearbySearchCountsAroundMe overwrites that position.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.solravik.App;

/** List side: search, count, load more, sort, screening round trip, open a hotel. */
@RunWith(RobolectricTestRunner.class)
public class HotelListTest extends WithBackend {

    /**
     * App's location fields are static, so this resets them before each test; without it a
     * position set by an earlier test would leak into the distance checks.
     */
    @Before
    public void state() {
        // located in Beijing, so the rows show distances
        App.myLatitude = 39.915;
        App.myLongitude = 116.404;
        App.localityName = "北京市";
    }

    /** The search form (tab 1) for 北京 with these keywords, and the list it opens. */
    static HotelListActivity search(String keywords) {
        // The form is opened through HotelInquiresTest, which leaves the city on 北京, so only the
        // keywords change between searches.
        HotelInquiresActivity form = HotelInquiresTest.openForm();
        ((EditText) form.findViewById(R.id.key_words_edit)).setText(keywords);
        form.findViewById(R.id.search_hotel_btn).performClick();
        // Robolectric does not launch the next activity by itself. The started intent is taken
        // from the form and replayed into a list built with setup(), which runs it through create,
        // start and resume.
        Intent intent = shadowOf(form).getNextStartedActivity();
        return Robolectric.buildActivity(HotelListActivity.class, intent).setup().get();
    }

    static String count(HotelListActivity list) {
        return ((TextView) list.findViewById(R.id.hotels_count)).getText().toString();
    }

    /** The hotels the list shows, without its footer. */
    static List<JSONObject> rows(HotelListActivity list) {
        ListView lv = list.findViewById(R.id.hotels_list);
        List<JSONObject> out = new ArrayList<>();
        // The footer's count is subtracted so the "load more" footer, which is always the
        // adapter's last position, is never cast to JSONObject. With 20 hotels and 1 footer the
        // adapter holds 21 items and i runs from 0 to 19.
        for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
            out.add((JSONObject) lv.getAdapter().getItem(i));
        }
        return out;
    }

    @Test
    public void searchShowsHotelsLoadsMoreAndOpensOne() throws Exception {
        HotelListActivity list = search("");
        // The backend holds 22 matching hotels but the first page carries 20 of them. The count
        // text shows the total, the rows show only the page.
        TestSupport.waitFor(() -> count(list).equals("共22家酒店"));
        assertEquals("北京", ((TextView) list.findViewById(R.id.hotel_view_city_name)).getText().toString());
        assertEquals(20, rows(list).size());

        ListView lv = list.findViewById(R.id.hotels_list);
        // getView with a null convertView inflates a fresh row for position 0, whether or not the
        // ListView has laid its own children out.
        View row = lv.getAdapter().getView(0, null, lv);
        // The expected name is cut short and ends in "...", so the row shortens long hotel names
        // before showing them.
        assertEquals("如家快捷酒店(王府井店...", ((TextView) row.findViewById(R.id.hotel_name)).getText().toString());
        assertEquals("东城区", ((TextView) row.findViewById(R.id.hotel_area)).getText().toString());
        assertEquals("￥218起", ((TextView) row.findViewById(R.id.hotel_low_price)).getText().toString());
        // The distance is measured from the @Before position and shown with two decimals and a
        // "km" suffix.
        assertEquals("0.61km", ((TextView) row.findViewById(R.id.hotel_distance)).getText().toString());
        View badge = row.findViewById(R.id.img_list_name);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Robolectric measures no text: the long name is given the column's width
        ((TextView) row.findViewById(R.id.hotel_name)).setMinWidth(lv.getWidth());
        // The width is exact, matching the list. A spec of 0 is UNSPECIFIED, so the row picks its
        // own height.
        row.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY), 0);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        View column = (View) badge.getParent().getParent();
        // The badge's right edge, shifted by its parent's left, must stay inside the name column.
        // This proves the widened name did not push the badge out of view.
        assertTrue(badge.getWidth() > 0
                && ((View) badge.getParent()).getLeft() + badge.getRight() <= column.getWidth()); // beside the name
        Drawable star = ((ImageView) row.findViewById(R.id.hotel_grade)).getDrawable();
        assertEquals(R.drawable.icon_star5, shadowOf(star).getCreatedFromResId()); // Avgcomment 8
        // the logo: the placeholder until the picture from the server is in the adapter's loader
        TestSupport.waitFor(() -> {
            // The row is rebuilt on every poll because only rows built after the picture has
            // arrived get it. A created-from resource id of -1 means the drawable was not made
            // from a resource, so it is the downloaded bitmap rather than the placeholder.
            Drawable logo = ((ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.hotel_main_image))
                    .getDrawable();
            return logo instanceof BitmapDrawable && shadowOf(logo).getCreatedFromResId() == -1;
        });

        // the footer loads page 2, the last two hotels; then it goes away
        View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        footer.findViewById(R.id.inquires_more_layout).performClick();
        // 20 rows plus the 2 hotels of page 2 give 22. The last one, at index 21, is 1022.
        TestSupport.waitFor(() -> rows(list).size() == 22);
        assertEquals("1022", rows(list).get(21).getString("HotelId"));
        assertEquals(View.GONE, footer.findViewById(R.id.inquires_more_layout).getVisibility());
        assertEquals("共22家酒店", count(list));

        // Clicking row 0 opens the details screen. The hotel's JSON goes along as a string extra
        // together with the city name, so the details screen needs no new request.
        lv.performItemClick(row, 0, 0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(HotelDetailsRoomsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1001", new JSONObject(details.getStringExtra("hoteldata")).getString("HotelId"));
        assertEquals("北京", details.getStringExtra("cityname"));
    }

    @Test
    public void sortsByPriceGradeAndDistance() throws Exception {
        HotelListActivity list = search("");
        TestSupport.waitFor(() -> count(list).equals("共22家酒店"));
        ListView lv = list.findViewById(R.id.hotels_list);

        // Item 0 sorts by price ascending, item 1 by Avgcomment descending and item 2 by Distance
        // ascending. Only the 20 loaded rows are reordered.
        sort(list, lv, 0);
        List<JSONObject> rows = rows(list);
        assertEquals(20, rows.size());
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).getInt("Price") <= rows.get(i).getInt("Price"));
        }
        sort(list, lv, 1);
        rows = rows(list);
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).getInt("Avgcomment") >= rows.get(i).getInt("Avgcomment"));
        }
        sort(list, lv, 2);
        rows = rows(list);
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).getDouble("Distance") <= rows.get(i).getDouble("Distance"));
        }
        // hotels without coordinates come last
        assertEquals(99999.99, rows.get(19).getDouble("Distance"), 0);
    }

    @Test
    public void sortAfterCancelledLoadMoreStillSorts() throws Exception {
        HotelListActivity list = search("");
        TestSupport.waitFor(() -> count(list).equals("共22家酒店"));
        ListView lv = list.findViewById(R.id.hotels_list);
        // The footer click starts page 2 behind a dialog. Closing the dialog cancels that load,
        // and idling the main looper runs whatever the cancel posted before sorting.
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)
                .findViewById(R.id.inquires_more_layout).performClick();
        Thread.sleep(300); // the load-more worker has started
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sort(list, lv, 0);
        // Still 20 rows: the cancelled page was never appended, and sorting works on the first
        // page alone.
        assertEquals(20, rows(list).size());
    }

    @Test
    public void nearbySearchCountsAroundMe() {
        App.myLatitude = 39.92; // 7 hotels within 2 km; 4 around the nearest, 1013
        App.myLongitude = 116.41;
        HotelInquiresActivity form = HotelInquiresTest.openForm();
        form.findViewById(R.id.search_nearby_hotels_btn).performClick();
        HotelListActivity list = Robolectric.buildActivity(HotelListActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        // The wait only needs some count to appear; the exact value is then checked by
        // assertEquals, so a wrong count fails with both values instead of a timeout.
        TestSupport.waitFor(() -> count(list).startsWith("共"));
        assertEquals("共7家酒店", count(list));
    }

    /** Sort menu item: 0 price, 1 grade, 2 distance; the sorted page comes in a new adapter. */
    private static void sort(HotelListActivity list, ListView lv, int item) {
        // The old adapter is held so the wait can tell when the sorted page has been set. The wait
        // depends on a new adapter object; re-sorting inside the same adapter would never end it.
        ListAdapter before = lv.getAdapter();
        list.findViewById(R.id.sort_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        TestSupport.waitFor(() -> lv.getAdapter() != before);
    }

    @Test
    public void screeningChoiceSearchesAgain() throws Exception {
        HotelListActivity list = search("");
        TestSupport.waitFor(() -> count(list).equals("共22家酒店"));
        list.findViewById(R.id.screen_layout).performClick();
        // The list starts the screening screen for a result. The request intent is kept both to
        // build that screen and to hand its result back.
        ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(HotelScreenActivity.class.getName(), asked.intent.getComponent().getClassName());

        HotelScreenActivity screen = Robolectric.buildActivity(HotelScreenActivity.class, asked.intent).setup().get();
        ListView areas = screen.findViewById(R.id.hotel_screen_area_list);
        TestSupport.waitFor(() -> areas.getAdapter() != null);
        areas.performItemClick(null, 2, 0); // 朝阳区
        ListView classes = screen.findViewById(R.id.hotel_screen_class_list);
        classes.performItemClick(null, 4, 0); // 酒店公寓
        screen.findViewById(R.id.screen_sure).performClick();
        assertTrue(screen.isFinishing());

        // Robolectric does not route results between activities, so the screen's result code and
        // intent are passed to the list by hand. The list then searches again with the chosen area
        // and class.
        shadowOf(list).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.waitFor(() -> count(list).equals("共3家酒店"));
        List<String> ids = new ArrayList<>();
        for (JSONObject h : rows(list)) {
            ids.add(h.getString("HotelId"));
        }
        // Exactly three hotels match both choices, in the order the backend returns them.
        assertEquals(List.of("1006", "1008", "1015"), ids);
    }

    @Test
    public void emptyResultSaysSoAndCountsNone() {
        // A keyword that matches nothing gives a count of 0 and the hotel_inquires_is_null dialog.
        // No adapter is ever set, so getAdapter() stays null.
        HotelListActivity list = search("没有这家酒店");
        TestSupport.waitFor(() -> count(list).equals("共0家酒店"));
        assertEquals(list.getString(R.string.hotel_inquires_is_null), dialogMessage());
        assertNull(((ListView) list.findViewById(R.id.hotels_list)).getAdapter());
    }

    @Test
    public void noNetworkShowsNetworkError() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the list shows network_error without sending a request.
        shadowOf(cm).setActiveNetworkInfo(null);
        HotelListActivity list = search("");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(list.getString(R.string.network_error), dialogMessage());
        // OK closes the list
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click posts its work, so the looper is idled before checking that the list
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void unparsableReplyShowsNetworkError() throws Exception {
        synchronized (backend.Store.class) {
            // Hotel 1001's Coord is replaced with text that is not a coordinate pair, so the reply
            // can't be parsed. The list reports this with the same network_error dialog as a
            // missing network and leaves the adapter unset.
            backend.Store.hotel("1001").put("Coord", "王府井");
        }
        HotelListActivity list = search("");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(list.getString(R.string.network_error), dialogMessage());
        assertNull(((ListView) list.findViewById(R.id.hotels_list)).getAdapter());
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
