/*
 * Tests cover choosing among configured networks when scan results arrive, including the excluded
 * and own-network preferences, 5 GHz preferences, and moving to a stronger access point of the
 * current network. net configures each network and enables it without disabling the others, so
 * every network starts enabled. scan delivers results and idles 3 seconds, and the outcome is read
 * from the fake WifiManager's last enableNetwork call and each network's enabled state.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.concurrent.TimeUnit;

/** Switching to the strongest configured network on scan results (WifiReceiver, job 11). */
@RunWith(RobolectricTestRunner.class)
public class SwitchingTest {
    /**
     * Three access point addresses shared by the tests; one test also uses a fourth literal.
     */
    private static final String B1 = "aa:bb:cc:dd:ee:01", B2 = "aa:bb:cc:dd:ee:02", B3 = "aa:bb:cc:dd:ee:03";

    @Before
    public void setUp() {
        Host.reset();
        Host.screen(true);
    }

    @Test
    public void strongestBetterNetworkReplacesCurrent() {
        int home = net("Home", false);
        int office = net("Office", false);
        net("Cafe", false);
        Host.connect("Home", B1, -80, home);
        // Office at -50 is the strongest of the three, so it is enabled with disableOthers true
        // and Home ends up disabled.
        scan(ap("Home", B1, -80, 2412), ap("Office", B3, -50, 2412), ap("Cafe", B2, -60, 2412));
        assertEquals(Pair.create(office, true), wm().getLastEnabledNetwork());
        assertFalse(wm().isNetworkEnabled(home));
    }

    @Test
    public void notBetterExcludedAndForeignNetworksAreSkipped() {
        // Near is 13 dB stronger than Home yet must not be chosen. Excl is excluded by name, and
        // Foreign is not an own network while useOnlyOwnWifis is on.
        Host.prefs().edit().putBoolean("useOnlyOwnWifis", true).putString("excludedWifis", "Excl").commit();
        int home = net("Home", true);
        net("Near", true);
        net("Excl", true);
        net("Foreign", false);
        Host.connect("Home", B1, -70, home);
        scan(ap("Home", B1, -70, 2412), ap("Near", B2, -57, 2412), ap("Excl", B3, -40, 2412),
                ap("Foreign", "aa:bb:cc:dd:ee:04", -40, 2412));
        // The last enable call must not have disabled the others, and Home is still enabled.
        assertFalse(wm().getLastEnabledNetwork().second);
        assertTrue(wm().isNetworkEnabled(home));
    }

    @Test
    public void fiveGhzAddModeCountsBonus() {
        // In add mode, Fast at -70 on 5180 MHz must beat Home at -60 on 2412 MHz, so the 5 GHz
        // bonus is counted on top of the level.
        Host.prefs().edit().putBoolean("prefer5Ghz", true).putString("prefer5GhzMode", "add").commit();
        int home = net("Home", false);
        int fast = net("Fast", false);
        Host.connect("Home", B1, -60, home);
        scan(ap("Home", B1, -60, 2412), ap("Fast", B2, -70, 5180));
        assertEquals(Pair.create(fast, true), wm().getLastEnabledNetwork());
    }

    @Test
    public void fiveGhzMinModeTakesAndHoldsFiveGhz() {
        // Only prefer5Ghz is set. Fast at -55 on 5 GHz is taken over Home at -60, and at -62 it is
        // kept even though Home reads -40.
        Host.prefs().edit().putBoolean("prefer5Ghz", true).commit();
        int home = net("Home", false);
        int fast = net("Fast", false);
        Host.connect("Home", B1, -60, home);
        scan(ap("Home", B1, -60, 2412), ap("Fast", B2, -55, 5180));
        assertEquals(Pair.create(fast, true), wm().getLastEnabledNetwork());

        Host.connect("Fast", B2, -62, fast);
        scan(ap("Home", B1, -40, 2412), ap("Fast", B2, -62, 5180));
        assertEquals(Pair.create(fast, true), wm().getLastEnabledNetwork());

        // Once Fast drops to -70, Home at -40 is enabled again with disableOthers true.
        Host.connect("Fast", B2, -70, fast);
        scan(ap("Home", B1, -40, 2412), ap("Fast", B2, -70, 5180));
        assertEquals(Pair.create(home, true), wm().getLastEnabledNetwork());
    }

    @Test
    public void strongerAccessPointOfSameNetworkReconnects() {
        int home = net("Home", false);
        Host.connect("Home", B1, -80, home);
        // A second Home access point 5 dB stronger does not change the BSSID. One 30 dB stronger
        // does, and Home is enabled without disabling the others.
        scan(ap("Home", B1, -80, 2412), ap("Home", B2, -75, 2412));
        assertEquals(B1, Host.wifi().getConnectionInfo().getBSSID());
        scan(ap("Home", B1, -80, 2412), ap("Home", B2, -50, 2412));
        assertNotEquals(B1, Host.wifi().getConnectionInfo().getBSSID());
        assertEquals(Pair.create(home, false), wm().getLastEnabledNetwork());
    }

    private static int net(String ssid, boolean own) {
        // Enabling without disabling the others leaves every configured network enabled before the
        // scan.
        int id = Host.configure(ssid, own);
        Host.wifi().enableNetwork(id, false);
        return id;
    }

    private static ScanResult ap(String ssid, String bssid, int level, int frequency) {
        return Host.scanResult(ssid, bssid, level, frequency, "[ESS]");
    }

    /**
     * The results replace any earlier scan. The 3-second idle lets delayed switching work run
     * before the caller asserts.
     */
    private static void scan(ScanResult... results) {
        Host.scanResults(results);
        Host.deliverScanResults();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private static ShadowWifiManager wm() {
        return shadowOf(Host.wifi());
    }
}
