/*
 * Foreground service that drives periodic Wi-Fi scanning and owns the persistent status
 * notification. onStartCommand runs the notification button actions (scan, pause, resume);
 * otherwise it promotes itself to foreground and starts repeated scanning through Helper.
 * checkSignal runs a self-reposting handler loop that calls Helper.scanWifi once the scan interval
 * has passed since Helper.lastScanMs. It skips that scan when WifiTrafficChecker has flagged
 * periodic traffic. State is shared through static fields here, in Helper and in
 * WifiTrafficChecker, so receivers can call these methods without an instance; prepareNotification
 * builds the notification's text, icon and buttons from that state.
 */
package com.garbenia.strongestwifi;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class WifiService extends Service {
    public static final String ACTION_SCAN = "ACTION_SCAN";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_RESUME = "ACTION_RESUME";

    public static final String FOREGROUND_CHANNEL_ID = "SWS_foreground_channel_id";
    /**
     * Resolved when the class loads through MyApp.getAppCtx(), so the application context must
     * already exist the first time WifiService is touched.
     */
    public static final String FOREGROUND_CHANNEL_TITLE = MyApp.getAppCtx().getString(R.string.foregroundChannelTitle);

    public static final int NOTIFICATION_ID_FOREGROUND_SERVICE = 8466504;

    /**
     * Created lazily by initNotificationManager; prepareNotification calls that method before
     * touching it on Android O and later.
     */
    public static NotificationManager mNotificationManager;

    private static long startRxBytes, startMobileRxBytes;
    /**
     * Non-null only while a checkSignal loop is scheduled; stopCheckSignal clears it.
     */
    private static Handler checkSignalHandler = null;
    /**
     * Length in seconds of each traffic measurement window handed to
     * WifiTrafficChecker.checkTraffic.
     */
    private static final int SCAN_ACTIVITY_SECONDS = 5;
    public static Handler scanStartedHandler = new Handler();

    /**
     * False on the loop's first pass, so the loop never scans at the moment it starts; set true at
     * the end of every pass.
     */
    private static boolean checkSignalExecution = false;
    /**
     * Stays false until the loop's first periodic scan; until then, intervals of 60 s or more make
     * the first scan due 10 s early.
     */
    private static boolean firstPeriodicScan = false;
    private static boolean wifiActivity = false;

    @Override
    public void onCreate() {
        super.onCreate();

        initNotificationManager();
    }

    @Override
    public void onDestroy() {
        // Records "serviceRunning" as false in "wifi.prefs" before any other cleanup.
        saveRunningState(false);
        Helper.writeDebug("Service onDestroy");

        // Alarms are cancelled only when the service is disabled in preferences; any other stop
        // leaves them scheduled.
        if (!Helper.isServiceEnabled()) {
            Helper.writeDebug("** SERVICE STOPPED BY USER **");

            // Own alarms are no longer needed
            MyApp.cancelServiceCheckAlarm();
            Helper.cancelSleepAlarm(getApplicationContext());
        }

        // Stops the static signal loop and the pending scan-started handler so neither keeps
        // firing after the service is gone, then redraws the widget.
        stopCheckSignal();
        Helper.cancelStartScanHandler();
        Helper.updateWidget(this);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set true for every start command, even the null-intent restart below that stops itself
        // straight away.
        saveRunningState(true);
        initNotificationManager();

        // With START_STICKY the system can recreate the service and deliver a null intent; this
        // path treats that as a cue to shut down rather than resume.
        if (intent == null) {
            stopForeground(true);
            stopSelf();
            Helper.updateWidget(this);

            return START_STICKY;
        }

        String action = intent.getAction();

        if (action != null) {
            switch (action) {
                case ACTION_SCAN:
                    scanNow();
                    break;
                case ACTION_PAUSE:
                    Helper.savePref(this, "pauseScans", true);
                    Helper.startRepeatedScan(this, false);
                    Helper.writeDebug("SCANS PAUSED");
                    Helper.setNotification(this, false);
                    break;
                case ACTION_RESUME:
                    Helper.savePref(this, "pauseScans", false);
                    // Zeroing lastScanMs makes the time since the last scan as large as possible,
                    // so the next interval check treats a scan as overdue.
                    Helper.lastScanMs = 0;
                    Helper.startRepeatedScan(this, true);
                    Helper.writeDebug("SCANS RESUMED");
                    Helper.setNotification(this, false);
                    break;
                // Unknown actions, like a missing action below, fall through to the full
                // foreground start.
                default:
                    startForegroundService(this);
            }
        } else {
            startForegroundService(this);
        }

        return START_STICKY;
    }

    /**
     * Calls startForeground first with a freshly built notification. It then runs the preference
     * conversions and disables excluded networks. Only if Wi-Fi is on does it clear the traffic
     * flags and start repeated scanning and the sleep alarm. The context argument is used only for
     * the widget refresh.
     */
    public void startForegroundService(Context context) {
        Notification preparedNotif = prepareNotification(this, false);

        startForeground(NOTIFICATION_ID_FOREGROUND_SERVICE, preparedNotif);

        Helper.writeDebug("Service onStart");

        Helper.prefsConversions();

        // Disable all Wifi networks that are excluded from scans
        Helper.disableExcludedWifis();

        // Start periodic scanning if wifi is on
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // With Wi-Fi off nothing is scheduled here; WifiStateChangedReceiver can start scanning
        // later when Wi-Fi comes on.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiTrafficChecker.resetTrafficType();
            Helper.lastScanMs = 0;
            Helper.startRepeatedScan(this, true);
            Helper.setSleepAlarm(getApplicationContext());
        }

        Helper.updateWidget(context);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Asks ActivityManager for the running services and matches this class's name.
     * prepareNotification uses the result as its serviceEnabled flag, so the notification reflects
     * whether the service is actually running rather than the preference.
     */
    public static boolean isRunning() {
        ActivityManager manager = (ActivityManager) MyApp.getAppCtx().getSystemService(ACTIVITY_SERVICE);

        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (WifiService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * commit writes synchronously, so the flag is stored before the calling lifecycle method
     * continues.
     */
    private void saveRunningState(boolean running) {
        SharedPreferences sp = getSharedPreferences("wifi.prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("serviceRunning", running);
        ed.commit();
    }


    /**
     * Cancels any earlier loop so that only one runs, then starts a new one on a Handler bound to
     * the calling thread's Looper. It does nothing when the service is disabled or the screen is
     * off. Each pass checks whether a periodic scan is due, schedules a traffic measurement, and
     * reposts itself after checkSignalInterval ms.
     */
    public static void checkSignal() {
        stopCheckSignal();

        final Context context = MyApp.getAppCtx();

        if (!Helper.isServiceEnabled() || !Helper.isScreenOn(context)) {
            return;
        }

        int scanInterval = Helper.getScanInterval(context);
        // Loop period: 17 s for scan intervals under 60 s, otherwise 30.5 s.
        int checkSignalInterval = scanInterval < 60 ? 17000 : 30500;

        // Read once per loop start, so a change to this preference takes effect only after
        // checkSignal is called again.
        final String tdPrefsActivityThreshold = Helper.getPref(context, "keepConnectionActivity", context.getString(R.string.prefvalue_activity_default));
        checkSignalExecution = false;
        firstPeriodicScan = false;

        checkSignalHandler = new Handler();

        Runnable signalChecker = new Runnable() {
            @Override
            public void run() {
                long nowMs = System.currentTimeMillis();
                // Until the first periodic scan, intervals of 60 s or more get a 10 s head start.
                // With a 120 s interval the first scan fires once 120000 − 10000 − 200 = 109800 ms
                // have passed since lastScanMs; after that the threshold is 119800 ms.
                int firstScanMs = (!firstPeriodicScan && scanInterval >= 60) ? 10 * 1000 : 0;
                WifiTrafficChecker wifiTrafficChecker = new WifiTrafficChecker();

                // Scanning every 'scanInterval'
                if ((nowMs - Helper.lastScanMs) >= (scanInterval * 1000 - firstScanMs - 200) && checkSignalExecution) {
                    // The scan is skipped when the last measurement flagged periodic traffic,
                    // unless the activity setting is the "none" value. Either way the flag is
                    // cleared right after.
                    if (!WifiTrafficChecker.trafficType.get(WifiTrafficChecker.TRAFFIC_SCAN_PERIODIC) || tdPrefsActivityThreshold.equals(context.getString(R.string.prefvalue_activity_none))) {
                        Helper.scanWifi(context);
                    } else {
                        Helper.writeDebug("Wifi activity (periodic) detected, SCIPPING SCAN!");
                    }

                    WifiTrafficChecker.trafficType.put(WifiTrafficChecker.TRAFFIC_SCAN_PERIODIC, false);
                    firstPeriodicScan = true;
                }

                checkSignalExecution = true;

                // Traffic check
                if (tdPrefsActivityThreshold != null && !tdPrefsActivityThreshold.equals(context.getString(R.string.prefvalue_activity_none))) {
                    // The wait before measuring is checkSignalInterval/1000 − 6 seconds, so the 5
                    // s window closes about a second before the next pass reads the flag. For
                    // 17000 ms it waits 11 s and measures 11–16 s; for 30500 ms, integer division
                    // gives 30 − 6 = 24 s, measuring 24–29 s.
                    wifiTrafficChecker.checkTraffic(tdPrefsActivityThreshold, SCAN_ACTIVITY_SECONDS, WifiTrafficChecker.TRAFFIC_SCAN_PERIODIC, checkSignalInterval / 1000 - (SCAN_ACTIVITY_SECONDS + 1));
                }

                // Reposting from inside run keeps the loop alive until stopCheckSignal removes all
                // callbacks.
                checkSignalHandler.postDelayed(this, checkSignalInterval);
            }
        };

        checkSignalHandler.post(signalChecker);
    }

    /**
     * Removes every pending callback on the loop handler and resets Helper.currentScanIntervalSec.
     * It also works when no loop exists, since a null handler is skipped.
     */
    public static void stopCheckSignal() {
        if (checkSignalHandler != null) {
            checkSignalHandler.removeCallbacksAndMessages(null);
        }

        checkSignalExecution = false;
        Helper.currentScanIntervalSec = 0;
        checkSignalHandler = null;
    }

    public static void initNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) MyApp.getAppCtx().getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        }
    }

    /**
     * Builds the status notification from the current shared state. notConnected forces the "not
     * connected" label instead of reading the current connection. The context argument is not
     * used; every lookup goes through the application context.
     */
    public static Notification prepareNotification(Context context, boolean notConnected) {
        Context appCtx = MyApp.getAppCtx();

        String connectedName = null;
        boolean serviceEnabled = isRunning();
        boolean disabledScans = Helper.getPref(appCtx, "pauseScans", false);
        boolean wifiEnabled = Helper.isWifiEnabled(appCtx);
        boolean locationOk = Helper.locationRequirementsOK();
        boolean showAnimation = Helper.getPref(appCtx, "showAnimation", true);

        // isRunning, not the preference, decides whether a connection name is shown; otherwise the
        // text becomes the "service disabled" string below.
        if (serviceEnabled) {
            if (notConnected) {
                connectedName = appCtx.getString(R.string.not_connected);
            } else if (locationOk) {
                CurrentConnectionParams currentConnectionParams = new CurrentConnectionParams();
                currentConnectionParams.read(appCtx);

                connectedName = currentConnectionParams.name;

                if (Helper.getPref(appCtx, "showMacInNotificationBar", false)) {
                    if (currentConnectionParams.BSSID != null) {
                        connectedName += " (" + currentConnectionParams.BSSID + ")";
                    }
                }
            } else {
                connectedName = appCtx.getString(R.string.status_location_missing_1);
            }
        }

        int notificationIcon = R.drawable.statusbar;
        String contentTitle = appCtx.getString(R.string.app_name);
        String contentText = connectedName;

        // Disabled icon when Wi-Fi is off or scans are paused; a running scan can still replace it
        // with the animation below.
        if (!wifiEnabled || disabledScans) {
            notificationIcon = R.drawable.statusbar_disabled;
        }

        if (!serviceEnabled) {
            contentText = appCtx.getString(R.string.service_disabled);
        }

        if (!locationOk) {
            contentTitle += appCtx.getString(R.string.status_location_missing_2);
        }

        // The title suffix comes from the first state that matches, in this order: scanning,
        // paused, Wi-Fi off, sleep mode. While a scan runs, none of the later suffixes appear,
        // even when the animation is not shown.
        if (Helper.scanInProgress) {
            if (serviceEnabled && locationOk && (showAnimation || Helper.manuallyScanInProgress)) {
                notificationIcon = R.drawable.scanning_anmimation;
                contentTitle += " | " + appCtx.getString(R.string.status_scanning);
            }
        } else if (disabledScans) {
            contentTitle += " | " + appCtx.getString(R.string.status_paused);
        } else if (!wifiEnabled) {
            contentTitle += " | " + appCtx.getString(R.string.wifi_disabled);
        } else if (Helper.isConnectedToSleepmodeWifi(appCtx) || Helper.isSleepTime(appCtx)) {
            contentTitle += " | " + appCtx.getString(R.string.notification_sleepmode);
        }

        Intent notificationIntent = new Intent(appCtx, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(appCtx, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appCtx, FOREGROUND_CHANNEL_ID);

        // Notification channels exist only from Android O. This one is created once, without
        // sound, vibration or lights, and is found again later by its fixed id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationManager();

            NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(FOREGROUND_CHANNEL_ID);

            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(FOREGROUND_CHANNEL_ID, FOREGROUND_CHANNEL_TITLE, NotificationManager.IMPORTANCE_DEFAULT);

                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(false);
                notificationChannel.setSound(null, null);

                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }

        builder.setSmallIcon(notificationIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        // Buttons are offered only when no scan is running or pending and both Wi-Fi and location
        // allow scanning. They are pause or resume, depending on the saved state, plus scan now;
        // each sends its action back to onStartCommand.
        if (!Helper.scanInProgress && !Helper.scanHandlerActive) {
            if (Helper.isWifiEnabled(appCtx) && locationOk) {
                if (!disabledScans) {
                    Intent notificationScanIntent = new Intent(appCtx, WifiService.class);
                    notificationScanIntent.setAction(ACTION_PAUSE);
                    // All three PendingIntents use request code 0 but differ by action, so the
                    // system keeps them as separate intents.
                    PendingIntent notificationPendingIntent = PendingIntent.getService(appCtx, 0, notificationScanIntent, 0);
                    builder.addAction(new NotificationCompat.Action(0, appCtx.getString(R.string.action_pause), notificationPendingIntent));
                } else {
                    Intent notificationScanIntent = new Intent(appCtx, WifiService.class);
                    notificationScanIntent.setAction(ACTION_RESUME);
                    PendingIntent notificationPendingIntent = PendingIntent.getService(appCtx, 0, notificationScanIntent, 0);
                    builder.addAction(new NotificationCompat.Action(0, appCtx.getString(R.string.action_resume), notificationPendingIntent));
                }

                Intent notificationScanIntent = new Intent(appCtx, WifiService.class);
                notificationScanIntent.setAction(ACTION_SCAN);
                PendingIntent notificationPendingIntent = PendingIntent.getService(appCtx, 0, notificationScanIntent, 0);
                builder.addAction(new NotificationCompat.Action(0, appCtx.getString(R.string.action_scan), notificationPendingIntent));
            }
        }

        return builder.build();
    }

    /**
     * Mirrors the widget's SCAN_NOW path: it starts a scan only when Wi-Fi is on and no scan is
     * running. It then stamps lastScanMs and marks the scan as manual, which lets
     * prepareNotification show the scanning animation even when the animation preference is off.
     */
    private void scanNow() {
        Context context = MyApp.getAppCtx();

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            if (!Helper.scanInProgress) {
                wifiManager.startScan();
                Helper.setScanStartedHandler();
                Helper.scanInProgress = true;
                Helper.lastScanMs = System.currentTimeMillis();
                Helper.manuallyScanInProgress = true;
                Helper.setNotification(context, false);
                Helper.updateWidget(context);

                Helper.writeDebug("Manual scan started");
            }
        }
    }

    private void registerReceivers() {

        IntentFilter connectivityActionFilter = new IntentFilter();
        connectivityActionFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(new ConnectivityActionReceiver(), connectivityActionFilter);

        IntentFilter wifiStateChangedFilter = new IntentFilter();
        wifiStateChangedFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(new WifiStateChangedReceiver(), wifiStateChangedFilter);

        IntentFilter screenStateChangedFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateChangedFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateChangedFilter.setPriority(900);
        registerReceiver(new ScreenStateChangedReceiver(), screenStateChangedFilter);

        IntentFilter scanResultsFilter = new IntentFilter();
        scanResultsFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(new WifiReceiver(), scanResultsFilter);
    }
}
