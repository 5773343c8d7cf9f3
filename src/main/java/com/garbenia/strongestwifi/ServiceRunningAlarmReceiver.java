package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Check if service is running when alarm arrives, restart it if it is not running
public class ServiceRunningAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Context ctx = MyApp.getAppCtx();
    	
    	// Acts only while the service is enabled. A disabled service is left stopped.
    	if (Helper.isServiceEnabled()) {
			if (!WifiService.isRunning()) {
				Helper.writeDebug("ServiceCheck: Service Down! Starting ...");
				Helper.startWifiService(ctx, false);
			} else
				Helper.writeDebug("ServiceCheck: Service OK");
		}
    }
}
