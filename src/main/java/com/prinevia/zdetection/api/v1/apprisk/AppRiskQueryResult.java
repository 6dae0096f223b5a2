package com.prinevia.zdetection.api.v1.apprisk;

import java.util.List;

/**
 * Receives the reports found by an app risk query.
 */
public interface AppRiskQueryResult {
    void onResult(List<AppRisk> risks);
}
