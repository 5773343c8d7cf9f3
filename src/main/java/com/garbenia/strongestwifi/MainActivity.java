/*
 * Drives the app's settings screen: it loads the stored preferences into the widgets, keeps
 * related widgets consistent while the user edits, and writes everything back to the "wifi.prefs"
 * store on save. loadPrefs runs only on a fresh start and fills the fields, onCreate copies the
 * fields into the views, and savePrefs reads the views back into the fields before committing
 * them. The service switch starts or stops WifiService at once and checks the outcome after a
 * delay on a main-thread Handler. onResume refreshes the own-networks list, runs the location
 * permission flow and the expiry check. saveAndExit checks the input, saves, then starts or stops
 * the service, asking for storage permission first when debug logging is on.
 */
package com.garbenia.strongestwifi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Holds every setting as a field so that loadPrefs, the view setup in onCreate and savePrefs share
 * one copy; the widgets are the source of truth between load and save.
 */
public class MainActivity extends Activity {

    /**
     * Set by loadPrefs when it has already scheduled a delayed switch-state check on first run, so
     * the next onResume skips its own immediate check; onResume clears it again.
     */
    private boolean serviceStateChecked = false;
    private boolean serviceEnabled = true;
    /**
     * Defaults come from Helper constants and are replaced by loadPrefs when the activity starts
     * without saved state.
     */
    private int signalPercent = Helper.SIGNAL_PERCENT;
    /**
     * A string key from keepConnectionActivity_values, or the "none" preference value when the
     * option is turned off; onCreate sets the default value before loading.
     */
    private String keepConnectionActivity = "";
    private int screenOnInterval = Helper.SCREEN_ON_INTERVAL;
    private int sleepScreenOnInterval = Helper.SLEEP_SCREEN_ON_INTERVAL;
    private int sleepStartHour = Helper.SLEEP_START_HOUR;
    private int sleepEndHour = Helper.SLEEP_END_HOUR;
    private boolean sleepModeEnabled = false;
    private boolean sleepTimeEnabled = true;
    private boolean showMacNB = false;
    private boolean showAnim = true;
    private boolean stopScanNoWifis = false;
    private boolean prefer5Ghz = false;
    /**
     * Holds either the min or the add mode string from resources; onCreate treats any value other
     * than the min string as add mode.
     */
    private String prefer5GHzMode = Helper.DEFAULT_PREFER_5GHZ_MODE;
    private int prefer5GhzPercent = Helper.DEFAULT_PREFER_5GHZ_PERCENT;
    private int prefer5GhzMinPercent = Helper.DEFAULT_PREFER_5GHZ_MIN_PERCENT;
    private int prefer5GhzCancelPercent = Helper.DEFAULT_PREFER_5GHZ_CANCEL_PERCENT;
    private int noScanSignalLevel = Helper.DEFAULT_NO_SCAN_SIGNAL_LEVEL;
    private boolean debugLog = false;
    private boolean useOnlyOwnWifis = false;
    private boolean switchToMobile = false;
    private boolean avoidPoorMobile = true;
    private int switchToMobileWiFiPercent = Helper.DEFAULT_SWITCH_TO_MOBILE_WIFI_PERCENT;
    private int cancelMobileWiFiPercent = Helper.DEFAULT_CANCEL_MOBILE_WIFI_PERCENT;


    //set once a permission request has been started from the explanation dialog
    private static boolean locationPermissionAlreadyRequested = false;

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell which list the
     * picker returned.
     */
    private static final int EXCLUDED_WIFIS_PICKER_ID = 11;
    private static final int SLEEP_WIFIS_PICKER_ID = 12;
    /**
     * Wait before checking WifiService.isRunning after a start, so the service has time to come up
     * before the switch and layout are updated.
     */
    private static final int SERVICE_STATE_CHECK_DELAY_MS = 2000;

    /**
     * The excluded and sleep lists are stored as a single string; formatListString turns its
     * "<__>" separators into commas only for display.
     */
    String ownWifisString = new String();
    String excludedWifisString = new String();
    String sleepWifisString = new String();

    /**
     * ownWifisString is rebuilt from the system's configured networks on each onResume, and
     * saveAndExit refuses to save with own-only mode when it is empty.
     */
    TextView ownWifisTv;
    TextView excludeTv;
    TextView sleepTv;
    TextView readHelpTv;
    TextView connectHelpTv;
    TextView searchHelpTv;
    TextView ownWifisHelpTv;
    TextView signalCheckIntervalTv;
    TextView editAliasTv;

    /**
     * Spinner positions map one to one onto the integer or string arrays named in savePrefs;
     * changing an array's order changes which stored value a position means.
     */
    private Spinner signalPercentSpinner, prefer5GHzSpinner, prefer5GHzMinSpinner, prefer5GHzCancelSpinner, keepConnectionActivitySpinner, screenOnIntervalSpinner, sleepScreenOnIntervalSpinner, sleepStartHourSpinner, sleepEndHoursSpinner, noScanSignalLevelSpinner, switchToMobileWifiPercentSpinner, cancelMobileWifiPercentSpinner;
    private CheckBox showMacNbCheckBox, showAnimCheckBox, useOnlyOwnWifisCheckBox, stopScanNoWifisCheckBox, prefer5GHzCheckBox, keepConnectionActivityCheckBox, enableSleepmodeCheckBox, enableSleeptimeCheckBox, debugLogCheckBox, switchToMobileCheckBox, avoidPoorMobileCheckBox;
    private Switch onOffSwitch;
    private LinearLayout sleepmodeLl, sleepTimeLl, prefer5GHzLl, prefer5GHzMinLl, prefer5GHzCancelLl, prefer5GHzAddLl, switchToMobileLl;

    /**
     * Request codes passed through checkPermission to onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_REQUEST_LOCATION = 112;
    private static final int MY_PERMISSION_REQUEST_STORAGE = 113;


    /**
     * Sets up the views, restores state, copies the fields into the widgets and only then attaches
     * listeners, so the initial setChecked calls do not start or stop the service or toggle
     * visibility twice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs Helper's preference conversions before any preference is read below.
        Helper.prefsConversions();


        //--------------------------------------------

        keepConnectionActivity = getString(R.string.prefvalue_activity_default);
        // Spinners, checkboxes and layouts are cached in fields because the listeners, savePrefs
        // and the position helpers all read them later.
        final Button saveButton = (Button)findViewById(R.id.saveBtn);
        signalPercentSpinner = (Spinner)findViewById(R.id.signalPercentSp);
        prefer5GHzSpinner = (Spinner)findViewById(R.id.prefer5GHzPercentSp);
        prefer5GHzMinSpinner = (Spinner)findViewById(R.id.prefer5GHzMinPercentSp);
        prefer5GHzCancelSpinner = (Spinner)findViewById(R.id.prefer5GHzCancelPercentSp);
        keepConnectionActivitySpinner = (Spinner)findViewById(R.id.keepConnectionActivitySp);
        screenOnIntervalSpinner = (Spinner)findViewById(R.id.intervalScreenOnSp);
        sleepScreenOnIntervalSpinner = (Spinner)findViewById(R.id.intervalSleepScreenOnSp);
        sleepStartHourSpinner = (Spinner)findViewById(R.id.sleepModeBeginSp);
        sleepEndHoursSpinner = (Spinner)findViewById(R.id.sleepModeEndSp);
        noScanSignalLevelSpinner = (Spinner)findViewById(R.id.noScanSignalLevelSp);
        switchToMobileWifiPercentSpinner = (Spinner)findViewById(R.id.switchToMobileWifiPercentSp);
        cancelMobileWifiPercentSpinner = (Spinner)findViewById(R.id.cancelMobileWifiPercentSp);

        enableSleepmodeCheckBox = (CheckBox)findViewById(R.id.sleepModeCb);
        enableSleeptimeCheckBox = (CheckBox)findViewById(R.id.sleepTimeCb);
        keepConnectionActivityCheckBox = (CheckBox)findViewById(R.id.keepConnectionActivityCb);
        showMacNbCheckBox = (CheckBox)findViewById(R.id.showMacNbCb);
        showAnimCheckBox = (CheckBox)findViewById(R.id.showAnimCb);
        useOnlyOwnWifisCheckBox = (CheckBox)findViewById(R.id.useOnlyOwnWifisCb);
        stopScanNoWifisCheckBox = (CheckBox)findViewById(R.id.stopScanNoWifisCb);
        prefer5GHzCheckBox = (CheckBox)findViewById(R.id.prefer5GHzCb);
        debugLogCheckBox = (CheckBox)findViewById(R.id.debugLogCb);
        switchToMobileCheckBox = (CheckBox)findViewById(R.id.switchToMobileCb);
        avoidPoorMobileCheckBox = (CheckBox)findViewById(R.id.avoidPoorMobileCb);

        onOffSwitch = (Switch)findViewById(R.id.onOffSw);

        sleepmodeLl = (LinearLayout)findViewById(R.id.sleepModeLl);
        sleepTimeLl = (LinearLayout)findViewById(R.id.sleepTimeLl);
        prefer5GHzLl = (LinearLayout)findViewById(R.id.prefer5GHzLl);
        prefer5GHzMinLl = (LinearLayout)findViewById(R.id.prefer5GHzMinLl);
        prefer5GHzCancelLl = (LinearLayout)findViewById(R.id.prefer5GHzCancelLl);
        prefer5GHzAddLl = (LinearLayout)findViewById(R.id.prefer5GHzAddLl);
        switchToMobileLl = (LinearLayout)findViewById(R.id.switchToMobileLl);
        final RadioGroup prefer5GHzModeRg = (RadioGroup)findViewById(R.id.prefer5GHzModeRg);
        final RadioButton prefer5GHzMinModeRb = (RadioButton)findViewById(R.id.prefer5GHzModeMinRb);
        final RadioButton prefer5GHzAddModeRb = (RadioButton)findViewById(R.id.prefer5GHzModeAddRb);
        ownWifisTv = (TextView)findViewById(R.id.ownWifisTv);
        ownWifisHelpTv = (TextView)findViewById(R.id.ownWifisHelpTv);
        readHelpTv = (TextView)findViewById(R.id.readHelpTv);
        connectHelpTv = (TextView)findViewById(R.id.connectHelpTv);
        searchHelpTv = (TextView)findViewById(R.id.scanHelpTv);
        excludeTv = (TextView)findViewById(R.id.excludeWifisTv);
        sleepTv = (TextView)findViewById(R.id.sleepWifisTv);
        signalCheckIntervalTv = (TextView)findViewById(R.id.signalCheckIntervalTv);
        editAliasTv = (TextView)findViewById(R.id.editAliasTv);
        // The alias link is underlined through HTML so it reads as a link.
        editAliasTv.setText(Html.fromHtml("<u>" + getString(R.string.other_edit_alias) + "</u>"));


        // After a configuration change only the two picker lists are restored from the bundle; the
        // other fields keep their initial defaults and loadPrefs is skipped, so the widgets show
        // the values their defaults imply.
        if (savedInstanceState != null) {
            excludedWifisString = savedInstanceState.getString("excludedWifis");
            sleepWifisString = savedInstanceState.getString("sleepWifis");
        } else {
            //load settings from prefs
            loadPrefs();
        }

        //adjust TextViews
        setListTV(excludeTv, excludedWifisString);
        // Both list views get the formatted list plus an "add" link, or only the link when the
        // list is empty.
        setListTV(sleepTv, sleepWifisString);

        //----------------------------------------------
        //apply pickers, checkboxes  states
        onOffSwitch.setChecked(serviceEnabled);
        // Each checkbox mirrors its field; the layouts it controls are shown or hidden in the same
        // step so the screen matches before any listener exists.
        if (debugLog) {
            debugLogCheckBox.setChecked(true);
        } else {
            debugLogCheckBox.setChecked(false);
        }

        if (sleepModeEnabled) {
            sleepmodeLl.setVisibility(View.VISIBLE);
            enableSleepmodeCheckBox.setChecked(true);
        } else {
            sleepmodeLl.setVisibility(View.GONE);
            enableSleepmodeCheckBox.setChecked(false);
        }

        if (sleepTimeEnabled) {
            sleepTimeLl.setVisibility(View.VISIBLE);
            enableSleeptimeCheckBox.setChecked(true);
        } else {
            sleepTimeLl.setVisibility(View.GONE);
            enableSleeptimeCheckBox.setChecked(false);
        }

        if (useOnlyOwnWifis) {
            useOnlyOwnWifisCheckBox.setChecked(true);
            ownWifisTv.setVisibility(View.VISIBLE);
        } else {
            useOnlyOwnWifisCheckBox.setChecked(false);
            ownWifisTv.setVisibility(View.GONE);
        }

        if (showMacNB) {
            showMacNbCheckBox.setChecked(true);
        } else {
            showMacNbCheckBox.setChecked(false);
        }

        if (showAnim) {
            showAnimCheckBox.setChecked(true);
        } else {
            showAnimCheckBox.setChecked(false);
        }

        if (stopScanNoWifis) {
            stopScanNoWifisCheckBox.setChecked(true);
        } else {
            stopScanNoWifisCheckBox.setChecked(false);
        }

        //----------------------------
        if (prefer5Ghz) {
            // The 5 GHz options layout is visible only while the option is enabled.
            prefer5GHzCheckBox.setChecked(true);
            prefer5GHzLl.setVisibility(View.VISIBLE);
        } else {
            prefer5GHzCheckBox.setChecked(false);
            prefer5GHzLl.setVisibility(View.GONE);
        }

        //---------------------------------
        if (prefer5GHzMode.equals(getString(R.string.prefvalue_prefer5GHzMode_min))) {
            prefer5GHzMinModeRb.setChecked(true);
            prefer5GHzMinLl.setVisibility(View.VISIBLE);
            prefer5GHzCancelLl.setVisibility(View.VISIBLE);
            prefer5GHzAddLl.setVisibility(View.GONE);
        } else {
            // Any mode string other than the min value, including an unknown one, selects add mode
            // and its layout.
            prefer5GHzAddModeRb.setChecked(true);
            prefer5GHzMinLl.setVisibility(View.GONE);
            prefer5GHzCancelLl.setVisibility(View.GONE);
            prefer5GHzAddLl.setVisibility(View.VISIBLE);
        }

        //----------------------------
        if (switchToMobile) {
            switchToMobileCheckBox.setChecked(true);
            switchToMobileLl.setVisibility(View.VISIBLE);
        } else {
            switchToMobileCheckBox.setChecked(false);
            switchToMobileLl.setVisibility(View.GONE);
        }

        if (avoidPoorMobile) {
            avoidPoorMobileCheckBox.setChecked(true);
        } else {
            avoidPoorMobileCheckBox.setChecked(false);
        }

        //----------------------------

        if (keepConnectionActivity.equals(getString(R.string.prefvalue_activity_none))) {
            // The "none" value means keeping the connection is off, so the checkbox is cleared and
            // the activity choice is hidden; savePrefs writes "none" back when the box is
            // unchecked.
            keepConnectionActivityCheckBox.setChecked(false);
            keepConnectionActivitySpinner.setVisibility(View.GONE);
        } else {
            keepConnectionActivityCheckBox.setChecked(true);
            keepConnectionActivitySpinner.setVisibility(View.VISIBLE);
        }

        //----------------------------
        //SPINNERS
        signalPercentSpinner.setSelection(getSelectedPos(R.array.signalPercent_values, signalPercent));
        // Each spinner is positioned by searching its values array for the stored value; a value
        // missing from the array lands on position 0.
        prefer5GHzSpinner.setSelection(getSelectedPos(R.array.prefer5GHz_values, prefer5GhzPercent));
        prefer5GHzMinSpinner.setSelection(getSelectedPos(R.array.prefer5GHz_minlevel_values, prefer5GhzMinPercent));
        prefer5GHzCancelSpinner.setSelection(getSelectedPos(R.array.prefer5GHz_cancellevel_values, prefer5GhzCancelPercent));
        keepConnectionActivitySpinner.setSelection(getSelectedPos(R.array.keepConnectionActivity_values, keepConnectionActivity));
        screenOnIntervalSpinner.setSelection(getSelectedPos(R.array.intervalScreenOn_values, screenOnInterval));
        sleepScreenOnIntervalSpinner.setSelection(getSelectedPos(R.array.intervalScreenOn_values, sleepScreenOnInterval));
        sleepStartHourSpinner.setSelection(getSelectedPos(R.array.sleepModeHour_values, sleepStartHour));
        sleepEndHoursSpinner.setSelection(getSelectedPos(R.array.sleepModeHour_values, sleepEndHour));
        noScanSignalLevelSpinner.setSelection(getSelectedPos(R.array.strongSignalLevel_values, noScanSignalLevel));
        switchToMobileWifiPercentSpinner.setSelection(getSelectedPos(R.array.switchToMobileWifiPercent_values, switchToMobileWiFiPercent));
        cancelMobileWifiPercentSpinner.setSelection(getSelectedPos(R.array.cancelMobileWifiPercent_values, cancelMobileWiFiPercent));

        // Keeps start and end hour different: when they match, the end spinner moves one position
        // forward, wrapping from the last to the first entry, which in turn fires the end listener
        // with values that no longer match.
        sleepStartHourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the same array savePrefs uses, so the field holds the real hour for this
                // position.
                int[] prefVal = getResources().getIntArray(R.array.sleepModeHour_values);
                sleepStartHour = prefVal[position];

                if (sleepStartHour == sleepEndHour) {
                    int endHourPos = sleepEndHoursSpinner.getSelectedItemPosition();
                    endHourPos++;
                    // Wrap example: with 24 entries and the end at position 23, the increment
                    // gives 24, which is reset to 0.
                    if (endHourPos >= prefVal.length) endHourPos = 0;
                    sleepEndHoursSpinner.setSelection(endHourPos, true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Mirror of the start listener: when the hours collide the start spinner moves one
        // position back, wrapping from position 0 to the last entry.
        sleepEndHoursSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int[] prefVal = getResources().getIntArray(R.array.sleepModeHour_values);
                sleepEndHour = prefVal[position];

                // The end field was just updated, while sleepStartHour still holds what the start
                // listener last stored, so the comparison uses both current choices.
                if (sleepStartHour == sleepEndHour) {
                    int beginHourPos = sleepStartHourSpinner.getSelectedItemPosition();
                    beginHourPos--;
                    if (beginHourPos < 0) beginHourPos = prefVal.length - 1;
                    sleepStartHourSpinner.setSelection(beginHourPos, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Only the help text below the interval spinner changes here; the chosen interval itself
        // is read in savePrefs.
        screenOnIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {    //SCREEN ON
                    signalCheckIntervalTv.setText(R.string.signal_check_interval_text1);
                    signalCheckIntervalTv.setVisibility(View.VISIBLE);
                }
                else if (position == getResources().getIntArray(R.array.intervalScreenOn_values).length - 1) {   //ONLY ACTIVE NETWORK WiFi STATE CHANGES
                    signalCheckIntervalTv.setVisibility(View.GONE);
                } else {
                    signalCheckIntervalTv.setVisibility(View.VISIBLE);
                    signalCheckIntervalTv.setText(R.string.signal_check_interval_text2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Keeps the cancel spinner at or below the min spinner's position whenever the min level
        // changes, lowering it when needed.
        prefer5GHzMinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // get5GHzCancelSpPos returns the smaller of the two positions, e.g. cancel 5 and
                // new min 3 gives 3, cancel 2 and min 3 gives 2.
                int cancelSpPos = get5GHzCancelSpPos(prefer5GHzCancelSpinner.getSelectedItemPosition(), position);
                prefer5GHzCancelSpinner.setSelection(cancelSpPos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Clamps the user's own cancel choice against the min spinner; setting the same position
        // again does not fire another selection event, so this settles after one step.
        prefer5GHzCancelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int cancelSpPos = get5GHzCancelSpPos(position, prefer5GHzMinSpinner.getSelectedItemPosition());
                prefer5GHzCancelSpinner.setSelection(cancelSpPos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Both mobile-switch spinners run the same check, so changing either one keeps the cancel
        // percentage at least as high as the switch percentage.
        switchToMobileWifiPercentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // See getCancelMobileSpPos: it returns the current cancel position unless the
                // switch percentage exceeds the cancel percentage.
                int spPos = getCancelMobileSpPos();
                cancelMobileWifiPercentSpinner.setSelection(spPos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Re-applies the same rule when the user lowers the cancel value below the switch value,
        // moving the cancel spinner back up.
        cancelMobileWifiPercentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int spPos = getCancelMobileSpPos();
                cancelMobileWifiPercentSpinner.setSelection(spPos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });



        //-----------------------------------------------------------
        //CHECKBOXES
        useOnlyOwnWifisCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ownWifisTv.setVisibility(View.VISIBLE);
                }
                else {
                    ownWifisTv.setVisibility(View.GONE);
                }
            }
        });

        // The visibility listeners only toggle layouts; the checked states are read from the
        // checkboxes in savePrefs.
        enableSleepmodeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sleepmodeLl.setVisibility(View.VISIBLE);
                }
                else {
                    sleepmodeLl.setVisibility(View.GONE);
                }
            }
        });

        keepConnectionActivityCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    keepConnectionActivitySpinner.setVisibility(View.VISIBLE);
                }
                else {
                    keepConnectionActivitySpinner.setVisibility(View.GONE);
                }
            }
        });

        enableSleeptimeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sleepTimeLl.setVisibility(View.VISIBLE);
                }
                else {
                    sleepTimeLl.setVisibility(View.GONE);
                }
            }
        });

        prefer5GHzCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefer5GHzLl.setVisibility(View.VISIBLE);
                }
                else {
                    prefer5GHzLl.setVisibility(View.GONE);
                }
            }
        });

        //----------------------------
        //RADIO GROUPS
        prefer5GHzModeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Stores the mode at once in the field, since savePrefs reads prefer5GHzMode rather
            // than the radio group, and swaps the min/cancel layouts against the add layout.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.prefer5GHzModeMinRb) {
                    prefer5GHzMode = getString(R.string.prefvalue_prefer5GHzMode_min);
                    prefer5GHzMinLl.setVisibility(View.VISIBLE);
                    prefer5GHzCancelLl.setVisibility(View.VISIBLE);
                    prefer5GHzAddLl.setVisibility(View.GONE);
                }
                else if (checkedId == R.id.prefer5GHzModeAddRb) {
                    prefer5GHzMode = getString(R.string.prefvalue_prefer5GHzMode_add);
                    prefer5GHzAddLl.setVisibility(View.VISIBLE);
                    prefer5GHzMinLl.setVisibility(View.GONE);
                    prefer5GHzCancelLl.setVisibility(View.GONE);
                }
            }
        });

        //--------------------------
        switchToMobileCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switchToMobileLl.setVisibility(View.VISIBLE);
                }
                else {
                    switchToMobileLl.setVisibility(View.GONE);
                }
            }
        });



        //start or stop the service when the switch changes
        onOffSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            // setServiceState compares the switch with WifiService.isRunning and does nothing when
            // they already agree, so the setChecked calls made by the service-state code do not
            // loop.
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                setServiceState();
            }
        });


        //SAVE BUTTON
        saveButton.setOnClickListener(new View.OnClickListener() {
            // Same save path as the menu's save item.
            public void onClick(View v) {
                saveAndExit();
            }
        });


        //OWN WIFIS
        ownWifisTv.setOnClickListener(new View.OnClickListener() {
            // Opens the own-networks screen; the list shown here is refreshed in onResume when the
            // user returns.
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, PickWifi.class);
                MainActivity.this.startActivity(myIntent);
            }
        });

        //HELP
        readHelpTv.setOnClickListener(new View.OnClickListener() {
            // Each help link opens the same help screen, and the optional "helpSection" extra
            // selects the section.
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, Help.class);
                myIntent.putExtra("helpContent", "help");
                MainActivity.this.startActivity(myIntent);
            }
        });

        connectHelpTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, Help.class);
                myIntent.putExtra("helpContent", "help");
                myIntent.putExtra("helpSection", "switch_settings");
                MainActivity.this.startActivity(myIntent);
            }
        });

        searchHelpTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, Help.class);
                myIntent.putExtra("helpContent", "help");
                myIntent.putExtra("helpSection", "scan_settings");
                MainActivity.this.startActivity(myIntent);
            }
        });

        ownWifisHelpTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, Help.class);
                myIntent.putExtra("helpContent", "help");
                myIntent.putExtra("helpSection", "ownwifis");
                MainActivity.this.startActivity(myIntent);
            }
        });


        //EDIT BSSID ALIAS
        editAliasTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, BSSIDAliasActivity.class);
                MainActivity.this.startActivity(myIntent);
            }
        });


        //WiFi Picker onClick Listeners
        excludeTv.setOnClickListener(new View.OnClickListener() {

            // The picker receives the current list and a mode string, and its result is handled in
            // onActivityResult.
            public void onClick(View v) {

                final WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                boolean wifiEnabled = wManager.isWifiEnabled();

                // The picker is opened only while Wi-Fi is on; otherwise a toast explains why
                // nothing happened.
                if (wifiEnabled) {
                    Intent intent = new Intent(MainActivity.this, SelectWifis.class);
                    intent.putExtra("wifis", excludedWifisString);
                    intent.putExtra("mode", "exclude");
                    startActivityForResult(intent, EXCLUDED_WIFIS_PICKER_ID);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.error_wifi_disabled), Toast.LENGTH_LONG).show();
                }
            }
        });

        sleepTv.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                final WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                boolean wifiEnabled = wManager.isWifiEnabled();

                if (wifiEnabled) {
                    Intent intent = new Intent(MainActivity.this, SelectWifis.class);
                    intent.putExtra("wifis", sleepWifisString);
                    intent.putExtra("mode", "sleep");
                    startActivityForResult(intent, SLEEP_WIFIS_PICKER_ID);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.error_wifi_disabled), Toast.LENGTH_LONG).show();
                }
            }
        });



        // On the first start after an install or update, shows help on a fresh install (stored
        // appVersion 0) or the About screen after an update, then records the current version so
        // this runs once per version.
        if (Helper.newVersion(this)) {
            // Setting this flag makes onResume skip the location permission prompt while the help
            // or about screen is on top.
            Helper.mainActivityInBackground = true;
            Intent myIntent = null;
            if (Helper.getPref(this, "appVersion", 0) == 0) {
                myIntent = new Intent(MainActivity.this, Help.class);
                myIntent.putExtra("helpContent", "help");
            } else {
                myIntent = new Intent(MainActivity.this, About.class);
            }

            MainActivity.this.startActivity(myIntent);

            Helper.savePref(this, "appVersion", Helper.getAppVersion(this));
        }
    }

    /**
     * Only the two picker lists are saved, because their chosen values exist nowhere else but in
     * these strings until savePrefs runs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("excludedWifis", excludedWifisString);
        outState.putString("sleepWifis", sleepWifisString);
    }

    /**
     * Refreshes the service switch, the own-networks list, the location permission prompt and the
     * licence expiry state each time the screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The immediate check (1 ms delay) is skipped when loadPrefs already scheduled a delayed
        // one after starting the service on first run.
        if (!this.serviceStateChecked) {
            setServiceSwitchState(false);   //FALSE: no delay
        }
        // Cleared so every later resume performs its own check.
        this.serviceStateChecked = false;


        // May be null when the Wi-Fi manager or its configured list is unavailable; setListTV and
        // saveAndExit both handle null.
        ownWifisString = getOwnWifis();
        setListTV(ownWifisTv, ownWifisString);

        if (!Helper.mainActivityInBackground) {
            // Skipped once right after the permission request, because the system dialog pauses
            // and resumes this activity and would otherwise trigger a second explanation dialog.
            if (!MainActivity.locationPermissionAlreadyRequested) {
                // With permission present, the location check runs instead and the device-specific
                // message only follows when location is on.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    checkPermission(MainActivity.MY_PERMISSION_REQUEST_LOCATION);
                } else {
                    if (checkLocationEnabled()) {
                        showSamsungAndroid10Message();
                    }
                }
            }
        }
        // Reset on each resume so the prompt is offered again the next time the screen comes back.
        MainActivity.locationPermissionAlreadyRequested = false;

        // Expiry is recalculated and its alarm set on each resume before the check below.
        Helper.saveExpirationMs(this);
        Helper.setExpiredAlarm(this, true);
        // On expiry the sleep alarm is cancelled, the service is marked disabled, stopped, and a
        // blocking dialog is shown that closes the screen.
        if (Helper.hasExpired(this)) {
            Helper.cancelSleepAlarm(this);
            Helper.savePref(this, "serviceEnabled", false);
            WifiService.stopCheckSignal();
            stopService(new Intent(this, WifiService.class));
            expiredDialog();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Cancel closes without saving; save uses saveAndExit and passes on whether it finished; other
     * ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        int id = item.getItemId();

        if (id == R.id.menu_cancel) {
            finish();
            return true;
        }
        // Returns false when validation in saveAndExit fails and the warning dialog is shown
        // instead.
        if (id == R.id.menu_save) {
            return saveAndExit();
        }
        if (id == R.id.menu_help) {
            Intent myIntent = new Intent(MainActivity.this, Help.class);
            myIntent.putExtra("helpContent", "help");
            MainActivity.this.startActivity(myIntent);
            return true;
        }
        if (id == R.id.menu_about) {
            Intent myIntent = new Intent(MainActivity.this, About.class);
            MainActivity.this.startActivity(myIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * A result other than RESULT_OK leaves the list unchanged, so backing out of the picker keeps
     * the previous selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case EXCLUDED_WIFIS_PICKER_ID:
                if (resultCode == Activity.RESULT_OK) {
                    // Replaces the list string that onSaveInstanceState and savePrefs write out.
                    excludedWifisString = data.getStringExtra("wifis");
                    setListTV(excludeTv, excludedWifisString);
                }
                break;
            case SLEEP_WIFIS_PICKER_ID:
                if (resultCode == Activity.RESULT_OK) {
                    sleepWifisString = data.getStringExtra("wifis");
                    setListTV(sleepTv, sleepWifisString);
                }
                break;
        }
    }


    //---------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles both request codes issued through checkPermission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSION_REQUEST_LOCATION:
                // An empty result array is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkLocationEnabled()) {
                        showSamsungAndroid10Message();
                    }
                }  else {
                    // The denial dialog does not close the screen, so the user can keep editing.
                    showMessageDialog(this, getString(R.string.permission_location_denied_dialog_message), false);
                }
                break;
            // Storage is requested only from saveAndExit with debug logging on, after the
            // preferences are already committed.
            case MY_PERMISSION_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted: finishes the same start steps saveAndExit would have done, then
                    // closes the screen.
                    Helper.startWifiService(this, true);
                    MyApp.setServiceCheckAlarm();
                    if (!isLocationEnabled()) {
                        Helper.writeDebug("LOCATION SERVICE DISABLED!");
                    }
                    Toast.makeText(this, getString(R.string.toast_running), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // Denied: debug logging is switched off in the stored preferences, the service
                    // still starts, and the dialog closes the screen when confirmed.
                    Helper.savePref(this, "debugLog", false);
                    Helper.startWifiService(this, true);
                    MyApp.setServiceCheckAlarm();
                    showMessageDialog(this, getString(R.string.permission_storage_denied_dialog_message), true);
                }

                break;
        }

    }

    /**
     * Shows an explanation dialog and asks the system for the permission only after the user
     * presses OK; unknown codes fall back to the location permission and message.
     */
    public void checkPermission(int request_code) {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        String message = getString(R.string.permission_location_dialog_message);

        if (request_code == MainActivity.MY_PERMISSION_REQUEST_LOCATION) {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
            message = getString(R.string.permission_location_dialog_message);
        } else if (request_code == MainActivity.MY_PERMISSION_REQUEST_STORAGE) {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            message = getString(R.string.permission_storage_dialog_message);
        }

        // Copied into a final local so the anonymous listener can use it.
        final String requestedPermission = permission;
        showMessageOK(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set for either permission, so the next onResume skips the location
                        // prompt once.
                        MainActivity.locationPermissionAlreadyRequested = true;

                        // Runtime requests exist only from API 23 on; below that the OK button
                        // only closes the dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{requestedPermission}, request_code);
                        }
                    }
                });
    }

    /**
     * A one-button dialog with no listener of its own besides the supplied OK action.
     */
    private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * When finish is true the OK button closes this activity; cancelling the dialog with back does
     * nothing, so the screen stays open in that case.
     */
    public void showMessageDialog(Context ctx, String message, final boolean finish) {

        AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
        ab.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (finish) MainActivity.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                }).show();
    }


    // ---------------------------------------------
    private void loadPrefs() {
        // Before reading the values, applies first-run and migration steps that write to the same
        // preferences file.
        SharedPreferences sharedPrefs = getSharedPreferences("wifi.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        // No stored service flag means first run: the service is started and the switch is set
        // from the real service state after the long delay.
        if (!sharedPrefs.contains("serviceEnabled")) {
            Helper.startWifiService(this, false);
            setServiceSwitchState(true);    //TRUE: use delay
            this.serviceStateChecked = true;
        }

        // Migration from the older boolean: a stored prefer5Ghz of true becomes add mode, false or
        // missing becomes min mode, and the result is committed so this runs once.
        if (!sharedPrefs.contains("prefer5GhzMode")) {
            boolean prefer5GHz = sharedPrefs.getBoolean("prefer5Ghz", false);

            if (prefer5GHz) {
                prefer5GHzMode = getString(R.string.prefvalue_prefer5GHzMode_add);
            } else {
                prefer5GHzMode = getString(R.string.prefvalue_prefer5GHzMode_min);
            }

            prefsEditor.putString("prefer5GhzMode", prefer5GHzMode);
            prefsEditor.commit();
        }

        // Stored intervals between 1 and 29 are raised to 30, e.g. 15 becomes 30; 0 and values of
        // 30 or more are kept. This local shadows the field, which is read again below after the
        // commit.
        int screenOnInterval = sharedPrefs.getInt("screenOnInterval", Helper.SCREEN_ON_INTERVAL);
        if (screenOnInterval > 0 && screenOnInterval < 30) {
            prefsEditor.putInt("screenOnInterval", 30);
            prefsEditor.commit();
        }


        SharedPreferences mySharedPreferences = getSharedPreferences("wifi.prefs", Activity.MODE_PRIVATE);

        // Each value falls back to the same default as its field initializer when the key is
        // missing.
        serviceEnabled = mySharedPreferences.getBoolean("serviceEnabled", true);
        useOnlyOwnWifis = mySharedPreferences.getBoolean("useOnlyOwnWifis", false);
        signalPercent = mySharedPreferences.getInt("signalPercent", Helper.SIGNAL_PERCENT);
        keepConnectionActivity = mySharedPreferences.getString("keepConnectionActivity", getString(R.string.prefvalue_activity_default));
        this.screenOnInterval = mySharedPreferences.getInt("screenOnInterval", Helper.SCREEN_ON_INTERVAL);
        sleepScreenOnInterval = mySharedPreferences.getInt("sleepScreenOnInterval", Helper.SLEEP_SCREEN_ON_INTERVAL);
        sleepStartHour = mySharedPreferences.getInt("sleepStartHour", Helper.SLEEP_START_HOUR);
        sleepEndHour = mySharedPreferences.getInt("sleepEndHour", Helper.SLEEP_END_HOUR);
        sleepModeEnabled = mySharedPreferences.getBoolean("sleepModeEnabled", false);
        sleepTimeEnabled = mySharedPreferences.getBoolean("sleepTimeEnabled", true);
        excludedWifisString = mySharedPreferences.getString("excludedWifis", "");
        sleepWifisString = mySharedPreferences.getString("sleepWifis", "");
        showMacNB = mySharedPreferences.getBoolean("showMacInNotificationBar", false);
        showAnim = mySharedPreferences.getBoolean("showAnimation", true);
        stopScanNoWifis = mySharedPreferences.getBoolean("stopScannoWifis", false);
        debugLog = mySharedPreferences.getBoolean("debugLog", false);
        prefer5Ghz = mySharedPreferences.getBoolean("prefer5Ghz", false);
        prefer5GHzMode = mySharedPreferences.getString("prefer5GhzMode", Helper.DEFAULT_PREFER_5GHZ_MODE);
        prefer5GhzMinPercent = mySharedPreferences.getInt("prefer5GhzMinPercent", Helper.DEFAULT_PREFER_5GHZ_MIN_PERCENT);
        prefer5GhzPercent = mySharedPreferences.getInt("prefer5GhzPercent", Helper.DEFAULT_PREFER_5GHZ_PERCENT);
        noScanSignalLevel = mySharedPreferences.getInt("noScanSignalLevel", Helper.DEFAULT_NO_SCAN_SIGNAL_LEVEL);
        switchToMobile = mySharedPreferences.getBoolean("switchToMobile", false);
        avoidPoorMobile = mySharedPreferences.getBoolean("avoidPoorMobile", true);
        switchToMobileWiFiPercent = mySharedPreferences.getInt("switchToMobileWifiPercent", Helper.DEFAULT_SWITCH_TO_MOBILE_WIFI_PERCENT);
        cancelMobileWiFiPercent = mySharedPreferences.getInt("cancelMobileWifiPercent", Helper.DEFAULT_CANCEL_MOBILE_WIFI_PERCENT);

        // The cancel level is read only when it was stored; otherwise it is derived so it lines up
        // with the min level.
        if (mySharedPreferences.contains("prefer5GhzCancelPercent")) {
            prefer5GhzCancelPercent = mySharedPreferences.getInt("prefer5GhzCancelPercent", Helper.DEFAULT_PREFER_5GHZ_CANCEL_PERCENT);
        } else {
            //no stored cancel level: derive it from the min level
            int minPercentSpPos = getSelectedPos(R.array.prefer5GHz_minlevel_values, prefer5GhzMinPercent);
            int cancelPercentSpPos = get5GHzCancelSpPos(-1, minPercentSpPos);   //resolves to the min level position

            // The position found for the min array is used to index the cancel array, so both
            // arrays must be at least as long as that position.
            prefer5GhzCancelPercent = getResources().getIntArray(R.array.prefer5GHz_cancellevel_values)[cancelPercentSpPos];
        }

    }

    /**
     * Reads every widget into its field, then writes all fields in one commit; the fields
     * therefore match what was saved when saveAndExit continues.
     */
    private void savePrefs() {

        // The stored service flag follows the switch, which may differ from what setServiceState
        // saved if the user toggled it.
        serviceEnabled = onOffSwitch.isChecked();

        int[] prefVal = getResources().getIntArray(R.array.signalPercent_values);
        int posVal = signalPercentSpinner.getSelectedItemPosition();
        int newVal = prefVal[posVal];
        this.signalPercent = newVal;

        // The spinner's value is replaced by the "none" preference value when its checkbox is off.
        keepConnectionActivity = getResources().getStringArray(R.array.keepConnectionActivity_values)[keepConnectionActivitySpinner.getSelectedItemPosition()];
        if (!keepConnectionActivityCheckBox.isChecked()) {
            keepConnectionActivity = getString(R.string.prefvalue_activity_none);
        }

        // Each integer setting is the array value at the spinner's current position, so a position
        // outside the array would throw here.
        screenOnInterval = getResources().getIntArray(R.array.intervalScreenOn_values)[screenOnIntervalSpinner.getSelectedItemPosition()];
        sleepScreenOnInterval = getResources().getIntArray(R.array.intervalScreenOn_values)[sleepScreenOnIntervalSpinner.getSelectedItemPosition()];
        sleepStartHour = getResources().getIntArray(R.array.sleepModeHour_values)[sleepStartHourSpinner.getSelectedItemPosition()];
        sleepEndHour = getResources().getIntArray(R.array.sleepModeHour_values)[sleepEndHoursSpinner.getSelectedItemPosition()];
        sleepModeEnabled = enableSleepmodeCheckBox.isChecked();
        sleepTimeEnabled = enableSleeptimeCheckBox.isChecked();

        showMacNB = showMacNbCheckBox.isChecked();
        showAnim = showAnimCheckBox.isChecked();
        useOnlyOwnWifis = useOnlyOwnWifisCheckBox.isChecked();
        stopScanNoWifis = stopScanNoWifisCheckBox.isChecked();
        debugLog = debugLogCheckBox.isChecked();
        prefer5Ghz = prefer5GHzCheckBox.isChecked();
        prefer5GhzPercent = getResources().getIntArray(R.array.prefer5GHz_values)[prefer5GHzSpinner.getSelectedItemPosition()];
        prefer5GhzMinPercent = getResources().getIntArray(R.array.prefer5GHz_minlevel_values)[prefer5GHzMinSpinner.getSelectedItemPosition()];
        prefer5GhzCancelPercent = getResources().getIntArray(R.array.prefer5GHz_cancellevel_values)[prefer5GHzCancelSpinner.getSelectedItemPosition()];
        noScanSignalLevel = getResources().getIntArray(R.array.strongSignalLevel_values)[noScanSignalLevelSpinner.getSelectedItemPosition()];
        switchToMobileWiFiPercent = getResources().getIntArray(R.array.switchToMobileWifiPercent_values)[switchToMobileWifiPercentSpinner.getSelectedItemPosition()];
        cancelMobileWiFiPercent = getResources().getIntArray(R.array.cancelMobileWifiPercent_values)[cancelMobileWifiPercentSpinner.getSelectedItemPosition()];
        switchToMobile = switchToMobileCheckBox.isChecked();
        avoidPoorMobile = avoidPoorMobileCheckBox.isChecked();

        SharedPreferences mySharedPreferences = getSharedPreferences("wifi.prefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();

        prefsEditor.putBoolean("serviceEnabled", this.serviceEnabled);
        prefsEditor.putInt("signalPercent", this.signalPercent);
        prefsEditor.putString("keepConnectionActivity", this.keepConnectionActivity);
        prefsEditor.putInt("screenOnInterval", this.screenOnInterval);
        prefsEditor.putInt("sleepScreenOnInterval", this.sleepScreenOnInterval);
        prefsEditor.putInt("sleepStartHour", this.sleepStartHour);
        prefsEditor.putInt("sleepEndHour", this.sleepEndHour);
        prefsEditor.putBoolean("sleepModeEnabled", this.sleepModeEnabled);
        prefsEditor.putBoolean("sleepTimeEnabled", this.sleepTimeEnabled);

        prefsEditor.putBoolean("showMacInNotificationBar", this.showMacNB);
        prefsEditor.putBoolean("showAnimation", this.showAnim);

        prefsEditor.putBoolean("useOnlyOwnWifis", this.useOnlyOwnWifis);

        // The list strings are saved unchanged, with their internal separators, not the comma text
        // shown on screen.
        prefsEditor.putString("excludedWifis", this.excludedWifisString);
        prefsEditor.putString("sleepWifis", this.sleepWifisString);
        prefsEditor.putBoolean("stopScannoWifis", this.stopScanNoWifis);
        prefsEditor.putBoolean("prefer5Ghz", this.prefer5Ghz);
        prefsEditor.putString("prefer5GhzMode", this.prefer5GHzMode);
        prefsEditor.putInt("prefer5GhzPercent", this.prefer5GhzPercent);
        prefsEditor.putInt("prefer5GhzMinPercent", this.prefer5GhzMinPercent);
        prefsEditor.putInt("prefer5GhzCancelPercent", this.prefer5GhzCancelPercent);
        prefsEditor.putInt("noScanSignalLevel", this.noScanSignalLevel);
        prefsEditor.putBoolean("debugLog", this.debugLog);
        // Any paused scanning is cleared on each save.
        prefsEditor.putBoolean("pauseScans", false);


        //---------------------------------------
        prefsEditor.putBoolean("switchToMobile", this.switchToMobile);
        prefsEditor.putBoolean("avoidPoorMobile", this.avoidPoorMobile);
        prefsEditor.putInt("switchToMobileWifiPercent", this.switchToMobileWiFiPercent);
        prefsEditor.putInt("cancelMobileWifiPercent", this.cancelMobileWiFiPercent);


        // commit writes synchronously, so the service started right after saving reads the new
        // values.
        prefsEditor.commit();

        Toast.makeText(MainActivity.this, getString(R.string.toast_applied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the smaller of the two positions, with -1 for the cancel position meaning "not
     * chosen yet". Example: -1 becomes the entry count (say 8); with min at 3, 8 is not at most 3,
     * so 3 is returned; cancel 2 with min 3 returns 2.
     */
    private int get5GHzCancelSpPos(int cancelSpPos, int minSpPos) {


        if (cancelSpPos == -1) {
            cancelSpPos = getResources().getStringArray(R.array.prefer5GHz_cancellevel_entries).length;
        }

        // Any other negative cancel position returns 0.
        if ((cancelSpPos) <= minSpPos) {
            if (cancelSpPos < 0) {
                minSpPos = 0;
            } else {
                minSpPos = cancelSpPos;
            }
        }

        return minSpPos;
    }

    /**
     * Same rule as get5GHzCancelSpPos but sized by the mobile cancel entries: returns the smaller
     * position, maps -1 to the entry count and other negatives to 0.
     */
    private int getCancelMobileSpPos(int cancelSpPos, int wifiSpPos) {

        if (cancelSpPos == -1) {
            cancelSpPos = getResources().getStringArray(R.array.cancelMobileWifiPercent_entries).length;
        }

        if ((cancelSpPos) <= wifiSpPos) {
            if (cancelSpPos < 0) {
                wifiSpPos = 0;
            } else {
                wifiSpPos = cancelSpPos;
            }
        }

        return wifiSpPos;
    }

    /**
     * Compares the two mobile spinners by their values rather than positions, since the two arrays
     * can differ.
     */
    private int getCancelMobileSpPos() {
        int cancelWifiPercentSpPos = cancelMobileWifiPercentSpinner.getSelectedItemPosition();

        int[] wifiValues = getResources().getIntArray(R.array.switchToMobileWifiPercent_values);
        int wifiPercent = wifiValues[switchToMobileWifiPercentSpinner.getSelectedItemPosition()];
        int[] cancelWifiValues = getResources().getIntArray(R.array.cancelMobileWifiPercent_values);
        int cancelWifiPercent = cancelWifiValues[cancelMobileWifiPercentSpinner.getSelectedItemPosition()];

        // Example: switch at 40 and cancel at 30 gives 40 > 30, so the cancel spinner moves to the
        // entry holding 40; equal or higher cancel values keep the current position.
        if (wifiPercent > cancelWifiPercent) {
            // If the switch value is absent from the cancel array, getSelectedPos returns 0.
            cancelWifiPercentSpPos = getSelectedPos(R.array.cancelMobileWifiPercent_values, wifiPercent);
        }

        return cancelWifiPercentSpPos;
    }

    /**
     * Linear search for the first entry equal to the setting; returns 0 when no entry matches, so
     * unknown stored values show the first option.
     */
    private int getSelectedPos(int arrayResourceId, int setting) {

        int[] prefVal = getResources().getIntArray(arrayResourceId);
        int returnPos = 0;

        for (int i = 0; i < prefVal.length; i++) {
            int sp = prefVal[i];

            if (sp == setting) {
                returnPos = i;
                break;
            }
        }
        return returnPos;
    }

    /**
     * String version of the lookup; null or empty settings return 0 straight away, and matching
     * uses equals on the array entries.
     */
    private int getSelectedPos(int arrayResourceId, String setting) {

        String[] prefVal = getResources().getStringArray(arrayResourceId);
        int returnPos = 0;
        if (setting == null || setting.length() <= 0) return returnPos;

        for (int i = 0; i < prefVal.length; i++) {
            String s = prefVal[i];
            if (s.equals(setting)) {
                returnPos = i;
                break;
            }
        }
        return returnPos;
    }

    /**
     * Not cancelable, so the user must choose: buy opens the store details page for this package,
     * cancel closes the screen; both finish the activity.
     */
    private void expiredDialog() {

        Resources res = getResources();
        new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.app_name))
                .setCancelable(false)
                .setMessage(res.getString(R.string.expired_msg))
                .setPositiveButton(res.getString(R.string.expired_buy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garbenia.strongestwifi"));
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(res.getString(R.string.expired_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Turns the stored "<__>" separators into ", " for display; null passes through unchanged.
     */
    private String formatListString(String s) {
        if (s != null) {
            s = s.replace("<__>", ", ");
        }
        return s;
    }

    /**
     * Returns true when either the GPS or the network location provider is on; when both are off
     * it shows a dialog leading to the location settings and returns false.
     */
    private boolean checkLocationEnabled() {

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = false, isNetworkEnabled = false;

        //GPS enabled?
        try {
            // A provider that throws on the query counts as disabled.
            isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        //Network enabled?
        try {
            isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (!isGpsEnabled && !isNetworkEnabled) {

            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.location_not_enabled_title);
            dialog.setMessage(R.string.location_not_enabled_msg);

            dialog.setPositiveButton(getString(R.string.enableLocation_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });

            dialog.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    //do nothing
                }
            });

            dialog.show();
            // The result only tells the caller whether to continue; the dialog stays open
            // independently.
            return false;
        } else {
            return true;
        }
    }


    /**
     * Same provider test as checkLocationEnabled but silent, used where only a debug log line is
     * written.
     */
    private boolean isLocationEnabled() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = false, isNetworkEnabled = false;

        //GPS enabled?
        try {
            isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        //Network enabled?
        try {
            isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (!isGpsEnabled && !isNetworkEnabled) {
            return false;
        } else {
            return true;
        }
    }

    private void listWifis() {

        String packageName = getApplicationContext().getPackageName();
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> availableWiFiNetworks = wifiManager.getConfiguredNetworks();     //need permission ACCESS_WIFI_STATE


        for (int i = 0; i < availableWiFiNetworks.size(); i++) {
            WifiConfiguration wp = availableWiFiNetworks.get(i);

            if (wp != null && wp.SSID != null) {
                String details = wp.toString();
                details.contains(packageName);
            }
        }
    }

    /**
     * Builds a comma-separated list of configured networks whose configuration text contains this
     * app's package name, taken here as networks added by the app.
     */
    private String getOwnWifis() {

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Null results signal that no list could be read, as opposed to an empty string for no own
        // networks.
        if (wifiManager == null) return null;
        List<WifiConfiguration> configuredWifiList = wifiManager.getConfiguredNetworks();

        String publicPackageName = MyApp.getAppCtx().getApplicationContext().getPackageName();

        String ownWifisString = new String();
        StringBuilder b = new StringBuilder();

        if (configuredWifiList == null) return null;

        int i = 0;
        String separator = "";
        while (i < configuredWifiList.size()) {
            WifiConfiguration wp = configuredWifiList.get(i);
            String ssid = wp.SSID;

            if (ssid != null) {
                // Configured SSIDs carry surrounding quotes, which are stripped for display.
                ssid = ssid.replace("\"", "");

                String details = wp.toString();
                if (details.contains(publicPackageName)) {
                    b.append(separator);
                    b.append(ssid);
                    // The separator is set only after the first match, so the result has no
                    // leading comma, e.g. "Home, Office".
                    separator = ", ";
                }
            }

            i++;
        }
        ownWifisString = b.toString();
        if (ownWifisString == null) {
            ownWifisString = new String();
        }
        return ownWifisString;
    }

    /**
     * Shows the list, a line break and the underlined "add" link; with a null or empty list only
     * the link is shown.
     */
    private void setListTV(TextView tv, String s) {

        String breakTag = "";

        if (s != null && s.length() > 0) {
            breakTag = "<br>\n";
        } else {
            breakTag = "";
            s = "";
        }

        // The text is rendered as HTML, so the list text becomes part of the markup.
        tv.setText(Html.fromHtml(formatListString(s) + breakTag + "<font color='blue'><u>" + getString(R.string.excluded_add) + "</u></font>"));
    }


    /**
     * Shows a one-time warning on devices whose manufacturer name contains the checked string and
     * run API 29, while own-only mode is off; the flag written below stops it appearing again.
     */
    private void showSamsungAndroid10Message() {
        String manufacturer = Build.MANUFACTURER;

        if (manufacturer != null && manufacturer.toLowerCase().contains("samsung") && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                && !Helper.getPref(this, "useOnlyOwnWifis", false) && Helper.getPref(this, "showSamsung10Message", true)) {
            //SAMSUNG ANDROID 10 WARNING MESSAGE

            showMessageDialog(this, getString(R.string.samsung_android10_msg), false);

            // Stored right after showing, so the message appears once even if the user cancels it.
            SharedPreferences mySharedPreferences = getSharedPreferences("wifi.prefs", Activity.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
            prefsEditor.putBoolean("showSamsung10Message", false);
            prefsEditor.commit();
        }
    }

    //------------
    private void setServiceState() {
        // The base layout is shown only while the service runs.
        final LinearLayout baseLinearLayout = (LinearLayout)findViewById(R.id.baseLl);

        // Called from the switch listener; only acts when the switch and the service's running
        // state disagree.
        if (onOffSwitch.isChecked()) {

            if (!WifiService.isRunning()) {
                //START SERVICE
                Helper.startWifiService(this, false);

                // The delayed check runs on the main thread, so the switch and layout can be
                // changed in it directly.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String toastMsg = "";

                        // After the delay the real state decides: running means success, otherwise
                        // the switch is unchecked, which fires the listener again but does nothing
                        // because the service is not running.
                        if (WifiService.isRunning()) {
                            serviceEnabled = true;
                            toastMsg = getString(R.string.service_started);
                            baseLinearLayout.setVisibility(View.VISIBLE);
                        } else {
                            serviceEnabled = false;
                            toastMsg = getString(R.string.service_failed);
                            onOffSwitch.setChecked(false);
                            baseLinearLayout.setVisibility(View.GONE);
                            // On failure all configured networks are re-enabled, the same cleanup
                            // done when the service is stopped.
                            Helper.enableAllConfiguredWifis(getApplicationContext());
                        }

                        // The outcome is saved at once, independent of the save button.
                        Helper.savePref(getApplicationContext(), "serviceEnabled", serviceEnabled);
                        Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
                    }
                }, SERVICE_STATE_CHECK_DELAY_MS);
            }

        } else {

            if (WifiService.isRunning()) {
                //STOP SERVICE
                serviceEnabled = false;
                // The disabled flag is saved before stopping the service, and networks are
                // re-enabled afterwards.
                Helper.savePref(getApplicationContext(), "serviceEnabled", serviceEnabled);
                stopService(new Intent(this, WifiService.class));
                Helper.enableAllConfiguredWifis(this);
                baseLinearLayout.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, getString(R.string.toast_inactiv), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Syncs the switch, the serviceEnabled field and the base layout with WifiService.isRunning
     * after 1 ms, or after SERVICE_STATE_CHECK_DELAY_MS when a start was just requested.
     */
    private void setServiceSwitchState(boolean useDelay) {
        final LinearLayout baseLinearLayout = (LinearLayout)findViewById(R.id.baseLl);

        long delayMs = 1;

        if (useDelay) {
            delayMs = SERVICE_STATE_CHECK_DELAY_MS;
        }

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WifiService.isRunning()) {
                    serviceEnabled = true;
                    // setChecked fires the switch listener, which finds switch and service in
                    // agreement and does nothing.
                    onOffSwitch.setChecked(true);
                    baseLinearLayout.setVisibility(View.VISIBLE);
                } else {
                    serviceEnabled  = false;
                    onOffSwitch.setChecked(false);
                    baseLinearLayout.setVisibility(View.GONE);
                }
            }
        }, delayMs);
    }

    /**
     * Returns false and keeps the screen open when own-only mode is chosen but no own networks
     * were found; otherwise saves, starts or stops the service, and returns true.
     */
    private boolean saveAndExit() {
        if (MainActivity.this.useOnlyOwnWifisCheckBox.isChecked() && (ownWifisString == null || ownWifisString.length() == 0)) {
            showMessageDialog(this, getString(R.string.noOwnWifis_warning), false);
            return false;
        } else {
            //write log
            Helper.writeDebug("SAVING SETTINGS");

            // Preferences are committed before the service starts, so it starts with the new
            // settings.
            savePrefs();

            // serviceEnabled was just refreshed from the switch by savePrefs.
            if (serviceEnabled) {

                if (debugLog) {
                    // Without storage permission the start is deferred: onRequestPermissionsResult
                    // finishes the start after the user answers, and the screen stays open until
                    // then.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        checkPermission(MainActivity.MY_PERMISSION_REQUEST_STORAGE);
                    } else {
                        //start service
                        finish();
                        // finish only schedules closing, so the service start and toast below
                        // still run.
                        Helper.startWifiService(MainActivity.this, true);
                        MyApp.setServiceCheckAlarm();

                        if (!isLocationEnabled()) {
                            //write log
                            Helper.writeDebug("LOCATION SERVICE DISABLED!");
                        }

                        Toast.makeText(MainActivity.this, getString(R.string.toast_running), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //start service
                    finish();
                    Helper.startWifiService(MainActivity.this, true);
                    MyApp.setServiceCheckAlarm();

                    if (!isLocationEnabled()) {
                        //write log
                        Helper.writeDebug("LOCATION SERVICE DISABLED!");
                    }

                    Toast.makeText(MainActivity.this, getString(R.string.toast_running), Toast.LENGTH_SHORT).show();
                }
            } else {
                //Stop Service
                stopService(new Intent(MainActivity.this, WifiService.class));
                // Stopping also re-enables all configured networks.
                Helper.enableAllConfiguredWifis(MainActivity.this);
                Toast.makeText(MainActivity.this, getString(R.string.toast_inactiv), Toast.LENGTH_SHORT).show();
                finish();
            }

            // The widget is updated on every successful save, including the case where the service
            // start waits for the storage permission.
            Helper.updateWidget(MainActivity.this);
            return true;
        }
    }

}
