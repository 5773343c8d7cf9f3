/*
 * Robolectric tests that place the app widget through the shadow AppWidgetManager, click its image
 * or scan button, and check the drawable and bar text it then shows. setUp builds a shared Host
 * state with a configured and connected network "Home". Each test must call place() before click()
 * or assertShows(), since both read the widget field, and must call it again whenever the expected
 * button state depends on a changed condition.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget: status image and text, and its buttons through WidgetActionReceiver. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * View from the latest place() call; it is replaced on each call.
     */
    private View widget;
    private int home;

    @Before
    public void setUp() {
        Host.reset();
        Host.locationOk();
        home = Host.configure("Home", false);
        // The SSID is passed with quotes, while the assertions expect the bar to show Home without
        // them.
        Host.connect("\"Home\"", "aa:bb:cc:dd:ee:ff", -80, home);
    }

    @Test
    public void enableAndDisableButtonSwitchServiceAndWidgetFollows() {
        // Service disabled and the network disabled, so the first placed widget starts in its off
        // state.
        Host.prefs().edit().putBoolean("serviceEnabled", false).commit();
        Host.wifi().disableNetwork(home);
        place();
        assertShows(R.drawable.widget_off, "WiFi Switcher");

        click(R.id.widgetIv);
        assertNotNull(shadowOf(Host.app()).peekNextStartedService());
        assertTrue(Host.prefs().getBoolean("serviceEnabled", false));
        assertEquals("Service running", ShadowToast.getTextOfLatestToast());
        ServiceController<WifiService> service = Host.runStartedService();
        assertShows(R.drawable.widget_on, "Home");

        // Drains earlier stop records, so the check after the click sees only the stop that this
        // click caused.
        stoppedService();
        click(R.id.widgetIv);
        assertTrue(stoppedService());
        assertFalse(Host.prefs().getBoolean("serviceEnabled", true));
        assertTrue(shadowOf(Host.wifi()).isNetworkEnabled(home));
        assertEquals("Service stopped", ShadowToast.getTextOfLatestToast());
        Host.serviceRunning(false);
        service.destroy();
        assertShows(R.drawable.widget_off, "WiFi Switcher");
    }

    @Test
    public void scanButtonScansOnlyWithWifiOn() {
        Host.serviceRunning(true);
        place();
        click(R.id.widgetScanBtn);
        assertShows(R.drawable.widget_scanning, "scanning");
        Host.scanResults(Host.scanResult("Other", "11:22:33:44:55:66", -50, 2412, "[ESS]"));
        // Sixteen seconds of looper time let delayed work finish, so the widget moves from
        // scanning back to on.
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS);
        assertShows(R.drawable.widget_on, "Home");
        click(R.id.widgetScanBtn);
        // After two clicks the test expects one recorded scan.
        assertEquals(1, Host.scans());

        Host.wifi().setWifiEnabled(false);
        place();
        // With wifi off, a freshly placed widget has its scan button disabled, and clicking it
        // leaves the count at one.
        assertFalse(widget.findViewById(R.id.widgetScanBtn).isEnabled());
        click(R.id.widgetScanBtn);
        assertEquals(1, Host.scans());
    }

    private void place() {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(Host.app()));
        // createWidget inflates R.layout.widget for MyAppWidget, and getViewFor returns that
        // inflated view.
        widget = manager.getViewFor(manager.createWidget(MyAppWidget.class, R.layout.widget));
    }

    private void click(int viewId) {
        widget.findViewById(viewId).performClick();
        // Runs the work the click posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void assertShows(int drawableId, String text) {
        ImageView image = widget.findViewById(R.id.widgetIv);
        // Compares the resource id the drawable was created from, because a new Drawable instance
        // would never equal the id directly.
        assertEquals(drawableId, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(text, ((TextView) widget.findViewById(R.id.widgetBarTv)).getText().toString());
    }

    /**
     * Empties the stopped-service queue and returns true if it held at least one entry.
     */
    private static boolean stoppedService() {
        boolean stopped = false;
        while (shadowOf(Host.app()).getNextStoppedService() != null) stopped = true;
        return stopped;
    }
}
