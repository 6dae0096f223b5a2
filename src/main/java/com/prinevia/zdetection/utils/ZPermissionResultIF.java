package com.prinevia.zdetection.utils;

import android.content.Intent;

import java.util.List;

/**
 * Receives the outcome of a ZPermissionChecker request.
 */
public interface ZPermissionResultIF {
    /**
     * @return an Intent for a screen that explains why the permissions are needed, or null
     */
    Intent getJustificationIntent();

    void onPermissionResult(List<String> permissionsGranted, List<String> permissionsDenied, List<String> permissionsDontAsk);
}
