/*
 * Runs the location service with both location permissions granted and feeds it positions through
 * the shadow location manager. Before each test the shared position and locality fields on App are
 * cleared, because the service skips asking for a fix when it already has a position. The tests
 * cover three cases. A first fix fills the coordinates and then the reverse-geocoded names, and
 * the service stops itself. A start with a known position stops without registering any listener.
 * A fix far from every known place leaves the names empty.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import com.solravik.App;
import com.solravik.util.BaseFunction;

/** The location service with the reverse geocoder. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest extends WithBackend {

    @Before
    public void unknownPosition() {
        App.myLatitude = 0;
        App.myLongitude = 0;
        App.localityName = "";
        App.localityAddress = "";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Starts the service as WelcomeActivity does and waits until it listens to both providers. */
    private static LocationService start() {
        // startCommand passes no flags and start id 1; the wait returns only once both the GPS and
        // network providers have a listener, so the simulated fix is not lost.
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        TestSupport.waitFor(() -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
                && !locationManager().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        return service;
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void firstFixStoresThePositionAndItsNamesAndStops() {
        LocationService service = start();
        locationManager().simulateLocation(fix(39.915, 116.404)); // 北京's centre
        // Idling the main looper delivers the simulated fix before the coordinates are asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(39.915, App.myLatitude, 1e-9);
        assertEquals(116.404, App.myLongitude, 1e-9);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The names arrive later than the coordinates, so they are awaited separately;
        // GetLocationStr is expected to drop the trailing 市 from the locality.
        TestSupport.waitFor(() -> App.localityName.equals("北京市"));
        assertEquals("北京市东城区皇城根南街", App.localityAddress); // the nearest place, 皇城根遗址公园
        assertEquals("北京", BaseFunction.GetLocationStr(service));
    }

    @Test
    public void alreadyLocatedStopsWithoutAsking() {
        App.myLatitude = 31.232;
        App.myLongitude = 121.475;
        App.localityName = "上海市";
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // An empty listener list on every provider shows the service never asked for a fix.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void fixFarFromAnyKnownPlaceLeavesTheNamesEmpty() {
        // A stale name with a zero position must not count as located; the service still asks, and
        // the far fix clears the name instead of keeping it.
        App.localityName = "上海市"; // stale, with no position
        LocationService service = start();
        locationManager().simulateLocation(fix(29.65, 91.1));
        TestSupport.waitFor(() -> App.localityName.equals(""));
        assertEquals("", App.localityAddress);
        assertEquals(29.65, App.myLatitude, 1e-9);
        // Even with an empty locality, GetLocationStr is expected to return a string rather than
        // null.
        assertFalse(BaseFunction.GetLocationStr(service) == null);
    }
}
