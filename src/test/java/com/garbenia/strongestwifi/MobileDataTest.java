/*
 * Robolectric tests check that, with the switchToMobile preference on, a weak WiFi scan disables
 * the current network only when a registered LTE cell reports a usable signal. They also check
 * that the network is enabled again once the scan level rises. setUp points the fake telephony
 * state at subscription 1 with data on, and configures and enables one network, Home. The cell and
 * scan helpers then feed in cell info and a scan result for it. Each scan idles the main looper,
 * so work posted by the receiver has run before the assertions.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Switching to mobile data when WiFi is weak and back when it is good again (job 12). */
@RunWith(RobolectricTestRunner.class)
public class MobileDataTest {
    /**
     * Every scan reports this one access point, so only its level changes from step to step.
     */
    private static final String BSSID = "aa:bb:cc:dd:ee:01";
    private ShadowTelephonyManager phone;
    private int home;

    @Before
    public void setUp() {
        Host.reset();
        Host.screen(true);
        Host.locationOk();
        Host.prefs().edit().putBoolean("switchToMobile", true).commit();
        TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        phone = shadowOf(tm);
        // Default data subscription 1 is mapped to the same TelephonyManager, so the cell info set
        // on phone is what a lookup by subscription returns.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        phone.setTelephonyManagerForSubscriptionId(1, tm);
        phone.setDataEnabled(true);
        // Home is enabled without disabling the others, so isNetworkEnabled(home) starts out true
        // and any later false comes from the app.
        home = Host.configure("Home", false);
        Host.wifi().enableNetwork(home, false);
    }

    @Test
    public void weakWifiGoesMobileOnlyWithGoodMobileSignal() {
        Host.connect("Home", BSSID, -85, home);
        // A registered GSM cell carries no LTE RSRP reading, and the assertions expect a -85 scan
        // to leave Home enabled.
        cell(CellInfoGsmBuilder.newBuilder().setRegistered(true).build());
        scan(-85);
        assertTrue(shadowOf(Host.wifi()).isNetworkEnabled(home));
        // At RSRP -120 the switch is still refused and the manual-switch flag stays false. At -90,
        // the same -85 scan disables Home and sets the flag.
        cell(lte(-120));
        scan(-85);
        assertTrue(shadowOf(Host.wifi()).isNetworkEnabled(home));
        assertFalse(Helper.switchedToMobileManually);
        cell(lte(-90));
        scan(-85);
        assertFalse(shadowOf(Host.wifi()).isNetworkEnabled(home));
        assertTrue(Helper.switchedToMobileManually);
    }

    @Test
    public void leavingMobileFollowsItsOwnLimit() {
        // With no connection set up, a -68 scan is expected to enable Home with disableOthers
        // false, while a -60 scan enables it with disableOthers true.
        scan(-68);
        assertEquals(Pair.create(home, false), shadowOf(Host.wifi()).getLastEnabledNetwork());
        scan(-60);
        assertEquals(Pair.create(home, true), shadowOf(Host.wifi()).getLastEnabledNetwork());
    }

    /**
     * Builds a registered LTE cell whose only set signal value is the given RSRP.
     */
    private static CellInfo lte(int rsrp) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()).build();
    }

    /**
     * Replaces the whole cell list with this one entry, so an earlier cell from the same test no
     * longer counts.
     */
    private void cell(CellInfo info) {
        phone.setAllCellInfo(Collections.singletonList(info));
    }

    /**
     * Publishes one Home result at the given level and delivers it, then advances the main looper
     * 3 seconds so delayed work runs too.
     */
    private static void scan(int level) {
        Host.scanResults(Host.scanResult("Home", BSSID, level, 2412, "[ESS]"));
        Host.deliverScanResults();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }
}
