package com.garbenia.strongestwifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the tests, only through Robolectric's shadows: WiFi, screen, location,
 * and the running state of the service that the app asked Android to start.
 */
final class Host {
    private Host() {
    }

    /**
     * Clears the app's static state, which outlives the Application that Robolectric makes anew
     * for every test. Call it first in each test class's @Before.
     */
    static void reset() {
        Helper.scanInProgress = false;
        Helper.manuallyScanInProgress = false;
        Helper.forceSwitching = false;
        Helper.scanHandlerActive = false;
        Helper.wifiSwitchInProgress = false;
        Helper.switchedToMobileManually = false;
        Helper.mainActivityInBackground = false;
        Helper.wifiConnected = true;
        Helper.lastScanMs = 0;
        Helper.bestWifiId = -1;
        WifiService.mNotificationManager = null;
        WifiService.stopCheckSignal();
        WifiTrafficChecker.resetTrafficType();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("wifi.prefs", Context.MODE_PRIVATE);
    }

    /** Scans started: the shadow answers each startScan with Android's scan-results broadcast. */
    static long scans() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction())).count();
    }

    static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    static void screen(boolean on) {
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /** Location permission granted and the GPS provider on, as scans need. */
    static void locationOk() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Adds a configured network; an own network carries the app's package as its creator. */
    static int configure(String ssid, boolean own) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (own) config.creatorName = app().getPackageName();
        return wifi().addNetwork(config);
    }

    static void connect(String ssid, String bssid, int rssi, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID(ssid);
        shadow.setBSSID(bssid);
        shadow.setRssi(rssi);
        shadow.setNetworkId(networkId);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    static ScanResult scanResult(String ssid, String bssid, int level, int frequency, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        result.frequency = frequency;
        result.capabilities = capabilities;
        return result;
    }

    static void scanResults(ScanResult... results) {
        shadowOf(wifi()).setScanResults(new ArrayList<>(Arrays.asList(results)));
    }

    /** Reports WifiService as running or not, as ActivityManager.getRunningServices would. */
    static void serviceRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), WifiService.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /**
     * Runs the service start that the app asked for, as Android would: reports the service running
     * and runs it through create and start. Returns null when the app asked for none.
     */
    static ServiceController<WifiService> runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) return null;
        serviceRunning(true);
        return Robolectric.buildService(WifiService.class, intent).create().startCommand(0, 1);
    }

    /** Sends an intent to the running service, as a notification action's PendingIntent would. */
    static void sendToService(Intent intent) {
        Robolectric.buildService(WifiService.class, intent).create().startCommand(0, 2);
    }

    /** The broadcast that Android sends when scan results are ready; MyApp's receiver gets it. */
    static void deliverScanResults() {
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
    }
}
