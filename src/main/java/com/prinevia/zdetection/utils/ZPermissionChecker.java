/*
 * Decides which of a list of required permissions are granted, denied, or denied with "don't ask
 * again", and reports the three groups to a ZPermissionResultIF callback. The list is set by the
 * manifest-reading constructor, setRequiredPermissions or the list overload of checkPermissions,
 * and checkPermissions then classifies it. When plain denials exist and the app is in the
 * foreground, ZPermissionCheckActivity is launched and a dynamically registered receiver waits for
 * the "permission.check.result" broadcast. The receiver unregisters itself and calls the callback.
 * Otherwise the callback runs before checkPermissions returns. Private SharedPreferences hold JSON
 * maps of denied-forever flags and request counts ("permission_log"), plus the saved version code
 * and launch count ("version").
 */
package com.prinevia.zdetection.utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.WifiVulnerabilityCheck;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPermissionChecker {
    public static final int             PERMISSIONS_REQUESTED_RESULT = 99;

    public static final int             PHONE_STATE_DENIED_FOREVER   = 500;


    /**
     * Set on every checkPermissions call and read later by the receiver, so a newer call replaces
     * the callback that an earlier, still-open permission screen would report to.
     */
    private ZPermissionResultIF permissionCallback;


    /**
     * Forwarded unchanged to ZPermissionCheckActivity, both when launching it and when building
     * the notification's launch intent.
     */
    private boolean                                        alwaysShowJustification     = false;

    /**
     * Kept across calls on the same instance; setRequiredPermissions replaces it wholesale, while
     * the list overload of checkPermissions only appends names not already present.
     */
    private final ArrayList<String> requiredPermissions = new ArrayList<>();

    public enum VersionState {
        INITIAL_VERSION,
        NEW_VERSION,
        SAME_VERSION
    }

    private       Context           context;
    private       SharedPreferences preferences;

    /**
     * Expects all three string-list extras on the result broadcast; every granted entry is also
     * passed to handlePermissionGranted before the callback runs.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("Received: " + intent.getAction());
            if (intent.getAction() != null && intent.getAction().equals("permission.check.result")) {
                ArrayList<String>   granted      = intent.getStringArrayListExtra("granted_key");
                ArrayList<String>   denied       = intent.getStringArrayListExtra("denied_key");
                ArrayList<String>   deniedForever = intent.getStringArrayListExtra("denied_dont_ask_key");


                for (String permission : granted) {
                    log("Permission Granted: " + permission);
                    ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Permission granted: " + permission);
                    handlePermissionGranted(context, permission);
                }
                for (String permission : denied) {
                    log("Permission Denied: " + permission);
                    ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Permission denied: " + permission);
                }
                for (String permission : deniedForever) {
                    log("Permission Denied Don't Ask: " + permission);
                    ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Permission denied forever: " + permission);
                }
                log("Processed all permission responses..");
                // Unregistering before the callback means a callback that starts a new check can
                // register the receiver again without having that registration removed afterwards.
                removePermissionReceiver();

                if (permissionCallback != null) {
                    permissionCallback.onPermissionResult(granted, denied, deniedForever);
                } else {
                    log("permissionCheckCallback is NULL");
                }
            }
        }
    };


    public ZPermissionChecker(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE; this file stores "saved_app_version" and
        // "app_launch_count".
        preferences = context.getSharedPreferences("version", 0);
    }

    public ZPermissionChecker(Context context, boolean includePermissionsFromManifest) {
        this.context = context;
        preferences = context.getSharedPreferences("version", 0);
        // Manifest permissions replace any previous list, including the mock Knox entries on Knox
        // devices.
        if (includePermissionsFromManifest) {
            setRequiredPermissions(getPermissionsFromManifest());
        }
    }

    private void removePermissionReceiver() {
        log("removePermissionReceiver()");
        if (context != null) {
            try {
                context.unregisterReceiver(permissionReceiver);
            } catch (Exception e) {
                // do nothing, we might not have been registered to begin with.
            }
        }
    }

    // region Permission Request Counter
    public static int getPermissionRequestCount(Context context, String permission) {
        // All counts live in one JSON string keyed by permission name, for example
        // {"android.permission.CAMERA":2}; an absent key or unparsable JSON gives 0.
        String permissionCount = context.getSharedPreferences("permission_log", 0).getString("permissions", "{}");
        try {
            JSONObject jsonObject = new JSONObject(permissionCount);
            return jsonObject.has(permission) ? jsonObject.getInt(permission) : 0;
        } catch (JSONException e) {
        }
        return 0;
    }

    public static void incrementPermissionRequestCount(Context context, String permission) {
        String permissionCount = context.getSharedPreferences("permission_log", 0).getString("permissions", "{}");
        try {
            JSONObject jsonObject = new JSONObject(permissionCount);
            // Read-modify-write: an absent key becomes 1, a stored 2 becomes 3. apply() persists
            // asynchronously.
            int permissionRequestCount = jsonObject.has(permission) ? jsonObject.getInt(permission) + 1 : 1;
            jsonObject.put(permission, permissionRequestCount);
            context.getSharedPreferences("permission_log", 0)
                .edit()
                .putString("permissions", jsonObject.toString())
                .apply();
        } catch (JSONException e) {
        }
    }
    // endregion

    public boolean checkPermissions(ZPermissionResultIF callback, List<String> permissions) {
        // Adds only names not already required, so repeated calls grow the list without duplicates
        // before the full list is checked.
        for (String permission : permissions) {
            if (!requiredPermissions.contains(permission)) {
                requiredPermissions.add(permission);
            }
        }
        return checkPermissions(callback);
    }

    public boolean getDeniedForever(String aPermission) {
        String savedString = context.getSharedPreferences("permission_log", 0).getString("denied_forever", "{}");
        try {
            JSONObject jsonObject = new JSONObject(savedString);
            log(jsonObject.toString());
            log("getDeniedForever(" + aPermission + "): " + jsonObject.getBoolean(aPermission));
            // JSONObject.getBoolean throws when the key is absent, so a permission never flagged
            // falls through to the catch and yields false.
            return jsonObject.getBoolean(aPermission);
        } catch (JSONException e) {
            log("getDeniedForever(" + aPermission + "): false");
            log("\tJSONException: " + e);
        }
        return false;
    }

    public ArrayList<String> getPermissionsFromManifest() {
        ArrayList<String> allPermissions = new ArrayList<>();
        try {
            log("Required Permissions from Manifest:");
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS);
            // If the package requests no permissions, requestedPermissions can be null;
            // Arrays.asList then throws, and the catch leaves the list empty.
            allPermissions.addAll(Arrays.asList(info.requestedPermissions));

            for (String permission : allPermissions) {
                log("\tAdding: " + permission);
            }
        } catch (Exception e) {
            log("Exception! " + e);
        }

        // Add the mock Knox permissions on Knox devices.
        if (KnoxManager.isKnoxDevice()) {
            log("\tAdding: prinevia.mock.permission.deviceadmin");
            allPermissions.add("prinevia.mock.permission.deviceadmin");
            log("\tAdding: prinevia.mock.permission.knox");
            allPermissions.add("prinevia.mock.permission.knox");
        }

        return allPermissions;
    }

    public VersionState getStatus() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final int lastVersionCode = preferences.getInt("saved_app_version",
                -1);
            final int currentVersionCode = packageInfo.versionCode;
            log("currentVersionCode: " + currentVersionCode);
            log("lastVersionCode: " + lastVersionCode);
            VersionState state;
            // -1 is the sentinel for "never saved". Example: saved 41 and installed 42 gives
            // NEW_VERSION and stores 42, so the next call returns SAME_VERSION; each upgrade is
            // reported once.
            if (lastVersionCode == -1) {
                state = VersionState.INITIAL_VERSION;
            } else if (lastVersionCode == currentVersionCode) {
                state = VersionState.SAME_VERSION;
            } else {
                state = VersionState.NEW_VERSION;
            }

            if (currentVersionCode != lastVersionCode) {
                // commit() writes synchronously, so the new code is on disk before the state is
                // returned.
                preferences.edit().putInt("saved_app_version",
                    currentVersionCode).commit();
            }
            log("Returning: " + state);
            return state;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // If the app's own package cannot be looked up, this reports SAME_VERSION and leaves the
        // saved code untouched.
        return VersionState.SAME_VERSION;
    }

    public void incrementLaunchCount() {
        // Missing count reads as 0, so the first call stores 1.
        final int launchCount = getAppLaunchCount();
        preferences.edit().putInt("app_launch_count",
            (launchCount + 1)).apply();
    }

    public void setAlwaysShowJustification(boolean aValue) {
        alwaysShowJustification = aValue;
    }

    public void setDeniedForever(String aPermission, boolean aValue) {
        log("setDeniedForever(" + aPermission + "): " + aValue);
        String savedString = context.getSharedPreferences("permission_log", 0).getString("denied_forever", "{}");
        try {
            JSONObject jsonObject = new JSONObject(savedString);
            // True stores the key, and false removes it rather than storing false; an absent key
            // is read as "not denied forever" by getDeniedForever.
            if (aValue) {
                jsonObject.put(aPermission, aValue);
            } else {
                if(jsonObject.has(aPermission))
                    jsonObject.remove(aPermission);
            }
            log(jsonObject.toString());
            context.getSharedPreferences("permission_log", 0)
                    .edit()
                    .putString("denied_forever", jsonObject.toString())
                    .apply();
        } catch (JSONException e) {
            log("\tJSONException: " + e);
        }
    }

    public void setRequiredPermissions(List<String> permissions) {
        requiredPermissions.clear();
        requiredPermissions.addAll(permissions);
    }

    private void registerPermissionReceiver() {
        log("registerPermissionReciever()");
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("permission.check.result");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Before API 33 the flag is ignored, so a signature permission keeps other apps out.
                context.registerReceiver(permissionReceiver, filter,
                        context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }
    }

    private void log(String aMessage, Object... args) {
        // The hash code in the prefix tells log lines from separate checker instances apart.
        ZLog.i("ZPermissionChecker(" + this.hashCode() + "): " + aMessage, args);
    }

    private void handlePermissionGranted(Context aContext, String aPermission) {
        log("newPermissionGranted: " + aPermission);
        // Only a location grant reruns the Wi-Fi vulnerability check; any exception from it is
        // ignored so the remaining results are still processed.
        if (TextUtils.equals(aPermission, Manifest.permission.ACCESS_COARSE_LOCATION) || TextUtils.equals(aPermission, Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                new WifiVulnerabilityCheck().check(aContext, null);
            } catch (Exception e) {
            }
        }
    }

    private int getAppLaunchCount() {
        return preferences.getInt("app_launch_count",
            0);
    }

    public boolean checkPermissions(ZPermissionResultIF callback) {
        log("checkPermissions(): requiredPermission=" + requiredPermissions.toString());
        boolean                  launchedPermissionRequest = false;
        boolean                  appInForeground     = false;
        ArrayList<String>        granted          = new ArrayList<>();
        ArrayList<String>        denied           = new ArrayList<>();
        ArrayList<String>        deniedForeverTmp = new ArrayList<>();


        // Each required permission ends up in exactly one of granted, denied or deniedForeverTmp.
        for (String permission : requiredPermissions) {
            log("\tChecking: " + permission);
            int permissionCheck;
            if (TextUtils.equals("prinevia.mock.permission.localvpn", permission)) {
                // The local VPN counts as granted once VpnService needs no further consent.
                permissionCheck = VpnService.prepare(context) == null ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            } else {
                permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            }
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                log("\tGRANTED");
                // A grant clears any stale denied-forever flag, so a later revocation is treated
                // as a plain denial again.
                setDeniedForever(permission, false);
                granted.add(permission);
            } else {
                // This method only reads the flag; it never sets it to true, so the flag must come
                // from elsewhere through setDeniedForever.
                if (getDeniedForever(permission)) {
                    // The user has previously denied this permission and checked the "don't ask again" box.
                    deniedForeverTmp.add(permission);
                    log("\tDENIED_FOREVER");
                } else {
                    setDeniedForever(permission, false);
                    // Not specifically denied forever.
                    denied.add(permission);
                    log("\tDENIED");
                    // appInForeground becomes true only when at least one plain denial is seen
                    // while the app is in the foreground; that becomes the return value.
                    if (ZDetectionInternal.isApplicationInForeground()) {
                        appInForeground = true;
                    }
                }
            }
        }

        // The callback must be non-null: it is dereferenced immediately below and again when
        // reporting results.
        this.permissionCallback = callback;

        log("\tListener: " + this.permissionCallback);

        Intent justificationIntent = this.permissionCallback.getJustificationIntent();
        if(justificationIntent != null) {
            // Add the permissions that should be shown in the justification screen.
            justificationIntent.putCharSequenceArrayListExtra("permissions", new ArrayList<CharSequence>(denied));
        }

        // If there are denied permissions that are not getting the "don't ask again" requirement
        // then launch the system permission request dialogs.
        if (denied.size() > 0) {
            // Checked again here rather than reusing appInForeground, since that flag is only set
            // inside the loop.
            if (ZDetectionInternal.isApplicationInForeground()) {
                log("\tNeed to launch to request permissions.");
                // Listen for permission request results.
                this.registerPermissionReceiver();

                // Bring up the permission screen.
                ZPermissionCheckActivity.launch(context, denied, justificationIntent, alwaysShowJustification);
                launchedPermissionRequest = true;
            } else {
                log("\tShowing notification about denied permission: ");
                // show a notification if we cannot prompt the user for permission
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager!=null) {
                    Notification notification = ZDetectionInternal.getConfiguration().createPermissionNotification(context,
                            ZPermissionCheckActivity.getLaunchIntent(context, requiredPermissions, justificationIntent, alwaysShowJustification)
                            , denied);
                    if(notification != null)
                        notificationManager.notify(33, notification);
                    else
                        log("\tNotification is null.");
                }
            }
        }

        // Covers the all-granted, denied-forever-only and background-notification paths.
        // Denied-forever entries are merged into denied, so they appear in two lists. Example:
        // denied [A] and denied-forever [B] report denied [A, B] and deniedForever [B].
        if (!launchedPermissionRequest) {
            // No permission screen will report back, so pass the result now.
            denied.addAll(deniedForeverTmp);
            this.permissionCallback.onPermissionResult(granted, denied, deniedForeverTmp);
        }

        // True signals that a plain denial was found while the app was in the foreground, whether
        // the screen or a notification followed.
        return appInForeground;
    }
}
