/*
 * Runs the full list of device vulnerability checks when the vulnerabilities event reaches this
 * handler. The constructor fills the list once, and handle() walks it in order. Any check whose
 * threat type already has a dynamic rule in ZDetectionInternal is skipped; each other check gets
 * the context and the event. Errors are caught per check, so one failing check does not stop the
 * rest. DirtyCowCheck and SelinuxDisabledCheck also appear in CheckSystemTampering, so they run on
 * either event unless a dynamic rule covers their type.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.AccessibilityEnabledAppCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.AdbPackageVerification;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.AlwaysOnVpn;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DeveloperMode;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DeviceAdminCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DirtyCowCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.EncryptionState;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.GoogleVerifyApps;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.NonupgradableVulnerableOsCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.OtaUpdatesDisabledCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.PasscodeEnabled;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.SafetyNetChecker;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.SelinuxDisabledCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UnknownSources;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UsbDebugging;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.VulnerabilityCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.VulnerableOsCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.WifiVulnerabilityCheck;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;

public class CheckVulnerabilities implements EventHandler
{
    private static void log(String message)
    {
        ZLog.i("CheckVulnerabilities: " + message );
    }
    
    /**
     * Filled only in the constructor, so the set of checks and their order do not change after
     * construction.
     */
    private final ArrayList<VulnerabilityCheck> checks = new ArrayList<>();

    /**
     * The order of these calls is the order in which handle() runs the checks and logs them. To
     * add a new check, append a call here. Each check's getThreatType() is the key handle() passes
     * to the dynamic-rule lookup.
     */
    public CheckVulnerabilities() {
        addCheck(new UnknownSources());
        addCheck(new UsbDebugging());
        addCheck(new GoogleVerifyApps());
        addCheck(new DeveloperMode());
        addCheck(new EncryptionState());
        addCheck(new PasscodeEnabled());
        addCheck(new SelinuxDisabledCheck());
        addCheck(new VulnerableOsCheck());
        addCheck(new NonupgradableVulnerableOsCheck());
        addCheck(new SafetyNetChecker());
        addCheck(new DirtyCowCheck());
        addCheck(new WifiVulnerabilityCheck());
        addCheck(new AlwaysOnVpn());
        addCheck(new AdbPackageVerification());
        addCheck(new OtaUpdatesDisabledCheck());
        addCheck(new DeviceAdminCheck());
        addCheck(new AccessibilityEnabledAppCheck());
    }
    
    private void addCheck(VulnerabilityCheck check)
    {
        checks.add(check);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() 
    {
        return ZipsInternal.zips_event_names.EVENT_CHECK_VULNERABILITIES;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String eventTrigger)
    {
        log("handle(): thread=" + Thread.currentThread().getName() );
        
        for (VulnerabilityCheck check : checks)
        {
            // a dynamic rule for this threat type takes precedence over the local check
            if (ZDetectionInternal.hasDynamicType(check.getThreatType()))
            {
                // While a dynamic rule exists for this type, the local check does not run at all
                // for this event, and this handler logs nothing else for it.
                log("Skipping as there is a dynamic rule : " + check.getThreatType());
                continue;
            }

            log(""+check.getThreatType() + " check()");
            try {
                // handle() uses no return value from check(), so whatever a check finds must be
                // reported from inside the check itself.
                check.check(context, event);
            } catch ( Throwable e )
            {
                ZLog.e( "CheckVulnerabilities: Error while checking for vulnerability " + check.getThreatType() + ": " + e.toString() );
            }
        }
    }
}
