/*
 * Drives MainActivity through Robolectric with Host standing in for Android. Stored prefs are
 * written first with known(), the activity is opened fully set up, controls are changed or
 * clicked, and results are read from prefs, started or stopped services, toasts, dialogs and
 * started activities. Spinner values are compared as entries of their value arrays through
 * value(). select() lets the main looper run after each selection so the cross-spinner rules have
 * applied before a check. The real spinner selection property is switched on for each test and
 * cleared afterwards.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Jobs 1-5: app start, first run, saving, the on/off switch, network pickers and spinner rules. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Spinners report a selection on layout and only when it changed, as on Android. */
    private static final String REAL_SPINNERS = "robolectric.useRealSpinnerSelection";

    /**
     * Static app state is reset first, and the spinner property is set before any activity is
     * built in the test.
     */
    @Before
    public void setUp() {
        Host.reset();
        System.setProperty(REAL_SPINNERS, "true");
    }

    /**
     * Clearing the property keeps other test classes on Robolectric's default spinner behaviour.
     */
    @After
    public void tearDown() {
        System.clearProperty(REAL_SPINNERS);
    }

    /**
     * Receivers and the alarm are checked before any activity opens, so the Application's start
     * alone sets them up; the alarm repeats every 120000 ms, two minutes, and fires
     * ServiceRunningAlarmReceiver.
     */
    @Test
    public void appStartRegistersReceiversAndAlarmAndShowsStoredPrefs() {
        receiver(ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityActionReceiver.class);
        receiver(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiStateChangedReceiver.class);
        receiver(Intent.ACTION_SCREEN_ON, ScreenStateChangedReceiver.class);
        receiver(Intent.ACTION_SCREEN_OFF, ScreenStateChangedReceiver.class);
        receiver(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, WifiReceiver.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) Host.app()
                .getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(120000, alarm.interval);
        assertEquals(ServiceRunningAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Stored values come back on screen: keepConnectionActivity none leaves its checkbox off
        // and hides its spinner, and excludedWifis joined with <__> is shown as A, B.
        known().putInt("signalPercent", 40).putString("keepConnectionActivity", "none")
                .putBoolean("sleepModeEnabled", true).putInt("sleepStartHour", 22)
                .putString("excludedWifis", "A<__>B").putBoolean("switchToMobile", true)
                .putInt("cancelMobileWifiPercent", 60).commit();
        MainActivity a = open();

        assertEquals(40, value(a, R.id.signalPercentSp, R.array.signalPercent_values));
        assertFalse(((CheckBox) a.findViewById(R.id.keepConnectionActivityCb)).isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.keepConnectionActivitySp).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sleepModeLl).getVisibility());
        assertEquals(22, value(a, R.id.sleepModeBeginSp, R.array.sleepModeHour_values));
        assertTrue(text(a, R.id.excludeWifisTv).startsWith("A, B"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.switchToMobileLl).getVisibility());
        assertEquals(60, value(a, R.id.cancelMobileWifiPercentSp, R.array.cancelMobileWifiPercent_values));
    }

    /**
     * With no prefs at all, opening starts WifiService and opens Help with helpContent help.
     */
    @Test
    public void firstRunStartsServiceAndOpensHelpAndNewVersionOpensAbout() {
        MainActivity a = open();
        assertEquals(WifiService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertEquals("help", help.getStringExtra("helpContent"));

        // putInt replaces the 33 that known() put in the same editor; an older stored version
        // opens About and stores 33.
        known().putInt("appVersion", 32).commit();
        a = open();
        assertEquals(About.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(33, Host.prefs().getInt("appVersion", 0));
    }

    /**
     * Position 6 of the percent spinner is saved as 40 and an unchecked keep-connection box as
     * none. Saving then starts the service, shows the running toast and finishes.
     */
    @Test
    public void saveWritesPrefsStartsServiceAndCloses() {
        known().commit();
        Host.serviceRunning(true);
        MainActivity a = open();
        ((CheckBox) a.findViewById(R.id.keepConnectionActivityCb)).setChecked(false);
        ((Spinner) a.findViewById(R.id.signalPercentSp)).setSelection(6);
        ((CheckBox) a.findViewById(R.id.sleepModeCb)).setChecked(true);

        a.findViewById(R.id.saveBtn).performClick();

        assertEquals("none", Host.prefs().getString("keepConnectionActivity", null));
        assertEquals(40, Host.prefs().getInt("signalPercent", 0));
        assertTrue(Host.prefs().getBoolean("sleepModeEnabled", false));
        assertEquals(WifiService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(a.getString(R.string.toast_running), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /**
     * With serviceEnabled false, the menu save stops WifiService and re-enables the network
     * disabled beforehand.
     */
    @Test
    public void saveDisabledStopsServiceAndReenablesNetworks() {
        int id = Host.configure("Home", false);
        Host.wifi().disableNetwork(id);
        known().putBoolean("serviceEnabled", false).commit();
        MainActivity a = open();

        shadowOf(a).clickMenuItem(R.id.menu_save);

        assertEquals(WifiService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(Host.wifi()).isNetworkEnabled(id));
        assertEquals(a.getString(R.string.toast_inactiv), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /**
     * Cafe is configured without the app as creator, so it is not an own network, and asking for
     * own networks only is refused with a dialog while nothing is stored. Turning on the debug log
     * then asks for storage permission instead of saving, and the activity stays open both times.
     */
    @Test
    public void saveRefusedWithoutOwnNetworksAndDebugLogAsksForStorage() {
        known().commit();
        Host.serviceRunning(true);
        Host.locationOk();
        Host.configure("Cafe", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        CheckBox own = a.findViewById(R.id.useOnlyOwnWifisCb);
        own.setChecked(true);

        a.findViewById(R.id.saveBtn).performClick();

        assertEquals(a.getString(R.string.noOwnWifis_warning), dialogMessage());
        assertFalse(Host.prefs().contains("useOnlyOwnWifis"));
        assertFalse(a.isFinishing());

        own.setChecked(false);
        ((CheckBox) a.findViewById(R.id.debugLogCb)).setChecked(true);
        a.findViewById(R.id.saveBtn).performClick();

        assertEquals(a.getString(R.string.permission_storage_dialog_message), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(a.isFinishing());
        // Pausing and resuming after the request, as around Android's permission dialog, must not
        // throw.
        controller.pause().resume();
    }

    @Test
    public void onOffSwitchChecksServiceAfterTwoSeconds() {
        known().commit();
        Host.locationOk();
        MainActivity a = open();
        // One millisecond of looper time runs the work posted during start.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        View switchView = a.findViewById(R.id.onOffSw);
        LinearLayout base = a.findViewById(R.id.baseLl);
        // serviceEnabled is stored but the service is not reported running, so the base layout
        // stays hidden.
        assertEquals(View.GONE, base.getVisibility());

        // After the first click and two seconds with no running service reported, the failure
        // toast shows, the layout stays hidden and serviceEnabled is stored false.
        switchView.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(a.getString(R.string.service_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, base.getVisibility());
        assertFalse(Host.prefs().getBoolean("serviceEnabled", true));

        switchView.performClick();
        assertEquals(WifiService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        // Reporting the service running inside the two-second window makes the check show the
        // started toast and reveal the layout.
        Host.serviceRunning(true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(a.getString(R.string.service_started), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, base.getVisibility());
        assertTrue(Host.prefs().getBoolean("serviceEnabled", false));
    }

    /**
     * The picker lists the configured networks as checkboxes in the order Cafe, Home, Work, with
     * stored exclusions ticked. Its save returns the ticked names joined by <__>.
     */
    @Test
    public void excludedPickerTicksStoredAndReturnsTicked() {
        known().putString("excludedWifis", "Home").commit();
        Host.serviceRunning(true);
        Host.locationOk();
        Host.configure("Work", false);
        Host.configure("Home", false);
        Host.configure("Cafe", false);
        MainActivity a = open();

        a.findViewById(R.id.excludeWifisTv).performClick();
        // The click starts SelectWifis for a result; the same request intent builds the picker and
        // later carries its result back.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        SelectWifis select = Robolectric.buildActivity(SelectWifis.class, request).setup().get();
        LinearLayout list = select.findViewById(R.id.apListLl);
        CheckBox cafe = (CheckBox) list.getChildAt(0);
        assertEquals("Cafe", cafe.getText().toString());
        assertFalse(cafe.isChecked());
        assertTrue(((CheckBox) list.getChildAt(1)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(2)).isChecked());
        cafe.setChecked(true);
        shadowOf(select).clickMenuItem(R.id.menu_save);
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("Cafe<__>Home", result.getStringExtra("wifis"));

        // receiveResult hands the picker's result to MainActivity, which shows the names
        // comma-separated.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
        assertTrue(text(a, R.id.excludeWifisTv).startsWith("Cafe, Home"));

        // With WiFi off, the sleep-networks picker is refused with a toast instead of opening.
        Host.wifi().setWifiEnabled(false);
        a.findViewById(R.id.sleepWifisTv).performClick();
        assertEquals(a.getString(R.string.error_wifi_disabled), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Levels and hours are pushed apart when a choice would clash. The 5 GHz cancel level ends at
     * 20 after either spinner changes, and the mobile cancel level ends at 50. For sleep, choosing
     * position 23 for the end moves begin to 22, and position 23 for the begin moves end to 0.
     */
    @Test
    public void spinnerRulesKeepLevelsAndHoursApart() {
        known().putBoolean("prefer5Ghz", true).putString("prefer5GhzMode", "min").putBoolean("switchToMobile", true)
                .putBoolean("sleepModeEnabled", true).commit();
        Host.serviceRunning(true);
        Host.locationOk();
        MainActivity a = open();

        select(a, R.id.prefer5GHzMinPercentSp, 0);
        assertEquals(20, value(a, R.id.prefer5GHzCancelPercentSp, R.array.prefer5GHz_cancellevel_values));
        select(a, R.id.prefer5GHzCancelPercentSp, 5);
        assertEquals(20, value(a, R.id.prefer5GHzCancelPercentSp, R.array.prefer5GHz_cancellevel_values));

        select(a, R.id.switchToMobileWifiPercentSp, 4);
        assertEquals(50, value(a, R.id.cancelMobileWifiPercentSp, R.array.cancelMobileWifiPercent_values));
        select(a, R.id.cancelMobileWifiPercentSp, 0);
        assertEquals(50, value(a, R.id.cancelMobileWifiPercentSp, R.array.cancelMobileWifiPercent_values));

        select(a, R.id.sleepModeEndSp, 23);
        assertEquals(22, value(a, R.id.sleepModeBeginSp, R.array.sleepModeHour_values));
        select(a, R.id.sleepModeBeginSp, 23);
        assertEquals(0, value(a, R.id.sleepModeEndSp, R.array.sleepModeHour_values));
    }

    /**
     * The action doubles as the failure message; the check passes when any receiver registered for
     * the intent is of the given type.
     */
    private static void receiver(String action, Class<?> type) {
        assertTrue(action, shadowOf(Host.app()).getReceiversForIntent(new Intent(action))
                .stream().anyMatch(type::isInstance));
    }

    /** Prefs of an install that has run this version before. */
    private static SharedPreferences.Editor known() {
        // Returns the editor uncommitted so callers add their own prefs and commit once;
        // appVersion 33 keeps the first-run Help and the new-version About from opening.
        return Host.prefs().edit().putBoolean("serviceEnabled", true).putInt("appVersion", 33);
    }

    /**
     * setup() runs create through resume, so views, listeners and start-up checks are in place.
     */
    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Only the most recent dialog is read.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void select(Activity a, int spinnerId, int position) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(position);
        // Real spinner selection reports the change on the next layout pass; idling lets that pass
        // and the listener's rules run before the caller reads any spinner.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static int value(Activity a, int spinnerId, int valuesId) {
        Spinner spinner = a.findViewById(spinnerId);
        // Maps the selected position to its entry in the value array, so arrays and spinner
        // entries must align by index.
        return a.getResources().getIntArray(valuesId)[spinner.getSelectedItemPosition()];
    }
}
