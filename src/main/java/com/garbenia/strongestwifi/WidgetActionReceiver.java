/*
 * Handles widget button broadcasts. "DISABLE_SERVICE" stops the background service and re-enables
 * the configured networks, "ENABLE_SERVICE" starts the service, and "SCAN_NOW" begins a one-off
 * scan. The widget is redrawn afterwards. Nothing runs once Helper.hasExpired reports true.
 * Preferences, the service and Helper's static scan flags are all reached through the application
 * context, not the context passed to onReceive.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.Toast;

public class WidgetActionReceiver extends BroadcastReceiver {
    private Context context;

    public WidgetActionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context handed to onReceive is ignored; every step below uses the application
        // context stored here.
        this.context = MyApp.getAppCtx();

        if (Helper.hasExpired(this.context)) {
            return;
        }

        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "DISABLE_SERVICE":
                        // Saved before the service is stopped; WifiService.onDestroy checks
                        // Helper.isServiceEnabled to decide whether to cancel its alarms.
                        Helper.savePref(this.context, "serviceEnabled", false);
                        this.context.stopService(new Intent(this.context, WifiService.class));
                        Helper.enableAllConfiguredWifis(this.context);
                        Toast.makeText(this.context, this.context.getString(R.string.toast_inactiv), Toast.LENGTH_SHORT).show();
                        break;
                    case "ENABLE_SERVICE":
                        Helper.startWifiService(this.context, true);
                        Helper.savePref(this.context, "serviceEnabled", true);
                        Toast.makeText(this.context, this.context.getString(R.string.toast_running), Toast.LENGTH_SHORT).show();
                        break;
                    case "SCAN_NOW":
                        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                        if (wifiManager != null && wifiManager.isWifiEnabled()) {
                            // A scan already under way is not restarted. The bookkeeping that
                            // follows startScan matches WifiService.scanNow, except that the
                            // widget refresh happens once at the end for every action.
                            if (!Helper.scanInProgress) {
                                wifiManager.startScan();

                                Helper.setScanStartedHandler();
                                Helper.scanInProgress = true;
                                Helper.lastScanMs = System.currentTimeMillis();
                                Helper.manuallyScanInProgress = true;
                                Helper.setNotification(this.context, false);

                                Helper.writeDebug("Manual scan started");
                            }
                        }
                        break;
                }
            }

            // Runs for any non-null intent, including unknown or null actions, so the widget is
            // redrawn after each broadcast.
            Helper.updateWidget(this.context);
        }
    }
}
