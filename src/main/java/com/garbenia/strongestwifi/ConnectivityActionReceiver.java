/*
 * Handles connectivity broadcasts for wifi networks and keeps Helper's shared static flags
 * (wifiConnected, wifiSwitchInProgress, switchedToMobileManually) current. On connect it stores
 * the network id under "lastConnectedNetworkId", resets "noWifisAvailable" when the network is an
 * own wifi, and refreshes the notification and widget three seconds later. While the service is
 * enabled and the screen is on, both connect and disconnect either restart repeated scanning or
 * start WifiService if it is not running. Non-wifi network types fall through with no effect.
 * MyApp registers this receiver at runtime.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class ConnectivityActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {

		// Checked first so that action.equals below never sees null.
		if((intent==null) || (intent.getAction() == null))
            return;

        // Works on the application context; the passed context is never used.
        Context c = MyApp.getAppCtx();
        boolean serviceEnabled = Helper.isServiceEnabled();
        boolean screenOn = Helper.isScreenOn(c);

        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (networkInfo == null)
				return;

            // Stays 0 unless connection info supplies an id.
            int networkId=0;
            int networkType = networkInfo.getType();

            // Wifi Network
            if (networkType == ConnectivityManager.TYPE_WIFI) {

                WifiManager manager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // Wifi is connected
                if (networkInfo.isConnected()) {
                    // Clearing the switch flag on connect makes a later disconnect log "not
                    // connected" rather than "switch in progress".
                    Helper.wifiSwitchInProgress = false;
                    Helper.wifiConnected = true;
                    Helper.switchedToMobileManually = false;
                    if (serviceEnabled)
                        Helper.writeDebug("Connectivity changed: connected (screenOn=" + screenOn + ")");

                    // The notification and widget refresh run three seconds later through
                    // notificationDelayed.
                    notificationDelayed(c, 3);

                    // save last connected wifi network ID
                    if (manager != null) {
                        WifiInfo wInfo = manager.getConnectionInfo();
                        if (wInfo != null) {
                            networkId = wInfo.getNetworkId();
                            // getNetworkId gives -1 when there is no network, so only real ids are
                            // saved.
                            if (networkId > -1)
                                Helper.savePref(c, "lastConnectedNetworkId", networkId);
                        }
                    }

                    // reset counter for no wifis available
                    if (Helper.isConnectedToOwnWifi(c))
                        Helper.savePref(c, "noWifisAvailable", 0);

                    if (screenOn && Helper.isServiceEnabled()) {
                        // restart scanning if the service is running, otherwise start the service
                        if (WifiService.isRunning())
                            Helper.startRepeatedScan(c, false);
                        else
                            Helper.startWifiService(c, false);
                    }
                }
                else {
                    // Wifi is not connected
                    Helper.wifiConnected = false;
                    if (serviceEnabled) {
                        String msg = "";
                        if (!Helper.wifiSwitchInProgress)
                            msg = "Connectivity changed: not connected";
                        else
                            msg = "Switch in progress - not connected";
                        Helper.writeDebug(msg + " (screenOn=" + screenOn + ")");

                        if (screenOn) {
                            if (WifiService.isRunning()) {
                                Helper.setNotification(c, true);
                                // The argument is false while a switch is in progress or the user
                                // switched to mobile manually, and true otherwise.
                                Helper.startRepeatedScan(c, !(Helper.wifiSwitchInProgress || Helper.switchedToMobileManually));
                            } else
                                Helper.startWifiService(c, false);
                        }
                    }
                }
            }
        }
	}

    /**
     * The Handler binds to the calling thread's looper; delaySeconds is turned into milliseconds,
     * so 3 gives 3000.
     */
    private void notificationDelayed(final Context c, int delaySeconds) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Helper.setNotification(c, false);
                Helper.updateWidget(c);
            }
        }, delaySeconds*1000);
    }
}
