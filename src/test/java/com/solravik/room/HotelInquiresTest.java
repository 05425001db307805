/*
 * Checks the hotel search form, reached the way a user gets there: through the launcher and the
 * home screen. It covers the city picker and key words feeding the list intent, and the date
 * pickers with their rule that departure follows check-in. It also covers the nearby search, which
 * needs a position from LocationService. The form and the service share static App fields for
 * dates, position and locality with the tests, so the position tests reset those fields first.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.solravik.App;

/** The hotel search form, tab 1 of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HotelInquiresTest extends WithBackend {

    /** Launcher, home, and its first tab: the search form. */
    static HotelInquiresActivity openForm() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent start = shadowOf(welcome).getNextStartedActivity();
        SolravikHomeActivity home = Robolectric.buildActivity(SolravikHomeActivity.class, start).setup().get();
        // The home screen hosts the form as its current child activity, so the form is taken from
        // it and not built directly.
        return (HotelInquiresActivity) home.getCurrentActivity();
    }

    @Test
    public void searchOpensHotelListForTheChosenCity() {
        HotelInquiresActivity form = openForm();
        TextView city = form.findViewById(R.id.city_txt);
        assertEquals("北京", city.getText().toString());

        form.findViewById(R.id.city_layout).performClick();
        // Item 3 of the city dialog is expected to be 深圳.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("深圳", city.getText().toString());
        ((EditText) form.findViewById(R.id.key_words_edit)).setText(" 福田 ");
        form.findViewById(R.id.search_hotel_btn).performClick();

        Intent list = shadowOf(form).getNextStartedActivity();
        assertEquals(HotelListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("深圳", list.getStringExtra("check_in_city"));
        assertEquals("福田", list.getStringExtra("key_words"));
        assertEquals("4", list.getStringExtra("CITY_CODE"));
        assertEquals("19", list.getStringExtra("PRO_CODE"));
        assertEquals(1, list.getIntExtra("inquire_type", 0));
    }

    @Test
    public void datesArePickedAndDepartureStaysAfterCheckIn() {
        HotelInquiresActivity form = openForm();
        // Dates are compared in the same yyyy-MM-dd form that App holds them in.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        TextView in = form.findViewById(R.id.in_date_txt);
        TextView out = form.findViewById(R.id.departure_date_txt);
        // Both fields start from the dates held in App.
        assertEquals(App.checkInDate, in.getText().toString());
        assertEquals(App.departureDate, out.getText().toString());

        // check-in three days on: the departure (tomorrow) moves to the day after
        day.add(Calendar.DAY_OF_MONTH, 3);
        pick(form, R.id.in_date_layout, day);
        assertEquals(df.format(day.getTime()), App.checkInDate);
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(df.format(day.getTime()), App.departureDate);
        assertEquals(App.checkInDate, in.getText().toString());
        assertEquals(App.departureDate, out.getText().toString());
        // Pushing the departure back is expected to be announced by a toast.
        assertEquals(form.getString(R.string.booking_date_got_pushed_back_a_day), ShadowToast.getTextOfLatestToast());

        // a departure on the check-in day is not offered: the picker keeps the day after
        day.add(Calendar.DAY_OF_MONTH, -1);
        pick(form, R.id.departure_date_layout, day);
        // Trace: day was check-in + 1, minus 1 gives the check-in day. Picking that as departure
        // is expected to leave departure at check-in + 1.
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(df.format(day.getTime()), App.departureDate);

        // Check-in + 1 plus 2 gives check-in + 3, a later day, which is accepted as it is.
        day.add(Calendar.DAY_OF_MONTH, 2);
        pick(form, R.id.departure_date_layout, day);
        assertEquals(df.format(day.getTime()), App.departureDate);
        assertEquals(App.departureDate, out.getText().toString());
    }

    private static void pick(HotelInquiresActivity form, int row, Calendar day) {
        form.findViewById(row).performClick();
        // The tapped row is expected to open a DatePickerDialog; otherwise the cast fails.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work, so the date callback, the text updates and the toast
        // happen before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nearbySearchUsesTheDevicePosition() throws Exception {
        // Position and locality are cleared, so the wait below can only pass on the service's own
        // update and not on values left by other tests.
        App.myLatitude = 0;
        App.myLongitude = 0;
        App.localityName = "";
        HotelInquiresActivity form = openForm();
        // LocationService stores the first fix and the reverse-geocoded city
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // buildService().create() does not start the service, so onStartCommand is called
        // directly; the short idle lets its start work run before a fix is simulated.
        service.onStartCommand(null, 0, 1);
        TestSupport.idleFor(100);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.914);
        fix.setLongitude(116.411);
        LocationManager lm = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation delivers the fix to the listeners registered with the shadow
        // LocationManager.
        shadowOf(lm).simulateLocation(fix);
        // The test waits on localityName because the reverse-geocoded city comes after the fix.
        TestSupport.waitFor(() -> !App.localityName.isEmpty());

        form.findViewById(R.id.search_nearby_hotels_btn).performClick();
        Intent list = shadowOf(form).getNextStartedActivity();
        assertEquals(HotelListActivity.class.getName(), list.getComponent().getClassName());
        // The nearby search sends inquire_type 2, against 1 for the city search.
        assertEquals(2, list.getIntExtra("inquire_type", 0));
        assertEquals("北京", list.getStringExtra("check_in_city"));
        assertEquals("1", list.getStringExtra("CITY_CODE"));
        assertEquals("", list.getStringExtra("key_words"));

        // the list searches 2000 m around that point: six hotels, nearest first
        HotelListActivity hotels = Robolectric.buildActivity(HotelListActivity.class, list).setup().get();
        // HotelListTest.count and rows read the list's total text and its loaded JSON rows.
        TestSupport.waitFor(() -> HotelListTest.count(hotels).equals("共6家酒店"));
        assertEquals("1001", HotelListTest.rows(hotels).get(0).getString("HotelId"));
    }

    @Test
    public void nearbySearchWithoutPositionTellsSo() {
        // With zero latitude and longitude the form is expected to start nothing and show the GPS
        // notice.
        App.myLatitude = 0;
        App.myLongitude = 0;
        HotelInquiresActivity form = openForm();
        form.findViewById(R.id.search_nearby_hotels_btn).performClick();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(form.getString(R.string.gps_is_not_able_to_use),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
