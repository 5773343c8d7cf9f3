/*
 * Checks MainActivity's location prompts. Without the fine-location permission it explains first,
 * requests the permission on OK and explains again after a denial; with permission but location
 * off it offers the location settings. Each check reads the latest AlertDialog and presses its
 * positive button through the helpers below.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 24: location permission and location-off prompts of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Before
    public void setUp() {
        Host.reset();
        // A known install with the service reported running, so no Help or About screen opens on
        // start.
        Host.prefs().edit()
                .putBoolean("serviceEnabled", true).putInt("appVersion", 33).commit();
        Host.serviceRunning(true);
    }

    @Test
    public void missingPermissionIsExplainedRequestedAndDenialExplained() {
        // The controller is kept so the activity can be paused and resumed around the permission
        // result, as while Android shows its own permission dialog.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        assertEquals(a.getString(R.string.permission_location_dialog_message), latestMessage());

        ok();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        controller.pause();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        controller.resume();
        assertEquals(a.getString(R.string.permission_location_denied_dialog_message), latestMessage());
    }

    @Test
    public void locationOffOffersLocationSettings() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is granted but location is off, so the location-off message is the one shown.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(a.getString(R.string.location_not_enabled_msg), latestMessage());

        ok();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Idles the main looper so work posted by the click has run before the caller asserts.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
