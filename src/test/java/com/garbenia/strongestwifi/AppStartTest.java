/*
 * Checks what a fresh install with no stored prefs shows. MyApp's static context must be the
 * Application Robolectric created, and each checked switch, checkbox, spinner and optional section
 * of MainActivity must hold its default.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshInstallOpensMainActivityWithDefaults() {
        // assertSame, so MyApp must hand out the very instance Robolectric made, and it must be
        // set before any activity is built.
        assertSame(RuntimeEnvironment.getApplication(), MyApp.getAppCtx());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(((Switch) activity.findViewById(R.id.onOffSw)).isChecked());
        // Expected numbers are entries of the value arrays, not spinner positions; selected() does
        // the lookup.
        assertEquals(20, selected(activity, R.id.signalPercentSp, R.array.signalPercent_values));
        assertEquals(60, selected(activity, R.id.intervalScreenOnSp, R.array.intervalScreenOn_values));
        assertEquals(23, selected(activity, R.id.sleepModeBeginSp, R.array.sleepModeHour_values));
        assertEquals(7, selected(activity, R.id.sleepModeEndSp, R.array.sleepModeHour_values));
        assertEquals(8, selected(activity, R.id.noScanSignalLevelSp, R.array.strongSignalLevel_values));
        assertEquals(50, selected(activity, R.id.prefer5GHzMinPercentSp, R.array.prefer5GHz_minlevel_values));
        assertEquals(40, selected(activity, R.id.prefer5GHzCancelPercentSp, R.array.prefer5GHz_cancellevel_values));
        assertEquals(30, selected(activity, R.id.switchToMobileWifiPercentSp, R.array.switchToMobileWifiPercent_values));
        assertEquals(40, selected(activity, R.id.cancelMobileWifiPercentSp, R.array.cancelMobileWifiPercent_values));
        assertTrue(((CheckBox) activity.findViewById(R.id.showAnimCb)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.keepConnectionActivityCb)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.sleepModeCb)).isChecked());
        // The three optional sections start GONE rather than INVISIBLE, so they take no space.
        assertEquals(View.GONE, activity.findViewById(R.id.sleepModeLl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.prefer5GHzLl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switchToMobileLl).getVisibility());
    }

    /**
     * Reads the spinner's selected position and indexes the int array with it, so spinner entries
     * and value arrays must line up index by index; a position past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int selected(MainActivity activity, int spinnerId, int valuesId) {
        Spinner spinner = activity.findViewById(spinnerId);
        return activity.getResources().getIntArray(valuesId)[spinner.getSelectedItemPosition()];
    }
}
