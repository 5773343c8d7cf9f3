/*
 * Robolectric tests that start WifiService in the foreground through Helper, read its notification
 * and fire its actions as PendingIntents. setUp resets Host, turns the screen on and connects to
 * Home, with a scan result at the same BSSID. Only the tests that need a working location call
 * Host.locationOk(). The looper-driven idle calls advance the service's timing because the package
 * is instrumented.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** WifiService's notification and its actions (job 9); the app package is instrumented so its clock follows the looper. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garbenia.strongestwifi")
public class WifiServiceTest {
    /**
     * Used as the connected BSSID, the scan result's BSSID and the preference key under which an
     * alias is stored.
     */
    private static final String BSSID = "aa:bb:cc:dd:ee:01";

    @Before
    public void setUp() {
        Host.reset();
        Host.screen(true);
        Host.connect("Home", BSSID, -80, Host.configure("Home", false));
        Host.scanResults(Host.scanResult("Home", BSSID, -80, 2412, "[ESS]"));
    }

    @Test
    public void notificationShowsConnectionWithAlias() {
        Host.locationOk();
        // The alias Kitchen is keyed by BSSID, so the content text becomes Home (Kitchen).
        Host.prefs().edit().putBoolean("showMacInNotificationBar", true).putString(BSSID, "Kitchen").commit();
        Notification n = start();
        assertEquals("Home (Kitchen)", shadowOf(n).getContentText());
        assertEquals(R.drawable.statusbar, n.getSmallIcon().getResId());
        assertEquals("Pause", n.actions[0].title);
        assertEquals("Scan", n.actions[1].title);
    }

    @Test
    public void notificationTellsLocationMissing() {
        // Without locationOk the notification carries the location message and has no actions.
        Notification n = start();
        assertEquals("Location permission or location missing", shadowOf(n).getContentText());
        assertEquals("WiFi Switcher: no location", shadowOf(n).getContentTitle());
        assertNull(n.actions);
    }

    @Test
    public void actionsPauseResumeAndScan() throws Exception {
        Host.locationOk();
        start();
        // Expected scan counts: one after 11s, none added during 70s paused, two after resuming,
        // three right after the Scan action.
        Host.idle(11);
        assertEquals(1, Host.scans());
        assertEquals("Home", shadowOf(shown()).getContentText());

        send("Pause");
        assertTrue(Host.prefs().getBoolean("pauseScans", false));
        assertEquals(R.drawable.statusbar_disabled, shown().getSmallIcon().getResId());
        assertEquals("WiFi Switcher | paused", shadowOf(shown()).getContentTitle());
        Host.idle(70);
        assertEquals(1, Host.scans());

        send("Resume");
        Host.idle(11);
        assertEquals(2, Host.scans());

        send("Scan");
        assertEquals(3, Host.scans());
    }

    private Notification start() {
        Helper.startWifiService(Host.app(), true);
        // Runs the started service and returns the notification it last passed to startForeground.
        return shadowOf(Host.runStartedService().get()).getLastForegroundNotification();
    }

    private void send(String action) throws Exception {
        // Sends every action whose title matches. The titles change after a pause, so Resume
        // exists only then.
        for (Notification.Action a : shown().actions) {
            if (a.title.equals(action)) a.actionIntent.send();
        }
        // Runs the service again so the sent intent is handled before the caller asserts.
        Host.runStartedService();
    }

    private static Notification shown() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the posted notification under the foreground id, so it reflects updates made after
        // start.
        return shadowOf(nm).getNotification(WifiService.NOTIFICATION_ID_FOREGROUND_SERVICE);
    }
}
