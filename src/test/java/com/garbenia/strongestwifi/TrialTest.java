/*
 * Tests cover the 7-day trial. The first opening of MainActivity stores the trial end as ts and
 * sets an expiry alarm 5000 ms later. Firing that alarm stops the service only after the end has
 * passed. Opening after expiry shows a dialog that cannot be cancelled, and the widget, the
 * service-check alarm, boot and screen on then do nothing. expire moves ts 1 ms into the past.
 * stoppedService drains the record of stopped services, so each call reports only stops since the
 * last call.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The 7-day trial: expiry stored on first opening, expiry alarm, blocking dialog, inert app after expiry. */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.locationOk();
        Host.screen(true);
    }

    @Test
    public void firstOpeningStoresExpiryOnceSevenDaysAhead() {
        long now = System.currentTimeMillis();
        open();
        long ts = Host.prefs().getLong("ts", 0);
        // The stored end must be within 5000 ms of now plus 7 days, and the alarm fires 5000 ms
        // after it.
        assertEquals(now + Duration.ofDays(7).toMillis(), ts, 5000);
        assertEquals(ts + 5000, alarm(TrialExpiredAlarmReceiver.class).triggerAtTime);

        open();
        // A second opening keeps the first ts, so the end is set only once.
        assertEquals(ts, Host.prefs().getLong("ts", 0));
    }

    @Test
    public void expiryAlarmStopsServiceAndShowsExpiredNotification() throws Exception {
        open();
        // Drains stops from opening the app, so the next check only sees the alarm's effect.
        stoppedService();
        ScheduledAlarm alarm = alarm(TrialExpiredAlarmReceiver.class);
        // Before the end has passed, firing the alarm stops nothing.
        fire(alarm);
        assertFalse(stoppedService());

        expire();
        fire(alarm);
        assertTrue(stoppedService());
        // After expiry, the alarm stops the service, sets serviceEnabled to false and posts
        // notification 0 with the expired text.
        assertFalse(Host.prefs().getBoolean("serviceEnabled", true));
        ShadowNotificationManager nm = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("WiFi Switcher trial expired", nm.getNotification(0).extras.getString("android.text"));
    }

    @Test
    public void openingAfterExpiryShowsBlockingDialog() {
        open();
        expire();
        MainActivity activity = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.expired_msg), shadowOf(dialog).getMessage().toString());
        // The expired dialog cannot be dismissed by cancelling. Its positive button opens the
        // store page for this package and finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("market://details?id=com.garbenia.strongestwifi"),
                shadowOf(Host.app()).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());

        activity = open();
        // The negative button also finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void expiredInstallIgnoresWidgetAndReceivers() throws Exception {
        open();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        // The widget is created while the trial is still valid, so later clicks reach the real
        // widget view.
        View widget = widgets.getViewFor(widgets.createWidget(MyAppWidget.class, R.layout.widget));
        expire();
        // Started and stopped services and the toast count are reset or recorded, so the checks
        // below only see effects of the four events that follow.
        shadowOf(Host.app()).clearStartedServices();
        stoppedService();
        int toasts = ShadowToast.shownToastCount();

        // The check alarm, a widget tap, boot and screen on must start no service and show no
        // toast. A stop is still recorded.
        fire(alarm(ServiceRunningAlarmReceiver.class));
        widget.findViewById(R.id.widgetIv).performClick();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(Host.app(), BootCompletedReceiver.class));
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(stoppedService());
    }

    private static void expire() {
        // One millisecond in the past is enough for the trial to count as ended.
        Host.prefs().edit().putLong("ts", System.currentTimeMillis() - 1).commit();
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
    }

    private static ScheduledAlarm alarm(Class<?> receiver) {
        AlarmManager am = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    private static boolean stoppedService() {
        // Pulls stopped services until none remain, returning true if there was at least one and
        // leaving the record empty.
        boolean stopped = false;
        while (shadowOf(Host.app()).getNextStoppedService() != null) stopped = true;
        return stopped;
    }
}
