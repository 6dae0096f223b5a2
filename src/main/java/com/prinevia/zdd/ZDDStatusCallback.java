package com.prinevia.zdd;

/**
 * Told when the dynamic detection engine changes its status.
 */
public interface ZDDStatusCallback {
    void onStatusChange(String status, String description);
}
