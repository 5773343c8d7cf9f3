/*
 * Holds the app's shared constants, preference keys and defaults, and a set of static flags
 * (scanInProgress, scanHandlerActive, lastScanMs, currentScanIntervalSec and others) that the
 * service, widget and activities read and write without locking. Every setting is read and written
 * through the typed getPref/savePref overloads on the private "wifi.prefs" file. Scanning flows
 * from startRepeatedScan, which schedules WifiService.checkSignal and can post a delayed scanWifi;
 * scanWifi then gates on screen, pause, Wi-Fi, no-wifi count, weak signal and recent traffic
 * before calling WifiManager.startScan, marking scanInProgress and arming a 15 second watchdog
 * that clears it. The remaining helpers schedule sleep-time and trial-expiry alarms, read
 * connection, location and mobile-cell state, and enable or disable configured networks by an SSID
 * list joined with DELIMETER.
 */
package com.garbenia.strongestwifi;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 *  Class for general helpers and globally accessible functions and variables
 */
public class Helper {

    /**
     * Defaults used when the matching PREFKEY_* has never been saved; each is passed as the
     * defValue of getPref.
     */
    public final static boolean SERVICE_ENABLED = true;
    public final static boolean SLEEPMODE_ENABLED = false;
    /**
     * Percent value logged for PREFKEY_SIGNAL_PERCENT at service start when the user has not set
     * one.
     */
    public final static int SIGNAL_PERCENT = 20;
    /**
     * Default periodic scan interval in seconds while the screen is on outside sleep time;
     * getScanInterval also uses 60 as its cap when Wi-Fi is not connected.
     */
    public final static int SCREEN_ON_INTERVAL = 60;
    /**
     * Zero means no periodic checkSignal runs during sleep time, unless getScanInterval lifts it
     * to 60 because Wi-Fi is disconnected.
     */
    public final static int SLEEP_SCREEN_ON_INTERVAL = 0;
    /**
     * With start 23 and end 7 the window wraps past midnight, so isSleepTime takes its OR branch
     * and covers hours 23 and 0 through 6.
     */
    public final static int SLEEP_START_HOUR = 23;
    public final static int SLEEP_END_HOUR = 7;
    /**
     * A level from 1 to 8 picks an entry of the 30..100 percent table in isCurrentSignalWeak; 8
     * means the signal must reach 100 percent (RSSI of -30 dBm or better) before scanning is
     * skipped.
     */
    public final static int DEFAULT_NO_SCAN_SIGNAL_LEVEL = 8;
    public final static boolean SLEEPTIME_ENABLED = true;
    public final static boolean DEFAULT_PREFER_5GHZ = false;
    /**
     * Resolved from resources when the class is first initialised, so MyApp.getAppCtx() must
     * already return a context by the time any Helper member is touched.
     */
    public final static String DEFAULT_PREFER_5GHZ_MODE = MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_default);
    public final static int DEFAULT_PREFER_5GHZ_PERCENT = 40;
    public final static int DEFAULT_PREFER_5GHZ_MIN_PERCENT = 50;
    public final static int DEFAULT_PREFER_5GHZ_CANCEL_PERCENT = 40;
    /**
     * Compared with the PREFKEY_NO_WIFIS_AVAILABLE counter; at 1 or more, with the stop-scan
     * option on, both startRepeatedScan and scanWifi skip scanning.
     */
    public final static int NO_WIFIS_NEAR_LIMIT = 1;
    public final static int ALARM_ID_SERVICE_CHECK = 888;
    public final static int ALARM_ID_WIFI_SCAN = 999;
    /**
     * Multiplied by 1000 for the postDelayed call in startRepeatedScan, giving a 10 000 ms delay.
     */
    public final static int SCAN_DELAY_SCREEN_ON_SEC = 10;  // time to let Android enable screen before scanning
    public final static String INTENT_ALARM_ID = "alarmId";
    public final static String INTENT_SELECTWIFIS_MODE = "mode";
    public final static String INTENT_HELP_SECTION = "helpSection";
    public final static String INTENT_HELP_CONTENT = "helpContent";
    public final static int ID_NOTIFICATION = 11;
    public final static String WIDGET_ACTION_ENABLE = "ENABLE_SERVICE";
    public final static String WIDGET_ACTION_DISABLE = "DISABLE_SERVICE";
    public final static String WIDGET_ACTION_SCAN = "SCAN_NOW";
    public final static String WIFI_RESULT_KEY = "wifis";
    /**
     * Separator between SSIDs in the stored sleep and exclude lists; isSsidInList and
     * isConnectedToSleepmodeWifi also wrap both the list and the name in it so only whole names
     * match.
     */
    public final static String DELIMETER = "<__>";
    /**
     * The two values sent under INTENT_SELECTWIFIS_MODE, telling which stored list (sleep or
     * exclude) is being edited.
     */
    public final static String SELECTWIFIS_SLEEP_MODE = "sleep";
    public final static String SELECTWIFIS_EXCLUDE_MODE = "exclude";

    // Preference keys
    public final static String PREFS_FILENAME = "wifi.prefs";
    /**
     * Keys inside the PREFS_FILENAME preferences file; the getPref overload must match the type
     * each key was saved with.
     */
    public final static String PREFKEY_SERVICE_ENABLED = "serviceEnabled";
    /**
     * Long holding the trial expiration time in epoch milliseconds; zero or absent means it has
     * not been set yet.
     */
    public final static String PREFKEY_TIMESTAMP = "ts";
    /**
     * Boolean set once setExpiredAlarm has scheduled the expiry alarm, letting callers with
     * ensureSet skip rescheduling.
     */
    public final static String PREFKEY_EXPIRED_ALARM_SET = "expiredAlarmSet";
    public final static String PREFKEY_SLEEPMODE_ENABLED = "sleepModeEnabled";
    public final static String PREFKEY_SIGNAL_PERCENT = "signalPercent";
    public final static String PREFKEY_SCREEN_ON_INTERVAL = "screenOnInterval";
    public final static String PREFKEY_SHOW_ANIMATION = "showAnimation";
    public final static String PREFKEY_SLEEP_SCREEN_ON_INTERVAL = "sleepScreenOnInterval";
    /**
     * Sleep-mode SSIDs stored as one string joined by DELIMETER, with quotes already removed.
     */
    public final static String PREFKEY_SLEEP_WIFIS = "sleepWifis";
    public final static String PREFKEY_PAUSE_SCANS = "pauseScans";
    public final static String PREFKEY_SHOW_MAC_NOTIFICATION_BAR = "showMacInNotificationBar";
    public final static String PREFKEY_SHOW_SAMSUNG_ANDROID10_MESSAGE = "showSamsung10Message";
    public final static String PREFKEY_APPVERSION = "appVersion";
    public final static String PREFKEY_PREFS_VERSION = "prefsVersion";
    public final static String PREFKEY_SLEEPTIME_ENABLED = "sleepTimeEnabled";
    public final static String PREFKEY_SLEEP_END_HOUR = "sleepEndHour";
    public final static String PREFKEY_SLEEP_START_HOUR = "sleepStartHour";
    /**
     * Int counter compared against NO_WIFIS_NEAR_LIMIT; reset to 0 whenever isConnectedToOwnWifi
     * is true at the start of a scan decision.
     */
    public final static String PREFKEY_NO_WIFIS_AVAILABLE = "noWifisAvailable";
    public final static String PREFKEY_STOP_SCAN_NO_WIFIS = "stopScannoWifis";
    /**
     * Excluded SSIDs in the same DELIMETER-joined form, read by enableAllConfiguredWifis and
     * disableExcludedWifis.
     */
    public final static String PREFKEY_EXCLUDED_WIFIS = "excludedWifis";
    public final static String PREFKEY_PREFER_5GHZ = "prefer5Ghz";
    public final static String PREFKEY_PREFER_5GHZ_MODE = "prefer5GhzMode";
    public final static String PREFKEY_PREFER_5GHZ_MIN_PERCENT = "prefer5GhzMinPercent";
    public final static String PREFKEY_PREFER_5GHZ_PERCENT = "prefer5GhzPercent";
    public final static String PREFKEY_PREFER_5GHZ_CANCEL_PERCENT = "prefer5GhzCancelPercent";
    public final static String PREFKEY_KEEP_CONNECTION_ACTIVITY = "keepConnectionActivity";
    public final static String PREFKEY_USE_ONLY_OWN_WIFIS = "useOnlyOwnWifis";
    /**
     * Int level 1..8 for isCurrentSignalWeak; values outside that range make every signal count as
     * weak.
     */
    public final static String PREFKEY_NO_SCAN_SIGNAL_LEVEL = "noScanSignalLevel";
    /**
     * When true, writeDebug appends to the debug file; when false every writeDebug call returns
     * without writing.
     */
    public final static String PREFKEY_DEBUG_LOG = "debugLog";
    public final static String PREFKEY_LAST_CONNECTED_NETWORK_ID = "lastConnectedNetworkId";
    public final static String PREFKEY_SERVICE_RUNNING = "serviceRunning";
    public final static String PREFKEY_SWITCH_TO_MOBILE = "switchToMobile";
    public final static String PREFKEY_SWITCH_TO_MOBILE_WIFI_PERCENT = "switchToMobileWifiPercent";
    public final static String PREFKEY_CANCEL_MOBILE_WIFI_PERCENT = "cancelMobileWifiPercent";
    public final static String PREFKEY_AVOID_POOR_MOBILE = "avoidPoorMobile";

    // Default prefs values
    public final static int DEFAULT_PREFS_VERSION = 25;
    /**
     * Default for PREFKEY_LAST_CONNECTED_NETWORK_ID when nothing has been stored.
     */
    public final static int DEFAULT_LAST_CONNECTED_NETWORK_ID = -1;
    public final static boolean DEFAULT_DEBUG_LOG = false;
    public final static boolean DEFAULT_SHOW_ANIMATION = true;
    public final static boolean DEFAULT_SHOW_MAC_NOTIFICATION_BAR = false;
    public final static boolean DEFAULT_SHOW_SAMSUNG_ANDROID10_MESSAGE = true;
    public final static boolean DEFAULT_STOP_SCAN_NO_WIFIS = false;
    public final static boolean DEFAULT_USE_ONLY_OWN_WIFIS = false;
    public final static boolean DEFAULT_SWITCH_TO_MOBILE = false;
    public final static int DEFAULT_SWITCH_TO_MOBILE_WIFI_PERCENT = 30;
    public final static int DEFAULT_CANCEL_MOBILE_WIFI_PERCENT = 40;
    public final static boolean DEFAULT_AVOID_POOR_MOBILE = true;

    // App globals
    public final static String DEBUGLOG_FILENAME = "SmartWiFiSelector.debug";
    /**
     * Global flags kept in memory only, not in preferences, so they start from these values after
     * each process start.
     */
    public static boolean mainActivityInBackground = false;
    public static boolean wifiConnected = true;

    // Global state variables
    public static long lastScanMs = 0;
    /**
     * Written by getScanInterval on every call, so it reflects the last computed interval rather
     * than the stored preference.
     */
    public static int currentScanIntervalSec = 0;
    /**
     * Set true right after startScan in scanWifi and cleared by the setScanStartedHandler watchdog
     * or by locationRequirementsOK; while true, scanWifi returns at once.
     */
    public static boolean scanInProgress = false;
    /**
     * Cleared together with scanInProgress by the watchdog and by locationRequirementsOK.
     */
    public static boolean manuallyScanInProgress = false;
    public static boolean forceSwitching = false;
    /**
     * True from posting the delayed scan in startRepeatedScan until that runnable runs, which
     * keeps repeated calls within the 10 second delay from posting a second scan.
     */
    public static boolean scanHandlerActive = false;
    public static boolean wifiSwitchInProgress = false;
    public static boolean switchedToMobileManually = false;
    public static int bestWifiId = -1;


    // Starting wifi service
    public static void startWifiService(Context ctx, boolean consoleLog) {

        // If trial has expired then stop service and return
        if (Helper.hasExpired(ctx)) {
            // An expired trial only stops the service and writes no start log.
            ctx.stopService(new Intent(ctx, WifiService.class));
        } else {

            // Stop service before starting it
            WifiService.isRunning();
            // Any running instance is stopped first, so the start call below always begins a fresh
            // service.
            writeDebug("Stopping Service before starting it");
            ctx.stopService(new Intent(ctx, WifiService.class));
            // From Android O a service started this way must call startForeground within a few
            // seconds, so WifiService has to promote itself when it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(new Intent(ctx, WifiService.class));
            } else {
                ctx.startService(new Intent(ctx, WifiService.class));
            }

            // Log service starting
            String versionname = "";
            // If the package lookup fails the version stays the empty string and the log still
            // goes out.
            try {
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getApplicationInfo().packageName, 0);
                versionname = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            int api = Build.VERSION.SDK_INT;
            // The whole start report is built into one string so writeDebug writes it as a single
            // timestamped block.
            String s = "====== STARTING ======\n" +
                    "APP VERSION=" + versionname + "\n" +
                    "Manufacturer=" + manufacturer + "\nModel=" + model + "\nSDK=" + api + "\n";

            // Check if location permission has been granted
            if (!Helper.isLocationPermissionGranted())
                s += "Location permission NOT granted!\n";

            // Check if location is turned on
            if (!Helper.isLocationEnabled()) {
                // Location being off is logged but does not stop the start; scanning code checks
                // it separately through locationRequirementsOK.
                s += "Location disabled!\n";
            }

            // Read and log user preferences
            s += "UseOnlyOwnWifis=" + Helper.getPref(ctx, Helper.PREFKEY_USE_ONLY_OWN_WIFIS, Helper.DEFAULT_USE_ONLY_OWN_WIFIS) + "\n";
            // Each getPref overload is chosen by the default's type, so this reads an int; a value
            // saved under the key as another type would make SharedPreferences throw
            // ClassCastException.
            s += PREFKEY_SIGNAL_PERCENT + "=" + Helper.getPref(ctx, Helper.PREFKEY_SIGNAL_PERCENT, Helper.SIGNAL_PERCENT) + "\n";
            s += PREFKEY_SCREEN_ON_INTERVAL + "=" + Helper.getPref(ctx, Helper.PREFKEY_SCREEN_ON_INTERVAL, Helper.SCREEN_ON_INTERVAL) + "\n";
            s += "Excluded WiFis: " + Helper.getPref(ctx, Helper.PREFKEY_EXCLUDED_WIFIS, "") + "\n";
            s += PREFKEY_NO_SCAN_SIGNAL_LEVEL + "=" + Helper.getPref(ctx, Helper.PREFKEY_NO_SCAN_SIGNAL_LEVEL, Helper.DEFAULT_NO_SCAN_SIGNAL_LEVEL) + "\n";
            // The mode detail lines below are logged only while prefer-5GHz is on.
            boolean p5ghz = Helper.getPref(ctx, Helper.PREFKEY_PREFER_5GHZ, DEFAULT_PREFER_5GHZ);
            s += "prefer5GHz=" + p5ghz + "\n";
            if (p5ghz) {
                String mode = Helper.getPref(ctx, Helper.PREFKEY_PREFER_5GHZ_MODE, Helper.DEFAULT_PREFER_5GHZ_MODE);
                s += "  prefer5GHz Mode=" + mode + "\n";
                // Only the "add" mode logs the add percent; every other mode value logs the
                // minimum and cancel percents instead.
                if (mode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_add))) {
                    s += "  5GHz add %=" + Helper.getPref(ctx, Helper.PREFKEY_PREFER_5GHZ_PERCENT, Helper.DEFAULT_PREFER_5GHZ_PERCENT) + "\n";
                } else {
                    s += "  5GHz min %=" + Helper.getPref(ctx, Helper.PREFKEY_PREFER_5GHZ_MIN_PERCENT, Helper.DEFAULT_PREFER_5GHZ_MIN_PERCENT) + "\n";
                    s += "  5GHz cancel %=" + Helper.getPref(ctx, Helper.PREFKEY_PREFER_5GHZ_CANCEL_PERCENT, Helper.DEFAULT_PREFER_5GHZ_CANCEL_PERCENT) + "\n";
                }
            }
            // These reads use the application context instead of ctx; both reach the same named
            // preferences file.
            boolean s2mobile = Helper.getPref(MyApp.getAppCtx(), Helper.PREFKEY_SWITCH_TO_MOBILE, DEFAULT_SWITCH_TO_MOBILE);
            int s2mobileWifiPct = Helper.getPref(MyApp.getAppCtx(), Helper.PREFKEY_SWITCH_TO_MOBILE_WIFI_PERCENT, DEFAULT_SWITCH_TO_MOBILE_WIFI_PERCENT);
            int s2mobileCancelAbovePct = Helper.getPref(MyApp.getAppCtx(), Helper.PREFKEY_CANCEL_MOBILE_WIFI_PERCENT, DEFAULT_CANCEL_MOBILE_WIFI_PERCENT);
            boolean avoidPoorMobile = Helper.getPref(MyApp.getAppCtx(), Helper.PREFKEY_AVOID_POOR_MOBILE, DEFAULT_AVOID_POOR_MOBILE);
            s += "SwitchToMobile=" + s2mobile + "\n";
            // The threshold lines are logged only when switching to mobile is enabled, though all
            // four values are read either way.
            if (s2mobile) {
                s += "  WiFi cancel %=" + s2mobileWifiPct + "\n";
                s += "  Mobile cancel %=" + s2mobileCancelAbovePct + "\n";
                s += "  Avoid poor mobile signal=" + avoidPoorMobile + "\n";
            }
            s += "stopScanNoWifis=" + Helper.getPref(ctx, Helper.PREFKEY_STOP_SCAN_NO_WIFIS, Helper.DEFAULT_STOP_SCAN_NO_WIFIS) + "\n";
            s += "keepConnectionActivity=" + Helper.getPref(ctx, Helper.PREFKEY_KEEP_CONNECTION_ACTIVITY, ctx.getString(R.string.prefvalue_activity_default)) + "\n";
            // Sleep settings are logged only when sleep mode is on, and the hours only when the
            // sleep-time window is also enabled.
            if (Helper.getPref(ctx, PREFKEY_SLEEPMODE_ENABLED, SLEEPMODE_ENABLED)) {
                s += PREFKEY_SLEEP_SCREEN_ON_INTERVAL + "=" + Helper.getPref(ctx, Helper.PREFKEY_SLEEP_SCREEN_ON_INTERVAL, SLEEP_SCREEN_ON_INTERVAL) + "\n";
                s += "Sleep WiFis: " + Helper.getPref(ctx, Helper.PREFKEY_SLEEP_WIFIS, "") + "\n";
                if (Helper.getPref(ctx, PREFKEY_SLEEPTIME_ENABLED, SLEEPTIME_ENABLED)) {
                    s += "Start sleep hour=" + Helper.getPref(ctx, PREFKEY_SLEEP_START_HOUR, SLEEP_START_HOUR) + ", " +
                            "Stop sleep hour=" + Helper.getPref(ctx, PREFKEY_SLEEP_END_HOUR, SLEEP_END_HOUR) + "\n";
                }
            }
            // Reaches the file only when the debug-log preference is on.
            writeDebug(s);
        }
    }


    // Starts timer sending scanWifi at preset intervals
    public static void startRepeatedScan(Context ctx, boolean initiateScan) {

        // Pending checkSignal runs are cancelled first, so an early return below (screen off,
        // scans paused, Wi-Fi off) leaves none scheduled.
        WifiService.stopCheckSignal();  // Cancel any scheduled checkSignal() launches

        // If we're connected to a wifi with MAC notification bar showing then reset no wifis available flag
        if (isConnectedToOwnWifi(ctx))
            Helper.savePref(ctx, Helper.PREFKEY_NO_WIFIS_AVAILABLE, 0);

        // With the screen off nothing is rescheduled; the no-wifis counter reset above has still
        // been applied.
        boolean screenIsOn = Helper.isScreenOn(ctx);
        if (!screenIsOn) {
            return;
        }

        boolean scansPaused = Helper.getPref(ctx, Helper.PREFKEY_PAUSE_SCANS, false);
        // Also updates currentScanIntervalSec as a side effect.
        int interval = getScanInterval(ctx);
        boolean wifiEnabled = isWifiEnabled(ctx);
        int noWifisAvailable = getPref(ctx, PREFKEY_NO_WIFIS_AVAILABLE, 0);
        boolean stopScanNoWifis = getPref(ctx, PREFKEY_STOP_SCAN_NO_WIFIS, false);
        writeDebug("startRepeatedScan: wifiEnabled=" + wifiEnabled + ", scansPaused=" + scansPaused + ", noWifisAvailable=" + noWifisAvailable);
        // Don't scan if scans are paused
        if (!scansPaused) {
            // Scanning proceeds only with Wi-Fi on and either fewer than NO_WIFIS_NEAR_LIMIT empty
            // results or the stop option off; for example a counter of 1 with the option on skips
            // everything, while the same counter with the option off continues.
            if (wifiEnabled && (noWifisAvailable < Helper.NO_WIFIS_NEAR_LIMIT || !stopScanNoWifis)) {
                // An interval of 0 from getScanInterval means periodic checks stay off; an
                // immediate scan can still be posted below.
                if (interval > 0) {
                    writeDebug("startRepeatedScan: starting checkSignal()");
                    WifiService.checkSignal();
                } else writeDebug("periodic scan off");

                if (initiateScan) {

                    if (stopScanNoWifis && noWifisAvailable >= Helper.NO_WIFIS_NEAR_LIMIT) {
                        return;    // No scans if no wifis available and "stop scans without wifis" option is selected
                    }

                    // Perform the scan after a short delay
                    if (!Helper.scanHandlerActive && !scanInProgress) {
                        // The flag is set before posting so overlapping calls during the delay do
                        // not post a second scan, and the notification and widget are refreshed to
                        // show the pending scan.
                        Helper.scanHandlerActive = true;
                        Helper.setNotification(ctx, false);
                        Helper.updateWidget(ctx);

                        writeDebug("Helper: initiating immediate WIFI scan");

                        // Starts a traffic check under the key "trafficScanImmediate", which
                        // scanWifi later reads from WifiTrafficChecker.trafficType and then resets
                        // to false.
                        String wifiPref = getPref(ctx, PREFKEY_KEEP_CONNECTION_ACTIVITY, ctx.getString(R.string.prefvalue_activity_default));
                        WifiTrafficChecker wt = new WifiTrafficChecker();
                        wt.checkTraffic(wifiPref, 2, "trafficScanImmediate", 7);
                        // A Handler built with no arguments binds to the calling thread's Looper,
                        // so this method must run on a thread that has one, such as the main
                        // thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is cleared before scanWifi so a later startRepeatedScan
                                // can post again, and scanWifi re-checks every condition at the
                                // time it runs.
                                Helper.scanHandlerActive = false;
                                Helper.setNotification(ctx, false);
                                Helper.updateWidget(ctx);
                                Helper.scanWifi(ctx);
                            }
                        }, Helper.SCAN_DELAY_SCREEN_ON_SEC * 1000);
                    }
                }
            }
        }
    }


    /**
     *  Check if conditions are met to launch scanning for wifis.
     */
    public static void scanWifi(Context ctx) {

        // Reset no wifis available flag if we're connected to a wifi with MAC notification bar showing
        if (isConnectedToOwnWifi(ctx))
            Helper.savePref(ctx, Helper.PREFKEY_NO_WIFIS_AVAILABLE, 0);

        // A screen-off or in-progress state ends the decision here, also clearing the
        // immediate-traffic flag so it cannot affect a later scan.
        boolean screenIsOn = Helper.isScreenOn(ctx);
        if (!screenIsOn || scanInProgress) {
            // Don't scan if screen is off to save battery, or if a scan is in progress
            WifiTrafficChecker.trafficType.put("trafficScanImmediate", false);
            return;
        }

        boolean scansPaused = Helper.getPref(ctx, PREFKEY_PAUSE_SCANS, false);
        boolean wifiEnabled = isWifiEnabled(ctx);
        int noWifisAvailable = getPref(ctx, PREFKEY_NO_WIFIS_AVAILABLE, 0);
        boolean stopScanNoWifis = getPref(ctx, PREFKEY_STOP_SCAN_NO_WIFIS, false);
        // Returns true (scan wanted) when the screen is off, the level preference is out of range
        // or no connection info exists.
        boolean signalWeak = isCurrentSignalWeak(ctx);
        String wifiPref = getPref(ctx, PREFKEY_KEEP_CONNECTION_ACTIVITY, ctx.getString(R.string.prefvalue_activity_default));
        WifiTrafficChecker wt = new WifiTrafficChecker();

        writeDebug("scanWifi: wifiEnabled=" + wifiEnabled + ", scansPaused=" + scansPaused + ", noWifisAvailable=" + noWifisAvailable + ", signalWeak=" + signalWeak + ", Wifi activity immediate=" + WifiTrafficChecker.trafficType.get("trafficScanImmediate"));
        // Don't scan if scans are paused
        if (!scansPaused) {
            if (wifiEnabled) {
                // The same no-wifis gate as in startRepeatedScan, re-evaluated because the counter
                // may have changed during the delay.
                if ((!stopScanNoWifis || noWifisAvailable < Helper.NO_WIFIS_NEAR_LIMIT)) {
                    // -- Check if current signal is weak and perform scan if this is the case
                    if (signalWeak) {
                        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // The scan starts when no immediate traffic was flagged, or
                        // unconditionally when the keep-connection activity preference is "none".
                        if (wifiManager != null && (!WifiTrafficChecker.trafficType.get("trafficScanImmediate") || wifiPref.equals(ctx.getString(R.string.prefvalue_activity_none)))) {
                            writeDebug("scanWifi: starting scan");
                            // The scan start time is recorded before the request is issued.
                            lastScanMs = System.currentTimeMillis();
                            wifiManager.startScan();
                            // Arms the 15 second watchdog that clears scanInProgress if nothing
                            // else clears it first.
                            Helper.setScanStartedHandler();
                            // From here until cleared, further scanWifi calls return at the
                            // screen/in-progress check.
                            scanInProgress = true;
                            Helper.setNotification(ctx, false);
                            Helper.updateWidget(ctx);
                        }
                    }
                }
            }
        }
        // Reached on every path past the first check, so each traffic result influences only one
        // scan decision.
        WifiTrafficChecker.trafficType.put("trafficScanImmediate", false);
    }


    // Set alarm for the next start or end of sleep time, or cancel it if sleep mode is disabled
    public static void setSleepAlarm(Context ctx) {

        // The application context is used for both preferences and the PendingIntent, so the alarm
        // does not depend on the caller's lifetime.
        Context appCtx = getAppContext(ctx);
        if (getPref(appCtx, PREFKEY_SLEEPMODE_ENABLED, SLEEPMODE_ENABLED)) {
            // Inside the sleep window the next alarm is its end hour; outside it, the start hour.
            boolean sleepTime = isSleepTime(appCtx);
            int alarmHour;
            if (sleepTime)
                alarmHour = getPref(appCtx, PREFKEY_SLEEP_END_HOUR, SLEEP_END_HOUR);
            else
                alarmHour = getPref(appCtx, PREFKEY_SLEEP_START_HOUR, SLEEP_START_HOUR);

            // If the hour has already passed today then set the alarm for tomorrow
            Calendar cal = Calendar.getInstance();
            // An hour already reached today moves the alarm to tomorrow; for example at 23:30
            // inside sleep with end hour 7, 7 <= 23 so the alarm is tomorrow at 07:00, while at
            // 05:00 7 > 5 keeps it today at 07:00.
            if (alarmHour <= cal.get(Calendar.HOUR_OF_DAY)) {
                cal.add(Calendar.DATE, 1);
            }
            // Fields are read after the day shift, so Calendar has already rolled month and year
            // when tomorrow crosses their end.
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            cal.set(year, month, day, alarmHour, 0, 0);

            AlarmManager alarmMgr = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr == null) return;

            // Calendar months start at 0, hence month + 1 in the log; the minute is always 0 after
            // the set call above.
            String alarmTime = String.format(Locale.US, "%d-%02d-%02d %02d:%02d", year, month + 1, day, alarmHour, cal.get(Calendar.MINUTE));
            writeDebug("setting sleep alarm " + alarmTime + " (sleepTime: " + sleepTime + ")");
            // setExactAndAllowWhileIdle, available from API 23, can fire during Doze; because
            // getSleepAlarmIntent uses FLAG_CANCEL_CURRENT, each call replaces the previously
            // scheduled sleep alarm.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), getSleepAlarmIntent(appCtx));
        } else {
            // Turning sleep mode off removes any pending start or end alarm.
            cancelSleepAlarm(appCtx);
        }
    }


    /**
     * Cancels the alarm set by setSleepAlarm by building a PendingIntent with the same request
     * code and receiver, which AlarmManager matches.
     */
    public static void cancelSleepAlarm(Context ctx) {
        Context appCtx = getAppContext(ctx);
        writeDebug("Canceling sleep alarm");
        AlarmManager alarmMgr = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            // A missing AlarmManager is skipped silently, leaving any existing alarm as it is.
            alarmMgr.cancel(getSleepAlarmIntent(appCtx));
        }
    }


    /**
     * Request code 999 plus SleepAlarmReceiver identify the sleep alarm; FLAG_CANCEL_CURRENT
     * cancels any existing matching PendingIntent before making a new one.
     */
    public static PendingIntent getSleepAlarmIntent(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 999, new Intent(ctx, SleepAlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
    }


    /**
     * Calculate and return the current wifi scan interval seconds
     */
    public static int getScanInterval(Context ctx) {

        // Every input is gathered and logged before the decision so the debug log shows why a
        // given interval was chosen.
        boolean screenOn = isScreenOn(ctx);
        boolean sleepTime = isSleepTime(ctx);
        boolean sleepWifi = isConnectedToSleepmodeWifi(ctx);
        boolean connected = Helper.isConnectedToWifi(ctx);
        writeDebug("Fetching scan interval; screenOn = " + screenOn + ", sleepTime = " + sleepTime + ", sleepWifi = " + sleepWifi + ", connected = " + connected);
        // This starting value is replaced on every path below.
        int interval = SCREEN_ON_INTERVAL;

        if (!screenOn) {
            interval = 0; // No repeated scanning when screen is off
        } else {
            // The sleep interval applies both inside sleep hours and while connected to one of the
            // listed sleep SSIDs.
            if (!sleepTime && !sleepWifi)
                interval = getPref(ctx, PREFKEY_SCREEN_ON_INTERVAL, SCREEN_ON_INTERVAL);
            else
                interval = getPref(ctx, PREFKEY_SLEEP_SCREEN_ON_INTERVAL, SLEEP_SCREEN_ON_INTERVAL);

            // The stored interval is kept when connected, or when it is from 1 to 60 seconds;
            // otherwise it becomes 60, so disconnected with 120 gives 60, disconnected with 0
            // gives 60, and connected with 0 stays 0.
            if (connected || (interval != 0 && interval <= 60)) {
                // use scheduled interval
            } else {
                // Limit interval to 60 seconds when screen is on and wifi is not connected
                writeDebug("screen on/not connected, overruling interval " + interval + " to 60");
                interval = 60;
            }
        }
        // Cached for other code before returning.
        currentScanIntervalSec = interval;
        return interval;
    }


    // Check if it's sleep time
    public static boolean isSleepTime(Context ctx) {

        // Uses the device's local time zone hour, 0..23.
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        boolean sleepTime = false;

        // Check sleep time only if sleep mode is enabled
        boolean sleepMode = getPref(ctx, PREFKEY_SLEEPMODE_ENABLED, SLEEPMODE_ENABLED);
        // Sleep time requires both sleep mode and the separate time-window option; with either off
        // this returns false.
        if (sleepMode) {
            boolean enabled = getPref(ctx, PREFKEY_SLEEPTIME_ENABLED, SLEEPTIME_ENABLED);
            if (enabled) {
                int startHour = getPref(ctx, PREFKEY_SLEEP_START_HOUR, SLEEP_START_HOUR);
                int endHour = getPref(ctx, PREFKEY_SLEEP_END_HOUR, SLEEP_END_HOUR);

                // Start before end is a same-day window, e.g. 1 and 6 cover hours 1 to 5;
                // otherwise the window wraps midnight, and equal start and end make every hour
                // sleep time.
                if (startHour < endHour) {
                    sleepTime = currentHour >= startHour && currentHour < endHour;
                } else {
                    sleepTime = currentHour >= startHour || currentHour < endHour;
                }
            }
        }
        return sleepTime;
    }

    /**
     * Typed getters over the private preferences file; each returns defValue when the key is
     * absent.
     */
    public static boolean getPref(Context ctx, String pref, boolean defValue) {
        return ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).getBoolean(pref, defValue);
    }

    public static int getPref(Context ctx, String pref, int defValue) {
        return ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).getInt(pref, defValue);
    }

    public static String getPref(Context ctx, String pref, String defValue) {
        return ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).getString(pref, defValue);
    }

    /**
     * commit writes synchronously and blocks until done; its success result is ignored.
     */
    public static void savePref(Context ctx, String pref, int value) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit();
        editor.putInt(pref, value);
        editor.commit();
    }

    public static void savePref(Context ctx, String pref, String value) {
        // A null value is ignored, so a string key cannot be removed through this overload.
        if (value == null) return;
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit();
        editor.putString(pref, value);
        editor.commit();
    }

    public static void savePref(Context ctx, String pref, boolean value) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(pref, value);
        editor.commit();
    }


    /**
     * Called from almost every method here; it re-reads the debug preference on each call and
     * swallows any failure after printing its stack trace, so logging never breaks the caller.
     */
    public static void writeDebug(String s) {
        try {
            Context ctx = MyApp.getAppCtx();
            Context aCtx = getAppContext(ctx);
            if (Helper.getPref(aCtx, Helper.PREFKEY_DEBUG_LOG, Helper.DEFAULT_DEBUG_LOG)) {
                Calendar cal = Calendar.getInstance();
                int month = cal.get(Calendar.MONTH) + 1;
                // Calendar months start at 0, hence the + 1 above; the date is zero-padded to
                // fixed widths.
                String date = String.format("%d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), month, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

                // Each entry is bracketed by a timestamp header and a closing rule with a blank
                // line after, so multi-line messages stay grouped.
                final String logline = date + "   ====" + "\n" + s + "\n" + "=============" + "\n\n";
                // The file sits at the root of external storage, so writing needs storage access;
                // a denied write throws and is swallowed below.
                String logFilePath = Environment.getExternalStorageDirectory().toString() + "/" + Helper.DEBUGLOG_FILENAME;

                // Opened in append mode and closed by try-with-resources after each entry.
                try (FileWriter fw = new FileWriter(logFilePath, true)) {
                    fw.write(logline);
                    fw.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the expiration time only once: an existing non-zero timestamp is left unchanged, so
     * reinstall-free restarts cannot extend the trial.
     */
    public static void saveExpirationMs(Context ctx) {
        SharedPreferences wifiPrefs = ctx.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
        long ts = wifiPrefs.getLong(Helper.PREFKEY_TIMESTAMP, 0);
        if (ts == 0) {
            SharedPreferences.Editor editor = wifiPrefs.edit();
            // The duration is computed in int before being added to the long; 7 days gives 604 800
            // 000 ms, and TRIAL_DAYS must stay at 24 or below to fit in an int.
            ts = System.currentTimeMillis() + Helper.TRIAL_DAYS * 24 * 60 * 60 * 1000;
            editor.putLong(Helper.PREFKEY_TIMESTAMP, ts);
            editor.commit();
        }
    }

    /**
     * With ensureSet true an already-scheduled alarm is kept; with false the alarm is set again
     * whenever a timestamp exists.
     */
    public static void setExpiredAlarm(Context ctx, boolean ensureSet) {

        SharedPreferences wifiPrefs = ctx.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
        long expirationMs = wifiPrefs.getLong(PREFKEY_TIMESTAMP, 0);
        boolean expiredAlarmSet = wifiPrefs.getBoolean(PREFKEY_EXPIRED_ALARM_SET, false);

        // Reading the flag before touching AlarmManager keeps repeated ensureSet calls cheap.
        if (ensureSet && expiredAlarmSet) return;

        // Set alarm for trial expiration
        if (expirationMs > 0) {
            // Only a stored, non-zero expiration time schedules anything.
            AlarmManager alarmMgr1 = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Hook up to BroadcastReceiver
            PendingIntent alarmIntent1 = PendingIntent.getBroadcast(ctx, 777, new Intent(ctx, TrialExpiredAlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
            // Fires 5000 ms after the stored time, by which point hasExpired's strict now > ts0
            // test already holds; set() is inexact from API 19, so delivery can come later.
            alarmMgr1.set(AlarmManager.RTC_WAKEUP, expirationMs + 5000, alarmIntent1);

            // The set flag is written only after the alarm call, and only in the branch that
            // scheduled it.
            SharedPreferences.Editor editor = wifiPrefs.edit();
            editor.putBoolean(PREFKEY_EXPIRED_ALARM_SET, true);
            editor.commit();
        }
    }

    public static void setExpiredNotification(Context ctx) {

        // The application context is used for the notification, its PendingIntent and the resource
        // strings.
        ctx = getAppContext(ctx);
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent3 = new Intent(ctx, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pend3 = PendingIntent.getActivity(ctx, 0, intent3, 0);
        // The channel id must match the one created below, which Android O and later use to
        // deliver the notification.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "SmartWLANSelector_channel_02");

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Created only when missing, because once a channel exists its sound and vibration
        // settings stay fixed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel("SmartWLANSelector_channel_02") == null) {
            // Create the notification channel only if it doesn't exist yet
            NotificationChannel channel = new NotificationChannel("SmartWLANSelector_channel_02", "Trial expired notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(false);
            channel.setSound(sound, null);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Marked ongoing so it cannot be swiped away; the sound is also set on the builder for
        // devices below Android O, where channels do not apply.
        mBuilder.setSmallIcon(R.drawable.statusbar_expired)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.app_name) + " " + ctx.getString(R.string.nf_expired))
                .setOngoing(true)
                .setSound(sound)
                .setContentIntent(pend3);
        Notification notification = mBuilder.build();
        // Posted with id 0, so another call replaces this notification instead of adding one.
        mNotificationManager.notify(0, notification);
    }


    /**
     * The context argument is replaced by the application context; nothing is posted while the
     * screen is off or the service is not running.
     */
    public static void setNotification(Context ctx, boolean removeNotification) {
        ctx = MyApp.getAppCtx();
        if (ctx == null || !isScreenOn(ctx)) return;
        if (!WifiService.isRunning()) return;

        WifiService.initNotificationManager();
        // removeNotification is handed to WifiService.prepareNotification, which builds the
        // content.
        Notification notification = WifiService.prepareNotification(ctx, removeNotification);
        // Reposting under the foreground service's id updates that notification in place.
        WifiService.mNotificationManager.notify(WifiService.NOTIFICATION_ID_FOREGROUND_SERVICE, notification);
    }


    // Update home screen widget, if present
    public static void updateWidget(Context ctx) {
        // Calls the widget provider's onUpdate directly with all its instance ids instead of
        // sending an update broadcast.
        AppWidgetManager gm = AppWidgetManager.getInstance(ctx);
        int[] widgetIds = gm.getAppWidgetIds(new ComponentName(ctx, MyAppWidget.class));

        // With no widget on the home screen this does nothing.
        if (widgetIds.length > 0) {
            new MyAppWidget().onUpdate(ctx, gm, widgetIds);
        }
    }


    // Return true if trial has expired, false otherwise
    public static boolean hasExpired(Context ctx) {
        // A zero or missing timestamp means the trial was never started, which counts as not
        // expired.
        long ts0 = 0;
        long now = System.currentTimeMillis();
        SharedPreferences wifiPrefs = ctx.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
        ts0 = wifiPrefs.getLong(Helper.PREFKEY_TIMESTAMP, 0);
        // Strictly greater, so exactly at the stored time the trial is still active.
        if (ts0 > 0 && now > ts0) {
            return true;
        }
        return false;
    }


    // Return true if app is a newer version than what is stored in preferences
    public static boolean newVersion(Context ctx) {
        // Any version above the stored one counts as new; with nothing stored (0), every version
        // above 0 does.
        int newVersion = getAppVersion(ctx);
        int currVersion = Helper.getPref(ctx, PREFKEY_APPVERSION, 0);
        return newVersion > currVersion;
    }


    // Get current app version number
    public static int getAppVersion(Context ctx) {
        // Stays 0 if the package lookup fails, which makes newVersion return false.
        int version = 0;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getApplicationInfo().packageName, 0);
            // versionCode is the integer build number, not the display versionName.
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    // Convert deprecated prefs values according to prefs version
    public static void prefsConversions() {

        // Runs against preferences through the global application context, so it needs no caller
        // context.
        Context ctx = MyApp.getAppCtx();
        int currVersion = Helper.getAppVersion(ctx);
        int prefsVersion = Helper.getPref(ctx, PREFKEY_PREFS_VERSION, DEFAULT_PREFS_VERSION);

        // Nothing runs when preferences are already at the current app version, or when the app
        // version is 25 or below.
        if (prefsVersion >= currVersion || currVersion <= Helper.DEFAULT_PREFS_VERSION) return;

        // Only version 25 is migrated, which includes installs that never stored a preferences
        // version because the default is 25; any other older version is left untouched.
        if (prefsVersion == DEFAULT_PREFS_VERSION) {
            // Current prefs version is from when allowed signal range was 0-8
            // It's now 1-8.  To keep same behavior we add 1.
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
            // Only a value the user actually stored is shifted; an absent key keeps using the
            // default.
            if (sp.contains(PREFKEY_NO_SCAN_SIGNAL_LEVEL)) {
                int currVal = Helper.getPref(ctx, PREFKEY_NO_SCAN_SIGNAL_LEVEL, 0);
                // Old 0 maps to the default level 8 and other values move up by one, e.g. a stored
                // 3 becomes 4.
                if (currVal == 0) currVal = DEFAULT_NO_SCAN_SIGNAL_LEVEL;
                else currVal = currVal + 1;
                Helper.savePref(ctx, PREFKEY_NO_SCAN_SIGNAL_LEVEL, currVal);
            }
            // Storing the current version makes the shift run once.
            Helper.savePref(ctx, PREFKEY_PREFS_VERSION, currVersion);
        }
    }


    // Return name of currently connected SSID, or something if not connected
    public static String getCurrentConnectionName(Context ctx) {

        // Starts as the "wifi disabled" text, becomes "not connected" when Wi-Fi is on, and only a
        // real SSID replaces that.
        String currentSSID = ctx.getString(R.string.wifi_disabled);

        // Get current SSID
        WifiManager wManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wManager != null && wManager.isWifiEnabled()) {
            currentSSID = ctx.getString(R.string.not_connected);
            WifiInfo info = wManager.getConnectionInfo();
            if (info != null) {
                if (info.getSSID() != null) {
                    // Android reports UTF-8 SSIDs wrapped in double quotes; they are stripped to
                    // match the unquoted names in the stored lists.
                    currentSSID = info.getSSID().replace("\"", "");
                    // Any name containing "unknown" (such as the placeholder reported when
                    // disconnected) or starting with 0x counts as not connected.
                    if (currentSSID.contains("unknown") || currentSSID.startsWith("0x"))
                        currentSSID = ctx.getString(R.string.not_connected);
                }
            }
        }
        return currentSSID;
    }


    // Return true if connected to wifi, false otherwise
    public static boolean isConnectedToWifi(Context ctx) {

        // Uses the same rules as getCurrentConnectionName, returning true only for an SSID that
        // passes them.
        String currentSSID = "";
        WifiManager wManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wManager != null && wManager.isWifiEnabled()) {
            WifiInfo info = wManager.getConnectionInfo();
            if (info != null) {
                if (info.getSSID() != null) {
                    currentSSID = info.getSSID().replace("\"", "");
                    if (!currentSSID.contains("unknown") && !currentSSID.startsWith("0x"))
                        return true;
                }
            }
        }
        return false;
    }


    // Return true if Wifi is enabled, false otherwise
    public static boolean isWifiEnabled(Context ctx) {

        // A missing WifiManager counts as disabled.
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }



    // Check if sleep mode is enabled and if connected SSID is in sleep SSIDs
    public static boolean isConnectedToSleepmodeWifi(Context context) {

        boolean useSleepWifis = false;
        boolean sleepMode = Helper.getPref(context, PREFKEY_SLEEPMODE_ENABLED, SLEEPMODE_ENABLED);
        if (sleepMode) {
            // Both sides are wrapped in DELIMETER so only whole names match; the list
            // "Home<__>Office" becomes "<__>Home<__>Office<__>", which contains "<__>Home<__>" but
            // not "<__>Hom<__>".
            String sleepWifis = DELIMETER + Helper.getPref(context, PREFKEY_SLEEP_WIFIS, "") + DELIMETER;
            // When not connected this is the "not connected" or "wifi disabled" text, which
            // matches only if that text appears in the list.
            String currentConnection = DELIMETER + Helper.getCurrentConnectionName(context) + DELIMETER;
            if (sleepWifis.trim().length() > 0 && currentConnection.trim().length() > 0) {
                if (sleepWifis.contains(currentConnection)) useSleepWifis = true;
            }
        }
        return useSleepWifis;
    }


    // Check current signal strength and compare to "no scan when percent is above" value. Return false if current percent is above that.
    public static boolean isCurrentSignalWeak(Context ctx) {

        // Weak (scan wanted) is the default for every case that cannot be measured.
        boolean weak = true;
        int stopScanAboveSignalLevel = DEFAULT_NO_SCAN_SIGNAL_LEVEL;

        boolean screenIsOn = Helper.isScreenOn(ctx);
        // A screen-off state returns weak before any preference or signal is read.
        if (!screenIsOn) return true;  // If screen is off then treat the signal as weak


        WifiManager wManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Levels 1..8 select these percents; level 3 means at least 50 percent suppresses
        // scanning.
        int[] signalLevels = {30, 40, 50, 60, 70, 80, 90, 100};

        stopScanAboveSignalLevel = getPref(ctx, PREFKEY_NO_SCAN_SIGNAL_LEVEL, DEFAULT_NO_SCAN_SIGNAL_LEVEL);

        // If no valid signal level is selected or wifi manager is unavailable, return weak
        if (stopScanAboveSignalLevel <= 0 || stopScanAboveSignalLevel > 8 || wManager == null) return true;

        // Check current signal
        float signalPercent;
        WifiInfo info = wManager.getConnectionInfo();
        if (info != null) {
            int rssi = info.getRssi();
            // -30 dBm is 100 %, each 0.6 dB below that is one percent less
            signalPercent = 100.0f - (rssi + 30) / -60.0f * 100.0f;
            // At -60 dBm with level 3 the 50 percent reading meets the 50 percent entry, so the
            // signal is not weak and no scan starts.
            if (signalPercent >= signalLevels[stopScanAboveSignalLevel - 1]) {
                weak = false;
                writeDebug("Signal Check: Signal=" + rssi + ", signal percent=" + signalPercent + ", level percent=" + signalLevels[stopScanAboveSignalLevel - 1] + " => NO SCAN");
            } else {
                // Scan
                weak = true;
            }
        }
        return weak;
    }


    // Enables all configured Wifis that are not excluded
    public static void enableAllConfiguredWifis(Context ctx) {

        // Enables every configured network whose unquoted SSID is not on the exclude list;
        // disableExcludedWifis disables exactly the complementary set.
        if (ctx == null) return;

        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String excludedWifis = getPref(ctx, PREFKEY_EXCLUDED_WIFIS, "");

        if (wm != null) {
            List<WifiConfiguration> wifis = wm.getConfiguredNetworks();
            if (wifis != null) {
                for (int i = 0; i < wifis.size(); i++) {
                    WifiConfiguration wifi = wifis.get(i);
                    if (wifi != null) {
                        if (wifi.SSID != null && !isSsidInList(excludedWifis, wifi.SSID.replace("\"", ""))) {
                            // The false argument tells WifiManager not to disable the other
                            // networks, so all matching networks stay enabled together.
                            wm.enableNetwork(wifi.networkId, false);
                        }
                    }
                }
            }
        }
    }


    // Disables all configured Wifis except the current
    public static void disableAllButCurrentWifis(Context ctx, int currentNetworkId) {

        // Disables every configured network except the given id, without consulting the exclude
        // list.
        if (ctx == null) return;

        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null) {
            List<WifiConfiguration> wifis = wm.getConfiguredNetworks();
            if (wifis != null) {
                for (int i = 0; i < wifis.size(); i++) {
                    WifiConfiguration wifi = wifis.get(i);
                    if (wifi != null) {
                        if (wifi.networkId != currentNetworkId) {
                            // Entries whose id equals currentNetworkId are the only ones left
                            // untouched.
                            wm.disableNetwork(wifi.networkId);
                        }
                    }
                }
            }
        }
    }

    // Disables wifis on "exclude list"
    public static void disableExcludedWifis() {

        // Reads the exclude list and networks through the global application context; with none
        // available it returns at once.
        Context ctx = MyApp.getAppCtx();
        if (ctx == null) return;

        String excludedWifis = getPref(ctx, PREFKEY_EXCLUDED_WIFIS, "");

        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null) {
            List<WifiConfiguration> wifis = wm.getConfiguredNetworks();
            if (wifis != null) {
                for (int i = 0; i < wifis.size(); i++) {
                    WifiConfiguration wifi = wifis.get(i);
                    if (wifi != null) {
                        // Uses the same quote stripping and whole-name match as
                        // enableAllConfiguredWifis, with the test inverted.
                        if (wifi.SSID != null && isSsidInList(excludedWifis, wifi.SSID.replace("\"", ""))) {
                            wm.disableNetwork(wifi.networkId);
                        }
                    }
                }
            }
        }
    }


    // Return application context
    public static Context getAppContext(Context ctx) {
        // Falls back to the global app context and then to ctx itself; ctx must be non-null or the
        // first call throws.
        Context appCtx = ctx.getApplicationContext();
        if (appCtx == null) {
            appCtx = MyApp.getAppCtx();
        }
        if (appCtx == null) {
            appCtx = ctx;
        }
        return appCtx;
    }

    // Check if the screen is on or off
    public static boolean isScreenOn(Context ctx) {

        // A null context falls back to the global app context; without a PowerManager the screen
        // is assumed on, so scanning is not blocked.
        if (ctx == null) ctx = MyApp.getAppCtx();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return true;
        } else {
            // isInteractive reports whether the device is ready for interaction, which the code
            // treats as the screen being on.
            return pm.isInteractive();
        }
    }


    // Return true if service is enabled in preferences, false otherwise
    public static boolean isServiceEnabled() {
        // Reads the enabled flag with SERVICE_ENABLED (true) as the default for a fresh install.
        return getPref(MyApp.getAppCtx(), Helper.PREFKEY_SERVICE_ENABLED, Helper.SERVICE_ENABLED);
    }


    /**
     * Looks for a configured network with the same unquoted SSID whose toString() text contains
     * this app's package name; the loop stops at the first such match, and wifiList must be
     * non-null.
     */
    public static boolean isOwnWifi(List<WifiConfiguration> wifiList, String ssid) {

        boolean ownWifi = false;
        String wifiDetails;
        // Read from the global app context, so the method needs no caller context.
        String packageName = MyApp.getAppCtx().getApplicationContext().getPackageName();

        // If packageName is within "WifiConfiguration.toString()" our app added the network, so a MAC notification bar should be showing
        for (int i = 0; i < wifiList.size(); i++) {
            WifiConfiguration wifi = wifiList.get(i);
            String rawssid = wifi.SSID;
            if (rawssid != null) {
                rawssid = rawssid.replace("\"", "");
                if (rawssid.equals(ssid)) {
                    wifiDetails = wifiList.get(i).toString();
                    if (wifiDetails.contains(packageName)) {
                        ownWifi = true;
                        break;
                    }
                }
            }
        }
        return ownWifi;
    }


    // Return true if connected to a wifi for which a status bar notification is shown, or if "use only own wifis" is not selected
    public static boolean isConnectedToOwnWifi(Context ctx) {

        // Returns false when not connected or Wi-Fi is off, true for any connection when "use only
        // own wifis" is off, and otherwise defers to isOwnWifi.
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null)
            return false;

        String currentConnectionName = getCurrentConnectionName(ctx);
        // The connection name is compared with the same resource strings getCurrentConnectionName
        // returns for those states.
        if (currentConnectionName == null
                || currentConnectionName.equals(ctx.getString(R.string.wifi_disabled))
                || currentConnectionName.equals(ctx.getString(R.string.not_connected)))
            return false;

        if (!getPref(ctx, PREFKEY_USE_ONLY_OWN_WIFIS, DEFAULT_USE_ONLY_OWN_WIFIS)) return true;

        return isOwnWifi(wm.getConfiguredNetworks(), currentConnectionName);
    }


    // Return true if permissions are OK
    public static boolean locationRequirementsOK() {

        // Requires both fine-location permission and at least one location provider enabled.
        boolean mustExit = false;
        if (ContextCompat.checkSelfPermission(MyApp.getAppCtx(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) mustExit = true;
        if (!isLocationEnabled()) mustExit = true;

        // If we shouldn't scan then reset scan and handler flags
        if (mustExit) {
            // On failure both scan flags are cleared so the notification and widget do not keep
            // showing a scan that cannot complete.
            scanInProgress = false;
            manuallyScanInProgress = false;
            return false;
        }
        return true;
    }


    // Check if location service is enabled and return true/false
    public static boolean isLocationEnabled() {

        // Either the GPS or the network provider being on counts as enabled; any exception from a
        // provider check counts as that provider off, including a null LocationManager.
        LocationManager lm = (LocationManager) MyApp.getAppCtx().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        boolean network_enabled = false;
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        return (gps_enabled || network_enabled);
    }


    // Check if app is granted location permission, return true/false
    public static boolean isLocationPermissionGranted() {
        // Checks only fine location, the same permission locationRequirementsOK and
        // getMobileSignalStrength test.
        return ContextCompat.checkSelfPermission(MyApp.getAppCtx(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    // Create a handler that resets scanInProgress if a scan is still marked as in progress after 15 seconds
    public static void setScanStartedHandler() {
        // Any previous watchdog is removed first, so at most one is pending at a time.
        Helper.cancelStartScanHandler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Acts only if the scan is still marked in progress after 15 s, then refreshes the
                // notification and widget to show the cleared state.
                if (Helper.scanInProgress) {
                    Helper.scanInProgress = false;
                    Helper.manuallyScanInProgress =false;
                    Helper.setNotification(MyApp.getAppCtx(), false);
                    Helper.updateWidget(MyApp.getAppCtx());
                }
            }
        };
        // The Handler binds to the calling thread's Looper and is kept in
        // WifiService.scanStartedHandler so cancelStartScanHandler can reach it.
        WifiService.scanStartedHandler = new Handler();
        // 15000 ms is the longest a scan stays marked in progress without another reset.
        WifiService.scanStartedHandler.postDelayed(r, 15000);
    }


    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on that handler, and nulling
     * the field makes a repeat call a no-op.
     */
    public static void cancelStartScanHandler() {
        if (WifiService.scanStartedHandler != null) {
            WifiService.scanStartedHandler.removeCallbacksAndMessages(null);
        }
        WifiService.scanStartedHandler = null;
    }


    // Return true if ssid is in DELIMETER separated list
    public static boolean isSsidInList(String list, String ssid) {

        boolean found = false;
        // Wrapping both sides in DELIMETER turns a substring search into a whole-name test; list
        // "A<__>B" becomes "<__>A<__>B<__>", which contains "<__>B<__>" but not "<__>AB<__>".
        list = DELIMETER + list + DELIMETER;
        ssid = DELIMETER + ssid + DELIMETER;
        if (list.trim().length() > 0 && ssid.trim().length() > 0) {
            if (list.contains(ssid)) found = true;
        }

        return found;
    }


    // Return type and dBm of the registered mobile cell
    public static MobileSignal getMobileSignalStrength() throws SecurityException {

        // Can throw SecurityException from the telephony call; a MobileSignal with its default
        // fields is returned when permission is missing or no cell info is available.
        final Context ctx = MyApp.getAppCtx();
        final TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        MobileSignal sig = new MobileSignal();
        // getAllCellInfo requires fine-location permission, so the lookup happens only when it is
        // granted.
        if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Location permissions are already present
            final List<CellInfo> cellInfos = telMgr.getAllCellInfo();
            if(cellInfos != null) {
                for (int i = 0; i < cellInfos.size(); ++i) {
                    // Only registered (serving) cells are read; each one overwrites sig, so the
                    // last registered cell in the list decides the result.
                    if(cellInfos.get(i).isRegistered()) {
                        // WCDMA, GSM, LTE and CDMA are the only cell types handled; any other
                        // CellInfo subclass leaves sig unchanged.
                        if(cellInfos.get(i) instanceof CellInfoWcdma) {
                            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfos.get(i);
                            CellSignalStrengthWcdma wcdma = cellInfoWcdma.getCellSignalStrength();
                            sig.sigType = "wcdma";
                            sig.dbm = wcdma.getDbm();
                        } else if(cellInfos.get(i) instanceof CellInfoGsm) {
                            CellInfoGsm cellInfogsm = (CellInfoGsm) cellInfos.get(i);
                            CellSignalStrengthGsm gsm = cellInfogsm.getCellSignalStrength();
                            sig.sigType = "gsm";
                            sig.dbm = gsm.getDbm();
                        } else if(cellInfos.get(i) instanceof CellInfoLte) {
                            CellInfoLte cellInfolte = (CellInfoLte) cellInfos.get(i);
                            CellSignalStrengthLte lte = cellInfolte.getCellSignalStrength();
                            sig.sigType = "lte";
                            sig.dbm = lte.getDbm();
                        }else if(cellInfos.get(i) instanceof CellInfoCdma) {
                            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfos.get(i);
                            CellSignalStrengthCdma cdma = cellInfoCdma.getCellSignalStrength();
                            sig.sigType = "cdma";
                            sig.dbm = cdma.getDbm();
                        }
                    }
                }
            }
        }
        return sig;
    }


    /**
     * Reads mobile-data state through the ConnectivityManager method getMobileDataEnabled via
     * reflection; any failure, such as the method being absent, leaves the result false.
     */
    public static boolean isMobileDataEnabled() {

        final Context ctx = MyApp.getAppCtx();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method getMobileDataEnabledMethod = null;

        boolean mobileDataEnabled = false; // Assume disabled
        try {
            // Get the getMobileDataEnabled method from the ConnectivityManager class using reflection
            getMobileDataEnabledMethod = Class.forName(cm.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
            // Access is forced in case the method is not public.
            getMobileDataEnabledMethod.setAccessible(true);
            mobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(cm);

        } catch (Exception ex) {
        }
        return mobileDataEnabled;
    }


    /**
     * Inverts the percent formula in isCurrentSignalWeak: 50 gives -30 + 60 * (-0.5) = -60 dBm and
     * 100 gives -30 dBm, while 0 or below returns 0 rather than -90.
     */
    public static float getdBFromSignalPercent(int signalPercent) {
        float maxSignalDb = -30;
        float signalRangeDb = 60;
        return signalPercent>0 ? maxSignalDb + signalRangeDb * ((signalPercent - 100.0f) / 100.0f) : 0;

    }


    /**
     * Read by saveExpirationMs; as a compile-time constant its value is inlined there even though
     * it is declared last.
     */
    public final static int TRIAL_DAYS = 7;



}
