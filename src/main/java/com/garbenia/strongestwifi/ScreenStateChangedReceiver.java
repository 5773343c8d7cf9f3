package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen state receiver. React to switching ON and OFF of the screen.
 * If screen is switched ON, if not already running start the service, else issue a single scan.
 * If screen is switched OFF, suspend the service.
 */
public class ScreenStateChangedReceiver extends BroadcastReceiver {
	private Context context = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The expiry check comes before the intent check, so the service is stopped even for an
		// empty intent.
		this.context = MyApp.getAppCtx();
		
		if(Helper.hasExpired(this.context)) {
			this.context.stopService(new Intent(this.context, WifiService.class));
			return;
		}
		if(intent == null || intent.getAction() == null) return;
		String action = intent.getAction();
		
		// The current screen state decides the branch, not the intent action.
		if(Helper.isScreenOn(this.context)) { // ON
			Helper.writeDebug("Screen switched ON");
			Helper.forceSwitching = true;
			if (Helper.isServiceEnabled()) {
				if (WifiService.isRunning()) {
					Helper.setNotification(this.context, false); // Show status bar icon
					Helper.updateWidget(this.context);
		    		// Zeroed before the single scan is started below.
		    		Helper.lastScanMs = 0;
		    		Helper.startRepeatedScan(this.context, true); // Trigger a single scan
				}
				else
					Helper.startWifiService(this.context, false);
				MyApp.setServiceCheckAlarm();
			}
		} else { // OFF
			Helper.writeDebug("Screen switched OFF");
			WifiService.stopCheckSignal();
			MyApp.cancelServiceCheckAlarm();
		}
	}

}
