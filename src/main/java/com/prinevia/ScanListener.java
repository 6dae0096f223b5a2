/*
 * Callbacks a scan reports through: a malware hit, a single app scanned, an error, and a completed
 * batch list.
 */
package com.prinevia;

import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;

import java.util.List;

public interface ScanListener {
    void onMalwareFound(MaliciousAppInfo malInfo);
    void onAppScanned(ScanFile scanFile);
    void onError(Exception e);
    void onBatchComplete(List<ScanFile> batchScanned);
}
