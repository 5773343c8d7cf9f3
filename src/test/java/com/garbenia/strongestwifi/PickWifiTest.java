/*
 * Tests cover the PickWifi activity, which lists scanned networks that are not yet configured and
 * adds the one tapped. They also cover BSSIDAliasActivity, which gives names to the access points
 * of configured networks. Each test seeds scan results through Host before building the activity,
 * then delivers them so the list fills. It then clicks rows and answers dialogs. answer types into
 * the newest dialog and confirms it, and configured finds the WifiConfiguration that was created,
 * by its quoted SSID.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Job 6: adding a scanned network, and Job 7: aliases for nearby access points. */
@RunWith(RobolectricTestRunner.class)
public class PickWifiTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void listsUnconfiguredNetworksOnceAndAddsOpenOne() {
        // Home is already configured, so its scan result must not appear in the list.
        Host.configure("Home", false);
        Host.scanResults(Host.scanResult("Home", "a1", -50, 2412, "[WPA2-PSK-CCMP]"),
                Host.scanResult("Cafe", "b1", -60, 2412, "[ESS]"),
                Host.scanResult("Cafe", "b2", -70, 2437, "[ESS]"),
                Host.scanResult("Fast", "c1", -60, 5180, "[WPA2-PSK-CCMP]"));
        PickWifi pick = Robolectric.buildActivity(PickWifi.class).setup().get();
        Host.deliverScanResults();
        ListView list = pick.findViewById(R.id.wifiList);

        // Of four results, Home is left out and the two Cafe access points (b1, b2) give one row,
        // leaving 2 rows. Fast at 5180 MHz is shown with a 5 GHz suffix.
        assertEquals(2, list.getCount());
        assertEquals("Cafe", list.getItemAtPosition(0));
        assertEquals("Fast (5 GHz)", list.getItemAtPosition(1));

        // Cafe advertises only [ESS], so a click adds it at once with no key dialog and with
        // KeyMgmt NONE allowed.
        shadowOf(list).performItemClick(0);
        assertEquals(pick.getString(R.string.addwifi_success), ShadowToast.getTextOfLatestToast());
        assertTrue(configured("Cafe").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // The help button must start Help with helpContent "wifiscan", and Help must load a page
        // holding the Add a network heading.
        pick.findViewById(R.id.helpBtn).performClick();
        Intent help = shadowOf(pick).getNextStartedActivity();
        assertEquals("wifiscan", help.getStringExtra("helpContent"));
        WebView page = Robolectric.buildActivity(Help.class, help).setup().get().findViewById(R.id.helpWv);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Add a network</h1>"));
    }

    @Test
    public void securedNetworksAskForKeyAndEapIsRefused() {
        Host.scanResults(Host.scanResult("Wpa", "a1", -50, 2412, "[WPA2-PSK-CCMP]"),
                Host.scanResult("Wep", "b1", -60, 2412, "[WEP]"),
                Host.scanResult("Corp", "c1", -60, 2412, "[WPA2-EAP-CCMP]"));
        PickWifi pick = Robolectric.buildActivity(PickWifi.class).setup().get();
        Host.deliverScanResults();
        ListView list = pick.findViewById(R.id.wifiList);

        // Row 2 is expected to be Corp, whose EAP security only gets an alert that it is not
        // supported.
        shadowOf(list).performItemClick(2);
        assertEquals(pick.getString(R.string.addwifi_eapnotsupported),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The WPA row asks for a key, which is stored wrapped in double quotes as the pre-shared
        // key.
        shadowOf(list).performItemClick(0);
        answer("secret");
        assertEquals("\"secret\"", configured("Wpa").preSharedKey);

        // After Wpa has been added, idling and delivering the same scan again rebuilds the list
        // without it, so Wep moves up to row 0.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Host.deliverScanResults();
        assertEquals("Wep", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        answer("key12");
        // A WEP key is stored quoted in the first of the four key slots.
        assertEquals("\"key12\"", configured("Wep").wepKeys[0]);
    }

    @Test
    public void aliasSavedShowsInRowAndEmptyAliasRemovesIt() {
        // Only Home is configured, so only its two access points are listed and Other at -40 is
        // not.
        Host.configure("Home", false);
        Host.scanResults(Host.scanResult("Home", "aa:01", -50, 2412, "[ESS]"),
                Host.scanResult("Home", "aa:02", -60, 5180, "[ESS]"),
                Host.scanResult("Other", "bb:01", -40, 2412, "[ESS]"));
        BSSIDAliasActivity alias = Robolectric.buildActivity(BSSIDAliasActivity.class).setup().get();
        Host.deliverScanResults();
        ListView list = alias.findViewById(R.id.aliasWifiList);

        assertEquals(2, list.getCount());
        // A row without an alias shows the SSID, a newline and the raw BSSID.
        assertEquals("Home\nBSSID: aa:02", list.getItemAtPosition(1));

        // After an alias is saved, the row shows the alias with the BSSID in brackets in place of
        // the BSSID label.
        shadowOf(list).performItemClick(0);
        answer("Kitchen");
        assertEquals("Home\nKitchen (aa:01)", list.getItemAtPosition(0));

        shadowOf(list).performItemClick(0);
        // An empty answer removes the alias: the row shows the BSSID again, and no preference is
        // left under the BSSID key.
        answer("");
        assertEquals("Home\nBSSID: aa:01", list.getItemAtPosition(0));
        assertNull(Host.prefs().getString("aa:01", null));
    }

    /**
     * The configured SSID is compared in its quoted form. If nothing matches, an AssertionError is
     * thrown so the test fails with the missing name.
     */
    private static WifiConfiguration configured(String ssid) {
        for (WifiConfiguration c : Host.wifi().getConfiguredNetworks())
            if (c.SSID.equals("\"" + ssid + "\"")) return c;
        throw new AssertionError(ssid + " not added");
    }

    /** Types into the latest dialog's text field and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The text field is taken to be the first child of the dialog's custom view. Idling after
        // the click lets any work posted by the OK handler finish before the caller asserts.
        EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
