/*
 * Plain holder for one scanned network's identifiers, signal level and frequency.
 */
package com.garbenia.strongestwifi;

public class WifiListItem {
    public String SSID;
    public String BSSID;
    public int networkID;
    public int dBLevel;
    public int frequency;
}
