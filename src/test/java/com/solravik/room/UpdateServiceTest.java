/*
 * Runs UpdateService once against the version data in backend.Store and checks what follows. A
 * newer version shows the tips dialog, whose OK button opens the update url. A forced update
 * dismissed with cancel stops the service and finishes the open screen. The same version only
 * saves the settings, and a failed check stops the service with no dialog. serverVersion has to
 * edit the data before check starts the service.
 */
package com.solravik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.solravik.App;
import com.solravik.util.BaseFunction;

/** The update check: UpdateService with SolravikUpdateNet against the stand-in's version data. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest extends WithBackend {

    /** Changes the server's version data before the check. */
    private static void serverVersion(String key, Object value) throws Exception {
        synchronized (backend.Store.class) {
            backend.Store.data().getJSONObject("version").put(key, value);
        }
    }

    private static UpdateService check() {
        // Delivers one start command with start id 1. The check finishes later, so callers wait
        // for a dialog or for stopSelf.
        return Robolectric.buildService(UpdateService.class).create().startCommand(0, 1).get();
    }

    private static Dialog waitForDialog() {
        // The dialog appears only once the check's reply reaches the main looper, hence the
        // polling.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionShowsTheTipsAndUpdateOpensTheApk() throws Exception {
        // Version 2 makes the server's version newer, which selects the dialog path.
        serverVersion("Version", 2);
        UpdateService service = check();
        Dialog dialog = waitForDialog();
        assertTrue(dialog.isShowing());
        assertEquals(App.tips, ((TextView) dialog.findViewById(R.id.alertContent)).getText().toString());
        assertTrue(App.tips.startsWith("1. 新增酒店地图搜索"));
        assertEquals("all", BaseFunction.GetEvents(service)); // settings saved

        // A viewer is registered for the update url so that the view intent started by the OK
        // button resolves.
        PushMessageReceiverTest.onlyAnotherBrowser(App.updateUrl);
        dialog.findViewById(R.id.update_ok).performClick();
        assertFalse(dialog.isShowing());
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(App.updateUrl, browser.getDataString());
        // Fetches the url directly, to check that the server answers 200 with the Android package
        // content type.
        HttpURLConnection apk = (HttpURLConnection) new URL(App.updateUrl).openConnection();
        assertEquals(200, apk.getResponseCode());
        assertEquals("application/vnd.android.package-archive", apk.getContentType());
        apk.disconnect();
    }

    @Test
    public void laterOnAForcedUpdateClosesTheApp() throws Exception {
        serverVersion("Version", 2);
        // With Force set to yes, cancel quits: the service stops itself, App.checkVersion is set
        // and the open screen finishes.
        serverVersion("Force", "yes");
        // MoreActivity is started first so there is a screen for the forced quit to finish.
        Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        UpdateService service = check();
        Dialog dialog = waitForDialog();

        dialog.findViewById(R.id.update_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(App.checkVersion);
        assertTrue(more.isFinishing());
    }

    @Test
    public void sameVersionSavesTheSettingsAndStops() throws Exception {
        // Version stays as seeded, so only the settings apply; OnDayHour 20 must reach both
        // App.onDayHour and the solravik_base preferences.
        serverVersion("OnDayHour", "20");
        UpdateService service = check();
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("all", BaseFunction.GetEvents(service));
        assertEquals("20", App.onDayHour);
        assertEquals("20", service.getSharedPreferences("solravik_base", 0).getString("on_day_hour", null));
    }

    @Test
    public void failedCheckStops() throws Exception {
        synchronized (backend.Store.class) {
            backend.Store.data().remove("version"); // getVersion answers 404
        }
        UpdateService service = check();
        // A failed request still ends in stopSelf, so this wait ends without any dialog having
        // been shown.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
