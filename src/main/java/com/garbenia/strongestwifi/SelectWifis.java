/*
 * Shows each saved Wi-Fi network as a checkbox and returns the ticked ones to the calling
 * activity. The incoming selection arrives in the "wifis" extra as SSIDs joined by "<__>". The
 * "mode" extra sets the title and whether the own-Wi-Fi filter applies. Both values survive
 * recreation through the saved instance state. Save returns the new joined string with RESULT_OK;
 * Cancel finishes without setting a result.
 */
package com.garbenia.strongestwifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectWifis extends Activity {
	private List<WifiConfiguration> knownApList;	  // Collects all known wifi's from Android's supplicant list
	/**
	 * sortedSsids and apCbs share indices: checkbox i is labelled sortedSsids.get(i), and
	 * createResultString and checkSelectedWifis both rely on that.
	 */
	private ArrayList<String> sortedSsids;
	private ArrayList<CheckBox> apCbs;	// Collects all visible checkboxes
	private LinearLayout	 apListLl;			// Layout for checkbox items
	private String excludedWifisString = "";
	private String mode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.select_wifis);
        
        Bundle extras;
        
        // Saved state wins over the extras, so ticks changed before a rotation are kept.
        if (savedInstanceState != null) { // On onCreate restart
        	excludedWifisString = savedInstanceState.getString("wifis");
        	mode = savedInstanceState.getString("mode");
        } else { 
	        extras = getIntent().getExtras();
	        if(extras != null) {
	        	excludedWifisString = extras.getString("wifis");
	        	mode = extras.getString("mode");
	    	}
        }
        if(mode != null) {
        	if(mode.equals("exclude"))
        		setTitle(getString(R.string.excluded_window_title));
        	else if(mode.equals("sleep"))
        		setTitle(getString(R.string.sleep_window_title));
        }
        apListLl = (LinearLayout) findViewById(R.id.apListLl);
        apCbs = new ArrayList<CheckBox>();
        getKnownWifiList();
        // This must run after getKnownWifiList, which creates the checkboxes it ticks.
        if(excludedWifisString != null && excludedWifisString.length() > 0)
        	checkSelectedWifis();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  // Stores the current ticks, not the string the activity was started with.
	  savedInstanceState.putString("wifis", createResultString());
	  savedInstanceState.putString("mode", mode);
	}

		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        menu.removeItem(R.id.menu_about);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.menu_cancel:
    		     finish();
    			 return true;
        case R.id.menu_save:
			     // The result intent carries no action or data, only the "wifis" extra.
			     Intent intent = new Intent((String) null, (Uri) null);
				 intent.putExtra("wifis", createResultString());
				 setResult(RESULT_OK, intent);
				 finish();
				 return true;
		}
		return super.onOptionsItemSelected(item);
    }
    
    private void getKnownWifiList() {
	    WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    
	    // With Wi-Fi off or no saved list, no checkboxes are made and sortedSsids stays null, so
	    // saving returns an empty string.
	    if(wifiMgr == null || !wifiMgr.isWifiEnabled())
	    	return;
	
		knownApList = wifiMgr.getConfiguredNetworks();

		if(knownApList == null)
			return;
		
		sortedSsids = new ArrayList<String>();
		
		String Ssid;
		boolean useOnlyOwnWifis = Helper.getPref(this,  "useOnlyOwnWifis", false);
		for (int i = 0; i < knownApList.size(); i++) {
			Ssid = knownApList.get(i).SSID;
			if(Ssid != null) {
				Ssid = Ssid.replace("\"", "");
				// When useOnlyOwnWifis is set, only networks that Helper.isOwnWifi accepts are
				// listed, except in sleep mode, which lists all of them.
				if(!useOnlyOwnWifis || Helper.isOwnWifi(knownApList, Ssid) || mode.equals("sleep"))
					sortedSsids.add(Ssid);
			}
		}
		if(sortedSsids == null)
			return;
		// Sorting ignores case, so "alpha" comes before "Beta".
		Collections.sort(sortedSsids, String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < sortedSsids.size(); i++) {
			CheckBox cb = new CheckBox(this);
			Ssid = sortedSsids.get(i);
			if(Ssid == null) continue;
			cb.setText(Ssid);
			apCbs.add(cb);
			apListLl.addView(cb);
		}
    }
    
    private String createResultString() {
    	StringBuilder sb = new StringBuilder();
    	
    	String concat = "";
    	if(sortedSsids != null)
	    	for (int i = 0; i < sortedSsids.size(); i++) {
				if(apCbs.get(i).isChecked()) {
					sb.append(concat);
					sb.append(sortedSsids.get(i).replace("\"", ""));
					concat = "<__>";
				}
			}
    	return sb.toString();
    }
    
    private void checkSelectedWifis() {
    	// For example, "Home<__>Office" becomes "<__>Home<__>Office<__>", so searching for
    	// "<__>Home<__>" cannot match a network named "MyHome".
    	excludedWifisString = "<__>" + excludedWifisString + "<__>"; // To detect start and end of string easily
    	if(sortedSsids != null)
    		for (int i = 0; i < sortedSsids.size(); i++) {
    			String ssid = "<__>" + sortedSsids.get(i).replace("\"", "") + "<__>";
    			if(excludedWifisString.contains(ssid))
    				apCbs.get(i).setChecked(true);
			}
    }
}
