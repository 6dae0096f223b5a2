/*
 * Shows the app version, install date, notification level and log level, and lets the user change
 * them through dialogs. Each dialog writes its choices into the VPN configuration held by the
 * application object and static GlobalState fields, then saves user preferences and refreshes the
 * matching summary row. onCreate fills the rows once, and onClick routes each tapped row to a
 * dialog, a viewer activity or the log-mailing flow. Log mailing needs the storage permission;
 * when it is missing, the permission callback calls emailLogs again after a grant. Tapping the
 * logo row enough times opens an advanced dialog for logcat, launch and tracking switches.
 */
package com.elrero.centaur.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elrero.common.MiLog;
import com.elrero.common.utils.InstallInfo;
import com.elrero.common.utils.UtilHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Acts as its own click listener: onClick dispatches on the view id, so any view routed here needs
 * a matching case, or it falls to the default and nothing happens.
 */
public class SettingsActivity extends MIActivity implements View.OnClickListener {


    /**
     * Tag for every MiLog call in this class, including the static cleanOldPcapFile.
     */
    private static final String TAG = "MIVPNSettings";

    /**
     * Passed to requestPermissions in emailLogs and matched in onRequestPermissionsResult; the two
     * uses must stay equal, or a grant would never lead back to emailLogs.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    // define our own request code to check for send log result
    private static final int SEND_LOG_CODE = 1235;

    /**
     * Appended to the install package name to form the FileProvider authority, so the full string
     * must match the provider the app declares, or getUriForFile cannot build the attachment URIs.
     */
    private static final String FILE_PROVIDER_URI_AUTHORITY = ".fileprovider";

    /**
     * Asset URL handed to WebViewer as its "path" extra by showOpenSourceLicense.
     */
    private static final String OPEN_SOURCE_LICENSE_PATH = "file:///android_asset/license.html";

    /**
     * Chunk size used in zip both for the buffered input stream and for the copy array, so each
     * read moves at most this many bytes.
     */
    private static final int BUFFER_SIZE  = 4000;

    /**
     * Log archive names are this prefix, then the current time formatted with DATEFORMAT, then
     * ENDEMAILZIP.
     */
    private static final String STARTEMAILZIP = "mi_log_";
    /**
     * Capture archives use this prefix with the same timestamp plus a ".N" index before
     * ENDEMAILZIP, one archive per capture file.
     */
    private static final String STARTPCAPZIP = "mi_pcap_";
    /**
     * Pattern for android.text.format.DateFormat; underscores keep the archive name free of spaces
     * and colons.
     */
    private static final String DATEFORMAT = "yyyy_MM_dd_HH_mm_ss";
    /**
     * Shared suffix of every archive; cleanOldEmailZip deletes any file ending with it, so log and
     * capture archives from earlier sends are both removed before new ones are built.
     */
    private static final String ENDEMAILZIP = ".zip";

    /**
     * Number of taps on the logo row needed to open the advanced dialog.
     */
    private static final int NUMBER_OF_TAPS = 6;
    private Menu menu;

    /**
     * Toolbar whose navigation icon acts as back.
     */
    private Toolbar mToolbar;

    /**
     * Taps still needed before the advanced dialog opens; counts down from NUMBER_OF_TAPS and goes
     * back to it each time the dialog opens.
     */
    private int advancedSettings = NUMBER_OF_TAPS;

    /**
     * Builds the screen and fills the summary rows from the current state; displayNotification and
     * displayLevelDialog read getVpnConfig() without a null check, so a configuration must exist
     * before this activity starts.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);


        mToolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
        mToolbar.setTitle(R.string.settings_toolbar_text);

        // The toolbar navigation icon behaves exactly like the system back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsActivity.this.onBackPressed();
            }
        });

        // The two dialogs call the last two of these again after saving, so the rows always show
        // the stored values.
        displayAppVersion();
        displayNotification();
        displayLevelDialog();
    }

    @Override
    public void onClick(View v) {
        // Only the profile case uses the application state, but it is fetched once for every
        // click.
        GlobalState state = (GlobalState) getApplication();
        // Any exception from a dialog or a started activity is logged and reported, so a failing
        // row does not crash the screen.
        try {
            switch (v.getId()) {

                case R.id.NotificationMenu:
                    showNotificationDialog();
                    break;
                case R.id.logLevel:
                    showLogLevelDialog();
                    break;
                case R.id.emailLogs:
                    emailLogs();
                    break;
                case R.id.openSourceLicenses:
                    showOpenSourceLicense();
                    break;
                case R.id.titleViewProfile:
                {
                    // The configuration viewer opens only when a configuration exists and is not
                    // empty; otherwise an alert says the tunnel has not started.
                    if (state.getVpnConfig() != null && !state.getVpnConfig().isEmpty()) {
                        Intent configView = new Intent(this, ConfigurationViewer.class);
                        startActivity(configView);
                    } else {
                        UtilHelper.alertDialog(this, "Tunnel", "Tunnel is not started yet.");
                    }
                    break;
                }
                case R.id.titleViewLogs: {
                    Intent configView = new Intent(this, LogViewActivity.class);
                    startActivity(configView);
                    break;
                }
                case R.id.titleMILogo:

                    // Worked count: starting from 6, taps bring the counter to 5, 4, 3, 2, 1 and
                    // then 0 on the sixth tap; it never goes below zero.
                    if ( advancedSettings > 0 ) {
                        --advancedSettings;
                    }

                    // The counter is reset before the dialog is shown, so another six taps are
                    // needed to open it again.
                    if ( advancedSettings == 0 ) {
                        Toast.makeText(this, "advanced settings", Toast.LENGTH_SHORT).show();
                        advancedSettings = NUMBER_OF_TAPS;
                        showAdvancedDialog();
                    }

                    break;
                default:
                    break;
            }
        } catch (Exception ee) {
            MiLog.e(TAG, "Settings onClick: " + ee.getMessage());
            MiLog.reportException(TAG, ee);
        }
    }

    /**
     * Handles only the storage request raised by emailLogs; an empty grantResults array, as when
     * the request is interrupted, counts as a denial and shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // On a grant the whole mailing flow runs again from the start, this time
                    // passing the permission check.
                    emailLogs();
                } else {
                    Toast.makeText(this, R.string.error_no_external_storage_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * Writes the version string and install date from GlobalState and hides both the build-date
     * label and its value.
     */
    private void displayAppVersion() {
        GlobalState state = (GlobalState) getApplication();
        TextView value = (TextView) findViewById(R.id.appVersion);
        String version = GlobalState.getVersion();
        value.setText(version);

        value = (TextView) findViewById(R.id.appBuildDateText);
        value.setVisibility(View.GONE);

        value = (TextView) findViewById(R.id.appBuildDate);
        value.setVisibility(View.GONE);

        value = (TextView) findViewById(R.id.appInstallDate);
        String date = GlobalState.getInstallDate();
        value.setText(date);
    }

    // display notification level
    private void displayNotification() {
        // Maps the stored notification level to a label string; any level other than ALL or
        // ERRORS_ONLY keeps the notification_selection_off string.
        int value = ((GlobalState)getApplication()).getVpnConfig().getUINotificationLevel();

        int code = R.string.notification_selection_off;

        switch ( value ) {
            case VpnConfiguration.UI_NOTIFICATION_ALL: {
                code = R.string.menu_notifications_all;
                break;
            }
            case VpnConfiguration.UI_NOTIFICATION_ERRORS_ONLY: {
                code = R.string.notification_selection_errors;
                break;
            }
        }

        String level = getString(code);

        TextView menuTitle = (TextView) findViewById(R.id.titleNotificationMark);
        // The title view is looked up by id and only written when present in the layout.
        if ( menuTitle != null ) {
            menuTitle.setText(level);
        }
    }


    // shows a select notification level dialog
    protected void showNotificationDialog() {

        // Each call inflates a fresh dialog view, so the radio buttons start from the stored state
        // rather than from an earlier, cancelled edit.
        final View promptView = LayoutInflater.from(this).inflate(R.layout.notification_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(promptView);

        final GlobalState state = ((GlobalState)getApplication());

        int value = state.getVpnConfig().getUINotificationLevel();

        // If the level matches no case, checkedId stays 0, no radio button is found, and the null
        // check below leaves every button unchecked.
        int checkedId = 0;
        switch (value) {
            case VpnConfiguration.UI_NOTIFICATION_ALL: {
                checkedId = R.id.menuAll;
                break;
            }
            case VpnConfiguration.UI_NOTIFICATION_ERRORS_ONLY: {
                checkedId = R.id.menuErrors;
                break;
            }
            case VpnConfiguration.UI_NOTIFICATION_NEVER:
                checkedId = R.id.menuOff;
                break;
            // The default level pre-selects errors only, so pressing OK without changes stores
            // ERRORS_ONLY instead of DEFAULT.
            case VpnConfiguration.UI_NOTIFICATION_DEFAULT: {
                checkedId = R.id.menuErrors;
                break;
            }
        }

        RadioButton selectedLevel = (RadioButton) promptView.findViewById(checkedId);
        if ( selectedLevel != null ) {
            selectedLevel.setChecked(true);
        }

        CheckBox uiToast = (CheckBox) promptView.findViewById(R.id.uiToast);
        if (uiToast != null) {
            uiToast.setChecked(state.getVpnConfig().getUIToast());
        }

        // Not cancelable, so the dialog only closes through OK or Cancel.
        builder.setCancelable( false)
                .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // With no radio button checked, the level stays NEVER; choosing off or
                        // errors clears any notification already shown, while all leaves it in
                        // place.
                        Integer code = VpnConfiguration.UI_NOTIFICATION_NEVER;

                        if ((((RadioButton) promptView.findViewById(R.id.menuOff)).isChecked()))
                        {
                            code = VpnConfiguration.UI_NOTIFICATION_NEVER;
                            MINotification.clear(getApplicationContext());
                        } else if ((((RadioButton) promptView.findViewById(R.id.menuErrors)).isChecked()))
                        {
                            code = VpnConfiguration.UI_NOTIFICATION_ERRORS_ONLY;
                            MINotification.clear(getApplicationContext());
                        } else if ((((RadioButton) promptView.findViewById(R.id.menuAll)).isChecked()))
                        {
                            code = VpnConfiguration.UI_NOTIFICATION_ALL;
                        }

                        // The level and the toast flag are written to the configuration first,
                        // then saved, then the summary row is refreshed with the new label.
                        state.getVpnConfig().setUINotificationLevel(code);

                        CheckBox uiToast = (CheckBox) promptView.findViewById(R.id.uiToast);
                        state.getVpnConfig().setUIToast(uiToast.isChecked());

                        ((GlobalState) getApplication()).saveUserPrefs();
                        // Re-reads the level just stored so the row matches the dialog choice.
                        displayNotification();
                    }
                })
                .setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        alertDialog.show();   // show it

    }

    // displays selected log level
    private void displayLevelDialog() {
        // Maps the stored debug level to a label; any value outside the four listed cases keeps
        // the log_level_default string.
        int value = ((GlobalState)getApplication()).getVpnConfig().getDebugLog();

        int code = R.string.log_level_default;

        switch ( value ) {
            case VpnConfiguration.DEBUG_LVL_DEBUG: {
                code = R.string.log_level_debug;
                break;
            }
            case VpnConfiguration.DEBUG_LVL_VERBOSE: {
                code = R.string.log_level_verbose;
                break;
            }
            case VpnConfiguration.DEBUG_LVL_INFO: {
                code = R.string.log_level_info;
                break;
            }
            case VpnConfiguration.DEBUG_LVL_ERROR: {
                code = R.string.log_level_error;
                break;
            }
        }

        String level = getString(code);

        // The label gains " with traffic capture" whenever capture is on, whatever the log level.
        if ( GlobalState.isTrafficCaptureOn() ) {
            level = level + " with traffic capture";
        }

        TextView menuTitle = (TextView) findViewById(R.id.titleDebugLogMarker);
        if ( menuTitle != null ) {
            menuTitle.setText(level);
        }

    }


    // shows a select log level dialog
    protected void showLogLevelDialog() {

        // Builds the log level dialog: the radio choice, the traffic-log spinner, UTC and
        // performance-stats boxes and the capture controls are pre-filled from current state, and
        // OK writes them all back.
        final View promptView = LayoutInflater.from(this).inflate(R.layout.log_level_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(promptView);

        final GlobalState state = ((GlobalState)getApplication());

        int value = state.getVpnConfig().getDebugLog();

        // DEBUG_LVL_DEFAULT and any unknown level both fall to the default branch and pre-select
        // the default button.
        int checkedId = 0;
        switch (value) {
            case VpnConfiguration.DEBUG_LVL_VERBOSE: {
                checkedId = R.id.log_level_verbose;
                break;
            }
            case VpnConfiguration.DEBUG_LVL_ERROR: {
                checkedId = R.id.log_level_error;
                break;
            }
            case VpnConfiguration.DEBUG_LVL_DEBUG: {
                checkedId = R.id.log_level_debug;
                break;
            }
            case VpnConfiguration.DEBUG_LVL_INFO: {
                checkedId = R.id.log_level_info;
                break;
            }
            default: {
                checkedId = R.id.log_level_default;
                break;
            }
        }

        RadioButton selectedLevel = (RadioButton) promptView.findViewById(checkedId);
        if ( selectedLevel != null ) {
            selectedLevel.setChecked(true);
        }


        // The traffic spinner and its label are enabled and visible only while verbose is the
        // selected level.
        final Spinner spTrafficLog = (Spinner) promptView.findViewById(R.id.traffic_log_spinner);
        final TextView tvTrafficLog = (TextView)promptView.findViewById(R.id.TrafficLogLabel);

        if ( spTrafficLog != null ) {


            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.traffic_log_options, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
            spTrafficLog.setAdapter(adapter);

            // The spinner position is the MiLog.logTraffic value itself, so the order of entries
            // in traffic_log_options must match the traffic level numbers; OK stores the chosen
            // position back the same way.
            spTrafficLog.setSelection(MiLog.logTraffic);
            spTrafficLog.setEnabled( checkedId == R.id.log_level_verbose );
            tvTrafficLog.setEnabled(checkedId == R.id.log_level_verbose);
            spTrafficLog.setVisibility(checkedId == R.id.log_level_verbose ? View.VISIBLE : View.GONE);
            tvTrafficLog.setVisibility(checkedId == R.id.log_level_verbose ? View.VISIBLE : View.GONE);
        }

        // Fires whenever the verbose button's checked state changes, so the spinner appears when
        // verbose is chosen and hides again when another level replaces it.
        RadioButton verboseLevel = (RadioButton) promptView.findViewById(R.id.log_level_verbose);
        verboseLevel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spTrafficLog.setEnabled( isChecked );
                tvTrafficLog.setEnabled( isChecked );
                spTrafficLog.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                tvTrafficLog.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });


        // UTC and performance-stats boxes start from the current static settings.
        CheckBox useUTC = (CheckBox) promptView.findViewById(R.id.log_in_utc);
        if ( useUTC != null ) {
            useUTC.setChecked(MiLog.logInUTC );
        }

        CheckBox collectPerf = (CheckBox) promptView.findViewById(R.id.net_stats);
        if ( collectPerf != null ) {
            collectPerf.setChecked(GlobalState.isCollectPerformanceStats() );
        }

        final CheckBox traffic = (CheckBox) promptView.findViewById(R.id.capture_pcap);
        final EditText limitCapture = (EditText) promptView.findViewById(R.id.limitCapture);
        final TextView limitCaptureLabel = (TextView) promptView.findViewById(R.id.limitCaptureLabel);
        final TextView captureLabel = (TextView) promptView.findViewById(R.id.CaptureLabel);
        final CheckBox clearAllPcap = (CheckBox) promptView.findViewById(R.id.clear_all_pcap);

        // When the configuration forbids capture, every capture control is disabled and hidden,
        // and the OK handler skips the capture and limit section.
        if ( !state.getVpnConfig().getAllowCapture() ) {
            MiLog.d(TAG, "capture not allowed");
            traffic.setEnabled(false);
            limitCaptureLabel.setEnabled(false);
            limitCapture.setEnabled(false);
            captureLabel.setEnabled(false);
            clearAllPcap.setEnabled(false);
            traffic.setVisibility(View.GONE);
            limitCaptureLabel.setVisibility(View.GONE);
            limitCapture.setVisibility(View.GONE);
            captureLabel.setVisibility(View.GONE);
            clearAllPcap.setVisibility(View.GONE);

        } else {
            MiLog.d(TAG, "capture allowed");
            // With capture allowed, the box and the snapshot length field start from GlobalState.
            traffic.setChecked(GlobalState.isTrafficCaptureOn() );
            limitCapture.setText(Integer.toString(GlobalState.getCaptureSnapshotLength()));
        }

        builder.setCancelable( false)
                .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                            try {

                            // Stays DEBUG_LVL_DEFAULT if no radio button is checked.
                            Integer code = VpnConfiguration.DEBUG_LVL_DEFAULT;

                            if (((RadioButton) promptView.findViewById(R.id.log_level_default)).isChecked())
                            {
                                code = VpnConfiguration.DEBUG_LVL_DEFAULT;
                            } else if ((((RadioButton) promptView.findViewById(R.id.log_level_info)).isChecked()))
                            {
                                code = VpnConfiguration.DEBUG_LVL_INFO;
                            } else if ((((RadioButton) promptView.findViewById(R.id.log_level_verbose)).isChecked()))
                            {
                                code = VpnConfiguration.DEBUG_LVL_VERBOSE;
                            } else if ((((RadioButton) promptView.findViewById(R.id.log_level_error)).isChecked()))
                            {
                                code = VpnConfiguration.DEBUG_LVL_ERROR;
                            } else if ((((RadioButton) promptView.findViewById(R.id.log_level_debug)).isChecked()))
                            {
                                code = VpnConfiguration.DEBUG_LVL_DEBUG;
                            }

                            state.getVpnConfig().setDebugLog(code);

                            // The configuration keeps DEFAULT, but MiLog itself runs at INFO for
                            // it; every other level goes to MiLog unchanged.
                            MiLog.setLogLevel(code != VpnConfiguration.DEBUG_LVL_DEFAULT ? code : VpnConfiguration.DEBUG_LVL_INFO );

                            // When the numeric code is 2, inclusion of logcat in the mailed logs
                            // and logcat output are both switched on; choosing another level does
                            // not switch them off.
                            if (code == 2) {
                                GlobalState.logIncludeInEmail = true;
                                GlobalState.logToLogcat = true;
                                MiLog.v(TAG, "debug level is verbose, include logcat in email");
                            }


                            Spinner spTrafficLog = (Spinner) promptView.findViewById(R.id.traffic_log_spinner);
                            if ( spTrafficLog != null ) {

                                // For the default level the traffic setting comes from the
                                // configuration string: "ALL" gives TV_ALL, "MIN" gives TV_MIN,
                                // and anything else, null included, gives TV_OFF.
                                if ( code == VpnConfiguration.DEBUG_LVL_DEFAULT ) {
                                    if ( "ALL".equalsIgnoreCase(state.getVpnConfig().getTrafficVerboseLog()) ) {
                                        MiLog.logTraffic = MiLog.TV_ALL;
                                    } else if ( "MIN".equalsIgnoreCase(state.getVpnConfig().getTrafficVerboseLog()) ) {
                                        MiLog.logTraffic = MiLog.TV_MIN;
                                    } else {
                                        MiLog.logTraffic = MiLog.TV_OFF;
                                    }
                                } else {
                                    // For any explicit level the spinner position is stored in
                                    // both MiLog and GlobalState, even when the spinner was
                                    // hidden.
                                    int level = spTrafficLog.getSelectedItemPosition();
                                    MiLog.logTraffic = level;
                                    GlobalState.logTraffic = level;
                                }

                            }

                            // The UTC choice is stored in GlobalState and mirrored into MiLog so
                            // new log lines use it at once.
                            CheckBox useUTC = (CheckBox) promptView.findViewById(R.id.log_in_utc);
                            if ( useUTC != null ) {
                                GlobalState.logInUTC = useUTC.isChecked();
                                MiLog.logInUTC = GlobalState.logInUTC;
                            }

                                CheckBox collectPerf = (CheckBox) promptView.findViewById(R.id.net_stats);
                                if (collectPerf != null) {
                                    GlobalState.setCollectPerformanceStats(collectPerf.isChecked());
                                }

                                // Existing capture files are deleted immediately on OK when this
                                // box is checked, before the new capture settings are applied.
                                CheckBox clearAllPcap = (CheckBox) promptView.findViewById(R.id.clear_all_pcap);
                                if ( clearAllPcap.isChecked() ) {
                                    cleanOldPcapFile();
                                }



                                if ( state.getVpnConfig().getAllowCapture() ) {
                                    CheckBox traffic = (CheckBox) promptView.findViewById(R.id.capture_pcap);

                                    if (traffic != null) {
                                        // Capture on or off takes effect through GlobalState
                                        // before the snapshot length is compared.
                                        GlobalState.setTrafficCaptureOn(traffic.isChecked());
                                    }

                                    EditText snap = (EditText) promptView.findViewById(R.id.limitCapture);
                                    if (snap != null) {
                                        // An empty or non-numeric limit keeps the current length
                                        // and shows a toast; the other settings are still saved.
                                        int snapshot;
                                        try {
                                            snapshot = Integer.parseInt(snap.getText().toString());
                                        } catch (NumberFormatException nfe) {
                                            snapshot = GlobalState.getCaptureSnapshotLength();
                                            Toast.makeText(SettingsActivity.this, "Invalid capture limit", Toast.LENGTH_SHORT).show();
                                        }

                                        // Only a changed length is stored: with 200 stored, typing
                                        // 200 does nothing, while typing 1500 stores 1500 and,
                                        // with capture on, calls MiLog.createPCAPFile.
                                        if (snapshot != GlobalState.getCaptureSnapshotLength()) {
                                            GlobalState.setCaptureSnapshotLength(snapshot);
                                            if ( GlobalState.isTrafficCaptureOn() ) {
                                                MiLog.createPCAPFile();
                                            }
                                        }
                                    }
                                }

                            // Saved only after every field is applied, then the summary row is
                            // refreshed.
                            state.saveUserPrefs();

                            displayLevelDialog();
                        } catch ( Exception ee ) {
                                MiLog.e(TAG, "OnClick : " + ee.getMessage());
                        }
                    }
                })
                .setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        alertDialog.show();   // show it
    }


    /**
     * Gathers logs, optional logcat, MTD files and capture files, zips them under the app's
     * external files directory and offers them to a share chooser as multiple attachments.
     */
    private void emailLogs() {

        // check whether app can write file
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission the flow requests it and stops;
        // onRequestPermissionsResult calls this method again after a grant.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

            MiLog.e(TAG, "no access to storage");
            return;
        }

        try {

            // Diagnostics are written into the log before the files are gathered, so the archive
            // contains the current state and statistics.
            GlobalState.printInfo(getApplicationContext());// print into out log
            MiLog.i(TAG, NetStats.print(getApplicationContext()));
            // Session counters are logged only when a VPN service instance currently exists.
            if(MIVpnService.getMiVpnService() != null)
                MIVpnService.getMiVpnService().perfCntr.logSession(getApplicationContext());

            // In MTD mode its database size, status and log are written out before collection so
            // they are picked up below.
            if ( AppConfigManager.isMTD() ) {
                MIMTDManager.getMTDDBSize();
                MiLog.i(TAG, MIMTDManager.getMtdStatus().toString());
                MIMTDManager.saveMTDLog(getApplicationContext());
            }


            GlobalState state = (GlobalState) getApplication();

            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
            share.setType("text/plain");
            // A null recipient becomes an empty string so the EXTRA_EMAIL array never holds null.
            String recipient = state.getVpnConfig().getDebugInfoRecipient();
            if ( recipient == null ) {
                recipient = "";
            }

            share.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});

            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_line));

            // The body goes in as a list, matching the list form used for the attachments of a
            // multiple send.
            ArrayList<String> body = new ArrayList<>();
            body.add(getString(R.string.email_body));
            share.putExtra(Intent.EXTRA_TEXT, body);

            // Start in a new task and grant temporary read permission to the content URI
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);


            // Text logs are collected with the configured maximum log count passed as the limit.
            ArrayList<String> logs = MiLog.getLogFilePaths(true, state.getVpnConfig().getDefaultMaxNumLogs(), "log", "txt");

            // cleanup old email files first
            File dir = new File(this.getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
            // Old archives are removed before new ones are written in the same directory, so
            // repeated sends do not pile up archives.
            cleanOldEmailZip(dir);


            // logcat output is saved to logcat.log and added only when the inclusion flag is on
            // and saveLogCat reports success.
            if ( GlobalState.logIncludeInEmail ) {
                String logCat = this.getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "logcat.log";
                if (NetStats.saveLogCat(logCat, state) ) {
                    logs.add(logCat);
                }
            }

            // MTD text files, if any, join the same log archive.
            ArrayList<String> mtd = MiLog.getLogFilePaths(true, state.getVpnConfig().getDefaultMaxNumLogs(), "mtd", "txt");
            if ( mtd.size() > 0 ) {
                logs.addAll(mtd);
            }

            // log into email

            long now = new Date().getTime();
            // One timestamp names both the log archive and the capture archives, so a single
            // send's files share a name stem.
            CharSequence timestamp = DateFormat.format(DATEFORMAT, now);
            String emailZipName = this.getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + STARTEMAILZIP + timestamp + ENDEMAILZIP;

            // An IOException while zipping jumps to the catch below, so no chooser is shown for a
            // partial set.
            zip(logs, emailZipName);


            File attachment = new File(emailZipName);
            Uri attItem;

            // From API 24 a file URI given to another app raises FileUriExposedException, so a
            // FileProvider content URI is used there and a plain file URI below it.
            if (Build.VERSION.SDK_INT >= 24) {
                attItem = FileProvider.getUriForFile(this, GlobalState.getInstallPackageName() + FILE_PROVIDER_URI_AUTHORITY, attachment);
            } else {
                attItem = Uri.fromFile(attachment);
            }

            ArrayList<Uri> atts = new ArrayList<>();
            atts.add(attItem);

            // The ClipData carries every attachment URI so the read-permission grant on the intent
            // covers all of them; capture archives are added to it in the loop.
            ClipData clipData = ClipData.newUri(getContentResolver(), "logzip", attItem);

            MiLog.i(TAG, "attaching " + attItem.toString());

            ArrayList<String> pcaps = new ArrayList<>();


            // Capture files are collected only while capture is on, up to the configured maximum
            // count.
            if ( GlobalState.isTrafficCaptureOn() ) {
                pcaps = MiLog.getLogFilePaths(true, state.getVpnConfig().getDefaultMaxNumPcaps().intValue(), "capture", "pcap");
            }

            String pcapZipNamePattern = this.getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + STARTPCAPZIP + timestamp;

            // Each capture file gets its own archive numbered from 1; two captures give mi_pcap_
            // plus the timestamp with ".1.zip" and ".2.zip".
            int index = 0;
            for ( String pcap : pcaps ) {
                ArrayList<String> slog = new ArrayList<>();
                index++;
                emailZipName = pcapZipNamePattern + "." + index + ENDEMAILZIP;
                MiLog.i(TAG, "pcap file " + emailZipName);
                slog.add(pcap);
                zip(slog, emailZipName);

                attachment = new File(emailZipName);
                if (Build.VERSION.SDK_INT >= 24) {
                    attItem = FileProvider.getUriForFile(this, GlobalState.getInstallPackageName()
                            + FILE_PROVIDER_URI_AUTHORITY, attachment);
                } else {
                    attItem = Uri.fromFile(attachment);
                }

                atts.add(attItem);

                clipData.addItem(new ClipData.Item(attItem));

                MiLog.i(TAG, "attaching " + attItem.toString());
            }

            // ClipData is attached only on API 24 and later, where the content URIs need the
            // grant.
            if (Build.VERSION.SDK_INT >= 24) {
                share.setClipData(clipData);
            }

            share.putExtra(Intent.EXTRA_STREAM, atts);

            // The chooser starts only if some activity can handle the intent; otherwise the
            // failure is only logged and the user sees nothing.
            if (getPackageManager().resolveActivity(share, 0) != null) {
                startActivityForResult(Intent.createChooser(share, getString(R.string.email_chooser_title)), SEND_LOG_CODE);
            } else {
                MiLog.i(TAG, "Email provider was not found");
            }
        } catch (ActivityNotFoundException | IOException ex) {
            MiLog.e(TAG, "error creating email : " + ex.getMessage());
        }

    }


    /**
     * Opens WebViewer on the bundled license page with a localized title.
     */
    private void showOpenSourceLicense() {
        Intent intent = new Intent(this, WebViewer.class);
        intent.putExtra("path", OPEN_SOURCE_LICENSE_PATH);
        intent.putExtra("title", getResources().getString(R.string.titleLicense));
        startActivity(intent);
    }

    /**
     * Deletes old pcap files.
     */
    public static void cleanOldPcapFile() {
        // Deletes every plain file in the state directory whose lowercased name ends with "pcap",
        // so "Capture.PCAP" is removed too; directories are kept.
        MiLog.i(TAG, "cleaning pcap files...");
        File [] files = InstallInfo.getStateDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                filename = filename.toLowerCase();

                MiLog.d(TAG, "file: " + filename);

                if ( filename.endsWith("pcap") ) {
                    return true;
                }
                return false;
            }
        });

        for ( File file: files ) {
            if ( !file.isDirectory() ) {
                MiLog.d(TAG, "cleaning old file:" + file.getAbsolutePath());
                file.delete();
            }
        }
    }


    /**
     * Deletes every plain file in dir whose lowercased name ends with ".zip"; the filter matches
     * any zip there, not only the archives this class creates.
     */
    private void cleanOldEmailZip(File dir) {
        File [] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                filename = filename.toLowerCase();
                if ( filename.endsWith(ENDEMAILZIP) ) {
                    return true;
                }
                return false;
            }
        });

        for ( File file: files ) {
            if ( !file.isDirectory() ) {
                MiLog.d(TAG, "cleaning old file:" + file.getAbsolutePath());
                file.delete();
            }
        }
    }


    /**
     * Writes a new archive at zipFileName, replacing any existing file, with one entry per input
     * named by the text after its last '/'; two inputs with the same base name make putNextEntry
     * throw a ZipException, which is an IOException.
     */
    private void zip(ArrayList<String> _files, String zipFileName) throws IOException {
        ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName, false)));
        try {
            byte data[] = new byte[BUFFER_SIZE];
            for(String fileName : _files) {
                FileInputStream fi;
                fi = new FileInputStream(fileName);
                BufferedInputStream in = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    zipout.putNextEntry(new ZipEntry(fileName.substring(fileName.lastIndexOf("/") + 1)));
                    // Copies until read returns -1; each pass writes only count bytes, which can
                    // be fewer than BUFFER_SIZE at the end of a file.
                    for(int count; (count = in.read(data, 0, BUFFER_SIZE)) != -1;) {  // read BUFFER_SIZE bytes into data
                        zipout.write(data, 0, count);  // write data to the zip file
                    }
                } finally {
                    // Each input is closed even when its copy fails, before the exception reaches
                    // the caller.
                    in.close();
                }
            }
        } finally {
            // Closing the zip stream finishes the archive, so it runs even after a failed entry.
            zipout.close();
        }
    }


    // shows the advanced settings dialog
    protected void showAdvancedDialog() {

        // Builds the advanced dialog: each box starts from a static GlobalState flag, and OK
        // copies the boxes back, updating the configuration and the running tracker where they
        // apply.
        final View promptView = LayoutInflater.from(this).inflate(R.layout.adv_settings, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(promptView);

        final GlobalState state = ((GlobalState)getApplication());

        CheckBox logCat = (CheckBox) promptView.findViewById(R.id.log_to_logcat);
        if ( logCat != null ) {
            logCat.setChecked(GlobalState.logToLogcat);
        }

        CheckBox logShowCat = (CheckBox) promptView.findViewById(R.id.log_show_logcat);
        if ( logShowCat != null ) {
            logShowCat.setChecked(GlobalState.logViewLogcat);
        }

        CheckBox logIncCat = (CheckBox) promptView.findViewById(R.id.log_include_logcat);
        if ( logIncCat != null ) {
            logIncCat.setChecked(GlobalState.logIncludeInEmail);
        }

        CheckBox saveAfw = (CheckBox) promptView.findViewById(R.id.save_afw_configuration);
        if ( saveAfw != null ) {
            saveAfw.setChecked(GlobalState.saveAfwConfiguration);
        }

        CheckBox extra = (CheckBox) promptView.findViewById(R.id.show_extra_apptunnels);
        if ( extra != null ) {
            extra.setChecked(GlobalState.showExtraAppTunnels);
        }

        CheckBox autoBackgroundLaunch = (CheckBox) promptView.findViewById(R.id.auto_background_launch);
        if ( autoBackgroundLaunch != null ) {
            // When a configuration exists, its auto-launch value overwrites the static flag before
            // the box is set, so the configuration is the source of the shown value.
            if ( state.getVpnConfig() != null ) {
                GlobalState.autoBackgroundLaunch = state.getVpnConfig().getAutoBackgroundLaunch();
            }
            autoBackgroundLaunch.setChecked(GlobalState.autoBackgroundLaunch);
        }

        CheckBox track_ap_urls = (CheckBox) promptView.findViewById(R.id.track_ap_urls);
        if ( track_ap_urls != null ) {
            track_ap_urls.setChecked(GlobalState.track_ap_urls);
        }

        EditText filter = (EditText) promptView.findViewById(R.id.logcat_params);
        filter.setText(GlobalState.logcatParams);

        builder.setCancelable( false)
                .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        CheckBox logCat = (CheckBox) promptView.findViewById(R.id.log_to_logcat);
                        if ( logCat != null ) {
                            GlobalState.logToLogcat = logCat.isChecked();
                        }

                        CheckBox logShowCat = (CheckBox) promptView.findViewById(R.id.log_show_logcat);
                        if ( logShowCat != null ) {
                            GlobalState.logViewLogcat = logShowCat.isChecked();
                        }

                        CheckBox logIncCat = (CheckBox) promptView.findViewById(R.id.log_include_logcat);
                        if ( logIncCat != null ) {
                            GlobalState.logIncludeInEmail = logIncCat.isChecked();
                        }

                        CheckBox saveAfw = (CheckBox) promptView.findViewById(R.id.save_afw_configuration);
                        if ( saveAfw != null ) {
                            GlobalState.saveAfwConfiguration = saveAfw.isChecked();
                        }

                        CheckBox auto = (CheckBox) promptView.findViewById(R.id.auto_background_launch);
                        if ( auto != null ) {
                            // The auto-launch choice is kept both in GlobalState and, when
                            // present, in the configuration that is saved below.
                            GlobalState.autoBackgroundLaunch = auto.isChecked();
                            if ( state.getVpnConfig() != null ) {
                                state.getVpnConfig().setAutoBackgroundLaunch(GlobalState.autoBackgroundLaunch);
                            }
                        }

                        CheckBox extra = (CheckBox) promptView.findViewById(R.id.show_extra_apptunnels);
                        if ( extra != null ) {
                            GlobalState.showExtraAppTunnels = extra.isChecked();
                        }

                        // The logcat parameter text is stored exactly as typed, empty text
                        // included.
                        GlobalState.logcatParams = ((EditText) promptView.findViewById(R.id.logcat_params)).getText().toString();

                        boolean changed = ((CheckBox) promptView.findViewById(R.id.track_ap_urls)).isChecked();

                        // Tracking is only touched when the box differs from the stored flag; then
                        // the running service's tracker is started or stopped, and with no service
                        // or tracker only the flag changes.
                        if ( GlobalState.track_ap_urls.booleanValue() != changed ) {
                            GlobalState.track_ap_urls = changed;
                            if (MIVpnService.getMiVpnService() != null && MIVpnService.getMiVpnService().getMtdManager() != null) {
                                TrackBlockedSites track = MIVpnService.getMiVpnService().getMtdManager().getTrackSites();
                                if ( track != null ) {
                                    if (GlobalState.track_ap_urls) {
                                        track.startTracking();
                                    }
                                    else {
                                        track.stopTracking();
                                    }
                                }
                            }
                        }

                        // Persists all advanced choices in one save after every flag is applied.
                        state.saveUserPrefs();
                    }
                })
                .setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(getText(R.string.reset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button calls resetPrefs and closes the dialog without
                        // reading any box.
                        state.resetPrefs();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        alertDialog.show();   // show it

    }

}
