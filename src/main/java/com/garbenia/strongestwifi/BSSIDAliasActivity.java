/*
 * Lets the user attach a text alias to individual access points (BSSIDs) of the wifi networks
 * configured on the device. onCreate and the scan button call scanWifi, which hides the list,
 * registers wifiReceiver and starts a scan. The receiver unregisters itself, keeps only results
 * whose SSID matches a configured network (and, with the "useOnlyOwnWifis" preference, an own
 * wifi), and fills nearWifis and listItems in the same order. Tapping a row stores its index in
 * selectedResult and opens nameDialog, whose OK button saves the alias with saveAlias and relabels
 * that row through getAPName.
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
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class BSSIDAliasActivity extends Activity
{
    // get a reference to the WifiManager and register a BroadcastReceiver to get Wifi scan results
    private WifiManager wifiManager;
    /**
     * nearWifis and listItems stay index-aligned: row N of the list shows nearWifis[N], and
     * selectedResult relies on that.
     */
    private ArrayList<ScanResult> nearWifis = new ArrayList<>();
    private ArrayList<String> listItems = new ArrayList<>();
    private ArrayAdapter adapter;
    private Button buttonScan;
    private ListView listView;
    /**
     * Index of the tapped row in both nearWifis and listItems; stays -1 until the first tap, and
     * nameDialog and its OK handler read it.
     */
    private int selectedResult = -1;
    /**
     * Tracks whether wifiReceiver is registered, so onPause only unregisters when needed and
     * onResume can tell that a pending scan was cut off.
     */
    private boolean receiverRegistered = false;
    private List<ScanResult> results;
    /**
     * Refreshed in onCreate and again on every scan result; isConfiguredNetwork searches it.
     */
    private List<WifiConfiguration> configuredWifis;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bssid_alias);

        ActionBar ab = getActionBar();
        if (ab!=null)
            ab.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.alias_title));

        // The header text follows the same "useOnlyOwnWifis" flag that the receiver uses to filter
        // results.
        String headerText = getString(Helper.getPref(this, "useOnlyOwnWifis", false) ?
                                        R.string.alias_listview_header_own : R.string.alias_listview_header_std);
        headerText += "\n"+getString(R.string.alias_taptoedit);

        TextView txHeader = findViewById(R.id.alias_listview_header);
        txHeader.setText(headerText);

        buttonScan = findViewById(R.id.aliasScanBtn);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanWifi();
            }
        });

        listView = findViewById(R.id.aliasWifiList);
        // Stays disabled until results arrive, so no tap can index into nearWifis while it is
        // still empty.
        listView.setEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // position is a valid nearWifis index because both lists are filled in the same
                // order.
                selectedResult = position;
                nameDialog();
            }
        });

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        configuredWifis = wifiManager.getConfiguredNetworks();
        // Turns wifi on before the first scan if it is off.
        if (!wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);
        // The adapter wraps listItems itself, so edits to that list appear after
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listItems);
        listView.setAdapter(adapter);
        scanWifi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Finishes on the home (up) arrow enabled in onCreate; true is returned for every item.
        if (item.getItemId() == android.R.id.home)
            this.finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Help's onResume and onPause set this flag the same way: true while in front, false when
        // paused.
        Helper.mainActivityInBackground = true;
        // A scan still pending at the last pause lost its receiver there, so it starts again.
        if (!receiverRegistered && listView.getVisibility() == View.INVISIBLE)
            scanWifi();
    }

    @Override
    public void onPause() {
        super.onPause();
        Helper.mainActivityInBackground = false;
        if (receiverRegistered) {
            try {
                unregisterReceiver(wifiReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiverRegistered = false;
        }
        Helper.setNotification(this, false);
        Helper.updateWidget(this);
    }

    private void scanWifi()
    {
        // The INVISIBLE state marks a pending scan; the receiver makes the list visible again, and
        // onResume checks for it.
        listView.setVisibility(View.INVISIBLE);
        listView.setEnabled(false);
        listItems.clear();
        // Registering before startScan means a broadcast arriving right after the scan request is
        // not missed.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        receiverRegistered = true;
        wifiManager.startScan();
        Toast.makeText(this, getString(R.string.alias_scanning), Toast.LENGTH_SHORT).show();
    }

    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {

            results = wifiManager.getScanResults();
            nearWifis.clear();
            boolean ownWifiOnly = Helper.getPref(c, "useOnlyOwnWifis", false);

            configuredWifis=wifiManager.getConfiguredNetworks();
            listItems.clear();
            // One-shot: each scanWifi call gets one batch of results, then the flag is cleared.
            unregisterReceiver(this);
            receiverRegistered = false;
            for (ScanResult scanResult : results) {
                // A result is kept only if it has a BSSID, its SSID matches a configured network,
                // and, when ownWifiOnly is set, Helper.isOwnWifi accepts it; one configured
                // network seen through two access points gives two rows.
                if ((scanResult.BSSID != null)  &&
                        (isConfiguredNetwork(scanResult.SSID)) &&
                        (!ownWifiOnly || Helper.isOwnWifi(configuredWifis, scanResult.SSID)))
                    nearWifis.add(scanResult);
            }
            // Labels are built in a second pass over nearWifis, keeping row N aligned with
            // nearWifis[N].
            for (ScanResult scanResult : nearWifis) {
                String SSID = scanResult.SSID;
                String BSSID = scanResult.BSSID;
                listItems.add(getAPName(SSID, BSSID));
            }
            adapter.notifyDataSetChanged();
            listView.setEnabled(true);
            listView.setVisibility(View.VISIBLE);
        }
    };

    void nameDialog() {
        // Any alias already stored under this BSSID is preloaded into the edit field.
        String alias = Helper.getPref(this, nearWifis.get(selectedResult).BSSID, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(nearWifis.get(selectedResult).SSID + "\nBSSID: " + nearWifis.get(selectedResult).BSSID);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(this);
        input.setHint(R.string.alias_edit_placeholder);
        if (alias != null)
            input.setText(alias);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // LayoutParams margins are in pixels: 20 left and right, 30 on top.
        lp.setMargins(20, 30, 20, 0);
        container.addView(input, lp);
        builder.setView(container);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Whatever text is entered is saved; an empty field removes the alias in
                // saveAlias, and only the tapped row's label is rebuilt.
                String value = input.getText().toString();
                saveAlias(nearWifis.get(selectedResult).BSSID, value);
                listItems.set(selectedResult, getAPName(nearWifis.get(selectedResult).SSID, nearWifis.get(selectedResult).BSSID));
                adapter.notifyDataSetChanged();
            }
        });
        adapter.notifyDataSetChanged();
        // Cancel has no listener: the dialog closes and nothing is saved.
        builder.setNegativeButton(getString(R.string.addwifi_cancel), null);
        builder.show();
    }

    /**
     * Configured SSIDs carry surrounding quotes, so all quotes are stripped before comparing with
     * the bare scan SSID, e.g. "\"Home\"" becomes Home; the search stops at the first match.
     */
    private boolean isConfiguredNetwork(String ssid)
    {
        boolean result = false;
        for(int i = 0; i < configuredWifis.size(); i++) {
            String configuredSSID = configuredWifis.get(i).SSID;
            if((configuredSSID!=null) && (configuredSSID.replace("\"","").equals(ssid))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * null is ignored; non-empty text is stored under the BSSID key in "wifi.prefs" and empty text
     * removes that key; commit writes before returning.
     */
    private void saveAlias(String BSSID, String alias) {
        if (alias == null)
            return;
        SharedPreferences.Editor prefEditor = getSharedPreferences("wifi.prefs", MODE_PRIVATE).edit();
        if (alias.length() > 0)
            prefEditor.putString(BSSID, alias);
        else
            prefEditor.remove(BSSID);
        prefEditor.commit();
    }

    /**
     * Builds a two-line label: SSID, then either "alias (BSSID)" when an alias is stored or
     * "BSSID: " followed by the BSSID.
     */
    private String getAPName(String SSID, String BSSID) {
        String AP = null;
        String alias = Helper.getPref(this, BSSID, null);
        if (alias != null)
            AP = SSID + "\n" + alias + " (" + BSSID + ")";
        else
            AP = SSID + "\nBSSID: " + BSSID;
        return AP;
    }
}
