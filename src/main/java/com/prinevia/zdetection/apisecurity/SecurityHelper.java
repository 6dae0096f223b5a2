/*
 * Limits cross-app access to packages signed with a trusted certificate. The enum singleton starts
 * with one built-in signature, and on the first check it also adds the current app's own
 * signatures, so packages signed like this app pass. checkAccessAllowed resolves a package, either
 * the one given or the one behind the Binder calling UID, and compares its signatures as character
 * strings against the set. It throws AccessDeniedException on any failure. sendBroadcastSecure
 * uses that check to send an intent separately to each allowed receiver package.
 */
package com.prinevia.zdetection.apisecurity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;

import com.prinevia.zlog.ZLog;

import java.util.HashSet;
import java.util.Set;

public enum SecurityHelper {
    INSTANCE;

    /**
     * Unchecked, so callers do not need to declare it; it carries no message.
     */
    public static class AccessDeniedException extends RuntimeException { }

    /**
     * Holds signature text as produced by Signature.toCharsString; filled by the constructor and
     * once by loadSignatures.
     */
    private final Set<String> trustedSignatures = new HashSet<String>();
    /**
     * Set before the package lookup, so a failed lookup of the app's own package is not retried on
     * later checks.
     */
    private boolean signaturesLoaded = false;

    /**
     * Takes the package from whichever component info is set, checking activity, then service,
     * then provider (provider only on API 19 and up). It falls back to resolvePackageName, which
     * may be null.
     */
    private static String getResolvedPackageName(ResolveInfo resolveInfo) {
        String packageName;
        if (resolveInfo.activityInfo != null) {
            packageName = resolveInfo.activityInfo.packageName;
        } else if (resolveInfo.serviceInfo != null) {
            packageName = resolveInfo.serviceInfo.packageName;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resolveInfo.providerInfo != null) {
            packageName = resolveInfo.providerInfo.packageName;
        } else {
            packageName = resolveInfo.resolvePackageName;
        }
        return packageName;
    }

    /**
     * Synchronized so that concurrent first checks add the app's own signatures only once.
     */
    private synchronized void loadSignatures(final Context context) {
        if (signaturesLoaded) {
            return;
        }
        signaturesLoaded = true;
        try {
            for (final Signature signature : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
                trustedSignatures.add(signature.toCharsString());
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            /* ignored */
        }
    }

    private SecurityHelper() {
        // Built-in trusted signature, present even before loadSignatures runs.
        trustedSignatures.add("30820251308201baa00302010202044b6207a5300d06092a864886f70d0101050500306d3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f060355040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e301e170d3130303132383231353434355a170d3337303631353231353434355a306d3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f060355040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e30819f300d06092a864886f70d010101050003818d00308189028181009be9d5f25c5cedaaefb4509ae1850e497a326890ac67b462de27f2224f12735d832a7b5dec94ef1b8796d2bce3827c74d349a90e79a2391358c1020b34fb9bf4b3dd1518a06400793ef39fd7a5fb896ab7fcabaeb0eda20073916d075d9260e34b2dd0895d2568a0ec26598f1b2f5e8e5851fe4479bf8037f58705d7e1d10c8d0203010001300d06092a864886f70d01010505000381810057a22facfcebd67c25526f74d18e2c2d391a7a3381c7816f174bf6000826f5b98d9fc9f704584222628e18971b79a10e5ba15e49dca9a4f4200f208c5ca8611a2c28bdd2e8537a713fa8e1775fc178d6346cdf27cf2388e775d90694382f16021c4e30faf98d8620ef67f5f9ada370dbbd09ac21b035ade0712349c708eedfcc");
    }

    /**
     * A copy of the intent is narrowed to each allowed receiver's package in turn and sent once per
     * package. Receivers that are denied or have no package are skipped without notice.
     */
    public static void sendBroadcastSecure(final Context context, final Intent intent) {
        final Set<String> sentPackages = new HashSet<String>();
        for (final ResolveInfo receiver: context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            final String packageName = getResolvedPackageName(receiver);
            try {
                if (packageName == null) {
                    throw new SecurityHelper.AccessDeniedException();
                }
                // Access is checked before the duplicate test, so a denied package is checked
                // again for each of its receivers.
                SecurityHelper.INSTANCE.checkAccessAllowed(context, packageName);

                if (!sentPackages.add(packageName)) {
                    continue;
                }
                // set the package to ensure that the intent is only delivered to allowed packages
                context.sendBroadcast(new Intent(intent).setPackage(packageName));
                ZLog.i("Send secure broadcast", "packagename", packageName);
            } catch (final SecurityHelper.AccessDeniedException ignored) {
                /* ignored */
            }
        }
    }

    public void checkAccessAllowed(final Context context) {
        checkAccessAllowed(context, null);
    }

    /**
     * An explicit callingPackage skips the Binder lookup. Access requires at least one of the
     * package's signatures to be in the trusted set, and a package that is not installed is
     * refused.
     */
    public void checkAccessAllowed(final Context context, final String callingPackage) {
        loadSignatures(context);
        String packageName = callingPackage;
        if (packageName == null) {
            packageName = getCallingPackage(context);
        }
        if (packageName == null) {
            ZLog.i("Calling package is not allowed to use ZDF. Calling package not found.");
            throw new AccessDeniedException();
        }
        try {
            final Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            boolean allowed = false;
            // The loop does not stop early; any single matching signature is enough.
            for (final Signature signature: signatures) {
                if (trustedSignatures.contains(signature.toCharsString())) {
                    allowed = true;
                }
            }
            if (!allowed) {
                ZLog.i("Calling process is not allowed to use ZDF", "callingPackage", packageName);
                throw new AccessDeniedException();
            }
        } catch (final PackageManager.NameNotFoundException e) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Uses the UID of the current Binder call, which is the process's own UID outside a Binder
     * call. UID 0 is refused outright, and for a shared UID only the first listed package is
     * checked.
     */
    private String getCallingPackage(final Context context) {
        final int callingUid = Binder.getCallingUid();
        if (callingUid == 0) {
            throw new AccessDeniedException();
        }
        final String[] packages = context.getPackageManager().getPackagesForUid(callingUid);
        return packages == null ? null : packages[0];
    }
}
