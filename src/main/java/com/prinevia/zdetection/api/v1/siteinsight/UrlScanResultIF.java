package com.prinevia.zdetection.api.v1.siteinsight;

import java.util.List;

/**
 * Receives the result of a URL scan (ZDetection.scanUrl/scanUrls).
 */
public interface UrlScanResultIF {
    void onResult(List<String> cleanUrls, List<String> phishingUrls);

    void onError(Exception error);
}
