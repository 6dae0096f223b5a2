/*
 * Reads the kernel SELinux enforce file and keeps SELINUX_DISABLED threats in step with it.
 * checkSelinux sends a threat event when the file reads 0 and no threat is active. Once the file
 * no longer reads 0, it mitigates every active threat.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class SelinuxDisabledCheck extends VulnerabilityCheck {

    static void log(String message) {
        ZLog.i("SELinuxDisabled: " + message);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.SELINUX_DISABLED;
    }

    /**
     * Read /sys/fs/selinux/enforce to determine if selinux is disabled
     * @return true if the enforce value is 0
     */
    private boolean isSelinuxDisabled() {
        // Stays false when the file is missing, unreadable, empty or not an integer, so any read
        // failure counts as not disabled.
        boolean selinuxDisabled = false;
        BufferedReader reader = null;
        File f = new File("/sys/fs/selinux/enforce");
        try {
            if (f.exists()) {
                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                    String line = reader.readLine();
                    // Only the first line is parsed; a null line from an empty file makes parseInt
                    // throw, and the catch below logs it.
                    int i = Integer.parseInt(line);
                    log("SELinux value : "+ i);
                    if (i == 0) {
                        selinuxDisabled = true;
                    }
                } catch (Exception e) {
                    log("Error reading from /sys/fs/selinux/enforce : "+ e);
                }finally {
                    try {
                        // If the stream failed to open, reader is still null; with assertions off
                        // the close call throws, and the inner catch logs it.
                        assert reader != null;
                        reader.close();
                    } catch (Exception e) {
                        log("Error reading from /sys/fs/selinux/enforce : "+ e);
                    }
                }
            }
        } catch (Exception ex) {
            log("SELinuxDisabled: " + ex);
        }
        return selinuxDisabled;
    }

    private void checkSelinux(Context context) {
        log("SELinuxDisabled()");
        boolean isDisabled = isSelinuxDisabled();
        log("\tselinuxDisabled=" + isDisabled );
        List<Threat> activeThreats = ThreatUtil.getActiveThreats(ThreatType.SELINUX_DISABLED);
        if(isDisabled){
            // An active threat suppresses a second report while the file keeps reading 0.
            if(activeThreats.size() == 0) {
                log("\tThreat detected.");

                ZipsZcloud.zEventThreatDetected eventThreatDetected =
                        ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(ZipsZcloud.threat_type.SELINUX_DISABLED)
                                .build();
                ZipsZcloud.zIPSEvent evt = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(eventThreatDetected).build();
                com.prinevia.zips.Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, evt);
            }
        }else{
            // Runs for every active threat when the file reads anything but 0 or cannot be read.
            for (Threat threat : activeThreats){
                log("\tMitigating...");
                threat.setMitigated(context);
            }
        }
    }

    @Override
    protected void evaluate(Context context, ZipsInternal.zIPSEvent zipsEvent) {
        // The incoming event is ignored; each call re-reads the file.
        checkSelinux(context);
    }
}
