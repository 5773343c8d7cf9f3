/*
 * The Application subclass stores itself in the static appCtx, which receivers such as
 * ConnectivityActionReceiver and BootCompletedReceiver read through getAppCtx. On creation it
 * registers four receivers at runtime (connectivity, wifi state, screen on/off and scan results)
 * and then sets the repeating service-check alarm. The alarm helpers use appCtx, so they rely on
 * onCreate having run first.
 */
package com.garbenia.strongestwifi;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public class MyApp extends Application {
    public static ContextWrapper appCtx;

    @Override
    public void onCreate(){
        super.onCreate();
        appCtx = this;
        // connectivity receiver
        final IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new ConnectivityActionReceiver(), mIntentFilter);

        // wifi state changed receiver
        final IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(new WifiStateChangedReceiver(), iFilter);

        // screen state changed receiver (screen on/screen off)
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.setPriority(900);
        registerReceiver(new ScreenStateChangedReceiver(), filter);

        // Wifi Scan result receiver
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(new WifiReceiver(), intentFilter);

        setServiceCheckAlarm();
    }

    public static ContextWrapper getAppCtx(){
        return appCtx;
    }

    public static void setServiceCheckAlarm() {
        // Cancelling first keeps repeated calls from stacking alarms; when the service is disabled
        // this only clears the alarm.
        MyApp.cancelServiceCheckAlarm();
        if (Helper.isServiceEnabled()) {
            AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
            // 2 * 60 * 1000 = 120000 ms, used both as the first delay and as the repeat interval.
            long delay = 2 * 60 * 1000;
            long triggerAt = System.currentTimeMillis() + delay;
            // RTC alarms follow wall-clock time and do not wake the device.
            am.setRepeating(AlarmManager.RTC, triggerAt, delay, MyApp.getServiceCheckIntent());
        }
    }

    public static void cancelServiceCheckAlarm() {
        AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
        if (am != null)
            am.cancel(MyApp.getServiceCheckIntent());
    }

    public static PendingIntent getServiceCheckIntent() {
        Intent intent = new Intent(appCtx, ServiceRunningAlarmReceiver.class);
        intent.putExtra("serviceCheckId", Helper.ALARM_ID_SERVICE_CHECK);

        // cancel() builds the same intent and request code, so it matches this one.
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent.
        return PendingIntent.getBroadcast(appCtx, Helper.ALARM_ID_SERVICE_CHECK, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
