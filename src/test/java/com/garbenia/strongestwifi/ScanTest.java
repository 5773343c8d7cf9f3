/*
 * Tests cover periodic scanning by the WiFi service and the intervals from Helper.getScanInterval.
 * Each test starts from a configured Home network heard at -80. It starts the service through
 * Helper.startWifiService and Host.runStartedService, advances time with Host.idle, and counts
 * scans with Host.scans. ScanTest is instrumented, so the app's clock follows the looper.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

/** Periodic scanning and its interval rules (job 10); the app package is instrumented so its clock follows the looper. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garbenia.strongestwifi")
public class ScanTest {
    private static final String BSSID = "aa:bb:cc:dd:ee:01";
    private int home;

    @Before
    public void setUp() {
        Host.reset();
        Host.screen(true);
        Host.locationOk();
        home = Host.configure("Home", false);
        Host.scanResults(Host.scanResult("Home", BSSID, -80, 2412, "[ESS]"));
    }

    @Test
    public void periodicScanOnlyWhileSignalWeak() {
        // Connected at -80, 65 seconds give two scans. After Home is connected again at -30, a
        // further 65 seconds add none.
        start(-80);
        Host.idle(65);
        assertEquals(2, Host.scans());
        Host.connect("Home", BSSID, -30, home);
        Host.idle(65);
        assertEquals(2, Host.scans());
    }

    @Test
    public void wifiTrafficSkipsPeriodicScan() {
        start(-80);
        Host.idle(56);
        // Received traffic is set at 56 seconds, before the next scan is due, so by 65 seconds
        // only the first scan is counted.
        ShadowTrafficStats.setTotalRxBytes(1000000);
        Host.idle(9);
        assertEquals(1, Host.scans());
    }

    @Test
    public void noKnownNetworkNearStopsScanning() {
        // With stopScannoWifis on and only Other in range, the counter rises to 1 and Home stays
        // enabled. No further scan follows in 120 seconds.
        Host.prefs().edit().putBoolean("stopScannoWifis", true).commit();
        Host.scanResults(Host.scanResult("Other", BSSID, -50, 2412, "[ESS]"));
        Helper.startWifiService(Host.app(), true);
        Host.runStartedService();
        Host.idle(11);
        assertEquals(1, Host.prefs().getInt("noWifisAvailable", 0));
        assertTrue(shadowOf(Host.wifi()).isNetworkEnabled(home));
        Host.idle(120);
        assertEquals(1, Host.scans());
    }

    @Test
    public void scanIntervalRules() {
        // Not connected, 60 is returned despite the 120 preference. Connected at -80, the 120
        // preference applies. With the screen off, 0 is returned.
        Host.prefs().edit().putInt("screenOnInterval", 120).commit();
        assertEquals(60, Helper.getScanInterval(Host.app()));
        Host.connect("Home", BSSID, -80, home);
        assertEquals(120, Helper.getScanInterval(Host.app()));
        Host.screen(false);
        assertEquals(0, Helper.getScanInterval(Host.app()));
    }

    private void start(int rssi) {
        Host.connect("Home", BSSID, rssi, home);
        Helper.startWifiService(Host.app(), true);
        Host.runStartedService();
    }
}
