/*
 * Lets the user pick a nearby Wi-Fi network that is not yet saved and add it to the system's saved
 * network list. scanWifi hides the list, registers wifiReceiver for scan-result broadcasts and
 * starts a scan. The receiver unregisters itself, moves unsaved networks with distinct SSIDs into
 * unknownWifis and refills listItems for the adapter. Tapping an item sets selectedResult and
 * classifies the network's security from its capabilities string. It then refuses EAP, adds an
 * open network at once, or asks for a password first. Three seconds after addNetwork the list is
 * scanned again, so a network that was added is filtered out.
 */
package com.garbenia.strongestwifi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan for available Wifi's and provide connection setup dialog to
 * add them to the supplicant.
 *
 */
public class PickWifi extends Activity {
    private WifiManager wifiManager;
    /**
     * Replaced with the full result list on each scan broadcast.
     */
    private List<ScanResult> results; // Scanned Wifi networks
    private int size = 0;
    /**
     * unknownWifis and listItems are filled in the same order, so a list position is a valid index
     * into unknownWifis. listedSsids holds SSIDs already listed.
     */
    private ArrayList<ScanResult> unknownWifis = new ArrayList<ScanResult>();
    private ArrayList<String> listItems = new ArrayList<String>();
    private ArrayList<String> listedSsids = new ArrayList<String>();
    /**
     * Index into unknownWifis of the tapped item, -1 until the first tap; getSecurity, addNetwork
     * and showPWDialog all read it.
     */
    private int selectedResult = -1;
    private ArrayAdapter adapter;
    private ListView listView;
    private Button buttonScan, buttonHelp;
    /**
     * Tracks whether wifiReceiver is registered, so onPause unregisters only when needed and
     * onResume knows whether to start a new scan.
     */
    private boolean receiverRegistered = false;

    /**
     * Reread on every scan result, so isConfiguredNetwork also sees networks added since the
     * activity started.
     */
    private List<WifiConfiguration> configuredWifis; // Wifi networks which are already in android's supplicant list
    
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
        	results = wifiManager.getScanResults();
        	unknownWifis.clear();
            configuredWifis = wifiManager.getConfiguredNetworks(); // Get list of registered networks from android's supplicant list
            listItems.clear();
            listedSsids.clear();
        	// Unregistering here makes each registration serve a single scan result; scanWifi
        	// registers again for the next scan.
        	unregisterReceiver(this);
        	receiverRegistered = false;
        	
        	// Exclude previously added known wifis from scan results
        	for (ScanResult scanResult : results) {
        		// An SSID seen from several access points or bands is listed once. The first
        		// result with that SSID is kept, so its capabilities and frequency decide the
        		// security type and the 5 GHz suffix.
        		if(!isConfiguredNetwork(scanResult.SSID) && !listedSsids.contains(scanResult.SSID)) {
        			unknownWifis.add(scanResult);
        			listedSsids.add(scanResult.SSID);
        		}
			}
        	
        	// Get Wifi SSIDs for display purpose
        	for (ScanResult scanResult : unknownWifis) {
        		String ssid = scanResult.SSID;
	        	// Frequencies are in MHz: a result at 5180 gets the suffix, one at 2437 does not.
	        	if(scanResult.frequency >= 5000) // If 5GHz append an appropriate message
	        		ssid += " (5 GHz)";
        		listItems.add(ssid);
			}
            // The adapter is backed by listItems, so the new entries show after this call.
            adapter.notifyDataSetChanged();
           	listView.setEnabled(true);
          	listView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_wifi);
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the activity has no action bar, hence the check.
        if(actionBar != null)
        	actionBar.setDisplayHomeAsUpEnabled(true); // Show back arrow
        setTitle(getString(R.string.addwifi_title));
        buttonScan = (Button) findViewById(R.id.scanBtn);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	scanWifi();
            }
        });
        
        buttonHelp = (Button) findViewById(R.id.helpBtn);
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(PickWifi.this, Help.class);
            	intent.putExtra("helpContent","wifiscan");
        		startActivity(intent);
            }
        });
        
        listView = (ListView) findViewById(R.id.wifiList);
        listView.setEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	selectedResult = position;
            	String security = getSecurity();
            	// EAP networks cannot be added here and only show a message; open networks skip
            	// the password dialog.
            	if(security.equals("EAP")) {
            		showMessageDialog(PickWifi.this, getString(R.string.addwifi_eapnotsupported), false);
            	}
            	else if(security.equals("NONE"))
            		addNetwork(security, null);
            	else
            		showPWDialog(security);
            	}
        });

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        configuredWifis = wifiManager.getConfiguredNetworks();
        // Scanning needs Wi-Fi, so it is switched on before the first scan.
        if (!wifiManager.isWifiEnabled()) { // If wifi is disabled, enable it
            wifiManager.setWifiEnabled(true);
		}
        // The adapter wraps listItems itself, so refilling that list and calling
        // notifyDataSetChanged is enough to update the view.
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, listItems);
        listView.setAdapter(adapter);
        scanWifi();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int item_id = item.getItemId();
		if (item_id == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so no further menu handling runs.
		return true;
	}

    @Override
    public void onResume() {
      super.onResume();
	  Helper.mainActivityInBackground = true;
	  // A scan still pending at the last pause lost its receiver there, so it starts again.
	  if (!receiverRegistered && listView.getVisibility() == View.INVISIBLE)
		  scanWifi();
    }
    
    @Override
    public void onPause() {
      super.onPause();
      Helper.mainActivityInBackground = false;
      if(receiverRegistered) {
    	  // unregisterReceiver throws when the receiver is not registered; the exception is
    	  // printed and the flag is cleared either way.
    	  try	{	unregisterReceiver(wifiReceiver);} catch(Exception e) {e.printStackTrace();} 
    	  receiverRegistered = false;
      }
    }

    // Scan for available Wifis
    private void scanWifi() {
        // The list stays hidden and disabled until results arrive, so no tap can reach an entry
        // while unknownWifis is being rebuilt.
        listView.setVisibility(View.INVISIBLE);
        listView.setEnabled(false);
        listItems.clear();
        // The receiver is registered before startScan, so the result broadcast cannot arrive
        // before anything listens for it.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        receiverRegistered = true;
        wifiManager.startScan();
        Toast.makeText(this, getString(R.string.addwifi_scanning),Toast.LENGTH_SHORT).show();
    }

    // Read security settings from capabilities of selected un-configured Wifi
    private String getSecurity() {
        // Checks run in the order WEP, EAP, WPA: a capabilities string such as [WPA2-EAP-CCMP] is
        // classed EAP, [WPA2-PSK-CCMP] is WPA, and one containing none of the three is NONE. The
        // starting value is always overwritten.
        String result = "WPA";

        // selectedResult must already hold a valid index, set by a list tap.
        String capabilities = unknownWifis.get(selectedResult).capabilities.toLowerCase();
        if (capabilities.contains("wep"))
            result = "WEP";
        else if (capabilities.contains("eap"))
            result = "EAP";
        else if (capabilities.contains("wpa"))
            result = "WPA";
        else
            result = "NONE";

        return result;
    }

    // Add wifi network to android's supplicant list
    private void addNetwork(String type, String PW) {
    	listView.setEnabled(false);
    	listView.setVisibility(View.INVISIBLE);
        WifiConfiguration wifiConfig = new WifiConfiguration();
        String capabilities = unknownWifis.get(selectedResult).capabilities.toLowerCase();
        // Saved networks store the SSID in double quotes, which isConfiguredNetwork strips when it
        // compares.
        wifiConfig.SSID = "\"" + unknownWifis.get(selectedResult).SSID + "\"";
        wifiConfig.priority = 1;
        wifiConfig.status = WifiConfiguration.Status.ENABLED;

        if (!type.equals("NONE")) {
            // Secured networks allow both TKIP and CCMP group ciphers and both the RSN and WPA
            // protocols, so WPA and WPA2 access points fit the same configuration.
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            // The WEP group ciphers are added only when the scanned capabilities name them.
            if (capabilities.contains("wep40")) {
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            }
            if (capabilities.contains("wep104")) {
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            }

            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            if (type.equals("WPA")) {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // The quotes mark the key as a text passphrase: typing abc stores "abc" including
                // the quote characters.
                wifiConfig.preSharedKey = '\"' + PW + '\"';
            } else if (type.equals("WEP")) {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                // The WEP key goes in slot 0 as quoted text, and that slot is used for sending.
                wifiConfig.wepKeys[0] = '\"' + PW + '\"';
                wifiConfig.wepTxKeyIndex = 0;
            }
        } else {
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        // addNetwork returns the new network id, or -1 on failure.
        if (wifiManager.addNetwork(wifiConfig) > -1)
            Toast.makeText(PickWifi.this, getString(R.string.addwifi_success), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(PickWifi.this, getString(R.string.addwifi_failed), Toast.LENGTH_SHORT).show();
        
        final Handler handler = new Handler();
	    // The Handler is created on the UI thread, so the rescan runs there after three seconds.
	    // That rescan also rereads configuredWifis.
	    handler.postDelayed(new Runnable() {
	      @Override
	      public void run() {
	    	  scanWifi();
	      }
	    }, 3000);
    }

    // Show a dialog to enter the security settings
    void showPWDialog(final String type) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(unknownWifis.get(selectedResult).SSID + "\n" + getString(R.string.addwifi_enterpw));
        LinearLayout vi = new LinearLayout(PickWifi.this);
        vi.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(PickWifi.this);
        CheckBox check = new CheckBox(this);
        check.setText(getString(R.string.addwifi_showpw));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows the password in plain text; unchecked masks it again. The field
                // starts masked.
                if (b)
                    input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        input.setTransformationMethod(PasswordTransformationMethod.getInstance());

        LinearLayout.LayoutParams layouParamsET =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixel values, not density-independent units.
        layouParamsET.setMargins(20, 30, 20, 0);
        LinearLayout.LayoutParams layouParamsCB =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layouParamsCB.setMargins(20, 30, 10, 30);
        vi.addView(input, layouParamsET);
        vi.addView(check, layouParamsCB);
        alertDialog.setView(vi);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String password = input.getText().toString();
                        addNetwork(type, password);
                    }
                });
        // Cancel only closes the dialog; nothing is added and the list stays as it is.
        alertDialog.setNegativeButton(getString(R.string.addwifi_cancel), null);
        alertDialog.show();
    }

    // Check if a Wifi SSID is contained in Android's supplicant list
    private boolean isConfiguredNetwork(String SSID) {
    	boolean result = false;
		// configuredWifis must not be null here. Scan results carry SSIDs without quotes, hence
		// the replace before comparing; saved entries with a null SSID are skipped and the loop
		// stops at the first match.
		for (int i = 0; i < configuredWifis.size(); i++) {
			String wifiSsid = configuredWifis.get(i).SSID;
			if(wifiSsid != null)
			{
				wifiSsid = wifiSsid.replace("\"", "");
				if(wifiSsid.equals(SSID)) {
					result = true;
					break;
				}
			}
		}
    	return result;
    }
    
    /**
     * With finish true, pressing OK closes the activity; cancelling the dialog does nothing either
     * way.
     */
    public void showMessageDialog(Context context, String message, final boolean finish) {
	    new AlertDialog.Builder(context)
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(finish)
					finish();
			}})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		})
		.show();
	}
}
