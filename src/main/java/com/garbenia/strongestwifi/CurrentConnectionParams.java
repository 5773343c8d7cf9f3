/*
 * Snapshot of the current wifi connection, filled by read(). name ends up as a wifi-disabled text,
 * a not-connected text or the bare SSID; BSSID becomes the stored alias when one exists, and IP is
 * null until an address is assigned. On an early return, read() sets only name, so the other
 * fields keep their earlier values. getApIpAddr separately formats the DHCP server address using
 * convert2Bytes.
 */
package com.garbenia.strongestwifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CurrentConnectionParams {

	public String name, SSID, BSSID, IP;
    public int ip_int;
    public String BSSID_SHORT;

	public CurrentConnectionParams()
	{
        name = null;
        SSID = null;
		BSSID = null;
        BSSID_SHORT = null;
		IP = null;
        ip_int = 0;
	}

	public void read(Context c)
	{
		// This default stands when wifi is off or the manager is missing.
		name = c.getString(R.string.wifi_disabled);

        WifiManager manager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	if ((manager == null) || (!manager.isWifiEnabled()))
    		return;

    	WifiInfo info = manager.getConnectionInfo();
    	if (info == null) {
            name = c.getString(R.string.not_connected);
            return;
        }

        if (info.getSSID() == null) {
            name = c.getString(R.string.not_connected);
            return;
        }

        SSID = info.getSSID().replace("\"", "");
        name = SSID;

        // An SSID containing "unknown", or one starting with "0x", counts as not connected.
        if (SSID.contains("unknown") || name.startsWith("0x")) {
            name = c.getString(R.string.not_connected);
            return;
        }

		if (info.getBSSID() != null) {
			BSSID = info.getBSSID().replace("\"", "");
            if ((BSSID != null) && (BSSID.length() >= 13)) {
                // Takes everything from index 12 and drops the colons, e.g. aa:bb:cc:dd:ee:ff
                // gives eeff.
                BSSID_SHORT = BSSID.substring(12);
                BSSID_SHORT = BSSID_SHORT.replace(":", "");
            }
			if (BSSID != null) {
				if (BSSID.equals("00:00:00:00:00:00") || BSSID.equals("000000000000")) {
					Helper.writeDebug("BSSID: " + BSSID);
					name = c.getString(R.string.not_connected);
                    BSSID = null;
				}
				else {
                    // Once an alias is found, BSSID holds the alias text instead of the hardware
                    // address; BSSID_SHORT was already taken from the raw value.
                    String bssidAlias = Helper.getPref(MyApp.getAppCtx(), BSSID, null);
                    if (bssidAlias!=null)
                        BSSID = bssidAlias;
                }
			}
		}

        ip_int = info.getIpAddress();
		// formatIpAddress reads the int with its low byte first; ip_int keeps the raw value.
		IP = Formatter.formatIpAddress(ip_int);
		// A zero address means none is assigned yet.
		if (ip_int == 0)
			IP = null;
	}

    public static String getApIpAddr(Context c) {
        WifiManager manager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = manager.getDhcpInfo();
        byte[] ipAddressByte = convert2Bytes(dhcpInfo.serverAddress);

        try {
            InetAddress myaddr = InetAddress.getByAddress(ipAddressByte);
            return myaddr.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Splits the int with the low byte first, matching Android's storage order, e.g. 0x04030201
     * gives bytes 1,2,3,4, which is 1.2.3.4.
     */
    private static byte[] convert2Bytes(int hostAddress) {
        byte[] addressBytes = { (byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24)) };
        return addressBytes;
    }
}
