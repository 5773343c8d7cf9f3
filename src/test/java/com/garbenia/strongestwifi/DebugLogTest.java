/*
 * Checks that WifiService writes its debug file only while the debugLog pref is true. It also
 * checks that a stored noScanSignalLevel is rewritten both when MainActivity is created and when
 * the service starts.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Debug log file (job 22) and the prefs conversion from version 25 (job 23). */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void debugLogWrittenOnlyWhenOn() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "SmartWiFiSelector.debug");
        Helper.startWifiService(Host.app(), true);
        Host.runStartedService();
        // The first start has debugLog unset, so no file appears.
        assertFalse(log.exists());
        Host.prefs().edit().putBoolean("debugLog", true).commit();
        Helper.startWifiService(Host.app(), true);
        Host.runStartedService();
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("====== STARTING ======"));
        assertTrue(text.contains("Service onStart"));
    }

    @Test
    public void noScanSignalLevelConvertedFromVersion25() {
        // With no prefsVersion stored, creating MainActivity turns a level of 3 into 4 and stamps
        // prefsVersion 33.
        Host.prefs().edit().putInt("noScanSignalLevel", 3).commit();
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(4, Host.prefs().getInt("noScanSignalLevel", 0));
        assertEquals(33, Host.prefs().getInt("prefsVersion", 0));

        // Marked as version 25, a level of 0 becomes 8 once the service runs; 8 is also the value
        // a fresh install shows.
        Host.prefs().edit().putInt("noScanSignalLevel", 0).putInt("prefsVersion", 25).commit();
        Helper.startWifiService(Host.app(), true);
        Host.runStartedService();
        assertEquals(8, Host.prefs().getInt("noScanSignalLevel", 0));
    }
}
