/*
 * When this alarm arrives and Helper.hasExpired returns true, it cancels the sleep alarm, stores
 * the service as disabled, stops the service and its signal checks, and shows the expiry
 * notification.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TrialExpiredAlarmReceiver extends BroadcastReceiver {   
    @Override
    public void onReceive(Context context, Intent intent) {
    	Context ctx = MyApp.getAppCtx();
    	if(Helper.hasExpired(ctx)) {
    		Helper.cancelSleepAlarm(ctx);
	    	Helper.savePref(ctx, "serviceEnabled", false);
	    	ctx.stopService(new Intent(ctx, WifiService.class));
	    	WifiService.stopCheckSignal();
	    	Helper.setExpiredNotification(ctx);
    	}
    }
}
