/*
 * Queues permission requests and works through them one at a time, each through an optional
 * justification screen, a VPN consent dialog and the runtime permission dialog, then broadcasts
 * the outcome. launch either starts the activity or, while a live instance has not broadcast yet,
 * appends to that instance's queue through processIntent. processIntentQueue drives the loop: each
 * dialog result (request codes 123, 124 and 125) calls back into it until no unprocessed entry
 * remains. sendStatusBroadcasts then rechecks every collected permission, sends the granted,
 * denied and denied-forever lists in one permission.check.result broadcast, and finishes the task.
 * The static instance and the hasBroadcastResult and showingJustification flags carry state
 * between these steps.
 */
package com.prinevia.zdetection.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.prinevia.zdetection.R;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ZPermissionCheckActivity extends Activity
{
    /**
     * Despite the name, this collects every permission listed by entries that have already been
     * processed, whether granted or not. getPermissionsToRequest skips these, and the final
     * broadcast rechecks the real status of each one.
     */
    private final ArrayList<String> grantedPermissions = new ArrayList<>();

    private static void log(String msg)
    {
        ZLog.i("ZPermissionCheckActivity: " + msg);
    }

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
     * older instance being destroyed does not clear a newer one.
     */
    private static ZPermissionCheckActivity instance;

    /**
     * One queued request built from a launch intent; processed turns true as soon as
     * processIntentQueue picks the entry, before any dialog is shown.
     */
    private class PermissionEntry
    {
        private Intent justificationIntent;
        private boolean alwaysShowJustification = false;
        private List<String> permissions = new ArrayList<>();
        private boolean processed = false;
        private Intent originalIntent;
    }

    private final LinkedList<PermissionEntry> entries = new LinkedList<>();

    /**
     * Once true, launch starts a new activity instead of queueing here, and onStop stops
     * broadcasting.
     */
    boolean hasBroadcastResult = false;
    /**
     * True while the justification activity is in front, so onStop, which runs when that activity
     * covers this one, does not broadcast early.
     */
    boolean showingJustification = false;
    /**
     * Permissions still to request once the VPN consent dialog is answered.
     */
    private List<String> permissionsAfterVpn;

    /**
     * Copies the optional justification extras and the permission list into a new entry at the end
     * of the queue; alwaysShowJustification stays false when the extra is absent.
     */
    private void processIntent(Intent intent)
    {
        log("processIntent(): " + intent);
        PermissionEntry entry = new PermissionEntry();

        if (intent.hasExtra("justificationIntent")) {
            entry.justificationIntent = intent.getParcelableExtra("justificationIntent");
            log("\tWill launch: " + entry.justificationIntent + " when justification required.");
        }
        if (intent.hasExtra("alwaysShowJustification")) {
            entry.alwaysShowJustification = intent.getBooleanExtra("alwaysShowJustification", false);
        }
        log("\talwaysShowJustification: " + entry.alwaysShowJustification);

        entry.permissions = getPermissionsFromIntent(intent);
        entry.originalIntent = intent;
        log("\tAdding entry: " + entry);
        entries.add(entry);
    }

    /**
     * On M and later, localvpn counts as granted only when VpnService.prepare returns null, and
     * every other permission goes by checkSelfPermission; below M every permission is reported
     * granted. A denied permission is reported denied forever when no rationale would be shown and
     * its request count is above zero. Example: a count of 1 with no rationale gives denied
     * forever, while a count of 0 gives plain denied.
     */
    private void sendStatusBroadcasts(final List<String> permissions)
    {
        // Set first so that launch calls arriving from now on start a fresh activity.
        hasBroadcastResult = true;
        log("sendStatusBroadcasts(): " + permissions.size());
        final Intent intent = new Intent("permission.check.result");
        final ArrayList<String> granted = new ArrayList<>();
        final ArrayList<String> denied = new ArrayList<>();
        final ArrayList<String> deniedForever = new ArrayList<>();

        final ZPermissionChecker checker = new ZPermissionChecker(getApplicationContext(), false);

        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final int status;
                if (TextUtils.equals("prinevia.mock.permission.localvpn", permission)) {
                    final Intent prepare = VpnService.prepare(this);
                    status = prepare == null ? PackageManager.PERMISSION_GRANTED
                            : PackageManager.PERMISSION_DENIED;
                } else {
                    status = checkSelfPermission(permission);
                }
                if (status == PackageManager.PERMISSION_GRANTED) {
                    log("\tsendStatusBroadcasts: " + permission + " GRANTED");

                    // The checker's denied-forever mark is cleared on a grant and on a plain
                    // denial and set only in the forever case, so it always reflects the latest
                    // outcome.
                    checker.setDeniedForever(permission, false);
                    granted.add(permission);
                } else if (status == PackageManager.PERMISSION_DENIED) {
                    denied.add(permission);
                    if (!shouldShowRationale(permission) && ZPermissionChecker.getPermissionRequestCount(
                            getApplicationContext(), permission) > 0) {
                        log("\tsendStatusBroadcasts" + permission + " DENIED FOREVER");
                        checker.setDeniedForever(permission, true);
                        deniedForever.add(permission);
                    } else {
                        checker.setDeniedForever(permission, false);
                        log("\tsendStatusBroadcasts" + permission + " DENIED");
                    }
                }
            } else {
                granted.add(permission);
            }
        }
        intent.putStringArrayListExtra("granted_key", granted);
        intent.putStringArrayListExtra("denied_key", denied);
        intent.putStringArrayListExtra("denied_dont_ask_key", deniedForever);
        sendBroadcast(intent);

        finishAndRemoveTask();
    }

    /**
     * NEW_TASK lets a non-activity context start it; without a justification intent,
     * alwaysShowJustification is forced to false.
     */
    public static Intent getLaunchIntent(final Context context, final ArrayList<String> permissions,
            final Intent justificationIntent, final boolean alwaysShowJustification)
    {
        final Intent permissionIntent = new Intent(context, ZPermissionCheckActivity.class);
        permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        permissionIntent.putStringArrayListExtra("permissions", permissions);
        if (justificationIntent != null) {
            permissionIntent.putExtra("justificationIntent", justificationIntent);
            permissionIntent.putExtra("alwaysShowJustification", alwaysShowJustification);
        } else {
            permissionIntent.putExtra("alwaysShowJustification", false);
        }
        return permissionIntent;
    }

    public static boolean isShowing()
    {
        return instance != null;
    }

    public static void launch(final Context context, final ArrayList<String> permissions,
            final Intent justificationIntent, final boolean alwaysShowJustification)
    {
        log("launch()");
        Intent intent = getLaunchIntent(context, permissions, justificationIntent,
                alwaysShowJustification);
        log("\tPermissions: " + permissions.size());
        // Queues into the running instance only while it has not yet broadcast; once it has, it is
        // finishing, so a new activity is started instead.
        if (instance == null || instance.hasBroadcastResult) {
            log("\tStarting new Activity...");
            context.startActivity(intent);
        } else {
            log("\tAdding to existing Activity queue.");
            instance.processIntent(intent);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        log("finish()");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data)
    {
        log("onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == 124) {
            processIntentQueue();
        } else if (requestCode == 125) {
            // The list is taken and cleared before use so a later 125 result cannot reuse it; when
            // nothing remains, or below M, the queue moves on.
            final List<String> remaining = permissionsAfterVpn;
            permissionsAfterVpn = null;
            if (remaining != null && !remaining.isEmpty()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestMissingPermissions(remaining);
            } else {
                processIntentQueue();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissioncheck);
        // Registered before any processing so that launch calls made while dialogs are up are
        // queued here.
        instance = this;
        // No transition animation, matching the NO_ANIMATION launch flag.
        overridePendingTransition(0, 0);

        log("onCreate: SDK_INT=" + Build.VERSION.SDK_INT);

        processIntent(getIntent());
        processIntentQueue();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        log("onDestroy()");
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        log("onPause()");
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions,
            final int[] grantResults)
    {
        log("onRequestPermissionsResult(): grantResults=" + grantResults.length);
        // Only code 123, used by requestMissingPermissions, drives the queue; the grant results
        // are not read because sendStatusBroadcasts checks each permission again.
        if (requestCode == 123) {
            processIntentQueue();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        log("onResume()");
        if (getIntent() != null && (getIntent().getFlags() & Intent
                .FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            log("\tResumed from recents..");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        log("onStart()");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        log("onStop(): hasBroadcastResult=" + hasBroadcastResult);
        // If the activity stops without having broadcast, and not because the justification screen
        // covered it, each queued entry's permissions are reported as they currently stand.
        if (!hasBroadcastResult && !showingJustification) {
            for (PermissionEntry entry : entries) {
                sendStatusBroadcasts(entry.permissions);
            }
        }
    }

    /**
     * The last unprocessed entry in list order is the one chosen, and the permissions of processed
     * entries are merged into grantedPermissions without duplicates. Example: A (processed, [X])
     * and B (unprocessed, [Y]) give grantedPermissions [X], and B is chosen. The chosen entry is
     * marked processed and then skips ahead if nothing is missing, starts the justification with
     * 124 if one is needed, and otherwise requests the missing permissions; with no unprocessed
     * entries left, the collected list is broadcast.
     */
    private void processIntentQueue()
    {

        log("processIntentQueue()");

        PermissionEntry entryToProcess = null;
        for (PermissionEntry entry : entries) {
            if (!entry.processed) {
                entryToProcess = entry;
            } else {
                for (String permission : getPermissionsFromIntent(entry.originalIntent)) {
                    if (!grantedPermissions.contains(permission)) {
                        grantedPermissions.add(permission);
                    }
                }
            }
        }

        // Mark this entry as "processed"
        if (entryToProcess != null) {
            log("\tprocessing: " + entryToProcess);
            entryToProcess.processed = true;
            final List<String> requested = getPermissionsToRequest(entryToProcess.permissions);
            if (requested.size() > 0) {
                if (entryToProcess.justificationIntent != null
                        && requiresJustification(requested, entryToProcess.alwaysShowJustification)) {
                    log("\tNeed to show permission justifications..");
                    showingJustification = true;
                    // The 124 result comes back through onActivityResult, which resumes the queue.
                    startActivityForResult(entryToProcess.justificationIntent, 124);
                } else {
                    showingJustification = false;
                    requestMissingPermissions(requested);
                }
            } else {
                // The recursion ends because each pass marks one more entry processed.
                processIntentQueue();
            }
        } else {
            // We're the last intent in the queue...
            log("\tAll processed..");
            sendStatusBroadcasts(grantedPermissions);
        }
    }

    /**
     * Names with the mock prefix always count as having a rationale, so sendStatusBroadcasts never
     * marks them denied forever.
     */
    private boolean shouldShowRationale(String permission)
    {
        if (permission.startsWith("prinevia.mock")) {
            return true;
        }
        return shouldShowRequestPermissionRationale(permission);
    }

    /**
     * When localvpn is listed and still needs consent, it goes first: its count is incremented,
     * the rest are saved for onActivityResult, and the consent activity starts with 125.
     * Otherwise, on M and later, every count is incremented and all permissions are requested
     * together with 123; below M no dialog is shown.
     */
    private void requestMissingPermissions(List<String> missing)
    {
        log("requestPermissions(): count=" + missing);

        // Request the VPN permission if we need it..
        if (missing.contains("prinevia.mock.permission.localvpn")) {
            Intent vpnPrepare = VpnService.prepare(this);
            if (vpnPrepare != null) {
                log("\tRequesting VPN permission.");
                // VPN consent is a separate dialog with request code 125. The remaining
                // permissions are requested once it is answered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ZPermissionChecker.incrementPermissionRequestCount(getApplicationContext(),
                            "prinevia.mock.permission.localvpn");
                }
                // Copied so that removing localvpn leaves the caller's list unchanged.
                permissionsAfterVpn = new ArrayList<>(missing);
                permissionsAfterVpn.remove("prinevia.mock.permission.localvpn");
                startActivityForResult(vpnPrepare, 125);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : missing) {
                ZPermissionChecker.incrementPermissionRequestCount(getApplicationContext(),
                        permission);
            }
            // Counts are incremented before the dialog, so sendStatusBroadcasts can tell a
            // permission that was asked for from one never asked.
            requestPermissions(missing.toArray(new String[0]), 123);
        }
    }

    /**
     * Returns an empty list when the extra is missing, so callers never get null.
     */
    private List<String> getPermissionsFromIntent(Intent intent)
    {
        List<String> permissions =
                intent.getStringArrayListExtra("permissions");
        if (permissions == null) {
            permissions = new ArrayList<>();
        }
        log("getPermissionsFromIntent() count=" + permissions.size());
        return permissions;
    }

    /**
     * On M and later, keeps each permission not yet collected that is still missing: localvpn when
     * VpnService.prepare returns an intent, and any other permission when checkSelfPermission is
     * not granted. Below M only the localvpn, deviceadmin and knox names are considered; each is
     * added when listed and not collected, without checking its state.
     */
    private List<String> getPermissionsToRequest(List<String> permissions)
    {
        final List<String> requestPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (!grantedPermissions.contains(permission)) {
                    if (TextUtils.equals(permission, "prinevia.mock.permission.localvpn")) {
                        Intent prepare = VpnService.prepare(getApplicationContext());
                        if (prepare != null) {
                            requestPermissions.add(permission);
                        }
                    } else {
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions.add(permission);
                        }
                    }
                }
            }
        } else {
            if (permissions.contains("prinevia.mock.permission.localvpn") && !grantedPermissions.contains(
                    "prinevia.mock.permission.localvpn")) {
                requestPermissions.add("prinevia.mock.permission.localvpn");
            }
            if (permissions.contains("prinevia.mock.permission.deviceadmin") && !grantedPermissions.contains(
                    "prinevia.mock.permission.deviceadmin")) {
                requestPermissions.add("prinevia.mock.permission.deviceadmin");
            }
            if (permissions.contains("prinevia.mock.permission.knox") && !grantedPermissions.contains(
                    "prinevia.mock.permission.knox")) {
                requestPermissions.add("prinevia.mock.permission.knox");
            }
        }
        log("getPermissionsToRequest() count=" + requestPermissions.size());
        return requestPermissions;
    }

    /**
     * On M and later, the result becomes true at the first permission that still needs VPN
     * consent, or that is denied and is either READ_PHONE_STATE or not marked denied forever while
     * showing a rationale.
     */
    private boolean requiresJustification(List<String> permissions, boolean alwaysShow)
    {
        // Stays at alwaysShow when no permission calls for a justification
        boolean entryRequiresJustification = alwaysShow;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final ZPermissionChecker checker = new ZPermissionChecker(getApplicationContext());

            for (String permission : permissions) {
                if (TextUtils.equals(permission, "prinevia.mock.permission.localvpn")) {
                    if (VpnService.prepare(getApplicationContext()) != null) {
                        entryRequiresJustification = true;
                        break;
                    }
                } else if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    // A denied READ_PHONE_STATE always gets the justification, whatever its
                    // denied-forever mark or rationale.
                    if (TextUtils.equals("android.permission.READ_PHONE_STATE", permission) || (
                            !checker.getDeniedForever(permission) && shouldShowRationale(
                                    permission))) {
                        entryRequiresJustification = true;
                        break;
                    }
                } else if (alwaysShow && ZPermissionChecker.getPermissionRequestCount(getApplicationContext(), permission) == 0) {
                    entryRequiresJustification = true;
                    break;
                }
            }
        }

        log("entryRequiresJustification(): " + entryRequiresJustification);
        return entryRequiresJustification;
    }
}
