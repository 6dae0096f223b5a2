/*
 * Keeps the device's Knox restrictions in step with the feature list the console sends. handle
 * first requests the device-admin and Knox mock permissions if the Knox one was never requested.
 * It then loads the previously saved list, reverts each old feature missing from the new one,
 * applies every new feature, and saves the new list together with any old features whose revert
 * threw. The list is stored as a serialized protobuf, Base64-encoded under a single preferences
 * key, so saveFeatures and loadFeatures must agree on the file, key and encoding. Failures while
 * reverting, applying, saving or loading are swallowed.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies the knox features sent by the console, reverts the previously saved ones that are
 * no longer listed, and saves the new list.
 */

public class EnableKnoxFeaturesCommand implements ZcloudCommandHandler {

    private static void log(String msg) {
        ZLog.i("EnableKnoxFeatures: " + msg);
    }

    /**
     * Undoes one feature by calling the KnoxManager counterpart of the call enableKnoxFeature
     * makes for the same type. ENFORCE_SITE_INSIGHT only logs and has no revert call, and any
     * other type falls through silently. Exceptions propagate to handle, which keeps the feature
     * in the saved list.
     */
    private void disableKnoxFeature(Context ctx, ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature val) {
        switch(val.getType()) {
            case PREVENT_VPN:
                log("Blocking VPNs");
                KnoxManager.allowVpns(ctx);
                break;
            case BLOCK_APP:
                log("Allowing app : " + val.getPackageName());
                KnoxManager.allowApp(ctx, val.getPackageName());
                break;
            case BLOCK_WIFI_SSID:
                log("Blocking WIFI SSID : " + val.getSsid());
                KnoxManager.unblockWifiSSID(ctx, val.getSsid());
                break;
            case FORCE_DATA_ENCRYPTED:
                log("Allowing data unencrypted");
                KnoxManager.allowDataUnencrypted(ctx);
                break;
            case FORCE_MINIMUM_WIFI_SECURITY:
                log("Allowing all wifi");
                KnoxManager.allowMinimumWifiSecurity(ctx);
                break;
            case BLOCK_FIREWALL_IP:
                log("Disabling firewall to block IP: " + val.getIp());
                KnoxManager.unfirewallIP(ctx, val.getIp());
                break;
            case ENFORCE_SITE_INSIGHT:
                log("Unenforcing site insight");
                break;
        }
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_ENABLE_KNOX_FEATURES;
    }

    @Override
    public void handle(Context ctx, ZipsZcloud.zIPSCommand command, String commandId) {
        {
            final List<String> permissions = new ArrayList<>();
            permissions.add("prinevia.mock.permission.deviceadmin");
            permissions.add("prinevia.mock.permission.knox");

            // Request the mock permissions if the knox one was never requested
            if (ZPermissionChecker.getPermissionRequestCount(ctx, "prinevia.mock.permission.knox") <= 0) {
                // Both permissions are requested together, even though only the Knox request count
                // decides whether to ask.
                ZDetectionInternal.notifyPermissionsRequired(permissions.toArray(new String[0]));
            }
        }


        // Features whose revert failed stay in the saved list so the next command tries again
        ZipsZcloud.zCommandEnableKnoxFeatures.Builder toSave = command.getEnableKnoxFeatures().toBuilder();

        // Remove any old features that may no longer exist
        {
            // A null result means nothing was saved or the stored data failed to decode or parse.
            // In either case nothing is reverted, so features from an unreadable list stay
            // applied.
            ZipsZcloud.zCommandEnableKnoxFeatures oldFeatures = loadFeatures(ctx);
            if (oldFeatures != null) {
                log("Found loaded features, checking which are new");

                for (ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature old : oldFeatures.getEnabledFeaturesList()) {

                    // Check for this element in the new list
                    boolean valueStillExists = false;
                    // Protobuf equals compares every field, so a feature whose details changed
                    // counts as removed. Example: old list BLOCK_APP com.a, new list BLOCK_APP
                    // com.b. com.a is passed to allowApp, and then com.b is blocked by the loop
                    // below.
                    for (ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature newFeature : command.getEnableKnoxFeatures().getEnabledFeaturesList()) {
                        if (old.equals(newFeature)) {
                            valueStillExists = true;
                        }
                    }

                    log("Feature still exists? " + valueStillExists);

                    // If it doesn't still exist, disable
                    if (!valueStillExists) {
                        try {
                            disableKnoxFeature(ctx, old);
                        } catch (Throwable ignored) {
                            toSave.addEnabledFeatures(old);
                        }
                    }
                }
            }
        }

        // Every listed feature is applied again, including ones already in the old list. A failure
        // on one feature does not stop the rest, and a failed feature is still saved as enabled.
        for (ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature val : command.getEnableKnoxFeatures().getEnabledFeaturesList()) {
            log("Got new knox feature: " + val.getType());
            try {
                enableKnoxFeature(ctx, val);
            } catch (Throwable ignored) {
            }
        }

        // Remember the features so the next command can revert the removed ones
        saveFeatures(ctx, toSave.build());
    }

    /**
     * Applies one feature through KnoxManager according to its type. Exceptions propagate to
     * handle, which ignores them per feature.
     */
    private void enableKnoxFeature(Context ctx, ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature val) {
        switch(val.getType()) {
            case PREVENT_VPN:
                log("Blocking VPNs");
                KnoxManager.blockVpns(ctx);
                break;
            case BLOCK_APP:
                log("Blocking app : " + val.getPackageName());
                KnoxManager.blockApp(ctx, val.getPackageName());
                break;
            case BLOCK_WIFI_SSID:
                log("Blocking WIFI SSID : " + val.getSsid());
                KnoxManager.blockWifiSSID(ctx, val.getSsid());
                break;
            case FORCE_DATA_ENCRYPTED:
                log("Forcing data encryption");
                KnoxManager.forceDataEncrypted(ctx);
                break;
            case FORCE_MINIMUM_WIFI_SECURITY:
                log("Forcing minimum wifi security");
                KnoxManager.forceMinimumWifiSecurity(ctx);
                break;
            case BLOCK_FIREWALL_IP:
                log("Enabling firewall to block IP: " + val.getIp());
                KnoxManager.firewallIP(ctx, val.getIp());
                break;
            case ENFORCE_SITE_INSIGHT:
                log("Enforcing site insight");
                KnoxManager.enforceSiteInsight(ctx);
                break;
        }
    }

    /**
     * The protobuf is serialized to bytes and then Base64-encoded, because SharedPreferences
     * stores strings. apply commits asynchronously. If anything throws, nothing is written and the
     * previously stored list remains.
     */
    private void saveFeatures(Context ctx, ZipsZcloud.zCommandEnableKnoxFeatures val) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            val.writeTo(os);

            ctx
                    .getSharedPreferences("knox_enabled_features", Context.MODE_PRIVATE)
                    .edit()
                    .putString("b64", Base64.encodeToString(os.toByteArray(), Base64.DEFAULT))
                    .apply();
        } catch (Exception x) {}
    }

    /**
     * Reverses saveFeatures using the same file, key and Base64 flags. It returns null when the
     * key is absent or when decoding or parsing throws.
     */
    private ZipsZcloud.zCommandEnableKnoxFeatures loadFeatures(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("knox_enabled_features", Context.MODE_PRIVATE);

            // The contains check keeps the null default of getString from reaching Base64.decode.
            if (prefs.contains("b64")) {
                return ZipsZcloud.zCommandEnableKnoxFeatures.parseFrom(Base64.decode(prefs.getString("b64", null), Base64.DEFAULT));
            }
        } catch (Exception x) {}

        return null;
    }

}
