/*
 * Reports when device storage is not encrypted and mitigates the threat when it is encrypted.
 * isEnabled reads the ro.crypto.state system property by looking up android.os.SystemProperties
 * through reflection. evaluate compares the result with the active ENCRYPTION_NOT_ENABLED threats.
 * It sends one detection when the device is unencrypted and none is active; otherwise it marks
 * each active one mitigated. The event argument of the overridden evaluate is unused.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.lang.reflect.Method;
import java.util.List;

public class EncryptionState extends VulnerabilityCheck {

    static void log(String msg) {
        ZLog.i("EncryptionState: " + msg);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.ENCRYPTION_NOT_ENABLED;
    }

    // Reads ro.crypto.state; an empty value or "unencrypted" means the device is not encrypted.
    public boolean isEnabled(){
        String status = "";

        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // The class object can be passed as the receiver because get is static, so invoke
            // ignores it. The second argument "" is returned when the property is absent.
            status = (String) get.invoke(systemProperties, "ro.crypto.state", "");

        } catch (Exception ignored) {
        }
        // A reflection failure leaves status at its initial "", so the device is reported as not
        // encrypted in that case as well. Any other value, such as "encrypted", yields true.
        if (TextUtils.isEmpty(status) || TextUtils.equals(status, "unencrypted")) {
            return false;
        }
        return true;
    }

    private void evaluate(Context context){
        log("checkEncryption:");

        boolean isEnabled = isEnabled();

        log("\tisEncryptionEnabled=" + isEnabled);

        List<Threat> threatList = ThreatUtil.getActiveThreats(ThreatType.ENCRYPTION_NOT_ENABLED);

        // A detection goes out only when the list is empty, so an unencrypted device produces one
        // event per open threat rather than one per evaluation.
        if (!isEnabled) {
            if (threatList.size() == 0) {
                log("\tEncryption changed to unencrypted.");

                log("\tSending ENCRYPTION_NOT_ENABLED to zCloud");
                ZipsZcloud.zEventThreatDetected threats = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED).build();

                ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threats).build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
            }
        } else {
            for (Threat threat : threatList) {
                log("\tMitigating...");
                threat.setMitigated(context);
            }
        }
    }

    @Override
    protected void evaluate(final Context context, final ZipsInternal.zIPSEvent ipsEvent) {
        evaluate(context);
    }
}
