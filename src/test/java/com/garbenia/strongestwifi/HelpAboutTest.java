/*
 * Follows a help link from MainActivity into the Help activity and checks the German page and the
 * scroll to its section. It then checks About's version name, year, changelog and the intents its
 * rate and feedback buttons start.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** Job 8: the help page with its section, and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * The de qualifier loads German resources, so the help page carries its German heading.
     */
    @Test
    @Config(qualifiers = "de")
    public void helpLinkOpensGermanHelpAtItsSection() {
        // A known install at app version 33, so MainActivity opens neither Help nor About by
        // itself and the next started activity is the one the click starts.
        Host.prefs().edit()
                .putBoolean("serviceEnabled", true).putInt("appVersion", 33).commit();
        Host.serviceRunning(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ownWifisHelpTv).performClick();

        Help help = Robolectric.buildActivity(Help.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView page = help.findViewById(R.id.helpWv);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2 id=\"ownwifis\">Eigene Netze</h2>"));
        // The shadow WebView loads nothing, so the page-finished callback is called by hand; the
        // client answers by loading a javascript URL that scrolls to the section named by the
        // link.
        shadowOf(page).getWebViewClient().onPageFinished(page, "app:baseurl");
        assertEquals("javascript: scrollToSection(\"ownwifis\" );", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsVersionAndYearAndStartsRateAndFeedback() {
        About about = Robolectric.buildActivity(About.class).setup().get();

        assertEquals("2.3.6", ((TextView) about.findViewById(R.id.aboutVersionName)).getText().toString());
        // The year is read at run time, so the expectation follows the clock.
        assertTrue(((TextView) about.findViewById(R.id.aboutCopyright)).getText().toString()
                .endsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        WebView changelog = about.findViewById(R.id.helpWv);
        assertTrue(shadowOf(changelog).getLastLoadDataWithBaseURL().data.contains("<h1>Changes</h1>"));

        about.findViewById(R.id.helpRateBtn).performClick();
        Intent rate = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.garbenia.strongestwifi", rate.getDataString());

        about.findViewById(R.id.helpFeedbackBtn).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 2.3.6"));
    }
}
