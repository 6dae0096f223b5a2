package com.prinevia.zdetection.api.v1.apprisk;

import java.util.List;
import java.util.concurrent.Future;

/**
 * App risk lookups and queries (ZDetection.getAppRisks).
 */
public interface AppRisks {
    void addListener(AppRiskListener listener);

    void removeListener(AppRiskListener listener);

    AppRiskLevel getOverallRiskLevel();

    Future<List<AppRisk>> lookup(String packageName, AppRiskLookupResult resultHandler);

    Future<List<AppRisk>> query(String packageName, AppRiskQueryResult resultHandler);

    Future<?> queryTrending(AppRiskQueryResult resultHandler);
}
