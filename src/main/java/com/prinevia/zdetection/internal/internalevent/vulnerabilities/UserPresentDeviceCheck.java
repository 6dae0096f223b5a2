package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

/**
 * Run when the user unlocks the device: re-checks the device for tampering and for apps given
 * device admin or accessibility rights while it was locked.
 */
public class UserPresentDeviceCheck extends UserPresentVulnerabilityCheck {

    @Override
    protected VulnerabilityCheck[] getChecks() {
        return new VulnerabilityCheck[]{new DirtyCowCheck(), new DeviceAdminCheck(), new AccessibilityEnabledAppCheck()};
    }
}
