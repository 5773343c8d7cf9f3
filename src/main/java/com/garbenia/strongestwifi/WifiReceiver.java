/*
 * Reacts to Wi-Fi scan broadcasts by finding the strongest saved network in range and, when it
 * beats the current connection by a set margin, connecting to it, reconnecting for a better access
 * point of the same network, or handing over to mobile data. onReceive filters the broadcast
 * through pause, expiry, service and weak-signal checks, resets the per-run fields, and then calls
 * processScanResult either at once or after a 2.5 second traffic check. processScanResult fills
 * the connected-network fields first, then the best-candidate searches read and overwrite the
 * shared best* fields, and finally switchToMobile or leaveMobile decides whether a Wi-Fi switch
 * happens at all. Signals are kept as positive numbers (the level times -1), so a lower value
 * means a stronger signal.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.List;

public class WifiReceiver extends BroadcastReceiver {
	List<WifiConfiguration> configuredWifis;
	List<ScanResult> scanResult;
	StringBuilder log = new StringBuilder();
	String bestSsid = null;
	String bestBssid = null;
	int bestSignal = defaultSignal;
	/**
	 * Strongest unscaled signal seen among usable candidates, starting from the connected one,
	 * with no 5GHz reduction applied; the mobile-data decisions compare against this value.
	 */
	int rawBestSignal = defaultSignal;
	boolean bestSignalIs5GHz = false;
	String connectedSsid = "_notconnected_";
	/**
	 * Placeholder that fails isBSSID, so lookups match by SSID until a real BSSID is read from the
	 * connection.
	 */
	String connectedBssid = NOBSSID;
	int connectedSignal = defaultSignal;
	int rawConnectedSignal = defaultSignal;
	boolean connectedWifiIs5GHz = false;
	/**
	 * Percent margin a candidate must beat the connected signal by; it is loaded in
	 * processScanResult before any comparison.
	 */
	int signalPercent = 0;
	String excludedWifisString;
	boolean useOnlyOwnWifis = false;
	boolean prefer5GHz = false;
	String prefer5GHzMode = Helper.DEFAULT_PREFER_5GHZ_MODE;
	int prefer5GHzPercent = Helper.DEFAULT_PREFER_5GHZ_PERCENT;
	int min5GHzPercent = Helper.DEFAULT_PREFER_5GHZ_MIN_PERCENT;
	int cancel5GHzPercent = Helper.DEFAULT_PREFER_5GHZ_CANCEL_PERCENT;
	/**
	 * -1 means unknown; processScanResult then falls back to the stored lastConnectedNetworkId.
	 */
	int currentNetId = -1;
	/**
	 * Sentinel for no matching scan entry. It is larger than any real negated level, so it loses
	 * every lower-is-stronger comparison.
	 */
	final static int defaultSignal = 1000;
	final static int SCAN_ACTIVITY_SECONDS = 5;
	final static String NOBSSID = "_nobssid_";
	/**
	 * Collects one run's debug text, which is written out in a single call at the end of
	 * processScanResult.
	 */
	StringBuilder debugLog = new StringBuilder();

	@Override
	public void onReceive(Context c, Intent intent) {
		// The application context is used instead of c, so the delayed callback below holds a
		// long-lived context.
		final Context context = MyApp.getAppCtx();
		
		// A manual scan overrides the pause setting; the flag is cleared right after, so only that
		// one result bypasses it.
		if (Helper.getPref(context, "pauseScans", false) == true && !Helper.manuallyScanInProgress) return;
		Helper.manuallyScanInProgress = false;
		
		boolean hasExpired = Helper.hasExpired(context);
		if (hasExpired) return;
		boolean enabled = Helper.isServiceEnabled();
		if (!enabled) return;
		// Scans the system started are acted on only when the current signal is weak or a switch
		// was forced; scans this app started (scanInProgress) always go on.
		if (!Helper.scanInProgress && !Helper.isCurrentSignalWeak(context) && !Helper.forceSwitching) { 
			Helper.writeDebug("SystemScan & Signal strong => cancelling");
			return;
		}
		// Cleared here so a forced switch applies to this one broadcast only.
		Helper.forceSwitching = false;

		// The fields may still hold values from an earlier broadcast on this instance, so every
		// per-run value is reset and the preferences are re-read before processing.
		log = new StringBuilder();
		bestSsid = null;
		bestBssid = null;
		bestSignal = defaultSignal;
		rawBestSignal = defaultSignal;
		bestSignalIs5GHz = false;
		connectedSsid = "_notconnected_";
		connectedBssid = NOBSSID;
		connectedSignal = defaultSignal;
		rawConnectedSignal = defaultSignal;
		connectedWifiIs5GHz = false;
		useOnlyOwnWifis = Helper.getPref(context, "useOnlyOwnWifis", false);
		prefer5GHz = Helper.getPref(context, "prefer5Ghz", false);
		prefer5GHzMode = Helper.getPref(context, "prefer5GhzMode", Helper.DEFAULT_PREFER_5GHZ_MODE);
		prefer5GHzPercent = Helper.getPref(context, "prefer5GhzPercent", Helper.DEFAULT_PREFER_5GHZ_PERCENT);
		min5GHzPercent = Helper.getPref(context, "prefer5GhzMinPercent", Helper.DEFAULT_PREFER_5GHZ_MIN_PERCENT);
		cancel5GHzPercent = Helper.getPref(context, "prefer5GhzCancelPercent", Helper.DEFAULT_PREFER_5GHZ_CANCEL_PERCENT);

		// A scan this app started is processed right away and skips the traffic check below.
		if (Helper.scanInProgress) {
			Helper.scanInProgress = false;
			Helper.setNotification(context, false);
			Helper.updateWidget(context);
			processScanResult(context);
			return;
		}
			
		Helper.setNotification(context, false);
		Helper.updateWidget(context);
		
		// Unless the activity setting is the "none" value, switching waits for a traffic
		// measurement stored under the key trafficSwitch.
		String activityCheckType = Helper.getPref(context, "keepConnectionActivity", context.getString(R.string.prefvalue_activity_default));
		if (activityCheckType != null && !activityCheckType.equals(context.getString(R.string.prefvalue_activity_none))) {
			WifiTrafficChecker trafficChecker = new WifiTrafficChecker();
			trafficChecker.checkTraffic(activityCheckType, 2, "trafficSwitch", 0);
	
			// The Handler binds to the looper of the calling thread and runs the check 2500 ms
			// later, after the traffic result should have arrived.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (WifiTrafficChecker.trafficType.get("trafficSwitch") == false) {
						processScanResult(context);
					} else {
						Helper.writeDebug("Wifi activity (switch) detected, skipping scan result");
					}
					// The flag is reset whichever branch ran, so a stale traffic result cannot
					// block the next scan.
					WifiTrafficChecker.trafficType.put("trafficSwitch", false);
				}
			}, 2500L); //start after the activity check results arrived
		} else {
			processScanResult(context);
		}
		
	
	}
	
	private void processScanResult(Context context) {
		// The same builder is reused across runs, so it is emptied first.
		debugLog.setLength(0);
		//get Wifimanager and tell it we want to switch to a new wifi
		WifiManager mainWifiObj = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (mainWifiObj == null) return;
		if (!mainWifiObj.isWifiEnabled()) {
			Helper.writeDebug("WifiReceiver: Wifi disabled!");
			return;
		}
		
		excludedWifisString = Helper.getPref(context, "excludedWifis", "");
		configuredWifis = mainWifiObj.getConfiguredNetworks();
		scanResult = mainWifiObj.getScanResults();
		// A null list from WifiManager is counted like a scan with no known networks, which can
		// stop periodic scanning.
		if (configuredWifis == null || scanResult == null) {
			stopScanNoKnownWifis(context, 0);
			if (configuredWifis == null) Helper.writeDebug("WifiReceiver: configuredWifis null!");
			if (scanResult == null) Helper.writeDebug("WifiReceiver: scanResult null!");
			return;
		}
				
		//stop if none of the scanned networks is a known one
		if (scanResult.size() > 0) {
			if (knownWifisNear(context) == false) {
				stopScanNoKnownWifis(context, 0);
				return;
			}
		}
		if (scanResult.size() == 0) {
			return;
		}
		// Reaching here means a known network is in range, so the count of consecutive scans
		// without one restarts.
		Helper.savePref(context, "noWifisAvailable", 0);
		
		//save the current networkId. "ConnectionInfo.getNetworkId()" may return the error id -1, instead of the current one -> see if we can find a network id greater than -1
		currentNetId = -1;
		WifiInfo ci = mainWifiObj.getConnectionInfo();
		if (ci != null) {
			currentNetId = ci.getNetworkId();
			if (ci.getSSID() != null)
				connectedSsid = ci.getSSID().replace("\"", "");
			connectedBssid = ci.getBSSID();
		}
		if (currentNetId == -1) { 
			currentNetId = Helper.getPref(context, "lastConnectedNetworkId", Helper.DEFAULT_LAST_CONNECTED_NETWORK_ID);
		} else if (Helper.isConnectedToOwnWifi(context)) {
			Helper.savePref(context, "noWifisAvailable", 0);
		}

		//get the signal strength of the current wifi connection
		debugLog.append(String.format("current SSID: %s (%s)", connectedSsid, connectedBssid));
		// Matching by BSSID finds the exact access point; if it has no scan entry and
		// defaultSignal comes back, the first scan entry with the same SSID is used instead.
		if (isBSSID(connectedBssid)) {
			connectedSignal = getConnectedSignalFromBSSID(connectedBssid);
			if (connectedSignal == defaultSignal) 
				connectedSignal = getConnectedSignalFromSSID(connectedSsid);
		} else {
			connectedSignal = getConnectedSignalFromSSID(connectedSsid);
		}
		signalPercent = Helper.getPref(context, "signalPercent", Helper.SIGNAL_PERCENT);
		// Logs the threshold a candidate must go under: a connected signal of 70 with
		// signalPercent 10 gives 63.0, so only signals stronger than -63 dBm qualify.
		debugLog.append(String.format(" (%.1f)\n", connectedSignal*(1-signalPercent/(float)100)));

		//Let's find the strongest Wifi (only stronger than current wifi is considered, current wifi is taken if no other was found...)
		bestSsid = connectedSsid;
		bestSignal = connectedSignal;
		rawBestSignal = rawConnectedSignal;
		bestBssid = connectedBssid;
		bestSignalIs5GHz = false;
		// The BSSID search can also pick another access point with the connected SSID; the SSID
		// search runs only when bestSignal is still the sentinel, meaning the connected signal was
		// not found and no candidate won.
		if (isBSSID(bestBssid)) {
			getBestSignalFromBSSID();
			if (bestSignal == defaultSignal) 
				getBestSignalFromSSID();
		} else {
			getBestSignalFromSSID();
		}
		
		String logText = log.toString();
		if (logText != null && logText.length() > 0) logText.substring(0, logText.length()-1);
		debugLog.append(log.toString());
			
		// CONNECT TO THE NEW BEST WIFI: Switch to new SSID id if it is a different one
		int newNetId = -1;
		// A network id is only looked up for a different SSID; for the same SSID newNetId stays -1
		// and the else branch below handles a better BSSID.
		if (!bestSsid.equals(connectedSsid)) {
			newNetId = getNetIdFromSSID();
		}

		boolean switchWifi;
		// When not on Wi-Fi, leaveMobile decides whether to reconnect; when on Wi-Fi,
		// switchToMobile may drop Wi-Fi, and its true result cancels any Wi-Fi switch.
		if (Helper.isConnectedToWifi(MyApp.getAppCtx()) == false) {
			switchWifi = leaveMobile(rawBestSignal);
		} else {
			switchWifi = !switchToMobile(mainWifiObj, rawBestSignal);
		}
	
		if (switchWifi) {
			// wifiSwitchInProgress is raised before the current network is disabled, and
			// enableNetwork with true as its second argument disables the other saved networks
			// while connecting to newNetId.
			if (newNetId > -1) //connect to bestSsid
			{
				//disable the current network
				Helper.wifiSwitchInProgress = true;
				if (currentNetId > -1) mainWifiObj.disableNetwork(currentNetId);
				mainWifiObj.enableNetwork(newNetId, true);
				debugLog.append("connecting to  " + bestSsid + "(" + newNetId + ")");
				Helper.bestWifiId = newNetId;
			} else { //scenario if current ssid = best ssid (different BSSID)
				Helper.bestWifiId = currentNetId;
				if (bestSsid.equals(connectedSsid)) { 
					// Same SSID with a stronger access point: disconnect and reconnect, but only
					// when both the connected and best BSSIDs are real and differ.
					if (isBSSID(connectedBssid) && isBSSID(bestBssid) && !bestBssid.equals(connectedBssid)) {
						Helper.wifiSwitchInProgress = true;
						mainWifiObj.disconnect();
						mainWifiObj.reconnect();
						debugLog.append("reconnecting same SSID (different BSSID)");
					} else {
						debugLog.append("no better wifi available");
					}
				} else {
					debugLog.append("no better wifi available");
				}
			}
		}
		Helper.writeDebug(debugLog.toString());
	}

	/**
	 * Compares the quote-stripped SSID with each saved configuration, skipping null SSIDs; the
	 * first match ends the loop.
	 */
	private boolean isConfiguredNetwork(String ssid) {
		boolean found = false;
		for (int i = 0; i < configuredWifis.size(); i++) {
			WifiConfiguration wificonfig = configuredWifis.get(i);
			String s = wificonfig.SSID;
			if (s != null) {
				s = s.replace("\"", "");
				if (s.equals(ssid)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	/**
	 * Accepts only the 17-character colon form, such as "aa:bb:cc:dd:ee:ff"; null, NOBSSID and the
	 * all-zero address fail, which sends callers to the SSID-based lookups.
	 */
	private boolean isBSSID(String bssid) {
		return (bssid != null && bssid.length() == 17 && bssid.contains(":") && !bssid.equals("00:00:00:00:00:00"));
	}
	
	/**
	 * Takes the first scan entry whose SSID matches and stores its negated level in
	 * connectedSignal and rawConnectedSignal. With prefer5GHz in "add" mode, a 5GHz entry is
	 * scaled down to look stronger, so 70 with prefer5GHzPercent 20 becomes 56. Other modes only
	 * log and leave the value unchanged. It also sets connectedWifiIs5GHz, which the candidate
	 * searches read.
	 */
	private int getConnectedSignalFromSSID(String connectedSsid) {
		int connectedSignal = defaultSignal;
		for (int k = 0; k < scanResult.size(); k++) { 
			if (scanResult.get(k).SSID.replace("\"", "").equals(connectedSsid)) {
				connectedSignal = scanResult.get(k).level*(-1);
				rawConnectedSignal  = connectedSignal;
				if (this.prefer5GHz && scanResult.get(k).frequency > 5000) { //apply 5GHz preference if applicable 
					connectedWifiIs5GHz = true;
					if (this.prefer5GHzMode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_add))) {
						connectedSignal = (int) (connectedSignal * ((100 - this.prefer5GHzPercent) / 100.0F));
						debugLog.append(String.format("/5GHz => %d", connectedSignal));
					} else {
						float hold5GHz = Helper.getdBFromSignalPercent(cancel5GHzPercent);
						debugLog.append(" 5GHz");
						if (connectedSignal*-1 >= hold5GHz) 
							debugLog.append(" (>=Hold until)");
					}                   
				}
				break;
			}
		}
		// No match leaves 1000, and any value above 200 is treated the same way, so both signals
		// become the sentinel.
		if (connectedSignal > 200) { //if no signal could be found => force connection to mobile
			connectedSignal = defaultSignal;
			rawConnectedSignal = defaultSignal; 
		}
		return connectedSignal;
	}

	/**
	 * Works like the SSID variant, but matches the exact access point by BSSID and also logs the
	 * raw signal.
	 */
	private int getConnectedSignalFromBSSID(String connectedBssid) {
		int connectedSignal = defaultSignal;
		for (int k = 0; k < scanResult.size(); k++) { 
			if (isBSSID(scanResult.get(k).BSSID) && scanResult.get(k).BSSID.equals(connectedBssid)) {
				connectedSignal = scanResult.get(k).level*(-1);
				rawConnectedSignal = connectedSignal;
				debugLog.append(String.format(", signal: %d", connectedSignal));
				if (this.prefer5GHz && scanResult.get(k).frequency > 5000) { //apply 5GHz preference if applicable
					connectedWifiIs5GHz = true;
					if (this.prefer5GHzMode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_add))) {
						connectedSignal = (int) (connectedSignal * ((100 - this.prefer5GHzPercent) / 100.0F));
						debugLog.append(String.format("/5GHz => %d", connectedSignal));
					} else {
						float hold5GHz = Helper.getdBFromSignalPercent(cancel5GHzPercent);
						debugLog.append(" 5GHz");
						if (connectedSignal*-1 >= hold5GHz) 
							debugLog.append(" (>=Hold until)");
					}
				}
				break;
			}
		}
		if (connectedSignal > 200) { //if no signal could be found => force connection to mobile
			connectedSignal = defaultSignal;
			rawConnectedSignal = defaultSignal; 
		}
		return connectedSignal;
	}
	
	/**
	 * Walks the scan list and keeps the candidate with the lowest signal that also goes under the
	 * connected signal reduced by signalPercent. It skips the connected SSID, unsaved SSIDs,
	 * excluded SSIDs and, with useOnlyOwnWifis, networks not marked as own. It writes bestSignal,
	 * bestSsid, bestSignalIs5GHz and rawBestSignal, and leaves bestBssid unchanged.
	 */
	private void getBestSignalFromSSID() {
		int signal;
		log.append("SSID/scanresult: " + scanResult.size() + "\n");
		// Both thresholds are compared with the raw negative level sr.level, not with the negated
		// signal.
		float min5GHz = Helper.getdBFromSignalPercent(min5GHzPercent);
		float hold5GHz = Helper.getdBFromSignalPercent(cancel5GHzPercent);
		for (int k = 0; k < scanResult.size(); k++) {
			ScanResult sr = scanResult.get(k);
			if (sr == null || sr.SSID == null) continue;
			String ssid = sr.SSID.replace("\"", "");
			if (ssid.equals(connectedSsid)) continue; //already have this ssid
			if (!isConfiguredNetwork(ssid)) continue;
			if (useOnlyOwnWifis && !Helper.isOwnWifi(configuredWifis, ssid)) continue;
			signal = sr.level*(-1);

			//prefer 5GHz only if this wifi itself (sr.SSID) is a 5GHz wifi
			log.append("FOUND: " + sr.SSID  + ": " + sr.level*(-1));
			boolean candidateIs5GHzAboveMin = false;
			// Outside "min" mode, a 5GHz candidate is scaled down by prefer5GHzPercent before any
			// comparison, so 60 with 25 becomes 45. In "min" mode its value stays and it is only
			// flagged when at or above the minimum.
			if (this.prefer5GHz && sr.frequency > 5000) {
				if (this.prefer5GHzMode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_min))) {      		
					if (sr.level >= min5GHz) {
						//accept higher signal, as only to be taken if we come from a 2.4Ghz wifi => the only case where we want the 5Ghz wifi as new wifi...
						log.append(" 5GHz, Signal better Min (" + min5GHz + ") ");
						candidateIs5GHzAboveMin = true;
					}
				} else if (this.prefer5GHzPercent > 0) {
					signal = (int) (signal * ((100 - this.prefer5GHzPercent) / 100.0F));
					log.append(" (5GHz => " + signal + ")");
				}
			}
			if (isSsidInList(excludedWifisString, ssid)) {
				log.append(" | EXCLUDED, SKIPPING!\n");
				continue;
			}
			log.append("\n");
			
			// Updated for every non-excluded candidate, even one that is not chosen, and always
			// with the unscaled value.
			if (sr.level*(-1) < rawBestSignal) rawBestSignal = sr.level*(-1);
			
			// "min" mode: a 5GHz wifi above the minimum signal is preferred
			if (this.prefer5GHz && prefer5GHzMode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_min)) && min5GHzPercent > 0) {       	    		
				if (candidateIs5GHzAboveMin) {
					if (!this.connectedWifiIs5GHz) {
						// While on 2.4GHz, a flagged 5GHz candidate wins without beating the
						// margin; it replaces any non-5GHz best, or a 5GHz best with a higher
						// signal.
						if (!bestSignalIs5GHz || signal < bestSignal) { //if on 2.4 Ghz wifi => accept this 5GHz before comparing with signal as a signal without 5GHz is not comparable
							bestSignal = signal;
							bestSsid = ssid;
							bestSignalIs5GHz = true;
							log.append("connected to 2.4GHz => forcing 5GHz connection\n");        						 
						}
					} else if (signal < this.connectedSignal*(1 - (float)this.signalPercent/100)) {
						if (!bestSignalIs5GHz || signal < bestSignal) {
							bestSignal = signal;
							bestSsid = ssid;
							bestSignalIs5GHz = true;
						}
					}
				} else {
					//accept this wifi only if no held 5GHz connection and no 5GHz best wifi exist
					if (this.connectedSignal == defaultSignal) {
						if (signal < this.connectedSignal*(1 - (float)this.signalPercent/100) && signal < bestSignal && !bestSignalIs5GHz) {
							bestSignal = signal;
							bestSsid = ssid;
						}
					} else if ((!this.connectedWifiIs5GHz || this.connectedSignal*(-1) < hold5GHz) && !bestSignalIs5GHz) {
						if (signal < this.connectedSignal*(1 - (float)this.signalPercent/100) && signal < bestSignal) {
							bestSignal = signal;
							bestSsid = ssid;
							bestSignalIs5GHz = false; //signal is not 5GHz
						}
					}
				}
			} else {
				// Plain rule: the candidate must beat both the margin (under 63 for a connected 70
				// at 10 percent) and the best so far.
				if (signal < this.connectedSignal*(1 - (float)this.signalPercent/100) && signal < bestSignal) {
					bestSignal = signal;
					bestSsid = ssid;
				}
			}
		}
	}

	/**
	 * Works like getBestSignalFromSSID, but skips only the connected access point, so other access
	 * points with the connected SSID compete too, and it also records bestBssid. It has no
	 * separate rule for a missing connected signal.
	 */
	private void getBestSignalFromBSSID() {
		int signal;
		log.append("BSSID/scanresult: " + scanResult.size() + "\n");
		float min5GHz = Helper.getdBFromSignalPercent(min5GHzPercent);
		float hold5GHz = Helper.getdBFromSignalPercent(cancel5GHzPercent);
		for (int k = 0; k < scanResult.size(); k++) {
			ScanResult sr = scanResult.get(k);
			if (sr == null) continue;
			String ssid = null;
			if (sr.SSID != null) { 
				ssid = sr.SSID.replace("\"", "");
			}
			String bssid = sr.BSSID;
			if (ssid == null || bssid == null) continue;
			if (bssid.equals(connectedBssid)) continue; //already have this ssid
			if (!isConfiguredNetwork(ssid)) continue;
			if (useOnlyOwnWifis && !Helper.isOwnWifi(configuredWifis, ssid)) continue;

			signal = sr.level*(-1);
			
			//prefer 5GHz only if this wifi itself (sr.SSID) is a 5GHz wifi
			log.append("found: " + sr.SSID + " (" + bssid + "): " + sr.level*(-1));
			boolean candidateIs5GHzAboveMin = false;
			if (this.prefer5GHz && sr.frequency > 5000) {
				if (this.prefer5GHzMode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_min))) {      		
					if (sr.level >= min5GHz) {
						//accept higher signal, as only to be taken if we come from a 2.4Ghz wifi => the only case where we want the 5Ghz wifi as new wifi...
						log.append(" 5GHz, Signal better Min (" + min5GHz + ")");
						candidateIs5GHzAboveMin = true;
					}
				} else if (this.prefer5GHzPercent > 0) {
					signal = (int) (signal * ((100 - this.prefer5GHzPercent) / 100.0F));
					log.append(" (5GHz => " + signal + ")");
				}
			}
			if (isSsidInList(excludedWifisString, ssid)) {
				log.append(" | EXCLUDED, SKIPPING!\n");
				continue;
			}
			log.append("\n");
			
			if (sr.level*(-1) < rawBestSignal) rawBestSignal = sr.level*(-1);
			
			// "min" mode: a 5GHz wifi above the minimum signal is preferred
			if (this.prefer5GHz && prefer5GHzMode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_min)) && min5GHzPercent > 0) {       	    		
				if (candidateIs5GHzAboveMin) {
					if (!connectedWifiIs5GHz) {
						if (!bestSignalIs5GHz || signal < bestSignal) { //if on 2.4 Ghz wifi => accept this 5GHz before comparing with signal as a signal without 5GHz is not comparable
							bestSignal = signal;
							bestBssid = bssid;
							bestSsid = ssid;
							bestSignalIs5GHz = true;
							log.append("connected to 2.4GHz => forcing 5GHz connection\n");        						 
						}
					} else if (signal < connectedSignal*(1 - (float)signalPercent/100)) {
						if (!bestSignalIs5GHz || signal < bestSignal) {
							bestSignal = signal;
							bestBssid = bssid;
							bestSsid = ssid;
							bestSignalIs5GHz = true;
						}
					}
				} else {
					//accept this wifi only if no held 5GHz connection and no 5GHz best wifi exist
					if ((!connectedWifiIs5GHz || connectedSignal*(-1) < hold5GHz) && !bestSignalIs5GHz) {
						if (signal < connectedSignal*(1 - (float)signalPercent/100) && signal < bestSignal) {
							bestSignal = signal;
							bestBssid = bssid;
							bestSsid = ssid;
							bestSignalIs5GHz = false; //signal is not 5GHz
						}
					}
				}
			} else {
				if (signal < connectedSignal*(1 - (float)signalPercent/100) && signal < bestSignal) {
					bestSignal = signal;
					bestBssid = bssid;
					bestSsid = ssid;
				}
			}
		}
	}
	
	/**
	 * Returns the network id of the first saved configuration whose quote-stripped SSID equals
	 * bestSsid, or -1 when none matches.
	 */
	private int getNetIdFromSSID() {
		int newNetId = -1;
		for (int i = 0; i < configuredWifis.size(); i++) {
			WifiConfiguration wificonfig = configuredWifis.get(i);
			String s = wificonfig.SSID;
			if (s != null) {
				s = s.replace("\"", "");
				if (s.equals(bestSsid)) { 
					newNetId = wificonfig.networkId;
					break;
				}
			}
		}
		return newNetId;
	}
	
	/**
	 * Counts consecutive scans without a usable known network in the noWifisAvailable preference;
	 * count only feeds the log line. Once the limit is reached with stopScannoWifis enabled,
	 * periodic checking stops and all saved networks are enabled again.
	 */
	private void stopScanNoKnownWifis(Context context, int count) {
		int noWifisTimes = Helper.getPref(context, "noWifisAvailable", 0) + 1; 
		Helper.writeDebug("WifiReceiver: " + count + " near WiFis, noWifisNearTimes=" + noWifisTimes);
		Helper.savePref(context, "noWifisAvailable", noWifisTimes);
		boolean stopScan = Helper.getPref(context, "stopScannoWifis", false);
		// The count is at least 1 after the increment, so with NO_WIFIS_NEAR_LIMIT at 1 the
		// periodic scan stops on the first call whenever stopScannoWifis is set.
		if (stopScan && noWifisTimes >= Helper.NO_WIFIS_NEAR_LIMIT) {
			WifiService.stopCheckSignal();
			Helper.writeDebug("WifiReceiver: stopping periodic scan (no known WiFis in vicinity - limit reached)");
			Helper.enableAllConfiguredWifis(context);
		}
	}
	
	/**
	 * Builds a "<__>"-separated string of saved SSIDs, and then reports whether any scanned,
	 * non-excluded SSID appears in it. With useOnlyOwnWifis, only configurations whose text
	 * contains this app's package name go into the string.
	 */
	private boolean knownWifisNear(Context context) {
	    StringBuilder sb = new StringBuilder();
		String ssidc;
		String packageName = MyApp.getAppCtx().getApplicationContext().getPackageName();
		boolean found = false;
		
		for (int i = 0; i < configuredWifis.size(); i++) {
			WifiConfiguration wificonfig = configuredWifis.get(i);
			String s = wificonfig.SSID;
			if (s != null) {
				boolean add = true; 
				if (useOnlyOwnWifis) {add = wificonfig.toString().contains(packageName); }
				if (add) {
					// there is one known wifi configured
					ssidc = s.replace("\"", "") + "<__>";
					sb.append(ssidc);
				}
			}
		}
		// From here on, the name configuredWifis refers to this local string and not to the field
		// list.
		String configuredWifis = sb.toString();
		if (configuredWifis == null) configuredWifis = new String();

		for (int k = 0; k < scanResult.size(); k++) { 
			ScanResult sr = scanResult.get(k);
			if (sr == null) continue;
			String ssid = null;
			if (sr.SSID != null) { 
				ssid = sr.SSID.replace("\"", "");
			}
			if (isSsidInList(excludedWifisString, ssid)) continue;
			if (ssid != null && isSsidInList(configuredWifis, ssid)) {
				found = true;
			}			
		}
		
		return found;		
	}
	/**
	 * Wraps both the list and the name in "<__>" so only whole entries match. For list
	 * "Home<__>Office<__>" and ssid "Office", "<__>Office<__>" is found in
	 * "<__>Home<__>Office<__><__>", while "Off" would not be.
	 */
	private boolean isSsidInList(String list, String ssid) {
		String q = "<__>";
		String s = q + list + q;
		String m = q + ssid + q;
		return (s.trim().length() > 0 && m.trim().length() > 0 && s.contains(m));  
	}
	
	/**
	 * Returns true only after it has dropped Wi-Fi for mobile data. The preference must be on,
	 * mobile data enabled, and the best raw Wi-Fi level under the switchToMobileWifiPercent
	 * threshold. With avoidPoorMobile, which defaults to true, the hand-over is refused for a 2G
	 * or below-minimum mobile signal.
	 */
	private boolean switchToMobile(WifiManager wifiObj, int rawBestSignal) {
		boolean switchToMobile = Helper.getPref(MyApp.getAppCtx(),"switchToMobile", false);
		boolean isMobileDataEnabled = Helper.isMobileDataEnabled();
		if (switchToMobile && isMobileDataEnabled) {
			float cancelDb = Helper.getdBFromSignalPercent(Helper.getPref(MyApp.getAppCtx(),"switchToMobileWifiPercent", Helper.DEFAULT_SWITCH_TO_MOBILE_WIFI_PERCENT));
			boolean mobilesignalOk = true;
			boolean result = false;
			String msg = "SwitchToMobile: WiFi signal=" + rawBestSignal;
			if (rawBestSignal*(-1) < cancelDb) {
				boolean avoidPoorMobile = Helper.getPref(MyApp.getAppCtx(), "avoidPoorMobile", true);
				if (avoidPoorMobile) {
					MobileSignal mobile = Helper.getMobileSignalStrength();
					if (mobile.sigType != null && !mobile.sigType.equals("unknown")) {
						// Any exception from these lookups is caught and leaves mobilesignalOk
						// true, so the switch still goes ahead.
						try {
							String gen = MobileSignal.generation.get(mobile.sigType);
							if (gen.equals("2G") || mobile.dbm < MobileSignal.minSignal.get(mobile.sigType)) {
								mobilesignalOk = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						msg += ", MOBILE SIGNAL TYPE UNKNOWN!";
					}
					msg += ", mobilesignalOK=" + mobilesignalOk + " (" + mobile.dbm + ")";
				}
				if (mobilesignalOk) {
					wifiObj.disableNetwork(currentNetId); //disable the current network (needed when in sleep mode)
					wifiObj.disconnect();
					Helper.switchedToMobileManually = true; 
					result = true;
				} 
			}
			Helper.writeDebug(msg + "\n=> Switching To Mobile=" + result);
			return result;
		}
		if (switchToMobile && !isMobileDataEnabled) {
			Helper.writeDebug("SwitchToMobile: Mobile Data disabled, staying with WiFi");
		}
		return false;
	}

	/**
	 * Returns whether to leave mobile data for Wi-Fi. Leaving is the default, and it is always
	 * chosen when mobile data is disabled. It is refused only when switchToMobile is on and the
	 * best raw Wi-Fi level is under the cancelMobileWifiPercent threshold, a separate setting from
	 * the one switchToMobile reads.
	 */
	private boolean leaveMobile(int rawBestSignal) {
		boolean leaveMobile = true;
		boolean isMobileDataEnabled = Helper.isMobileDataEnabled();
		if (!isMobileDataEnabled) {
			Helper.writeDebug("LeaveMobile: Mobile Data disabled, leaving mobile");
			return leaveMobile;
		}
		if (Helper.getPref(MyApp.getAppCtx(),"switchToMobile", false)) {
			float cancelDb = Helper.getdBFromSignalPercent(Helper.getPref(MyApp.getAppCtx(),"cancelMobileWifiPercent", Helper.DEFAULT_CANCEL_MOBILE_WIFI_PERCENT));
			if (rawBestSignal*(-1) < cancelDb) { 
				leaveMobile = false; 
			}
			Helper.writeDebug("LeaveMobile: WiFi signal=" + rawBestSignal + " (" + cancelDb + ") => leaveMobile=" + leaveMobile);
		}
		return leaveMobile;
	}
	
}
