/*
 * Tests cover how the app's receivers react to boot, package replacement, the service-check alarm,
 * screen on and off, WiFi state changes and connectivity changes. setUp configures Home, with the
 * screen on and location allowed, and a scan that lists only a different network. Helpers send a
 * broadcast either to each receiver in the package that matches an action, or as an implicit
 * broadcast. They fire alarms through their PendingIntent and find scheduled alarms by target
 * receiver class. Each helper idles the main looper, so posted work is done before the assertions.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

/** Boot, update, service check alarm, and MyApp's screen, WiFi state and connectivity receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private int home;

    @Before
    public void setUp() {
        Host.reset();
        Host.locationOk();
        Host.screen(true);
        home = Host.configure("Home", false);
        // The only scan result is a network other than Home.
        Host.scanResults(Host.scanResult("Other", "11:22:33:44:55:66", -50, 2412, "[ESS]"));
    }

    @Test
    public void bootStartsEnabledServiceAndSetsExpiryAlarmAgain() {
        // Opening MainActivity stores ts. Cancelling every alarm afterwards means any alarm seen
        // after boot was set by the boot receiver.
        long ts = openApp();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) am().cancel(alarm.operation);

        send(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(shadowOf(Host.app()).getNextStartedService());
        // The expiry alarm is set to fire 5000 ms after the stored trial end.
        assertEquals(ts + 5000, alarm(TrialExpiredAlarmReceiver.class).triggerAtTime);

        // With serviceEnabled false, the same boot broadcast must start no service.
        Host.prefs().edit().putBoolean("serviceEnabled", false).commit();
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void updateSetsExpiryAlarmAgain() {
        long ts = openApp();
        am().cancel(alarm(TrialExpiredAlarmReceiver.class).operation);

        // ACTION_PACKAGE_REPLACED sent straight to UpdateReceiver must not set the alarm; only
        // ACTION_MY_PACKAGE_REPLACED delivered through send does.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED).setClass(Host.app(), UpdateReceiver.class));
        ShadowLooper.idleMainLooper();
        assertNull(alarm(TrialExpiredAlarmReceiver.class));

        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(ts + 5000, alarm(TrialExpiredAlarmReceiver.class).triggerAtTime);
    }

    @Test
    public void serviceCheckAlarmRestartsEnabledServiceOnly() throws Exception {
        ScheduledAlarm check = alarm(ServiceRunningAlarmReceiver.class);
        // The check alarm repeats every 120000 ms, which is two minutes.
        assertEquals(120000, check.interval);

        // serviceEnabled is not set at this point, and firing the alarm starts the service; once
        // it is false, firing starts nothing.
        fire(check);
        assertNotNull(shadowOf(Host.app()).getNextStartedService());

        Host.prefs().edit().putBoolean("serviceEnabled", false).commit();
        fire(check);
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void screenOnScansOrStartsService() {
        // While the service reports running, screen on gives exactly one scan within 11 seconds
        // and no service start.
        Host.serviceRunning(true);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(1, Host.scans());
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // When the service is not running, screen on starts it instead.
        Host.serviceRunning(false);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void screenOffStopsPeriodicCheckAndCheckAlarm() {
        Host.serviceRunning(true);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);

        // After screen off and a minute of idling, the check alarm must be gone, and a zero
        // next-task time means the main looper has nothing scheduled.
        Host.screen(false);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertNull(alarm(ServiceRunningAlarmReceiver.class));
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void wifiOnSetsSleepAlarmAndScansOrStartsService() {
        // Sleep mode is on without sleep hours, and turning WiFi on must set the sleep alarm and
        // give one scan within 31 seconds.
        Host.prefs().edit().putBoolean("sleepModeEnabled", true).putBoolean("sleepTimeEnabled", false).commit();
        Host.serviceRunning(true);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertNotNull(alarm(SleepAlarmReceiver.class));
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(1, Host.scans());

        Host.serviceRunning(false);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertNotNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void wifiOffStopsScanningAndSleepAlarmAndEnablesNetworks() {
        Host.prefs().edit().putBoolean("sleepModeEnabled", true).putBoolean("sleepTimeEnabled", false).commit();
        Host.serviceRunning(true);
        // Home is disabled first, so the final assertion shows that turning WiFi off enabled it
        // again.
        Host.wifi().disableNetwork(home);
        wifiState(WifiManager.WIFI_STATE_ENABLED);

        wifiState(WifiManager.WIFI_STATE_DISABLED);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        assertNull(alarm(SleepAlarmReceiver.class));
        assertTrue(shadowOf(Host.wifi()).isNetworkEnabled(home));
    }

    @Test
    public void wifiConnectedSavesNetworkAndRestartsScanning() {
        Host.serviceRunning(true);
        // A connected WiFi broadcast stores the connected network id under lastConnectedNetworkId,
        // and one scan follows within 31 seconds.
        Host.connect("\"Home\"", "aa:bb:cc:dd:ee:ff", -80, home);
        connectivity(true);
        assertEquals(home, Host.prefs().getInt("lastConnectedNetworkId", -1));
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(1, Host.scans());
    }

    @Test
    public void wifiLostShowsNotConnectedAndScans() {
        Host.serviceRunning(true);
        connectivity(false);
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The disconnected broadcast must post notification 8466504 with the text "not connected",
        // and a scan follows within 11 seconds.
        assertEquals("not connected", shadowOf(nm).getNotification(8466504).extras.getString("android.text"));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(1, Host.scans());
    }

    /**
     * Clearing started services means the next getNextStartedService only sees starts caused by
     * the test. The stored ts is returned, or 0 if none was stored.
     */
    private long openApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Host.app()).clearStartedServices();
        return Host.prefs().getLong("ts", 0);
    }

    /**
     * The package manager lists the receivers in this package that are declared for the action,
     * and each gets its own explicit copy of the intent. An action with no declared receiver sends
     * nothing.
     */
    private static void send(String action) {
        Intent intent = new Intent(action).setPackage(Host.app().getPackageName());
        for (ResolveInfo info : Host.app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Host.app().sendBroadcast(new Intent(intent).setClassName(Host.app(), info.activityInfo.name));
        }
        ShadowLooper.idleMainLooper();
    }

    private static void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The fake WifiManager's enabled flag is set before the broadcast, so a receiver that reads
     * the manager sees the same state as the extra.
     */
    private static void wifiState(int state) {
        Host.wifi().setWifiEnabled(state == WifiManager.WIFI_STATE_ENABLED);
        Host.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    private static void connectivity(boolean connected) {
        // Builds a WiFi NetworkInfo with subtype 0, marked available, and connected only when
        // requested, then sends it under the networkInfo extra.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Matches on the receiver class named in each alarm's saved intent and returns the first
     * match, or null when no alarm targets that class.
     */
    private static ScheduledAlarm alarm(Class<?> receiver) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    private static AlarmManager am() {
        return (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
    }

    private static org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf(am());
    }
}
