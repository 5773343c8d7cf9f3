/*
 * Measures Wi-Fi traffic by sampling TrafficStats totals minus mobile counters over a window, and
 * flags heavy activity in the static trafficType map under a key the caller chooses. Callers read
 * that flag later, for example to skip a periodic scan. Each checkTraffic call first clears its
 * key, so the flag reflects only the latest finished measurement. The two threshold maps turn the
 * activity preference value into bytes per second.
 */
package com.garbenia.strongestwifi;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class WifiTrafficChecker {
    public static final String TRAFFIC_SCAN_PERIODIC = "trafficScanPeriodic";
    public static final String TRAFFIC_SCAN_IMMEDIATE = "trafficScanImmediate";
    public static final String TRAFFIC_SWITCH = "trafficSwitch";
    /**
     * Shared by every instance and caller; the three keys start false and are reset together by
     * resetTrafficType.
     */
    public static final Map<String, Boolean> trafficType = new HashMap<String, Boolean>() {{
        put(TRAFFIC_SCAN_PERIODIC, false);
        put(TRAFFIC_SCAN_IMMEDIATE, false);
        put(TRAFFIC_SWITCH, false);
    }};
    /**
     * Thresholds in bytes per second, keyed by the activity preference values; the "none" entry is
     * set too high ever to be reached.
     */
    private final Map<String, Long> txTresholds = new HashMap<String, Long>() {{
        put(MyApp.getAppCtx().getString(R.string.prefvalue_activity_none), 999999999999L);
        put(MyApp.getAppCtx().getString(R.string.prefvalue_activity_low), 800L);
        put(MyApp.getAppCtx().getString(R.string.prefvalue_activity_medium), 10000L);
        put(MyApp.getAppCtx().getString(R.string.prefvalue_activity_heavy), 50000L);
    }};
    private final Map<String, Long> rxTresholds = new HashMap<String, Long>() {{
        put(MyApp.getAppCtx().getString(R.string.prefvalue_activity_none), 999999999999L);
        put(MyApp.getAppCtx().getString(R.string.prefvalue_activity_low), 2000L);
        put(MyApp.getAppCtx().getString(R.string.prefvalue_activity_medium), 20000L);
        put(MyApp.getAppCtx().getString(R.string.prefvalue_activity_heavy), 100000L);
    }};

    /**
     * Works asynchronously: it samples the counters after waitsBeforeTest seconds and again
     * scanTrafficSeconds later. The flag can therefore turn true no sooner than waitsBeforeTest +
     * scanTrafficSeconds seconds after the call. Both handlers bind to the calling thread's
     * Looper.
     */
    public void checkTraffic(final String prefsActivityThreshold, final int scanTrafficSeconds, final String trafficType, int waitsBeforeTest) {
        Context context = MyApp.getAppCtx();
        // Cleared at once, so the key reads false while a measurement is pending.
        WifiTrafficChecker.trafficType.put(trafficType, false);

        if (prefsActivityThreshold == null || prefsActivityThreshold.equals(context.getString(R.string.prefvalue_activity_none))) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final long txTreshold = txTresholds.get(prefsActivityThreshold);
                final long rxTreshold = rxTresholds.get(prefsActivityThreshold);
                final Handler txWaitHandler = new Handler();
                final long startRxBytes = TrafficStats.getTotalRxBytes();
                final long startMobileRxBytes = TrafficStats.getMobileRxBytes();
                final long startTxBytes = TrafficStats.getTotalTxBytes();
                final long startMobileTxBytes = TrafficStats.getMobileTxBytes();

                // Measure WiFi-only traffic (total minus mobile) over scanTrafficSeconds
                txWaitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long finalRxBytes = TrafficStats.getTotalRxBytes();
                        long finalMobileRxBytes = TrafficStats.getMobileRxBytes();
                        long finalTxBytes = TrafficStats.getTotalTxBytes();
                        long finalMobileTxBytes = TrafficStats.getMobileTxBytes();

                        long rxDiff = finalRxBytes - startRxBytes;
                        long mobileRxDiff = finalMobileRxBytes - startMobileRxBytes;
                        long txDiff = finalTxBytes - startTxBytes;
                        long mobileTxDiff = finalMobileTxBytes - startMobileTxBytes;

                        // Wi-Fi rate is the total delta minus the mobile delta, divided by the
                        // window. For example, 15000 bytes received over 5 s gives 3000 B/s, which
                        // reaches the "low" RX threshold of 2000 but not "medium" at 20000.
                        long rxBps = (rxDiff - mobileRxDiff) / scanTrafficSeconds;
                        long txBps = (txDiff - mobileTxDiff) / scanTrafficSeconds;

                        // Either direction alone is enough to flag activity; this method sets the
                        // flag here and clears it only at the start of a call.
                        if (rxBps >= rxTreshold || txBps >= txTreshold) {
                            Helper.writeDebug("WiFi activity RX/TX(" + rxBps + "/" + txBps + ") exceeds thresholds RX/TX (" + prefsActivityThreshold + ":" + rxTreshold + "/" + txTreshold + "), typ=" + trafficType);
                            WifiTrafficChecker.trafficType.put(trafficType, true);
                        }
                    }
                }, scanTrafficSeconds * 1000);
            }
        }, waitsBeforeTest * 1000);
    }

    /**
     * Clears all three flags; the service calls this before starting repeated scanning.
     */
    public static void resetTrafficType() {
        trafficType.put(TRAFFIC_SCAN_IMMEDIATE, false);
        trafficType.put(TRAFFIC_SCAN_PERIODIC, false);
        trafficType.put(TRAFFIC_SWITCH, false);
    }
}
