/*
 * Tests cover sleep mode, in which sleep hours or a listed sleep network switch the scan interval
 * from screenOnInterval (120) to sleepScreenOnInterval (30). They also cover the alarm that marks
 * the next sleep boundary. Sleep windows are built from the hour captured when the test instance
 * is made, so the checks hold whatever the wall clock says. sleepAlarm and assertAt find the alarm
 * aimed at SleepAlarmReceiver and compare its trigger time with the next whole hour expected.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

/** Sleep mode: sleep hours and sleep networks, the sleep alarm and SleepAlarmReceiver (job 13). */
@RunWith(RobolectricTestRunner.class)
public class SleepModeTest {
    private static final String BSSID = "aa:bb:cc:dd:ee:01";
    /**
     * Read once per test instance, so each window below is relative to the hour the test started
     * in.
     */
    private final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

    @Before
    public void setUp() {
        Host.reset();
        Host.screen(true);
        Host.locationOk();
        Host.connect("Home", BSSID, -80, Host.configure("Home", false));
        Host.scanResults(Host.scanResult("Home", BSSID, -80, 2412, "[ESS]"));
        Host.prefs().edit().putBoolean("sleepModeEnabled", true).putInt("screenOnInterval", 120)
                .putInt("sleepScreenOnInterval", 30).commit();
    }

    @Test
    public void sleepHoursAcrossMidnightAndSleepNetworksUseSleepInterval() {
        // Start at the current hour and end one hour earlier: at hour 10 that is 10 to 9, crossing
        // midnight and covering now, so 30 is used.
        hours(hour, (hour + 23) % 24);
        assertEquals(30, Helper.getScanInterval(Host.app()));
        // Starting one hour later (11 to 10 for hour 10) leaves the current hour outside the
        // window, so 120 is used.
        hours((hour + 1) % 24, hour);
        assertEquals(120, Helper.getScanInterval(Host.app()));
        // Sleep networks are one string split on the separator, and Home is in it, so the sleep
        // interval applies outside sleep hours too.
        Host.prefs().edit().putString("sleepWifis", "Work<__>Home").commit();
        assertEquals(30, Helper.getScanInterval(Host.app()));
    }

    @Test
    public void sleepAlarmScansAndRearmsForNextBoundary() throws Exception {
        int end = (hour + 23) % 24;
        hours(hour, end);
        Helper.startWifiService(Host.app(), true);
        Host.runStartedService();
        Host.idle(11);
        assertEquals(1, Host.scans());
        ScheduledAlarm alarm = sleepAlarm();
        // Inside the window, the next boundary is its end, so the alarm points at end:00.
        assertAt(end, alarm);

        // Moving the window before firing means the re-armed alarm must follow the new settings:
        // the start hour, hour + 1.
        hours((hour + 1) % 24, hour);
        alarm.operation.send();
        Host.idle(11);
        assertEquals(2, Host.scans());
        assertAt((hour + 1) % 24, sleepAlarm());
    }

    private void hours(int start, int end) {
        Host.prefs().edit().putInt("sleepStartHour", start).putInt("sleepEndHour", end).commit();
    }

    private void assertAt(int at, ScheduledAlarm alarm) {
        Calendar c = Calendar.getInstance();
        // For a target at or before the current hour, the next occurrence is tomorrow: at hour 10
        // a target of 9 means 09:00:00 the next day.
        if (at <= hour) c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, at);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // Both sides are cut to whole seconds, so leftover milliseconds in the calendar or the
        // alarm do not matter.
        assertEquals(c.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
    }

    private static ScheduledAlarm sleepAlarm() {
        // The whole list is walked, and the last alarm aimed at SleepAlarmReceiver is kept; null
        // if there is none.
        ScheduledAlarm found = null;
        AlarmManager am = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (SleepAlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) found = a;
        }
        return found;
    }
}
