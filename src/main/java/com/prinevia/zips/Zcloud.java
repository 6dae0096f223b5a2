/*
 * Bridges Java code and the zcloud native library. Loading the class runs the static block, which
 * loads the library and calls setApp(0). Incoming byte arrays reach cloudCommand and runnerEvent,
 * which parse them and hand the result, with the app context, to the two static dispatchers.
 * isSystemApp, getPackageNameFromUid and getPkgPath answer package queries from raw or numeric
 * input. Outgoing commands and events are built as envelopes, serialized by the helper classes and
 * handed to the native notifyCommand or notifyEvent.
 */
package com.prinevia.zips;

import android.content.pm.PackageManager;

import com.prinevia.Protocol.CommandEnvelope;
import com.prinevia.Protocol.CommandHeader;
import com.prinevia.Protocol.CommandType;
import com.prinevia.Protocol.EventType;
import com.prinevia.Protocol.ZipsEventEnvelope;
import com.prinevia.Protocol.ZipsEventHeader;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.CommandDispatcher;
import com.prinevia.zdetection.internal.EventDispatcher;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZCommandHelper;
import com.prinevia.zips.zcloud.ZEventHelper;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;

public class Zcloud {

    /**
     * Both dispatchers are created once at class load and shared by every incoming command and
     * event. Their initializers run before the static block below because they precede it in the
     * class.
     */
    private static CommandDispatcher commandInterpreter = new CommandDispatcher();
    private static EventDispatcher eventInterpreter = new EventDispatcher();

    private static void info(String msg) {
        ZLog.i("Zcloud", msg);
    }

    /**
     * Forces this class to be loaded, which loads the zcloud native library in the
     * static initializer.
     */
    public static void no_op_load() {
        // Only the log call runs here; the real work is the class initialization that the first
        // call triggers. Zips calls this from its own static initializer, so its native methods
        // are bound only after the library is loaded.
        ZLog.d("Loading libzcloud", "class", Zcloud.class.getName());
    }

    static {
        // The library must be loaded before setApp, itself a native method, can be called;
        // otherwise that call fails with UnsatisfiedLinkError.
        System.loadLibrary("zcloud");
        ZLog.i("Zcloud", "loading zcloud");
        Zcloud.setApp(0);
    }

    /**
     *
     * @param data
     *            Command received from the cloud.
     */
    public static void cloudCommand(byte[] data) {
        // data.length is read outside the try, so a null array throws to the caller instead of
        // being logged.
        ZLog.i("[*] Received a command from the cloud", "bytes", data.length);
        // Any exception from parsing or dispatch is logged. The command is then dropped with
        // nothing dispatched.
        try {
            CommandHelper commandHelper = CommandHelper.getCommandHelper(data);
            CommandType commandType = commandHelper.getCommandType();
            // Only generic and ZIPS commands are dispatched. Any other type, including the
            // ZIPS_INTERNAL_COMMAND that notifyZipsCommand builds, falls to default and is
            // ignored.
            switch (commandType) {
                case GENERIC_COMMAND:
                    ZLog.i("Received Generic Command", "type", commandHelper.getGenericType());
                    commandInterpreter.dispatchCommand(
                            ZDetectionInternal.getAppContext(),
                            commandHelper.getGenericType(),
                            commandHelper.getGeneralCmd());
                    break;
                case ZIPS_COMMAND:
                    ZLog.i("Received Zips Command", "type", commandHelper.getZipsCommand());
                    // Unlike the generic branch, this one also forwards the command id from the
                    // parsed command.
                    commandInterpreter.dispatchNativeCommand(
                            ZDetectionInternal.getAppContext(),
                            commandHelper.getZipsCommand(),
                            commandHelper.getZipsCmd(),
                            commandHelper.getCommandId());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ZLog.e("cloudCommand: failed to handle command=" + e.getMessage());
        }
    }

    /**
     * @param data
     *            Event Re-direction callback
     */
    public static void runnerEvent(byte[] data) {
        ZLog.i("[*] Received an event", "bytes", data.length);
        // As in cloudCommand, a malformed event is logged and dropped, but a null array throws
        // before this try.
        try {
            ZEventHelper eventHelper = ZEventHelper.getEventHelper(data);
            ZLog.i("[*] " + eventHelper.getZipsInternalEvent());
            eventInterpreter.dispatchEvent(
                    ZDetectionInternal.getAppContext(),
                    eventHelper.getZipsInternalEvent(),
                    eventHelper.getZipsInternalEventBody());
        } catch (Exception e) {
            ZLog.e("runnerEvent: failed to handle event=" + e.getMessage());
        }
    }

    /**
     * Helper method to execute is system app command
     *
     * @param data Contains the UTF-8 encoded package name to check
     * @return true if it's a system app or false if it's not a system app.
     */
    public static boolean isSystemApp(byte[] data) {
        // The checks run in order. The shared user names android.uid.system and
        // com.google.uid.shared return true at once, and so does the host app's own package;
        // anything else is decided by ApkUtil. Bytes that decode to "com.example.app" reach only
        // the ApkUtil check.
        boolean isSystemApp = false;
        String pkgName = null;

        try {
            // Every Java runtime must support UTF-8, so the catch is not expected to run, but a
            // null array still throws a NullPointerException from the String constructor.
            pkgName = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ZLog.e("isSystemApp: can't get package name=" + e.getMessage());
        }

        ZLog.i("[*] isSystemApp : checking package name : " + pkgName);

        if (pkgName != null) {
            // These are shared user names, the form getPackageNameFromUid returns for apps that
            // share a uid, so both helpers agree on these two values.
            if (pkgName.equals("com.google.uid.shared")
                    || pkgName.equals("android.uid.system")) {
                return true;
            }
            if (pkgName.equals(ZDetectionInternal.getAppContext().getPackageName())) {
                return true;
            }
            isSystemApp = ApkUtil.isSystemApp(ZDetectionInternal.getAppContext(), pkgName);
        }
        return isSystemApp;
    }

    /**
     * Helper method to execute getPackageNameFromUid command
     *
     * @param uid the uid to translate into a package name
     * @return the Package Name
     */
    public static String getPackageNameFromUid(int uid) {
        PackageManager pm = ZDetectionInternal.getAppContext().getPackageManager();
        // For a uid held by one package, the name is that package. For a shared uid,
        // PackageManager returns the shared user name followed by ':' and the uid, and it returns
        // null when the uid is unknown.
        String uidName = pm.getNameForUid(uid);

        if (uidName != null) {
            // keep only the part before the first ':'
            String[] packageName = uidName.split("\\:");
            // For example, "android.uid.system:1000" yields "android.uid.system", and a plain
            // package name with no ':' is returned whole.
            return packageName[0];
        }
        // An unknown uid gives an empty string, not null.
        return "";
    }

    /**
     * Helper method to execute command getPkgPath
     *
     * This method will return the APK path from a package
     */
    public static String getPkgPath(byte[] data) {
        String path = null;
        try {
            // The result is null when decoding fails and otherwise whatever ApkUtil reports for
            // the package, so callers must allow for null.
            path = ApkUtil.getApkPath(new String(data, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            ZLog.e("getPkgName: can't get pkg path=" + e.getMessage());
        }
        ZLog.i("getPkgPath=" + path);
        return path;
    }

    public static void notifyCommandObj(CommandEnvelope cmd) {
        // Serializes through ZCommandHelper and passes the bytes to the native notifyCommand;
        // sendCommand follows the same path.
        notifyCommand(ZCommandHelper.toByteArray(cmd));
    }

    public static void notifyEventObj(ZipsEventEnvelope env) {
        // Serializes through ZEventHelper and passes the bytes to the native notifyEvent, as
        // sendEvent does.
        notifyEvent(ZEventHelper.toByteArray(env));
    }

    public static void notifyZipsCommand(ZipsInternal.zips_command_names type, ZipsInternal.zIPSCommand command) {
        // The command id is empty and the header type is ZIPS_INTERNAL_COMMAND, a type that
        // cloudCommand does not dispatch.
        CommandHeader header = CommandHeader.newBuilder().setType(CommandType.ZIPS_INTERNAL_COMMAND).setCommandId("").setZipsCommand(type).build();
        CommandEnvelope doc = CommandEnvelope.newBuilder().setHeader(header).setBody(command).build();
        notifyCommandObj(doc);
    }

    /**
     * This overload sets the internal event name and internal body. The ZipsZcloud overload below
     * sets zipsEventName and body.
     */
    public static void notifyZipsEvent(ZipsInternal.zips_event_names type, ZipsInternal.zIPSEvent event) {
        ZipsEventHeader eventHeader = ZipsEventHeader.newBuilder()
                                                     .setEventType(EventType.ZIPS_INTERNAL_EVENT)
                                                     .setInternalEventName(type)
                                                     .build();
        ZipsEventEnvelope eventEnvelope = ZipsEventEnvelope.newBuilder()
                                                           .setHeader(eventHeader)
                                                           .setInternalBody(event)
                                                           .build();
        notifyEventObj(eventEnvelope);
    }

    public static void notifyZcloudSubscriptionEnded() {
        // The subscription-ended event carries no fields. It goes through the ZipsZcloud overload,
        // so it is sent as EventType.ZIPS_EVENT and passes the threat check untouched.
        ZipsZcloud.zEventSubscriptionEnded endEvt = ZipsZcloud.zEventSubscriptionEnded.newBuilder().build();
        ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder().setSubscriptionEnded(endEvt).build();
        notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_SUBSCRIPTION_ENDED, ips);
    }

    public static void notifyZipsEvent(ZipsZcloud.zips_event_names type, ZipsZcloud.zIPSEvent event) {
        // Threat events are filtered by ZipsStatistics. When collection for the threat's type is
        // off, the event is not sent, and every active threat of that type is marked mitigated and
        // then deleted from storage. Otherwise the event falls through and is sent like any other.
        if (type == ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED) {
            // determine if threat type is disabled
            ThreatType tt = ThreatType.getThreatType(event.getThreatDetected().getType().getNumber());

            ZipsStatistics stats = ZipsStatistics.getInstance(ZDetectionInternal.getAppContext());
            if (!stats.getCollectStat(tt)) {
                tt.name();
                // check and remove events from persistent storage if any
                for (Threat t : ThreatUtil.getActiveThreats(tt)) {
                    t.getThreatUUID();
                    t.setMitigated(ZDetectionInternal.getAppContext());
                    ThreatUtil.deleteThreat(ZDetectionInternal.getAppContext(), t);
                }
                // Returning here means no envelope is built, so the native side never receives
                // this event.
                return;
            }
        }

        ZipsEventHeader eventHeader = ZipsEventHeader.newBuilder().setEventType(EventType.ZIPS_EVENT).setZipsEventName(type).build();
        ZipsEventEnvelope eventEnvelope = ZipsEventEnvelope.newBuilder().setHeader(eventHeader).setBody(event).build();
        notifyEventObj(eventEnvelope);
    }

    public static void sendCommand(CommandEnvelope cmd) {
        // Same path as notifyCommandObj.
        Zcloud.notifyCommand(ZCommandHelper.toByteArray(cmd));
    }

    public static void sendEvent(ZipsEventEnvelope env) {
        Zcloud.notifyEvent(ZEventHelper.toByteArray(env));
    }

    // native stuff in zcloud

    // ------------------------------------------------------------------------------
    // init external operations
    public static native void init();
    public static native void init_context_no_safe(String instanceIdentifier);
    public static native void destroy_context_no_safe();
    public static native void init2(String appDataDir, String deviceUuid, String appUuid);

    // ------------------------------------------------------------------------------
    // session setting
    public static native void setLocalPath(String path);
    /**
     * The static initializer calls this with 0 as soon as the library is loaded.
     */
    public static native void setApp(int app);
    public static native void setCommunicationChannel(String domain);
    public static native void setSecureCommunicationChannel(String data, String domainSuffix);
    public static native void setUniqueDeviceId(String id);

    public static native void setVersion(String sku_version, String product_version, String source, String app_version_code);

    // ------------------------------------------------------------------------------
    public static native void notifyScreenOn();

    public static native void notifyScreenOff();

    public static native void setVerboseLevel(int level);
    public static native void setSyncRate(int rate);

    // ------------------------------------------------------------------------------
    public static native void setTrackingIds(String sessionId, String appUuid);
    public static native void setAgentType(int type);
    public static native void setConnectionState(int state, String ssid, String bssid);
    public static native void setTenantId(String tenantId);
    public static native void setUniqueMdmId(String deviceId);

    // ------------------------------------------------------------------------------
    // login support
    public static native String login(String email, String password);

    public static native String loginWithIam(String email, String tenantCode, String platform, String tenantId);

    public static native String loginWithActivationId(String activationId);

    public static native String loginWithInTune(String email, String aadJWT);

    public static native String login(String cfCode);

    public static native String loginForGood(String email);
    
    public static native String loginWithJWT(String jwt);

    public static native boolean isOSVulnerable(String currentOSVersion, String latestOSVersion);

    public static native boolean isCaptivePortal();

    public static native int resetPassword(String email);

    public static native String loginWithSoftbank(String key, String msisdn, String version, String debugValue);

    public static native boolean setCert(String cert);
    public static native String readCerts();
    public static native String [] readPublicKeyHashes();

    public static native void sendSync();

    
    /**
     * Receives the bytes serialized by notifyCommandObj and sendCommand, and through them those
     * from notifyZipsCommand.
     */
    public static native void notifyCommand(byte[] data);
    
    /**
     * Receives the bytes serialized by notifyEventObj and sendEvent, which both notifyZipsEvent
     * overloads reach.
     */
    public static native void notifyEvent(byte[] data);
    
    public static native void logout();

    public static native void terminate();

    public static native void checkDefaultTRM();

    public static native String getDefaultTRM();
    
    public static native void updatePhishingDB();
    
    public static native String getPhishingDBRevisionNumber();
    
    public static native long getPhishingDBDate();
    
    public static native void clearUserData();

    public static native String getStringFromSiteInsightDB();
}
