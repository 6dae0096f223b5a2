package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.os.Build;

import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zips.Zcloud;

/**
 * Asks the engine whether the installed Android release and security patch are out of date. The
 * answer counts only when the server's threat response supports the vulnerable-OS feature.
 */
public class VulnerableOsCommand {

    public boolean isVulnerable(Context context) {
        if (!SupportedFeatures.isSupported(SupportedFeatures.FEATURE.VULNERABLE_OS)) {
            return false;
        }
        return Zcloud.isOSVulnerable(Build.VERSION.RELEASE, Build.VERSION.SECURITY_PATCH);
    }
}
