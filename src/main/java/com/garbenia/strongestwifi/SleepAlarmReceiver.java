/*
 * Handles the sleep alarm: it runs one scan, sets the next sleep alarm so the cycle repeats, and
 * refreshes the notification.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SleepAlarmReceiver extends BroadcastReceiver {   
    @Override
    public void onReceive(Context context, Intent intent) {
    	Context ctx = MyApp.getAppCtx();
    	Helper.writeDebug("Sleep alarm");
    	Helper.startRepeatedScan(ctx, true);
    	Helper.setSleepAlarm(ctx);
    	Helper.setNotification(ctx, false);
    }
}
