package com.prinevia.zdetection.api.v1;

/**
 * Notified with the permissions detection needs and does not hold yet.
 */
public interface PermissionRequiredCallback {
    void onPermissionsRequired(String[] permissions);
}
