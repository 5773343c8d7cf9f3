/*
 * Reacts to Wi-Fi state broadcasts. When Wi-Fi turns off, it stops the scan loop, cancels the
 * sleep alarm and re-enables configured networks. When Wi-Fi turns on while the service is
 * enabled, it sets the sleep alarm and, if the screen is on, restarts repeated scanning or starts
 * the service. The widget is redrawn for every broadcast, including intermediate states.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class WifiStateChangedReceiver extends BroadcastReceiver {
    public WifiStateChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ContextWrapper appCtx = MyApp.getAppCtx();
        // -1 when the extra is absent, which matches neither branch below.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
        boolean serviceEnabled = Helper.isServiceEnabled();

        // Wifi was just disabled
        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            Helper.writeDebug("Wifi disabled, stopping periodic scan");

            WifiService.stopCheckSignal();
            Helper.cancelSleepAlarm(appCtx);
            Helper.enableAllConfiguredWifis(appCtx);
        } else if (wifiState == WifiManager.WIFI_STATE_ENABLED && serviceEnabled) {
            Helper.writeDebug("Wifi enabled, starting scan");

            Helper.setSleepAlarm(appCtx);

            if (Helper.isScreenOn(appCtx)) {
                if (WifiService.isRunning()) {
                    // Zeroed so the next interval check treats a scan as overdue.
                    Helper.lastScanMs = 0;

                    Helper.startRepeatedScan(appCtx, false);
                    // Refreshes the notification 5 seconds later on a Handler tied to the
                    // receiving thread's Looper.
                    notificationDelayed(appCtx, 5);
                } else {
                    Helper.startWifiService(appCtx, false);
                }
            }
        }

        Helper.updateWidget(appCtx);
    }

    private void notificationDelayed(final Context context, int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Helper.setNotification(context, false);
            }
        }, delay * 1000);
    }


}
