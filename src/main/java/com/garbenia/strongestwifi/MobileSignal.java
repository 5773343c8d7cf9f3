/*
 * Holds one mobile signal reading (dbm and sigType, 0 and UNKNOWN by default) plus two static
 * tables keyed by the type constants: minSignal gives a dBm threshold per type and generation a
 * label. LTE, 5G and unknown share -115 while the other types use -105; unknown is labelled "3G".
 */
package com.garbenia.strongestwifi;

import java.util.HashMap;
import java.util.Map;

public class MobileSignal
{
    public static final String UNKNOWN = "unknown";
    public static final String LTE = "lte";
    public static final String G5 = "5g";
    public static final String GSM = "gsm";
    public static final String WCDMA = "wcdma";
    public static final String CDMA = "cdma";
    public static final String TDSCDMA = "tdscdma";

	public int dbm;
    public String sigType;

    public static Map<String, Integer> minSignal = new HashMap<>();
    static {
        minSignal.put(WCDMA, -105);
        minSignal.put(CDMA, -105);
        minSignal.put(GSM, -105);
        minSignal.put(TDSCDMA, -105);
        minSignal.put(LTE, -115);
        minSignal.put(G5, -115);
        minSignal.put(UNKNOWN, -115);
    }

	public MobileSignal()
	{
		dbm = 0;
        sigType = UNKNOWN;
	}

    public static Map<String, String> generation = new HashMap<>();
    static {
        generation.put(WCDMA, "3G");
        generation.put(CDMA, "3G");
        generation.put(TDSCDMA, "3G");
        generation.put(GSM, "2G");
        generation.put(LTE, "4G");
        generation.put(G5, "5G");
        generation.put(UNKNOWN, "3G");
    }
}
